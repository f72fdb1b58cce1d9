/*
 * Exercises the account menu end to end. Each test signs in through AppDriver, opens
 * AccountsDialog from the toolbar, and follows every restart of SplashLoginActivity that the
 * dialog triggers by launching the intent it left behind. Biometric prompts are answered through
 * ShadowBiometricPrompt's static session, and results are read back from the preferences through
 * CommonUtils and from the screens' visible text.
 */
package br.com.lanvitec.view.dialog;

import static br.com.lanvitec.AppDriver.EMAIL;
import static br.com.lanvitec.AppDriver.OTHER_EMAIL;
import static br.com.lanvitec.AppDriver.OTHER_PASSWORD;
import static br.com.lanvitec.AppDriver.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import br.com.lanvitec.AppDriver;
import br.com.lanvitec.R;
import br.com.lanvitec.util.BiometricAuthManager;
import br.com.lanvitec.util.CommonUtils;
import br.com.lanvitec.view.MainActivity;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * AccountsDialog from the agenda's account item, the SplashLoginActivity it
 * restarts, and biometrics through Robolectric's shadows of the framework's BiometricManager and
 * BiometricPrompt (the device can use them, so MainActivity offers the enrolment at the first
 * sign-in).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsJobsTest {

    /**
     * Each test starts its own server, stopped in tearDown.
     */
    private final AppDriver driver = new AppDriver();

    /** The emulated device has a sensor that biometrics can use. */
    @Before
    public void sensor() {
        // This runs ahead of each test's first sign-in, so the ability to authenticate is already
        // reported when the app first asks.
        BiometricManager manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(manager)).setCanAuthenticate(true);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** Taps the agenda's account item and answers the AccountsDialog's view. */
    private static View openAccounts(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_account);
        // The dialog fragment is added asynchronously, so its tag is polled before the view is
        // read.
        AppDriver.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag(AccountsDialog.TAG) != null);
        return ((AccountsDialog) main.getSupportFragmentManager().findFragmentByTag(AccountsDialog.TAG)).getView();
    }

    /** Taps "Sim" or "Sair" on the confirmation the dialog shows. */
    private static void confirm() {
        // The latest alert is the confirmation the last tap raised.
        AppDriver.confirm(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static Activity nextLogin(Activity from) {
        // Robolectric records started activities without starting them, so the intent is taken and
        // launched by hand, extras included.
        AppDriver.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return AppDriver.launch(shadowOf(from).getNextStartedActivity());
    }

    /** Adds the other account through "Adicionar conta" and answers its agenda. */
    private static MainActivity addOther(MainActivity main) {
        openAccounts(main).findViewById(R.id.add_account_button).performClick();
        Activity login = nextLogin(main);
        // Adding an account opens the form with a blank e-mail rather than the remembered one.
        assertEquals("", ((EditText) login.findViewById(R.id.login_email)).getText().toString());
        AppDriver.typeLogin(login, OTHER_EMAIL, OTHER_PASSWORD);
        return AppDriver.follow(login);
    }

    private static void awaitPrompt() {
        // The prompt opens from a callback, so it is polled until present.
        AppDriver.waitUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
    }

    private static boolean biometricsOn(Activity activity) {
        return BiometricAuthManager.getInstance().isEnabled(activity);
    }

    /** The drawer's name, its Pagamentos row (enabled or not) and the agenda. */
    private static String seen(MainActivity main) {
        ListView drawer = main.findViewById(R.id.drawer_action_list);
        // The last laid-out child is the Pagamentos row; getChildAt counts only laid-out rows, so
        // this relies on the whole drawer fitting.
        View payments = drawer.getChildAt(drawer.getCount() - 1);
        // The result looks like "name | Pagamentos (off) | agenda text", with the agenda flattened
        // onto one line so startsWith can check the first court.
        return ((TextView) main.findViewById(R.id.drawer_sc_name)).getText() + " | "
                + AppDriver.text(payments).trim() + (payments.isEnabled() ? "" : " (off)") + " | "
                + AppDriver.text(main.findViewById(R.id.agenda_list)).replace('\n', ' ');
    }

    @Test
    public void addAccountMakesItCurrentAndListsBoth() {
        MainActivity arena = AppDriver.signIn(EMAIL, PASSWORD);
        // The account item, the way to the accounts, shows on the toolbar's colour.
        Drawable icon = ((Toolbar) arena.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_account).getIcon();
        Bitmap drawn = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 48, 48);
        icon.draw(new Canvas(drawn));
        // Drawn at 48x48, the icon's centre pixel must differ from colorPrimary, the toolbar's
        // colour, or the icon would vanish against it.
        assertNotEquals(arena.getColor(R.color.colorPrimary), drawn.getPixel(24, 24));
        MainActivity tenis = addOther(arena);
        // The added account becomes current, and the dialog lists it first, with its sport center
        // name above its e-mail, and the earlier account under Outras contas.
        assertEquals(OTHER_EMAIL, CommonUtils.getCurrentAccountEmail(tenis));
        String dialog = AppDriver.text(openAccounts(tenis));
        assertTrue(dialog, dialog.contains("Clube de Tênis Vila Nova\nrecepcao@tenis.example\n")
                && dialog.contains("Outras contas\nArena Lanvitec\ngerente@arena.example\n"));
    }

    @Test
    public void switchSignsInAsTheOtherAccount() {
        MainActivity tenis = addOther(AppDriver.signIn(EMAIL, PASSWORD));
        // The second account's Pagamentos row is shown disabled.
        assertTrue(seen(tenis), seen(tenis).startsWith("Clube de Tênis Vila Nova | Pagamentos (off) | Quadra Central"));
        ListView list = openAccounts(tenis).findViewById(R.id.accounts_listview);
        // Row 0 of the list is the only other account; tapping it restarts the login screen, which
        // signs that account in without the form.
        list.performItemClick(list.getChildAt(0), 0, 0);
        MainActivity arena = AppDriver.follow(nextLogin(tenis));
        assertEquals(EMAIL, CommonUtils.getCurrentAccountEmail(arena));
        String seen = seen(arena);
        // The agenda must show a customer of the first sport center and none of the second, so
        // nothing of the previous account's agenda lingers.
        assertTrue(seen, seen.startsWith("Arena Lanvitec | Pagamentos | Quadra 1 - Society")
                && seen.contains("Ana Maria Souza") && !seen.contains("Fernanda Alves"));
    }

    @Test
    public void longPressAndSimForgetsTheAccount() {
        MainActivity tenis = addOther(AppDriver.signIn(EMAIL, PASSWORD));
        View dialog = openAccounts(tenis);
        ListView list = dialog.findViewById(R.id.accounts_listview);
        // The long-click listener is called directly, as performItemClick only simulates a short
        // tap.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertEquals("Deseja remover a conta gerente@arena.example?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        // Once confirmed, the other-accounts list empties, the removed e-mail leaves the saved
        // accounts, and the current account is untouched.
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(AppDriver.text(dialog), AppDriver.text(dialog).contains("gerente@arena.example"));
        assertEquals(Collections.singletonList(OTHER_EMAIL), CommonUtils.getSavedAccounts(tenis));
        assertEquals(OTHER_EMAIL, CommonUtils.getCurrentAccountEmail(tenis));
    }

    @Test
    public void logoutSignsTheNextAccountInThenShowsTheForm() {
        MainActivity arena = AppDriver.signIn(EMAIL, PASSWORD);
        awaitPrompt();
        // Accepting the enrolment offered at first sign-in turns biometrics on before the second
        // account is added.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        MainActivity tenis = addOther(arena);

        openAccounts(tenis).findViewById(R.id.current_accout_logout_button).performClick();
        confirm();
        Activity login = nextLogin(tenis);
        // Logging out signs the remaining account in, and since biometrics are on and this is no
        // switch, the prompt guards it.
        awaitPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        MainActivity next = AppDriver.follow(login);
        assertEquals(EMAIL, CommonUtils.getCurrentAccountEmail(next));
        assertTrue(seen(next), seen(next).startsWith("Arena Lanvitec | Pagamentos | Quadra 1 - Society"));
        // The logged-out account is gone from the saved list.
        assertEquals(Collections.singletonList(EMAIL), CommonUtils.getSavedAccounts(next));

        openAccounts(next).findViewById(R.id.current_accout_logout_button).performClick();
        confirm();
        Activity last = nextLogin(next);
        AppDriver.waitUntil(() -> last.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        // With no account left, the form shows with an empty password, biometrics are off and
        // nothing else starts.
        assertEquals("", ((EditText) last.findViewById(R.id.login_password)).getText().toString());
        assertTrue(CommonUtils.getSavedAccounts(last).isEmpty());
        assertFalse(biometricsOn(last));
        assertNull(shadowOf(last).getNextStartedActivity());
    }

    @Test
    public void enrolAtFirstSignInOrFromTheDialogButton() {
        MainActivity main = AppDriver.signIn(EMAIL, PASSWORD);
        awaitPrompt();
        assertEquals("Login em sua conta LanviTec", ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());
        assertEquals("Entrar com senha", ShadowBiometricPrompt.getCurrentPrompt().getNegativeButtonText().toString());
        // Cancelling the enrolment prompt leaves biometrics off.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelado");
        AppDriver.waitUntil(() -> true);
        assertFalse(biometricsOn(main));

        View button = openAccounts(main).findViewById(R.id.biometrics_enable_button);
        // While biometrics are off the dialog offers the enable button; a successful prompt from
        // it turns them on and hides the button.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        awaitPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppDriver.waitUntil(() -> button.getVisibility() == View.GONE);
        assertTrue(biometricsOn(main));
    }

    @Test
    public void biometricsUnlockTheRememberedAccountOrFallBackToTheForm() {
        MainActivity main = AppDriver.signIn(EMAIL, PASSWORD);
        awaitPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppDriver.waitUntil(() -> biometricsOn(main));

        Activity again = AppDriver.launch(new Intent());
        awaitPrompt();
        // With biometrics on, a fresh launch waits on the prompt and starts nothing before it is
        // answered.
        assertNull(shadowOf(again).peekNextStartedActivity());
        // An unrecognised finger leaves the prompt open for another try.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        AppDriver.waitUntil(() -> true);
        assertNotEquals(View.VISIBLE, again.findViewById(R.id.login_form).getVisibility());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(seen(AppDriver.follow(again)).startsWith("Arena Lanvitec"));

        Activity refused = AppDriver.launch(new Intent());
        awaitPrompt();
        // A lockout error, like any refusal, drops to the form with the remembered e-mail filled
        // in and MainActivity not started.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Muitas tentativas");
        AppDriver.waitUntil(() -> refused.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        assertEquals(EMAIL, ((EditText) refused.findViewById(R.id.login_email)).getText().toString());
        assertNull(shadowOf(refused).getNextStartedActivity());
    }
}
