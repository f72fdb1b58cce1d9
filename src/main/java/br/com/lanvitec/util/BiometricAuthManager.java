/*
 * Wraps the androidx biometric prompt and keeps two flags in a private preferences file: whether
 * enrollment was already offered and whether biometric login is enabled. presentEnrollment checks
 * device support and the offered flag, marks the offer as made, then runs
 * authenticateWithBiometrics and stores its outcome as the enabled flag before passing it on.
 * isEnabled reads that flag back, and clearPrefs resets both so the offer can appear again.
 * getInstance hands out one shared instance.
 */
package br.com.lanvitec.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import br.com.lanvitec.R;

public class BiometricAuthManager {

    private static final String KEY_ENROLLMENT_OFFERED = "offeredEnroll";
    private static final String KEY_ENABLED = "isEnabled";

    private static BiometricAuthManager mSingleton = null;

    private BiometricAuthManager() {

    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static BiometricAuthManager getInstance() {
        if (mSingleton == null) {
            mSingleton = new BiometricAuthManager();
        }

        return mSingleton;
    }

    /**
     * apply() makes the change visible to later reads in this process at once, while the disk
     * write happens in the background.
     */
    private void saveValue(Context context, String key, boolean value) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_biometrics_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * A key that was never written reads as false, meaning not offered and not enabled.
     */
    private boolean getValue(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_biometrics_file_key), Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key, false);
    }

    /**
     * Checks the same BIOMETRIC_WEAK class that the prompt allows, so true here means the prompt
     * can run; missing hardware or no enrolled biometric gives false.
     */
    public boolean canUseBioAuth(Context context) {
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                BiometricManager.BIOMETRIC_SUCCESS;
    }

    public boolean isEnabled(Context context) {
        return getValue(context, KEY_ENABLED);
    }

    /**
     * Preenche os dados para ativar ou não a biometria e grava este estado
     * Na interface BiometricAuthListener só será usada caso o enrollment não seja oferecido antes
     * ou seja canUseBioAuth true
     */
    public void presentEnrollment(FragmentActivity activity, BiometricAuthListener authenticationListener) {
        // se usuário já possui a opção, então não mostra de novo
        if (canUseBioAuth(activity) && !getValue(activity, KEY_ENROLLMENT_OFFERED)) {
            // The offer is marked before the prompt appears, so a cancelled or failed prompt still
            // counts as offered and is not shown again until clearPrefs.
            saveValue(activity, KEY_ENROLLMENT_OFFERED, true);
            // Stores the outcome as the enabled flag first, then forwards it. When the device
            // lacks support or the offer was already made, nothing runs and the caller's listener
            // is never called.
            authenticateWithBiometrics(activity, result -> {
                saveValue(activity, KEY_ENABLED, result);

                if (authenticationListener != null) {
                    authenticationListener.onAuthenticationResult(result);
                }
            });
        }
    }

    /**
     * Lança a tela de bioauth para usuário inserir impressão digital ou facial.
     */
    public void authenticateWithBiometrics(FragmentActivity activity, BiometricAuthListener authenticationListener) {
        // The builder requires the negative button text when device credentials are not allowed;
        // pressing that button ends the prompt through onAuthenticationError.
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Login em sua conta LanviTec")
                .setSubtitle("Use a biometrica para se autenticar de forma segura e rápida.")
                .setNegativeButtonText("Entrar com senha");

        builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK);

        // For passive methods such as face, success is reported without an extra confirm tap.
        builder.setConfirmationRequired(false);

        BiometricPrompt biometricPrompt = new BiometricPrompt(activity, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode,
                                              @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Any error, including a cancel or the negative button, reports false. The
                // listener must be non-null, since it is called directly here.
                authenticationListener.onAuthenticationResult(false);
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                authenticationListener.onAuthenticationResult(true);
            }

            @Override
            public void onAuthenticationFailed() {
                // An unrecognised finger or face: the prompt stays open for another try, and its
                // success or error gives the result.
                super.onAuthenticationFailed();
            }
        });

        BiometricPrompt.PromptInfo promptInfo = builder.build();
        // The result arrives later through one of the callbacks above, not from this call.
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Resetting the offered flag lets presentEnrollment show the prompt again.
     */
    public void clearPrefs(Context context) {
        saveValue(context, KEY_ENROLLMENT_OFFERED, false);
        saveValue(context, KEY_ENABLED, false);
    }
}
