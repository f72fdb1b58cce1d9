/*
 * Drives event creation in the agenda end to end under Robolectric. Each test signs in through
 * AppDriver and opens EventCreateDialog from the fab, the add menu item or a day-view slot. It
 * fills one tab with picker dialogs, PeopleDialog and AddContactDialog, then saves and reads back
 * what the fake server stored. The helpers share main, today and seeded, so signIn must run first:
 * created() counts as new only the server events whose id exceeds the highest id present at
 * sign-in. Nearly every UI step is followed by ready(), so that price, court or sport requests
 * finish before the next assertion reads a field.
 */
package br.com.lanvitec.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.lanvitec.AppDriver;
import br.com.lanvitec.R;
import br.com.lanvitec.model.Contact;
import br.com.lanvitec.model.Event;
import br.com.lanvitec.view.MainActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Creating events from the agenda through EventCreateDialog, PeopleDialog and
 * AddContactDialog. Bookings are 15:00-16:00 on Quadra 1 or 2 (free and open every day of the
 * seed's week) or an overnight internal block, so the tests hold whatever day they run.
 */
@RunWith(RobolectricTestRunner.class)
public class EventCreateJobsTest {

    /**
     * Owns the fake server that the tests read back from; tearDown stops it after every test.
     */
    private final AppDriver driver = new AppDriver();
    private MainActivity main;
    private LocalDate today;
    /**
     * Expected prices depend on this flag. For example, the avulso tab at 15:00 on Quadra 1 must
     * read 130,00 on Saturday or Sunday and 80,00 on other days.
     */
    private boolean weekend;
    /**
     * Highest event id on the server right after sign-in; it stays 0 until signIn runs.
     */
    private int seeded;

    @After
    public void tearDown() {
        driver.stop();
    }

    private void signIn() {
        main = AppDriver.signIn(AppDriver.EMAIL, AppDriver.PASSWORD);
        today = driver.server.today();
        weekend = today.getDayOfWeek() == DayOfWeek.SATURDAY || today.getDayOfWeek() == DayOfWeek.SUNDAY;
        // Keeps the maximum id rather than a count, so created() picks out the test's own events
        // by id whatever order the server lists them in.
        for (JsonElement e : driver.server.events()) seeded = Math.max(seeded, e.getAsJsonObject().get("id").getAsInt());
    }

    @Test
    public void booksAnAvulsoFromTheFab() {
        EventCreateDialog d = fromFab();
        View tab = d.getView().findViewById(R.id.event_create_avulso_container);
        pickDate(tab.findViewById(R.id.event_edit_dialog_date), today);
        pickTime(tab.findViewById(R.id.event_edit_dialog_time_start), 15, 0);
        // Picking a start on the avulso tab fills the end one hour later, here 15:00 to 16:00.
        assertEquals("16:00", text(tab, R.id.event_edit_dialog_time_end));
        assertEquals(weekend ? "130,00" : "80,00", text(tab, R.id.event_edit_dialog_price));
        Spinner sport = tab.findViewById(R.id.event_edit_dialog_sport_type);
        ((Spinner) tab.findViewById(R.id.event_edit_dialog_location_spinner)).setSelection(1);   // Quadra 2
        // Changing the court reloads the sport list. Waiting until its second item is VOLEI makes
        // setSelection(1) act on the new adapter.
        AppDriver.waitUntil(() -> "VOLEI".equals(sport.getAdapter().getItem(1)));
        sport.setSelection(1);
        ready();
        // Volleyball on Quadra 2 costs 10 less than the default on Quadra 1: 70,00 against 80,00
        // on weekdays, and 120,00 against 130,00 at weekends.
        assertEquals(weekend ? "120,00" : "70,00", text(tab, R.id.event_edit_dialog_price));
        addPeople(tab, "ana");
        assertEquals("1 participante", text(tab, R.id.event_edit_dialog_people));
        tab.findViewById(R.id.event_edit_dialog_btn_confirmed).performClick();
        tab.findViewById(R.id.event_edit_dialog_btn_barbecue).performClick();
        tab.findViewById(R.id.event_edit_dialog_notification_container).performClick();
        ((TextView) tab.findViewById(R.id.event_edit_dialog_obs)).setText("Racha");

        List<JsonObject> saved = save(d);
        assertEquals(1, saved.size());
        JsonObject e = saved.get(0);
        // at() renders the date as the server's JSON array of year, month, day, hour and minute.
        assertEquals(at(today, 15), e.get("startDate").toString());
        assertEquals(at(today, 16), e.get("endDate").toString());
        assertEquals(2, e.getAsJsonObject("court").get("id").getAsInt());
        assertEquals("RENT/DISCRETE", kind(e));
        // The server keeps a dot decimal ("70.00"), while the form shows a comma ("70,00").
        assertEquals(weekend ? "120.00" : "70.00", e.get("price").getAsString());
        assertEquals("CONFIRMED", e.get("status").getAsString());
        assertTrue(e.get("barbecueMakerAvailable").getAsBoolean());
        assertEquals("Racha", e.get("comment").getAsString());
        assertEquals("VOLEI", e.get("selectSport").getAsString());
        assertEquals("Ana Maria Souza", e.getAsJsonArray("customers").get(0).getAsJsonObject().get("name").getAsString());
        // save() has already checked the alert's title; this checks the alert's message.
        assertEquals("O evento foi criado com sucesso.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // An agenda row shows the time range and the customer's name on separate lines.
        assertAgendaShows("15:00 - 16:00\nAna Maria Souza");
    }

    @Test
    public void createsAMensalistaFromTheAddMenuItem() {
        signIn();
        shadowOf(main).clickMenuItem(R.id.action_add);
        EventCreateDialog d = ready();
        // Switching segments starts a load, so ready() runs again before the monthly container is
        // looked up.
        d.getView().findViewById(R.id.segmented_monthly).performClick();
        ready();
        View tab = d.getView().findViewById(R.id.event_create_monthly_container);
        pickTime(tab.findViewById(R.id.event_edit_dialog_time_start), 15, 0);
        // The monthly tab shows a price of 280,00 on weekdays and 420,00 at weekends for the same
        // 15:00 hour.
        assertEquals(weekend ? "420,00" : "280,00", text(tab, R.id.event_edit_dialog_price));
        ((Spinner) tab.findViewById(R.id.event_edit_dialog_spinner_dueday)).setSelection(10);
        addPeople(tab, "bruno");

        List<JsonObject> saved = save(d);
        // A mensalista saves 8 weekly occurrences. The loop checks that occurrence i starts i
        // weeks after today at 15:00.
        assertEquals(8, saved.size());
        for (int i = 0; i < 8; i++) {
            JsonObject e = saved.get(i);
            assertEquals(at(today.plusWeeks(i), 15), e.get("startDate").toString());
            assertEquals("RENT/RECURRENT", kind(e));
            // Spinner position 10 becomes a FIXED_DAY_OF_MONTH due day of 10, repeated in every
            // occurrence's group.
            assertEquals("{\"type\":\"FIXED_DAY_OF_MONTH\",\"dayOfMonth\":10}", e.getAsJsonObject("group").get("dueDay").toString());
            assertEquals(weekend ? "420.00" : "280.00", e.get("price").getAsString());
        }
        assertAgendaShows("15:00 - 16:00\nBruno Lima");
    }

    @Test
    public void createsAnEscolaFromAnEmptyHalfHourOfTheDayView() {
        signIn();
        // Switches the agenda to the day view, where slot() can find the empty half hours by their
        // Float hour tags.
        main.findViewById(R.id.agenda_view_type_btn).performClick();
        AppDriver.waitUntil(() -> slot(main.findViewById(R.id.agenda_list), 15f) != null);
        slot(main.findViewById(R.id.agenda_list), 15f).performClick();
        EventCreateDialog d = ready();
        d.getView().findViewById(R.id.segmented_group).performClick();
        View tab = d.getView().findViewById(R.id.event_create_group_container);
        // Tapping the empty 15.0 slot prefills the form with 15:00 to 16:00.
        assertEquals("15:00", text(tab, R.id.event_edit_dialog_time_start));
        assertEquals("16:00", text(tab, R.id.event_edit_dialog_time_end));
        assertEquals("0,00", text(tab, R.id.event_edit_dialog_price));
        ((TextView) tab.findViewById(R.id.event_edit_dialog_price)).setText("25000");
        // The price field reads the typed digits as cents: "25000" is shown as "250,00" and is
        // later stored as "250.00".
        assertEquals("250,00", text(tab, R.id.event_edit_dialog_price));
        addPeople(tab, "paula");
        // Nothing is saved while participants are only being chosen, so the agenda, which shows
        // Quadra 1's day, has no row for Paula yet.
        assertFalse(AppDriver.text(main.findViewById(R.id.agenda_list)).contains("Paula Martins"));   // Quadra 1's day

        List<JsonObject> saved = save(d);
        assertEquals(8, saved.size());
        for (JsonObject e : saved) {
            assertEquals("SPORT_CLASS/RECURRENT", kind(e));
            assertEquals(1, e.getAsJsonObject("court").get("id").getAsInt());
            assertEquals("250.00", e.get("price").getAsString());
            // Every occurrence carries the contact found by the search "paula" as its instructor,
            // with id 11.
            assertEquals(11, e.getAsJsonArray("instructors").get(0).getAsJsonObject().get("id").getAsInt());
        }
        // The eighth and last weekly occurrence starts seven weeks after today.
        assertEquals(at(today.plusWeeks(7), 15), saved.get(7).get("startDate").toString());
        assertAgendaShows("Paula Martins");
    }

    @Test
    public void blocksTheCheckedCourtsOvernightAndWantsATitle() {
        EventCreateDialog d = fromFab();
        // The internal tab's fields are looked up from the dialog's root view rather than from a
        // tab container.
        d.getView().findViewById(R.id.segmented_internal).performClick();
        View v = d.getView();
        pickDate(v.findViewById(R.id.event_create_other_date_start), today);
        pickTime(v.findViewById(R.id.event_create_other_time_start), 23, 0);
        // On the internal tab the end defaults to 30 minutes after the start, so 23:00 gives
        // 23:30.
        assertEquals("23:30", text(v, R.id.event_create_other_time_end));
        pickDate(v.findViewById(R.id.event_create_other_date_end), today.plusDays(1));
        pickTime(v.findViewById(R.id.event_create_other_time_end), 7, 0);
        ListView courts = v.findViewById(R.id.event_create_other_court_list);
        // All three courts start out checked. The click on position 1 unchecks Quadra 2, leaving
        // courts 1 and 3.
        assertEquals(3, courts.getCheckedItemCount());
        courts.performItemClick(courts.getAdapter().getView(1, null, courts), 1, 1);   // Quadra 2 off

        v.findViewById(R.id.event_edit_dialog_btn_save).performClick();
        AppDriver.waitUntil(() -> true);
        // Saving without a title puts an error on the obs field, and created() confirms that the
        // server stored nothing.
        assertEquals("Preencha o título do evento", String.valueOf(((TextView) v.findViewById(R.id.event_create_other_obs)).getError()));
        assertTrue(created().isEmpty());

        ((TextView) v.findViewById(R.id.event_create_other_obs)).setText("Reforma ");
        // The title is typed with a trailing space; the stored comment is checked below as
        // "Reforma".
        List<JsonObject> saved = save(d);
        // One event is stored per checked court, so two courts give two events.
        assertEquals(2, saved.size());
        Set<Integer> courtIds = new TreeSet<>();
        for (JsonObject e : saved) {
            courtIds.add(e.getAsJsonObject("court").get("id").getAsInt());
            assertEquals("INTERNAL/DISCRETE", kind(e));
            assertEquals("Reforma", e.get("comment").getAsString());
            assertEquals(at(today, 23), e.get("startDate").toString());
            assertEquals(at(today.plusDays(1), 7), e.get("endDate").toString());
        }
        // TreeSet sorts the ids, so the check does not depend on the order in which the events
        // were saved.
        assertEquals("[1, 3]", courtIds.toString());
        // The overnight block shows in the agenda as 23:00 - 07:00.
        assertAgendaShows("23:00 - 07:00\nReforma");
    }

    @Test
    public void choosesParticipantsAndKeepsTheLastOne() {
        EventCreateDialog d = fromFab();
        View tab = d.getView().findViewById(R.id.event_create_avulso_container);
        pickTime(tab.findViewById(R.id.event_edit_dialog_time_start), 15, 0);
        PeopleDialog p = openPeople(tab);
        // Matching ignores case and accepts a prefix: "bru" finds Bruno and "PAULA" finds Paula.
        choose(p, "bru");
        choose(p, "PAULA");
        ViewGroup chips = p.getView().findViewById(R.id.people_participants_container);
        // Participant chips show first names only, one per line.
        assertEquals("Bruno\nPaula\n", AppDriver.text(chips));
        // Choosing Paula puts her among the event's instructors. The event is read through the
        // dialog's mEvent field.
        Contact paula = ((Event) ReflectionHelpers.getField(p, "mEvent")).getInstructors().get(0);
        assertEquals("(11) 93210-9876 null", paula.getMobilePhone() + " " + paula.getPhone());
        // The search box is empty again after each choice.
        assertEquals("", text(p.getView(), R.id.people_search));
        chips.getChildAt(0).performClick();
        assertEquals("Paula\n", AppDriver.text(chips));
        // Removing the last remaining chip is refused with a toast, and Paula stays.
        chips.getChildAt(0).performClick();
        assertEquals("O evento precisa de ao menos um participante", ShadowToast.getTextOfLatestToast());
        assertEquals("Paula\n", AppDriver.text(chips));
        p.dismiss();
        ready();
        assertEquals("1 participante", text(tab, R.id.event_edit_dialog_people));

        JsonObject e = save(d).get(0);
        // Paula is only an instructor, so the saved event has no customers.
        assertEquals(0, e.getAsJsonArray("customers").size());
        assertEquals("Paula Martins", e.getAsJsonArray("instructors").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void addsANewCustomerAndInstructorFromPeopleDialog() {
        EventCreateDialog d = fromFab();
        View tab = d.getView().findViewById(R.id.event_create_avulso_container);
        pickTime(tab.findViewById(R.id.event_edit_dialog_time_start), 15, 0);
        PeopleDialog p = openPeople(tab);
        newContact(p, "Marcos Alves", 2, "marcos@example.com", "11987654321");
        assertEquals("Contato cadastrado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // An instructor is saved with an empty email and a landline number.
        newContact(p, "Lia Rocha", 1, "", "1134567890");
        // Lia, who was added second, is listed before Marcos.
        assertEquals("Lia\nMarcos\n", AppDriver.text(p.getView().findViewById(R.id.people_participants_container)));
        // The mobile number typed as digits is kept in the formatted (11) 98765-4321 form.
        assertEquals("(11) 98765-4321", ((Event) ReflectionHelpers.getField(p, "mEvent")).getCustomers().get(0).getMobilePhone());
        JsonArray contacts = driver.server.contacts();
        // The two newest contacts are the last two entries of the server's list: Marcos, then Lia.
        JsonObject marcos = contacts.get(contacts.size() - 2).getAsJsonObject(), lia = contacts.get(contacts.size() - 1).getAsJsonObject();
        assertEquals("Marcos Alves customer marcos@example.com (11) 98765-4321", describe(marcos));
        // Lia's email is empty, so describe() leaves two spaces between the kind and the phone.
        assertEquals("Lia Rocha instructor  (11) 3456-7890", describe(lia));
        p.dismiss();
        ready();
        // With two participants the label switches to the plural form.
        assertEquals("2 participantes", text(tab, R.id.event_edit_dialog_people));

        JsonObject e = save(d).get(0);
        assertEquals(marcos.get("id"), e.getAsJsonArray("customers").get(0).getAsJsonObject().get("id"));
        assertEquals(lia.get("id"), e.getAsJsonArray("instructors").get(0).getAsJsonObject().get("id"));
    }

    @Test
    public void theCreatePeopleAndNewContactDialogsComeBackAfterARotation() {
        // Opens AddContactDialog on top of PeopleDialog on top of the create dialog, then
        // recreates the activity with all three open.
        openNewContact(openPeople(fromFab().getView().findViewById(R.id.event_create_avulso_container)), "Marcos Alves", 2);
        main = AppDriver.recreate(main);
        ready();
        // PeopleDialog comes back with a view. fillNewContact then finds the restored
        // AddContactDialog by tag and checks that it kept the suggested name.
        assertTrue(people().getView() != null);
        fillNewContact("Marcos Alves", "", "11987654321");
        JsonArray contacts = driver.server.contacts();
        assertEquals("Marcos Alves", contacts.get(contacts.size() - 1).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void aClearedPriceReadsZero() {
        EventCreateDialog d = fromFab();
        // Each pair holds a segment button id and the id of that segment's tab container.
        int[][] tabs = {{R.id.segmented_avulso, R.id.event_create_avulso_container},
                {R.id.segmented_monthly, R.id.event_create_monthly_container}, {R.id.segmented_group, R.id.event_create_group_container}};
        for (int[] tab : tabs) {
            d.getView().findViewById(tab[0]).performClick();
            ready();
            TextView price = d.getView().findViewById(tab[1]).findViewById(R.id.event_edit_dialog_price);
            price.setText("");
            // On all three tabs an emptied price field reads 0,00.
            assertEquals("0,00", price.getText().toString());
        }
    }

    @Test
    public void aPriceThatComesAfterASwitchToInternalLandsOnItsTab() {
        EventCreateDialog d = fromFab();
        View tab = d.getView().findViewById(R.id.event_create_avulso_container);
        tab.findViewById(R.id.event_edit_dialog_time_start).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(15, 0);
        // The picker is confirmed directly, with no ready() afterwards, so the price request is
        // still pending when the internal segment is tapped.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);   // sets the time and sends the price request
        d.getView().findViewById(R.id.segmented_internal).performClick();
        ready();
        // The late price answer still lands on the avulso tab's field.
        assertEquals(weekend ? "130,00" : "80,00", text(tab, R.id.event_edit_dialog_price));
    }

    @Test
    public void aCourtsRequestLostClosesTheDialogWithTheError() {
        signIn();
        // Every /courts request fails with an IOException.
        AppDriver.intercept("/courts", chain -> {
            throw new IOException("sem rede");
        });
        main.findViewById(R.id.fab).performClick();
        // The dialog closes and the default error message appears as a toast.
        AppDriver.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && dialog() == null);
        assertEquals(main.getString(R.string.error_default_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBookingOverAnotherShowsTheConflictWithItsPeople() {
        EventCreateDialog d = fromFab();
        View tab = d.getView().findViewById(R.id.event_create_avulso_container);
        // A 19:00 booking today clashes with an existing booking for Ana Maria Souza.
        pickTime(tab.findViewById(R.id.event_edit_dialog_time_start), 19, 0);
        addPeople(tab, "carla");
        d.getView().findViewById(R.id.event_edit_dialog_btn_save).performClick();
        ready();
        // The avulso conflict reads "Período reservado para" followed by the purpose and the
        // people.
        assertEquals("Conflito: Período reservado para Avulso, Ana Maria Souza.", latestError("Erro ao salvar evento"));

        d.getView().findViewById(R.id.segmented_monthly).performClick();
        ready();
        tab = d.getView().findViewById(R.id.event_create_monthly_container);
        pickTime(tab.findViewById(R.id.event_edit_dialog_time_start), 19, 0);
        addPeople(tab, "carla");
        d.getView().findViewById(R.id.event_edit_dialog_btn_save).performClick();
        ready();
        // The monthly conflict names the clashing occurrence by its date (dd/MM/yyyy) and its time
        // range.
        assertEquals(String.format("%02d/%02d/%04d", today.getDayOfMonth(), today.getMonthValue(), today.getYear())
                + ", 19:00 - 20:00, está reservado para Jogo Avulso, Ana Maria Souza.", latestError("Erro ao salvar evento"));
        assertTrue(created().isEmpty());
        // After both refusals the create dialog is still added and nothing was stored.
        assertTrue(dialog().isAdded());
    }

    // ------------------------------------------------------------------ helpers

    private EventCreateDialog dialog() {
        // The dialog is looked up by tag on every call, so the helpers follow the new instance
        // after a recreate. The result is null once the dialog has closed.
        return (EventCreateDialog) main.getSupportFragmentManager().findFragmentByTag(EventCreateDialog.TAG);
    }

    /** Waits until the dialog shows its form and no request of it runs. */
    /** Signs in and opens the create dialog from the agenda's fab. */
    private EventCreateDialog fromFab() {
        signIn();
        main.findViewById(R.id.fab).performClick();
        return ready();
    }

    /**
     * The wait needs the fragment, its view and a GONE loading progress together. It returns a
     * fresh lookup rather than an earlier reference.
     */
    private EventCreateDialog ready() {
        AppDriver.waitUntil(() -> dialog() != null && dialog().getView() != null
                && dialog().getView().findViewById(R.id.event_edit_loading_progress).getVisibility() == View.GONE);
        return dialog();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void pickTime(View field, int hour, int minute) {
        field.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        AppDriver.confirm(picker);
        // Setting a time can start a price request, so the helper waits for the dialog to settle.
        ready();
    }

    private void pickDate(View field, LocalDate day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, hence getMonthValue() - 1.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        AppDriver.confirm(picker);
        ready();
    }

    private PeopleDialog openPeople(View tab) {
        tab.findViewById(R.id.event_edit_dialog_people).performClick();
        // The helper waits for the view as well as the fragment, because callers look up children
        // right away.
        AppDriver.waitUntil(() -> people() != null && people().getView() != null);
        return people();
    }

    private PeopleDialog people() {
        return (PeopleDialog) main.getSupportFragmentManager().findFragmentByTag(PeopleDialog.TAG);
    }

    /** Types the search and taps the first match. */
    private static void choose(PeopleDialog p, String search) {
        ListView list = search(p, search);
        // Position 0 is the first match for the search.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    private static ListView search(PeopleDialog p, String search) {
        ((TextView) p.getView().findViewById(R.id.people_search)).setText(search);
        ListView list = p.getView().findViewById(R.id.people_contacts_list);
        // The helper waits until the adapter's last row contains the text exactly as typed, taken
        // as the sign that the list reflects the new search.
        AppDriver.waitUntil(() -> AppDriver.text(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).contains(search));
        return list;
    }

    private void addPeople(View tab, String search) {
        PeopleDialog p = openPeople(tab);
        choose(p, search);
        // Dismissing returns to the create dialog. ready() then waits for the participants label
        // to refresh.
        p.dismiss();
        ready();
    }

    /** Taps "Novo cliente" (fromEnd 2) or "Novo professor" (1) after searching the name, and fills AddContactDialog. */
    private void newContact(PeopleDialog p, String name, int fromEnd, String email, String phone) {
        openNewContact(p, name, fromEnd);
        fillNewContact(name, email, phone);
    }

    /** Searches the name, taps "Novo cliente" (fromEnd 2) or "Novo professor" (1) and waits for AddContactDialog. */
    private void openNewContact(PeopleDialog p, String name, int fromEnd) {
        ListView list = search(p, name);
        // The row is counted back from the end of the filtered list.
        int row = list.getAdapter().getCount() - fromEnd;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The wait is on the fragment alone; fillNewContact reads its view afterwards.
        AppDriver.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag(AddContactDialog.TAG) != null);
    }

    /** Checks the name AddContactDialog suggests, types the email and phone and saves. */
    private void fillNewContact(String name, String email, String phone) {
        View v = ((AddContactDialog) main.getSupportFragmentManager().findFragmentByTag(AddContactDialog.TAG)).getView();
        // AddContactDialog prefills its name with the searched text.
        assertEquals(name, text(v, R.id.add_contact_dialog_name));
        ((TextView) v.findViewById(R.id.add_contact_dialog_email)).setText(email);
        ((TextView) v.findViewById(R.id.add_contact_dialog_cell)).setText(phone);
        v.findViewById(R.id.add_contact_dialog_btn_save).performClick();
        // The dialog disappearing marks the end of the save.
        AppDriver.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag(AddContactDialog.TAG) == null);
    }

    private static String describe(JsonObject k) {
        return k.get("name").getAsString() + " " + k.get("kind").getAsString() + " " + k.get("email").getAsString()
                + " " + k.get("mobilePhone").getAsString();
    }

    /** The events the server holds beyond the seed, by start. */
    private List<JsonObject> created() {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : driver.server.events()) if (e.getAsJsonObject().get("id").getAsInt() > seeded) r.add(e.getAsJsonObject());
        return r;
    }

    private static String at(LocalDate d, int hour) {
        // No zero padding, and the minute is always 0. For example, the 5th of March at hour 15
        // renders as "[year,3,5,15,0]".
        return "[" + d.getYear() + "," + d.getMonthValue() + "," + d.getDayOfMonth() + "," + hour + ",0]";
    }

    private static String kind(JsonObject e) {
        return e.get("purpose").getAsString() + "/" + e.get("occurrenceType").getAsString();
    }

    /** Taps Save and waits for the dialog to close; answers the events it created. */
    private List<JsonObject> save(EventCreateDialog d) {
        d.getView().findViewById(R.id.event_edit_dialog_btn_save).performClick();
        // The create dialog closing marks the end of the save. The alert title then confirms
        // success before created() is read.
        AppDriver.waitUntil(() -> dialog() == null);
        assertEquals("Evento criado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        return created();
    }

    private String latestError(String title) {
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(title, alert.getTitle().toString());
        return alert.getMessage().toString();
    }

    private void assertAgendaShows(String text) {
        AppDriver.waitUntil(() -> AppDriver.text(main.findViewById(R.id.agenda_list)).contains(text));
    }

    /** The day view's empty half hour tagged with the hour. */
    private static View slot(View root, float hour) {
        // A view matches when its tag equals the hour as a Float and it has a click listener. The
        // search is depth-first, and the first match wins.
        if (Float.valueOf(hour).equals(root.getTag()) && root.hasOnClickListeners()) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View s = slot(((ViewGroup) root).getChildAt(i), hour);
                if (s != null) return s;
            }
        return null;
    }
}
