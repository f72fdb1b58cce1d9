/*
 * Decides after a short delay whether to show the sign-in form or sign a remembered account in,
 * possibly behind a biometric prompt. Every route ends in signIn, which sets the shared
 * NetworkManager's credentials, fetches the user, sport center and sports on a worker thread
 * through get, and hands the results back to the main thread. A success stores per-account
 * settings and replaces the task with MainActivity; a refusal or failure returns to the form with
 * a message.
 */
package br.com.lanvitec.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.lanvitec.R;
import br.com.lanvitec.model.SportCenter;
import br.com.lanvitec.model.SportVariety;
import br.com.lanvitec.util.BiometricAuthManager;
import br.com.lanvitec.util.CommonUtils;
import br.com.lanvitec.util.NetworkManager;
import br.com.lanvitec.util.StateStore;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Launcher: shows the splash, then signs a remembered account in (after biometrics when they are
 * enabled), or shows the e-mail and password form. AccountsDialog restarts it with the extras
 * skipSplash, addNewAccount and switchAccount.
 */
public class SplashLoginActivity extends AppCompatActivity {

    private static final long SPLASH_TIME = 1000;

    private EditText mEmailView;
    private EditText mPasswordView;
    private TextView mErrorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_login);
        mEmailView = findViewById(R.id.login_email);
        mPasswordView = findViewById(R.id.login_password);
        mErrorView = findViewById(R.id.login_error);
        findViewById(R.id.login_button).setOnClickListener(v -> attemptLogin());
        CommonUtils.trackScreenView("Login", this);

        Bundle extras = getIntent().getExtras();
        // getExtras is null for a launch with a bare Intent, so each flag then reads false.
        final boolean skipSplash = extras != null && extras.getBoolean("skipSplash");
        final boolean addNewAccount = extras != null && extras.getBoolean("addNewAccount");
        final boolean switchAccount = extras != null && extras.getBoolean("switchAccount");
        // Even with no delay, start is posted rather than called, so it runs on the main thread
        // after onCreate has returned; a plain launch waits 1000 ms.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> start(addNewAccount, switchAccount), skipSplash ? 0 : SPLASH_TIME);
    }

    private void start(boolean addNewAccount, boolean switchAccount) {
        final String email = CommonUtils.getLastAttemptEmailForLogin(this);
        // The form shows when adding an account (with a blank e-mail), when no e-mail was
        // remembered, or when that account has auto-login off.
        if (addNewAccount || email.isEmpty() || !CommonUtils.isAutoLoginSet(email, this)) {
            showForm(addNewAccount ? "" : email, null);
            return;
        }
        BiometricAuthManager biometrics = BiometricAuthManager.getInstance();
        // A switch skips the prompt; otherwise biometrics guard the sign-in only when they are
        // enabled and usable on the device.
        if (!switchAccount && biometrics.isEnabled(this) && biometrics.canUseBioAuth(this)) {
            biometrics.authenticateWithBiometrics(this, granted -> {
                if (granted) {
                    signIn(email, CommonUtils.getLoginData(email, this));
                } else {
                    // Any refusal, a lockout included, falls back to the form with the e-mail
                    // filled in and no error.
                    showForm(email, null);
                }
            });
        } else {
            signIn(email, CommonUtils.getLoginData(email, this));
        }
    }

    private void showForm(String email, String error) {
        findViewById(R.id.login_progress).setVisibility(View.GONE);
        findViewById(R.id.login_form).setVisibility(View.VISIBLE);
        mEmailView.setText(email);
        mErrorView.setText(error);
        mErrorView.setVisibility(error == null ? View.GONE : View.VISIBLE);
    }

    private void attemptLogin() {
        // Only the e-mail is trimmed; spaces in the password are sent as typed.
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        // Checked in order and locally, with no request: an empty e-mail is marked even when the
        // password is empty too.
        if (email.isEmpty()) {
            mEmailView.setError("Informe o e-mail");
        } else if (password.isEmpty()) {
            mPasswordView.setError("Informe a senha");
        } else {
            signIn(email, password);
        }
    }

    /**
     * Checks the credentials with /me, then reads the sport center and its sports, all on a worker
     * thread, and stores what the other screens read from the preferences.
     */
    private void signIn(final String email, final String password) {
        findViewById(R.id.login_form).setVisibility(View.GONE);
        findViewById(R.id.login_progress).setVisibility(View.VISIBLE);
        final NetworkManager manager = NetworkManager.getInstance();
        manager.setCredentials(email, password);
        new Thread(() -> {
            String error;
            try {
                // The user check comes first; a null answer means the server refused the
                // credentials with 401, and the sport center and sports are read only after it
                // passes.
                String me = get(manager, NetworkManager.LOGIN_ENDPOINT);
                if (me != null) {
                    Gson gson = new Gson();
                    SportCenter sportCenter = gson.fromJson(get(manager, NetworkManager.SPORT_CENTER_ENDPOINT), SportCenter.class);
                    List<SportVariety> sports = gson.fromJson(get(manager, NetworkManager.SPORTS_ENDPOINT),
                            new TypeToken<List<SportVariety>>() {}.getType());
                    // The user's features member is kept as raw JSON text and later combined with
                    // the sport center's features.
                    String userFeatures = JsonParser.parseString(me).getAsJsonObject().get("features").toString();
                    // Views and preferences are touched back on the main thread; the return skips
                    // clearing the client on success.
                    runOnUiThread(() -> onSignedIn(email, password, sportCenter, sports, userFeatures));
                    return;
                }
                error = "E-mail ou senha inválidos.";
            } catch (Exception e) {
                error = "Não foi possível entrar. Verifique sua conexão e tente novamente.";
            }
            // Runs for both the refused and the failed cases, never after success.
            manager.clearClient();
            final String message = error;
            runOnUiThread(() -> showForm(email, message));
        }).start();
    }

    /**
     * Answers the body of a successful GET, null when the credentials are refused, and throws on
     * any other failure.
     */
    private static String get(NetworkManager manager, String endpoint) throws IOException {
        Request request = new Request.Builder()
                .url(manager.getBaseURL() + endpoint + "?" + manager.getTimeStamp())
                .get()
                .build();
        // try-with-resources closes the response on every exit, including the 401 return and the
        // thrown error.
        try (Response response = manager.getClient().newCall(request).execute()) {
            // 401 is tested before isSuccessful, which is false for it too, so a refusal is told
            // apart from other HTTP failures.
            if (response.code() == 401) return null;
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            return response.body().string();
        }
    }

    private void onSignedIn(String email, String password, SportCenter sportCenter, List<SportVariety> sports,
                            String userFeatures) {
        Gson gson = new Gson();
        CommonUtils.setLastLoginAttemptEmail(email, this);
        CommonUtils.setAutoLoginData(true, password, email, this);
        CommonUtils.setSportCenterName(sportCenter.getName(), email, this);
        CommonUtils.setSportCenterHours(gson.toJson(sportCenter.getOpenPeriods()), email, this);
        CommonUtils.setAvailableFeatures(gson.toJson(sportCenter.getAvailableFeatures()), userFeatures, email, this);
        StateStore.getInstance().setSports(sports);

        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task, together with finish, leaves no login screen to go back to from
        // MainActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
