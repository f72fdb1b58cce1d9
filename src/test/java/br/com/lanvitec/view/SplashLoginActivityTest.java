/*
 * Drives SplashLoginActivity through AppDriver against a replacement server: a good sign-in and
 * the auto-login it enables, a refused password, and the local check for an empty e-mail.
 */
package br.com.lanvitec.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.lanvitec.AppDriver;
import br.com.lanvitec.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashLoginActivityTest {

    /**
     * Built per test instance, so each test gets its own server, which tearDown stops.
     */
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void signingInOpensTheAgendaOfTheSportCenter() {
        MainActivity main = AppDriver.signIn(AppDriver.EMAIL, AppDriver.PASSWORD);
        assertEquals("Arena Lanvitec", ((TextView) main.findViewById(R.id.drawer_sc_name)).getText().toString());
        String agenda = AppDriver.text(main.findViewById(R.id.agenda_list));
        // The agenda text must hold a seeded court and customer, showing that the sport center's
        // data loaded after sign-in.
        assertTrue(agenda, agenda.contains("Quadra 1 - Society") && agenda.contains("Ana Maria Souza"));

        // Started again, the remembered account signs in without the form.
        SplashLoginActivity again = AppDriver.launch(new Intent());
        // follow returns only once MainActivity was started, so reaching the next line proves the
        // remembered account signed in by itself.
        AppDriver.follow(again);
        assertEquals(View.GONE, again.findViewById(R.id.login_form).getVisibility());
    }

    @Test
    public void aRefusedPasswordKeepsTheFormWithTheError() {
        SplashLoginActivity login = AppDriver.launch(new Intent());
        AppDriver.typeLogin(login, AppDriver.EMAIL, "errada");
        TextView error = login.findViewById(R.id.login_error);
        // The error appears only after the worker thread's 401 comes back, hence the wait.
        AppDriver.waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("E-mail ou senha inválidos.", error.getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void anEmptyEmailIsMarkedInline() {
        SplashLoginActivity login = AppDriver.launch(new Intent());
        AppDriver.typeLogin(login, "", AppDriver.PASSWORD);
        // No wait is needed: the empty e-mail is caught on the main thread inside the click,
        // before any request.
        assertEquals("Informe o e-mail", String.valueOf(((EditText) login.findViewById(R.id.login_email)).getError()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
