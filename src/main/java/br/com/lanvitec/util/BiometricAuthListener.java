/*
 * Callback that receives whether a biometric prompt succeeded.
 */
package br.com.lanvitec.util;

@SuppressWarnings("squid:S1611")
public interface BiometricAuthListener {
    void onAuthenticationResult(boolean success);
}
