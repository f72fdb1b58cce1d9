/*
 * Robolectric tests that sign in through AppDriver and drive MainActivity as a user would: they
 * open screens from the drawer, then check the contacts list, the payments list with its filter
 * panel, and a payment's details. Expected days are built from the driver's server day, so the
 * assertions hold on whatever day the tests run. Each opening helper waits for the asynchronous
 * list before returning, and each test's driver is stopped in tearDown.
 */
package br.com.lanvitec.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import br.com.lanvitec.AppDriver;
import br.com.lanvitec.R;
import br.com.lanvitec.view.MainActivity;
import br.com.lanvitec.view.widget.IndexableListView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ContactsPaymentsJobsTest {

    /**
     * The format in which the app shows days: two-digit day and month, then a four-digit year.
     */
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * JUnit builds a new test instance for each test, so every test gets its own driver. Its
     * server's today() anchors the expected dates.
     */
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.stop();
    }

    /** Taps the drawer row whose tag is the string id, as the user does. */
    private static void openFromDrawer(MainActivity main, int action) {
        // Each row view is built from the adapter with no view to recycle, only to read its tag.
        // The tag holds the label's string resource id.
        ListView drawer = main.findViewById(R.id.drawer_action_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (Integer.valueOf(action).equals(row.getTag())) {
                // The row's position is passed as both position and id.
                drawer.performItemClick(row, i, i);
                return;
            }
        }
        // The failure names the row by its label, not by its numeric resource id.
        throw new AssertionError("no drawer row " + main.getString(action));
    }

    private static String money(String text) {
        // Currency text can carry a no-break space after "R$". Mapping it to a plain space lets
        // expectations be written as "R$ 125,00".
        return text.replace('\u00a0', ' ');
    }

    private static MainActivity openPayments() {
        MainActivity main = AppDriver.signIn(AppDriver.EMAIL, AppDriver.PASSWORD);
        openFromDrawer(main, R.string.drawer_action_pagamentos);
        // The list view appears only after the fragment loads, so this waits until it exists and
        // has at least one child row.
        AppDriver.waitUntil(() -> main.findViewById(R.id.payment_list) != null
                && ((ListView) main.findViewById(R.id.payment_list)).getChildCount() > 0);
        return main;
    }

    /** Opens the payments and taps the third, Paula's, for its details. */
    private static MainActivity openThirdPayment() {
        MainActivity main = openPayments();
        ListView list = main.findViewById(R.id.payment_list);
        // Payments are listed newest first, so position 2 is the third row, paid three days back.
        list.performItemClick(list.getChildAt(2), 2, 2);
        // Runs the pending main-looper work so the details screen is in place before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * The tall screen lets every contact row be laid out as a child. Paula's row must be among the
     * children, or paula stays null below.
     */
    @Test
    @Config(qualifiers = "h1600dp")
    public void contactsListsEveryoneIndexedSearchesAndOffersACall() {
        MainActivity main = AppDriver.signIn(AppDriver.EMAIL, AppDriver.PASSWORD);
        openFromDrawer(main, R.string.drawer_action_contacts);
        AppDriver.waitUntil(() -> main.findViewById(R.id.contacts_list) != null
                && ((ListView) main.findViewById(R.id.contacts_list)).getAdapter() != null);
        IndexableListView list = main.findViewById(R.id.contacts_list);
        assertEquals("Contatos", text(main, R.id.toolbar_title));
        assertTrue(list.isFastScrollEnabled());
        String shown = AppDriver.text(list);
        // The regex drops each phone label with the number line after it, leaving only letter
        // headers and names. The full text is shown if this fails.
        assertTrue(shown, shown.replaceAll("Telefone: \n.*\n|Celular: \n.*\n", "").equals("A\nAna Maria Souza\nB\nBruno Lima\n"
                + "C\nCarla Dias\nD\nDiego Ramos\nJ\nJoão Pereira\nP\nPaula Martins\nR\nRafael Costa\n"));
        TextView paula = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.contact_name);
            if (name != null && name.getText().toString().equals("Paula Martins")) paula = name;
            if (name != null && name.getText().toString().equals("Bruno Lima")) assertEquals(Color.BLACK, name.getCurrentTextColor());
        }
        // Paula's name must be drawn in the wq_orange_bg colour, while Bruno's, checked in the
        // loop, is black.
        assertEquals(main.getResources().getColor(R.color.wq_orange_bg), paula.getCurrentTextColor());

        // The search action, shown once the list is loaded, filters ignoring case and accents.
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        assertTrue(search.isVisible());
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("JOAO", false);
        // The wait covers both the adapter shrinking to one match and the list relaying out to one
        // child.
        AppDriver.waitUntil(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        // The query "JOAO" found "João", so matching ignores both case and accents.
        assertEquals("João Pereira\nCelular: \n(11) 94321-0987\n", AppDriver.text(list));

        // Its mobile number opens the call dialog, whose button dials it.
        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow SIM is marked ready before the tap, the state in which this test expects the
        // call dialog.
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        list.getChildAt(0).findViewById(R.id.contact_mobile_number_container).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the area code padded to three digits, and the dial URI below keeps only
        // the digits: 011943210987.
        assertEquals("(011) 94321-0987", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        AppDriver.confirm(dialog);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:011943210987", dial.getDataString());
    }

    @Test
    public void paymentsOfTheLastSevenDaysWithTheirSubtotal() {
        MainActivity main = openPayments();
        assertEquals("Pagamentos", text(main, R.id.toolbar_title));
        LocalDate today = driver.server.today();
        // Three payments, one, two and three days back, newest first.
        assertEquals("João Pereira\n" + today.minusDays(1).format(DMY) + " 20:10\nR$ 110,00\n"
                + "Bruno Lima\n" + today.minusDays(2).format(DMY) + " 10:00\nR$ 200,00\n"
                + "Paula Martins\n" + today.minusDays(3).format(DMY) + " 18:30\nR$ 125,00\n",
                money(AppDriver.text(main.findViewById(R.id.payment_list))));
        // The subtotal is the sum of the rows: 110 + 200 + 125 = 435.
        assertEquals("Total no período\nR$ 435,00\n", money(AppDriver.text(main.findViewById(R.id.toolbar_extension))));
    }

    @Test
    public void filterPanelNarrowsByNameInstructorAndPeriod() {
        MainActivity main = openPayments();
        ListView list = main.findViewById(R.id.payment_list);
        View panel = main.findViewById(R.id.payment_filter_content);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_filter, 0);
        assertEquals(View.VISIBLE, panel.getVisibility());
        LocalDate today = driver.server.today();
        // The default period runs from seven days back at 00:00 to today at 23:59.
        assertEquals(today.minusDays(7).format(DMY), text(panel, R.id.payment_filter_startDate));
        assertEquals("00:00", text(panel, R.id.payment_filter_startTime));
        assertEquals(today.format(DMY), text(panel, R.id.payment_filter_endDate));
        assertEquals("23:59", text(panel, R.id.payment_filter_endTime));

        // A part of the payer's name, any case.
        EditText name = panel.findViewById(R.id.payment_filter_name);
        name.setText("lima");
        // The adapter in place before confirming is kept, because the wait below detects a new
        // result by an adapter that is no longer that same object.
        Object before = list.getAdapter();
        panel.findViewById(R.id.payment_filter_confirm_btn).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        AppDriver.waitUntil(() -> list.getAdapter() != before && list.getChildCount() == 1);
        assertTrue(AppDriver.text(list), AppDriver.text(list).startsWith("Bruno Lima\n"));

        // The instructor spinner offers the center's instructors; Paula Martins teaches the paid Escola.
        toolbar.getMenu().performIdentifierAction(R.id.action_filter, 0);
        // Reopening the panel keeps the earlier name text. It is cleared so that only the
        // instructor narrows the next search.
        assertEquals("lima", name.getText().toString());
        name.setText("");
        Spinner instructors = panel.findViewById(R.id.payment_filter_spinner);
        // Position 1 is the first instructor; position 0 is the entry picked later for any
        // instructor.
        assertEquals("Paula Martins", ((TextView) instructors.getAdapter().getView(1, null, instructors)).getText().toString());
        instructors.setSelection(1);
        Object byName = list.getAdapter();
        panel.findViewById(R.id.payment_filter_confirm_btn).performClick();
        AppDriver.waitUntil(() -> list.getAdapter() != byName && list.getChildCount() == 1);
        assertTrue(AppDriver.text(list), AppDriver.text(list).startsWith("Paula Martins\n"));

        // Cancel closes the panel, keeps the list and drops the time picked in the panel.
        toolbar.getMenu().performIdentifierAction(R.id.action_filter, 0);
        panel.findViewById(R.id.payment_filter_startTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // A 10:00 start is picked and confirmed here, so that cancelling can be seen to discard
        // it.
        time.updateTime(10, 0);
        AppDriver.confirm(time);
        panel.findViewById(R.id.payment_filter_cancel_btn).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // Cancel ran no new search: Paula's single payment is still listed.
        assertEquals(1, list.getAdapter().getCount());

        // From today on, for any instructor, nothing was paid: the empty message shows.
        toolbar.getMenu().performIdentifierAction(R.id.action_filter, 0);
        // The start time is back to 00:00 after the cancel.
        assertEquals("00:00", text(panel, R.id.payment_filter_startTime));
        instructors.setSelection(0);
        panel.findViewById(R.id.payment_filter_startDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero, hence the minus one.
        picker.updateDate(today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
        AppDriver.confirm(picker);
        assertEquals(today.format(DMY), text(panel, R.id.payment_filter_startDate));
        Object filtered = list.getAdapter();
        panel.findViewById(R.id.payment_filter_confirm_btn).performClick();
        // With no match there are no child rows to wait for, so only the adapter change is
        // awaited.
        AppDriver.waitUntil(() -> list.getAdapter() != filtered);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.payment_list_empty_view).getVisibility());
        assertEquals("Nenhum pagamento encontrado", text(main, R.id.payment_list_empty_view));
        // The subtotal bar is hidden when no payment matches.
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_extension).getVisibility());
    }

    @Test
    public void aPaymentsDetailsAndBackToTheList() {
        MainActivity main = openThirdPayment();
        assertEquals("Detalhes do pagamento", text(main, R.id.toolbar_title));
        assertEquals("Paula Martins", text(main, R.id.payment_detail_name));
        assertEquals("3", text(main, R.id.payment_detail_nb));
        // The reference is "Escola" followed by the server's current month and year.
        assertEquals("Escola " + driver.server.today().format(DateTimeFormatter.ofPattern("MM/yyyy")), text(main, R.id.payment_detail_ref));
        assertEquals("Sem observações.", text(main, R.id.payment_detail_obs));
        assertEquals("R$ 125,00", money(text(main, R.id.payment_detail_value)));
        assertEquals(driver.server.today().minusDays(3).format(DMY) + " 18:30", text(main, R.id.payment_detail_date));
        assertEquals("Paula Martins", text(main, R.id.payment_detail_instructors));

        // Back pops the details and returns to the three-row list.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("Pagamentos", text(main, R.id.toolbar_title));
        assertEquals(3, ((ListView) main.findViewById(R.id.payment_list)).getChildCount());
    }

    @Test
    public void aPaymentsDetailsComeBackAfterARotation() {
        // Recreating the activity, as a rotation does, must restore the same payment's details.
        MainActivity rotated = AppDriver.recreate(openThirdPayment());
        assertEquals("Paula Martins", text(rotated, R.id.payment_detail_name));
        assertEquals("R$ 125,00", money(text(rotated, R.id.payment_detail_value)));
    }

    private static String text(Object root, int id) {
        // The root may be any View or the MainActivity; any other type fails the cast.
        View v = root instanceof View ? ((View) root).findViewById(id) : ((MainActivity) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }
}
