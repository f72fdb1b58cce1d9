/*
 * Exercises EventEditDialog as the agenda opens it, from a list row or a day-view block. It covers
 * single and series saves, due day and price changes, payments and receipts, cancellations and
 * server refusals. A @Before method signs in and records the server's today. Each test then finds
 * an event by id in the agenda's adapter, taps it and waits in loaded(), drives the dialog's
 * popups, and checks both the notice alert and the JSON the fake server holds. view() flushes
 * pending fragment transactions before looking a DialogFragment up by tag, and every waiting
 * helper goes through it, so the same helpers keep working after AppDriver.recreate replaces the
 * activity.
 */
package br.com.lanvitec.view.dialog;

import static br.com.lanvitec.AppDriver.text;
import static br.com.lanvitec.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import br.com.lanvitec.AppDriver;
import br.com.lanvitec.R;
import br.com.lanvitec.model.Event;
import br.com.lanvitec.view.MainActivity;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The edit dialog as the agenda opens it, its popups, payments, receipts and cancellations. */
@RunWith(RobolectricTestRunner.class)
public class EventEditJobsTest {

    /**
     * Matches the dd/MM/yyyy dates shown in the dialog's summary and its dates list.
     */
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /**
     * Matches notice()'s "title: message" form for a successful update.
     */
    private static final String UPDATED = "Evento atualizado: O evento foi atualizado com sucesso.";
    private final AppDriver driver = new AppDriver();
    private MainActivity main;
    private LocalDate today;

    @Before
    public void signIn() {
        main = AppDriver.signIn(AppDriver.EMAIL, AppDriver.PASSWORD);
        today = driver.server.today();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** Taps the agenda row of the event and waits for the edit dialog's summary. */
    private View open(int id) {
        ListView list = main.findViewById(R.id.agenda_list);
        // The helper waits until the agenda's adapter holds the event, then looks its position up
        // again.
        waitUntil(() -> position(list, id) >= 0);
        int p = position(list, id);
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
        return loaded();
    }

    private View loaded() {
        waitUntil(() -> {
            View v = view(EventEditDialog.TAG);
            // Which top section becomes visible depends on the event's kind. Either one counts as
            // the summary having loaded.
            return v != null && (v.findViewById(R.id.event_content_top_avulso).getVisibility() == View.VISIBLE
                    || v.findViewById(R.id.event_content_top_others).getVisibility() == View.VISIBLE);
        });
        return view(EventEditDialog.TAG);
    }

    private static int position(ListView list, int id) {
        // The getAdapter() null check lets the wait run before the agenda has an adapter. The
        // result is -1 while the event is absent.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Event && ((Event) list.getAdapter().getItem(i)).getId() == id) return i;
        return -1;
    }

    private static View withEvent(View v, int id) {
        // Depth-first search for the view whose tag is the Event with this id, used for day-view
        // blocks.
        if (v.getTag() instanceof Event && ((Event) v.getTag()).getId() == id) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = withEvent(((ViewGroup) v).getChildAt(i), id);
            if (f != null) return f;
        }
        return null;
    }

    private View view(String tag) {
        // Without executePendingTransactions, a dialog just shown or dismissed could still be
        // missed or found. The result is null when the fragment is gone or has no view yet.
        main.getSupportFragmentManager().executePendingTransactions();
        DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        return d == null ? null : d.getView();
    }

    private View await(String tag) {
        waitUntil(() -> view(tag) != null);
        return view(tag);
    }

    /** Waits for the edit dialog to close after its request, and answers the notice left shown. */
    private String noticeAfterClose() {
        waitUntil(() -> view(EventEditDialog.TAG) == null);
        return notice();
    }

    private static String notice() {
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string if no alert was ever shown. The latest alert is still returned
        // after it closes, which is why noticeAfterClose waits for the dialog first.
        return a == null ? "" : shadowOf(a).getTitle() + ": " + shadowOf(a).getMessage();
    }

    private JsonObject event(int id) {
        for (int i = 0; i < driver.server.events().size(); i++)
            if (driver.server.events().get(i).getAsJsonObject().get("id").getAsInt() == id) return driver.server.events().get(i).getAsJsonObject();
        // A missing id fails the test instead of returning null.
        throw new AssertionError("no event " + id);
    }

    private String status(int id) { return event(id).get("status").getAsString(); }

    private JsonObject dueDay(int id) { return event(id).getAsJsonObject("group").getAsJsonObject("dueDay"); }

    private static void click(View root, int id) {
        View v = root.findViewById(id);
        // Requiring visibility first makes a hidden button fail the test. performClick returns
        // true only when a listener ran.
        assertEquals(View.VISIBLE, v.getVisibility());
        assertTrue(v.performClick());
    }

