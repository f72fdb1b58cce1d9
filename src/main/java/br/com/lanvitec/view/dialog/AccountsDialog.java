/*
 * Shows a dialog for managing saved sign-in accounts. It lists the current account's name, email
 * and logo, shows the other saved accounts in a list, and offers buttons to log out, add an
 * account, close, or enable biometric login. Each account action updates CommonUtils preferences
 * and then restarts SplashLoginActivity with extras. Removing an account instead rebuilds the
 * views in place. The saved-accounts list read in setupViews, minus the current account, is shared
 * by the item listeners and by the logout handler, which takes its first entry as the account to
 * move to.
 */
package br.com.lanvitec.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import br.com.lanvitec.R;
import br.com.lanvitec.adapter.AccountsAdapter;
import br.com.lanvitec.util.BiometricAuthListener;
import br.com.lanvitec.util.BiometricAuthManager;
import br.com.lanvitec.util.CommonUtils;
import br.com.lanvitec.util.NetworkManager;
import br.com.lanvitec.view.SplashLoginActivity;

import com.bumptech.glide.Glide;

import java.util.List;

public class AccountsDialog extends FullWidthDialog {

    public static String TAG = "AccountsDialog";

    /**
     * Takes no arguments; every value shown is read from CommonUtils when the view is built, so a
     * re-created dialog needs nothing restored.
     */
    public static AccountsDialog newInstance() {
        AccountsDialog f = new AccountsDialog();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.accounts_dialog, container, false);
        // setupViews ends by calling setupBiometrics, which returns early here because getView()
        // stays null until this method returns; onResume runs it again once the view is attached.
        setupViews(v);
        return v;
    }

    /**
     * Uses the activity's focused view rather than the dialog's, so it closes a keyboard left open
     * by a field behind the dialog; nothing happens when no view has focus.
     */
    public void hideInputMethod() {
        // Clear focus and hide the keyboard if a view has focus
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (dialog.getWindow() != null) {
            // A transparent window background lets the inflated layout draw its own shape without
            // the default dialog frame around it.
            dialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.getDialog().getWindow().setGravity(Gravity.CENTER);
        // Running setupBiometrics on every resume refreshes the button when the user comes back,
        // for example after enrolling elsewhere.
        hideInputMethod();
        setupBiometrics();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupViews(final View view) {
        if (view == null) {
            return;
        }

        // Current account info
        final String currentAccount = CommonUtils.getCurrentAccountEmail(view.getContext());
        final String logoUrl = CommonUtils.getSportCenterLogoUrl(currentAccount, view.getContext());
        final String scName = CommonUtils.getSportCenterName(currentAccount, view.getContext());
        ((TextView)view.findViewById(R.id.current_account_sc_name)).setText(scName);
        ((TextView)view.findViewById(R.id.current_account_sc_email)).setText(currentAccount);
        ImageView logo = view.findViewById(R.id.current_account_logo);
        // An empty URL is turned into null so Glide shows the fallback logo; the placeholder
        // covers the time a real URL is loading.
        Glide.with(view.getContext()).load(((logoUrl == null || logoUrl.isEmpty()) ? null : logoUrl)).fitCenter().placeholder(R.drawable.wq_logo).fallback(R.drawable.wq_logo).into(logo);

        // setup accounts list view
        ListView listView = (ListView)view.findViewById(R.id.accounts_listview);
        // get other accounts (without current)
        List<String> accounts = CommonUtils.getSavedAccounts(view.getContext());
        // Removing the current email leaves only accounts that can be switched to; the logout
        // confirmation below reads this same list and takes its first entry as the next account.
        accounts.remove(currentAccount);
        listView.setAdapter(new AccountsAdapter(view.getContext(), accounts));
        // Click switches account
        listView.setOnItemClickListener((parent, v, position, id) -> {
            final String account = (String) parent.getAdapter().getItem(position);
            if (account != null) {
                handleAccountSwitch(currentAccount, account);
            }
        });
        // Long click removes account
        listView.setOnItemLongClickListener((parent, v, position, id) -> {
            final String account = (String) parent.getAdapter().getItem(position);
            if (account != null) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        getContext());
                alertDialogBuilder
                        .setPositiveButton(R.string.dialog_message_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        handleAccountRemoval(account);
                                    }
                                })
                        .setNegativeButton(R.string.dialog_message_no, null)
                        .setMessage(getString(R.string.dialog_message_remove, account));
                alertDialogBuilder.show();
            }
            // Returning true consumes the long press, so the item click listener does not also run
            // and switch to the account being removed.
            return true;
        });

        // Close button
        view.findViewById(R.id.accounts_dialog_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        // Logout button
        view.findViewById(R.id.current_accout_logout_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        getContext());
                alertDialogBuilder
                        .setPositiveButton(R.string.drawer_action_logout,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        String nextAccount = (accounts.isEmpty() ? null : accounts.get(0)); // will be null in case of only one account left
                                        // Example: saved accounts a, b and c with a current gives
                                        // the list [b, c], so logging out of a moves to b; with
                                        // only a saved, nextAccount is null.
                                        handleLogoutAction(currentAccount, nextAccount);
                                    }
                                })
                        .setNegativeButton(R.string.dialog_message_no, null)
                        .setMessage(getString(R.string.dialog_message_logout));
                alertDialogBuilder.show();
            }
        });

        // Add Account Button
        view.findViewById(R.id.add_account_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAddAccountAction();
            }
        });

        // Setup Biometrics Button
        setupBiometrics();
    }

    /**
     * Shows the enable-biometrics button only when the device supports biometric auth and it is
     * not yet enabled; in every other case the button is hidden.
     */
    private void setupBiometrics() {
        // Setup Biometrics Button
        View view = getView();
        if (view == null) {
            return;
        }

        View biometricsButton = view.findViewById(R.id.biometrics_enable_button);
        BiometricAuthManager biometricAuthManager = BiometricAuthManager.getInstance();
        if (biometricAuthManager.canUseBioAuth(getContext()) && !biometricAuthManager.isEnabled(getContext())) {
            biometricsButton.setVisibility(View.VISIBLE);
            biometricsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Prefs are cleared before enrollment is presented; the button hides only when
                    // the listener reports granted, so a refusal leaves it visible for another
                    // try.
                    biometricAuthManager.clearPrefs(getContext());
                    biometricAuthManager.presentEnrollment(getActivity(), new BiometricAuthListener() {
                        @Override
                        public void onAuthenticationResult(boolean granted) {
                            if (granted) {
                                biometricsButton.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
        } else {
            biometricsButton.setVisibility(View.GONE);
        }
    }

    /**
     * The leaving account's auto-login data and list entry are removed before the next account's
     * data is written, and the activity is restarted last, after every preference is set.
     */
    private void handleLogoutAction(final String currentEmail, final String nextEmail) {
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack entry, so
        // no fragment of the old account stays in the fragment manager.
        getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Remove login data from app preferences
        CommonUtils.setAutoLoginData(false, null, currentEmail, getContext());
        // Remove account from saved accounts list
        CommonUtils.removeFromAccountList(currentEmail, getContext());
        // nextEmail is null when the logged-out account was the only one saved; in that case
        // biometric prefs are cleared.
        if (nextEmail != null) {
            // There are more accounts. Switch to the next one on the list
            final String loginData = CommonUtils.getLoginData(nextEmail, getContext());
            // Set last attempt email
            CommonUtils.setLastLoginAttemptEmail(nextEmail, getContext());
            // Set auto login data
            CommonUtils.setAutoLoginData(true, loginData, nextEmail, getContext());
            // Clear cached NetworkManager provider
            NetworkManager.getInstance().clearClient();
        }
        else {
            // No other accounts. Clear Biometric prefs.
            BiometricAuthManager.getInstance().clearPrefs(getContext());
        }
        // Relaunch activity
        Intent intent = new Intent(getContext(), SplashLoginActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("skipSplash", true); // Flag to login screen, goes to login if necessary
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // Clear back stack
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Unlike logout, the intent carries no clear-task flags, so the login screen opens on top of
     * the existing task, and the current account's preferences are left untouched.
     */
    private void handleAddAccountAction() {
        getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Relaunch activity
        Intent intent = new Intent(getContext(), SplashLoginActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("skipSplash", true); // Flag to login screen, goes to login
        extras.putBoolean("addNewAccount", true); // Flag to login screen for adding a new account
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Writes the chosen account's saved login data as auto-login data, then restarts
     * SplashLoginActivity with skipSplash and switchAccount set.
     */
    private void handleAccountSwitch(String currentEmail, String nextEmail) {
        getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        final String loginData = CommonUtils.getLoginData(nextEmail, getContext());
        // Set last attempt email
        CommonUtils.setLastLoginAttemptEmail(nextEmail, getContext());
        // Set auto login data
        CommonUtils.setAutoLoginData(true, loginData, nextEmail, getContext());
        // Set current account on preferences
        CommonUtils.setCurrentAccountEmail(currentEmail, getContext());
        // Clear cached NetworkManager provider
        NetworkManager.getInstance().clearClient();

        // Relaunch activity
        Intent intent = new Intent(getContext(), SplashLoginActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("skipSplash", true); // Flag to login screen, goes to login if necessary
        extras.putBoolean("switchAccount", true); // Flag to login service
        intent.putExtras(extras);
        startActivity(intent);
    }

    /**
     * Neither changes the current account nor restarts anything. setupViews rebuilds the header,
     * reloads the saved list without the removed email and re-attaches every listener. This time
     * it also sets up biometrics, because getView() is not null.
     */
    private void handleAccountRemoval(final String accountEmail)  {
        // Remove login data from app preferences
        CommonUtils.setAutoLoginData(false, null, accountEmail, getContext());
        // Remove account from saved accounts list
        CommonUtils.removeFromAccountList(accountEmail, getContext());
        // Refresh views, the dialog stays open
        setupViews(getView());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
