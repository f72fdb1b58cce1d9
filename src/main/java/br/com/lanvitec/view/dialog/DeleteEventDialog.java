/*
 * Confirms and sends one of three actions, chosen by two flags set at creation: removing a single
 * event, removing every event in its group, or ending the event from a chosen end date.
 * newInstance fills the fields, onCreate restores them after re-creation, and setupViews wires the
 * layout, title and buttons for the active mode. attemptDelete checks the reason, and
 * executeDeleteRequest sends an HTTP DELETE through OkHttp. The callback hops to the UI thread,
 * and onFetchResponse shows the outcome in an ErrorDialogFragment. deleteEventTask is the shared
 * guard that keeps at most one request in flight.
 */
package br.com.lanvitec.view.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.lanvitec.R;
import br.com.lanvitec.model.Event;
import br.com.lanvitec.util.CommonUtils;
import br.com.lanvitec.util.NetworkManager;
import br.com.lanvitec.view.CheckableLinearLayout;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class DeleteEventDialog extends FullWidthDialog implements DatePickerDialog.OnDateSetListener {
    public static String TAG = "DeleteEventDialog";

    /**
     * The event being acted on. Its purpose picks the layout and reason handling, and its id forms
     * the request path.
     */
    private Event mEvent;
    /**
     * Only used in finish mode. It holds the chosen end date: setupViews seeds it from the event
     * start date, onDateSet replaces it, and it is saved with the dialog state.
     */
    private Calendar mCalendar;
    private boolean mDeleteAllEvents = false;
    private boolean mFinishEvents = false;
    private EditText mReason;
    /**
     * Non-null while a request is in flight. attemptDelete returns early while it is set, and
     * onFetchResponse and onFetchCancelled clear it.
     */
    private Call deleteEventTask;

    /**
     * Android re-creates fragments through this no-argument constructor, so the fields then come
     * back through onCreate's saved state instead of newInstance.
     */
    public DeleteEventDialog() {}

    public static DeleteEventDialog newInstance(Event event) {
        DeleteEventDialog dialogInstance = new DeleteEventDialog();
        dialogInstance.setEvent(event);
        return dialogInstance;
    }

    public static DeleteEventDialog newInstance(Event event, boolean deleteAllEvents) {
        DeleteEventDialog dialogInstance = new DeleteEventDialog();
        dialogInstance.setEvent(event);
        dialogInstance.setDeleteAllEvents(deleteAllEvents);
        return dialogInstance;
    }

    /**
     * Flags left out by the shorter overloads stay false. In the views and result messages
     * mFinishEvents wins over mDeleteAllEvents, but the request adds parameters for both if both
     * are true.
     */
    public static DeleteEventDialog newInstance(Event event, boolean deleteAllEvents, boolean finishEvents) {
        DeleteEventDialog dialogInstance = new DeleteEventDialog();
        dialogInstance.setEvent(event);
        dialogInstance.setDeleteAllEvents(deleteAllEvents);
        dialogInstance.setFinishEvents(finishEvents);
        return dialogInstance;
    }

    /**
     * The dialog keeps a new Event built from the argument, not the caller's object.
     */
    private void setEvent(Event event) { this.mEvent = new Event(event); }
    private void setDeleteAllEvents(boolean deleteAllEvents) { this.mDeleteAllEvents = deleteAllEvents; }
    private void setFinishEvents(boolean finishEvents) { this.mFinishEvents = finishEvents; }

    /**
     * The event, modes and chosen date are saved with the dialog, so a dialog that the system
     * re-creates has them back.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh dialog, so the fields keep what newInstance set. On
        // re-creation the event comes back by round-tripping through Gson JSON.
        if (savedInstanceState != null) {
            mEvent = new Gson().fromJson(savedInstanceState.getString("event"), Event.class);
            mCalendar = (Calendar) savedInstanceState.getSerializable("calendar");
            mDeleteAllEvents = savedInstanceState.getBoolean("deleteAllEvents");
            mFinishEvents = savedInstanceState.getBoolean("finishEvents");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("event", new Gson().toJson(mEvent));
        outState.putSerializable("calendar", mCalendar);
        outState.putBoolean("deleteAllEvents", mDeleteAllEvents);
        outState.putBoolean("finishEvents", mFinishEvents);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        CommonUtils.trackScreenView("Deleting Event", getActivity());
        View root;
        // getPurpose must be non-null here. INTERNAL events, compared case-insensitively, get
        // their own layout and need no typed reason.
        if (mEvent.getPurpose().equalsIgnoreCase("INTERNAL")) {
            root = inflater.inflate(R.layout.delete_internal_event_dialog, container, false);
        } else {
            root = inflater.inflate(R.layout.delete_event_dialog, container, false);
        }
        setupViews(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // request a window without the title
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the dialog's content is set, so this runs as
        // soon as the dialog exists.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.CENTER);
        // Non-internal events need a typed reason, so the keyboard is kept visible for them.
        if (!this.mEvent.getPurpose().equalsIgnoreCase("INTERNAL"))
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // region Setup Views Methods
    private void setupViews(View root) {
        if (root != null) {
            TextView title = (TextView) root.findViewById(R.id.delete_event_title);
            if (mFinishEvents) {
                title.setText("Encerrar " + CommonUtils.getEventNamingFromPurposeAndOccurrence(mEvent));

                TextView tv = (TextView) root.findViewById(R.id.delete_event_dialog_txt);
                // The start date is read by index: 0 is the year, 1 the month counted from 1
                // (hence month - 1 below, for Calendar's zero-based month), and 2 the day.
                int day = mEvent.getStartDate().get(2);
                int month = mEvent.getStartDate().get(1);
                int year = mEvent.getStartDate().get(0);

                Calendar cal = Calendar.getInstance();
                cal.set(year, month - 1, day, 0, 0);
                mCalendar = cal;

                // Zero-padded day/month/year: day 5 and month 3 give "05/03/" followed by the
                // four-digit year. The same text is shown in the date field.
                String dateStr = String.format("%02d/%02d/%04d", day, month, year);
                String weekDay = "";
                try {
                    // The string is parsed back to get the weekday name in Brazilian Portuguese,
                    // then capitalised with ", " appended. If parsing fails, weekDay stays empty
                    // and the message starts with the time alone.
                    SimpleDateFormat sdfInput = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));
                    Date date = sdfInput.parse(dateStr);
                    SimpleDateFormat sdfOutput = new SimpleDateFormat("EEEE", new Locale("pt", "BR")); // Day of the week, spelled out in full.
                    weekDay = sdfOutput.format(date);
                    weekDay = weekDay.substring(0,1).toUpperCase() + weekDay.substring(1) + ", ";
                } catch (Exception ex) {
                    // this shouldn't happen
                }
                String starts = weekDay + mEvent.getStartTime() + "h";
                tv.setText("O horário mensal " + starts + " será ENCERRADO a partir da data seguinte ao último jogo.");

                root.findViewById(R.id.event_delete_dialog_date_container).setVisibility(View.VISIBLE);
                TextView textView = ((TextView) root.findViewById(R.id.event_delete_dialog_date));
                textView.setText(dateStr);

                // Tapping the date opens a spinner-style picker at mCalendar's current value. The
                // picked date comes back through this fragment's onDateSet.
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int year, month, day;
                        year = mCalendar.get(Calendar.YEAR);
                        month = mCalendar.get(Calendar.MONTH);
                        day = mCalendar.get(Calendar.DAY_OF_MONTH);


                        DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                                DeleteEventDialog.this,
                                year, month, day);
                        dialog.setCancelable(true);
                        dialog.getDatePicker().setSpinnersShown(true);
                        dialog.getDatePicker().setCalendarViewShown(false);
                        dialog.show();
                    }
                });
            } else if (mDeleteAllEvents) {
                title.setText(R.string.delete_all_events_title);
                TextView tv = (TextView) root.findViewById(R.id.delete_event_dialog_txt);
                tv.setText(R.string.delete_all_events_motivo);
                root.findViewById(R.id.delete_all_events_dialog_txt).setVisibility(View.VISIBLE);
            }
            // tint the title container with the event type color
            View titleContainer = root.findViewById(R.id.delete_event_title_container);
            // The cast assumes the title container's background is a GradientDrawable shape. Its
            // fill colour comes from the event.
            GradientDrawable gradientTitleView = (GradientDrawable) titleContainer.getBackground();
            gradientTitleView.setColor(CommonUtils.getColorForEditEventType(this.mEvent, getActivity()));

            // setup reason field text
            mReason = root.findViewById(R.id.delete_event_dialog_reason);
            // Reuses the title's typeface so the reason text matches it.
            mReason.setTypeface(title.getTypeface());
            // submit the deletion when the keyboard action is pressed on the reason field
            mReason.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                    // The keyboard action only submits when it comes from the reason field.
                    // Returning true consumes it.
                    if (v.getId() == R.id.delete_event_dialog_reason) {
                        attemptDelete();
                        return true;
                    }
                    return false;
                }
            });
            View closeBtn = root.findViewById(R.id.delete_event_btn_close);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismissAllowingStateLoss avoids the exception a plain dismiss throws after
                    // the activity has saved its state.
                    dismissAllowingStateLoss();
                }
            });

            View cancelBtn = root.findViewById(R.id.delete_event_dialog_btn_cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                }
            });


            View deleteBtn = root.findViewById(R.id.delete_event_dialog_btn_delete);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attemptDelete();
                }
            });

            View emailNotificationContainer = root.findViewById(R.id.event_delete_dialog_notification_container);
            // A reserved event has a purpose containing RENT and an occurrence type containing
            // DISCRETE, each null-checked. The notification toggle is offered only for
            // single-event removal of reserved, Mensalista or Escola events, and is hidden
            // otherwise.
            boolean eventReserved = mEvent.getPurpose() != null && mEvent.getPurpose().contains("RENT") && mEvent.getOccurrenceType() != null && mEvent.getOccurrenceType().contains("DISCRETE");
            boolean eventIsMensalista = CommonUtils.getEventNamingFromPurposeAndOccurrence(mEvent).equalsIgnoreCase("Mensalista");
            boolean eventIsEscola = CommonUtils.getEventNamingFromPurposeAndOccurrence(mEvent).equalsIgnoreCase("Escola");
            if (!mDeleteAllEvents && (eventReserved || eventIsMensalista || eventIsEscola)) {
                emailNotificationContainer.setClickable(true);
                emailNotificationContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The activated state is what executeDeleteRequest reads. The checkable
                        // child only mirrors it on screen.
                        boolean newActivatedState = !view.isActivated();
                        view.setActivated(!view.isActivated());
                        ((CheckableLinearLayout)view.findViewById(R.id.event_delete_dialog_email_checkable)).setChecked(newActivatedState);
                    }
                });
            } else {
                if (emailNotificationContainer != null)
                    emailNotificationContainer.setVisibility(View.GONE);
            }
        }
    }
    // endregion

    // region Delete Event Methods
    public void attemptDelete() {
        // A second tap or keyboard action while a request is pending is ignored.
        if (deleteEventTask != null) {
            return;
        }
        hideInputMethod();

        String reason;
        boolean cancel = false;
        View focusView = null;

        // Internal events skip validation and use a fixed reason. Others must have non-empty text,
        // or the field shows an error.
        if (mEvent.getPurpose().equalsIgnoreCase("INTERNAL")) {
            reason = "Evento Interno";
        } else {
            // Reset errors.
            mReason.setError(null);
            reason = mReason.getText().toString();

            // A cancellation reason is required.
            if (TextUtils.isEmpty(reason)) {
                mReason.setError(getString(R.string.delete_event_reason_error));
                focusView = mReason;
                cancel = true;
            }
        }

        // On a validation error, focus goes to the reason field and nothing is sent.
        if (cancel) {
            // There was an error; don't attempt delete and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and send the delete request
            showProgress(true);
            executeDeleteRequest(mEvent);
        }

    }

    public void hideInputMethod() {
        // Only the focused view's keyboard is hidden. If nothing in the dialog has focus, this
        // does nothing.
        View view = getDialog().getCurrentFocus();
        if (view != null) {
            view.clearFocus();

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Swaps the form for the spinner and makes the dialog non-cancelable so Back cannot close it
     * mid-request. Nothing happens unless all four views exist in the inflated layout.
     */
    public void showProgress(boolean show) {
        if (getView() != null) {

            View progressBar = getView().findViewById(R.id.delete_event_loading_progress);
            View content = getView().findViewById(R.id.delete_event_content);
            View closeBtn = getView().findViewById(R.id.delete_event_btn_close);
            View titleContainer = getView().findViewById(R.id.delete_event_title_container);

            if(progressBar != null && content != null && closeBtn != null && titleContainer != null ) {
                if (show) {
                    getDialog().setCancelable(false);
                    progressBar.setVisibility(View.VISIBLE);
                    content.setVisibility(View.INVISIBLE);
                    titleContainer.setVisibility(View.INVISIBLE);
                    closeBtn.setVisibility(View.GONE);
                } else {
                    getDialog().setCancelable(true);
                    progressBar.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);
                    titleContainer.setVisibility(View.VISIBLE);
                    closeBtn.setVisibility(View.VISIBLE);
                }
            }

        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pending call is cancelled when the view goes. onFailure then sees isCanceled and
        // skips its UI work, and onFetchCancelled resets the guard.
        if(deleteEventTask!= null){
            deleteEventTask.cancel();
            onFetchCancelled();
        }
    }

    private void executeDeleteRequest(Event event) {
        NetworkManager manager = NetworkManager.getInstance();
        showProgress(true);

        // Build the query parameters of the delete request.
        String reason = URLEncoder.encode(mReason.getText().toString());
        if (mEvent.getPurpose().equalsIgnoreCase("INTERNAL"))
            reason = "Evento Interno";

        // Forms base URL + "/events/" + id + "?cancellationReason=" + reason, and later options
        // are appended with "&".
        String urlString = manager.getBaseURL() + "/events/" + event.getId() + "?cancellationReason=" + reason;
        if (getView() != null) {
            View emailNotificationContainer = getView().findViewById(R.id.event_delete_dialog_notification_container);
            if (emailNotificationContainer != null) {
                // An activated container means the user ticked the box, which asks the server to
                // skip notification.
                if (emailNotificationContainer.isActivated())
                    urlString += "&notification=false";
            }
        }

        // GROUP makes the operation cover every event in the group.
        if (mDeleteAllEvents)
            urlString += "&eventTypeOperation=GROUP";

        if (mFinishEvents) {
            // This adds one day to mCalendar itself, so endDate is the day after the chosen date.
            // Day 31 of a 31-day month sends day 1 of the next month.
            mCalendar.add(Calendar.DATE, 1);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String dateStr = sdf.format(mCalendar.getTime());
            urlString += "&endDate=" + dateStr;
        }

        Request request = new Request.Builder()
                .url(urlString)
                .delete()
                .build();

        // The call is stored before enqueue so the attemptDelete guard covers the whole round
        // trip.
        deleteEventTask = manager.getClient().newCall(request);

        deleteEventTask.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back on a background thread. Work hops to the UI thread and is
                // skipped once the fragment has no activity, or when onDestroyView cancelled the
                // call.
                if (getActivity() != null && !call.isCanceled()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onFetchResponse(getString(R.string.error_default_msg));
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Only the status is used, and it stays readable after close.
                response.close();
                // If the fragment has no activity, the result is dropped and deleteEventTask is
                // left as it was.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (response.isSuccessful()) {
                                onFetchResponse(null);
                            } else {
                                onFetchResponse(getString(R.string.error_default_msg));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * A null result means success; any text is the error message to show. The guard is cleared
     * first so a new attempt is possible.
     */
    private void onFetchResponse(String result) {
        if (getDialog() != null)
            getDialog().setCancelable(true);
        deleteEventTask = null;
        if (result == null) {
            CommonUtils.trackEvent("Event", "Event Deleted", getActivity());
            ErrorDialogFragment errorFragment = new ErrorDialogFragment();
            Bundle args = new Bundle();
            // Finish mode wins over group mode when picking the success texts, the same order used
            // in setupViews.
            if (mFinishEvents) {
                args.putInt("title", R.string.finish_all_events_ok_title);
                args.putInt("msg", R.string.finish_all_events_ok_msg);
            } else if (mDeleteAllEvents) {
                args.putInt("title", R.string.delete_all_events_ok_title);
                args.putInt("msg", R.string.delete_all_events_ok_msg);
            } else {
                args.putInt("title", R.string.delete_event_ok_title);
                args.putInt("msg", R.string.delete_event_ok_msg);
            }
            errorFragment.setArguments(args);
            // ErrorDialogFragment.show commits allowing state loss, so this does not throw after
            // the activity has saved its state.
            errorFragment.show(getFragmentManager(), ErrorDialogFragment.TAG);

            //Broadcast to let others know it finished
            this.dismissAllowingStateLoss();
            // After dismissing, a local broadcast with action TAG tells registered receivers that
            // the removal succeeded. Failures send no broadcast.
            Intent i = new Intent(TAG);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
        } else {
            // Without a "msg" id, ErrorDialogFragment falls back to this "msgText" string as the
            // message.
            ErrorDialogFragment fragment = new ErrorDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", R.string.delete_event_error_title);
            args.putString("msgText", result);
            fragment.setArguments(args);
            fragment.show(getFragmentManager(), ErrorDialogFragment.TAG);
            this.dismissAllowingStateLoss();
        }
    }

    /**
     * Used when the request is cancelled: the dialog becomes cancelable again and the guard is
     * cleared, with no result shown.
     */
    protected void onFetchCancelled() {
        if (getDialog() != null)
            getDialog().setCancelable(true);
        deleteEventTask = null;
    }
    // endregion


    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Just update the date, and move from there.
        TextView textView = (TextView) getView().findViewById(R.id.event_delete_dialog_date);
        // monthOfYear is zero-based, so it is shifted by one for display in the same dd/MM/yyyy
        // form as setupViews. mCalendar is replaced with the picked day at midnight.
        textView.setText(String.format("%02d", dayOfMonth) + "/" + String.format("%02d", monthOfYear+1) + "/" + String.format("%04d", year));

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth, 0, 0);
        mCalendar= calendar;
    }
}
