/*
 * Collects a name, email and phone for a new instructor or customer, posts them as JSON to the
 * server, and on success adds the returned contact to an event. The event and contact list come
 * from newInstance, or from JSON arguments in onCreate after the system re-creates the fragment.
 * The "instructor" argument picks the title, the endpoint and which event list receives the
 * contact. attemptSave validates and calls executeFetchRequest, whose OkHttp callbacks pass a
 * JSONObject to onFetchResponse; that switches to the UI thread, shows a result dialog and
 * dismisses.
 */
package br.com.lanvitec.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.lanvitec.R;
import br.com.lanvitec.model.Contact;
import br.com.lanvitec.model.Customer;
import br.com.lanvitec.model.Event;
import br.com.lanvitec.model.Instructor;
import br.com.lanvitec.util.CommonUtils;
import br.com.lanvitec.util.NetworkManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AddContactDialog extends FullWidthDialog {

    public static String TAG = "AddContactDialog";

    /**
     * Event that a saved contact is added to; when set through newInstance this is the caller's
     * own object, so addToEvent changes it directly.
     */
    private Event mEvent;
    /**
     * Kept sorted by name after each addition; holds the same Contact objects that are added to
     * the event's instructor or customer list.
     */
    private List<Contact> mContacts;
    private EditText mName;
    private EditText mEmail;
    private EditText mPhone;
    /**
     * Non-null while a save request is pending; attemptSave returns at once in that state, and
     * onFetchResponse or onFetchCancelled set it back to null.
     */
    private Call mFetchTask;

    /**
     * Callers must also put "name" and "instructor" in its arguments bundle: setupViews and
     * attemptSave read them without a null check.
     */
    public static AddContactDialog newInstance(Event event, final List<Contact> contacts) {
        AddContactDialog f = new AddContactDialog();
        // Keeps references to the caller's event and list, so a successful save is visible to the
        // caller without reading anything back.
        f.setEvent(event, contacts);
        // Copies go in the arguments, for onCreate to set up a dialog that the system re-creates.
        Bundle args = new Bundle();
        args.putString("event", new Gson().toJson(event));
        args.putString("contacts", new Gson().toJson(contacts));
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mEvent is set only when the dialog is built through newInstance; after the system
        // re-creates the fragment the fields are empty, so both are rebuilt from the JSON
        // arguments as new objects separate from the caller's.
        if (mEvent == null) {
            setEvent(new Gson().fromJson(getArguments().getString("event"), Event.class),
                    new Gson().fromJson(getArguments().getString("contacts"), new TypeToken<ArrayList<Contact>>(){}.getType()));
        }
    }

    private void setEvent(Event event, final List<Contact> contacts) {
        mEvent = event;
        mContacts = contacts;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        CommonUtils.trackScreenView("New Contact", getActivity());
        View v = inflater.inflate(R.layout.add_contact_dialog, container,
                false);
        setupViews(v);

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = this.getDialog().getWindow();
        window.setGravity(Gravity.CENTER);
        // ALWAYS_VISIBLE opens the keyboard each time the dialog resumes, ready for typing in the
        // form.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupViews(final View view) {
        if (view == null) {
            return;
        }

        final Bundle args = getArguments();
        final String defaultName = args.getString("name", "");
        // Any value other than "on", compared ignoring case, gives the customer title; a missing
        // argument counts as "off".
        final String instructor = args.getString("instructor", "off");

        // Title
        TextView titleView = (TextView) view.findViewById(R.id.add_contact_title);
        ImageView titleIcon = (ImageView) view.findViewById(R.id.participant_icon);
        if (instructor.equalsIgnoreCase("on")) {
            titleView.setText(getString(R.string.people_new_instructor));
            titleView.setTextColor(getResources().getColor(R.color.wq_orange_bg));
            titleIcon.setImageResource(R.drawable.instructor_icon_normal);
        } else {
            titleView.setText(getString(R.string.people_new_client));
            titleView.setTextColor(getResources().getColor(R.color.wq_olive_bg));
            titleIcon.setImageResource(R.drawable.contact_icon_normal);
        }

        // Setup name text box
        mName = (EditText) view.findViewById(R.id.add_contact_dialog_name);
        if (defaultName != null && !defaultName.isEmpty()) {
            mName.setText(defaultName);
        }
        // The three fields take the title's typeface so the form text matches the heading.
        mName.setTypeface(titleView.getTypeface());

        mEmail = (EditText) view.findViewById(R.id.add_contact_dialog_email);
        mEmail.setTypeface(titleView.getTypeface());

        mPhone = (EditText) view.findViewById(R.id.add_contact_dialog_cell);
        mPhone.setTypeface(titleView.getTypeface());
        mPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Any editor action from the phone field, such as the keyboard's done key, submits
                // the form.
                if (view.getId() == R.id.add_contact_dialog_cell) {
                    attemptSave();
                    return true;
                }
                return false;
            }
        });
        mPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable et) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do not listen for this change...
                mPhone.removeTextChangedListener(this);

                // Strips every mask character so text holds only what was typed, then the mask is
                // rebuilt from scratch on each change.
                String text = s.toString();
                text = text.replace("(", "");
                text = text.replace(")", "");
                text = text.replace(" ", "");
                text = text.replace("-", "");

                // only if new count is less => delete event
                if (count < before && (start == 4 || start == 9)) {
                    // Positions 4 and 9 hold the space after ")" and the dash of a ten-digit mask;
                    // deleting one changes no digit, so the last digit is dropped to make the
                    // backspace take effect. Example: deleting the dash in "(11) 3456-7890" leaves
                    // "1134567890", cut to "113456789".
                    text = text.substring(0, text.length() - 1);
                }

                //index of the digit being written
                int digitIndex = 0;
                //format in which number is written
                String output = "";
                // Examples: ten digits "1134567890" become "(11) 3456-7890", with the dash before
                // index 6. Eleven digits "11987654321" become "(11) 98765-4321", with the dash
                // before index 7. A lone "1" becomes "(1".
                while (digitIndex < text.length()) {
                    if (digitIndex == 0) {
                        output = output + "(" + text.charAt(digitIndex);
                    } else if (digitIndex == 1) {
                        output = output + text.charAt(digitIndex) + ") ";
                    } else if (text.length() <= 10 && digitIndex == 6) {
                        output = output + "-" + text.charAt(digitIndex);
                    } else if (text.length() > 10 && digitIndex == 7) {
                        output = output + "-" + text.charAt(digitIndex);
                    } else {
                        output = output + text.charAt(digitIndex);
                    }
                    digitIndex++;
                }

                //set output
                mPhone.setText(output);
                //pass the cursor to the last typed digit
                mPhone.setSelection(mPhone.getText().length());
                // Relisten to this change
                mPhone.addTextChangedListener(this);
            }



        });


        //close button
        view.findViewById(R.id.add_contact_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        //save button
        view.findViewById(R.id.add_contact_dialog_btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSave();
            }
        });
    }

    /**
     * Returns true only when no contact of the same kind in the event has the same id. In that
     * case a copy is made as an Instructor or a Customer and added to both the event and
     * mContacts, and mContacts is re-sorted by name, ignoring case. A contact whose instructor
     * flag is null or not "on" goes to customers.
     */
    public boolean addToEvent(Contact contact) {
        // Checking for duplicates on instructors and customers
        boolean addContact = true;
        if (contact.getInstructor() != null && contact.getInstructor().equalsIgnoreCase("on")) {
            for (int index = 0; index < mEvent.getInstructors().size(); index++){
                if (mEvent.getInstructors().get(index).getId() == contact.getId()) {
                    addContact = false;
                }
            }
            if (addContact == true) {
                Instructor instructor = new Instructor();
                instructor.setName(contact.getName());
                instructor.setInstructor(contact.getInstructor());
                instructor.setEmail(contact.getEmail());
                instructor.setId(contact.getId());
                instructor.setPhone(contact.getPhone());
                instructor.setMobilePhone(contact.getMobilePhone());
                mEvent.getInstructors().add(instructor);
                mContacts.add(instructor);
            }

        }
        else {
            for (int index = 0; index < mEvent.getCustomers().size(); index++){
                if (mEvent.getCustomers().get(index).getId() == contact.getId()) {
                    addContact = false;
                }
            }
            if (addContact == true) {
                Customer customer = new Customer();
                customer.setName(contact.getName());
                customer.setInstructor(contact.getInstructor());
                customer.setEmail(contact.getEmail());
                customer.setId(contact.getId());
                customer.setPhone(contact.getPhone());
                customer.setMobilePhone(contact.getMobilePhone());
                mEvent.getCustomers().add(customer);
                mContacts.add(customer);
            }
        }
        if (addContact) {
            Collections.sort(mContacts, new Comparator<Contact>() {
                @Override
                public int compare(Contact c1, Contact c2) {
                    return String.CASE_INSENSITIVE_ORDER.compare(c1.getName(), c2.getName());
                }
            });
        }

        return addContact;
    }

    public void attemptSave() {
        // A pending request blocks another submit from the save button or the keyboard action.
        if (mFetchTask != null) {
            return;
        }

        // hide Input Method
        hideInputMethod();

        // Reset errors.
        mName.setError(null);
        mEmail.setError(null);
        mPhone.setError(null);

        // Store values at the time of the save attempt.
        String name = mName.getText().toString();
        String email = mEmail.getText().toString();
        String phone = mPhone.getText().toString();

        // All checks run before returning, so each invalid field shows its error at once; when
        // both the name check and the email/phone check fail, focus lands on the email field
        // because that assignment comes later.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid name.
        if (TextUtils.isEmpty(name)) {
            mName.setError(getString(R.string.error_add_contact_name_required));
            focusView = mName;
            cancel = true;
        }

        // Check for a valid email and phone.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phone)) {
            if (TextUtils.isEmpty(email)) {
                mEmail.setError(getString(R.string.error_add_contact_email_phone_required));
            }
            if (TextUtils.isEmpty(phone)) {
                mPhone.setError(getString(R.string.error_add_contact_email_phone_required));
            }
            focusView = mEmail;
            cancel = true;
        } else if (!TextUtils.isEmpty(email) && !isEmailValid(email)) {
            mEmail.setError(getString(R.string.error_invalid_email));
            focusView = mEmail;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt save and focus the first form field with an error.
            focusView.requestFocus();
        } else {
            Contact newContact = new Contact();
            Bundle args = getArguments();
            newContact.setInstructor(args.getString("instructor", "off"));
            newContact.setName(mName.getText().toString());
            // The masked phone text, parentheses and dash included, is stored as the mobile phone;
            // the plain phone field is left unset.
            newContact.setMobilePhone(mPhone.getText().toString());
            newContact.setEmail(mEmail.getText().toString());

            executeFetchRequest(newContact);
        }
    }

    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    /**
     * Reads focus from the dialog's own window, where the form fields live, unlike the
     * activity-level lookup in AccountsDialog.
     */
    public void hideInputMethod() {
        // Get the current focused view:
        View view = getDialog().getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shows the progress UI and hides the dialog buttons and controls.
     */
    public void showProgress(final boolean show) {
        // Does nothing once the view is gone or if any of the three views is missing from the
        // layout.
        if (getView() != null) {

            final View progress = getView().findViewById(R.id.add_contact_loading_progress);
            final View content = getView().findViewById(R.id.add_contact_content);
            final View closeBtn = getView().findViewById(R.id.add_contact_btn_close);

            if (progress != null && content != null && closeBtn != null) {
                if (show) {
                    // While the request runs, the dialog cannot be cancelled and the close button
                    // is gone, so it stays until onFetchResponse dismisses it. INVISIBLE keeps the
                    // content's space, so the dialog does not shrink.
                    getDialog().setCancelable(false);
                    progress.setVisibility(View.VISIBLE);
                    content.setVisibility(View.INVISIBLE);
                    closeBtn.setVisibility(View.GONE);
                } else {
                    getDialog().setCancelable(true);
                    progress.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);
                    closeBtn.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A request still pending when the view goes away is cancelled; onFetchResponse checks
        // getActivity before touching the UI for any callback that still arrives.
        if (mFetchTask != null) {
            mFetchTask.cancel();
            onFetchCancelled();
        }
    }

    private void executeFetchRequest(final Contact sentContact) {

        // Show a progress spinner, and send the new contact to the server.
        final NetworkManager nm = NetworkManager.getInstance();
        showProgress(true);

        // Instructors post to /instructors on the base URL, every other contact to /customers.
        String urlSuffix = "/customers";
        if (sentContact.getInstructor() != null && sentContact.getInstructor().equalsIgnoreCase("on")) {
            urlSuffix = "/instructors";
        }

        try {
            JSONObject json = new JSONObject();
            json.put("name", sentContact.getName());
            json.put("email", sentContact.getEmail());
            json.put("mobilePhone", sentContact.getMobilePhone());
            json.put("phone", sentContact.getPhone());

            // JSONObject.put with a null value removes the key, so any field whose getter returns
            // null is left out of the body.
            RequestBody body = RequestBody.create(NetworkManager.JSON, json.toString());
            Request request = new Request.Builder()
                    .url(nm.getBaseURL() + urlSuffix)
                    .post(body)
                    .build();

            mFetchTask = nm.getClient().newCall(request);
            // enqueue runs the callbacks on an OkHttp background thread, which is why
            // onFetchResponse posts its work to the UI thread.
            mFetchTask.enqueue (new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e){
                        JSONObject errorResponse = new JSONObject();
                        try {
                            // Every failure path builds the same shape, an object holding only
                            // errorMessage, so onFetchResponse finds no id and shows the error
                            // dialog.
                            errorResponse.put("errorMessage", getString(R.string.error_default_msg));
                        } catch (Exception je) {
                        }
                        onFetchResponse(sentContact, errorResponse);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        JSONObject data = null;
                        try {
                            if (response.isSuccessful()) {
                                String res = response.body().string();
                                // A successful body is parsed as the created contact; if reading
                                // or parsing throws, data stays null and the error dialog shows no
                                // message text.
                                data = new JSONObject(res);
                            }
                            else {
                                response.close();
                                data = new JSONObject();
                                data.put("errorMessage", getString(R.string.error_default_msg));
                            }
                        } catch (Exception je) {
                        }
                        onFetchResponse(sentContact, data);
                    }
                });
        } catch (Exception ex) {
            // Covers exceptions thrown while building the body or request, such as a malformed
            // URL, by reporting them through the same path as a network failure.
            JSONObject errorResponse = new JSONObject();
            try {
                errorResponse.put("errorMessage", getString(R.string.error_default_msg));
            }
            catch (Exception je) {
            }
            onFetchResponse(sentContact, errorResponse);
        }
    }

    private void onFetchResponse(final Contact sentContact, final JSONObject data) {
        // Cleared before the activity check, so a later save is possible even if the UI can no
        // longer be updated.
        mFetchTask = null;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int contactId = -1;
                    String errorMsg = null;

                    // data is null when the response body could not be parsed
                    if (data != null) {
                        try {
                            // A missing id leaves contactId at -1, which selects the error branch
                            // below; an id of 0 or more counts as success.
                            contactId = data.getInt("id");
                        }
                        catch (JSONException e) {}

                        try {
                            errorMsg = data.getString("errorMessage");
                        }
                        catch (JSONException e) {}
                    }

                    // The two success branches differ only in the instructor value they match,
                    // ignoring case; a flag other than "on" or "off" falls through to the error
                    // dialog even with a valid id.
                    if (sentContact.getInstructor().equalsIgnoreCase("off")&&contactId>=0) {
                        sentContact.setId(contactId);
                        addToEvent(sentContact);

                        // ErrorDialogFragment is used here as the completion notice, given title
                        // and message resource ids instead of text.
                        ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                        Bundle arg = new Bundle();
                        arg.putInt("title",R.string.add_contact_dialog_completed_title);
                        arg.putInt("msg",R.string.add_contact_dialog_completed_text);
                        errorFragment.setArguments(arg);
                        errorFragment.show(getFragmentManager(), ErrorDialogFragment.TAG);
                        dismissAllowingStateLoss();

                    }
                    else if (sentContact.getInstructor().equalsIgnoreCase("on")&&contactId>=0) {
                        sentContact.setId(contactId);
                        addToEvent(sentContact);

                        ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                        Bundle arg = new Bundle();
                        arg.putInt("title",R.string.add_contact_dialog_completed_title);
                        arg.putInt("msg",R.string.add_contact_dialog_completed_text);
                        errorFragment.setArguments(arg);
                        errorFragment.show(getFragmentManager(), ErrorDialogFragment.TAG);
                        dismissAllowingStateLoss();
                    }
                    else {
                        ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                        Bundle arg = new Bundle();
                        arg.putInt("title",R.string.add_contact_error_dialog_title);
                        // msgText carries the server's errorMessage, or null when none was parsed.
                        arg.putString("msgText",errorMsg);
                        errorFragment.setArguments(arg);
                        errorFragment.show(getFragmentManager(), ErrorDialogFragment.TAG);
                        dismissAllowingStateLoss();
                    }

                }
            });
        }
    }

    private void onFetchCancelled() {
        // Request cancelled; allow a new save attempt
        mFetchTask = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Every dismissal broadcasts an intent whose action is TAG, whether a contact was saved or
        // the dialog was just closed.
        Intent intent = new Intent(TAG);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

}
