/*
 * Creates a new booking through four tabs: avulso (RENT, DISCRETE), monthly (RENT, RECURRENT),
 * group (SPORT_CLASS, RECURRENT) and internal (INTERNAL, DISCRETE), the last posted to several
 * courts at once. setupEvents builds one Event and one Calendar per tab from the clicked day and
 * hour. Later pickers, spinners and toggles write into the selected tab's Event and Calendar.
 * onResume fetches customers, instructors and courts, and only when that succeeds does setupViews
 * wire the pages. Price lookups and saves are single in-flight OkHttp calls whose callbacks post
 * back to the UI thread; a successful save broadcasts TAG and closes the dialog.
 */
package br.com.lanvitec.view.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.lanvitec.R;
import br.com.lanvitec.adapter.CourtListAdapter;
import br.com.lanvitec.adapter.CourtSpinnerAdapter;
import br.com.lanvitec.adapter.DueDaySpinnerAdapter;
import br.com.lanvitec.adapter.SportSpinnerAdapter;
import br.com.lanvitec.model.Contact;
import br.com.lanvitec.model.Court;
import br.com.lanvitec.model.Event;
import br.com.lanvitec.util.CommonUtils;
import br.com.lanvitec.util.ConflictErrorHandler;
import br.com.lanvitec.util.NetworkManager;
import br.com.lanvitec.view.CheckableLinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the date-set listener for the avulso, monthly and group date pickers; the internal
 * tab's two date fields use their own listeners built in setupOtherPageViews.
 */
public class EventCreateDialog extends FullWidthDialog implements DatePickerDialog.OnDateSetListener {

    /**
     * Besides naming the screen, it is the action of the local broadcast sent from
     * onSendTaskResponse after a save succeeds.
     */
    public static String TAG = "EventCreateDialog";

    /**
     * The clicked day, court and hour are applied directly to the new fragment's fields, and kept
     * in the arguments bundle, from which onCreate sets up a dialog that the system re-creates.
     */
    public static EventCreateDialog newInstance(Calendar dayClicked, Court court, float hourClicked) {
        EventCreateDialog f = new EventCreateDialog();
        // Setting up the events here fills the fields at once. onCreate repeats the setup from the
        // arguments only when mAvulsoEvent is still null, as it is in an instance the system
        // rebuilt through the empty constructor.
        f.setupEvents(dayClicked, court, hourClicked);
        Bundle args = new Bundle();
        args.putSerializable("dayClicked", dayClicked);
        // Court travels through the bundle as a Gson JSON string and is parsed back with Gson in
        // onCreate, so only what Gson writes out survives a re-creation.
        args.putString("court", new Gson().toJson(court));
        args.putFloat("hourClicked", hourClicked);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupEvents creates all four events together, so a null avulso event means none of the
        // per-tab state exists yet.
        if (mAvulsoEvent == null) {
            Bundle args = getArguments();
            setupEvents((Calendar) args.getSerializable("dayClicked"),
                    new Gson().fromJson(args.getString("court"), Court.class), args.getFloat("hourClicked"));
        }
    }

    /**
     * Each flag makes the matching tab's first-use work run once per view: onCreateView clears
     * both, and the tab listener sets them on the first click.
     */
    private boolean monthTabAlreadyUsed = false;
    private boolean groupTabAlreadyUsed = false;
    /**
     * Builds the four tab events with shared start and end times. The start is the clicked hour
     * when one is given, otherwise the half hour nearest to about an hour from now; the end is one
     * hour later. It also seeds each tab's Calendar, whose date alone is used, and the default
     * court of the three spinner tabs. It must run before onCreateView, whose header and listeners
     * read these fields.
     */
    private void setupEvents(Calendar dayClicked, Court court, float hourClicked) {
        mAvulsoEvent = new Event();
        mGroupEvent = new Event();
        mOtherEvent = new Event();
        mMonthlyEvent = new Event();

        // setup avulso event
        mAvulsoEvent.setPrice("R$0,00");
        // The attemptSave methods call size() on both lists without a null check, so each tab
        // event that can be saved starts with empty lists here.
        mAvulsoEvent.setInstructors( new ArrayList<>()); // initialize them
        mAvulsoEvent.setCustomers(new ArrayList<>()); // initialize them
        mAvulsoEvent.setBarbecueMakerAvailable(false);
        mAvulsoEvent.setComment(null);
        mAvulsoEvent.setStatus("PENDING"); // default status
        mAvulsoEvent.setId(-1); // mark id as blank until it is assigned a valid one
        mAvulsoEvent.setPurpose("RENT"); // always RENT for avulso
        mAvulsoEvent.setOccurrenceType("DISCRETE"); // always discrete for avulso

        // setup group event
        mGroupEvent.setPrice("R$0,00");
        mGroupEvent.setInstructors( new ArrayList<>()); // initialize them
        mGroupEvent.setCustomers(new ArrayList<>()); // initialize them
        mGroupEvent.setBarbecueMakerAvailable(false);
        mGroupEvent.setComment(null);
        mGroupEvent.setStatus("PENDING"); // default status
        mGroupEvent.setId(-1); // mark id as blank until it is assigned a valid one
        mGroupEvent.setPurpose("SPORT_CLASS"); // always SPORT_CLASS for aulas
        mGroupEvent.setOccurrenceType("RECURRENT"); // always recurrent for aulas

        // setup mensalista event
        mMonthlyEvent.setPrice("R$0,00");
        mMonthlyEvent.setInstructors( new ArrayList<>()); // initialize them
        mMonthlyEvent.setCustomers(new ArrayList<>()); // initialize them
        mMonthlyEvent.setBarbecueMakerAvailable(false);
        mMonthlyEvent.setComment(null);
        mMonthlyEvent.setStatus("PENDING"); // default status
        mMonthlyEvent.setId(-1); // mark id as blank until it is assigned a valid one
        mMonthlyEvent.setPurpose("RENT"); // always RENT for mensalistas
        mMonthlyEvent.setOccurrenceType("RECURRENT"); // always recurrent for mensalistas

        // setup internal event
        mOtherEvent.setId(-1); // mark id as blank until it is assigned a valid one
        // The internal event gets no price, people, status or barbecue flag; its request body
        // sends only court, dates, comment, occurrence type and purpose.
        mOtherEvent.setComment(null);
        mOtherEvent.setPurpose("INTERNAL"); // always INTERNAL for internal events
        mOtherEvent.setOccurrenceType("DISCRETE"); // always DISCRETE for internal events

        // set up default start and end dates for all events
        Date todayDate = new Date();
        // This calendar takes its time of day from now and, on the next lines, its date from the
        // clicked day; the else branch below relies on that time.
        Calendar curTimeCalendar = Calendar.getInstance();
        curTimeCalendar.setTime(todayDate);

        curTimeCalendar.set(Calendar.YEAR, dayClicked.get(Calendar.YEAR));
        curTimeCalendar.set(Calendar.MONTH, dayClicked.get(Calendar.MONTH));
        curTimeCalendar.set(Calendar.DAY_OF_MONTH, dayClicked.get(Calendar.DAY_OF_MONTH));

        int minutes;
        int hours;

        // A non-negative hourClicked chooses the time: 14.0 gives 14:00 and 14.5 gives 14:30. Any
        // fractional part yields 30 minutes, so 14.25 also gives 14:30. A negative value means no
        // hour was clicked.
        if(hourClicked >= 0) {
            hours = (int) hourClicked;
            if(Math.floor(hourClicked) == hourClicked) {
                // a whole hour was clicked, set minutes to zero
                minutes = 0;
            }else{
                // otherwise set minutes to 30
                minutes = 30;
            }
            curTimeCalendar.set(Calendar.HOUR_OF_DAY, hours);
            curTimeCalendar.set(Calendar.MINUTE, minutes);
            curTimeCalendar.set(Calendar.SECOND, 0);
            curTimeCalendar.set(Calendar.MILLISECOND, 0);
        } else {
            // With no hour clicked, the start is the current time one hour ahead on the clicked
            // day; Calendar.add carries into the next day when that passes midnight.
            curTimeCalendar.add(Calendar.HOUR_OF_DAY, 1); // add one hour

            // zero seconds and milli seconds
            curTimeCalendar.set(Calendar.SECOND, 0);
            curTimeCalendar.set(Calendar.MILLISECOND, 0);

            // rounds the minutes to the nearest half hour
            int curMinutes = curTimeCalendar.get(Calendar.MINUTE);
            // Worked examples after the hour is added: 11:07 gives a remainder of 7, below 15, so
            // it moves back to 11:00. 11:20 gives 20, so it moves forward 10 to 11:30. 11:44 gives
            // 14 and moves back to 11:30. Calendar.add carries any change of hour.
            int halfHourAdjusted = curMinutes % 30;  // get the adjustment to a halfhour
            if (halfHourAdjusted < 15) {
                halfHourAdjusted = -halfHourAdjusted;  // if it is to near the current half hour we must go backwards and not forwards
            } else {
                halfHourAdjusted = 30 - halfHourAdjusted;
            }
            curTimeCalendar.add(Calendar.MINUTE, halfHourAdjusted);
        }

        // The event date lists hold six integers: year, month counted from 1, day, hour, minute
        // and seconds, always 0 here. Time pickers later overwrite index 3 and 4, and the internal
        // tab also writes index 0 to 2.
        ArrayList<Integer> startDate = new ArrayList<Integer>();
        startDate.add(curTimeCalendar.get(Calendar.YEAR));
        startDate.add(curTimeCalendar.get(Calendar.MONTH) + 1); // add one to month for the web service request
        startDate.add(curTimeCalendar.get(Calendar.DAY_OF_MONTH));
        startDate.add(curTimeCalendar.get(Calendar.HOUR_OF_DAY));
        startDate.add(curTimeCalendar.get(Calendar.MINUTE));
        startDate.add(0);
        mAvulsoEvent.setStartDate(startDate);
        // Each other event gets its own copy of the list, so a picker that writes index 3 of one
        // event's start list leaves the other tabs untouched.
        mGroupEvent.setStartDate(new ArrayList<Integer>(startDate));
        mOtherEvent.setStartDate(new ArrayList<Integer>(startDate));
        mMonthlyEvent.setStartDate(new ArrayList<Integer>(startDate));

        // add one hour to the current calendar
        curTimeCalendar.add(Calendar.HOUR_OF_DAY, 1);
        // The end list is read after the extra hour, so a start of 23:30 yields an end of 00:30
        // with the following day in its year, month and day slots.
        ArrayList<Integer> endDate = new ArrayList<Integer>();
        endDate.add(curTimeCalendar.get(Calendar.YEAR));
        endDate.add(curTimeCalendar.get(Calendar.MONTH) + 1); // add one to month for the web service request
        endDate.add(curTimeCalendar.get(Calendar.DAY_OF_MONTH));
        endDate.add(curTimeCalendar.get(Calendar.HOUR_OF_DAY));
        endDate.add(curTimeCalendar.get(Calendar.MINUTE));
        endDate.add(0);
        mAvulsoEvent.setEndDate(endDate);
        mGroupEvent.setEndDate(new ArrayList<Integer>(endDate));
        mOtherEvent.setEndDate(new ArrayList<Integer>(endDate));
        mMonthlyEvent.setEndDate(new ArrayList<Integer>(endDate));

        // set up the calendars of each event type
        mAvulsoCalendar = Calendar.getInstance();
        // These calendars copy dayClicked's instant. Only their year, month and day are read
        // later; the time of day comes from the event's start and end.
        mAvulsoCalendar.setTimeInMillis(dayClicked.getTimeInMillis());
        mMonthlyCalendar = Calendar.getInstance();
        mMonthlyCalendar.setTimeInMillis(dayClicked.getTimeInMillis());
        mOtherStartCalendar = Calendar.getInstance();
        mOtherStartCalendar.setTimeInMillis(dayClicked.getTimeInMillis());
        mOtherEndCalendar = Calendar.getInstance();
        // The internal tab's end date comes from the computed end time, so a start at 23:30 puts
        // its end date on the following day.
        mOtherEndCalendar.setTimeInMillis(curTimeCalendar.getTimeInMillis());
        mGroupCalendar = Calendar.getInstance();
        mGroupCalendar.setTimeInMillis(dayClicked.getTimeInMillis());

        // if a court was specified it will be the default court
        if(court != null) {
            // A null court leaves the three court fields null, and setupCourtSpinner then picks the
            // first available court for each tab.
            mAvulsoCourt = court;
            // The internal tab has no court field; its courts come from the checked rows of
            // mOtherCourtList.
            mGroupCourt = court;
            mMonthlyCourt = court;
        }
    }

    /**
     * One calendar per tab holds the chosen date. onDateSet and the internal tab's date listeners
     * replace these objects rather than changing them, and the send and price requests format
     * their date part from them.
     */
    private Calendar mAvulsoCalendar;
    private Calendar mMonthlyCalendar;
    private Calendar mOtherStartCalendar;
    private Calendar mOtherEndCalendar;
    private Calendar mGroupCalendar;

    /**
     * Each tab edits its own Event. Pickers, spinners, toggles and the people dialog write into
     * it, and the send methods post a new Event built from it.
     */
    private Event mAvulsoEvent;
    private Event mMonthlyEvent;
    private Event mOtherEvent;
    private Event mGroupEvent;

    /**
     * Courts picked in each tab's spinner. calculatePrice skips the lookup while the court is
     * null, and the send methods read the court id from these fields.
     */
    private Court mAvulsoCourt;
    private Court mMonthlyCourt;
    private Court mGroupCourt;

    /**
     * Non-null while a save request is pending. The attemptSave methods return early in that case,
     * and onSendTaskResponse or onSendCancelled clears it.
     */
    private Call mSendTask;
    /**
     * Non-null while the customers, instructors and courts fetch runs. runFetchTask refuses to
     * start a second one, and onFetchResponse clears it on the UI thread.
     */
    private Call mFetchTask;
    /**
     * Non-null while a price lookup is pending; calculatePrice drops any new lookup until
     * onGetPriceResponse clears it.
     */
    private Call mPriceTask;

    // gui
    private View mSegAvulso;
    private View mSegMonthly;
    private View mSegGroup;
    private View mSegOthers;

    /**
     * The avulso, monthly and group containers use the same child ids, such as
     * event_edit_dialog_price, so each lookup goes through the matching container rather than the
     * root view.
     */
    private View mAvulsoContainer;
    private View mMonthlyContainer;
    private View mOtherContainer;
    private View mGroupContainer;

    /**
     * The rows checked here choose the courts the internal event is posted to, one request per
     * court.
     */
    private ListView mOtherCourtList;

