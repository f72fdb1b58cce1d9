/*
 * Base for the app's dialog fragments; it supplies a plain Dialog styled with the WideDialog
 * theme.
 */
package br.com.lanvitec.view.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import br.com.lanvitec.R;

public class FullWidthDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getContext(), R.style.WideDialog);
    }
}