    private static void pick(LocalDate d) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0, hence getMonthValue() - 1.
        picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        AppDriver.confirm(picker);
    }

    private static void startAt(View v, int hour) {
        click(v, R.id.event_edit_dialog_time_start);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        AppDriver.confirm(picker);
        // Changing the time can start a request, so the helper waits until the loading progress is
        // no longer visible.
        waitUntil(() -> v.findViewById(R.id.event_edit_loading_progress).getVisibility() != View.VISIBLE);
    }

    @Test
    public void aDayViewBlockOpensTheOccurrenceWhichSavesAlone() {
        // The root passed here is the button itself; findViewById on a view returns that view when
        // the id matches.
        click(main.findViewById(R.id.agenda_view_type_btn), R.id.agenda_view_type_btn);   // day view, Quadra 1
        // Idling the main looper lets the day view lay out its tagged blocks before withEvent
        // searches them.
        ShadowLooper.idleMainLooper();
        assertTrue(withEvent(main.findViewById(R.id.agenda_list), 7).performClick());
        View v = loaded();
        String summary = text(v);
        JsonObject group = event(7).getAsJsonObject("group");
        // Builds the series start from the group's start array [year, month, day, …] in
        // dd/MM/yyyy, to check the "Período" line.
        String start = LocalDate.of(group.getAsJsonArray("start").get(0).getAsInt(), group.getAsJsonArray("start").get(1).getAsInt(),
                group.getAsJsonArray("start").get(2).getAsInt()).format(DMY);
        // Event 7 is worth 400,00, has 200,00 still to pay, and is due on day 10.
        assertTrue(summary, summary.contains("Quadra 1\n" + today.format(DMY) + "\n às \n21:00h\n - \n22:00h\nValor: \nR$ 400,00\n"
                + "A pagar: \nR$ 200,00\nVencimento: \n10\nPeríodo: " + start));
        ViewGroup dates = v.findViewById(R.id.event_edit_dialog_dates_container);
        TextView row = null;
        for (int i = 0; i < dates.getChildCount(); i++)
            if (text(dates.getChildAt(i)).startsWith(today.format(DMY) + ", 21:00 - 22:00")) row = dates.getChildAt(i).findViewById(R.id.date);
        assertTrue(text(dates), row != null && row.getTypeface().getStyle() == Typeface.BOLD);

        click(v, R.id.event_edit_dialog_btn_edit);
        click(v, R.id.popup_event_option);
        ((EditText) v.findViewById(R.id.event_edit_dialog_obs)).setText("Trouxe bola nova");
        click(v, R.id.event_edit_dialog_btn_save);
        assertEquals(UPDATED, noticeAfterClose());
        assertEquals("Trouxe bola nova", event(7).get("comment").getAsString());
        // A plain save changes event 7 only. Event 8 keeps an empty comment, and 7 stays recurrent
        // with due day 10.
        assertEquals("", event(8).get("comment").getAsString());
        assertEquals("RECURRENT", event(7).get("occurrenceType").getAsString());
        assertEquals(10, dueDay(7).get("dayOfMonth").getAsInt());
    }

    @Test
    public void anEditClosedUnsavedLeavesTheEventAsItWas() {
        View v = open(1);
        click(v, R.id.event_edit_dialog_btn_edit);
        startAt(v, 9);
        click(v, R.id.event_edit_btn_close);
        waitUntil(() -> view(EventEditDialog.TAG) == null);
        String summary = text(open(1).findViewById(R.id.event_content_top_avulso));
        // The unsaved change to 9:00 is dropped; reopening still shows 19:00 to 20:00.
        assertTrue(summary, summary.contains(" às \n19:00h\n - \n20:00h\n"));
    }

    @Test
    public void savingTheSeriesChangesThisAndTheFollowingClasses() {
        View v = open(22);
        click(v, R.id.event_edit_dialog_btn_edit);
        click(v, R.id.popup_event_option);
        ((EditText) v.findViewById(R.id.event_edit_dialog_obs)).setText("Trazer coletes");
        click(v, R.id.event_edit_dialog_btn_save_series);
        assertEquals(UPDATED, noticeAfterClose());
        // A series save reaches 22 and the classes after it, up to 28, and leaves the earlier
        // class 21 unchanged.
        for (int id = 22; id <= 28; id++) assertEquals("Trazer coletes", event(id).get("comment").getAsString());
        assertEquals("", event(21).get("comment").getAsString());
    }

    @Test
    public void theDueDayChangesForThisMonthThenFromItOn() {
        View v = open(7);
        click(v, R.id.event_edit_dialog_btn_edit);
        click(v, R.id.popup_duedate_option);
        ((Spinner) v.findViewById(R.id.event_edit_dialog_spinner_dueday_mensalista)).setSelection(15);
        // The plain save button names this month's due day.
        assertEquals("Salvar vencimento deste mês", text(v.findViewById(R.id.event_edit_dialog_btn_save)).trim());
        click(v, R.id.event_edit_dialog_btn_save);
        assertEquals(UPDATED, noticeAfterClose());
        assertEquals(15, dueDay(7).get("dayOfMonth").getAsInt());
        // The plain save changes event 7 to 15, while event 12 keeps 10.
        assertEquals(10, dueDay(12).get("dayOfMonth").getAsInt());

        v = open(7);
        assertEquals("15", ((TextView) v.findViewById(R.id.event_content_others_duedate)).getText().toString());
        click(v, R.id.event_edit_dialog_btn_edit);
        click(v, R.id.popup_duedate_option);
        ((Spinner) v.findViewById(R.id.event_edit_dialog_spinner_dueday_mensalista)).setSelection(0);   // last day
        // The series save with spinner position 0 sets LAST_DAY_OF_MONTH on both 7 and 12.
        click(v, R.id.event_edit_dialog_btn_save_series);
        assertEquals(UPDATED, noticeAfterClose());
        assertEquals("LAST_DAY_OF_MONTH", dueDay(7).get("type").getAsString());
        assertEquals("LAST_DAY_OF_MONTH", dueDay(12).get("type").getAsString());
    }

    @Test
    public void aZeroPriceIsRefusedAndANewOneHoldsForThisMonth() {
        View v = open(7);
        click(v, R.id.event_edit_dialog_btn_edit);
        click(v, R.id.popup_price_option);
        EditText price = v.findViewById(R.id.event_edit_dialog_price_mensalista);
        price.setText("");
        // An emptied field reads 0,00. "000" is still zero, so the save below is refused.
        assertEquals("0,00", price.getText().toString());
        price.setText("000");
        click(v, R.id.event_edit_dialog_btn_save);
        assertEquals("Por favor, informe o preço", String.valueOf(price.getError()));
        // The refused save leaves the server's price unchanged.
        assertEquals("400.00", event(7).get("price").getAsString());

        price.setText("45000");
        assertEquals("450,00", price.getText().toString());
        click(v, R.id.event_edit_dialog_btn_save);
        assertEquals(UPDATED, noticeAfterClose());
        assertEquals("450.00", event(7).get("price").getAsString());
        // Like the due day, a plain price save changes event 7 only.
        assertEquals("400.00", event(12).get("price").getAsString());
        // The due amount follows the new price: 450,00 minus the 200,00 already paid is 250,00.
        assertEquals("R$ 250,00", ((TextView) open(7).findViewById(R.id.event_content_others_dueprice)).getText().toString());
    }

    @Test
    public void payingTheDueAmountLeavesTheEventPaid() {
        View v = open(1);
        assertEquals("Quadra 1\n" + today.format(DMY) + "\n às \n19:00h\n - \n20:00h\nValor: \nR$ 120,00\nA pagar: \nR$ 120,00\n",
                text(v.findViewById(R.id.event_content_top_avulso)));
        click(v, R.id.event_edit_dialog_btn_pay);
        View pay = await(PaymentDialogFragment.TAG);
        assertEquals("120,00", ((TextView) pay.findViewById(R.id.payment_dialog_price)).getText().toString());
        // Ticking the email box makes the payment carry the customer's email in emailTo.
        pay.findViewById(R.id.payment_dialog_send_email_checkbox).performClick();
        click(pay, R.id.payment_dialog_btn_pay);
        waitUntil(() -> view(EventEditDialog.TAG) == null);
        assertEquals("Pagamento registrado com sucesso", ShadowToast.getTextOfLatestToast());
        // The latest payment is the last entry of the server's list.
        JsonObject p = driver.server.payments().get(driver.server.payments().size() - 1).getAsJsonObject();
        assertEquals(1, p.getAsJsonObject("event").get("id").getAsInt());
        assertEquals(1, p.getAsJsonObject("customer").get("id").getAsInt());
        assertEquals(120.0, p.get("value").getAsDouble(), 0.001);
        assertEquals("ana.souza@example.com", p.get("emailTo").getAsString());

        v = open(1);
        assertEquals("$ Pago", ((TextView) v.findViewById(R.id.event_edit_dialog_btn_pay)).getText().toString());
        // After the payment the button reads "$ Pago" and nothing is left to pay.
        assertEquals("R$ 0,00", ((TextView) v.findViewById(R.id.event_content_avulso_dueprice)).getText().toString());
    }

    @Test
    public void anAmountTypedAndNotPaidLeavesThePrice() {
        View v = open(1);
        click(v, R.id.event_edit_dialog_btn_pay);
        View pay = await(PaymentDialogFragment.TAG);
        ((EditText) pay.findViewById(R.id.payment_dialog_price)).setText("1000");
        // Closing the payment dialog drops the 10,00 typed into it.
        click(pay, R.id.payment_dialog_btn_close);
        waitUntil(() -> view(PaymentDialogFragment.TAG) == null);
        click(v, R.id.event_edit_dialog_btn_edit);
        ((EditText) v.findViewById(R.id.event_edit_dialog_obs)).setText("Só o comentário");
        click(v, R.id.event_edit_dialog_btn_save);
        assertEquals(UPDATED, noticeAfterClose());
        // The comment-only save leaves the price at 120.00.
        assertEquals("120.00", event(1).get("price").getAsString());
    }

    @Test
    public void aPaymentAnsweredWithAnEmptyBodyIsRegistered() {
        // The interceptor replaces the /payments response body with an empty one. The app must
        // still report success.
        AppDriver.intercept("/payments", chain -> chain.proceed(chain.request()).newBuilder().body(ResponseBody.create("", null)).build());
        click(open(1), R.id.event_edit_dialog_btn_pay);
        click(await(PaymentDialogFragment.TAG), R.id.payment_dialog_btn_pay);
        waitUntil(() -> view(EventEditDialog.TAG) == null);
        assertEquals("Pagamento registrado com sucesso", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anInstructorsRequestLostClosesTheDialogWithTheError() {
        // Every /instructors request fails with an IOException.
        AppDriver.intercept("/instructors", chain -> {
            throw new IOException("sem rede");
        });
        ListView list = main.findViewById(R.id.agenda_list);
        // The row is tapped by hand, because open() would wait in loaded() for a summary that
        // never comes.
        int p = position(list, 1);
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && view(EventEditDialog.TAG) == null);
        assertEquals(main.getString(R.string.error_default_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theEditPaymentAndReceiptsComeBackAfterARotation() {
        click(open(7), R.id.event_edit_dialog_btn_pay);
        // The already-paid link opens PaymentReceiptsDialog on top of the payment dialog.
        click(await(PaymentDialogFragment.TAG), R.id.payment_dialog_already_paid);
        await(PaymentReceiptsDialog.TAG);
        main = AppDriver.recreate(main);
        // After recreation the receipts, payment and edit dialogs all come back with their
        // amounts.
        assertEquals("R$ 200,00", ((TextView) await(PaymentReceiptsDialog.TAG).findViewById(R.id.payment_receipt_subtotal)).getText().toString());
        assertEquals("200,00", ((TextView) await(PaymentDialogFragment.TAG).findViewById(R.id.payment_dialog_price)).getText().toString());
        assertTrue(text(loaded()).contains("Valor: \nR$ 400,00\nA pagar: \nR$ 200,00\n"));
    }

    @Test
    public void theAmountPaidOpensTheReceipts() {
        click(open(7), R.id.event_edit_dialog_btn_pay);
        click(await(PaymentDialogFragment.TAG), R.id.payment_dialog_already_paid);
        View r = await(PaymentReceiptsDialog.TAG);
        assertEquals("R$ 200,00", ((TextView) r.findViewById(R.id.payment_receipt_subtotal)).getText().toString());
        ListView list = r.findViewById(R.id.payment_receipts_listview);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        String shown = text(row);
        // A receipt row shows the payer, a time two days before today at 10:00, and the amount.
        assertTrue(shown, shown.startsWith("Bruno Lima\n" + today.minusDays(2).format(DMY) + " 10:00\nR$") && shown.contains("200,00"));
        click(row, R.id.payment_receipt_details_btn);
        // The details button opens a popup window with the receipt's note.
        assertEquals("Metade da mensalidade\n", text(shadowOf(main.getApplication()).getLatestPopupWindow().getContentView()));
    }

    @Test
    public void cancellingOneEventNeedsAReason() {
        click(open(1), R.id.event_edit_dialog_btn_delete);
        View d = await(DeleteEventDialog.TAG);
        click(d, R.id.delete_event_dialog_btn_delete);
        EditText reason = d.findViewById(R.id.delete_event_dialog_reason);
        assertEquals("Informe o motivo", String.valueOf(reason.getError()));
        // Without a reason the cancel is refused and the status stays CONFIRMED.
        assertEquals("CONFIRMED", status(1));

        reason.setText("Chuva forte");
        click(d, R.id.delete_event_dialog_btn_delete);
        assertEquals("Evento excluído: O evento foi excluído.", noticeAfterClose());
        assertEquals("CANCELED", status(1));
        assertEquals("Chuva forte", event(1).get("cancellationReason").getAsString());
        ListView list = main.findViewById(R.id.agenda_list);
        // The agenda drops the cancelled event 1 and keeps event 7.
        waitUntil(() -> position(list, 7) >= 0 && position(list, 1) < 0);
    }

    @Test
    public void theCancellationComesBackAfterARotation() {
        click(open(1), R.id.event_edit_dialog_btn_delete);
        ((EditText) await(DeleteEventDialog.TAG).findViewById(R.id.delete_event_dialog_reason)).setText("Chuva forte");
        main = AppDriver.recreate(main);
        View d = await(DeleteEventDialog.TAG);
        // The typed reason survives the recreation.
        assertEquals("Chuva forte", ((EditText) d.findViewById(R.id.delete_event_dialog_reason)).getText().toString());
        click(d, R.id.delete_event_dialog_btn_delete);
        waitUntil(() -> status(1).equals("CANCELED"));
        assertEquals("Chuva forte", event(1).get("cancellationReason").getAsString());
    }

    @Test
    public void cancellingAllEventsOfASeries() {
        View v = open(22);
        click(v, R.id.event_edit_dialog_btn_delete);
        click(v, R.id.popup_all_events_option);
        View d = await(DeleteEventDialog.TAG);
        ((EditText) d.findViewById(R.id.delete_event_dialog_reason)).setText("Turma encerrada");
        click(d, R.id.delete_event_dialog_btn_delete);
        assertEquals("Eventos excluídos: Todos os eventos foram excluídos.", noticeAfterClose());
        // "All events" cancels 21 through 28, including 21, which comes before the opened class
        // 22; event 29 stays PENDING.
        for (int id = 21; id <= 28; id++) assertEquals("CANCELED", status(id));
        assertEquals("PENDING", status(29));
    }

    @Test
    public void endingASeriesAfterALastGame() {
        View v = open(7);
        click(v, R.id.event_edit_dialog_btn_delete);
        click(v, R.id.popup_finish_option);
        View d = await(DeleteEventDialog.TAG);
        // The finish date starts at today.
        assertEquals(today.format(DMY), ((TextView) d.findViewById(R.id.event_delete_dialog_date)).getText().toString());
        click(d, R.id.event_delete_dialog_date);
        LocalDate last = today.plusDays(7);
        pick(last);
        ((EditText) d.findViewById(R.id.delete_event_dialog_reason)).setText("Mudou de horário");
        click(d, R.id.delete_event_dialog_btn_delete);
        assertEquals("Eventos encerrados: Os eventos foram encerrados.", noticeAfterClose());
        // With the last game a week after today, 5 to 8 stay confirmed: 7 is today and 8 is one
        // week later. Events 9 to 12 are cancelled.
        for (int id = 5; id <= 12; id++) assertEquals(id <= 8 ? "CONFIRMED" : "CANCELED", status(id));

        v = open(7);
        click(v, R.id.event_edit_dialog_btn_delete);
        // Reopening shows the chosen finish date on the delete popup's finish option.
        assertEquals("Encerrará em " + last.format(DMY), ((TextView) v.findViewById(R.id.popup_finish_option)).getText().toString());
    }

    @Test
    public void savingOverAnotherEventOrIntoClosedHoursIsRefused() {
        View v = open(1);
        click(v, R.id.event_edit_dialog_btn_edit);
        startAt(v, 21);
        click(v, R.id.event_edit_dialog_btn_save);
        waitUntil(() -> notice().startsWith("Erro ao atualizar evento"));
        // A 21:00 start clashes with Bruno Lima's monthly booking.
        assertEquals("Erro ao atualizar evento: Conflito: Período reservado para Mensalista, Bruno Lima.", notice());

        startAt(v, 23);
        // Captures the alert that is latest after the 23:00 pick, so the wait below looks for a
        // new one from the save.
        AlertDialog priceRefusal = ShadowAlertDialog.getLatestAlertDialog();
        click(v, R.id.event_edit_dialog_btn_save);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != priceRefusal);
        assertEquals("Erro ao atualizar evento: O centro esportivo está fechado neste horário.", notice());
        // Index 3 of the startDate array is the hour; event 1 still starts at 19.
        assertEquals(19, event(1).getAsJsonArray("startDate").get(3).getAsInt());
    }
}