    private Button mSaveButton;
    private Button mCloseButton;

    // arrays of contacts and courts
    private List<Court> mAvailableCourts;
    /**
     * executeFetchRequest sets both lists together: non-empty lists on success, null on failure.
     * The contact list merges customers and instructors.
     */
    private List<Contact> mAvailableContacts;

    /**
     * Refreshes the people count of the selected tab when a local broadcast with PeopleDialog.TAG
     * as action arrives. It is registered in onCreateView and removed in onDestroy.
     */
    private  BroadcastReceiver mPeopleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The internal tab has no people view, so a broadcast that arrives while it is
            // selected changes nothing.
            if (intent.getAction().equalsIgnoreCase(PeopleDialog.TAG)) {
                // refresh the people view of the selected tab
                if (mSegAvulso.isSelected()) {
                    setupPeopleView(mAvulsoContainer, mAvulsoEvent);
                } else if (mSegMonthly.isSelected()) {
                    setupPeopleView(mMonthlyContainer, mMonthlyEvent);
                } else if (mSegGroup.isSelected()) {
                    setupPeopleView(mGroupContainer, mGroupEvent);
                }
            }
        }
    };

    /**
     * Inflates the layout, wires the tab segments and the close button, and starts on the avulso
     * tab. setupViews fills the form fields later, once the fetch started in onResume returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        CommonUtils.trackScreenView("New Event", getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction(PeopleDialog.TAG);
        // Registration here pairs with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mPeopleReceiver,filter);

        monthTabAlreadyUsed = false; // reset someone has used it
        groupTabAlreadyUsed = false; // reset someone has used it
        View view = inflater.inflate(R.layout.event_create_dialog,container,false);
        // The avulso tab starts selected, so the header first takes the avulso event's colour and
        // icon.
        setupHeaderView(view,mAvulsoEvent);

        // setup the close button to simply close the dialog
        mCloseButton = (Button) view.findViewById(R.id.event_edit_dialog_btn_cancel);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss also works after the host's state has been saved, where
                // a plain dismiss would throw.
                dismissAllowingStateLoss();
            }
        });

        // setup the save button
        mSaveButton = (Button) view.findViewById(R.id.event_edit_dialog_btn_save);


        // switches between the event type tabs
        View.OnClickListener segmentListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exactly one segment stays selected: the clicked one is set and the other three
                // are cleared. attemptSave, onDateSet and the people receiver later read these
                // states to decide which tab's Event to act on.
                boolean avulso_pressed = (view == mSegAvulso);
                boolean monthly_pressed = (view == mSegMonthly);
                boolean others_pressed = (view == mSegOthers);
                boolean group_pressed = (view == mSegGroup);

                mSegAvulso.setSelected(avulso_pressed);
                mSegMonthly.setSelected(monthly_pressed);
                mSegOthers.setSelected(others_pressed);
                mSegGroup.setSelected(group_pressed);


                if (avulso_pressed) {
                    // if avulso is selected
                    mAvulsoContainer.setVisibility(View.VISIBLE);
                    mMonthlyContainer.setVisibility(View.GONE);
                    mOtherContainer.setVisibility(View.GONE);
                    mGroupContainer.setVisibility(View.GONE);
                    setupHeaderView(getView(), mAvulsoEvent);
                    mSaveButton.setBackgroundResource(R.drawable.btn_orange);
                    mSaveButton.setTextColor(Color.WHITE);
                } else if (monthly_pressed) {
                    // do the mensalistas specifics

                    // request the price of the mensalista event the first time the tab is used
                    if(!monthTabAlreadyUsed) {
                        // setupViews asks for the avulso price and then the monthly price in one
                        // UI pass. calculatePrice drops the second call while the avulso request
                        // is pending, so this first-use request is what fills the monthly price.
                        // If mMonthlyCourt is still null, nothing is sent, yet the flag is still
                        // set.
                        calculatePrice(mMonthlyEvent,mMonthlyCalendar,mMonthlyCourt);
                        monthTabAlreadyUsed = true;
                    }

                    // if monthly/mensalistas is selected
                    mAvulsoContainer.setVisibility(View.GONE);
                    mMonthlyContainer.setVisibility(View.VISIBLE);
                    mOtherContainer.setVisibility(View.GONE);
                    mGroupContainer.setVisibility(View.GONE);
                    setupHeaderView(getView(), mMonthlyEvent);
                    mSaveButton.setBackgroundResource(R.drawable.btn_surfie_green);
                    mSaveButton.setTextColor(Color.WHITE);

                } else if (group_pressed) {
                    // do the group specifics

                    // start off with a price of zero the first time the tab is used
                    if(!groupTabAlreadyUsed) {
                        // Once the group page is wired, setting the text fires its price watcher,
                        // which stores 0,00 again. The direct setPrice covers the time before that
                        // watcher exists.
                        TextView priceTextView = (TextView) mGroupContainer.findViewById(R.id.event_edit_dialog_price);
                        priceTextView.setText("0,00");
                        mGroupEvent.setPrice("0,00");
                        groupTabAlreadyUsed = true;
                    }

                    // if group is selected
                    mAvulsoContainer.setVisibility(View.GONE);
                    mGroupContainer.setVisibility(View.VISIBLE);
                    mMonthlyContainer.setVisibility(View.GONE);
                    mOtherContainer.setVisibility(View.GONE);
                    setupHeaderView(getView(), mGroupEvent);
                    mSaveButton.setBackgroundResource(R.drawable.btn_roxo); // default
                    mSaveButton.setTextColor(Color.WHITE);

                } else {
                    // if others/internal is selected
                    mAvulsoContainer.setVisibility(View.GONE);
                    mOtherContainer.setVisibility(View.VISIBLE);
                    mMonthlyContainer.setVisibility(View.GONE);
                    mGroupContainer.setVisibility(View.GONE);
                    setupHeaderView(getView(), mOtherEvent);
                    mSaveButton.setBackgroundResource(R.drawable.btn_gray); // default
                    mSaveButton.setTextColor(Color.DKGRAY);
                }
            }
        };
        // initially select tab one (avulso)
        mSegAvulso = (View) view.findViewById(R.id.segmented_avulso);
        // The avulso segment starts selected, to match the avulso container being the only visible
        // one below.
        mSegAvulso.setSelected(true);
        mSegAvulso.setOnClickListener(segmentListener);
        mSegMonthly = (View) view.findViewById(R.id.segmented_monthly);
        mSegMonthly.setEnabled(true);
        mSegMonthly.setOnClickListener(segmentListener);
        mSegGroup = (View) view.findViewById(R.id.segmented_group);
        mSegGroup.setOnClickListener(segmentListener);
        mSegGroup.setEnabled(true);
        mSegOthers = (View) view.findViewById(R.id.segmented_internal);
        mSegOthers.setOnClickListener(segmentListener);

        // The initial visibility matches the selected avulso segment; afterwards the tab listener
        // keeps exactly one container visible.
        mAvulsoContainer = (View) view.findViewById(R.id.event_create_avulso_container);
        mAvulsoContainer.setVisibility(View.VISIBLE);
        mMonthlyContainer = (View) view.findViewById(R.id.event_create_monthly_container);
        mMonthlyContainer.setVisibility(View.GONE);
        mGroupContainer = (View) view.findViewById(R.id.event_create_group_container);
        mGroupContainer.setVisibility(View.GONE);
        mOtherContainer = (View) view.findViewById(R.id.event_create_other_container);
        mOtherContainer.setVisibility(View.GONE);

        mOtherCourtList = (ListView) view.findViewById(R.id.event_create_other_court_list);

        return view;
    }

    /**
     * Colours the header background and sets the type icon from the given event through
     * CommonUtils; the background must be a GradientDrawable for the cast to hold. The title text
     * is the same for every tab.
     */
    private void setupHeaderView(View view, Event event) {
        View headerBackground = (View) view.findViewById(R.id.event_edit_dialog_header_bg);
        GradientDrawable bgShape = (GradientDrawable) headerBackground.getBackground();
        bgShape.setColor(CommonUtils.getColorForEditEventType(event, getActivity()));

        // set the logo type textview
        TextView logoTextView = (TextView) view.findViewById(R.id.event_edit_type);
        logoTextView.setText("Novo Evento");

        // set the icon of the event type indicate
        ImageView eventIndicatorImageView = (ImageView) view.findViewById(R.id.event_type_indicator);
        eventIndicatorImageView.setImageResource(CommonUtils.getIconForEventType(event, getActivity()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the window title so the layout's own header is the top of the dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Centres the window and keeps the keyboard hidden, then fetches the lists. onFetchResponse
     * clears mFetchTask when done, so every later resume fetches again and, on success, runs
     * setupViews once more over the same views.
     */
    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // launch the fetch operation
        runFetchTask();
    }

    private void runFetchTask() {
        // Only one fetch runs at a time; a resume during a pending fetch leaves that fetch alone.
        if (mFetchTask != null) {
            return;
        }

        executeFetchRequest();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled OkHttp call reports through onFailure; the response handlers return without
        // touching views when getActivity() is null.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPeopleReceiver);
        if (mFetchTask != null) {
            mFetchTask.cancel();
            // The task fields are cleared at once, so no later code treats the cancelled call as
            // pending.
            onFetchCancelled();
        }
        if (mSendTask != null) {
            mSendTask.cancel();
            onSendCancelled();
        }
    }

    /**
     * Fills the tab pages once the fetch has produced courts and contacts. The avulso, monthly and
     * group pages each set their court spinner, date, times, price, people and toggles. The
     * internal page gets its court list and its date and time fields. The save button is then
     * wired, with a colour that follows the selected tab.
     */
    private void setupViews(View view) {
        if (view == null) return;
        // With no courts there is nothing to book on, so the dialog closes.
        if (mAvailableCourts == null || mAvailableCourts.size() == 0) {
            dismissAllowingStateLoss();
            return;
        }
        setupAvulsoPageViews(view);
        setupMonthlyPageViews(view);
        setupGroupPageViews(view);
        setupOtherEventCourtList(mAvailableCourts);
        setupOtherPageViews(view);

        // The save button is hidden only when CommonUtils names the avulso event Interno;
        // otherwise its click runs attemptSave for the selected tab.
        Button saveButton = (Button) view.findViewById(R.id.event_edit_dialog_btn_save);
        // internal events hide the save button
        if(CommonUtils.getEventNamingFromPurposeAndOccurrence(mAvulsoEvent).equalsIgnoreCase("Interno")) {
            saveButton.setVisibility(View.INVISIBLE);
        } else {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptSave();
                }
            });
        }

        // These colours match the ones the tab listener applies, so a rerun of setupViews keeps
        // the button in step with the selected tab.
        boolean avulso_selected = mSegAvulso.isSelected();
        boolean monthly_selected = mSegMonthly.isSelected();
        boolean others_selected = mSegOthers.isSelected();
        boolean group_selected = mSegGroup.isSelected();

        if (avulso_selected) {
            saveButton.setBackgroundResource(R.drawable.btn_orange);
            saveButton.setTextColor(Color.WHITE);
        } else if (monthly_selected) {
            saveButton.setBackgroundResource(R.drawable.btn_surfie_green);
            saveButton.setTextColor(Color.WHITE);
        } else if (others_selected) {
            saveButton.setBackgroundResource(R.drawable.btn_gray); // default
            saveButton.setTextColor(Color.DKGRAY);
        } else if (group_selected) {
            saveButton.setBackgroundResource(R.drawable.btn_roxo); // default
            saveButton.setTextColor(Color.WHITE);
        }
    }

    private void setupAvulsoPageViews(View rootView) {
        // The court spinner is set up first because it fills mAvulsoCourt with the first court
        // when none was given, and calculatePrice below sends nothing while the court is null.
        final View view = rootView.findViewById(R.id.event_create_avulso_container);

        // setup the court spinner for the courts that are available
        setupCourtSpinner(mAvailableCourts,view,mAvulsoEvent);

        // get a reference to the date view text view
        TextView dateTextView = (TextView) view.findViewById(R.id.event_edit_dialog_date);
        // The date shows as day/month/year with zero padding; Calendar months count from 0, so one
        // is added.
        int year = mAvulsoCalendar.get(Calendar.YEAR);
        int month = mAvulsoCalendar.get(Calendar.MONTH);
        dateTextView.setText(String.format("%02d", mAvulsoCalendar.get(Calendar.DAY_OF_MONTH))
                + "/" + String.format("%02d", month + 1)
                + "/" + String.format("%04d",year));
        // The picker reports to this fragment's onDateSet, which uses the selected tab to find the
        // avulso calendar and text view.
        dateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int year = mAvulsoCalendar.get(Calendar.YEAR);
                int month = mAvulsoCalendar.get(Calendar.MONTH);
                int day = mAvulsoCalendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dp = new DatePickerDialog(getActivity(),EventCreateDialog.this,year,month,day);
                dp.setCancelable(true);
                dp.getDatePicker().setSpinnersShown(true);
                dp.getDatePicker().setCalendarViewShown(false);
                dp.show();
            }
        });

        // setup the start time textview
        final TextView timeStartTextView = (TextView) view.findViewById(R.id.event_edit_dialog_time_start);
        timeStartTextView.setText(mAvulsoEvent.getStartTime());
        timeStartTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // get the current time
                String currentTime = mAvulsoEvent.getStartTime();
                // A null start time, or one without a colon, leaves the click with no effect;
                // otherwise its first two parts seed the picker as hours and minutes.
                if (currentTime != null && currentTime.contains(":")) {
                    final String cHoursString = currentTime.split(":")[0];
                    final String cMinutesString = currentTime.split(":")[1];
                    TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int i, int i2) {
                            // set the text of the text view according to this
                            TextView startTextView = (TextView) view.findViewById(R.id.event_edit_dialog_time_start);
                            startTextView.setText(String.format("%02d:%02d", i, i2));

                            // set the corresponding fields in the event object as well
                            mAvulsoEvent.getStartDate().set(3, i);
                            // Index 3 and 4 of the start list are the hour and the minute.
                            mAvulsoEvent.getStartDate().set(4, i2);

                            // set the end time based on the court's event length
                            setEndTimeBasedOnStartTime(i,i2, view,mAvulsoEvent,mAvulsoCourt);

                            // fetch the new price
                            calculatePrice(mAvulsoEvent,mAvulsoCalendar,mAvulsoCourt);
                        }
                    };
                    // The last argument opens the picker in 24-hour mode, matching the %02d:%02d
                    // text it writes back.
                    TimePickerDialog timePickerDia = new TimePickerDialog(getActivity(), timeListener, Integer.valueOf(cHoursString), Integer.valueOf(cMinutesString), true);
                    timePickerDia.setCancelable(true);
                    timePickerDia.show();
                }
            }
        });

        // get a reference to the end time textview
        final TextView timeEndTextView = (TextView) view.findViewById(R.id.event_edit_dialog_time_end);
        timeEndTextView.setText(mAvulsoEvent.getEndTime());
        timeEndTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // get the current time
                String currentTime = mAvulsoEvent.getEndTime();
                if (currentTime != null && currentTime.contains(":")) {
                    final String cHoursString = currentTime.split(":")[0];
                    final String cMinutesString = currentTime.split(":")[1];
                    TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int i, int i2) {
                            // set the text of the text view according to this
                            TextView endTextView = (TextView) view.findViewById(R.id.event_edit_dialog_time_end);
                            endTextView.setText(String.format("%02d:%02d", i, i2));

                            // set the corresponding fields in the event object as well
                            mAvulsoEvent.getEndDate().set(3, i);
                            // Only the end's hour and minute change here. Whether the end falls on
                            // the next day is decided when a request is built, through
                            // CommonUtils.isEndOnNextDay.
                            mAvulsoEvent.getEndDate().set(4, i2);

                            // fetch the new price
                            calculatePrice(mAvulsoEvent,mAvulsoCalendar,mAvulsoCourt);
                        }
                    };
                    TimePickerDialog timePickerDia = new TimePickerDialog(getActivity(), timeListener, Integer.valueOf(cHoursString), Integer.valueOf(cMinutesString), true);
                    timePickerDia.setCancelable(true);
                    timePickerDia.show();
                }
            }
        });

        // set the price of the event
        final EditText priceEditText = (EditText) view.findViewById(R.id.event_edit_dialog_price);
        // set the same typeface that the timeEndTextView has.
        priceEditText.setTypeface(timeEndTextView.getTypeface());
        // request the price for the current court and time
        calculatePrice(mAvulsoEvent,mAvulsoCalendar,mAvulsoCourt);

        // if the event is avulso, the price can be changed, otherwise it cannot be changed.
        // if the event is anything else, the price cannot be changed.
        if(CommonUtils.getEventNamingFromPurposeAndOccurrence(mAvulsoEvent).equalsIgnoreCase("Avulso")) {
            // The watcher treats the field as a count of cents: every edit strips commas, reads
            // the digits as cents and rewrites the text with two decimals.
            priceEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    // prevent infinite loop
                    priceEditText.removeTextChangedListener(this);

                    // update the dirtyprice
                    String digits = charSequence.toString().replaceAll(",", "");
                    // Worked example: typing 5 after 1,23 gives 1,235, digits 1235, so 12 and 35
                    // make 12,35. Deleting the last digit of 12,35 gives 12,3, digits 123, shown
                    // as 1,23. An emptied field becomes 0,00.
                    double dirtyPrice = digits.isEmpty() ? 0d : Double.parseDouble(digits);
                    int dollars = (int) (dirtyPrice / 100);
                    int cents = (int) (dirtyPrice % 100);
                    String formatted = String.format("%d,%02d", dollars, cents);

                    // set the text view
                    priceEditText.setText(formatted);
                    // Keeps the cursor at the end, so each new digit is appended after the
                    // rewrite.
                    priceEditText.setSelection(formatted.length());

                    // put the listener back on
                    priceEditText.addTextChangedListener(this);

                    // update the event object's price
                    mAvulsoEvent.setPrice(formatted);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }else {
            // Other namings get a read-only price field, filled only by the server lookup.
            priceEditText.setTextColor(Color.GRAY);
            priceEditText.setEnabled(false);
            priceEditText.setInputType(InputType.TYPE_NULL);
        }

        // set up the people view
        setupPeopleView(mAvulsoContainer, mAvulsoEvent);

        // set up the notification icon
        final View notificationContainer = view.findViewById(R.id.event_edit_dialog_notification_container);
        // executeSendAvulsoRequest reads the activated state: an activated container makes the
        // request carry notification=false.
        notificationContainer.setClickable(true);
        notificationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean newState = !view.isActivated(); // toggle the activated state

                // set the container's selection property
                view.setActivated(newState);
                CheckableLinearLayout checkableLinearLayout = (CheckableLinearLayout) view.findViewById(R.id.event_edit_dialog_email_checkable);
                checkableLinearLayout.setChecked(newState);
            }
        });

        // set up the barbecue button
        View barbecueButton = view.findViewById(R.id.event_edit_dialog_btn_barbecue);
        // The button starts in step with the event's flag, which is false for a new avulso event,
        // and each click flips both together.
        if(mAvulsoEvent.isBarbecueMakerAvailable()) {
            barbecueButton.setSelected(true);
        }else {
            barbecueButton.setSelected(false);
        }
        barbecueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(!view.isSelected());
                if(view.isSelected()) {
                    mAvulsoEvent.setBarbecueMakerAvailable(true);
                } else {
                    mAvulsoEvent.setBarbecueMakerAvailable(false);
                }
            }
        });

        // if it is approved (confirmed)
        View confirmButton = view.findViewById(R.id.event_edit_dialog_btn_confirmed);
        // A new event starts as PENDING, so the confirmed button begins unselected.
        if(mAvulsoEvent.getStatus() != null && !mAvulsoEvent.getStatus().isEmpty() && mAvulsoEvent.getStatus().equalsIgnoreCase("confirmed")) {
            confirmButton.setSelected(true);
        }else {
            confirmButton.setSelected(false);
        }

        // Only an event named Avulso gets a click handler; otherwise the button shows the status,
        // but clicks do not change it.
        if(CommonUtils.getEventNamingFromPurposeAndOccurrence(mAvulsoEvent).equalsIgnoreCase("Avulso")) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setSelected(!view.isSelected());
                    if (view.isSelected()) {
                        mAvulsoEvent.setStatus("CONFIRMED");
                    } else {
                        mAvulsoEvent.setStatus("PENDING");
                    }
                }
            });
        }

        // set up the obs edit text
        EditText obsEditText = (EditText) view.findViewById(R.id.event_edit_dialog_obs);
        obsEditText.setTypeface(priceEditText.getTypeface());
        // A null or empty comment clears the field. The text typed here is read back when the
        // request is built and is not stored on the event.
        if(mAvulsoEvent.getComment() != null && !mAvulsoEvent.getComment().isEmpty()) {
            obsEditText.setText(mAvulsoEvent.getComment());
        }else {
            obsEditText.setText(null);
        }
    }

    /**
     * Unlike the avulso page, the monthly page adds a due day spinner, keeps the price editable
     * and always lets the confirmed button toggle the status.
     */
    private void setupMonthlyPageViews(View rootView) {
        final View view = rootView.findViewById(R.id.event_create_monthly_container);

        // setup the court spinner for the courts that are available
        setupCourtSpinner(mAvailableCourts,view,mMonthlyEvent);
        // The due day choice is read from the spinner position when the monthly request is sent.
        setupDueDaySpinner(view);

        // get a reference to the date view text view
        TextView dateTextView = (TextView) view.findViewById(R.id.event_edit_dialog_date);
        int year = mMonthlyCalendar.get(Calendar.YEAR);
        int month = mMonthlyCalendar.get(Calendar.MONTH);
        dateTextView.setText(String.format("%02d", mMonthlyCalendar.get(Calendar.DAY_OF_MONTH))
                + "/" + String.format("%02d", month + 1)
                + "/" + String.format("%04d",year));
        dateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int year = mMonthlyCalendar.get(Calendar.YEAR);
                int month = mMonthlyCalendar.get(Calendar.MONTH);
                int day = mMonthlyCalendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dp = new DatePickerDialog(getActivity(),EventCreateDialog.this,year,month,day);
                dp.setCancelable(true);
                dp.getDatePicker().setSpinnersShown(true);
                dp.getDatePicker().setCalendarViewShown(false);
                dp.show();
            }
        });

        // setup the start time textview
        final TextView timeStartTextView = (TextView) view.findViewById(R.id.event_edit_dialog_time_start);
        timeStartTextView.setText(mMonthlyEvent.getStartTime());
        timeStartTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // get the current time
                String currentTime = mMonthlyEvent.getStartTime();
                if (currentTime != null && currentTime.contains(":")) {
                    final String cHoursString = currentTime.split(":")[0];
                    final String cMinutesString = currentTime.split(":")[1];
                    TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int i, int i2) {
                            // set the text of the text view according to this
                            TextView startTextView = (TextView) view.findViewById(R.id.event_edit_dialog_time_start);
                            startTextView.setText(String.format("%02d:%02d", i, i2));

                            // set the corresponding fields in the event object as well
                            mMonthlyEvent.getStartDate().set(3, i);
                            // Changing the start moves the end by the court's event length and
                            // then requests a new price. That request is dropped if another lookup
                            // is still pending.
                            mMonthlyEvent.getStartDate().set(4, i2);

                            // set the end time based on the court's event length
                            setEndTimeBasedOnStartTime(i, i2, view, mMonthlyEvent, mMonthlyCourt);

                            // fetch the new price
                            calculatePrice(mMonthlyEvent,mMonthlyCalendar,mMonthlyCourt);
                        }
                    };
                    TimePickerDialog timePickerDia = new TimePickerDialog(getActivity(), timeListener, Integer.valueOf(cHoursString), Integer.valueOf(cMinutesString), true);
                    timePickerDia.setCancelable(true);
                    timePickerDia.show();
                }
            }
        });

        // get a reference to the end time textview
        final TextView timeEndTextView = (TextView) view.findViewById(R.id.event_edit_dialog_time_end);
        timeEndTextView.setText(mMonthlyEvent.getEndTime());
        timeEndTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // get the current time
                String currentTime = mMonthlyEvent.getEndTime();
                if (currentTime != null && currentTime.contains(":")) {
                    final String cHoursString = currentTime.split(":")[0];
                    final String cMinutesString = currentTime.split(":")[1];
                    TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int i, int i2) {
                            // set the text of the text view according to this
                            TextView endTextView = (TextView) view.findViewById(R.id.event_edit_dialog_time_end);
                            endTextView.setText(String.format("%02d:%02d", i, i2));

                            // set the corresponding fields in the event object as well
                            mMonthlyEvent.getEndDate().set(3, i);
                            // A new end time triggers another lookup, because the period sent to
                            // the price endpoint spans from the start to the end.
                            mMonthlyEvent.getEndDate().set(4, i2);

                            // fetch the new price
                            calculatePrice(mMonthlyEvent,mMonthlyCalendar,mMonthlyCourt);
                        }
                    };
                    TimePickerDialog timePickerDia = new TimePickerDialog(getActivity(), timeListener, Integer.valueOf(cHoursString), Integer.valueOf(cMinutesString), true);
                    timePickerDia.setCancelable(true);
                    timePickerDia.show();
                }
            }
        });

        // set the price of the event
        final EditText priceEditText = (EditText) view.findViewById(R.id.event_edit_dialog_price);
        // set the same typeface that the timeEndTextView has.
        priceEditText.setTypeface(timeEndTextView.getTypeface());
        // request the price for the current court and time
        calculatePrice(mMonthlyEvent,mMonthlyCalendar,mMonthlyCourt);

        // the price can be changed
        priceEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                // prevent infinite loop
                priceEditText.removeTextChangedListener(this);

                // update the dirtyprice
                String digits = charSequence.toString().replaceAll(",", "");
                // Same cents arithmetic as the avulso field: a server price of 80,00 set on the
                // field gives digits 8000, so 80 and 00 make 80,00 again, unchanged.
                double dirtyPrice = digits.isEmpty() ? 0d : Double.parseDouble(digits);
                int dollars = (int) (dirtyPrice / 100);
                int cents = (int) (dirtyPrice % 100);
                String formatted = String.format("%d,%02d", dollars, cents);

                // set the text view
                priceEditText.setText(formatted);
                priceEditText.setSelection(formatted.length());

                // put the listener back on
                priceEditText.addTextChangedListener(this);

                // update the event object's price
                mMonthlyEvent.setPrice(formatted);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // set up the people view
        setupPeopleView(mMonthlyContainer, mMonthlyEvent);

        // set up the notification icon
        final View notificationContainer = view.findViewById(R.id.event_edit_dialog_notification_container);
        notificationContainer.setClickable(true);
        notificationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean newState = !view.isActivated(); // toggle the activated state

                // set the container's selection property
                view.setActivated(newState);
                CheckableLinearLayout checkableLinearLayout = (CheckableLinearLayout) view.findViewById(R.id.event_edit_dialog_email_checkable);
                checkableLinearLayout.setChecked(newState);
            }
        });

        // set up the barbecue button
        View barbecueButton = view.findViewById(R.id.event_edit_dialog_btn_barbecue);
        if(mMonthlyEvent.isBarbecueMakerAvailable()) {
            barbecueButton.setSelected(true);
        }else {
            barbecueButton.setSelected(false);
        }
        barbecueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(!view.isSelected());
                if(view.isSelected()) {
                    mMonthlyEvent.setBarbecueMakerAvailable(true);
                } else {
                    mMonthlyEvent.setBarbecueMakerAvailable(false);
                }
            }
        });

        // if it is approved (confirmed)
        View confirmButton = view.findViewById(R.id.event_edit_dialog_btn_confirmed);
        if(mMonthlyEvent.getStatus() != null && !mMonthlyEvent.getStatus().isEmpty() && mMonthlyEvent.getStatus().equalsIgnoreCase("confirmed")) {
            confirmButton.setSelected(true);
        }else {
            confirmButton.setSelected(false);
        }
        // The monthly status toggles on every click, with no naming check.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(!view.isSelected());
                if(view.isSelected()) {
                    mMonthlyEvent.setStatus("CONFIRMED");
                } else {
                    mMonthlyEvent.setStatus("PENDING");
                }
            }
        });

        // set up the obs edit text
        EditText obsEditText = (EditText) view.findViewById(R.id.event_edit_dialog_obs);
        obsEditText.setTypeface(priceEditText.getTypeface());
        if(mMonthlyEvent.getComment() != null && !mMonthlyEvent.getComment().isEmpty()) {
            obsEditText.setText(mMonthlyEvent.getComment());
        }else {
            obsEditText.setText(null);
        }
    }

    /**
     * The group page follows the same pattern, but no price lookup runs on page setup or on time
     * changes. Its price changes only by hand, on first use of the tab, or when a new court is
     * picked in the spinner.
     */
    private void setupGroupPageViews(View rootView) {
        final View view = rootView.findViewById(R.id.event_create_group_container);

        // setup the court spinner for the courts that are available
        setupCourtSpinner(mAvailableCourts,view,mGroupEvent);

        // get a reference to the date view text view
        TextView dateTextView = (TextView) view.findViewById(R.id.event_edit_dialog_date);
        int year = mGroupCalendar.get(Calendar.YEAR);
        int month = mGroupCalendar.get(Calendar.MONTH);
        dateTextView.setText(String.format("%02d", mGroupCalendar.get(Calendar.DAY_OF_MONTH))
                + "/" + String.format("%02d", month + 1)
                + "/" + String.format("%04d",year));
        dateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int year = mGroupCalendar.get(Calendar.YEAR);
                int month = mGroupCalendar.get(Calendar.MONTH);
                int day = mGroupCalendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dp = new DatePickerDialog(getActivity(),EventCreateDialog.this,year,month,day);
                dp.setCancelable(true);
                dp.getDatePicker().setSpinnersShown(true);
                dp.getDatePicker().setCalendarViewShown(false);
                dp.show();
            }
        });

        // setup the start time textview
        final TextView timeStartTextView = (TextView) view.findViewById(R.id.event_edit_dialog_time_start);
        timeStartTextView.setText(mGroupEvent.getStartTime());
        timeStartTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // get the current time
                String currentTime = mGroupEvent.getStartTime();
                if (currentTime != null && currentTime.contains(":")) {
                    final String cHoursString = currentTime.split(":")[0];
                    final String cMinutesString = currentTime.split(":")[1];
                    TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int i, int i2) {
                            // set the text of the text view according to this
                            TextView startTextView = (TextView) view.findViewById(R.id.event_edit_dialog_time_start);
                            startTextView.setText(String.format("%02d:%02d", i, i2));

                            // set the corresponding fields in the event object as well
                            mGroupEvent.getStartDate().set(3, i);
                            // The end follows the court's event length, with no price lookup
                            // afterwards.
                            mGroupEvent.getStartDate().set(4, i2);

                            // set the end time based on the court's event length
                            setEndTimeBasedOnStartTime(i, i2, view, mGroupEvent, mGroupCourt);
                        }
                    };
                    TimePickerDialog timePickerDia = new TimePickerDialog(getActivity(), timeListener, Integer.valueOf(cHoursString), Integer.valueOf(cMinutesString), true);
                    timePickerDia.setCancelable(true);
                    timePickerDia.show();
                }
            }
        });

        // get a reference to the end time textview
        final TextView timeEndTextView = (TextView) view.findViewById(R.id.event_edit_dialog_time_end);
        timeEndTextView.setText(mGroupEvent.getEndTime());
        timeEndTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // get the current time
                String currentTime = mGroupEvent.getEndTime();
                if (currentTime != null && currentTime.contains(":")) {
                    final String cHoursString = currentTime.split(":")[0];
                    final String cMinutesString = currentTime.split(":")[1];
                    TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int i, int i2) {
                            // set the text of the text view according to this
                            TextView endTextView = (TextView) view.findViewById(R.id.event_edit_dialog_time_end);
                            endTextView.setText(String.format("%02d:%02d", i, i2));

                            // set the corresponding fields in the event object as well
                            mGroupEvent.getEndDate().set(3, i);
                            // The group end change updates the event only.
                            mGroupEvent.getEndDate().set(4, i2);
                        }
                    };
                    TimePickerDialog timePickerDia = new TimePickerDialog(getActivity(), timeListener, Integer.valueOf(cHoursString), Integer.valueOf(cMinutesString), true);
                    timePickerDia.setCancelable(true);
                    timePickerDia.show();
                }
            }
        });

        // set the price of the event
        final EditText priceEditText = (EditText) view.findViewById(R.id.event_edit_dialog_price);
        // set the same typeface that the timeEndTextView has.
        priceEditText.setTypeface(timeEndTextView.getTypeface());

        // the price can be changed
        priceEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                // prevent infinite loop
                priceEditText.removeTextChangedListener(this);

                // update the dirtyprice
                String digits = charSequence.toString().replaceAll(",", "");
                double dirtyPrice = digits.isEmpty() ? 0d : Double.parseDouble(digits);
                int dollars = (int) (dirtyPrice / 100);
                int cents = (int) (dirtyPrice % 100);
                String formatted = String.format("%d,%02d", dollars, cents);

                // set the text view
                priceEditText.setText(formatted);
                priceEditText.setSelection(formatted.length());

                // put the listener back on
                priceEditText.addTextChangedListener(this);

                // update the event object's price
                mGroupEvent.setPrice(formatted);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // set up the people view
        setupPeopleView(mGroupContainer, mGroupEvent);

        // set up the notification icon
        final View notificationContainer = view.findViewById(R.id.event_edit_dialog_notification_container);
        notificationContainer.setClickable(true);
        notificationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean newState = !view.isActivated(); // toggle the activated state

                // set the container's selection property
                view.setActivated(newState);
                CheckableLinearLayout checkableLinearLayout = (CheckableLinearLayout) view.findViewById(R.id.event_edit_dialog_email_checkable);
                checkableLinearLayout.setChecked(newState);
            }
        });

        // set up the barbecue button
        View barbecueButton = view.findViewById(R.id.event_edit_dialog_btn_barbecue);
        if(mGroupEvent.isBarbecueMakerAvailable()) {
            barbecueButton.setSelected(true);
        }else {
            barbecueButton.setSelected(false);
        }
        barbecueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(!view.isSelected());
                if(view.isSelected()) {
                    mGroupEvent.setBarbecueMakerAvailable(true);
                } else {
                    mGroupEvent.setBarbecueMakerAvailable(false);
                }
            }
        });

        // if it is approved (confirmed)
        View confirmButton = view.findViewById(R.id.event_edit_dialog_btn_confirmed);
        if(mGroupEvent.getStatus() != null && !mGroupEvent.getStatus().isEmpty() && mGroupEvent.getStatus().equalsIgnoreCase("confirmed")) {
            confirmButton.setSelected(true);
        }else {
            confirmButton.setSelected(false);
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(!view.isSelected());
                if(view.isSelected()) {
                    mGroupEvent.setStatus("CONFIRMED");
                } else {
                    mGroupEvent.setStatus("PENDING");
                }
            }
        });

        // set up the obs edit text
        EditText obsEditText = (EditText) view.findViewById(R.id.event_edit_dialog_obs);
        obsEditText.setTypeface(priceEditText.getTypeface());
        if(mGroupEvent.getComment() != null && !mGroupEvent.getComment().isEmpty()) {
            obsEditText.setText(mGroupEvent.getComment());
        }else {
            obsEditText.setText(null);
        }
    }

    /**
     * Wires the internal tab, whose fields have their own ids under the root view. The start and
     * end dates live in mOtherStartCalendar and mOtherEndCalendar and in index 0 to 2 of the
     * internal event's lists; the times live in index 3 and 4.
     */
    private void setupOtherPageViews(View view) {
        // get the date view text view
        final TextView startDateTextView = (TextView) view.findViewById(R.id.event_create_other_date_start);
        int year = mOtherStartCalendar.get(Calendar.YEAR);
        int month = mOtherStartCalendar.get(Calendar.MONTH);
        startDateTextView.setText(String.format("%02d", mOtherStartCalendar.get(Calendar.DAY_OF_MONTH))
                + "/" + String.format("%02d", month + 1)
                + "/" + String.format("%04d",year));

        // handles onset date for end date text view
        final DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
            // Stores the picked end date in the text, the end calendar and the first three slots
            // of the end list; the picker gives the month counted from 0.
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // set the date according to this
                TextView endTextView = (TextView) getView().findViewById(R.id.event_create_other_date_end);
                endTextView.setText(String.format("%02d", day)
                        + "/" + String.format("%02d", month + 1)
                        + "/" + String.format("%04d",year));

                // update calendar object
                Calendar tempTime = Calendar.getInstance();
                // The calendar gets midnight of the picked day; only its date fields are read
                // later.
                tempTime.set(year,month,day,0,0);
                mOtherEndCalendar = tempTime;

                // update the dates in the other events object
                mOtherEvent.getEndDate().set(0, year);
                mOtherEvent.getEndDate().set(1, month + 1); // add one to go from cal to java
                mOtherEvent.getEndDate().set(2, day);
            }
        };


        // handles onset date for start date text view
        final DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // set a boolean if the start and end dates are the same.
                boolean sameDates = (mOtherStartCalendar.get(Calendar.DAY_OF_YEAR) == mOtherEndCalendar.get(Calendar.DAY_OF_YEAR)
                        && mOtherStartCalendar.get(Calendar.YEAR) == mOtherEndCalendar.get(Calendar.YEAR));

                // set the date according to this
                TextView startTextView = (TextView) getView().findViewById(R.id.event_create_other_date_start);
                // sameDates was computed above from the old start calendar, before it is replaced.
                // If start and end were on the same day, the end follows the new start day: with
                // both on the 10th, moving the start to the 12th puts the end on the 12th too. If
                // they differed, the end date stays.
                startTextView.setText(String.format("%02d", day)
                        + "/" + String.format("%02d", month + 1)
                        + "/" + String.format("%04d",year));

                // update calendar object
                Calendar tempTime = Calendar.getInstance();
                tempTime.set(year,month,day,0,0);
                mOtherStartCalendar = tempTime;

                // update the dates in the other events object
                mOtherEvent.getStartDate().set(0, year);
                mOtherEvent.getStartDate().set(1, month+1); // add one to go from cal to java
                mOtherEvent.getStartDate().set(2, day);

                // if being the same
                if(sameDates && endDateListener != null) {
                    // if they were the same date, make the new day the same date as well
                    endDateListener.onDateSet(datePicker, year, month, day);
                }
            }
        };

        // Each date picker opens on its calendar's current date and reports to the matching
        // listener, not to onDateSet.
        startDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int year = mOtherStartCalendar.get(Calendar.YEAR);
                int month = mOtherStartCalendar.get(Calendar.MONTH);
                int day = mOtherStartCalendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dp = new DatePickerDialog(getActivity(),startDateListener,year,month,day);
                dp.setCancelable(true);
                dp.getDatePicker().setSpinnersShown(true);
                dp.getDatePicker().setCalendarViewShown(false);
                dp.show();
            }
        });

        // get a date view text view
        final TextView endDateTextView = (TextView) view.findViewById(R.id.event_create_other_date_end);
        // year and month are reused from the start date block for the end date text.
        year = mOtherEndCalendar.get(Calendar.YEAR);
        month = mOtherEndCalendar.get(Calendar.MONTH);
        endDateTextView.setText(String.format("%02d", mOtherEndCalendar.get(Calendar.DAY_OF_MONTH))
                + "/" + String.format("%02d", month + 1)
                + "/" + String.format("%04d",year));
        endDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int year = mOtherEndCalendar.get(Calendar.YEAR);
                int month = mOtherEndCalendar.get(Calendar.MONTH);
                int day = mOtherEndCalendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dp = new DatePickerDialog(getActivity(),endDateListener,year,month,day);
                dp.setCancelable(true);
                dp.getDatePicker().setSpinnersShown(true);
                dp.getDatePicker().setCalendarViewShown(false);
                dp.show();
            }
        });

        // setup the start time textview
        final TextView timeStartTextView = (TextView) view.findViewById(R.id.event_create_other_time_start);
        // The internal start and end times are edited apart from the dates; changing the start
        // time resets the end to thirty minutes later.
        timeStartTextView.setText(mOtherEvent.getStartTime());
        timeStartTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // get the current time
                String currentTime = mOtherEvent.getStartTime();
                if (currentTime != null && currentTime.contains(":")) {
                    final String cHoursString = currentTime.split(":")[0];
                    final String cMinutesString = currentTime.split(":")[1];
                    TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int i, int i2) {
                            // set the text of the text view according to this
                            TextView startTextView = (TextView) getView().findViewById(R.id.event_create_other_time_start);
                            startTextView.setText(String.format("%02d:%02d", i, i2));

                            // set the corresponding fields in the event object as well
                            mOtherEvent.getStartDate().set(3, i);
                            mOtherEvent.getStartDate().set(4, i2);

                            // set the end time to be half an hour after the start time
                            TextView timeEndTextView = (TextView) getView().findViewById(R.id.event_create_other_time_end);
                            // Worked example: 9:45 gives (585 + 30) / 60 = 10 and (45 + 30) % 60 =
                            // 15, so the end is 10:15. 23:50 gives 24 % 24 = 0 and 20, so the end
                            // is 00:20. The date slots of the end list are left as they were.
                            int hour = (i*60 + i2 + 30)/60%24;
                            int min = (i2 + 30)%60;
                            timeEndTextView.setText(String.format("%02d:%02d", hour, min));
                            mOtherEvent.getEndDate().set(3, hour);
                            mOtherEvent.getEndDate().set(4, min);
                        }
                    };
                    TimePickerDialog timePickerDia = new TimePickerDialog(getActivity(), timeListener, Integer.valueOf(cHoursString), Integer.valueOf(cMinutesString), true);
                    timePickerDia.setCancelable(true);
                    timePickerDia.show();
                }
            }
        });

        // get a reference to the end time textview
        final TextView timeEndTextView = (TextView) view.findViewById(R.id.event_create_other_time_end);
        timeEndTextView.setText(mOtherEvent.getEndTime());
        timeEndTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // get the current time
                String currentTime = mOtherEvent.getEndTime();
                if (currentTime != null && currentTime.contains(":")) {
                    final String cHoursString = currentTime.split(":")[0];
                    final String cMinutesString = currentTime.split(":")[1];
                    TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int i, int i2) {
                            // set the text of the text view according to this
                            TextView endTextView = (TextView) getView().findViewById(R.id.event_create_other_time_end);
                            // Picking an end time sets only the end's hour and minute;
                            // attemptSaveOther then checks that the end is not before the start.
                            endTextView.setText(String.format("%02d:%02d", i, i2));

                            // set the corresponding fields in the event object as well
                            mOtherEvent.getEndDate().set(3, i);
                            mOtherEvent.getEndDate().set(4, i2);
                        }
                    };
                    TimePickerDialog timePickerDia = new TimePickerDialog(getActivity(), timeListener, Integer.valueOf(cHoursString), Integer.valueOf(cMinutesString), true);
                    timePickerDia.setCancelable(true);
                    timePickerDia.show();
                }
            }
        });
    }


    /**
     * Does nothing when the court is null. Otherwise the end is the start plus the court's event
     * length in minutes, wrapped to the day. 10:45 with 90 minutes gives 735 minutes, so 12:15.
     * 23:30 with 60 gives 1470, so hour 24 % 24 = 0 and 00:30. Only the hour and minute of the
     * event's end list change.
     */
    private void setEndTimeBasedOnStartTime(int hour, int min, View rootView, Event event, Court court) {
        if(court != null) {
            int minOfDay = hour *60 + min;

            int nMinutesAdd = court.getEventLength();
            TextView timeEndTextView = (TextView) rootView.findViewById(R.id.event_edit_dialog_time_end);

            // newMin can use only the start minute: minOfDay differs from min by a whole number of
            // hours, so (min + length) % 60 equals (minOfDay + length) % 60.
            int newHour = (minOfDay + nMinutesAdd)/60%24;
            int newMin = (min + nMinutesAdd)%60;
            timeEndTextView.setText(String.format("%02d:%02d", newHour, newMin));

            // set the new date
            event.getEndDate().set(3, newHour);
            event.getEndDate().set(4, newMin);
        }
    }

    /**
     * Starts a price lookup only when a court is known and no other lookup is pending. A call made
     * while one is in flight is dropped, not queued.
     */
    private void calculatePrice(Event event, Calendar calendar, Court court) {
        if(court != null && mPriceTask == null) {
            executePriceRequest(event,calendar,court);
        }

    }
    /**
     * Fills the spinner with all courts and selects the tab's court, or the first court when the
     * tab has none. The tab is told apart by comparing the event reference with the tab fields.
     * Sports are then set up for that court, and a delayed listener handles later court choices.
     */
    private void setupCourtSpinner(List<Court> courts, final View rootView, final Event event) {
        // set up the spinner
        final Spinner spinner = (Spinner) rootView.findViewById(R.id.event_edit_dialog_location_spinner);
        spinner.setAdapter(new CourtSpinnerAdapter(getActivity(),courts,false));

        // check which event type the spinner belongs to
        boolean avulso = (event == mAvulsoEvent);
        // These are identity checks, so the event passed in must be one of the tab fields itself,
        // not a copy.
        boolean mensalista = (event == mMonthlyEvent);
        boolean group = (event == mGroupEvent);

        // if it is avulso
        if(avulso) {
            // set the selection
            if(mAvulsoCourt != null) {
                // If the court's id is not in the list, the spinner keeps its default position
                // while mAvulsoCourt keeps the given court.
                for(int i = 0; i < courts.size();i++) {
                    if(mAvulsoCourt.getId() == courts.get(i).getId()) {
                        spinner.setSelection(i,false);
                        break;
                    }
                }
            } else if (courts.size() > 0){
                // Without a given court, the first court becomes the tab's court, so
                // calculatePrice has one to use.
                spinner.setSelection(0,false);
                mAvulsoCourt = courts.get(0);
            }

            // delay the onclick listener by 50ms
            spinner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The listener is attached only when the posted runnable runs 50 ms later; a
                    // selection callback fired before then for the selection made in code reaches
                    // no listener.
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // set the court
                            mAvulsoCourt = (Court) spinner.getAdapter().getItem(i);

                            // update the sports of the selected court
                            setupSportsSpinner(mAvulsoCourt, rootView,event);

                            // set the price after updating the sports
                            calculatePrice(event,mAvulsoCalendar,mAvulsoCourt);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
            },50);

            // call the setup sports spinner on the selected court
            setupSportsSpinner(mAvulsoCourt,rootView,event);
        } else if (mensalista) {
            // set the selection
            if(mMonthlyCourt != null) {
                // Same matching by id as the avulso branch, applied to mMonthlyCourt.
                for (int i = 0; i < courts.size(); i++) {
                    if (mMonthlyCourt.getId() == courts.get(i).getId()) {
                        spinner.setSelection(i, false);
                        break;
                    }
                }
            } else if (courts.size() > 0){
                spinner.setSelection(0,false);
                mMonthlyCourt = courts.get(0);
            }

            // delay the onclick listener by 50ms
            spinner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A new monthly court reloads its sports and asks for a price with the monthly
                    // calendar.
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // set the court
                            mMonthlyCourt = (Court) spinner.getAdapter().getItem(i);

                            // update the sports of the selected court
                            setupSportsSpinner(mMonthlyCourt, rootView,event);

                            // set the price after updating the sports
                            calculatePrice(event,mMonthlyCalendar,mMonthlyCourt);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
            },50);

            // call the setup sports spinner on the selected court
            setupSportsSpinner(mMonthlyCourt,rootView, event);
        } else if (group) {
            // set the selection
            if (mGroupCourt != null) {
                for (int i = 0; i < courts.size(); i++) {
                    if (mGroupCourt.getId() == courts.get(i).getId()) {
                        spinner.setSelection(i, false);
                        break;
                    }
                }
            } else if (courts.size() > 0) {
                spinner.setSelection(0, false);
                mGroupCourt = courts.get(0);
            }

            // delay the onclick listener by 50ms
            spinner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // set the court
                            mGroupCourt = (Court) spinner.getAdapter().getItem(i);

                            // update the sports of the selected court
                            setupSportsSpinner(mGroupCourt, rootView, event);

                            // set the price after updating the sports
                            calculatePrice(event, mGroupCalendar, mGroupCourt);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
            }, 50);

            // call the setup sports spinner on the selected court
            setupSportsSpinner(mGroupCourt, rootView, event);
        }
    }

    /**
     * Fills the sport spinner from the court's variety sports and keeps the event's chosen sport
     * in step. The court must be non-null, since its sports list is read at once.
     */
    private void setupSportsSpinner(Court court, View rootView, final Event event) {
        final Spinner sportsSpinner = (Spinner) rootView.findViewById(R.id.event_edit_dialog_sport_type);
        sportsSpinner.setAdapter(new SportSpinnerAdapter(getActivity(),court.getVarietySports(),false));

        // setup the sports spinner
        List<String> sportVarieties = court.getVarietySports();
        // An empty sports list hides the spinner and clears the event's sport, so the request
        // bodies leave selectSport out.
        if(sportVarieties.size() > 0) {
            // set the default selection for the sports spinners
            String currentSport = event.getSelectSport();
            // A chosen sport that the new court also offers is selected again, matched without
            // regard to case. One the court does not offer leaves both the spinner position and
            // the event's sport unchanged.
            if(currentSport != null) {
                for (int i = 0; i < sportVarieties.size(); i++) {
                    if(currentSport.equalsIgnoreCase(sportVarieties.get(i))) {
                        sportsSpinner.setSelection(i,false);
                        break;
                    }
                }
            } else {
                // set the first sport
                sportsSpinner.setSelection(0,false);
                // With no sport chosen yet, the first variety becomes the event's sport.
                event.setSelectSport(court.getVarietySports().get(0));
            }

            // delay the onclick listener by 50ms
            sportsSpinner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sportsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // Later choices store the adapter's string for the picked position on
                            // the event.
                            event.setSelectSport((String) sportsSpinner.getAdapter().getItem(i));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
            },50);

            // make it be visible
            sportsSpinner.setVisibility(View.VISIBLE);
        } else {
            // hide it
            event.setSelectSport(null);
            sportsSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the due day choices. Position 0 is the last day of the month and positions 1 to 28
     * hold the day numbers 1 to 28, so the selected position equals the day sent.
     */
    private void setupDueDaySpinner(View view) {
        // set up the spinner
        final Spinner dueDaySpinner = (Spinner) view.findViewById(R.id.event_edit_dialog_spinner_dueday);
        final List<String> dueDays = new ArrayList<String>();
        dueDays.add("Último dia do mês");
        // The list stops at 28, a day that every month has.
        for(int i = 1 ; i <= 28;i++) {
            dueDays.add(""+i);
        }
        dueDaySpinner.setAdapter(new DueDaySpinnerAdapter(getActivity(),dueDays));
    }
    /**
     * Shows all courts in the internal tab's list and checks every row, so by default the internal
     * event is created on all courts.
     */
    private void setupOtherEventCourtList(List<Court> courts) {
        // set the court list adapter
        mOtherCourtList.setAdapter(new CourtListAdapter(getContext(),courts));

        // initially choose all the courts
        for(int i = 0; i < courts.size(); i++) {
            mOtherCourtList.setItemChecked(i,true);
        }
    }

    /**
     * Receives dates from the avulso, monthly and group pickers. The selected tab decides which
     * date text and calendar to update; avulso and monthly then ask for a new price, group does
     * not. The event's own date slots are not changed, and the send methods take the date from the
     * calendar.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        TextView dateTextView = null;
        if(mSegMonthly.isSelected()) {
            // get the date view text view
            dateTextView = (TextView) mMonthlyContainer.findViewById(R.id.event_edit_dialog_date);
        }else if(mSegAvulso.isSelected()) {
            // get a date view text view
            dateTextView = (TextView) mAvulsoContainer.findViewById(R.id.event_edit_dialog_date);
        }else if(mSegGroup.isSelected()) {
            // get a date view text view
            dateTextView = (TextView) mGroupContainer.findViewById(R.id.event_edit_dialog_date);
        }
        dateTextView.setText(String.format("%02d", day)
                + "/" + String.format("%02d", month + 1) // add one
                + "/" + String.format("%04d", year));

        Calendar tempTime = Calendar.getInstance();
        // The new calendar holds midnight of the picked day; the time of day stays in the event's
        // start and end.
        tempTime.set(year,month,day,0,0);
        if(mSegMonthly.isSelected()) {
            mMonthlyCalendar = tempTime;

            // time to setup the price
            calculatePrice(mMonthlyEvent, mMonthlyCalendar, mMonthlyCourt);
        } else if(mSegAvulso.isSelected()) {
            mAvulsoCalendar = tempTime;

            // time to setup the price
            calculatePrice(mAvulsoEvent, mAvulsoCalendar, mAvulsoCourt);
        } else if(mSegGroup.isSelected()) {
            mGroupCalendar = tempTime;
        }
    }

    /**
     * Shows the number of customers plus instructors, e.g. 1 participante or 3 participantes, and
     * opens PeopleDialog on click. A count of zero leaves the text as it was.
     */
    private void setupPeopleView(View rootView, final Event event) {
        // set up the people view
        TextView peopleTextView = (TextView) rootView.findViewById(R.id.event_edit_dialog_people);

        // set the text of the peopleView
        int nPeople = event.getCustomers() != null ? event.getCustomers().size() : 0;
        int nInstructors = event.getInstructors() != null ? event.getInstructors().size() : 0;
        nPeople +=  nInstructors;
        if(nPeople > 0) {
            String s = nPeople + " participante";
            s += nPeople > 1 ? "s" : "";

            peopleTextView.setText(s);
        }

        // display the people dialog on click
        peopleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView peopleHint = (TextView) view;
                // Opening the dialog clears any error left by a failed save check.
                if(peopleHint.getError() != null) {
                    peopleHint.setError(null);
                }
                // The dialog gets this tab's event and all fetched contacts. When a broadcast with
                // PeopleDialog.TAG arrives, the receiver above refreshes this count.
                PeopleDialog newDialog = PeopleDialog.newInstance(event, mAvailableContacts);
                newDialog.setCancelable(true);
                newDialog.show(getActivity().getSupportFragmentManager(), PeopleDialog.TAG);
            }
        });
    }

    /**
     * Asks the court's period-price endpoint for the price of the event's period on the given
     * date. The dialog cannot be cancelled and the progress view shows until onGetPriceResponse
     * runs. Every outcome, including an exception thrown here, ends in onGetPriceResponse.
     */
    private void executePriceRequest(final Event sentEvent, Calendar calendar, Court court) {
        getDialog().setCancelable(false);
        this.showProgress(true);

        try {
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            String dateStart = String.format("%04d", year) + "-"
                    + String.format("%02d", month + 1) + "-"
                    + String.format("%02d", day);
            dateStart += "T"+sentEvent.getStartTime(); // attach the time after the date with a capital T

            String dateEnd = "";
            // When CommonUtils reports that the end falls on the next day, the end date is the
            // calendar's date plus one day; otherwise start and end share the calendar's date.
            if(!CommonUtils.isEndOnNextDay(sentEvent)) {
                dateEnd = String.format("%04d", year) + "-"
                        + String.format("%02d", month + 1) + "-"
                        + String.format("%02d", day);
                dateEnd += "T" + sentEvent.getEndTime(); // attach the time after the date with a capital T
            } else {
                // increment 1 day
                Calendar tempCalendar = Calendar.getInstance();
                tempCalendar.setTimeInMillis(calendar.getTimeInMillis());
                // Calendar.add rolls the date over: the last day of a month becomes day 1 of the
                // next month, and the last day of the year moves into the next year.
                tempCalendar.add(Calendar.DAY_OF_MONTH,1);
                int yearNew = tempCalendar.get(Calendar.YEAR);
                int monthNew = tempCalendar.get(Calendar.MONTH);
                int dayNew = tempCalendar.get(Calendar.DAY_OF_MONTH);

                dateEnd = String.format("%04d", yearNew) + "-"
                        + String.format("%02d", monthNew +1) + "-"
                        + String.format("%02d", dayNew);
                dateEnd += "T" + sentEvent.getEndTime(); // attach the time after the date with a capital T
            }

            // determine if it is monthly or not
            boolean isMonthly = CommonUtils.getEventNamingFromPurposeAndOccurrence(sentEvent).equals("Mensalista");

            // setup the price url
            String dateStartString = "start="+dateStart;
            String dateEndString = "&end="+dateEnd;
            // The monthly flag is true only when CommonUtils names the event Mensalista.
            String monthlyString = "&monthly= "+isMonthly;
            NetworkManager netManager = NetworkManager.getInstance();

            // The query has the form start=YYYY-MM-DDT<start time>&end=YYYY-MM-DDT<end
            // time>&monthly=<flag>.
            Request request = new Request.Builder()
                    .url(netManager.getBaseURL()+"/courts/"+court.getId()+"/period-price?"+dateStartString+dateEndString+monthlyString)
                    .get()
                    .build();

            mPriceTask = netManager.getClient().newCall(request);
            // enqueue returns at once; the callbacks run on an OkHttp thread, which is why the
            // handler posts to the UI thread.
            mPriceTask.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("errorMessage", getString(R.string.error_default_msg));
                    } catch (Exception e2) { }
                    // A network failure becomes an errorMessage object, so the handler shows the
                    // default error.
                    onGetPriceResponse(result,sentEvent);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    JSONObject obj;
                    try {
                        // A non-2xx body is parsed as the error object; an empty body or any parse
                        // failure falls back to the default error message.
                        if (!response.isSuccessful()) { // error or unexpected error
                            String errorString = response.body().string();
                            if (errorString != null && !errorString.isEmpty()) {
                                obj = new JSONObject(errorString);
                            } else {
                                obj = new JSONObject();
                                // fake error message if the error response was empty
                                obj.put("errorMessage", getString(R.string.error_default_msg));
                            }
                        } else {
                            String successString = response.body().string();
                            obj = new JSONObject(successString);
                        }
                    } catch (Exception e) {
                        obj = new JSONObject();
                        try {
                            obj.put("errorMessage", getString(R.string.error_default_msg));
                        }catch (Exception e2) {}
                    }

                    // return the response
                    onGetPriceResponse(obj,sentEvent);
                }
            });
        } catch (Exception e) {
            JSONObject result = new JSONObject();
            try {
                result.put("errorMessage", getString(R.string.error_default_msg));
            } catch (Exception e2) { }
            onGetPriceResponse(result,sentEvent);
        }
    }

    /**
     * Runs on the UI thread: it clears mPriceTask, restores cancelling and writes the price into
     * the tab of the event that was sent. A missing price counts as a failure: the price becomes
     * 0,00 and an error dialog shows the reason.
     */
    private void onGetPriceResponse(final JSONObject data, final Event sentEvent) {
        if(getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(getDialog() != null) {
                    getDialog().setCancelable(true);
                }
                // Clearing the task lets the next calculatePrice call start a new lookup.
                mPriceTask = null;
                // -1 marks a response without a numeric price field.
                double price = -1;
                try {
                    price = data.getDouble("price");
                }catch (JSONException e){ }

                // look for errors
                String errorMessage = null;
                try {
                    // The first entry of an errors array gives the message; a plain errorMessage
                    // field is used only when no such entry exists.
                    JSONArray errorArray = data.getJSONArray("errors");
                    if(errorArray.length() > 0) {
                        JSONObject errorMessageObj = (JSONObject) errorArray.get(0);
                        errorMessage =  errorMessageObj.getString("message");
                    }
                } catch (JSONException e) {
                }
                if(errorMessage == null){
                    try {
                        errorMessage = data.getString("errorMessage");
                    } catch (JSONException e) {
                    }
                }


                // get the correct view
                View rootView = null;
                // The view is the tab of the event that was sent, which may not be the tab
                // selected when the response arrives. The price is stored on that event.
                if(sentEvent == mMonthlyEvent) {
                    rootView = mMonthlyContainer;
                } else if (sentEvent == mAvulsoEvent) {
                    rootView = mAvulsoContainer;
                } else if(sentEvent == mGroupEvent){
                    rootView = mGroupContainer;
                }

                // Setting the text fires that page's price watcher where one is attached, and the
                // watcher stores the same value on the event again.
                final TextView priceTextView = (TextView) rootView.findViewById(R.id.event_edit_dialog_price);
                if(price >= 0) {
                    // Worked example: 45.5 formats as 45.50 and becomes 45,50; any dot from
                    // formatting turns into the comma the price field uses.
                    String priceS = String.format("%.2f", price).replace(".", ",");
                    priceTextView.setText(priceS);
                    sentEvent.setPrice(priceS);

                    // stop showing the progress
                    showProgress(false);
                } else {
                    priceTextView.setText("0,00");
                    sentEvent.setPrice("0,00");

                    String localErrorMessage = errorMessage;
                    // Known server texts are replaced by localized messages; any other message is
                    // shown as received.
                    if(errorMessage.contains("Single event conflict exception.")) {
                        localErrorMessage = getString(R.string.save_event_error_confict);
                    } else if (errorMessage.contains("event end should be after event start") || errorMessage.contains("should be before")) {
                        localErrorMessage = getString(R.string.save_event_error_end_start);
                    } else if (errorMessage.contains("sport center is not operational at this period")) {
                        localErrorMessage = getString(R.string.save_event_error_closed);
                    } else if (errorMessage.contains("Instructor conflict exception")){
                        localErrorMessage = getString(R.string.save_error_instructor_conflict);
                    }

                    // show error dialog
                    ErrorDialogFragment errorDialog = new ErrorDialogFragment();
                    Bundle args = new Bundle();
                    args.putInt("title", R.string.update_event_error_title);
                    args.putString("msgText", localErrorMessage);
                    errorDialog.setArguments(args);
                    errorDialog.show(getFragmentManager(), ErrorDialogFragment.TAG);

                    // hide the progress
                    showProgress(false);
                }
            }
        });
    }


    /**
     * Loads customers, then instructors, then courts. The first request is enqueued; the other two
     * run with execute on the same OkHttp callback thread, so they happen in order. Customers are
     * marked off and instructors on, then merged into one list and sorted by name. Success needs
     * both the merged list and the court list to be non-empty.
     */
    private void executeFetchRequest() {
        // Define and call the async network task to fetch the customers, instructors and courts
        NetworkManager netManager = NetworkManager.getInstance();
        showProgress(true);

        // request for customers
        String timeStamp = NetworkManager.getInstance().getTimeStamp();
        Request request = new Request.Builder()
                .url(netManager.getBaseURL()+"/customers?"+timeStamp)
                .get()
                .build();

        mFetchTask = netManager.getClient().newCall(request);
        mFetchTask.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // A failed first request clears both lists, so setupViews never sees partial data.
                mAvailableCourts = null;
                mAvailableContacts = null;
                onFetchResponse(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                boolean operationResult = false;
                List<Contact> customers = null;
                List<Contact> instructors = null;
                List<Court> courts = null;

                if (response.isSuccessful()) {
                    // parse the customers
                    Type type = new TypeToken<ArrayList<Contact>>() {
                    }.getType();
                    try {
                        // Unparsable customers become an empty list and the loop below still runs;
                        // instructors can still fill the merged list.
                        customers = new Gson().fromJson(response.body().charStream(), type);
                    } catch (Exception e) {
                        // make it an empty array
                        customers = new ArrayList<Contact>();
                    }

                    // make the new customers from the customers array
                    for (Contact contact : customers) {
                        contact.setInstructor("off");
                    }

                    // A network or parse failure after the customers leaves operationResult
                    // false.
                    try {
                        // request for instructors
                        String nextTimeStamp = NetworkManager.getInstance().getTimeStamp();
                        Request nextRequest = new Request.Builder()
                                .url(NetworkManager.getInstance().getBaseURL()+"/instructors?"+nextTimeStamp)
                                .get()
                                .build();
                        // The previous response is closed before the variable is reused for the
                        // next request, so no body is left open.
                        response.close();
                        // execute blocks this callback thread, not the UI thread, and keeps the
                        // three requests in order.
                        response = NetworkManager.getInstance().getClient().newCall(nextRequest).execute();
                        if (response.isSuccessful()) {
                            instructors = new Gson().fromJson(response.body().charStream(), type);


                            // mark the instructors
                            for (Contact contact : instructors) {
                                // Instructors get the on mark, so the merged contact list still
                                // tells them apart from customers.
                                contact.setInstructor("on");
                            }

                            // adds the instructors to the customer
                            customers.addAll(instructors);

                            // request for courts
                            nextTimeStamp = NetworkManager.getInstance().getTimeStamp();
                            nextRequest = new Request.Builder()
                                    .url(NetworkManager.getInstance().getBaseURL()+"/courts?"+nextTimeStamp)
                                    .get()
                                    .build();
                            response.close();
                            response = NetworkManager.getInstance().getClient().newCall(nextRequest).execute();
                            if (response.isSuccessful()) {
                                // parse the courts
                                type = new TypeToken<ArrayList<Court>>() {
                                }.getType();
                                // Reaching this point means all three requests succeeded and
                                // parsed; any exception in the block skips it and leaves
                                // operationResult false.
                                courts = new Gson().fromJson(response.body().charStream(), type);

                                // sets operation result to true if it can arrive here
                                operationResult = true;
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                // Each response is closed once read, the last one here.
                response.close();

                // replaces the contacts and courts with empty lists on failure
                if (!operationResult) {
                    // Empty lists make the check below fail, which reports a failure.
                    customers = new ArrayList<Contact>();
                    courts = new ArrayList<Court>();
                } else {
                    // Sort contacts alphabetically
                    Collections.sort(customers, new Comparator<Contact>() {
                        // Names compare without regard to case, so a name and its lowercase form
                        // sort together.
                        public int compare(Contact p1, Contact p2) {
                            return String.CASE_INSENSITIVE_ORDER.compare(p1.getName(), p2.getName());
                        }
                    });
                }

                // Even when all requests succeed, an empty contact list or court list counts as a
                // failure.
                if (customers.size() > 0 && courts.size() > 0) {
                    // assigns values to global arrays
                    mAvailableCourts = courts;
                    mAvailableContacts = customers;
                    onFetchResponse(true);
                } else {
                    mAvailableCourts = null;
                    mAvailableContacts = null;
                    onFetchResponse(false);
                }
            }
        });
    }

    /**
     * Switches to the UI thread, clears mFetchTask, and either builds the pages or shows a toast
     * and closes the dialog.
     */
    private void onFetchResponse(final boolean success) {
        if(getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFetchTask = null;
                if(success) {
                    // make it so that the progress can be hidden again
                    showProgress(false);

                    // finally we have to setup the view
                    setupViews(getView());
                } else {
                    // A failure shows the default error as a toast and closes the dialog.
                    Toast.makeText(getActivity(), getString(R.string.error_default_msg), Toast.LENGTH_LONG).show();
                    dismissAllowingStateLoss();
                }
            }
        });
    }

    private void onFetchCancelled() {
        mFetchTask = null;
    }


    /**
     * Swaps the loading indicator with the content; it does nothing while the fragment has no
     * view, such as before onCreateView.
     */
    public void showProgress(boolean show) {
        if(getView() != null) {
            // get the views
            View contentLoadingView = getView().findViewById(R.id.event_edit_loading_progress);
            View editEventContainer = getView().findViewById(R.id.event_edit_container);
            View mainContentView = getView().findViewById(R.id.event_edit_content);
            View typeSegHeader = getView().findViewById(R.id.segmented_event_type_header);

            // show or hide them depending on the show flag
            if (contentLoadingView != null && mainContentView != null) {
                if (show) {
                    contentLoadingView.setVisibility(View.VISIBLE);
                    mainContentView.setVisibility(View.INVISIBLE);
                    editEventContainer.setVisibility(View.INVISIBLE);
                    typeSegHeader.setVisibility(View.INVISIBLE);
                } else {
                    contentLoadingView.setVisibility(View.GONE);
                    mainContentView.setVisibility(View.VISIBLE);
                    editEventContainer.setVisibility(View.VISIBLE);
                    typeSegHeader.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Routes the save to the selected tab; exactly one segment is selected at a time, so one save
     * path runs.
     */
    public void attemptSave() {
        if (mSegAvulso.isSelected()) {
            attemptSaveAvulso();
        } else if(mSegMonthly.isSelected()) {
            attemptSaveMonthly();
        } else if(mSegOthers.isSelected()) {
            attemptSaveOther();
        } else if(mSegGroup.isSelected()) {
            attemptSaveGroup();
        }
    }

    /**
     * Attempts to save the avulso event
     */
    public void attemptSaveAvulso() {
        // A save that is already pending blocks another, so repeated taps send one request.
        if (mSendTask != null) {
            return;
        }

        // hide the keyboard
        hideInputMethod();

        // get a reference to the people view
        View rootView = mAvulsoContainer;
        TextView peopleView = (TextView) rootView.findViewById(R.id.event_edit_dialog_people);

        // Reset errors.
        peopleView.setError(null);

        boolean cancel = false;
        View focusView = null;

        // Check that at least one person takes part
        int nCustomers = mAvulsoEvent.getCustomers().size();
        int nInstructors = mAvulsoEvent.getInstructors().size();
        // At least one customer or instructor is required: zero customers and one instructor
        // passes. Otherwise the people text shows an error and takes focus.
        if((nCustomers + nInstructors) < 1) {
            peopleView.setError(getString(R.string.people_min_participants));
            focusView = peopleView;
            cancel = true;
        }

        if(cancel) {
            // There was an error; don't attempt edit and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            if (mSendTask == null) {
                // A new Event built from the tab's event is passed on, and the request works on
                // that separate object.
                executeSendAvulsoRequest(new Event(mAvulsoEvent));
            }
        }
    }

    /**
     * Attempts to save the group event
     */
    public void attemptSaveGroup() {
        if (mSendTask != null) {
            return;
        }

        // hide the keyboard
        hideInputMethod();

        // get a reference to the people view
        View rootView = mGroupContainer;
        TextView peopleView = (TextView) rootView.findViewById(R.id.event_edit_dialog_people);

        // Reset errors.
        peopleView.setError(null);

        boolean cancel = false;
        View focusView = null;

        // Check that at least one person takes part
        int nCustomers = mGroupEvent.getCustomers().size();
        int nInstructors = mGroupEvent.getInstructors().size();
        // The group event also needs at least one participant; a group with only an instructor
        // passes.
        if((nCustomers + nInstructors) < 1) {
            peopleView.setError(getString(R.string.people_min_participants));
            focusView = peopleView;
            cancel = true;
        }

        if(cancel) {
            // There was an error; don't attempt edit and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            if (mSendTask == null) {
                executeSendGroupRequest(new Event(mGroupEvent));
            }
        }
    }

    /**
     * Attempts to save the mensalista event
     */
    public void attemptSaveMonthly() {
        if (mSendTask != null) {
            return;
        }

        // hide the keyboard
        hideInputMethod();

        // get a reference to the people view
        View rootView = mMonthlyContainer;
        TextView peopleView = (TextView) rootView.findViewById(R.id.event_edit_dialog_people);

        // Reset errors.
        peopleView.setError(null);

        boolean cancel = false;
        View focusView = null;

        // Check that at least one person takes part
        int nCustomers = mMonthlyEvent.getCustomers().size();
        int nInstructors = mMonthlyEvent.getInstructors().size();
        if((nCustomers + nInstructors) < 1) {
            peopleView.setError(getString(R.string.people_min_participants));
            focusView = peopleView;
            cancel = true;
        }

        if(cancel) {
            // There was an error; don't attempt edit and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            if (mSendTask == null) {
                // The monthly request also reads the due day spinner and the monthly calendar when
                // it is built.
                executeSendMonthlyRequest(new Event(mMonthlyEvent));
            }
        }
    }

    /**
     * Attempts to save the internal event on the selected courts
     */
    public void attemptSaveOther() {
        // Checks the internal event and posts it once per checked court. The checks run in order:
        // an empty title, then an end before the start, then no checked court; the first failure
        // stops the save.
        if (mSendTask != null) {
            return;
        }

        // hide the keyboard
        hideInputMethod();

        // get a reference to the title view
        View rootView = getView();
        EditText noteTextView = (EditText) rootView.findViewById(R.id.event_create_other_obs);

        // Reset errors.
        noteTextView.setError(null);

        // Store values at the time of the save attempt.
        boolean cancel = false;
        View focusView = null;
        String errorText = "";

        // Check that at least one court is selected
        int nCourts = mOtherCourtList.getCheckedItemCount();

        // Both calendars are built from the six-slot lists, which turns the month counted from 1
        // back into Calendar's month counted from 0.
        Calendar startCalendar = Calendar.getInstance();
        List<Integer> startDate = mOtherEvent.getStartDate();
        startCalendar.set(startDate.get(0),startDate.get(1)-1,startDate.get(2),startDate.get(3),startDate.get(4),startDate.get(5));
        Calendar endCalendar = Calendar.getInstance();
        List<Integer> endDate = mOtherEvent.getEndDate();
        endCalendar.set(endDate.get(0),endDate.get(1)-1,endDate.get(2),endDate.get(3),endDate.get(4),endDate.get(5));

        if (TextUtils.isEmpty(noteTextView.getText().toString())) {
            errorText = "Preencha o título do evento";
            noteTextView.setError(errorText);
            focusView = noteTextView;
            cancel = true;
        } else if(endCalendar.before(startCalendar)) {
            // Example: a start of 10:00 and an end of 09:30 on the same day fail here.
            errorText = "O fim deve ser posterior ao início";
            focusView = null;
            cancel = true;
        } else if(nCourts < 1) {
            errorText = "Selecione ao menos uma quadra";
            focusView = null;
            cancel = true;
        }

        // The trimmed title is stored as the event comment before the outcome is known, so it is
        // kept even when a check fails.
        mOtherEvent.setComment(noteTextView.getText().toString().trim());

        // Errors with no field to focus, the date order and the court count, are shown in an error
        // dialog; the title error focuses the title field.
        if(cancel) {
            // There was an error; don't attempt edit and focus the first
            // form field with an error.
            if(focusView == null) {
                // show error dialog
                ErrorDialogFragment errorDialog = new ErrorDialogFragment();
                Bundle args = new Bundle();
                args.putInt("title", R.string.save_event_error_title);
                args.putString("msgText", errorText);
                errorDialog.setArguments(args);
                errorDialog.show(getFragmentManager(), ErrorDialogFragment.TAG);
            } else {
                focusView.requestFocus();
            }
        } else {
            if (mSendTask == null) {
                // get the selected items
                List<Court> checkedCourts = new ArrayList<>();
                // The array of checked positions can hold unchecked entries too, so each value is
                // tested before its court is added.
                SparseBooleanArray checked = mOtherCourtList.getCheckedItemPositions();
                for (int i = 0; i < checked.size(); i++) {
                    // Item position in adapter
                    int position = checked.keyAt(i);
                    // Add court if it is checked i.e.) == TRUE!
                    if (checked.valueAt(i))
                        checkedCourts.add((Court) mOtherCourtList.getAdapter().getItem(position));
                }
                // The checked courts are read in adapter order, and the event is passed as a new
                // Event built from the internal one.
                executeSendOtherRequest(new Event(mOtherEvent),checkedCourts);
            }
        }
    }

    /**
     * Clears focus and hides the soft keyboard for the focused view; with nothing focused it does
     * nothing.
     */
    public void hideInputMethod() {
        View currFocus = getDialog().getCurrentFocus();
        if (currFocus != null) {
            currFocus.clearFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Posts one request per court with the same dates, comment, occurrence type and purpose. Each
     * response, failure or exception adds one entry to callResponses; the one that brings the
     * count up to the number of courts goes to onSendTaskResponse, so the outcome shown follows
     * whichever request finishes last. mSendTask holds the last call started.
     */
    private void executeSendOtherRequest(final Event sentEvent, List<Court> courts) {
        getDialog().setCancelable(false);
        this.showProgress(true);

        // wrap the call response in a synchronized list
        final List<JSONObject> callResponses = Collections.synchronizedList(new ArrayList<JSONObject>());

        for(int i = 0; i < courts.size();i++) {
            try {
                NetworkManager netManager;
                RequestBody formBody;
                Request request;

                int year, month, day;

                JSONObject requestData = new JSONObject();

                // serialize the court
                JSONObject courtObj = new JSONObject();
                Court sentCourt = courts.get(i); // gets the object from the court list
                courtObj.put("id", sentCourt.getId());
                requestData.put("court", courtObj);

                // setup the start date
                year = sentEvent.getStartDate().get(0);
                // The internal event's lists already count months from 1, so no one is added here,
                // unlike the tabs that format from a Calendar.
                month = sentEvent.getStartDate().get(1);
                day = sentEvent.getStartDate().get(2);
                String dateStart = String.format("%04d", year) + "-"
                        + String.format("%02d", month) + "-"
                        + String.format("%02d", day);
                dateStart += "T" + sentEvent.getStartTime(); // attach the time after the date with a capital T
                requestData.put("startDate", dateStart);

                // setup the end date
                year = sentEvent.getEndDate().get(0);
                month = sentEvent.getEndDate().get(1);
                day = sentEvent.getEndDate().get(2);
                String dateEnd = String.format("%04d", year) + "-"
                        + String.format("%02d", month) + "-"
                        + String.format("%02d", day);
                dateEnd += "T" + sentEvent.getEndTime(); // attach the time after the date with a capital T
                requestData.put("endDate", dateEnd);

                // set the note
                requestData.put("comment", sentEvent.getComment());

                // set the event type and purpose
                requestData.put("occurrenceType", sentEvent.getOccurrenceType());
                requestData.put("purpose", sentEvent.getPurpose());

                netManager = NetworkManager.getInstance();
                formBody = RequestBody.create(NetworkManager.JSON, requestData.toString());
                request = new Request.Builder()
                        .url(netManager.getBaseURL() + "/events")
                        .post(formBody)
                        .build();

                mSendTask = netManager.getClient().newCall(request);
                mSendTask.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        JSONObject result = new JSONObject();
                        try {
                            result.put("errorMessage", getString(R.string.error_default_msg));
                        }catch (Exception e2) {}
                        // Adding and counting under one lock keeps two callbacks from both seeing
                        // the final count, so the response handler runs once.
                        synchronized (callResponses) {
                            callResponses.add(result);

                            // if the callresponses array is the same as the courts arrays. all the requests have been processed
                            if(callResponses.size() == courts.size()) {
                                // handle the callback of the last request
                                onSendTaskResponse(result,sentEvent);
                            }
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        JSONObject result;
                        try {
                            if (response.isSuccessful()) {
                                // it is a success
                                // first we get a JSONArray object
                                String returnMessage = response.body().string();
                                JSONArray returnData = new JSONArray(returnMessage);

                                // then from the array, we get a JSONObject
                                result = returnData.getJSONObject(0);
                            } else {
                                // it is an error or unexpected error
                                String returnMessage = response.body().string();
                                if (returnMessage != null && !returnMessage.isEmpty()) {
                                    result = new JSONObject(returnMessage);
                                } else {
                                    result = new JSONObject();
                                    result.put("errorMessage", getString(R.string.error_default_msg));
                                }
                            }
                        } catch (Exception e) {
                            result = new JSONObject();
                            try {
                                result.put("errorMessage", getString(R.string.error_default_msg));
                            }catch (Exception e2) {}
                        }

                        // wrap this in a synchronized block
                        synchronized (callResponses) {
                            callResponses.add(result);
                            // if the callresponses array is the same as the courts arrays. all the requests have been processed
                            if(callResponses.size() == courts.size()) {
                                // handle the callback of the last request
                                onSendTaskResponse(result,sentEvent);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // A request that cannot even be built still counts, so the total is reached even
                // when some courts fail early.
                JSONObject result = new JSONObject();
                try {
                    result.put("errorMessage", getString(R.string.error_default_msg));
                } catch (Exception e2) {
                }

                // wrap this in a synchronized block
                synchronized (callResponses) {
                    callResponses.add(result);
                    // if the callresponses array is the same as the courts arrays. all the requests have been processed
                    if(callResponses.size() == courts.size()) {
                        // handle the callback of the last request
                        onSendTaskResponse(result, sentEvent);
                    }

                }
            }
        }
    }

    /**
     * Builds and posts the avulso event. The date comes from mAvulsoCalendar and the times from
     * the event; the comment is read from the text field at send time. Every outcome reaches
     * onSendTaskResponse.
     */
    private void executeSendAvulsoRequest(final Event sentEvent) {
        getDialog().setCancelable(false);
        EditText obsEditText = (EditText) mAvulsoContainer.findViewById(R.id.event_edit_dialog_obs);
        String obs = obsEditText.getText() != null ? obsEditText.getText().toString() : "";

        // an activated notification container disables the notification
        View notificationView = mAvulsoContainer.findViewById(R.id.event_edit_dialog_notification_container);
        // A missing container leaves notifications on.
        boolean skipNotification = notificationView != null && notificationView.isActivated();

        this.showProgress(true);
        try {
            NetworkManager netManager;
            RequestBody formBody;
            Request request;

            JSONObject requestData = new JSONObject();
            int year, month, day;


            // send avulso requests

            // serialize the court
            year = mAvulsoCalendar.get(Calendar.YEAR);
            month = mAvulsoCalendar.get(Calendar.MONTH);
            day = mAvulsoCalendar.get(Calendar.DAY_OF_MONTH);
            JSONObject courtObj = new JSONObject();
            courtObj.put("id", mAvulsoCourt.getId());
            requestData.put("court",courtObj);

            // setup the start date
            String dateStart = String.format("%04d", year) + "-"
                    + String.format("%02d", month + 1) + "-"
                    + String.format("%02d", day);
            dateStart += "T" + sentEvent.getStartTime(); // attach the time after the date with a capital T
            requestData.put("startDate",dateStart);

            // setup the end date
            String dateEnd = "";
            if(!CommonUtils.isEndOnNextDay(sentEvent)) {
                dateEnd = String.format("%04d", year) + "-"
                        + String.format("%02d", month + 1) + "-"
                        + String.format("%02d", day);
                dateEnd += "T" + sentEvent.getEndTime(); // attach the time after the date with a capital T
            } else {
                // increment 1 day
                Calendar tempCalendar = Calendar.getInstance();
                tempCalendar.setTimeInMillis(mAvulsoCalendar.getTimeInMillis());
                tempCalendar.add(Calendar.DAY_OF_MONTH,1);
                int yearNew = tempCalendar.get(Calendar.YEAR);
                int monthNew = tempCalendar.get(Calendar.MONTH);
                int dayNew = tempCalendar.get(Calendar.DAY_OF_MONTH);

                dateEnd = String.format("%04d", yearNew) + "-"
                        + String.format("%02d", monthNew +1) + "-"
                        + String.format("%02d", dayNew);
                dateEnd += "T" + sentEvent.getEndTime(); // attach the time after the date with a capital T
            }

            requestData.put("endDate",dateEnd);


            // serialize the price, note, customers, and instructors objects
            String price = sentEvent.getPrice();
            // The price text becomes a number with a dot: R$0,00 becomes 0.00 and 123,45 becomes
            // 123.45; null or empty gives 0.00.
            if(price == null || price.isEmpty()) {
                price = "0.00";
            } else {
                price = price.replace("R$","");
                price = price.replace(",", ".");
            }
            // Customers and instructors are sent as arrays of objects that hold only their ids.
            requestData.put("customers", buildContactArray(sentEvent,true));
            requestData.put("instructors", buildContactArray(sentEvent,false));
            requestData.put("price", price);
            requestData.put("comment", obs);

            // put the barbecue maker and the status on for request data
            requestData.put("barbecueMakerAvailable", sentEvent.isBarbecueMakerAvailable());
            // Unlike the monthly and group bodies, this one carries no occurrenceType or purpose
            // fields.
            requestData.put("status", sentEvent.getStatus());

            // if it handles a sportcode
            if(sentEvent.getSelectSport() != null) {
                requestData.put("selectSport", sentEvent.getSelectSport());
            }

            netManager = NetworkManager.getInstance();
            String url = netManager.getBaseURL() + "/events";
            if(skipNotification) {
                url += "?notification=false";
            }
            formBody = RequestBody.create(NetworkManager.JSON, requestData.toString());
            request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            mSendTask = netManager.getClient().newCall(request);
            mSendTask.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("errorMessage", getString(R.string.error_default_msg));
                    }catch (Exception e2) {}

                    onSendTaskResponse(result,sentEvent);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    JSONObject result;
                    try {
                        // A non-2xx body is read as an error object. A success body must be a JSON
                        // array whose first object is the created event, and any parse failure
                        // becomes the default error.
                        if (!response.isSuccessful()) { // not 200 or 201 response
                            String returnMessage = response.body().string();
                            if (returnMessage != null && !returnMessage.isEmpty()) {
                                result = new JSONObject(returnMessage);
                            } else {
                                result = new JSONObject();
                                result.put("errorMessage", getString(R.string.error_default_msg));
                            }
                        } else {
                            // it is a success
                            // first we get a JSONArray object
                            String returnMessage = response.body().string();
                            JSONArray returnData = new JSONArray(returnMessage);

                            // then from the array, we get a JSONObject
                            result = returnData.getJSONObject(0);
                        }
                    } catch (Exception e) {
                        result = new JSONObject();
                        try {
                            result.put("errorMessage", getString(R.string.error_default_msg));
                        }catch (Exception e2) {}
                    }

                    onSendTaskResponse(result,sentEvent);

                }
            });
        } catch (Exception e) {
            // An exception while building the body, such as a JSON error, ends in the same error
            // path as a failed call.
            JSONObject result = new JSONObject();
            try {
                result.put("errorMessage", getString(R.string.error_default_msg));
            } catch (Exception e2) {
            }

            onSendTaskResponse(result,sentEvent);
        }
    }

    /**
     * Posts the monthly event like the avulso one, adding occurrence type and purpose to the body
     * and an optional due day to the URL.
     */
    private void executeSendMonthlyRequest(final Event sentEvent) {
        getDialog().setCancelable(false);
        EditText obsEditText = (EditText) mMonthlyContainer.findViewById(R.id.event_edit_dialog_obs);
        String obs = obsEditText.getText() != null ? obsEditText.getText().toString() : "";

        // an activated notification container disables the notification
        View notificationView = mMonthlyContainer.findViewById(R.id.event_edit_dialog_notification_container);
        boolean skipNotification = notificationView != null && notificationView.isActivated();

        // get a reference to the due day spinner, position 0 is the last day of the month
        Spinner dueDaySpinner = (Spinner) mMonthlyContainer.findViewById(R.id.event_edit_dialog_spinner_dueday);
        // Position 0, the last day of the month, sends no dueday parameter. Position 5 sends
        // "?dueday=5", followed by "&notification=false" when notifications are switched off.
        int dueDay = dueDaySpinner.getSelectedItemPosition();
        boolean hasDueDay = dueDay > 0;

        this.showProgress(true);
        try {
            NetworkManager netManager;
            RequestBody formBody;
            Request request;

            JSONObject requestData = new JSONObject();
            int year, month, day;


                // send mensalista requests

                // serialize the court
                year = mMonthlyCalendar.get(Calendar.YEAR);
                month = mMonthlyCalendar.get(Calendar.MONTH);
                day = mMonthlyCalendar.get(Calendar.DAY_OF_MONTH);
                JSONObject courtObj = new JSONObject();
                courtObj.put("id", mMonthlyCourt.getId());
                requestData.put("court", courtObj);

                // setup the start date
                String dateStart = String.format("%04d", year) + "-"
                        + String.format("%02d", month + 1) + "-"
                        + String.format("%02d", day);
                dateStart += "T" + sentEvent.getStartTime(); // attach the time after the date with a capital T
                requestData.put("startDate", dateStart);

                // setup the end date
                String dateEnd = "";
                if(!CommonUtils.isEndOnNextDay(sentEvent)) {
                    dateEnd = String.format("%04d", year) + "-"
                            + String.format("%02d", month + 1) + "-"
                            + String.format("%02d", day);
                    dateEnd += "T" + sentEvent.getEndTime(); // attach the time after the date with a capital T
                } else {
                    // increment 1 day
                    Calendar tempCalendar = Calendar.getInstance();
                    tempCalendar.setTimeInMillis(mMonthlyCalendar.getTimeInMillis());
                    tempCalendar.add(Calendar.DAY_OF_MONTH,1);
                    int yearNew = tempCalendar.get(Calendar.YEAR);
                    int monthNew = tempCalendar.get(Calendar.MONTH);
                    int dayNew = tempCalendar.get(Calendar.DAY_OF_MONTH);

                    dateEnd = String.format("%04d", yearNew) + "-"
                            + String.format("%02d", monthNew +1) + "-"
                            + String.format("%02d", dayNew);
                    dateEnd += "T" + sentEvent.getEndTime(); // attach the time after the date with a capital T
                }
                requestData.put("endDate", dateEnd);

                // serialize the price, note, customers, and instructors objects
                String price = sentEvent.getPrice();
                if (price == null || price.isEmpty()) {
                    price = "0.00";
                } else {
                    price = price.replace("R$", "");
                    price = price.replace(",", ".");
                }
                requestData.put("customers", buildContactArray(sentEvent, true));
                requestData.put("instructors", buildContactArray(sentEvent, false));
                requestData.put("price", price);
                requestData.put("comment", obs);

                // put the barbecue maker and the status on for request data
                requestData.put("barbecueMakerAvailable", sentEvent.isBarbecueMakerAvailable());
                requestData.put("status", sentEvent.getStatus());
                requestData.put("occurrenceType", sentEvent.getOccurrenceType());
                requestData.put("purpose", sentEvent.getPurpose());

                // if it handles a sportcode
                if(sentEvent.getSelectSport() != null) {
                    requestData.put("selectSport", sentEvent.getSelectSport());
                }

                netManager = NetworkManager.getInstance();
                String url = netManager.getBaseURL() + "/events";
                // The first query flag is joined with ? and a second one with &.
                if (hasDueDay) {
                    // a specific due day was chosen
                    url += "?dueday=" + dueDay;
                    if (skipNotification) {
                        url += "&notification=false";
                    }
                }else if(skipNotification) {
                    url += "?notification=false";
                }

                formBody = RequestBody.create(NetworkManager.JSON, requestData.toString());
                request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();

                mSendTask = netManager.getClient().newCall(request);
                mSendTask.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        JSONObject result = new JSONObject();
                        try {
                            result.put("errorMessage", getString(R.string.error_default_msg));
                        }catch (Exception e2) {}

                        onSendTaskResponse(result,sentEvent);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        JSONObject result;
                        try {
                            if (!response.isSuccessful()) { // not 200 or 201 response
                                String returnMessage = response.body().string();
                                if (returnMessage != null && !returnMessage.isEmpty()) {
                                    result = new JSONObject(returnMessage);
                                } else {
                                    result = new JSONObject();
                                    result.put("errorMessage", getString(R.string.error_default_msg));
                                }
                            } else {
                                // it is a success
                                // first we get a JSONArray object
                                String returnMessage = response.body().string();
                                JSONArray returnData = new JSONArray(returnMessage);

                                // then from the array, we get a JSONObject
                                result = returnData.getJSONObject(0);
                            }
                        } catch (Exception e) {
                            result = new JSONObject();
                            try {
                                result.put("errorMessage", getString(R.string.error_default_msg));
                            }catch (Exception e2) {}
                        }

                        onSendTaskResponse(result,sentEvent);

                    }
                });
        } catch (Exception e) {
            JSONObject result = new JSONObject();
            try {
                result.put("errorMessage", getString(R.string.error_default_msg));
            } catch (Exception e2) {
            }

            onSendTaskResponse(result,sentEvent);
        }
    }

    /**
     * Posts the group event like the avulso one, with occurrence type and purpose in the body and
     * only the notification flag in the URL.
     */
    private void executeSendGroupRequest(final Event sentEvent) {
        getDialog().setCancelable(false);
        EditText obsEditText = (EditText) mGroupContainer.findViewById(R.id.event_edit_dialog_obs);
        String obs = obsEditText.getText() != null ? obsEditText.getText().toString() : "";

        // an activated notification container disables the notification
        View notificationView = mGroupContainer.findViewById(R.id.event_edit_dialog_notification_container);
        boolean skipNotification = notificationView != null && notificationView.isActivated();

        this.showProgress(true);
        try {
            NetworkManager netManager;
            RequestBody formBody;
            Request request;

            JSONObject requestData = new JSONObject();
            int year, month, day;


            // send group requests

            // serialize the court
            year = mGroupCalendar.get(Calendar.YEAR);
            month = mGroupCalendar.get(Calendar.MONTH);
            day = mGroupCalendar.get(Calendar.DAY_OF_MONTH);
            JSONObject courtObj = new JSONObject();
            courtObj.put("id", mGroupCourt.getId());
            requestData.put("court", courtObj);

            // setup the start date
            String dateStart = String.format("%04d", year) + "-"
                    + String.format("%02d", month + 1) + "-"
                    + String.format("%02d", day);
            dateStart += "T" + sentEvent.getStartTime(); // attach the time after the date with a capital T
            requestData.put("startDate", dateStart);

            // setup the end date
            String dateEnd = "";
            if(!CommonUtils.isEndOnNextDay(sentEvent)) {
                dateEnd = String.format("%04d", year) + "-"
                        + String.format("%02d", month + 1) + "-"
                        + String.format("%02d", day);
                dateEnd += "T" + sentEvent.getEndTime(); // attach the time after the date with a capital T
            } else {
                // increment 1 day
                Calendar tempCalendar = Calendar.getInstance();
                tempCalendar.setTimeInMillis(mGroupCalendar.getTimeInMillis());
                tempCalendar.add(Calendar.DAY_OF_MONTH,1);
                int yearNew = tempCalendar.get(Calendar.YEAR);
                int monthNew = tempCalendar.get(Calendar.MONTH);
                int dayNew = tempCalendar.get(Calendar.DAY_OF_MONTH);

                dateEnd = String.format("%04d", yearNew) + "-"
                        + String.format("%02d", monthNew +1) + "-"
                        + String.format("%02d", dayNew);
                dateEnd += "T" + sentEvent.getEndTime(); // attach the time after the date with a capital T
            }
            requestData.put("endDate", dateEnd);

            // serialize the price, note, customers, and instructors objects
            String price = sentEvent.getPrice();
            if (price == null || price.isEmpty()) {
                price = "0.00";
            } else {
                price = price.replace("R$", "");
                price = price.replace(",", ".");
            }
            requestData.put("customers", buildContactArray(sentEvent, true));
            requestData.put("instructors", buildContactArray(sentEvent, false));
            requestData.put("price", price);
            requestData.put("comment", obs);

            // put the barbecue maker and the status on for request data
            requestData.put("barbecueMakerAvailable", sentEvent.isBarbecueMakerAvailable());
            requestData.put("status", sentEvent.getStatus());
            requestData.put("occurrenceType", sentEvent.getOccurrenceType());
            requestData.put("purpose", sentEvent.getPurpose());

            // if it handles a sportcode
            if(sentEvent.getSelectSport() != null) {
                requestData.put("selectSport", sentEvent.getSelectSport());
            }

            netManager = NetworkManager.getInstance();
            String url = netManager.getBaseURL() + "/events";
            if(skipNotification) {
                url += "?notification=false";
            }
            formBody = RequestBody.create(NetworkManager.JSON, requestData.toString());
            request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            mSendTask = netManager.getClient().newCall(request);
            mSendTask.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("errorMessage", getString(R.string.error_default_msg));
                    }catch (Exception e2) {}

                    onSendTaskResponse(result,sentEvent);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    JSONObject result;
                    try {
                        if (!response.isSuccessful()) { // not 200 or 201 response
                            String returnMessage = response.body().string();
                            if (returnMessage != null && !returnMessage.isEmpty()) {
                                result = new JSONObject(returnMessage);
                            } else {
                                result = new JSONObject();
                                result.put("errorMessage", getString(R.string.error_default_msg));
                            }
                        } else {
                            // it is a success
                            // first we get a JSONArray object
                            String returnMessage = response.body().string();
                            JSONArray returnData = new JSONArray(returnMessage);

                            // then from the array, we get a JSONObject
                            result = returnData.getJSONObject(0);
                        }
                    } catch (Exception e) {
                        result = new JSONObject();
                        try {
                            result.put("errorMessage", getString(R.string.error_default_msg));
                        }catch (Exception e2) {}
                    }

                    onSendTaskResponse(result,sentEvent);

                }
            });
        } catch (Exception e) {
            JSONObject result = new JSONObject();
            try {
                result.put("errorMessage", getString(R.string.error_default_msg));
            } catch (Exception e2) {
            }

            onSendTaskResponse(result,sentEvent);
        }
    }




    /**
     * On the UI thread, clears mSendTask and restores cancelling, then reads the result. An id
     * field means success: the event is tracked, a success dialog is shown, this dialog closes and
     * TAG is broadcast. Otherwise an error dialog shows the message taken from the errors array
     * through ConflictErrorHandler, or from errorMessage.
     */
    private void onSendTaskResponse(final JSONObject data, final Event sentEvent) {
        if(getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(getDialog() != null) {
                    getDialog().setCancelable(true);
                }
                String returnedID = null;
                String errorMessage = null;


                mSendTask = null;

                try {
                    returnedID  = data.getString("id");
                }catch (JSONException e) { }

                // look for errors
                try {
                    JSONArray errorArray = data.getJSONArray("errors");
                    // The whole errors array goes to ConflictErrorHandler with the sent event; a
                    // plain errorMessage field is read only when that yields no message.
                    errorMessage = ConflictErrorHandler.handleErrorResponse(sentEvent,errorArray.toString());
                } catch (JSONException e) {
                }
                if(errorMessage == null){
                    try {
                        errorMessage = data.getString("errorMessage");
                    } catch (JSONException e) {
                    }
                }

                if (returnedID != null) {
                    // record event EventCreated
                    CommonUtils.trackEvent("Event", "Event Created", getActivity());

                    // show success dialog
                    ErrorDialogFragment errorDialog = new ErrorDialogFragment();
                    Bundle args = new Bundle();
                    args.putInt("title", R.string.save_event_ok_title);
                    args.putInt("msg", R.string.save_event_ok_msg);
                    errorDialog.setArguments(args);
                    errorDialog.show(getFragmentManager(), ErrorDialogFragment.TAG);

                    // close this dialog
                    dismissAllowingStateLoss();

                    // send the broadcast
                    Intent intent = new Intent(TAG);
                    // The broadcast carries no extras, so receivers learn only that an event was
                    // created.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                } else {
                    // handle the error
                    String localErrorMessage = errorMessage;

                    // map the errors
                    if (errorMessage.contains("Single event conflict exception.")) {
                        // Known server texts map to localized messages as in the price handler,
                        // though here only the end-after-start text leads to that mapping.
                        localErrorMessage = getString(R.string.save_event_error_confict);
                    } else if (errorMessage.contains("event end should be after event start")) {
                        localErrorMessage = getString(R.string.save_event_error_end_start);
                    } else if (errorMessage.contains("sport center is not operational at this period")) {
                        localErrorMessage = getString(R.string.save_event_error_closed);
                    } else if (errorMessage.contains("Instructor conflict exception")){
                        localErrorMessage = getString(R.string.save_error_instructor_conflict);
                    }


                    // show error dialog
                    ErrorDialogFragment errorDialog = new ErrorDialogFragment();
                    Bundle args = new Bundle();
                    args.putInt("title", R.string.save_event_error_title);
                    args.putString("msgText", localErrorMessage);
                    errorDialog.setArguments(args);
                    errorDialog.show(getFragmentManager(), ErrorDialogFragment.TAG);

                    // Only the error path hides the progress; the success path closes the dialog
                    // instead.
                    showProgress(false);
                }
            }
        });
    }



    /**
     * Turns the event's customers, or its instructors when isCustomer is false, into a JSON array
     * of objects holding only an id; a contact whose id cannot be put is skipped.
     */
    private JSONArray buildContactArray(Event event,boolean isCustomer) {
        JSONArray returnArray = new JSONArray();
        if(isCustomer) {
            for(Contact curContact : event.getCustomers()) {
                try {
                    JSONObject curObj = new JSONObject();
                    curObj.put("id", curContact.getId());
                    returnArray.put(curObj);
                } catch (JSONException e) {

                }
            }
        } else {
            for(Contact curContact : event.getInstructors()) {
                try {
                    JSONObject curObj = new JSONObject();
                    curObj.put("id", curContact.getId());
                    returnArray.put(curObj);
                } catch (JSONException e) {

                }
            }
        }



    return  returnArray;
}
    /**
     * Restores cancelling when the dialog still exists and clears the pending save, so no later
     * code sees it as running.
     */
    private void onSendCancelled() {
        if(getDialog() != null) {
            getDialog().setCancelable(true);
        }
        mSendTask = null;
    }


}
