/*
 * Shows one existing event in a full-width dialog and lets the user edit it. onResume starts a
 * chain of HTTP calls that loads customers, instructors, courts and the event's payment info, plus
 * the list of occurrences for Mensalista or Escola events. Only when that chain succeeds does
 * setupViews fill the layout on the UI thread. Edits go into the dialog's own Event copy and
 * selected Calendar day; changing the start, end, day or court asks the server for a new price for
 * single events. Save buttons send PUT requests whose answers are handled on the UI thread, and
 * the three Call fields block repeated requests while one is pending.
 */
package br.com.lanvitec.view.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.lanvitec.R;
import br.com.lanvitec.adapter.CourtSpinnerAdapter;
import br.com.lanvitec.adapter.DueDaySpinnerAdapter;
import br.com.lanvitec.adapter.SportSpinnerAdapter;
import br.com.lanvitec.model.Contact;
import br.com.lanvitec.model.Court;
import br.com.lanvitec.model.Event;
import br.com.lanvitec.model.PaymentInfo;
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
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dialog is itself the DatePickerDialog listener, so the picker opened from the date field
 * reports straight to onDateSet.
 */
public class EventEditDialog extends FullWidthDialog implements DatePickerDialog.OnDateSetListener
{
    
    /**
     * Also the action of the local broadcast sent after a successful save or a delete, so
     * listeners of this action reload their events.
     */
    public static String TAG = "EventEditDialog";
	
	/**
	 * Working copy that every listener edits. Each save request is built from a further copy taken
	 * at save time, so later edits do not change a request already being built.
	 */
	private Event mEvent;
	/**
	 * Selected day. Only its year, month and day fields are read, for the date label and for the
	 * date part of the start and end sent to the server; its month is 0-based as in Calendar.
	 */
	private Calendar mCalendar;
	/**
	 * Selected court. setupCourtSpinner replaces it with the matching fetched instance, and each
	 * later spinner pick replaces it again. Its id and event length feed the price and save
	 * requests.
	 */
	private Court mCourt;
    /**
     * Payment figures from the fetch. setupViews reads them for the price, due amount and paid
     * state, so they must be set before setupViews runs.
     */
    private PaymentInfo mPaymentInfo;
    /**
     * Fetched customers and instructors in one list, sorted by name, offered to PeopleDialog.
     */
    private List<Contact> mAvailableContacts;
	/**
	 * Fetched courts; setupViews closes the dialog when this is null or empty.
	 */
	private List<Court> mAvailableCourts;
	/**
	 * Occurrences of a recurring event, sorted by start date by the fetch; stays null for other
	 * kinds.
	 */
	private List<Event> mRecurrentEvents;
    /**
     * Each Call field is non-null while its request is pending. It is cleared on the UI thread
     * when the answer is handled, and that is what makes repeated taps and repeated onResume calls
     * return early.
     */
    private Call mSendTask;
    private Call mFetchTask;
    private Call mPriceTask;
    
    /**
     * Builds the dialog with its own copies of the event, day and court, and stores the same
     * values in the arguments bundle.
     */
    public static EventEditDialog newInstance(Event event, Calendar cal, Court court)
    {
    	EventEditDialog f = new EventEditDialog();
    	f.setEvent(event, cal, court);
    	// Kept in the arguments too, for onCreate to set up a dialog that the system re-creates.
    	Bundle args = new Bundle();
    	args.putString("event", new Gson().toJson(event));
    	// The Calendar is stored as a Serializable, while Event and Court go through Gson as JSON
    	// text.
    	args.putSerializable("cal", cal);
    	args.putString("court", new Gson().toJson(court));
    	f.setArguments(args);
    	return f;
    }

    /**
     * A fragment re-created by the system through its no-argument constructor still has a null
     * mEvent here. In that case the event, day and court are rebuilt from the arguments that
     * newInstance stored; a dialog made by newInstance skips this step.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (mEvent == null)
        {
            Bundle args = getArguments();
            setEvent(new Gson().fromJson(args.getString("event"), Event.class), (Calendar) args.getSerializable("cal"),
                    new Gson().fromJson(args.getString("court"), Court.class));
        }
    }
    
    /**
     * Keeps private copies so edits made here do not touch the caller's objects. Event and Court
     * are copied through their copy constructors, and a new Calendar is made with the same
     * instant.
     */
    private void setEvent(Event event, Calendar cal, Court court)
    {
    	mEvent = new Event(event);
    	Calendar newCal = Calendar.getInstance();
    	newCal.setTimeInMillis(cal.getTimeInMillis());
    	mCalendar = newCal;
    	mCourt = new Court(court);
    }

