/*
 * Shows the receipts of a PaymentInfo: the already-paid amount as "R$" text with a comma decimal,
 * a ReceiptsAdapter list over its receipts, and a close button. PaymentDialogFragment opens it
 * from the paid amount. The PaymentInfo comes from newInstance or, when the system re-creates the
 * dialog, from its JSON argument in onCreate, and setupViews needs it non-null.
 */
package br.com.lanvitec.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import br.com.lanvitec.R;
import br.com.lanvitec.adapter.ReceiptsAdapter;
import br.com.lanvitec.model.PaymentInfo;

import com.google.gson.Gson;

public class PaymentReceiptsDialog extends FullWidthDialog {
	public static String TAG ="PaymentReceiptsDialog";

	/**
	 * Set by newInstance, or read back from the "paymentInfo" argument when the fragment is
	 * re-created.
	 */
	private PaymentInfo mPaymentInfo;

	public static PaymentReceiptsDialog newInstance(PaymentInfo pi){
		PaymentReceiptsDialog fragment = new PaymentReceiptsDialog();
		fragment.setPaymentInfo(pi);
		// A copy goes in the arguments, for onCreate to set up a dialog that the system re-creates.
		Bundle args = new Bundle();
		args.putString("paymentInfo", new Gson().toJson(pi));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mPaymentInfo == null) {
			setPaymentInfo(new Gson().fromJson(getArguments().getString("paymentInfo"), PaymentInfo.class));
		}
	}

	private void setPaymentInfo(PaymentInfo paymentInfo){
		this.mPaymentInfo = paymentInfo;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.payment_receipts_dialog, container, false);

		setupViews(v);

		return v;
	}

	public void hideInputMethod() {
		// Focus is read from the activity's window, so a field focused behind the dialog loses
		// focus and its keyboard closes when this dialog shows.
		View focus = getActivity().getCurrentFocus();
		if (focus != null) {
			focus.clearFocus();
			InputMethodManager inputManager = (InputMethodManager)
					getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		getDialog().getWindow()
				.setGravity(Gravity.CENTER);

		// Runs on every resume, after the dialog is centered.
		hideInputMethod();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void setupViews(View v) {

		// A null view leaves nothing to fill.
		if(v==null)
			return;

		TextView subtotal = (TextView) v.findViewById(R.id.payment_receipt_subtotal);
		// E.g. a paid amount of 12.5 shows as "R$ 12,50".
		String text = "R$ " + String.format("%.2f", mPaymentInfo.getAlreadyPaidAmount()).replace(".", ",");
		subtotal.setText(text);

		ListView list = (ListView) v.findViewById(R.id.payment_receipts_listview);
		// The payment dialog opens this only when the receipts list is non-empty.
		ReceiptsAdapter adapter = new ReceiptsAdapter(getActivity(),mPaymentInfo.getReceipts());
		list.setAdapter(adapter);

		//CLOSE BUTTON
		v.findViewById(R.id.payment_dialog_btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PaymentReceiptsDialog.this.dismissAllowingStateLoss();
			}
		});
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
}
