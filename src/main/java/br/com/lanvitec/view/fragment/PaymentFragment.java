/*
 * Shows a list of payments fetched from a server, with a filter panel for a name, a start and end
 * date-time and an instructor, plus a footer subtotal. Opening the panel copies the committed
 * range into temporary calendars that the date and time pickers edit. Confirming commits them
 * through updateFilterContent, which also derives the date and time query strings, then starts a
 * fetch. executeFetchRequest sends an asynchronous GET for payments, then on the callback thread
 * loads instructors synchronously. It hands the payments to onFetchResponse, which fills the list
 * and subtotal on the UI thread. mFetchTask marks a request in flight; it is cleared by
 * onFetchResponse or onFetchCancelled, and while set no new fetch starts.
 */
package br.com.lanvitec.view.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import br.com.lanvitec.R;
import br.com.lanvitec.adapter.PaymentInstructorsSpinnerAdapter;
import br.com.lanvitec.adapter.PaymentsAdapter;
import br.com.lanvitec.model.Contact;
import br.com.lanvitec.model.Payment;
import br.com.lanvitec.util.CommonUtils;
import br.com.lanvitec.util.NetworkManager;
import br.com.lanvitec.view.MainActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class PaymentFragment extends Fragment {
    public static String TAG = "PaymentFragment";

    /**
     * Host activity cast in onAttach; stays null when the host does not implement the interface,
     * and list clicks are then ignored.
     */
    private OnPaymentDetailListener mListener;
    private ListView mListView;
    /**
     * Holds the subtotal text; hidden whenever the shown list is empty.
     */
    private View mSubtotalContainer;
    private View mFilterContainer;
    private Menu mActionMenu;

    /**
     * Last list handed to setupListView; onActivityCreated reuses it when non-empty instead of
     * fetching again.
     */
    private List<Payment> mPayments;
    /**
     * Spinner source whose index 0 is always a placeholder with id -1 and an empty name; replaced
     * wholesale by the fetch callback.
     */
    private List<Contact> mInstructors;

    private String filter_name = "";
    /**
     * The committed range used to build the query, and the temporary copies the pickers edit while
     * the panel is open; the temporaries are null after Cancel.
     */
    private Calendar filter_endDate;
    private Calendar filter_startDate;
    private Calendar filter_endDate_temp;
    private Calendar filter_startDate_temp;
    /**
     * Text forms of the committed range, rebuilt by updateFilterContent: dates as year-month-day
     * with zero padding and times as 24-hour hours:minutes.
     */
    private String filter_minPaymentDate = "";
    private String filter_minPaymentTime = "";
    private String filter_receiptNumber = "";
    private String filter_maxPaymentDate = "";
    private String filter_maxPaymentTime = "";
    /**
     * -1 means no instructor; only ids above zero are added to the query.
     */
    private int filter_instructor = -1;

    /**
     * The request in flight; while non-null, runFetchTask starts nothing.
     */
    private Call mFetchTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.trackScreenView("Payments", getActivity());
        // Needed so the menu callbacks below are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_payments, container, false);
        ((MainActivity) getActivity()).setTitle(getString(R.string.fragment_pay_title));

        mSubtotalContainer = view.findViewById(R.id.toolbar_extension);

        mFilterContainer = view.findViewById(R.id.payment_filter_content);
        // Cancel drops the edited copies without touching the committed range, so the next opening
        // copies the committed values again.
        View cancel_btn = mFilterContainer.findViewById(R.id.payment_filter_cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PaymentFragment.this.filter_endDate_temp = null;
                PaymentFragment.this.filter_startDate_temp = null;
                closeKeyboard(mFilterContainer);
                PaymentFragment.this.updateFilterVisibility(false);
            }
        });
        View confirm_btn = mFilterContainer.findViewById(R.id.payment_filter_confirm_btn);
        confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null spinner selection is treated as the -1 no-instructor value.
                EditText name = (EditText)mFilterContainer.findViewById(R.id.payment_filter_name);
                String nameStr = (name.getText() != null) ? name.getText().toString() : "";
                Spinner contactSpinner = (Spinner)mFilterContainer.findViewById(R.id.payment_filter_spinner);
                Contact c = (Contact)contactSpinner.getSelectedItem();
                int instructorId = (c != null) ? c.getId() : -1;

                // Commits the edited copies by reference; they are replaced by fresh clones on the
                // next opening, so later picker edits do not leak into the committed range.
                PaymentFragment.this.updateFilterContent(nameStr, PaymentFragment.this.filter_startDate_temp, PaymentFragment.this.filter_endDate_temp, instructorId);
                PaymentFragment.this.updateFilterVisibility(false);
                // If a fetch is already running, the new filter is committed but no new request
                // starts.
                PaymentFragment.this.runFetchTask();
                closeKeyboard(mFilterContainer);
            }
        });

        // Set UI views
        setupViews();

        // Configure empty subtotal until data is loaded
        updateSubtotal(new ArrayList<Payment>());

        // filter_startDate is set by updateFilterContent, so it is null only until the first view
        // is built; a later view for the same instance gets the earlier filter back.
        if(this.filter_startDate == null) {
            // Default values for filter (last seven days)
            this.updateFilterContent("", null, null, -1);
        } else {
            // Load previous values to filter
            this.updateFilterContent(this.filter_name, this.filter_startDate, this.filter_endDate, this.filter_instructor);
        }

        return view;
    }

    /**
     * Wires the four picker buttons. Each reads the temporary calendars, which are set when the
     * panel opens; the buttons sit inside that panel, so they can be pressed only after
     * updateFilterVisibility(true).
     */
    private void setupViews() {
        View startDate_btn = mFilterContainer.findViewById(R.id.payment_filter_startDate);
        startDate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker starts at the date currently held in the temporary start.
                Calendar selectedDate = PaymentFragment.this.filter_startDate_temp;

                int year = selectedDate.get(Calendar.YEAR);
                int month = selectedDate.get(Calendar.MONTH);
                int day = selectedDate.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog.OnDateSetListener selectionListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // The picker's month is zero-based, hence the +1: day 5 of month 0
                        // displays as 05/01.
                        TextView startDate = (TextView) PaymentFragment.this.getView().findViewById(R.id.payment_filter_startDate);
                        startDate.setText(String.format("%02d", day) + "/"
                                + String.format("%02d", month + 1) + "/"
                                + String.format("%04d", year));

                        // The hour and minute are read before the calendar is replaced, so picking
                        // a date keeps the chosen time; seconds and milliseconds come from the
                        // moment of replacement.
                        int currentHours = PaymentFragment.this.filter_startDate_temp.get(Calendar.HOUR_OF_DAY);
                        int currentMinutes = PaymentFragment.this.filter_startDate_temp.get(Calendar.MINUTE);
                        PaymentFragment.this.filter_startDate_temp = Calendar.getInstance();
                        PaymentFragment.this.filter_startDate_temp.set(year, month, day, currentHours, currentMinutes);
                    }
                };

                DatePickerDialog startDatePicker = new DatePickerDialog(getActivity(),
                        selectionListener, year, month, day);
                startDatePicker.setCancelable(true);
                startDatePicker.getDatePicker().setSpinnersShown(true);
                startDatePicker.getDatePicker().setCalendarViewShown(false);
                startDatePicker.show();
            }
        });

        View endDate_btn = mFilterContainer.findViewById(R.id.payment_filter_endDate);
        endDate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar selectedDate = PaymentFragment.this.filter_endDate_temp;

                int year = selectedDate.get(Calendar.YEAR);
                int month = selectedDate.get(Calendar.MONTH);
                int day = selectedDate.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog.OnDateSetListener selectionListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        TextView endDate = (TextView) PaymentFragment.this.getView().findViewById(R.id.payment_filter_endDate);
                        endDate.setText(String.format("%02d", day) + "/"
                                + String.format("%02d", month + 1) + "/"
                                + String.format("%04d", year));

                        int currentHours = PaymentFragment.this.filter_endDate_temp.get(Calendar.HOUR_OF_DAY);
                        int currentMinutes = PaymentFragment.this.filter_endDate_temp.get(Calendar.MINUTE);
                        PaymentFragment.this.filter_endDate_temp = Calendar.getInstance();
                        PaymentFragment.this.filter_endDate_temp.set(year, month, day, currentHours, currentMinutes);
                    }
                };

                DatePickerDialog endDatePicker = new DatePickerDialog(getActivity(),
                        selectionListener, year, month, day);
                endDatePicker.setCancelable(true);
                // Stops the end date being picked before the temporary start's instant.
                endDatePicker.getDatePicker().setMinDate(PaymentFragment.this.filter_startDate_temp.getTimeInMillis());
                endDatePicker.getDatePicker().setSpinnersShown(true);
                endDatePicker.getDatePicker().setCalendarViewShown(false);
                endDatePicker.show();
            }
        });

        View startTime = mFilterContainer.findViewById(R.id.payment_filter_startTime);
        startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The time picker opens at the temporary start's hour and minute, in 24-hour mode.
                int currentHours = PaymentFragment.this.filter_startDate_temp.get(Calendar.HOUR_OF_DAY);
                int currentMinutes = PaymentFragment.this.filter_startDate_temp.get(Calendar.MINUTE);

                TimePickerDialog.OnTimeSetListener timeListener = new
                        TimePickerDialog.OnTimeSetListener(){
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfHour) {
                                TextView startTime = (TextView) PaymentFragment.this.getView().findViewById(R.id.payment_filter_startTime);
                                startTime.setText(String.format("%02d:%02d", hourOfDay, minuteOfHour));
                                // Only hour and minute change on the existing calendar; the date
                                // already picked is kept.
                                PaymentFragment.this.filter_startDate_temp.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                PaymentFragment.this.filter_startDate_temp.set(Calendar.MINUTE, minuteOfHour);
                            }
                        };


                TimePickerDialog startTimePicker = new TimePickerDialog(getActivity(),
                        timeListener, currentHours, currentMinutes, true);
                startTimePicker.setCancelable(true);
                startTimePicker.show();
            }
        });

        View endTime = mFilterContainer.findViewById(R.id.payment_filter_endTime);
        endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as the start-time picker, but acting on the temporary end.
                int currentHours = PaymentFragment.this.filter_endDate_temp.get(Calendar.HOUR_OF_DAY);
                int currentMinutes = PaymentFragment.this.filter_endDate_temp.get(Calendar.MINUTE);

                TimePickerDialog.OnTimeSetListener timeListener = new
                        TimePickerDialog.OnTimeSetListener(){
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfHour) {
                                TextView endTime = (TextView) PaymentFragment.this.getView().findViewById(R.id.payment_filter_endTime);
                                endTime.setText(String.format("%02d:%02d", hourOfDay, minuteOfHour));
                                PaymentFragment.this.filter_endDate_temp.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                PaymentFragment.this.filter_endDate_temp.set(Calendar.MINUTE, minuteOfHour);
                            }
                        };


                TimePickerDialog endTimePicker = new TimePickerDialog(getActivity(),
                        timeListener, currentHours, currentMinutes, true);
                endTimePicker.setCancelable(true);
                endTimePicker.show();
            }
        });
    }

    /**
     * Fills the spinner from mInstructors, creating a placeholder-only list when no fetch has set
     * it yet.
     */
    private void setupInstructorSpinner() {
        Spinner contactSpinner = (Spinner)mFilterContainer.findViewById(R.id.payment_filter_spinner);

        if(mInstructors == null) {
            mInstructors = new ArrayList<>();
            Contact c = new Contact();
            c.setId(-1);
            c.setName("");
            mInstructors.add(0, c);
        }
        PaymentInstructorsSpinnerAdapter instructorsAdapter = new PaymentInstructorsSpinnerAdapter(getActivity(), mInstructors);

        contactSpinner.setAdapter(instructorsAdapter);
        // A chosen instructor is reselected by id; if none matches, the spinner's default
        // selection stays.
        if(filter_instructor > 0) {
            for(int i = 0; i < mInstructors.size(); i++) {
                if(filter_instructor == mInstructors.get(i).getId()) {
                    contactSpinner.setSelection(i, false);
                    break;
                }
            }
        }else if(mInstructors.size() > 0) {
            // With no instructor chosen, index 0 is selected and filter_instructor reset to its
            // id, which is the placeholder's -1.
            contactSpinner.setSelection(0, false);
            filter_instructor = mInstructors.get(0).getId();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An empty previous result counts as no data, so a new fetch runs.
        if (mPayments != null && !mPayments.isEmpty()) {
            this.setupListView(mPayments);
        } else {
            this.runFetchTask();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener throws ClassCastException here, which
            // leaves the listener null.
            mListener = (OnPaymentDetailListener) context;
        } catch (Exception ex) {
            mListener = null;
        }
    }

    private void runFetchTask() {
        if (mFetchTask != null) {
            return;
        }

        this.executeFetchRequest();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_payment, menu);
        // The menu is kept so the account logo can be loaded into its item.
        this.mActionMenu = menu;
        this.updateAccountLogoImage();
    }

    private void updateAccountLogoImage() {
        if(this.mActionMenu == null)
            return;

        // No-op before the menu exists.
        CommonUtils.loadAccountLogoImage(this, this.mActionMenu.findItem(R.id.action_account));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if(item.getItemId() == R.id.action_filter) {
            // Reopening an already visible panel would recopy the committed range over the copies
            // being edited, so it is skipped.
            if(mFilterContainer.getVisibility() == View.VISIBLE) {
                return true;
            }
            this.updateFilterVisibility(true);

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Installs the character filter each time the panel opens, replacing any filters the name
     * field had.
     */
    private void setupFilterUI() {
        EditText name = (EditText)mFilterContainer.findViewById(R.id.payment_filter_name);
        // Only letters, digits and spaces are accepted in the name filter
        InputFilter alphaNumChars = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Empty input passes so deletions work; any other chunk is accepted or rejected
                // whole, so pasting "ab-c" inserts nothing.
                if(source.equals("") || source.toString().matches("[0-9a-zA-Z ]+")) {
                    return source;
                }

                return "";
            }
        };

        InputFilter[] filters = new InputFilter[1];
        filters[0] = alphaNumChars;

        name.setFilters(filters);
    }

    /**
     * Opening builds the spinner, shows the committed range as dd/MM/yyyy and HH:mm, fills the
     * name, then makes the copies; closing only hides the panel.
     */
    private void updateFilterVisibility(boolean visible) {
        if(visible) {
            this.setupFilterUI();
            this.setupInstructorSpinner();
            mFilterContainer.setVisibility(View.VISIBLE);

            TextView startDateText = (TextView)mFilterContainer.findViewById(R.id.payment_filter_startDate);
            TextView endDateText = (TextView)mFilterContainer.findViewById(R.id.payment_filter_endDate);
            TextView startHourText = (TextView)mFilterContainer.findViewById(R.id.payment_filter_startTime);
            TextView endHourText = (TextView)mFilterContainer.findViewById(R.id.payment_filter_endTime);

            int startYear = this.filter_startDate.get(Calendar.YEAR);
            int startMonth = this.filter_startDate.get(Calendar.MONTH);
            int startDay = this.filter_startDate.get(Calendar.DAY_OF_MONTH);
            int startHour = this.filter_startDate.get(Calendar.HOUR_OF_DAY);
            int startMin = this.filter_startDate.get(Calendar.MINUTE);

            startDateText.setText(String.format("%02d", startDay) + "/"
                    + String.format("%02d", startMonth + 1) + "/"
                    + String.format("%04d", startYear));
            startHourText.setText(String.format("%02d:%02d", startHour, startMin));

            int endYear = this.filter_endDate.get(Calendar.YEAR);
            int endMonth = this.filter_endDate.get(Calendar.MONTH);
            int endDay = this.filter_endDate.get(Calendar.DAY_OF_MONTH);
            int endHour = this.filter_endDate.get(Calendar.HOUR_OF_DAY);
            int endMin = this.filter_endDate.get(Calendar.MINUTE);

            endDateText.setText(String.format("%02d", endDay) + "/"
                    + String.format("%02d", endMonth + 1) + "/"
                    + String.format("%04d", endYear));
            endHourText.setText(String.format("%02d:%02d", endHour, endMin));

            EditText nameText = (EditText) mFilterContainer.findViewById(R.id.payment_filter_name);
            nameText.setText(this.filter_name);
            // The pickers edit copies of the committed range.
            this.filter_endDate_temp = (Calendar) this.filter_endDate.clone();
            this.filter_startDate_temp = (Calendar) this.filter_startDate.clone();
        } else {
            mFilterContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Null dates are replaced by defaults: the end by today at 23:59:00.000 and the start by seven
     * days ago at 00:00:00.000. The query strings are then derived from both. For example, a start
     * on the 5th of month index 2 at 9:05 yields a minPaymentDate ending in -03-05 and a
     * minPaymentTime of 09:05.
     */
    private void updateFilterContent(String name, Calendar startDate, Calendar endDate, int instructor) {
        this.filter_name = name;

        Calendar c = Calendar.getInstance();
        if(endDate == null) {
            c.setTime(new Date());
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 00);
            c.set(Calendar.MILLISECOND, 00);
            endDate = c;
        }
        this.filter_endDate = endDate;

        c = Calendar.getInstance();
        if(startDate == null) {
            c.setTime(new Date());
            c.add(Calendar.DATE, -7);
            c.set(Calendar.HOUR_OF_DAY, 00);
            c.set(Calendar.MINUTE, 00);
            c.set(Calendar.SECOND, 00);
            c.set(Calendar.MILLISECOND, 00);
            startDate = c;
        }
        this.filter_startDate = startDate;

        int year = this.filter_startDate.get(Calendar.YEAR);
        int month = this.filter_startDate.get(Calendar.MONTH);
        int day = this.filter_startDate.get(Calendar.DAY_OF_MONTH);
        this.filter_minPaymentDate = String.format("%04d", year) + "-"
                + String.format("%02d", month + 1) + "-"
                + String.format("%02d", day);

        year = this.filter_endDate.get(Calendar.YEAR);
        month = this.filter_endDate.get(Calendar.MONTH);
        day = this.filter_endDate.get(Calendar.DAY_OF_MONTH);
        this.filter_maxPaymentDate = String.format("%04d", year) + "-"
                + String.format("%02d", month + 1) + "-"
                + String.format("%02d", day);

        int hour = this.filter_startDate.get(Calendar.HOUR_OF_DAY);
        int minute = this.filter_startDate.get(Calendar.MINUTE);
        this.filter_minPaymentTime = String.format("%02d:%02d", hour, minute);

        hour = this.filter_endDate.get(Calendar.HOUR_OF_DAY);
        minute = this.filter_endDate.get(Calendar.MINUTE);
        this.filter_maxPaymentTime = String.format("%02d:%02d", hour, minute);

        this.filter_instructor = instructor;
    }

    /**
     * Strips every non-digit and prefixes 0 to numbers of more than nine digits that lack it.
     * Shows the result in a dialog, with a Call button when a SIM is ready.
     */
    public void showContactDialog(String phone) {
        phone = phone.trim();
        phone = phone.replaceAll("\\D+", "");
        if(!phone.startsWith("0") && phone.length() > 9) {
            phone = "0" + phone;
        }

        // Build the display form "(area) xxxx-xxxx" from the right
        String formatted = "";

        int counter = 1;
        boolean added = false;
        // Walks right to left counting digits. A dash goes before the last four digits. When the
        // fourth digit from the left is the eighth or ninth from the right, that is, 11 or 12
        // digits in all, ") " goes before it and "(" before the first. So 11 digits give the (ddd)
        // dddd-dddd shape and 12 give (ddd) ddddd-dddd; other lengths get only the dash.
        for(int i = phone.length() - 1; i >= 0; i--) {
            char ch = phone.toCharArray()[i];
            formatted = ch + formatted;
            if(counter == 4) {
                formatted = "-" + formatted;
            } else if(counter == 8 && i == 3) {
                formatted = ") " + formatted;
                added = true;
            } else if(counter == 9 && i == 3){
                formatted = ") " + formatted;
                added = true;
            } else if(added && i == 0) {
                formatted = "(" + formatted;
            }
            counter += 1;
        }

        // The dial intent uses the plain digits, not the formatted text.
        final String cleanPhone = phone;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        //telephony check
        boolean hasCall = this.isTelephonyEnabled();
        if(hasCall) {
            dialogBuilder.setPositiveButton(R.string.dialog_message_call, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    CommonUtils.trackEvent("User", "Call Contact Click - Contacts", getActivity());
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call itself.
                    intent.setData(Uri.parse("tel:" + cleanPhone));

                    startActivity(intent);
                }
            });
        }

        dialogBuilder.setNegativeButton(R.string.dialog_message_cancel, null)
                .setMessage(formatted);


        AlertDialog dialog = dialogBuilder.show();
        // The message view exists only once the dialog is shown, so centring it must follow
        // show().
        TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    private boolean isTelephonyEnabled() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        // Reports telephony only when a SIM is ready; no manager counts as no telephony.
        return telephonyManager != null && telephonyManager.getSimState()==TelephonyManager.SIM_STATE_READY;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a request still in flight and resets the list and progress state through
        // onFetchCancelled.
        if(mFetchTask != null) {
            mFetchTask.cancel();
            this.onFetchCancelled();
        }
    }

    private void closeKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the given view's window token to hide the soft keyboard.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Returns without saving the list when the view is gone. Otherwise it binds a new adapter,
     * stores the list and refreshes the subtotal.
     */
    public void setupListView(List<Payment> payments) {
        if(getView() == null) {
            return;
        }

        PaymentsAdapter paymentsAdapter = new PaymentsAdapter(getActivity(), payments);
        //Save entities as instance variable
        mPayments = payments;

        mListView = (ListView) getView().findViewById(R.id.payment_list);
        // ListView shows the empty view by itself whenever the adapter has no items.
        mListView.setEmptyView(getView().findViewById(R.id.payment_list_empty_view));
        mListView.setAdapter(paymentsAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is read at click time, so clicks map to whichever list was bound
                // last.
                PaymentsAdapter paymentAdapter = (PaymentsAdapter) mListView.getAdapter();
                Payment obj = paymentAdapter.getItem(position);

                if (mListener != null) {
                    mListener.OnPaymentClick(obj);
                }
            }
        });

        // Reload footer subtotal
        this.updateSubtotal(payments);
    }

    /**
     * Sums getValue over all payments and writes the total in Brazilian currency style. An empty
     * list hides the container, but the zero total is still written.
     */
    private void updateSubtotal(List<Payment> payments) {
        TextView subtotal = (TextView) mSubtotalContainer.findViewById(R.id.payment_total_sum);

        double sum = 0;
        int size = payments.size();
        if (size == 0) {
            mSubtotalContainer.setVisibility(View.GONE);
        } else {
            mSubtotalContainer.setVisibility(View.VISIBLE);
            for (Payment payment : payments) {
                sum += payment.getValue();
            }
        }

        // The pt/BR locale selects the real currency format, with a comma as the decimal
        // separator.
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("pt", "br"));
        String formatted = format.format(sum);

        // The text view may be absent from the container, in which case nothing is written.
        if (subtotal != null) {
            subtotal.setText(formatted);
        }
    }

    private void executeFetchRequest() {
        final NetworkManager networkManager = NetworkManager.getInstance();
        // Shows the spinner and hides both list and empty view until onFetchResponse or
        // onFetchCancelled.
        this.showProgress(true);

        String timeStamp = networkManager.getTimeStamp();
        // Builds "?name=abc&minPaymentDate=…&minPaymentTime=…&maxPaymentDate=…&maxPaymentTime=…&"
        // with the name part only when a name is set. It adds an instructor pair only for ids
        // above zero, then ends with the network manager's timestamp text.
        String urlParams = (!this.filter_name.isEmpty()) ? "?name=" + this.filter_name + "&" : "?";
        urlParams += "minPaymentDate=" + this.filter_minPaymentDate + "&";
        urlParams += "minPaymentTime=" + this.filter_minPaymentTime + "&";
        urlParams += "maxPaymentDate=" + this.filter_maxPaymentDate + "&";
        urlParams += "maxPaymentTime=" + this.filter_maxPaymentTime + "&";
        if(this.filter_instructor > 0) {
            urlParams += "instructor=" + this.filter_instructor + "&";
        }
        urlParams += timeStamp;

        Request request = new Request.Builder()
                .url(networkManager.getBaseURL() + "/payments" + urlParams)
                .get()
                .build(); // defaults to GET

        // Stored before enqueueing so that runFetchTask sees a request in flight from this point.
        mFetchTask = networkManager.getClient().newCall(request);
        mFetchTask.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure shows an empty list, unless the fragment has no activity left.
                if(getActivity() == null)
                    return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PaymentFragment.this.onFetchResponse(new ArrayList<Payment>());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A failure after the payments came in keeps them.
                List<Payment> result = new ArrayList<>();
                try {
                    if(response.isSuccessful()) {
                        Type listType = new TypeToken<ArrayList<Payment>>(){}.getType();
                        // On success the body is parsed by Gson as a JSON array of payments; a
                        // non-success status gives an empty list.
                        result = new Gson().fromJson(response.body().charStream(), listType);
                    } else {
                        result = new ArrayList<>();
                    }
                    // The payments response is closed before the second request is sent.
                    response.close();

                    String timeStamp = NetworkManager.getInstance().getTimeStamp();
                    Request request = new Request.Builder()
                            .url(NetworkManager.getInstance().getBaseURL() + "/instructors?" + timeStamp)
                            .get()
                            .build(); // defaults to GET
                    Response instructorsResponse = NetworkManager.getInstance().getClient().newCall(request).execute();

                    // Whether or not the instructor call succeeds, the list ends up with the empty
                    // id -1 entry at index 0, which setupInstructorSpinner relies on. It is built
                    // apart and then replaces mInstructors, which the UI thread reads.
                    List<Contact> instructorsList = new ArrayList<>();
                    if(instructorsResponse.isSuccessful()) {
                        Type instructorsListType = new TypeToken<ArrayList<Contact>>(){}.getType();
                        List<Contact> instructors = new Gson().fromJson(instructorsResponse.body().charStream(), instructorsListType);
                        for(Contact c: instructors) {
                            // Every fetched contact is flagged with "on" before being added after
                            // the placeholder.
                            c.setInstructor("on");
                        }

                        instructorsList.addAll(instructors);
                    }
                    instructorsResponse.close();
                    Contact emptyContact = new Contact();
                    emptyContact.setId(-1);
                    emptyContact.setName("");
                    instructorsList.add(0, emptyContact);
                    PaymentFragment.this.mInstructors = instructorsList;
                } catch (Exception e) {
                }
                // Reached on success and after any exception in the try block; onFetchResponse
                // moves the work to the UI thread.
                PaymentFragment.this.onFetchResponse(result);
            }
        });
    }

    /**
     * Clears mFetchTask before the activity check, so a later fetch can start even if this result
     * is dropped.
     */
    private void onFetchResponse(final List<Payment> data) {
        mFetchTask = null;
        if(getActivity() == null) {
            //The fragment cycle has ended
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Progress is hidden first; setupListView then binds the data, and the empty view
                // reappears if the list is empty.
                PaymentFragment.this.showProgress(false);
                PaymentFragment.this.setupListView(data);
            }
        });
    }

    /**
     * Runs on the caller's thread, from onDestroy; setupListView does nothing there if the view is
     * already gone.
     */
    private void onFetchCancelled() {
        mFetchTask = null;
        this.showProgress(false);
        this.setupListView(new ArrayList<Payment>());
    }

    /**
     * Shows either the progress view or the list, and does nothing when the view or any of the
     * three children is missing.
     */
    public void showProgress(final boolean show) {
        if(getView() != null) {
            final View progress = getView().findViewById(R.id.payment_loading_progress);
            final View listView = getView().findViewById(R.id.payment_list);
            final View emptyView = getView().findViewById(R.id.payment_list_empty_view);
            if((progress == null || listView == null || emptyView == null)) {
                return;
            }

            if (show) {
                progress.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            } else {
                progress.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Implemented by the host activity to receive the tapped payment.
     */
    public interface OnPaymentDetailListener {
        void OnPaymentClick(Payment obj);
    }
}