    /**
     * Listens for the two dialogs this one opens. A PeopleDialog broadcast refreshes the
     * participant count. A DeleteEventDialog broadcast is passed on under this dialog's own TAG
     * before the dialog closes, so listeners of TAG also learn about deletions.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if (action.equalsIgnoreCase(PeopleDialog.TAG))
	    	{
	    		setupPeopleView(getView());
	    	}
	    	else if (action.equalsIgnoreCase(DeleteEventDialog.TAG))
	    	{
                Intent updateIntent = new Intent(EventEditDialog.TAG);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(updateIntent);
	    		EventEditDialog.this.dismissAllowingStateLoss();
	    	}
	    }
	};
        
	/**
	 * Registers the broadcast receiver, which onDestroy unregisters, and fills only the header.
	 * The header's background color, purpose name and icon depend on the event alone; everything
	 * that needs fetched data waits for setupViews after the fetch.
	 */
	@Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                             Bundle savedInstanceState) {        
        CommonUtils.trackScreenView("Editing Event", getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction(PeopleDialog.TAG);
        filter.addAction(DeleteEventDialog.TAG);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver,
                filter);

        View view = inflater.inflate(R.layout.event_edit_dialog, container, false);
        final View header = view.findViewById(R.id.event_edit_dialog_header_bg);
        // The header background must be a GradientDrawable in the layout, because its color is
        // changed in place.
        GradientDrawable bgShape = (GradientDrawable)header.getBackground();
        int colorIntEdit = CommonUtils.getColorForEditEventType(mEvent, getActivity());
        bgShape.setColor(colorIntEdit);

        // Generate purpose name
        String strPurpose = CommonUtils.getEventNamingFromPurposeAndOccurrence(mEvent);
        TextView purposeTarget = (TextView) view.findViewById(R.id.event_edit_type);
        purposeTarget.setText(strPurpose);

        ImageView iconTarget = (ImageView) view.findViewById(R.id.event_type_indicator);
        int imgResId = CommonUtils.getIconForEventType(mEvent, getActivity());
        iconTarget.setImageResource(imgResId);

        View btnClose = view.findViewById(R.id.event_edit_btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventEditDialog.this.dismissAllowingStateLoss();
            }
        });

        return view;
    }
    
    /**
     * Removes the window title so the layout's own header is the top of the dialog.
     */
    @Override 
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
    
    /**
     * Runs each time the dialog comes to the front. The fetch started here ends in setupViews, so
     * the content is rebuilt from server data after returning from another screen.
     */
    @Override
    public void onResume() 
    {
    	super.onResume();
    	Window window = getDialog().getWindow();
    	window.setGravity(Gravity.CENTER);
        // Keeps the keyboard closed when the dialog opens, even though the form holds text fields.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        runFetchTask();
    }
    
    /**
     * Starts a fetch only when none is pending, so a resume during a fetch does not start a second
     * chain. Once a fetch has been handled, mFetchTask is null again and the next resume fetches
     * anew.
     */
    private void runFetchTask()
    {
        if (mFetchTask != null) {
            return;
        }
        executeFetchRequest();
    }
           
    /**
     * Cancels a pending fetch and clears mFetchTask at once. When the cancelled call later reports
     * back, onFetchResponse finds mFetchTask null and drops the result instead of touching a
     * destroyed view.
     */
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);

        if (mFetchTask != null) {
            mFetchTask.cancel();
            onFetchCancelled();
        }
    }
    
    /**
     * Fills every field from mEvent, mPaymentInfo and the fetched lists, and wires all listeners.
     * It runs on the UI thread after each successful fetch, so it can run more than once on the
     * same view. The participant chips and the occurrence rows guard against duplicates by
     * clearing or checking their containers.
     */
    @SuppressWarnings("deprecation") 
    private void setupViews(View view)
    {
    	if (view == null)
    	{
    		return;
    	}

    	// Without courts the court spinner cannot be built, so the dialog closes.
    	if (mAvailableCourts == null || mAvailableCourts.size() == 0)
    	{
    		this.dismissAllowingStateLoss();
    		return;
    	}
    	
    	// Populate the court and sport spinners
    	setupCourtSpinner(mAvailableCourts, view);
    	
    	// Setup date
    	TextView date = (TextView) view.findViewById(R.id.event_edit_dialog_date);
    	// mCalendar's month is 0-based, so one is added for display: month index 0 shows as 01 and
    	// index 11 as 12.
    	int year = mCalendar.get(Calendar.YEAR);
        int month = mCalendar.get(Calendar.MONTH);
        StringBuilder dateStr = new StringBuilder();
        dateStr.append(String.format("%02d", mCalendar.get(Calendar.DAY_OF_MONTH))).append("/")
         .append(String.format("%02d", (month + 1))).append("/")
         .append(String.format("%04d", year));
        date.setText(dateStr.toString());
        date.setOnClickListener(new View.OnClickListener() 
        {	
			@Override
			public void onClick(View v) 
			{
				int year = mCalendar.get(Calendar.YEAR);
		        int month = mCalendar.get(Calendar.MONTH);
		        int day = mCalendar.get(Calendar.DAY_OF_MONTH);

			    // The picker starts on the selected day, and its result lands in onDateSet because
			    // this fragment is its listener.
			    DatePickerDialog dialog = new DatePickerDialog(getActivity(), EventEditDialog.this, year, month, day);
                dialog.setCancelable(true);
                dialog.getDatePicker().setSpinnersShown(true);
                dialog.getDatePicker().setCalendarViewShown(false);
                dialog.show();
			}
		});
        
        // Setup start time
        TextView etStart = (TextView) view.findViewById(R.id.event_edit_dialog_time_start);
        // The start time is kept as HH:MM text; the click handler below splits it on the colon to
        // seed the time picker.
        etStart.setText(mEvent.getStartTime());
        etStart.setOnClickListener(new View.OnClickListener() 
        {	
			@Override
			public void onClick(View v) 
			{
				// Get hour and minute from start time
				String startTime = mEvent.getStartTime();
				// Without a colon there is no hour or minute to seed the picker, so the click does
				// nothing.
				if (startTime != null && startTime.contains(":"))
				{
		        	// For 18:30, part 0 is 18 and part 1 is 30.
		        	String startHour = startTime.split(":")[0];
		        	String startMinute = startTime.split(":")[1];
		        	
		        	// Display a time picker dialog
		        	TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener()
					{
						@Override
						public void onTimeSet(TimePicker view,
								int hourOfDay, int minute) 
						{
				            ((TextView) getView().findViewById(R.id.event_edit_dialog_time_start)).setText(String.format("%02d:%02d", hourOfDay, minute));
				            // Date list order: year, month, day, hour, minute
				            mEvent.getStartDate().set(3, hourOfDay);
				            mEvent.getStartDate().set(4, minute);
				            // Moving the start moves the end by the court's event length, so the
				            // booked length stays the same; setEndTimeBasedOnStartTime holds the
				            // arithmetic.
				            setEndTimeBasedOnStartTime(hourOfDay, minute);

                            // calculatePrice decides whether this kind of event is priced again.
                            calculatePrice();
						}
					};
		        	// The last argument selects 24-hour mode, matching the HH:MM text.
		        	TimePickerDialog dialog = new TimePickerDialog(getActivity(), listener, Integer.valueOf(startHour), Integer.valueOf(startMinute), true);
		        	dialog.setCancelable(true);
		        	dialog.show();
				}
			}
		});
        
        // Setup end time
        TextView etEnd = (TextView) view.findViewById(R.id.event_edit_dialog_time_end);
        // End time is handled like the start time, except that picking it changes only the end.
        etEnd.setText(mEvent.getEndTime());
        etEnd.setOnClickListener(new View.OnClickListener() 
        {	
			@Override
			public void onClick(View v) 
			{
				// Get hour and minute from end time
				String endTime = mEvent.getEndTime();
				if (endTime != null && endTime.contains(":"))
				{
		        	String endHour = endTime.split(":")[0];
		        	String endMinute = endTime.split(":")[1];
		        	
		        	// Display a time picker dialog
		        	TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener()
					{
						@Override
						public void onTimeSet(TimePicker view,
								int hourOfDay, int minute) 
						{
				            ((TextView) getView().findViewById(R.id.event_edit_dialog_time_end)).setText(String.format("%02d:%02d", hourOfDay, minute));
				            // Indices 3 and 4 of the end date list hold hour and minute, as for
				            // the start date.
				            mEvent.getEndDate().set(3, hourOfDay);
				            mEvent.getEndDate().set(4, minute);
                            // A new end changes the booked period, so a price is requested again.
                            calculatePrice();
						}
					};
		        	TimePickerDialog dialog = new TimePickerDialog(getActivity(), listener, Integer.valueOf(endHour), Integer.valueOf(endMinute), true);
		        	dialog.setCancelable(true);
		        	dialog.show();
				}
			}
		});
        
        // Setup price
        final EditText priceTarget = (EditText) view.findViewById(R.id.event_edit_dialog_price);
        // Second price field, used by Mensalista and Escola events; both fields start with the
        // same text.
        final EditText priceTargetMensalista = (EditText) view.findViewById(R.id.event_edit_dialog_price_mensalista);
        priceTarget.setTypeface(etEnd.getTypeface());
        priceTargetMensalista.setTypeface(etEnd.getTypeface());
        // Converts the stored price to the comma decimal form users see. A stored 80.00 becomes
        // 80,00, an R$ prefix is removed, and a missing or empty price shows 0,00.
        String price = mEvent.getPrice();
        String priceStr = "0,00";
        if (price != null && !price.isEmpty())
        {
            if (price.contains("R$"))
            {
                priceStr = price.replace("R$", "").replace(".", ",");
            }
            else
            {
                priceStr = price.replace(".", ",");
            }

        }
        priceTarget.setText(priceStr);
        priceTargetMensalista.setText(priceStr);
        // Naming comes from the event's purpose and occurrence. Mensalista and Escola are the two
        // recurring kinds that get the extra price, due day and occurrence-date controls.
        boolean isMensalista = CommonUtils.getEventNamingFromPurposeAndOccurrence(mEvent).equalsIgnoreCase("Mensalista");
        boolean isEscolinha = CommonUtils.getEventNamingFromPurposeAndOccurrence(mEvent).equalsIgnoreCase("Escola");
        if (isMensalista || isEscolinha)
        {
            // The watcher reformats every keystroke as a cents amount; handlePriceChange does the
            // work.
            priceTargetMensalista.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    handlePriceChange(priceTargetMensalista, this, s.toString());
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void afterTextChanged(Editable s) { }
            });
            // Due day and occurrence dates are set up only for the recurring kinds.
            setupDueDaySpinner(view);
            setupRecurrentEventDates(view);
        }
        // Only Avulso events have a directly editable price. For every other kind the field is
        // greyed, disabled and takes no keyboard input.
        if (CommonUtils.getEventNamingFromPurposeAndOccurrence(mEvent).equalsIgnoreCase("Avulso"))
        {
            priceTarget.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    handlePriceChange(priceTarget, this, s.toString());
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void afterTextChanged(Editable s) { }
            });
        }
        else
        {
            priceTarget.setTextColor(Color.GRAY);
            priceTarget.setEnabled(false);
            priceTarget.setInputType(InputType.TYPE_NULL);
        }

        // Sets the participant count and the click that opens PeopleDialog.
        setupPeopleView(view);
        
        // Setup barbecue maker
        View barbecueTarget = (View) view.findViewById(R.id.event_edit_dialog_btn_barbecue);
        if (mEvent.isBarbecueMakerAvailable())
        {
        	barbecueTarget.setSelected(true);
        }
        else
        {
        	barbecueTarget.setSelected(false);
        }
        // Each click flips the view state and writes the new state into mEvent, so the view and
        // mEvent stay in step.
        barbecueTarget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				v.setSelected(!v.isSelected());
				if (v.isSelected())
				{
					mEvent.setBarbecueMakerAvailable(true);
				}
				else
				{
					mEvent.setBarbecueMakerAvailable(false);
				}
			}
		});
        
        // Setup confirmed
        View confirmedTarget = (View) view.findViewById(R.id.event_edit_dialog_btn_confirmed);
        // Only a status of confirmed, in any case, shows as selected; null and empty show
        // unselected.
        if (mEvent.getStatus() != null && !mEvent.getStatus().isEmpty() && mEvent.getStatus().equalsIgnoreCase("confirmed"))
        {
        	confirmedTarget.setSelected(true);
        }
        else
        {
        	confirmedTarget.setSelected(false);
        }
        // Toggling off writes PENDING, whatever status the event had before.
        confirmedTarget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				v.setSelected(!v.isSelected());
				if (v.isSelected())
				{
					mEvent.setStatus("CONFIRMED");
				}
				else
				{
					mEvent.setStatus("PENDING");
				}
			}
		});
        
        // Observations
        EditText targetObs = (EditText) view.findViewById(R.id.event_edit_dialog_obs);
        targetObs.setTypeface(priceTarget.getTypeface());
        // A null or empty comment clears the field. executeSendRequest reads this field's text
        // back as the comment to send.
        if (mEvent.getComment() != null && !mEvent.getComment().isEmpty())
        {
        	targetObs.setText(mEvent.getComment());
        }
        else
        {
        	targetObs.setText(null);
        }

        // Setup notifications
        View containerTarget = view.findViewById(R.id.event_edit_dialog_notification_container);
        // executeSendRequest reads the container's activated state; the checkable child only shows
        // it.
        containerTarget.setVisibility(View.VISIBLE);
        containerTarget.setClickable(true);
        containerTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Computed before the flip: an inactive container becomes active and its checkbox
                // becomes checked.
                boolean bChecked = !v.isActivated();
                v.setActivated(!v.isActivated());
                CheckableLinearLayout checkable = (CheckableLinearLayout) v.findViewById(R.id.event_edit_dialog_email_checkable);
                checkable.setChecked(bChecked);
            }
        });

        // Setup save
        final Button saveBtn = (Button) view.findViewById(R.id.event_edit_dialog_btn_save);
        // Naming may be null here, so the comparison is made only when it is present.
        boolean bInternal = false;
        if (CommonUtils.getEventNamingFromPurposeAndOccurrence(mEvent) != null)
            bInternal = CommonUtils.getEventNamingFromPurposeAndOccurrence(mEvent).equalsIgnoreCase("Interno");
        if (bInternal)      // This is an internal event: there should never be save button
        {
            saveBtn.setVisibility(View.GONE);
        }
        else
        {
            // For recurring kinds a single save sends the event as DISCRETE; the series button
            // passes true and sends RECURRENT instead.
            saveBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    attemptSave(false);
                }
            });
        }
        
        // Setup delete
        final View deleteLabelTarget = view.findViewById(R.id.event_edit_dialog_delete_popup);
        final Button deleteTarget = (Button) view.findViewById(R.id.event_edit_dialog_btn_delete);
        // For recurring kinds the delete button only toggles a popup with per-occurrence,
        // end-series and whole-series options. Other kinds open DeleteEventDialog directly, and
        // its broadcast makes the receiver close this dialog.
        deleteTarget.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
                if (isMensalista || isEscolinha) {
                    if (deleteLabelTarget.getVisibility() == View.GONE) {
                        deleteLabelTarget.setVisibility(View.VISIBLE);
                    } else {
                        deleteLabelTarget.setVisibility(View.GONE);
                    }
                } else {
                    DeleteEventDialog.newInstance(mEvent).show(getActivity().getSupportFragmentManager(), DeleteEventDialog.TAG);
                }
			}
		});

        if (isMensalista || isEscolinha)
        {
            // Retrieve end date if any and display correct text
            List<Integer> dateList = null;
            // Any missing link among the group, its recurring event and the end date leaves
            // dateList null, and the series is treated as having no end date.
            try { dateList = mEvent.getGroup().getRecurringEvent().getEndDate(); } catch (Exception e) {}
            String strEndedText = null;
            boolean bHasEndDate = false;
            if (dateList != null && dateList.size() > 0)
            {
                Calendar calEnd = Calendar.getInstance();
                calEnd.set(dateList.get(0), dateList.get(1) - 1, dateList.get(2), 0, 0);      // Months are 0 based in Java
                Calendar now = Calendar.getInstance();
                // The end counts from the start of its day, so a series whose end day is today
                // already reads as ended.
                boolean bEnded = calEnd.before(now);
                // Day and month print with two digits from the 1-based list. The year also goes
                // through %02d, which only pads, so a four-digit year prints whole.
                strEndedText = (bEnded ? "Encerrado em " : "Encerrará em ") + String.format("%02d/%02d/%02d", dateList.get(2), dateList.get(1), dateList.get(0));
                bHasEndDate = true;
            }

            view.findViewById(R.id.event_edit_dialog_delete_popup_indicator).setVisibility(View.VISIBLE);
            deleteTarget.setText(R.string.event_edit_dialog_btn_delete_or_end);
            view.findViewById(R.id.popup_single_event_option).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    DeleteEventDialog.newInstance(mEvent).show(getActivity().getSupportFragmentManager(), DeleteEventDialog.TAG);
                }
            });

            TextView popupEndTarget = (TextView) view.findViewById(R.id.popup_finish_option);
            // With an end date already set, the finish option only shows the past or future end
            // text and does nothing when clicked.
            if (bHasEndDate)
            {
                popupEndTarget.setText(strEndedText);
                popupEndTarget.setOnClickListener(null);
            }
            else
            {
                popupEndTarget.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The finish option passes two true flags and the all-events option passes
                        // one; DeleteEventDialog tells the three popup choices apart by these
                        // arguments.
                        DeleteEventDialog.newInstance(mEvent, true, true).show(getActivity().getSupportFragmentManager(), DeleteEventDialog.TAG);
                    }
                });
            }

            view.findViewById(R.id.popup_all_events_option).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    DeleteEventDialog.newInstance(mEvent, true).show(getActivity().getSupportFragmentManager(), DeleteEventDialog.TAG);
                }
            });
        }

        // Recurring kinds get two save buttons, one for this occurrence and one for the series,
        // plus an edit popup whose options change what those buttons save.
        if (isMensalista || isEscolinha)
        {
            view.findViewById(R.id.event_edit_dialog_edit_popup_indicator).setVisibility(View.VISIBLE);

            // Clearing the transformation method keeps the labels in the case they are written,
            // instead of any all-caps transformation the button style applies.
            saveBtn.setTransformationMethod(null);
            saveBtn.setText(R.string.event_edit_dialog_btn_save_single);

            final Button saveBtnMultiple = (Button) view.findViewById(R.id.event_edit_dialog_btn_save_series);
            saveBtnMultiple.setTransformationMethod(null);
            saveBtnMultiple.setVisibility(View.VISIBLE);
            saveBtnMultiple.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    attemptSaveSeries();
                }
            });

            // Setup content change popup
            view.findViewById(R.id.popup_event_option).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Swaps the read-only summary for the edit form; the save buttons keep their
                    // single and series event actions.
                    getView().findViewById(R.id.event_edit_content).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.event_content).setVisibility(View.GONE);
                }
            });

            // Setup mensalista due date popup
            view.findViewById(R.id.popup_duedate_option).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows only the due-day part of the form and replaces the listeners of both
                    // save buttons. From here on they save the due day for this month (DISCRETE)
                    // or from this month on (RECURRENT) instead of the whole event, until
                    // setupViews runs again.
                    getView().findViewById(R.id.event_edit_content).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.event_edit_content_regular).setVisibility(View.GONE);
                    View containerTarget = getView().findViewById(R.id.event_edit_mensalista_price_duedate_dialog_container);
                    containerTarget.setVisibility(View.VISIBLE);
                    containerTarget.findViewById(R.id.event_edit_dialog_dueday_container).setVisibility(View.VISIBLE);
                    containerTarget.findViewById(R.id.event_edit_dialog_price_container).setVisibility(View.GONE);
                    getView().findViewById(R.id.event_content).setVisibility(View.GONE);

                    saveBtn.setText("Salvar vencimento deste mês");      // Button label
                    saveBtn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            attemptSaveMensalistaDueDate(false);
                        }
                    });
                    saveBtnMultiple.setText("Salvar vencimento deste mês em diante");
                    saveBtnMultiple.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            attemptSaveMensalistaDueDate(true);
                        }
                    });
                }
            });

            // Setup custom mensalista price popup
            view.findViewById(R.id.popup_price_option).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Like the due date option, but shows only the price field and makes both
                    // buttons save the price through attemptSaveMensalistaPrice.
                    getView().findViewById(R.id.event_edit_content).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.event_edit_content_regular).setVisibility(View.GONE);
                    View containerTarget = getView().findViewById(R.id.event_edit_mensalista_price_duedate_dialog_container);
                    containerTarget.setVisibility(View.VISIBLE);
                    containerTarget.findViewById(R.id.event_edit_dialog_dueday_container).setVisibility(View.GONE);
                    containerTarget.findViewById(R.id.event_edit_dialog_price_container).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.event_content).setVisibility(View.GONE);

                    saveBtn.setText("Salvar preço desde mês");      // Button label
                    saveBtn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            attemptSaveMensalistaPrice(false);
                        }
                    });
                    saveBtnMultiple.setText("Salvar preço deste mês em diante");
                    saveBtnMultiple.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            attemptSaveMensalistaPrice(true);
                        }
                    });
                }
            });
        }

        // Setup edit and pay
        final View editLabelTarget = (View) view.findViewById(R.id.event_edit_dialog_edit_popup);
        final View editTarget = view.findViewById(R.id.event_edit_dialog_btn_edit);
        // The edit button toggles the edit popup for recurring kinds and opens the edit form
        // directly for every other kind.
        editTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isMensalista || isEscolinha)
                {
                    if (editLabelTarget.getVisibility() == View.GONE) {
                        editLabelTarget.setVisibility(View.VISIBLE);
                    } else {
                        editLabelTarget.setVisibility(View.GONE);
                    }
                }
                else
                {
                    getView().findViewById(R.id.event_edit_content).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.event_content).setVisibility(View.GONE);
                }
            }
        });

        Button payTarget = (Button) view.findViewById(R.id.event_edit_dialog_btn_pay);
        payTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        EventEditDialog.this.dismissAllowingStateLoss();
                    }
                };
                // The payment dialog gets its own copy of the event and the fetched payment info;
                // when it is dismissed, this dialog closes too.
                PaymentDialogFragment.newInstance(new Event(mEvent), mPaymentInfo, listener).
                        show(getActivity().getSupportFragmentManager(), PaymentDialogFragment.TAG);
            }
        });

        // Internal events: hide confirmation buttons, price, people, edit and pay
        if (mEvent.getPurpose().contains("INTERNAL"))
        {
            View targetConfirmButton = view.findViewById(R.id.event_edit_dialog_confirm_buttons_container);
            targetConfirmButton.setVisibility(View.GONE);
            View targetPriceContainer = view.findViewById(R.id.event_edit_dialog_price_container);
            targetPriceContainer.setVisibility(View.GONE);
            View targetPeopleContainer = view.findViewById(R.id.event_edit_dialog_people_container);
            targetPeopleContainer.setVisibility(View.GONE);
            editTarget.setVisibility(View.GONE);
            payTarget.setVisibility(View.GONE);
        }

        // Avulso events use their own summary block; all other kinds share the other block.
        if (CommonUtils.getEventNamingFromPurposeAndOccurrence(mEvent).equalsIgnoreCase("Avulso"))
        {
            view.findViewById(R.id.event_content_top_avulso).setVisibility(View.VISIBLE);
            view.findViewById(R.id.event_content_top_others).setVisibility(View.GONE);

            TextView temp = (TextView) view.findViewById(R.id.event_content_avulso_court_name);
            temp.setText(mEvent.getCourt().getName());

            TextView dateLabel = (TextView) view.findViewById(R.id.event_content_avulso_edate);
            dateLabel.setText(dateStr.toString());

            TextView starthour = (TextView) view.findViewById(R.id.event_content_avulso_estarthour);
            starthour.setText(mEvent.getStartTime() + "h");

            TextView endhour = (TextView) view.findViewById(R.id.event_content_avulso_eendhour);
            endhour.setText(mEvent.getEndTime() + "h");

            temp = (TextView) view.findViewById(R.id.event_content_avulso_price);
            // String.format follows the default locale, and replacing any dot gives the comma form
            // either way: 80.5 shows as R$ 80,50.
            temp.setText("R$ " + String.format("%.2f", mPaymentInfo.getFullPrice()).replace(".", ","));

            temp = (TextView) view.findViewById(R.id.event_content_avulso_dueprice);
            temp.setText("R$ " + String.format("%.2f", mPaymentInfo.getDueAmount()).replace(".", ","));

            // A due amount of exactly zero marks the event as paid. The pay button turns grey with
            // a paid label, but its click still opens the payment dialog.
            if (mPaymentInfo.getDueAmount() == 0.0) {
                payTarget.setText("$ Pago");
                payTarget.setBackgroundResource(R.drawable.btn_gray);
                payTarget.setTextColor(Color.DKGRAY);
            }
        }
        else
        {
            view.findViewById(R.id.event_content_top_others).setVisibility(View.VISIBLE);
            view.findViewById(R.id.event_content_top_avulso).setVisibility(View.GONE);

            // Internal events show a start line and a separate end line instead of one start-end
            // range on a single day.
            boolean bInternalEvent = mEvent.getPurpose().contains("INTERNAL");
            TextView temp = null;

            if (bInternalEvent)      // Different layout for internal events
            {
                view.findViewById(R.id.event_content_top_others_info).setVisibility(View.GONE);
                view.findViewById(R.id.event_content_internal_end_container).setVisibility(View.VISIBLE);
                view.findViewById(R.id.event_content_others_trace).setVisibility(View.GONE);
                view.findViewById(R.id.event_content_others_time_icon).setVisibility(View.GONE);
                view.findViewById(R.id.event_content_others_estarthour).setVisibility(View.GONE);
            }

            temp = (TextView) view.findViewById(R.id.event_content_others_court_name);
            temp.setText(mEvent.getCourt().getName());

            TextView dateLabel = (TextView) view.findViewById(R.id.event_content_others_edate);
            if (bInternalEvent)
            {
                dateLabel.setText("Início: " + dateStr.toString());
                TextView hourLabel = (TextView) view.findViewById(R.id.event_content_others_eendhour);
                hourLabel.setText(mEvent.getStartTime() + "h");

                dateLabel = (TextView) view.findViewById(R.id.event_content_others_internal_end_date);
                // Event date lists hold a 1-based month, so unlike mCalendar no one is added:
                // month 3 and day 5 print as 05/03/ followed by the year.
                int endYear = mEvent.getEndDate().get(0);
                int endMonth = mEvent.getEndDate().get(1);
                int endDay = mEvent.getEndDate().get(2);
                StringBuilder dateStrBuilder = new StringBuilder();
                dateStrBuilder.append("Fim: ").append(String.format("%02d", endDay)).append("/")
                        .append(String.format("%02d", endMonth)).append("/")
                        .append(String.format("%04d", endYear));
                dateLabel.setText(dateStrBuilder.toString());

                hourLabel = (TextView) view.findViewById(R.id.event_content_others_internal_end_hour);
                hourLabel.setText(mEvent.getEndTime() + "h");
            }
            else
            {
                dateLabel.setText(dateStr.toString());

                TextView starthour = (TextView) view.findViewById(R.id.event_content_others_estarthour);
                starthour.setText(mEvent.getStartTime() + "h");

                TextView endhour = (TextView) view.findViewById(R.id.event_content_others_eendhour);
                endhour.setText(mEvent.getEndTime() + "h");
            }

            TextView priceLabel = (TextView) view.findViewById(R.id.event_content_others_price);
            String priceString = String.format("%.2f", mPaymentInfo.getFullPrice()).replace(".", ",");
            priceLabel.setText("R$ " + priceString);
            if (isMensalista || isEscolinha)
            {
                // For recurring kinds the fetched full price replaces the event's stored price and
                // both edit fields, so a save sends the server's figure unless the user changes
                // it. Setting the watched field runs handlePriceChange, which leaves 150,00 as
                // 150,00 because 15000 cents format back to the same text.
                mEvent.setPrice(priceString);
                TextView priceMensalistaLabel = (TextView) view.findViewById(R.id.event_edit_dialog_price_mensalista);
                if (priceMensalistaLabel != null)
                {
                    priceMensalistaLabel.setText(priceString);
                }
                TextView priceEditLabel = (TextView) view.findViewById(R.id.event_edit_dialog_price);
                if (priceEditLabel != null)
                {
                    priceEditLabel.setText(priceString);
                }
            }

            temp = (TextView) view.findViewById(R.id.event_content_others_dueprice);
            temp.setText("R$ " + String.format("%.2f", mPaymentInfo.getDueAmount()).replace(".", ","));

            if (!isMensalista && !isEscolinha)
            {
                // DueDate is NOT available in this case! Hide
                view.findViewById(R.id.event_content_others_duedate_container).setVisibility(View.GONE);
            }
            else
            {
                temp = (TextView) view.findViewById(R.id.event_content_others_duedate);
                // The due day is shown only for the fixed-day-of-month type; otherwise the label
                // keeps its layout text.
                if (mEvent.getGroup() != null && mEvent.getGroup().getDueDay() != null && mEvent.getGroup().getDueDay().getType().equalsIgnoreCase("FIXED_DAY_OF_MONTH"))
                {
                    temp.setText("" + mEvent.getGroup().getDueDay().getDayOfMonth());
                }
            }

            temp = (TextView) view.findViewById(R.id.event_content_others_period);
            if (mEvent.getGroup() != null)
            {
                StringBuilder stringBuilder = new StringBuilder();
                // Group start and end lists are year, month and day, shown here as day/month/year.
                String strDate1 = stringBuilder.append(String.format("%02d", mEvent.getGroup().getStart().get(2))).append("/")
                        .append(String.format("%02d", mEvent.getGroup().getStart().get(1))).append("/")
                        .append(String.format("%04d", mEvent.getGroup().getStart().get(0))).toString();

                stringBuilder = new StringBuilder();
                String strDate2 = stringBuilder.append(String.format("%02d", mEvent.getGroup().getEnd().get(2))).append("/")
                        .append(String.format("%02d", mEvent.getGroup().getEnd().get(1))).append("/")
                        .append(String.format("%04d", mEvent.getGroup().getEnd().get(0))).toString();
                temp.setText("Período: " + strDate1 + " a " + strDate2);
            }
            else
            {
                temp.setVisibility(View.GONE);
            }

            if (mPaymentInfo.getDueAmount() == 0.0) {
                payTarget.setText("$ Pago");
                payTarget.setBackgroundResource(R.drawable.btn_gray);
                payTarget.setTextColor(Color.DKGRAY);
            }
        }

        // Users for whom payment management is hidden lose the pay button whichever branch ran
        // above.
        if (CommonUtils.isPaymentManagementHiddenForUser(CommonUtils.getCurrentAccountEmail(getActivity()), getActivity()))
        {
            payTarget.setVisibility(View.GONE);
        }

        // Add people labels
        FlowLayout targetLayout = (FlowLayout) view.findViewById(R.id.event_edit_participants_container);
        // Clearing first keeps repeated setupViews runs from stacking duplicate chips.
        targetLayout.removeAllViews();
        int participantCounter = 0;

        // Participants
        for (Contact c: mEvent.getCustomers())
        {
            insertParticipantView(view, c);
            participantCounter++;
        }

        // Instructors
        for (Contact c: mEvent.getInstructors())
        {
            insertParticipantView(view, c);
            participantCounter++;
        }

        // With no customers and no instructors the chip area is removed from the layout.
        if (participantCounter == 0)       // Hide view
        {
            targetLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Treats the typed digits as a cents amount. Commas are stripped, the number is split into
     * whole units and two cent digits, and the result is written back with the cursor at the end.
     * Typing 1 into 0,00 gives 0,001, which is 1 cent and shows 0,01; typing 5 next gives 0,015,
     * which is 15 cents and shows 0,15; clearing the field shows 0,00. The watcher is removed
     * around setText because setText would call it again. The result also becomes the event price.
     */
    private void handlePriceChange(EditText targetField, TextWatcher watcher, String s)
    {
        targetField.removeTextChangedListener(watcher);
        String cleanString = s.replaceAll(",", "");
        double parsed = cleanString.isEmpty() ? 0d : Double.parseDouble(cleanString);
        String formatted = String.format("%d,%02d", (int) (parsed / 100), (int) (parsed % 100));

        targetField.setText(formatted);
        targetField.setSelection(formatted.length());
        targetField.addTextChangedListener(watcher);
        mEvent.setPrice(formatted);
    }

    /**
     * Adds one chip to the participant flow layout. Contacts whose instructor flag is on get the
     * instructor icon and orange text. Only the part of the name before the first space is shown,
     * so a two-word name shows its first word.
     */
    private void insertParticipantView(View view, Contact c)
    {
        FlowLayout targetLayout = (FlowLayout) view.findViewById(R.id.event_edit_participants_container);
        View v = View.inflate(getActivity(), R.layout.people_dialog_participant_item, null);
        TextView target = (TextView) v.findViewById(R.id.participant_name);
        if (c.getInstructor() != null && c.getInstructor().equalsIgnoreCase("on"))
        {
            ((ImageView) v.findViewById(R.id.participant_icon)).setImageResource(R.drawable.btn_people_dialog_instructor);
            target.setTextColor(getResources().getColor(R.color.wq_orange_bg));
        }
        if (c.getName().contains(" "))
        {
            String[] parts = c.getName().split(" ");
            target.setText(parts.length > 0 ? parts[0] : c.getName());
        }
        else
            target.setText(c.getName());
        // The chip height comes from a dimension resource, while the width wraps the name.
        int customHeight = getResources().getDimensionPixelSize(R.dimen.people_participant_height);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, customHeight);
        targetLayout.addView(v, params);
    }

    /**
     * Sets the end to the start plus the court's event length in minutes, wrapping past midnight.
     * Start 10:15 with length 60 gives 11:15. Start 22:30 with length 90 gives (1350 + 90) / 60 =
     * 24, which wraps to 00, and (30 + 90) % 60 = 0, so the end is 00:00. Without a court the end
     * is left as it was.
     */
    private void setEndTimeBasedOnStartTime(int startHourOfDay, int startMinute)
    {
    	if (mCourt != null)
    	{
            int duration = mCourt.getEventLength();
            TextView etEnd = (TextView) getView().findViewById(R.id.event_edit_dialog_time_end);
            int endHour = ((startHourOfDay * 60 + startMinute + duration) / 60) % 24;
            int endMinute = (startMinute + duration) % 60;
            etEnd.setText(String.format("%02d:%02d", endHour, endMinute));
            mEvent.getEndDate().set(3, endHour);
            mEvent.getEndDate().set(4, endMinute);
    	}
    }

    /**
     * Requests a price only for single events (Avulso or no naming), only with a court selected,
     * and only when no price request is pending. Calls made while one is pending return without
     * asking again.
     */
    private void calculatePrice()
    {
        // Only single events (or events without naming) get their price recalculated
        boolean isAvulso = CommonUtils.getEventNamingFromPurposeAndOccurrence(mEvent) == null ||
               CommonUtils.getEventNamingFromPurposeAndOccurrence(mEvent).equalsIgnoreCase("Avulso");

        if (mCourt != null && isAvulso && mPriceTask == null)
        {
            executePriceRequest(mEvent);
        }
    }
    
    /**
     * Fills the court spinner, selects the fetched court whose id matches mCourt and makes that
     * fetched instance the current court, then builds the sports spinner for it. If no id matches,
     * mCourt stays the event's copy and the spinner stays on its first item.
     */
    private void setupCourtSpinner(List<Court> courts, final View rootView)
    {
    	final Spinner spinner = (Spinner) rootView.findViewById(R.id.event_edit_dialog_location_spinner);
    	spinner.setAdapter(new CourtSpinnerAdapter(getActivity(), courts, false));

    	if (mCourt != null)
    	{
        	for (int i = 0; i < courts.size(); i++)
        	{
        		if (mCourt.getId() == courts.get(i).getId())
        		{
        			mCourt = courts.get(i);
                    spinner.setSelection(i, false);
        			break;
        		}
        	}
    	}

        // The listener is attached 50 ms after the selection above is made. From then on each pick
        // switches the court, rebuilds the sports list and asks for a price.
        spinner.postDelayed(new Runnable() 
        { 
            public void run() 
            {
            	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            	{
		            @Override
		            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) 
		            {
		            	mCourt = (Court) spinner.getAdapter().getItem(position);
                        setupSportsSpinner(mCourt, rootView);
                        calculatePrice();
		            }

		            @Override
		            public void onNothingSelected(AdapterView<?> parent) 
		            {
		            }
            	});
            }
        }, 50);
        
        // Setup sports
        setupSportsSpinner(mCourt, rootView);
    }
    
    /**
     * Lists the court's sports and selects the event's sport by case-insensitive match. An event
     * without a sport gets the court's first sport written into it. A sport the court does not
     * list leaves the spinner on its first item while mEvent keeps its old value until the user
     * picks. A court without sports hides the spinner and clears the sport, so executeSendRequest
     * leaves selectSport out.
     */
    private void setupSportsSpinner(Court court, View rootView)
    {
        final Spinner spinner = (Spinner) rootView.findViewById(R.id.event_edit_dialog_sport_type);
        spinner.setAdapter(new SportSpinnerAdapter(getActivity(), court.getVarietySports(), false));

    	// Set spinner selection from the event's sport
    	List<String> fullVarietySports = court.getVarietySports();
    	if (fullVarietySports.size() > 0)
    	{
    		String varietySport = mEvent.getSelectSport();
    		if (varietySport != null)
    		{
		    	for (int i = 0; i < fullVarietySports.size(); i++)
		    	{
		    		if (varietySport.equalsIgnoreCase(fullVarietySports.get(i)))
		    		{
		    			spinner.setSelection(i, false);
		    			break;
		    		}
		    	}
    		}
	    	else
            {
                spinner.setSelection(0, false);
                mEvent.setSelectSport(court.getVarietySports().get(0));
            }

            // As with courts, the listener is attached 50 ms after the selection above.
            spinner.postDelayed(new Runnable()
            {
                public void run()
                {
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
                        {
                            mEvent.setSelectSport((String) spinner.getAdapter().getItem(position));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent)
                        {
                        }
                    });
                }
            }, 50);
            spinner.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		mEvent.setSelectSport(null);
    		spinner.setVisibility(View.GONE);
    	}
    }

    /**
     * Position 0 is the last day of the month and positions 1 to 28 are those day numbers, so a
     * position equals the day it names. attemptSaveMensalistaDueDate sends the position, and
     * executeMensalistaUpdateRequest turns 0 into 30.
     */
    private void setupDueDaySpinner(View rootView)
    {
        Spinner spinner = (Spinner) rootView.findViewById(R.id.event_edit_dialog_spinner_dueday_mensalista);
        List<String> dueDayList = new ArrayList<String>();
        dueDayList.add("Último dia do mês");
        for (int i=1; i<=28; i++)
        {
            dueDayList.add("" + i);
        }

        spinner.setAdapter(new DueDaySpinnerAdapter(getActivity(), dueDayList));
        if (mEvent.getGroup() != null && mEvent.getGroup().getDueDay() != null && mEvent.getGroup().getDueDay().getType().equalsIgnoreCase("FIXED_DAY_OF_MONTH"))
        {
            // A fixed due day of 10 selects position 10; other due-day types leave the spinner at
            // position 0.
            spinner.setSelection(mEvent.getGroup().getDueDay().getDayOfMonth());
        }
    }

    /**
     * Shows the series period and one row per pending or confirmed occurrence, in the order of
     * mRecurrentEvents, which the fetch sorted by start date.
     */
    private void setupRecurrentEventDates(View rootView)
    {
        TextView periodLabel = (TextView) rootView.findViewById(R.id.event_edit_dialog_period_container);
        if (mEvent.getGroup() != null)
        {
            StringBuilder stringBuilder = new StringBuilder();
            String strDate1 = stringBuilder.append(String.format("%02d", mEvent.getGroup().getStart().get(2))).append("/")
                    .append(String.format("%02d", mEvent.getGroup().getStart().get(1))).append("/")
                    .append(String.format("%04d", mEvent.getGroup().getStart().get(0))).toString();

            stringBuilder = new StringBuilder();
            String strDate2 = stringBuilder.append(String.format("%02d", mEvent.getGroup().getEnd().get(2))).append("/")
                    .append(String.format("%02d", mEvent.getGroup().getEnd().get(1))).append("/")
                    .append(String.format("%04d", mEvent.getGroup().getEnd().get(0))).toString();

            periodLabel.setText("Período: " + strDate1 + " a " + strDate2);
        }
        else
        {
            periodLabel.setVisibility(View.GONE);
        }

        // Recurrent event dates
        if (mRecurrentEvents == null)
        {
            return;
        }

        LinearLayout targetLayout = (LinearLayout) rootView.findViewById(R.id.event_edit_dialog_dates_container);
        LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
        int index = 0;

        // Rows are added only once; later setupViews runs find the container already filled and
        // leave it.
        if (targetLayout.getChildCount() > 0)
        {
            return;
        }

        for (Event event: mRecurrentEvents)
        {
            // Occurrences with any other status, or with none, are left out.
            if (event.getStatus() == null || !(event.getStatus().equalsIgnoreCase("pending") || event.getStatus().equalsIgnoreCase("confirmed")))
            {
                continue;
            }

            View v = inflater.inflate(R.layout.event_edit_mensalista_date_item, targetLayout, false);
            if (v != null)
            {
                TextView date = (TextView) v.findViewById(R.id.date);
                int day = event.getStartDate().get(2);
                int month = event.getStartDate().get(1);
                int year = event.getStartDate().get(0);
                // Day, month and year come from the occurrence's 1-based date list, followed by
                // its start and end times, in the form dd/mm/yyyy, 18:00 - 19:00.
                date.setText(String.format("%02d/%02d/%04d, %s - %s", day, month, year, event.getStartTime(), event.getEndTime()));

                // The whole date is compared, so only the event being edited is bolded.
                if (day == mEvent.getStartDate().get(2) && month == mEvent.getStartDate().get(1)
                        && year == mEvent.getStartDate().get(0))       // Bold if it is the event being edited
                {
                    date.setTypeface(null, Typeface.BOLD);
                }

                targetLayout.addView(v, index);
                index++;
            }
        }
    }

	/**
	 * Called by the date picker with a 0-based month, so index 2 shows as 03. mCalendar is
	 * replaced by the start of the picked day, which the price and save requests use as their date
	 * part, and then a new price is requested.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
	{
        TextView date = (TextView) getView().findViewById(R.id.event_edit_dialog_date);
        StringBuilder dateStr = new StringBuilder();
        dateStr.append(String.format("%02d", dayOfMonth)).append("/")
         .append(String.format("%02d", (monthOfYear + 1))).append("/")
         .append(String.format("%04d", year));
        date.setText(dateStr.toString());

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth, 0, 0);
	    mCalendar = calendar;

        calculatePrice();
	}
    
    /**
     * Counts customers plus instructors, treating a missing list as empty: 1 gives "1
     * participante", 3 gives "3 participantes", and 0 leaves the layout's text. This runs again
     * each time PeopleDialog broadcasts.
     */
    private void setupPeopleView(View rootView)
    {
        TextView target = (TextView) rootView.findViewById(R.id.event_edit_dialog_people);
    	int n = 0;
    	if (mEvent.getCustomers() != null)
    	{
    		n = mEvent.getCustomers().size();
    	}
    	if (mEvent.getInstructors() != null)
    	{
    		n += mEvent.getInstructors().size();
    	}
        if (n > 0)
        {
        	String peopleStr = n + " participante";
        	target.setText(n > 1 ? peopleStr+ "s" : peopleStr);
        }
        
        target.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                TextView tv = (TextView) v;
                // Clears the error that attemptSave sets when there are no participants.
                if (tv.getError() != null) 
                {
                    tv.setError(null);
                }

                // PeopleDialog receives mEvent and the fetched contacts.
                PeopleDialog dialog = PeopleDialog.newInstance(mEvent, mAvailableContacts);
                dialog.setCancelable(true);
                dialog.show(getActivity().getSupportFragmentManager(), PeopleDialog.TAG);
            }
        });
    }
    
    /**
     * Runs the fetch chain. The customers call is enqueued; from its callback, already off the UI
     * thread, the instructors, courts, payment-info and, for recurring kinds, occurrence calls run
     * one after another with execute. Results stay in local variables and reach the fields only
     * after every needed part has arrived, and onFetchResponse then moves to the UI thread.
     */
    private void executeFetchRequest()
    {
        NetworkManager webClient = NetworkManager.getInstance();
        // The form stays hidden behind the progress indicator until onFetchResponse shows it or
        // closes the dialog.
        showProgress(true);
        String ts = NetworkManager.getInstance().getTimeStamp();
        Request request = new Request.Builder().url(webClient.getBaseURL() + "/customers?" + ts).get().build();
        mFetchTask = webClient.getClient().newCall(request);
        mFetchTask.enqueue(new Callback() 
        {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed first call clears the lists; onFetchResponse(false) shows the error and
                // closes the dialog unless the fetch was cancelled.
                mAvailableCourts = null;
                mAvailableContacts = null;
                onFetchResponse(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                List<Contact> allData = null;
                List<Court> courts = null;
                PaymentInfo paymentInfo = null;
                List<Event> recurrentEvents = null;
                boolean bSuccess = false;

                // Fetch customers
                if (response.isSuccessful()) {
                    // Gson needs the TypeToken to know the list's element type.
                    Type listType = new TypeToken<ArrayList<Contact>>() {
                    }.getType();
                    // A customers body that fails to parse counts as no customers instead of
                    // failing the fetch.
                    try {
                        allData = new Gson().fromJson(response.body().charStream(), listType);
                    } catch (Exception e) {
                        allData = new ArrayList<>();
                    }
                    for (Contact c : allData) {
                        // Customers are flagged off and instructors on, so the two stay apart once
                        // merged into one list.
                        c.setInstructor("off");
                    }

                    // A network or parse failure after the customers stops the chain where it
                    // got: bSuccess tells whether the payment info came in.
                    try {
                        // Fetch instructors
                        String ts = NetworkManager.getInstance().getTimeStamp();
                        Request request = new Request.Builder().url(NetworkManager.getInstance().getBaseURL() + "/instructors?" + ts).get().build();
                        response.close();
                        // Each later call blocks this background thread until it answers; a failed
                        // instructors or courts call stops the chain with bSuccess still false.
                        response = NetworkManager.getInstance().getClient().newCall(request).execute();
                        if (response.isSuccessful()) {
                            List<Contact> instructors = new Gson().fromJson(response.body().charStream(), listType);
                            for (Contact c : instructors) {
                                c.setInstructor("on");
                            }
                            allData.addAll(instructors);

                            // Load court list, to determine court resources
                            ts = NetworkManager.getInstance().getTimeStamp();
                            request = new Request.Builder().url(NetworkManager.getInstance().getBaseURL() + "/courts?" + ts).get().build();
                            response.close();
                            response = NetworkManager.getInstance().getClient().newCall(request).execute();
                            if (response.isSuccessful()) {
                                listType = new TypeToken<ArrayList<Court>>() {
                                }.getType();
                                courts = new Gson().fromJson(response.body().charStream(), listType);

                                // Retrieve payment info if this is not an internal event
                                if (mEvent.getPurpose().contains("INTERNAL"))
                                {
                                    paymentInfo = new PaymentInfo();
                                    paymentInfo.setAlreadyPaidAmount(0.0);
                                    paymentInfo.setDueAmount(0.0);
                                    paymentInfo.setFullPrice(0.0);
                                    paymentInfo.setReceipts(new ArrayList<>());
                                    bSuccess = true;
                                }
                                else
                                {
                                    ts = NetworkManager.getInstance().getTimeStamp();
                                    String path = String.format("/events/%d/payment-info", mEvent.getId());
                                    request = new Request.Builder().url(NetworkManager.getInstance().getBaseURL() + path + "?" + ts).get().build();
                                    response.close();
                                    response = NetworkManager.getInstance().getClient().newCall(request).execute();

                                    // Payment info is the last required part. bSuccess turns true
                                    // here even if the occurrence call below fails or returns
                                    // nothing.
                                    if (response.isSuccessful()) {
                                        listType = new TypeToken<PaymentInfo>() {
                                        }.getType();
                                        paymentInfo = new Gson().fromJson(response.body().charStream(), listType);
                                        bSuccess = true;

                                        // Retrieve recurrent events info
                                        if (CommonUtils.getEventNamingFromPurposeAndOccurrence(mEvent).equalsIgnoreCase("Mensalista") ||
                                                CommonUtils.getEventNamingFromPurposeAndOccurrence(mEvent).equalsIgnoreCase("Escola")) {
                                            // A null result leaves the dialog without occurrence
                                            // rows but does not fail the fetch.
                                            recurrentEvents = getMensalistaEventRecurrenceInfo(mEvent);
                                            if (recurrentEvents != null) {
                                                Collections.sort(recurrentEvents, new Comparator<Event>() {
                                                    @Override
                                                    public int compare(final Event object1, final Event object2) {
                                                        // Sorts by year, then month, then day of month.
                                                        List<Integer> a = object1.getStartDate(), b = object2.getStartDate();
                                                        // Weights the year difference by 10000 and the month
                                                        // difference by 100, so a year gap outweighs any
                                                        // month or day gap. Year Y+1, month 1, day 1 against
                                                        // year Y, month 12, day 31 gives 10000 - 1100 - 30 =
                                                        // 8870, which is positive, so the later year sorts
                                                        // after.
                                                        return (a.get(0) - b.get(0)) * 10000 + (a.get(1) - b.get(1)) * 100
                                                                + (a.get(2) - b.get(2));     // Date order
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                // Each response is closed once read, the last one here.
                response.close();

                if (!bSuccess)       // Fetch failed: empty lists make the dialog report the error
                {
                    allData = new ArrayList<>();
                    courts = new ArrayList<>();
                } else {
                    // Order contacts
                    Collections.sort(allData, new Comparator<Contact>() {
                        @Override
                        public int compare(final Contact object1, final Contact object2) {
                            return String.CASE_INSENSITIVE_ORDER.compare(object1.getName(), object2.getName());
                        }
                    });
                }
                // Success also needs at least one contact and one court, so a fetch with no
                // customers and no instructors ends in the error toast as well.
                if (allData.size() > 0 && courts.size() > 0) {
                    mAvailableCourts = courts;
                    mAvailableContacts = allData;
                    mPaymentInfo = paymentInfo;
                    mRecurrentEvents = recurrentEvents;
                    onFetchResponse(true);
                } else {
                    mAvailableCourts = null;
                    mAvailableContacts = null;
                    mPaymentInfo = null;
                    mRecurrentEvents = null;
                    onFetchResponse(false);
                }
            }
        });
    }

    /**
     * Blocking call made on the fetch thread: a body-less PUT to the event's update-duedate path
     * with the group's fixed due day, or 30 when the due day is not a fixed day of month, and the
     * DISCRETE occurrence type. The JSON array answer is parsed as the series' events. A
     * non-success answer returns null, and try-with-resources closes the response either way.
     */
    private List<Event> getMensalistaEventRecurrenceInfo(Event event) throws IOException
    {
        String eventEditRecurrenceUrl = NetworkManager.getInstance().getBaseURL() + "/events/" + event.getId();
        eventEditRecurrenceUrl += ("/update-duedate?dueday=" + (mEvent.getGroup().getDueDay() != null && mEvent.getGroup().getDueDay().getType().equalsIgnoreCase("FIXED_DAY_OF_MONTH")
                ? mEvent.getGroup().getDueDay().getDayOfMonth() : 30));
        eventEditRecurrenceUrl += "&occurrencetype=DISCRETE";

        Request req = new Request.Builder().
                url(eventEditRecurrenceUrl).
                put(RequestBody.create(null, "")).
                build();
        try (Response response = NetworkManager.getInstance().getClient().newCall(req).execute())
        {
            if (response.isSuccessful())
            {
                Type listType = new TypeToken<ArrayList<Event>>(){}.getType();
                return new Gson().fromJson(response.body().charStream(), listType);
            }
        }
        return null;
    }

    /**
     * Drops the result when the fetch was cancelled, because onDestroy cleared mFetchTask, or when
     * the fragment is detached. Otherwise, on the UI thread, it clears mFetchTask and then either
     * shows the form and runs setupViews or toasts the default error and closes the dialog.
     */
    private void onFetchResponse(final boolean success)
    {
    	if (mFetchTask == null || getActivity() == null)
    	{
    		return;
    	}
    	
    	getActivity().runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
            	mFetchTask = null;
            	if (success)
            	{
                    showProgress(false);
                    setupViews(getView());
            	}
            	else
            	{
    				Toast.makeText(getActivity(), getString(R.string.error_default_msg), Toast.LENGTH_LONG).show();
                    EventEditDialog.this.dismissAllowingStateLoss();
            	}
            }
        });
    }

    /**
     * Clearing the field is what makes a late callback from the cancelled call return early in
     * onFetchResponse.
     */
    private void onFetchCancelled()
    {
    	mFetchTask = null;
    }

    /**
     * Swaps the form for the loading indicator and back. The form becomes INVISIBLE rather than
     * GONE, so it keeps its space and the dialog does not change size while loading. Does nothing
     * before the view exists.
     */
    public void showProgress(boolean show) 
    {
        if (getView() == null)
        {
        	return;
        }
        
        final View progress = getView().findViewById(R.id.event_edit_loading_progress);
        final View container = getView().findViewById(R.id.event_edit_container);
        if (progress == null || container == null)
        {
        	return;
        }
        
        if (show) 
        {
        	progress.setVisibility(View.VISIBLE);
        	container.setVisibility(View.INVISIBLE);
        } 
        else 
        {
        	progress.setVisibility(View.GONE);
        	container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves only the due day. The spinner position is sent as the day, and position 0, the last
     * day of the month, is sent as 30 by executeMensalistaUpdateRequest. true applies it from this
     * month on (RECURRENT) and false only to this occurrence (DISCRETE). Returns at once while
     * another save is pending.
     */
    public void attemptSaveMensalistaDueDate(final boolean bFollowingMonths)
    {
        if (mSendTask != null) 
        {
            return;
        }

        Spinner spinner = (Spinner) getView().findViewById(R.id.event_edit_dialog_spinner_dueday_mensalista);
        int dueDay = spinner.getSelectedItemPosition();

        // Hide keyboard
        hideInputMethod();

        if (bFollowingMonths)
        {
            mEvent.setOccurrenceType("RECURRENT");
        }
        else
        {
            mEvent.setOccurrenceType("DISCRETE");
        }

        executeMensalistaUpdateRequest(new Event(mEvent), null, dueDay);
    }

    /**
     * Reads the recurring price field and turns 150,00 into 150.00 for the URL. Exactly 0.00 is
     * rejected with an error on the field; any other text is sent as it stands.
     */
    public void attemptSaveMensalistaPrice(final boolean bFollowingMonths)
    {
        if (mSendTask != null)
        {
            return;
        }

        hideInputMethod();
        EditText comp = (EditText) getView().findViewById(R.id.event_edit_dialog_price_mensalista);
        comp.setError(null);
        String priceStr = comp.getText().toString();
        if (priceStr != null && !priceStr.isEmpty())
        {
            priceStr = priceStr.replace("R$", "");
            priceStr = priceStr.replace(",", ".");
        }
        boolean bFoundError = false;
        if (priceStr.equalsIgnoreCase("0.00"))
        {
            comp.setError("Por favor, informe o preço");
            bFoundError = true;
        }
        if (bFoundError)
        {
            comp.requestFocus();
            return;
        }

        if (bFollowingMonths)
        {
            mEvent.setOccurrenceType("RECURRENT");
        }
        else
        {
            mEvent.setOccurrenceType("DISCRETE");
        }

        // The occurrence type is set on mEvent before the copy is made, so the copy carries it
        // into the URL.
        executeMensalistaUpdateRequest(new Event(mEvent), priceStr, -1);
    }

    /**
     * Series save for recurring kinds: the same as attemptSave, but marking the event RECURRENT.
     */
    public void attemptSaveSeries()
    {
        attemptSave(true);
    }

    /**
     * Checks and sends the whole event. Events whose purpose is not internal need at least one
     * customer or instructor; otherwise the error goes on the people field and nothing is sent.
     * For Mensalista and Escola the flag picks RECURRENT or DISCRETE, while other kinds keep their
     * occurrence type.
     */
    public void attemptSave(final boolean bRecurrentEvents)
    {
        if (mSendTask != null) 
        {
            return;
        }

        // Hide keyboard
        hideInputMethod();
        
        boolean bFoundError = false;
        View focusView = null;
        TextView peopleTarget = (TextView) getView().findViewById(R.id.event_edit_dialog_people);
        peopleTarget.setError(null);
        if (!mEvent.getPurpose().contains("INTERNAL"))      // Internal events have no participant check
        {
            if (mEvent.getCustomers().size() + mEvent.getInstructors().size() < 1)
            {
                focusView = peopleTarget;
                peopleTarget.setError(getString(R.string.people_min_participants));
                focusView.requestFocus();
                bFoundError = true;
            }
        }

        // Naming is read again here because the flags in setupViews are local to that method.
        boolean isMensalista = CommonUtils.getEventNamingFromPurposeAndOccurrence(mEvent).equalsIgnoreCase("Mensalista");
        boolean isEscolinha = CommonUtils.getEventNamingFromPurposeAndOccurrence(mEvent).equalsIgnoreCase("Escola");

        if (isMensalista || isEscolinha)
        {
            if (bRecurrentEvents)
            {
                mEvent.setOccurrenceType("RECURRENT");
            }
            else
            {
                mEvent.setOccurrenceType("DISCRETE");
            }
        }

        if (!bFoundError) 
        {
            if (mSendTask == null) 
            {
                // The request is built from a copy of mEvent taken now.
                executeSendRequest(new Event(mEvent));
            }
        }
    }

    /**
     * Clears focus from the dialog's focused view and closes the soft keyboard for its window;
     * with no focused view nothing happens.
     */
    public void hideInputMethod()
    {
        View focus = getDialog().getCurrentFocus();
        if (focus != null)
        {
            focus.clearFocus();
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Asks the court's period-price endpoint for the price of the current start and end. The
     * dialog is made non-cancelable and the progress is shown until onGetPriceResponse restores
     * both. The query has the form start=YYYY-MM-DDTHH:MM&end=YYYY-MM-DDTHH:MM, with dates from
     * mCalendar: month index 2, day 9, start 22:00 and end 23:00 give
     * start=…-03-09T22:00&end=…-03-09T23:00.
     */
    private void executePriceRequest(final Event sentEvent)
    {
        getDialog().setCancelable(false);
        showProgress(true);
        try
        {
            // Base date from the selected day, without time
            int year = mCalendar.get(Calendar.YEAR);
            int month = mCalendar.get(Calendar.MONTH);
            int day = mCalendar.get(Calendar.DAY_OF_MONTH);

            // Start date and time
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("start=");
            stringBuilder.append(String.format("%04d", year)).append("-").append(String.format("%02d", (month + 1))).append("-")
                    .append(String.format("%02d", day)).append("T");
            stringBuilder.append(sentEvent.getStartTime());
            String s1 = stringBuilder.toString();

            // End date and time
            stringBuilder = new StringBuilder();
            stringBuilder.append("&end=");
            // When CommonUtils.isEndOnNextDay reports an end on the following day, the end date is
            // the selected day plus one, with Calendar handling month and year rollover: day 31 of
            // month index 11 becomes day 1 of month index 0 in the next year.
            if (!CommonUtils.isEndOnNextDay(sentEvent))
            {
                stringBuilder.append(String.format("%04d", year)).append("-").append(String.format("%02d", (month + 1))).append("-")
                        .append(String.format("%02d", day)).append("T");
            }
            else
            {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(mCalendar.getTimeInMillis());
                cal.add(Calendar.DAY_OF_MONTH, 1);
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DAY_OF_MONTH);

                stringBuilder.append(String.format("%04d", year)).append("-").append(String.format("%02d", (month + 1))).append("-")
                        .append(String.format("%02d", day)).append("T");
            }
            stringBuilder.append(sentEvent.getEndTime());
            String s2 = stringBuilder.toString();

            NetworkManager webClient = NetworkManager.getInstance();
            Request request = new Request.Builder()
                    .url(webClient.getBaseURL() + "/courts/" + mCourt.getId() + "/period-price?"
                     + s1 + s2).get().build();
            mPriceTask = webClient.getClient().newCall(request);
            mPriceTask.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure is turned into the same JSON shape as a server error, so
                    // onGetPriceResponse handles both the same way.
                    JSONObject jObj  = new JSONObject();
                    try {
                        jObj.put("errorMessage", getString(R.string.error_default_msg));
                    } catch (Exception exc) {
                    }
                    EventEditDialog.this.onGetPriceResponse(jObj);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    JSONObject jObj = null;
                    try {
                        if (response.isSuccessful()) {
                            String body = response.body().string();
                            jObj = new JSONObject(body);
                        } else {
                            // Error bodies are parsed as JSON so their errors array can be shown;
                            // an empty or unparseable body falls back to the default message.
                            String body = response.body().string();
                            if (body != null && !body.isEmpty()) {
                                jObj = new JSONObject(body);
                            } else {
                                jObj = new JSONObject();
                                jObj.put("errorMessage", getString(R.string.error_default_msg));
                            }
                        }
                    } catch (Exception e) {
                        jObj = new JSONObject();
                        try {
                            jObj.put("errorMessage", getString(R.string.error_default_msg));
                        } catch (Exception e1) {
                        }
                    }

                    EventEditDialog.this.onGetPriceResponse(jObj);
                }
            });
        }
        catch (Exception e)
        {
            // Any exception while building the request goes to the same handler, which unlocks the
            // dialog again.
            JSONObject jObj  = new JSONObject();
            try
            {
                jObj.put("errorMessage", getString(R.string.error_default_msg));
            }
            catch (Exception e1)
            {
            }
            onGetPriceResponse(jObj);
        }
    }


    /**
     * On the UI thread it re-enables cancelling and clears mPriceTask so the next change can be
     * priced. A price of zero or more is shown with a comma, 80.5 as 80,50, and stored as the
     * event price. Otherwise the price resets to 0,00 and an error dialog shows the first entry of
     * errors, or else errorMessage, with known server messages replaced by localized texts.
     */
    private void onGetPriceResponse(final JSONObject data)
    {
        if (getActivity() == null)
        {
            return;
        }

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (getDialog() != null)
                {
                    getDialog().setCancelable(true);
                }
                mPriceTask = null;
                // -1 marks that no price was read, since a valid price is zero or more.
                double price = -1.0;
                String strError = null;

                try
                {
                    price = data.getDouble("price");
                }
                catch (JSONException e)
                {
                }

                try
                {
                    JSONArray jArray = data.getJSONArray("errors");
                    if (jArray.length() > 0)
                    {
                        JSONObject error = (JSONObject) jArray.get(0);
                        strError = error.getString("message");
                    }
                }
                catch (JSONException e)
                {
                }

                if (strError == null)
                {
                    try
                    {
                        strError = data.getString("errorMessage");
                    }
                    catch (JSONException e)
                    {
                    }
                }
                // The result goes into the single-event price field, the only kind that
                // calculatePrice requests for.
                TextView priceTarget = (TextView) getView().findViewById(R.id.event_edit_dialog_price);
                if (price >= 0.0)
                {
                    String priceStr = String.format("%.2f", price).replace(".", ",");
                    priceTarget.setText(priceStr);
                    mEvent.setPrice(priceStr);
                    showProgress(false);
                }
                else
                {
                    priceTarget.setText("0,00");
                    mEvent.setPrice("0,00");
                    String msgText = strError;
                    // Matching is by substring of the server text; unmatched messages are shown as
                    // received.
                    if (strError.contains("Single event conflict exception."))
                    {
                        msgText = getString(R.string.save_event_error_confict);
                    }
                    else if (strError.contains("event end should be after event start") || (strError.contains("should be before")))
                    {
                        msgText = getString(R.string.save_event_error_end_start);
                    }
                    else if (strError.contains("sport center is not operational at this period"))
                    {
                        msgText = getString(R.string.save_event_error_closed);
                    }
                    else if (strError.contains("Instructor conflict exception"))
                    {
                        msgText = getString(R.string.save_error_instructor_conflict);
                    }

                    ErrorDialogFragment dialog = new ErrorDialogFragment();
                    Bundle args = new Bundle();
                    args.putInt("title", R.string.update_event_error_title);
                    args.putString("msgText", msgText);
                    dialog.setArguments(args);
                    dialog.show(getFragmentManager(), ErrorDialogFragment.TAG);
                    showProgress(false);
                }
            }
        });
    }

    /**
     * Sends a body-less PUT to the event's update-price or update-duedate path with the new value
     * and the occurrence type in the query. A price of 150.00 with RECURRENT appends
     * /update-price?price=150.00&occurrencetype=RECURRENT. The price path wins whenever a price is
     * given, as attemptSaveMensalistaPrice passes -1 for the day. The answer goes to
     * onSendTaskResponse, just like a full save.
     */
    private void executeMensalistaUpdateRequest(final Event sentEvent, final String sNewPrice, final int iDueDay)
    {
        getDialog().setCancelable(false);
        showProgress(true);
        try
        {
            String strUrl = NetworkManager.getInstance().getBaseURL() + "/events/" + sentEvent.getId();
            if (sNewPrice != null)
            {
                strUrl += ("/update-price?price=" + sNewPrice);
            }
            else if (iDueDay >= 0)
            {
                // Position 0, the last day of the month, is sent as 30; positions 1 to 28 are sent
                // unchanged.
                strUrl += ("/update-duedate?dueday=" + (iDueDay == 0 ? 30 : iDueDay));
            }

            strUrl += ("&occurrencetype=" + sentEvent.getOccurrenceType());

            Request request = new Request.Builder()
                    .url(strUrl)
                    .put(RequestBody.create(null, ""))
                    .build();

            NetworkManager webClient = NetworkManager.getInstance();
            mSendTask = webClient.getClient().newCall(request);
            mSendTask.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    JSONObject jObj = new JSONObject();
                    try {
                        jObj.put("errorMessage", getString(R.string.error_default_msg));
                    } catch (Exception ex) {
                    }
                    onSendTaskResponse(jObj, sentEvent);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    JSONObject jObj = null;
                    try {
                        if (response.isSuccessful()) {
                            String body = response.body().string();
                            // A success body may be a JSON array, whose first object is used, or a
                            // single object; onSendTaskResponse looks for an id in it.
                            if (body.startsWith("[")) {
                                JSONArray jArray = null;
                                jArray = new JSONArray(body);
                                jObj = jArray.getJSONObject(0);
                            } else {
                                jObj = new JSONObject(body);
                            }
                        } else {
                            String body = response.body().string();
                            if (body != null && !body.isEmpty()) {
                                jObj = new JSONObject(body);
                            } else {
                                jObj = new JSONObject();
                                jObj.put("errorMessage", getString(R.string.error_default_msg));
                            }
                        }
                    } catch (Exception e) {
                        jObj = new JSONObject();
                        try {
                            jObj.put("errorMessage", getString(R.string.error_default_msg));
                        } catch (Exception e1) {
                        }
                    }

                    onSendTaskResponse(jObj, sentEvent);
                }
            });
        }
        catch (Exception e)
        {
            JSONObject jObj  = new JSONObject();
            try
            {
                jObj.put("errorMessage", getString(R.string.error_default_msg));
            }
            catch (Exception e1)
            {
            }
            onSendTaskResponse(jObj, sentEvent);
        }
    }

    /**
     * Builds the JSON body of a full event update and PUTs it to the event's path. The comment
     * comes from the notes field. Start and end join mCalendar's date with the HH:MM times, and
     * the end moves to the next day when CommonUtils.isEndOnNextDay says so. Customers and
     * instructors are sent as arrays of ids.
     */
    private void executeSendRequest(final Event sentEvent)
    {
        getDialog().setCancelable(false);
        EditText notesField = (EditText) getView().findViewById(R.id.event_edit_dialog_obs);
        String comment = notesField.getText() != null ? notesField.getText().toString() : "";
        View notificationView = (View) getView().findViewById(R.id.event_edit_dialog_notification_container);
        // The notification container's activated state decides the query parameter added to the
        // URL below.
        boolean bNotification = notificationView != null && notificationView.isActivated();
        showProgress(true);
        try 
        {
            JSONObject jObjSend = new JSONObject();

        	// Base date from the selected day, without time
            int year = mCalendar.get(Calendar.YEAR);
            int month = mCalendar.get(Calendar.MONTH);
            int day = mCalendar.get(Calendar.DAY_OF_MONTH);

            // Court
            JSONObject court = new JSONObject();
            court.put("id", mCourt.getId());
            jObjSend.put("court", court);

            // Start date
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(String.format("%04d", year)).append("-").append(String.format("%02d", (month + 1))).append("-")
                    .append(String.format("%02d", day)).append("T");
            stringBuilder.append(sentEvent.getStartTime());
            String startDateStr = stringBuilder.toString();
            jObjSend.put("startDate", startDateStr);

            // End date
            stringBuilder = new StringBuilder();
            if (!CommonUtils.isEndOnNextDay(sentEvent))
            {
                stringBuilder.append(String.format("%04d", year)).append("-").append(String.format("%02d", (month + 1))).append("-")
                        .append(String.format("%02d", day)).append("T");
            }
            else
            {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(mCalendar.getTimeInMillis());
                cal.add(Calendar.DAY_OF_MONTH, 1);
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DAY_OF_MONTH);

                stringBuilder.append(String.format("%04d", year)).append("-").append(String.format("%02d", (month + 1))).append("-")
                        .append(String.format("%02d", day)).append("T");
            }
            stringBuilder.append(sentEvent.getEndTime());
            String endDateStr = stringBuilder.toString();
            jObjSend.put("endDate", endDateStr);

            // Price
            String price = sentEvent.getPrice();
            // Prices are kept with a comma for display and sent with a dot, so 120,50 becomes
            // 120.50; a missing or empty price is sent as 0.00.
            if (price != null && !price.isEmpty())
            {
                price = price.replace("R$", "");
                price = price.replace(",", ".");
            }
            else
            {
                price = "0.00";
            }
            jObjSend.put("customers", buildContactArray(sentEvent, true));
            jObjSend.put("instructors", buildContactArray(sentEvent, false));
            jObjSend.put("price", price);
            jObjSend.put("comment", comment);
            jObjSend.put("barbecueMakerAvailable", sentEvent.isBarbecueMakerAvailable());
            jObjSend.put("status", sentEvent.getStatus());

            // occurrenceType and selectSport are left out of the body when they are null.
            if (sentEvent.getOccurrenceType() != null)
            {
                jObjSend.put("occurrenceType", sentEvent.getOccurrenceType());
            }
            if (sentEvent.getSelectSport() != null)
            {
                jObjSend.put("selectSport", sentEvent.getSelectSport());
            }

            NetworkManager webClient = NetworkManager.getInstance();
            String strUrl = NetworkManager.getInstance().getBaseURL() + "/events/" + sentEvent.getId();
            if (bNotification)
            {
                strUrl += "?notification=false";
            }

            RequestBody body = RequestBody.create(NetworkManager.JSON, jObjSend.toString());
            Request request = new Request.Builder()
                .url(strUrl)
                .put(body)
                .build();
            // Stored so attemptSave and the recurring saves return early until onSendTaskResponse
            // clears it.
            mSendTask = webClient.getClient().newCall(request);
            mSendTask.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    JSONObject jObj  = new JSONObject();
                    try {
                        jObj.put("errorMessage", getString(R.string.error_default_msg));
                    } catch (Exception ex) {
                    }
                    onSendTaskResponse(jObj, sentEvent);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    JSONObject jObj  = null;
                    try
                    {
                        if (response.isSuccessful())
                        {
                            String body = response.body().string();
                            if (body.startsWith("[")) {
                                JSONArray jArray = null;
                                jArray = new JSONArray(body);
                                jObj = jArray.getJSONObject(0);
                            } else {
                                jObj = new JSONObject(body);
                            }
                        }
                        else
                        {
                            String body = response.body().string();
                            if (body != null && !body.isEmpty())
                            {
                                jObj = new JSONObject(body);
                            }
                            else
                            {
                                jObj = new JSONObject();
                                jObj.put("errorMessage", getString(R.string.error_default_msg));
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        jObj  = new JSONObject();
                        try
                        {
                            jObj.put("errorMessage", getString(R.string.error_default_msg));
                        }
                        catch (Exception e1)
                        {
                        }
                    }

                    onSendTaskResponse(jObj, sentEvent);
                }
            });
        } 
        catch (Exception e) 
        {
            // Any exception while building the body goes through the same response handler, which
            // unlocks the dialog and hides the progress.
            JSONObject jObj  = new JSONObject();
            try 
            {
                jObj.put("errorMessage", getString(R.string.error_default_msg));
            }
            catch (Exception e1) 
            {
            }
            onSendTaskResponse(jObj, sentEvent);
        }
    }

    /**
     * Handles every save path on the UI thread. It re-enables cancelling and clears mSendTask,
     * then treats an id in the answer as success. On success it shows the update-ok dialog, closes
     * this one and broadcasts TAG so listeners reload. Otherwise the error text comes from
     * ConflictErrorHandler for an errors array, or else from errorMessage, and known server
     * messages are replaced by localized texts before the error dialog shows.
     */
    private void onSendTaskResponse(final JSONObject data, final Event sentEvent)
    {
        if (getActivity() == null)
    	{
    		return;
    	}
    	
        getActivity().runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
            	if (getDialog() != null)
            	{
            		getDialog().setCancelable(true);
            	}
	    		mSendTask = null;
	    		String id = null;
	    		String strError = null;
                
	    		try
	    		{
	    			id = data.getString("id");
	    		}
	    		catch (JSONException e) {
	    	    }

                try
                {
                    JSONArray jArray = data.getJSONArray("errors");
                    // ConflictErrorHandler turns the errors array, together with the sent event,
                    // into the text to show.
                    strError = ConflictErrorHandler.handleErrorResponse(sentEvent, jArray.toString());
                }
                catch (JSONException e)
                {
                }

                if (strError == null)
                {
                    try 
                    {
                        strError = data.getString("errorMessage");
                    } catch (JSONException e) {
                    }
                }
                
	    		if (id != null)
	    		{
	    			CommonUtils.trackEvent("Event", "Event Edited", getActivity());
		    	    ErrorDialogFragment dialog = new ErrorDialogFragment();
		    	    Bundle args = new Bundle();
		    	    args.putInt("title", R.string.update_event_ok_title);
		    	    args.putInt("msg", R.string.update_event_ok_msg);
		    	    dialog.setArguments(args);
		    	    dialog.show(getFragmentManager(), ErrorDialogFragment.TAG);
		    	    // The ok dialog is shown through the manager this fragment belongs to, not as
		    	    // a child, so dismissing this dialog right after leaves it on screen.
		    	    EventEditDialog.this.dismissAllowingStateLoss();
                    
                    Intent intent = new Intent(EventEditDialog.TAG);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	    		}
	    		else
	    		{
	    			String msgText = strError;
	    			if (strError.contains("Single event conflict exception."))
	    			{
	    				msgText = getString(R.string.save_event_error_confict);
	    			}
                    else if (strError.contains("event end should be after event start"))
                    {
                        msgText = getString(R.string.save_event_error_end_start);
                    }
                    else if (strError.contains("sport center is not operational at this period"))
                    {
                        msgText = getString(R.string.save_event_error_closed);
                    }
                    else if (strError.contains("Instructor conflict exception"))
                    {
                        msgText = getString(R.string.save_error_instructor_conflict);
                    }
	    			
	                ErrorDialogFragment dialog = new ErrorDialogFragment();
	                Bundle args = new Bundle();
	                args.putInt("title", R.string.update_event_error_title);
	                args.putString("msgText", msgText);
	                dialog.setArguments(args);
	                dialog.show(getFragmentManager(), ErrorDialogFragment.TAG);
                    // The progress is hidden so the form can be corrected and saved again;
                    // mSendTask has already been cleared above.
                    showProgress(false);
	    		}
            }
        });
    }
        
    /**
     * Turns the event's customers (true) or instructors (false) into an array of objects that hold
     * only the contact id, the shape executeSendRequest sends. A contact whose id cannot be put is
     * left out.
     */
    private JSONArray buildContactArray(Event event, boolean bCustomer)
    {
    	JSONArray array = new JSONArray();
    	if (bCustomer)
    	{
	    	for (Contact contact: event.getCustomers())
	    	{
	    		try 
	    		{
	    			JSONObject c = new JSONObject();
	    			c.put("id", contact.getId());
					array.put(c);
				} 
	    		catch (JSONException e) 
	    		{
				} 
	    	}
    	}
    	else
    	{
	    	for (Contact contact: event.getInstructors())
	    	{
	    		try 
	    		{
	    			JSONObject c = new JSONObject();
	    			c.put("id", contact.getId());
					array.put(c);
				} 
	    		catch (JSONException e) 
	    		{
				} 
	    	}
    	}
    	
    	return array;
    }

    private void onSendCancelled() 
    {
    	if (getDialog() != null)
    	{
    		getDialog().setCancelable(true);
    	}
    	mSendTask = null;
    }

}
