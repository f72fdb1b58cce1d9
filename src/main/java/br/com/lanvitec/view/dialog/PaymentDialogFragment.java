/*
 * Records a payment against an event. onCreateView builds a form from the event's participants and
 * its PaymentInfo totals, and the pay button runs doPayment, which checks the form and POSTs a
 * JSON body to "/payments" through NetworkManager's OkHttp client. The pending Call is kept in
 * mFetchTask, which blocks a second submit until onFetchResponse clears it and moves the outcome
 * to the UI thread; onDestroy cancels it. While a request is in flight, showProgress hides the
 * form and makes the dialog non-cancellable. On success the dialog closes and the listener from
 * newInstance, if any, is called with a null dialog.
 */
package br.com.lanvitec.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lanvitec.R;
import br.com.lanvitec.adapter.PaymentCustomersSpinnerAdapter;
import br.com.lanvitec.adapter.PaymentMethodSpinnerAdapter;
import br.com.lanvitec.model.Contact;
import br.com.lanvitec.model.Customer;
import br.com.lanvitec.model.Event;
import br.com.lanvitec.model.Instructor;
import br.com.lanvitec.model.PaymentInfo;
import br.com.lanvitec.util.CommonUtils;
import br.com.lanvitec.util.NetworkManager;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDialogFragment extends FullWidthDialog {
	public static String TAG ="PaymentDialogFragment";

	/**
	 * The pending payment request; it is set when the request is enqueued and cleared by
	 * onFetchResponse or onDestroy, and while it is set doPayment returns at once.
	 */
	private Call mFetchTask;
	private Event mEvent;
	private PaymentInfo mPaymentInfo;
	/**
	 * Payer choices for the spinner: customers first, then instructors, or a single placeholder
	 * with id -1 when the event has neither.
	 */
	private ArrayList<Contact> mPayees;
	/**
	 * Called with a null dialog after a successful payment; it is null when the dialog was rebuilt
	 * from its arguments.
	 */
	private DialogInterface.OnDismissListener mListener;

	/**
	 * State goes in through setters, and copies of the event and payment info in the arguments,
	 * from which onCreate sets up a dialog that the system re-creates, without the listener;
	 * onCreateView reads mEvent and mPaymentInfo, so both must be non-null.
	 */
	public static PaymentDialogFragment newInstance(Event e,PaymentInfo pi, DialogInterface.OnDismissListener listener){
		PaymentDialogFragment fragment = new PaymentDialogFragment();
		fragment.setEvent(e,pi, listener);
		// Copies go in the arguments, for onCreate to set up a dialog that the system re-creates.
		Bundle args = new Bundle();
		args.putString("event", new Gson().toJson(e));
		args.putString("paymentInfo", new Gson().toJson(pi));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null event means the system re-created the fragment rather than newInstance building
		// it, so both objects are read back from the JSON arguments.
		if (mEvent == null) {
			setEvent(new Gson().fromJson(getArguments().getString("event"), Event.class),
					new Gson().fromJson(getArguments().getString("paymentInfo"), PaymentInfo.class), null);
		}
	}

	private void setEvent(Event event, PaymentInfo pi, DialogInterface.OnDismissListener listener){
		this.mEvent = event;
		this.mListener = listener;
		this.mPaymentInfo = pi;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		CommonUtils.trackScreenView("Register Payment Dialog", getActivity());

		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.payment_dialog, container, false);

		// The header background must be a GradientDrawable, or this cast fails; its fill is then
		// set to the event's color.
		GradientDrawable titleBg = (GradientDrawable)v.findViewById(R.id.payment_dialog_header_bg).getBackground();
		// RESPECT PREDEFINED COLORS FOR EVENTS
		int chosenColor = CommonUtils.getColorForEditEventType(mEvent, v.getContext());
		titleBg.setColor(chosenColor);

		setupViews(v);

		v.findViewById(R.id.payment_dialog_btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PaymentDialogFragment.this.dismissAllowingStateLoss();
			}
		});

		return v;
	}

	private void setupViews(View v) {
		setupSpinner(v);

		TextView refText = (TextView)v.findViewById(R.id.payment_dialog_ref_text);
		String text = CommonUtils.getEventNamingFromPurposeAndOccurrence(mEvent);
		refText.setText(text);
		// The label is styled as a link that opens the popup only when the default reference text
		// is non-empty.
		if(mPaymentInfo.getDefaultReferenceText()!=null && !mPaymentInfo.getDefaultReferenceText().isEmpty()){
			refText.setPaintFlags(refText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			refText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showPopup(view);
				}
			});
		}

		TextView total_val = (TextView) v.findViewById(R.id.payment_dialog_total_val);
		// Amounts show two decimals with a comma, e.g. 12.5 formats as "12.50" and shows as "R$
		// 12,50".
		text = "R$ " + String.format("%.2f", mPaymentInfo.getFullPrice()).replace(".", ",");
		total_val.setText(text);

		TextView already_paid = (TextView) v.findViewById(R.id.payment_dialog_already_paid);
		text = "R$ " + String.format("%.2f", mPaymentInfo.getAlreadyPaidAmount()).replace(".", ",");
		already_paid.setText(text);
		// The paid amount links to the receipts list only when something was paid and the receipts
		// list is non-empty.
		if(mPaymentInfo.getAlreadyPaidAmount()>0d && mPaymentInfo.getReceipts()!=null && mPaymentInfo.getReceipts().size()>0) {
			already_paid.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
			already_paid.setPaintFlags(refText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			already_paid.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PaymentReceiptsDialog.newInstance(mPaymentInfo).show(getActivity().getSupportFragmentManager(), PaymentReceiptsDialog.TAG);
				}
			});
		}

		TextView due_amount = (TextView) v.findViewById(R.id.payment_dialog_due_amount);
		String payment = String.format("%.2f", mPaymentInfo.getDueAmount()).replace(".", ",");
		text = "R$ " + payment;
		due_amount.setText(text);

		final EditText price = (EditText) v.findViewById(R.id.payment_dialog_price);
		price.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The watcher removes itself while rewriting the text, since its own setText would
				// otherwise call it again without end.
				price.removeTextChangedListener( this );
				// The typed digits are read as cents
				String digits = s.toString().replaceAll(",","");
				double number = digits.isEmpty() ? 0d : Double.parseDouble(digits);
				// E.g. typing 5 after "12,34" gives "12,345", so digits is 12345 and the field
				// shows "123,45"; the cursor then goes to the end so each new digit shifts the
				// value left.
				String value = String.format("%d,%02d", (int) (number/100), (int)(number%100));
				price.setText(value);
				price.setSelection(value.length());
				price.addTextChangedListener(this);
				// The event's price follows the field as the same comma-formatted text.
				mEvent.setPrice(value);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// This runs the watcher once: e.g. "50,00" becomes digits 5000 and shows again as "50,00",
		// so the field starts at the due amount.
		price.setText(payment);

		final CheckBox chbx_email = (CheckBox) v.findViewById(R.id.payment_dialog_send_email_checkbox);
		final EditText edited_email = (EditText) v.findViewById(R.id.payment_dialog_send_email_to);
		TextView txt_email = (TextView) v.findViewById(R.id.payment_dialog_send_email_txt);
		txt_email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chbx_email.setChecked(!chbx_email.isChecked());
			}
		});
		chbx_email.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Spinner sp = (Spinner) getView().findViewById(R.id.payment_dialog_user_spinner);
				PaymentCustomersSpinnerAdapter adapt = (PaymentCustomersSpinnerAdapter) sp.getAdapter();
				Contact c = adapt.getItem(sp.getSelectedItemPosition());
				if(c.getId()>=0 && c.getEmail()!=null && !c.getEmail().isEmpty()){
					edited_email.setText(c.getEmail());
				}else{
					edited_email.setText(null);
				}
				if(isChecked){
					edited_email.requestFocus();
					edited_email.setVisibility(View.VISIBLE);
				}
				else
					edited_email.setVisibility(View.INVISIBLE);

				hideInputMethod();
			}
		});

		v.findViewById(R.id.payment_dialog_btn_pay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputMethod();
				doPayment();
			}
		});
	}

	public void hideInputMethod() {
		// Focus is read from the dialog's window, where the form fields live.
		View focus = getDialog().getCurrentFocus();
		if (focus != null) {
			focus.clearFocus();
			InputMethodManager inputManager = (InputMethodManager)
					getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// A request still in flight is cancelled when the fragment is destroyed, and the field is
		// cleared.
		if(mFetchTask!=null){
			mFetchTask.cancel();
			onFetchCancelled();
		}
	}

	private void onFetchCancelled() {
		mFetchTask = null;
	}

	private void doPayment(){
		// Only one payment request at a time
		if(mFetchTask!=null)
			return;

		final CheckBox chbx_email = (CheckBox) getView().findViewById(R.id.payment_dialog_send_email_checkbox);
		final EditText edited_email = (EditText) getView().findViewById(R.id.payment_dialog_send_email_to);
		final EditText price = (EditText) getView().findViewById(R.id.payment_dialog_price);
		final EditText obs = (EditText) getView().findViewById(R.id.payment_dialog_obs);

		edited_email.setError(null);
		price.setError(null);

		String email = edited_email.getText().toString().trim();

		// The address is checked only when sending by email is turned on.
		if (chbx_email.isChecked() && !isValidEmail(email)) {
			edited_email.setError(getString(R.string.error_invalid_email));
			return;
		}

		// The watcher keeps the field in "123,45" form, read here as 123.45; zero or less is
		// rejected.
		double value = Double.parseDouble(price.getText().toString().replace(",","."));
		if(value<=0d){
			price.setError("Valor do pagamento inválido");
			return;
		}

		Spinner sp = (Spinner) getView().findViewById(R.id.payment_dialog_user_spinner);
		PaymentCustomersSpinnerAdapter adapt = (PaymentCustomersSpinnerAdapter) sp.getAdapter();
		Contact payer = adapt.getItem(sp.getSelectedItemPosition());

		// Id -1 is the placeholder that setupSpinner adds when the event has no participants.
		if(payer.getId()<0){
			Toast.makeText(getActivity(), "É necessário selecionar ao menos um pagante",Toast.LENGTH_LONG).show();
			return;
		}

		Spinner methodSpinner = (Spinner) getView().findViewById(R.id.payment_dialog_method_spinner);
		PaymentMethodSpinnerAdapter methodAdapter = (PaymentMethodSpinnerAdapter) methodSpinner.getAdapter();
		String paymentMethod = methodAdapter.getItem(methodSpinner.getSelectedItemPosition());

		String comment = obs.getText().toString().trim();

		NetworkManager manager = NetworkManager.getInstance();

		// From here the form stays hidden and the dialog can't be cancelled; only a result
		// carrying "errorMessage" in onFetchResponse brings the form back.
		showProgress(true);

		try {
			JSONObject body = new JSONObject();

			JSONObject customer = new JSONObject();
			customer.put("id", payer.getId());

			JSONObject event = new JSONObject();
			event.put("id", mEvent.getId());

			body.put("value", value);
			body.put("customer", customer);
			body.put("event", event);
			body.put("comment", comment);
			body.put("method", paymentMethod);

			String endpoint = "/payments";
			if (chbx_email.isChecked())
				endpoint += "?emailTo=" + URLEncoder.encode(email, "UTF-8");

			RequestBody reqbody = RequestBody.create(NetworkManager.JSON, body.toString());

			Request request = new Request.Builder()
					.url(manager.getBaseURL() + endpoint)
					.post(reqbody)
					.build();

			mFetchTask = manager.getClient().newCall(request);
			// OkHttp calls these methods on a background thread; both pass their result to
			// onFetchResponse, which moves to the UI thread.
			mFetchTask.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					// A network failure becomes an error result with the default message.
					JSONObject result = new JSONObject();
					try {
						result.put("errorMessage", getString(R.string.error_default_msg));
					} catch (Exception e1) {
					}
					onFetchResponse(result);
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// A success whose body can't be read stays an empty object, which means success.
					JSONObject result = new JSONObject();
					try {
						if (response.isSuccessful()) {
							String responseStr = response.body().string();
							result = new JSONObject(responseStr);
						} else {
							// A non-2xx response is closed unread and reported with the default
							// message, not the server's text.
							response.close();
							result = new JSONObject();
							result.put("errorMessage", getString(R.string.error_default_msg));
						}
					} catch (Exception e) {
					}
					onFetchResponse(result);
				}
			});
		}catch (Exception e){
			JSONObject result = new JSONObject();
			try{
				result.put("errorMessage", getString(R.string.error_default_msg));
			}catch (Exception e1){
			}
			onFetchResponse(result);
		}
	}

	/**
	 * The result is read only by its key: any "errorMessage" means failure and its absence means
	 * success, so an empty object counts as success.
	 */
	private void onFetchResponse(final JSONObject response) {
		mFetchTask = null;

		// Without an activity the fragment is detached and the result is dropped; mFetchTask is
		// already cleared, so a new payment can start.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					String errorMsg = null;
					try {
						errorMsg = response.getString("errorMessage");
					} catch (JSONException e) {
					}

					if (errorMsg != null) {
						// Only the failure path restores the form; on success the dialog is
						// dismissed instead.
						showProgress(false);
						Toast.makeText(getActivity(), "Não foi possível registrar o pagamento. " + errorMsg, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(), "Pagamento registrado com sucesso", Toast.LENGTH_LONG).show();
						PaymentDialogFragment.this.dismissAllowingStateLoss();
						if(mListener!=null){
							// The listener receives null rather than a DialogInterface.
							mListener.onDismiss(null);
						}
					}
				}
			});
		}
	}

	public void showProgress(boolean shouldShow){

		// Nothing changes when the view or any of the three views is missing, e.g. after the view
		// was destroyed.
		if(getView()==null){
			return;
		}

		final View progressView = getView().findViewById(R.id.payment_dialog_loading_progress);
		final View contentView = getView().findViewById(R.id.payment_dialog_content_container);
		final View btnCloseView = getView().findViewById(R.id.payment_dialog_btn_close);

		if(progressView==null || contentView==null || btnCloseView==null){
			return;
		}

		if(shouldShow){
			// While the request runs, back and outside touches can't dismiss the dialog, and the
			// close button is removed.
			getDialog().setCancelable(false);
			progressView.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.INVISIBLE);
			btnCloseView.setVisibility(View.GONE);
		}else{
			getDialog().setCancelable(true);
			progressView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
			btnCloseView.setVisibility(View.VISIBLE);
		}
	}

	public boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			// Null or empty input gives false; otherwise the platform's email pattern must match
			// the whole text.
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	public void showPopup(View v){
		View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.payment_poupup_window, null, false);
		TextView refText = (TextView) popupView.findViewById(R.id.payment_reference);
		refText.setText(mPaymentInfo.getDefaultReferenceText());
		// The popup sits below the tapped label, and with a background set, a touch outside it
		// closes it.
		PopupWindow pw = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pw.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_input_round) );
		pw.setOutsideTouchable(true);
		pw.showAsDropDown(v);
	}

	private void setupSpinner(View v){
		Spinner sp_payer = (Spinner) v.findViewById(R.id.payment_dialog_user_spinner);

		List<Customer> customers = mEvent.getCustomers();
		List<Instructor> instructors = mEvent.getInstructors();
		mPayees = new ArrayList<Contact>();
		// Customers are added before instructors, so spinner positions follow that order.
		for(Customer c : customers)
			mPayees.add(c);
		for(Instructor i : instructors)
			mPayees.add(i);

		// With no participants, a placeholder with id -1 and an empty name becomes the only entry,
		// and doPayment refuses to submit it.
		if(mPayees.isEmpty()){
			Toast.makeText(getActivity(),"É necessário ao menos um participante no evento para registrar um pagamento.",Toast.LENGTH_LONG).show();
			Customer none = new Customer();
			none.setId(-1);
			none.setName("");
			mPayees.add(0, none);
		}

		PaymentCustomersSpinnerAdapter payerAdapter = new PaymentCustomersSpinnerAdapter(
				getActivity(), mPayees);
		sp_payer.setAdapter(payerAdapter);


		if (mPayees.size() > 0)
			sp_payer.setSelection(0, false);


		Spinner sp_payment_method = (Spinner) v.findViewById(R.id.payment_dialog_method_spinner);

		PaymentMethodSpinnerAdapter methodAdapter = new PaymentMethodSpinnerAdapter(
				getActivity());
		sp_payment_method.setAdapter(methodAdapter);

		if (mPayees.size() > 0)
			sp_payment_method.setSelection(0, false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title bar is removed here, before the dialog's content is set, as
		// requestWindowFeature requires.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		getDialog().getWindow()
				.setGravity(Gravity.CENTER);
		getDialog().getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
}
