package br.com.lanvitec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.lanvitec.server.ReplacementServer;
import br.com.lanvitec.util.NetworkManager;
import br.com.lanvitec.view.MainActivity;
import br.com.lanvitec.view.SplashLoginActivity;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Interceptor;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app under Robolectric against a fresh replacement server, the way a user starts it:
 * through SplashLoginActivity, then the MainActivity it opens.
 */
public final class AppDriver {

    public static final String EMAIL = "gerente@arena.example";
    public static final String PASSWORD = "arena123";
    public static final String OTHER_EMAIL = "recepcao@tenis.example";
    public static final String OTHER_PASSWORD = "tenis123";

    public final ReplacementServer server = ReplacementServer.start(0);

    public AppDriver() {
        System.setProperty("lanvitec.hostname", server.getHostname());
    }

    /**
     * Stops the server and drops the app's local broadcast receivers: Robolectric keeps static
     * state between tests, and a dialog left open by one test would otherwise hear the next one's
     * broadcasts.
     */
    public void stop() {
        server.stop();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Runs the main looper, its clock moving on, until the condition holds, so that the app's
     * network threads and delayed posts get done.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for the app");
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Taps the dialog's positive button and runs its click, which the dialog posts. */
    public static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static SplashLoginActivity launch(Intent intent) {
        return Robolectric.buildActivity(SplashLoginActivity.class, intent).setup().get();
    }

    /** Types the account into the login form once it shows and taps "Entrar". */
    public static void typeLogin(Activity login, String email, String password) {
        waitUntil(() -> login.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Waits for the login screen to open MainActivity and starts it, then waits for the agenda. */
    public static MainActivity follow(Activity login) {
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        waitUntil(() -> main.findViewById(R.id.agenda_loading_progress) != null
                && main.findViewById(R.id.agenda_loading_progress).getVisibility() != View.VISIBLE);
        return main;
    }

    /** Signs in with the form, as a new user does, and answers the agenda it lands on. */
    public static MainActivity signIn(String email, String password) {
        SplashLoginActivity login = launch(new Intent());
        typeLogin(login, email, password);
        return follow(login);
    }

    /** Re-creates the activity, as a rotation does, and answers the new one once it has settled. */
    public static MainActivity recreate(MainActivity main) {
        ActivityController<MainActivity> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
        controller.recreate();
        waitUntil(() -> true);
        return controller.get();
    }

    /** Has the app's client answer the requests whose path ends with pathEnd through the interceptor. */
    public static void intercept(String pathEnd, Interceptor answer) {
        NetworkManager manager = NetworkManager.getInstance();
        ReflectionHelpers.setField(manager, "mClient", manager.getClient().newBuilder().addInterceptor(chain ->
                chain.request().url().encodedPath().endsWith(pathEnd) ? answer.intercept(chain) : chain.proceed(chain.request())).build());
    }

    /** The text of every shown TextView under the view, one a line. */
    public static String text(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
        }
    }
}
