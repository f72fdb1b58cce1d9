/*
 * A dialog for editing an Event's participants: the event's instructors and customers appear as
 * chips in a flow layout above a searchable list of available contacts. Tapping a list row copies
 * that contact into the Event through addToEvent and appends a chip. Tapping a chip removes that
 * id from both Event lists. The last two list positions open AddContactDialog, whose broadcast
 * makes mAddReceiver rebuild every view from the Event. mEvent and mAvailableContacts must be set,
 * by newInstance or from the arguments in onCreate, before onCreateView runs, and onDismiss
 * announces the end of editing with a local broadcast.
 */
package br.com.lanvitec.view.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.lanvitec.R;
import br.com.lanvitec.adapter.PeopleParticipantsAdapter;
import br.com.lanvitec.model.Contact;
import br.com.lanvitec.model.Customer;
import br.com.lanvitec.model.Event;
import br.com.lanvitec.model.Instructor;
import br.com.lanvitec.util.CommonUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class PeopleDialog extends FullWidthDialog implements TextWatcher {

    /**
     * Besides naming the dialog, this is the action of the local broadcast sent from onDismiss.
     */
    public static String TAG = "PeopleDialog";

    private EditText mSearchBox;
    private ListView mListView;

    private Event mEvent;
    /**
     * Backs the picker list's adapter and is handed on to AddContactDialog.
     */
    private List<Contact> mAvailableContacts;

    /**
     * Registered in onCreateView and unregistered in onDestroy; on AddContactDialog's action it
     * rebuilds chips, search box and list from the current mEvent and mAvailableContacts, and
     * setupViews ignores a null getView().
     */
    private BroadcastReceiver mAddReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(AddContactDialog.TAG)) {
                setupViews(getView());
            }
        }
    };

    public PeopleDialog() {

    }

    /**
     * The Event and the contact list are held by reference. addToEvent adds to the Event's own
     * lists, while chip removal replaces those lists with new ones. A dialog that the system
     * re-creates holds the copies kept in its arguments.
     */
    public static PeopleDialog newInstance(Event ev, List<Contact> contacts) {
        PeopleDialog fragment = new PeopleDialog();
        fragment.setEvent(ev, contacts);
        // Copies go in the arguments, for onCreate to set up a dialog that the system re-creates.
        Bundle args = new Bundle();
        args.putString("event", new Gson().toJson(ev));
        args.putString("contacts", new Gson().toJson(contacts));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields are still null only when the fragment was built without newInstance, as on a
        // system re-create, so they are refilled from the JSON arguments.
        if (mEvent == null) {
            setEvent(new Gson().fromJson(getArguments().getString("event"), Event.class),
                    new Gson().fromJson(getArguments().getString("contacts"), new TypeToken<ArrayList<Contact>>(){}.getType()));
        }
    }

    private void setEvent(Event ev, List<Contact> contacts) {
        mEvent = ev;
        mAvailableContacts = contacts;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CommonUtils.trackScreenView("Participants Selection", getActivity());

        View rootView = inflater.inflate(R.layout.people_dialog, container, false);
        setupViews(rootView);

        IntentFilter filter = new IntentFilter();
        filter.addAction(AddContactDialog.TAG);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAddReceiver, filter);

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the dialog's content is set, which
        // DialogFragment does after this method returns, so doing it here drops the title bar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        Window window = getDialog().getWindow();
        window.setGravity(Gravity.CENTER);
        // Asks for the soft keyboard whenever the window takes focus, so the user can type into
        // the search box at once.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAddReceiver);
    }

    /**
     * Rebuilds from scratch and so can be called again: the chip container is emptied before one
     * chip per instructor, then one per customer, is added, and the list gets a fresh adapter over
     * mAvailableContacts.
     */
    private void setupViews(View rootView) {
        if (rootView == null){
            return;
        }

        FlowLayout container = (FlowLayout) rootView.findViewById(R.id.people_participants_container);
        container.removeAllViews();

        for (Contact instructor : mEvent.getInstructors()) {
            insertParticipantView(rootView, instructor);
        }

        for (Contact customer : mEvent.getCustomers()) {
            insertParticipantView(rootView, customer);
        }

        mSearchBox = (EditText) rootView.findViewById(R.id.people_search);
        mSearchBox.setText("");
        mSearchBox.setTypeface(new TextView(rootView.getContext()).getTypeface());
        mSearchBox.addTextChangedListener(this);
        // Any editor action on the search box, such as the keyboard's done key, closes the dialog;
        // dismissAllowingStateLoss also works after the host has saved its state.
        mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (v.getId() == R.id.people_search) {
                    PeopleDialog.this.dismissAllowingStateLoss();
                    return true;
                }
                return false;
            }
        });

        mListView = (ListView) rootView.findViewById(R.id.people_contacts_list);
        PeopleParticipantsAdapter peopleParticipantsAdapter = new PeopleParticipantsAdapter(getActivity(), mAvailableContacts);
        mListView.setAdapter(peopleParticipantsAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The trailing positions are tested first, so they win over every other case; with
                // 10 rows, position 9 opens AddContactDialog with "on" and position 8 with "off".
                // Every row, including these, is cast to Contact and its name read before the
                // branch.
                int itemCount = parent.getAdapter().getCount();
                Contact p = (Contact) parent.getAdapter().getItem(position);
                String contactName = p.getName();
                if (position == itemCount - 1) {
                    showAddContactDialog("on");
                } else if (position == itemCount - 2) {
                    showAddContactDialog("off");
                } else if (position == 0 && contactName.contains("Nenhum") && contactName.contains("encontrado")) {
                    // "no results" row: nothing to add
                } else if (position == 0 && contactName.equalsIgnoreCase(getString(R.string.people_search_empty))) {
                    // empty search row: nothing to add
                } else if (addToEvent(p)) {
                    // A chip is added only when addToEvent reports a new entry, so tapping a
                    // contact who is already a participant changes nothing; clearing the search
                    // box resets the list filter through onTextChanged.
                    insertParticipantView(getView(), p);
                    if (mSearchBox != null)
                        mSearchBox.setText("");
                }
            }
        });
    }

    private void showAddContactDialog(String newInstructor) {
        // Reuses the Bundle that AddContactDialog.newInstance created, so its arguments must be
        // non-null, and adds the instructor flag plus the current search text under "name".
        AddContactDialog dialog = AddContactDialog.newInstance(mEvent, mAvailableContacts);
        Bundle b = dialog.getArguments();
        b.putString("instructor", newInstructor);
        b.putString("name", mSearchBox.getText().toString());
        dialog.setArguments(b);
        dialog.show(getActivity().getSupportFragmentManager(), AddContactDialog.TAG);
    }

    /**
     * Builds one chip: contacts whose instructor flag is "on", in any case, get the instructor
     * icon and orange text, and the chip shows only the first word of the name, so "Ana Maria"
     * shows "Ana".
     */
    private void insertParticipantView(View rootView, Contact part) {
        FlowLayout container = (FlowLayout) rootView.findViewById(R.id.people_participants_container);
        View participantView = View.inflate(getActivity(), R.layout.people_dialog_participant_item, null);

        TextView tv = (TextView) participantView.findViewById(R.id.participant_name);

        if (part.getInstructor() != null && part.getInstructor().equalsIgnoreCase("on")) {
            ImageView img = (ImageView) participantView.findViewById(R.id.participant_icon);
            img.setImageResource(R.drawable.btn_people_dialog_instructor);
            tv.setTextColor(getResources().getColor(R.color.wq_orange_bg));
        }
        if (part.getName().contains(" ")) {
            String[] names = part.getName().split(" ");
            // A name made only of spaces splits into an empty array, so the full name is used
            // then.
            tv.setText(names.length > 0 ? names[0] : part.getName());
        } else {
            tv.setText(part.getName());
        }
        // The id stored as the tag is how the click listener below knows which contact this chip
        // stands for.
        participantView.setTag(Integer.valueOf(part.getId()));
        participantView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int contactId = (Integer) v.getTag();
                FlowLayout container = (FlowLayout) getView().findViewById(R.id.people_participants_container);
                int count = container.getChildCount();
                // Keeps at least one chip: when this is the only one left, a toast is shown and
                // nothing is removed.
                if (count > 1) {
                    container.removeView(v);
                    // Every customer and every instructor with the chip's id is dropped, so a
                    // contact present in both lists leaves both at once.
                    List<Customer> newcustomers = new ArrayList<>();
                    for (int i = 0; i < mEvent.getCustomers().size(); i++) {
                        if (mEvent.getCustomers().get(i).getId() != contactId) {
                            newcustomers.add(mEvent.getCustomers().get(i));
                        }
                    }
                    List<Instructor> newinstructors = new ArrayList<>();
                    for (int i = 0; i < mEvent.getInstructors().size(); i++) {
                        if (mEvent.getInstructors().get(i).getId() != contactId) {
                            newinstructors.add(mEvent.getInstructors().get(i));
                        }
                    }
                    mEvent.setCustomers(newcustomers);
                    mEvent.setInstructors(newinstructors);
                } else {
                    String message = getString(R.string.people_choose_min_participants);
                    Toast.makeText(v.getContext(), message, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Chips have a fixed height from resources and wrap their content in width.
        int childheight = getResources().getDimensionPixelSize(R.dimen.people_participant_height);
        container.addView(participantView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, childheight));
    }

    /**
     * Copies the contact into a new Instructor when its flag is "on" (any case) and into a new
     * Customer otherwise, including a null flag. The duplicate check looks only at the target
     * list: if an instructor with id 7 is already present, adding id 7 as an instructor returns
     * false and nothing changes.
     */
    public boolean addToEvent(Contact part) {
        boolean added = true;
        if (part.getInstructor() != null && part.getInstructor().equalsIgnoreCase("on")) {
            boolean addit = true;
            for (int i = 0; i < mEvent.getInstructors().size(); i++) {
                if (mEvent.getInstructors().get(i).getId() == part.getId()) {
                    addit = false;
                }
            }
            if (addit) {
                Instructor ii = new Instructor();
                ii.setName(part.getName());
                ii.setInstructor(part.getInstructor());
                ii.setEmail(part.getEmail());
                ii.setId(part.getId());
                ii.setPhone(part.getPhone());
                ii.setMobilePhone(part.getMobilePhone());
                mEvent.getInstructors().add(ii);
            }
            added = addit;
        } else {
            boolean addit = true;
            for (int i = 0; i < mEvent.getCustomers().size(); i++) {
                if (mEvent.getCustomers().get(i).getId() == part.getId()) {
                    addit = false;
                }
            }
            if (addit) {
                Customer ii = new Customer();
                ii.setName(part.getName());
                ii.setInstructor(part.getInstructor());
                ii.setEmail(part.getEmail());
                ii.setId(part.getId());
                ii.setPhone(part.getPhone());
                ii.setMobilePhone(part.getMobilePhone());
                mEvent.getCustomers().add(ii);
            }
            added = addit;
        }
        return added;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The Event was changed in place, so the broadcast carries no extras, only this class's
        // TAG as its action.
        Intent intent = new Intent(TAG);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every change filters the adapter by the whole current text, so the adapter has to
        // implement Filterable.
        if (mListView != null) {
            ((Filterable) mListView.getAdapter()).getFilter().filter(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
