/*
 * Robolectric tests that sign in through AppDriver, then drive the MainActivity's drawer, agenda
 * list, per-court day view, refresh and event details as a user would, reading the results back
 * from views, started intents and the application's analytics hits. Each test gets a MainActivity
 * from AppDriver.signIn and acts on it through the private helpers at the end: tapDrawer and
 * pickDate for navigation, loaded and animate for waiting, and rows, indicator and assertBlock for
 * reading the screen. The driver field's server supplies the date the agenda data is built around,
 * and tearDown stops that driver after every test.
 */
package br.com.lanvitec.view.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import br.com.lanvitec.AppDriver;
import br.com.lanvitec.LanviTecApplication;
import br.com.lanvitec.R;
import br.com.lanvitec.adapter.DailyViewAgendaAdapter;
import br.com.lanvitec.util.CommonUtils;
import br.com.lanvitec.util.NetworkManager;
import br.com.lanvitec.view.DailyCalendarView;
import br.com.lanvitec.view.MainActivity;
import br.com.lanvitec.view.SplashLoginActivity;
import br.com.lanvitec.view.dialog.CalendarDialogFragment;
import br.com.lanvitec.view.dialog.ErrorDialogFragment;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The agenda and navigation jobs, and the analytics they send, run as a user does
 * after signing in against the replacement server. A phone-sized screen, so the details show their
 * participants.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AgendaJobsTest {

    /**
     * JUnit 4 builds a new instance of the class for each test method, so every test gets its own
     * driver; tests use its server only for today().
     */
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void drawerOpensTheScreensAndGreysWhatTheSportCenterLacks() {
        MainActivity main = AppDriver.signIn(AppDriver.EMAIL, AppDriver.PASSWORD);
        tapDrawer(main, "Contatos");
        assertTrue(screen(main) instanceof ContactsFragment);
        assertEquals("Contatos", title(main));
        // The screen name goes into the custom toolbar_title view, which title() reads; the
        // Toolbar's own title must stay empty.
        assertTrue(TextUtils.isEmpty(((Toolbar) main.findViewById(R.id.toolbar)).getTitle()));
        tapDrawer(main, "Pagamentos");
        assertTrue(screen(main) instanceof PaymentFragment);
        tapDrawer(main, "Agenda");
        assertTrue(screen(main) instanceof AgendaFragment);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer closes through an animation that only advances as frames are drawn, so
        // animate keeps drawing until the drawer is fully off screen.
        animate(main, () -> !drawer.isDrawerVisible(GravityCompat.START));
        // Screen-view hits have "&t" set to "screenview", and their "&cd" holds the screen name.
        // containsAll ignores order and repeats, and the list is the failure message.
        List<String> screens = hits(main).stream().filter(h -> "screenview".equals(h.get("&t")))
                .map(h -> h.get("&cd")).collect(Collectors.toList());
        assertTrue(screens.toString(), screens.containsAll(Arrays.asList("Agenda", "Sidebar", "Contacts", "Payments")));
    }

    @Test
    public void anItemTheSportCenterLacksIsGreyedAndDoesNothing() {
        // The tennis club has contacts only: Pagamentos is greyed and a tap leaves the agenda.
        MainActivity tenis = AppDriver.signIn(AppDriver.OTHER_EMAIL, AppDriver.OTHER_PASSWORD);
        // tapDrawer returns the tapped row even when the tap does nothing, so its state can still
        // be checked.
        View payments = tapDrawer(tenis, "Pagamentos");
        assertFalse(payments.isEnabled());
        assertEquals(Color.GRAY, ((TextView) payments.findViewById(R.id.drawer_item_text)).getCurrentTextColor());
        assertTrue(screen(tenis) instanceof AgendaFragment);
        // The drawer staying open shows that the tap did not navigate anywhere.
        assertTrue(((DrawerLayout) tenis.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void theDayIsListedByCourtSortedAndColouredAndARowExpands() {
        MainActivity main = AppDriver.signIn(AppDriver.EMAIL, AppDriver.PASSWORD);
        ListView list = main.findViewById(R.id.agenda_list);
        // The visible children 0 to 5 are the first court's header, its two events, the second
        // court's header and its two events. Each event row shows its time range and first
        // participant, and in the shown data a "+N" suffix marks a row with more participants.
        assertEquals("Quadra 1 - Society\n19:00 - 20:00\nAna Maria Souza\n21:00 - 22:00\nBruno Lima\n"
                + "Quadra 2 - Futsal\n08:00 - 09:00\nPaula Martins +2\n20:00 - 21:00\nBruno Lima +1\n", rows(list, 0, 5));
        // Children 1, 2 and 4 are events of three different types, so each must get its own type
        // colour.
        assertEquals(main.getColor(R.color.wq_event_type_avulso), indicator(list.getChildAt(1)));
        assertEquals(main.getColor(R.color.wq_event_type_mensalista), indicator(list.getChildAt(2)));
        assertEquals(main.getColor(R.color.wq_event_type_escola), indicator(list.getChildAt(4)));

        // Ana's row expands to its details and collapses again.
        list.getChildAt(1).findViewById(R.id.event_expand_button).performClick();
        // The condition holds at once. It is used where there is nothing specific to wait for,
        // after a click that changes the rows.
        AppDriver.waitUntil(() -> true);
        View ana = list.getChildAt(1);
        String expanded = AppDriver.text(ana);
        // The expanded row adds the sport, the note prefixed "Obs.:" and the details button label.
        assertTrue(expanded, expanded.contains("Futebol Society") && expanded.contains("Obs.: Aniversário da Ana")
                && expanded.contains("Ver detalhes"));
        assertEquals(View.VISIBLE, ana.findViewById(R.id.event_detail_barbecue).getVisibility());
        assertEquals(View.VISIBLE, ana.findViewById(R.id.event_detail_confirmed).getVisibility());
        ana.findViewById(R.id.event_expand_button).performClick();
        AppDriver.waitUntil(() -> true);
        // Once collapsed, the row shows only its time range and participant again.
        assertEquals("19:00 - 20:00\nAna Maria Souza\n", AppDriver.text(list.getChildAt(1)));

        // The header of Quadra 2 expands both of its rows, with the other participants.
        list.getChildAt(3).performClick();
        AppDriver.waitUntil(() -> true);
        String court2 = rows(list, 4, 5);
        assertTrue(court2, court2.contains("Ana Maria Souza\nJoão Pereira\n") && court2.contains("Carla Dias\n"));

        // The sand court, further down the list.
        list.setSelection(list.getCount() - 1);
        AppDriver.waitUntil(() -> true);
        int last = list.getChildCount() - 1;
        assertEquals("Quadra de Areia - Areia\n10:00 - 11:30\nRafael Costa +1\n14:00 - 16:00\nManutenção da rede\n",
                rows(list, last - 2, last));
        assertEquals(main.getColor(R.color.wq_event_type_interno), indicator(list.getChildAt(last)));
    }

    @Test
    public void aDayWithoutEventsOrWithoutOpenHoursSaysSo() {
        MainActivity main = AppDriver.signIn(AppDriver.EMAIL, AppDriver.PASSWORD);
        // Four days after the server's today has no events in the test data.
        LocalDate empty = driver.server.today().plusDays(4);
        pickDate(main, empty);
        assertEquals("Nenhum evento neste dia\n", AppDriver.text(main.findViewById(R.id.agenda_list_empty_view)));
        // The add button stays visible because the day has opening hours, even though it has no
        // events.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());

        // Hours for every weekday but that one: the day is closed and the FAB hidden.
        StringJoiner hours = new StringJoiner(",", "[", "]");
        // Builds one entry per open weekday, such as
        // {dayOfWeek:MONDAY,startHour:[7,0],endHour:[23,0]}. The empty day's weekday is skipped,
        // so six entries fall between the brackets.
        for (DayOfWeek day : DayOfWeek.values()) {
            if (day != empty.getDayOfWeek()) hours.add("{dayOfWeek:" + day + ",startHour:[7,0],endHour:[23,0]}");
        }
        // The hours are stored for the signed-in account. The agenda screen is then opened again
        // from the drawer before the same date is picked, so that it shows the changed hours.
        CommonUtils.setSportCenterHours(hours.toString(), AppDriver.EMAIL, main);
        tapDrawer(main, "Agenda");
        pickDate(main, empty);
        assertEquals("Fechado neste dia\n", AppDriver.text(main.findViewById(R.id.agenda_list_empty_view)));
        assertEquals(View.GONE, main.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void theDayChangesBySwipeTodayAndDatePicker() {
        MainActivity main = AppDriver.signIn(AppDriver.EMAIL, AppDriver.PASSWORD);
        LocalDate today = driver.server.today();
        ViewPager pager = main.findViewById(R.id.agenda_pager);
        // A leftward drag moves the pager to the following day, and the rightward drag after it
        // returns to today.
        swipe(pager, -1);
        loaded(main);
        assertDay(main, today.plusDays(1), "09:00 - 10:00\nDiego Ramos\n");
        swipe(pager, 1);
        loaded(main);
        assertDay(main, today, "19:00 - 20:00\nAna Maria Souza\n");

        pickDate(main, today.minusDays(1));
        assertDay(main, today.minusDays(1), "19:00 - 20:00\nJoão Pereira\n");
        // The today button brings back the server's date from any other day.
        main.findViewById(R.id.agenda_view_today).performClick();
        loaded(main);
        assertDay(main, today, "19:00 - 20:00\nAna Maria Souza\n");
    }

    @Test
    public void theCourtDayViewPlacesTheEventsAndShadesClosedHours() {
        MainActivity main = AppDriver.signIn(AppDriver.EMAIL, AppDriver.PASSWORD);
        // The view-type button switches to the per-court day view, whose header shows the selected
        // court instead of a date.
        main.findViewById(R.id.agenda_view_type_btn).performClick();
        AppDriver.waitUntil(() -> true);
        TextView header = main.findViewById(R.id.agenda_date_display);
        assertEquals("Quadra 1 - Society", header.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.agenda_daily_view_day_container).getVisibility());
        ViewGroup day = (DailyCalendarView) ((ListView) main.findViewById(R.id.agenda_list)).getChildAt(0);
        // The height of one hour in pixels. Block offsets are counted from the first shown hour,
        // 07:00.
        float hour = main.getResources().getDimension(R.dimen.daily_hour_height);
        assertEquals("07:00", AppDriver.text(day).substring(0, 5));
        // An event at 19:00 starts 19 - 7 = 12 hours below the top and is one hour tall.
        assertBlock(day, 0, "19:00 - 20:00\nAna Maria Souza\n", 12 * hour, hour);
        // 23:00 to midnight is closed on every day of the week.
        ViewGroup closed = day.findViewById(R.id.daily_view_closed_hours_container);
        View night = closed.getChildAt(closed.getChildCount() - 1);
        // The closed slot from 23:00 is the last child of the closed container. It starts 23 - 7 =
        // 16 hours down and is one hour high.
        assertEquals(Math.round(16 * hour), ((ViewGroup.MarginLayoutParams) night.getLayoutParams()).topMargin);
        assertEquals(Math.round(hour), night.getLayoutParams().height);

        // The header opens the court picker; the sand court is chosen.
        header.performClick();
        // Lets one second of main-looper time pass, so the picker that the header click opened can
        // appear before the spinner is set.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a user's moment
        Spinner courts = main.findViewById(R.id.agenda_court_spinner);
        // Index 2 is the sand court in the court spinner.
        courts.setSelection(2);
        AppDriver.waitUntil(() -> header.getText().toString().equals("Quadra de Areia - Areia"));
        day = (ViewGroup) ((ListView) main.findViewById(R.id.agenda_list)).getChildAt(0);
        // 10:00 to 11:30 gives a top of 10 - 7 = 3 hours and a height of 1.5 hours.
        assertBlock(day, 0, "10:00 - 11:30\nRafael Costa +1\n", 3 * hour, 1.5f * hour);
        // 14:00 to 16:00 gives a top of 7 hours and a height of 2 hours.
        assertBlock(day, 1, "14:00 - 16:00\nManutenção da rede\n", 7 * hour, 2 * hour);
        ViewGroup blocks = day.findViewById(R.id.daily_view_events_container);
        assertEquals(main.getColor(R.color.wq_event_type_escola), indicator(blocks.getChildAt(0)));
        assertEquals(main.getColor(R.color.wq_event_type_interno), indicator(blocks.getChildAt(1)));
    }

    @Test
    public void theAgendaRefreshesFromTheMenuAndByPullingDown() throws IOException {
        MainActivity main = AppDriver.signIn(AppDriver.EMAIL, AppDriver.PASSWORD);
        ListView list = main.findViewById(R.id.agenda_list);
        // Elsewhere, Bruno's booking on Quadra 2 (event 2) is cancelled, later Ana's (event 1).
        cancelElsewhere(2);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SwipeRefreshLayout swipe = main.findViewById(R.id.agenda_swiperefresh);
        // performIdentifierAction returns true only when the menu handles the refresh item.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_refresh, 0));
        // Atualizar again while it loads: the first load is cancelled without an error.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_refresh, 0));
        assertTrue(swipe.isRefreshing());
        loaded(main);
        // No error dialog may appear for the load that the second refresh replaced.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(ErrorDialogFragment.TAG));
        // After the reload, the first cancelled event is gone from the second court. Its remaining
        // event is followed directly by the sand court's header.
        assertEquals("Quadra 2 - Futsal\n08:00 - 09:00\nPaula Martins +2\nQuadra de Areia - Areia\n", rows(list, 3, 5));

        cancelElsewhere(1);
        long time = SystemClock.uptimeMillis();
        // A pull-down gesture: a press near the top at y = 10, moves every 20 px down to y = 400
        // spaced 16 ms apart, then a release.
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 400; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time += 16, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 16, MotionEvent.ACTION_UP, 100, 400, 0));
        // The refresh spinner ends through frame-driven animation, so frames are drawn until it
        // stops.
        animate(main, () -> !swipe.isRefreshing());
        // With the 19:00 event cancelled, the first court's first row is its 21:00 event.
        assertEquals("Quadra 1 - Society\n21:00 - 22:00\nBruno Lima\nQuadra 2 - Futsal\n", rows(list, 0, 2));
    }

    @Test
    public void detailsOpenFromAnExpandedRowAndBackReturns() {
        MainActivity main = AppDriver.signIn(AppDriver.EMAIL, AppDriver.PASSWORD);
        EventDetailFragment detail = openDetails(main, 1);
        assertEquals("Detalhes do evento", title(main));
        // The detail view's text starts with the day of the month as two digits and a line break.
        // For the 5th, the first three characters are "05\n".
        assertEquals(String.format("%02d", driver.server.today().getDayOfMonth()) + "\n", AppDriver.text(detail.getView()).substring(0, 3));
        String shown = AppDriver.text(detail.getView());
        for (String text : new String[] {"Quadra 1 - Society\n19:00 - 20:00\n", "Futebol Society\n", "Avulso\n",
                "R$120,00\n", "Aniversário da Ana\n", "Participantes\nAna Maria Souza\n"}) {
            assertTrue(shown, shown.contains(text));
        }
        // Opening the details must send a hit whose screen name is "Event Details".
        assertTrue(hits(main).stream().anyMatch(h -> "Event Details".equals(h.get("&cd"))));

        main.onBackPressed();
        AppDriver.waitUntil(() -> screen(main) instanceof AgendaFragment);
        assertEquals("Agenda", title(main));
        loaded(main);
        // Back returns to an agenda whose row 1 is collapsed again.
        assertEquals("19:00 - 20:00\nAna Maria Souza\n", AppDriver.text(((ListView) main.findViewById(R.id.agenda_list)).getChildAt(1)));
    }

    @Test
    public void theDetailsComeBackAfterARotation() {
        MainActivity main = AppDriver.signIn(AppDriver.EMAIL, AppDriver.PASSWORD);
        String shown = AppDriver.text(openDetails(main, 1).getView());
        // Recreating the activity acts like a rotation. The detail screen rebuilt in the new
        // activity must show exactly the same text.
        MainActivity rotated = AppDriver.recreate(main);
        assertEquals(shown, AppDriver.text(screen(rotated).getView()));
    }

    @Test
    public void aParticipantIsCalledMailedAndWhatsAppedFromTheDetails() {
        MainActivity main = AppDriver.signIn(AppDriver.EMAIL, AppDriver.PASSWORD);
        // Row 5 is the second event under the second court.
        EventDetailFragment detail = openDetails(main, 5);
        View bruno = ((ListView) detail.getView().findViewById(R.id.event_detail_list_view)).getChildAt(0);
        assertEquals("Bruno Lima\n", AppDriver.text(bruno));
        Intent dial = choose(main, bruno, R.id.event_detail_item_phone, "Telefone: (011) 97654-3210", "Ligar");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI keeps only the digits of the shown number, with brackets, spaces and the
        // hyphen dropped.
        assertEquals("tel:011976543210", dial.getDataString());
        // The mail action starts a wrapper intent that carries the SENDTO intent in EXTRA_INTENT,
        // so the inner intent is read out.
        Intent mail = choose(main, bruno, R.id.event_detail_item_mail, "Enviar e-mail para bruno.lima@example.com", "Enviar")
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("bruno.lima@example.com", mail.getData().getSchemeSpecificPart());
        // The chat link uses the number with its leading zero dropped and the country code 55 put
        // in front.
        Intent wsap = choose(main, bruno, R.id.event_detail_item_wsap, "Abrir WhatsApp para +5511976543210", "Abrir");
        assertEquals("https://wa.me/+5511976543210", ((Intent) wsap.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        // Each contact action sends a hit whose "&ea" holds the action name.
        List<String> events = hits(main).stream().map(h -> h.get("&ea")).collect(Collectors.toList());
        assertTrue(events.toString(), events.containsAll(Arrays.asList("Call Contact Click - Event Details",
                "Send Email Click - Event Details", "Whatsapp Click - Event Details")));

        // E-mail needs no SIM.
        shadowOf(main.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        choose(main, bruno, R.id.event_detail_item_mail, "Enviar e-mail para bruno.lima@example.com", "Enviar");
    }

    @Test
    public void theDayViewOpensWhenTheCourtsCouldNotLoad() {
        SplashLoginActivity login = AppDriver.launch(new Intent());
        AppDriver.typeLogin(login, AppDriver.EMAIL, AppDriver.PASSWORD);
        // Login is waited on until the next activity has been requested but not yet followed. The
        // failing courts response is installed in that gap, so it affects only the main screen's
        // requests.
        AppDriver.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        AppDriver.intercept("/courts", chain -> new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                .code(500).message("Erro").body(ResponseBody.create("", null)).build());
        MainActivity main = AppDriver.follow(login);
        main.findViewById(R.id.agenda_view_type_btn).performClick();
        AppDriver.waitUntil(() -> true);
        // Even when the courts fail to load, switching the view type still gives the list the
        // day-view adapter.
        assertTrue(((ListView) main.findViewById(R.id.agenda_list)).getAdapter() instanceof DailyViewAgendaAdapter);
    }

    /** Taps the row's icon, checks the dialog and taps its action: answers the intent started. */
    private static Intent choose(MainActivity main, View row, int icon, String message, String action) {
        // The dialog's message and its positive button label are compared exactly, and confirming
        // the dialog starts the intent.
        row.findViewById(icon).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(action, button.getText().toString());
        AppDriver.confirm(dialog);
        // getNextStartedActivity removes the intent it returns, so later calls see only intents
        // started after it.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Expands the row at the position of the agenda list and taps its details button. */
    private static EventDetailFragment openDetails(MainActivity main, int row) {
        ListView list = main.findViewById(R.id.agenda_list);
        // The details button belongs to the expanded row, so the row must be expanded before the
        // button is clicked.
        list.getChildAt(row).findViewById(R.id.event_expand_button).performClick();
        AppDriver.waitUntil(() -> true);
        list.getChildAt(row).findViewById(R.id.event_detail_btn_txt).performClick();
        AppDriver.waitUntil(() -> screen(main) instanceof EventDetailFragment);
        return (EventDetailFragment) screen(main);
    }

    private static void cancelElsewhere(int event) throws IOException {
        NetworkManager manager = NetworkManager.getInstance();
        // A DELETE on the event's path with a cancellation reason, sent through the app's own base
        // URL and client.
        Request request = new Request.Builder().url(manager.getBaseURL() + "/events/" + event + "?cancellationReason=Chuva").delete().build();
        // execute runs the call on the test thread, and try-with-resources closes the response.
        try (Response response = manager.getClient().newCall(request).execute()) {
            assertTrue(response.isSuccessful());
        }
    }

    private static void assertBlock(ViewGroup day, int index, String text, float top, float height) {
        // The top offset must match to the pixel, while the height may differ from the expected
        // value by up to 3 px.
        View block = ((ViewGroup) day.findViewById(R.id.daily_view_events_container)).getChildAt(index);
        assertEquals(text, AppDriver.text(block));
        assertEquals(Math.round(top), ((ViewGroup.MarginLayoutParams) block.getLayoutParams()).topMargin);
        assertEquals(Math.round(height), block.getLayoutParams().height, 3);
    }

    /** Drags a finger across the pager, leftwards (-1) or rightwards (1). */
    private static void swipe(ViewPager pager, int direction) {
        long time = SystemClock.uptimeMillis();
        // The drag starts 2/5 of the width from the centre, on the side opposite to its direction.
        // With a width of 1000 and direction -1, it starts at 900, moves ten steps of -1000/13 =
        // -76 and ends at 140.
        int y = pager.getHeight() / 2, x = pager.getWidth() / 2 - direction * pager.getWidth() * 2 / 5;
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            x += direction * pager.getWidth() / 13;
            // Moves are 20 ms apart, and the release comes 20 ms after the last move.
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void assertDay(MainActivity main, LocalDate day, String firstEvent) {
        String header = ((TextView) main.findViewById(R.id.agenda_date_display)).getText().toString();
        // Only the header's end is compared with dd/MM/yyyy, because text may come before the
        // date. Child 1 is the first event under the first court header.
        assertTrue(header, header.endsWith(day.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))));
        assertEquals(firstEvent, AppDriver.text(((ListView) main.findViewById(R.id.agenda_list)).getChildAt(1)));
    }

    /** Opens the drawer with the toolbar's home button and taps the row with the label. */
    private static View tapDrawer(MainActivity main, String label) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The home item opens the drawer only when it is closed. Opening it again from a test that
        // left it open is thereby avoided.
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            animate(main, () -> drawer.isDrawerOpen(GravityCompat.START));
        }
        ListView list = main.findViewById(R.id.drawer_action_list);
        // Only visible drawer rows are searched, compared by trimmed text. A missing label fails
        // with the drawer's whole text.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppDriver.text(row).trim().equals(label)) {
                // The row's index is passed both as position and as id.
                list.performItemClick(row, i, i);
                AppDriver.waitUntil(() -> true);
                return row;
            }
        }
        throw new AssertionError(label + " not in the drawer: " + AppDriver.text(list));
    }

    /** Taps the agenda's date and picks the day in the date picker. */
    private static void pickDate(MainActivity main, LocalDate date) {
        main.findViewById(R.id.agenda_date_display).performClick();
        AppDriver.waitUntil(() -> true);
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(CalendarDialogFragment.TAG)).getDialog();
        // DatePicker months run from 0 to 11 while LocalDate months run from 1 to 12, so March
        // becomes 2.
        picker.getDatePicker().updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        AppDriver.confirm(picker);
        loaded(main);
    }

    /** Waits for the agenda's load to end. */
    private static void loaded(MainActivity main) {
        // Both loading signals must be off: the progress view used by a normal load and the
        // refresh spinner used by a pull-down or menu refresh.
        AppDriver.waitUntil(() -> main.findViewById(R.id.agenda_loading_progress).getVisibility() != View.VISIBLE
                && !((SwipeRefreshLayout) main.findViewById(R.id.agenda_swiperefresh)).isRefreshing());
    }

    /** The text of the list's shown rows from first to last, one line a text. */
    private static String rows(ListView list, int first, int last) {
        String text = "";
        // Row texts are joined without separators. In the expected strings, each text in a row
        // ends with its own line break.
        for (int i = first; i <= last; i++) text += AppDriver.text(list.getChildAt(i));
        return text;
    }

    /** The colour a row's type indicator is given. */
    private static int indicator(View row) {
        // The indicator's background is a GradientDrawable, and its colour state list's default
        // colour is the type colour that is compared.
        return ((GradientDrawable) row.findViewById(R.id.event_type_indicator).getBackground()).getColor().getDefaultColor();
    }

    /** Draws frames, as the screen does, so that animations (drawer, pager) move on. */
    private static void animate(MainActivity main, BooleanSupplier until) {
        // An offscreen 480 by 800 canvas that the decor view draws into, so nothing needs to be
        // shown.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        View decor = main.getWindow().getDecorView();
        AppDriver.waitUntil(() -> {
            // The frame time a window's draw sets, which view animations run on.
            ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(canvas);
            return until.getAsBoolean();
        });
    }

    /**
     * The fragment currently held by the main container, that is, the screen being shown.
     */
    private static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /**
     * Hits recorded by the app tracker, each a map from parameter names such as "&t", "&cd" and
     * "&ea" to their values.
     */
    private static List<Map<String, String>> hits(MainActivity main) {
        return ((LanviTecApplication) main.getApplication()).getTracker(LanviTecApplication.TrackerName.APP_TRACKER).getHits();
    }
}
