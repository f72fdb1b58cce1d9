/*
 * Shows a one-button alert whose title and message come from the fragment arguments, and is added
 * to the fragment manager with state loss allowed so it can be shown late without throwing.
 */
package br.com.lanvitec.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.lanvitec.R;

public class ErrorDialogFragment extends FullWidthDialog {

    public static String TAG = "ErrorDialogFragment";

    private int mTitle;
    private int mMsg;
    private String mMsgText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setCancelable(false);
        // "title" must be a valid string resource id, since onCreateDialog passes it to getString.
        // "msg" and "msgText" are optional.
        Bundle args = getArguments();
        mTitle = args.getInt("title");
        mMsg = args.getInt("msg");
        mMsgText = args.getString("msgText");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity(), getTheme());
        alert.setTitle(getString(mTitle));
        // A positive "msg" resource id wins over "msgText". With neither, the default error
        // message is used.
        if (mMsg > 0) {
            alert.setMessage(getString(mMsg));
        } else if (mMsgText != null) {
            alert.setMessage(mMsgText);
        } else {
            alert.setMessage(getString(R.string.error_default_msg));
        }
        alert.setPositiveButton(R.string.ok, null);
        // show() builds and displays the dialog here, so the message view exists for findViewById
        // and can be centred.
        AlertDialog alertDialog = alert.show();
        TextView message = alertDialog.findViewById(android.R.id.message);
        message.setGravity(Gravity.CENTER);
        return alertDialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Committing with state loss lets the dialog appear even after the activity saved its
        // state. Any exception is only logged, and the dialog is not shown.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception ex) {
            Log.d("WEB_QUADRAS", "Exception", ex);
        }
    }
}
