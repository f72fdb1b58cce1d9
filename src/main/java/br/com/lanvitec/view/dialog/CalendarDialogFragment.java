/*
 * Shows a date picker in calendar form rather than spinners, starting at a date passed in the
 * fragment arguments, and hands the picked date straight to the hosting activity.
 */
package br.com.lanvitec.view.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class CalendarDialogFragment extends FullWidthDialog implements DatePickerDialog.OnDateSetListener {

    public static String TAG = "CalendarDialogFragment";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setCancelable(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must carry "currentDate" as epoch milliseconds; Calendar splits it into
        // year, zero-based month and day, which is the form DatePickerDialog expects.
        long currentDate = getArguments().getLong("currentDate");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentDate);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        dialog.setCancelable(true);
        dialog.getDatePicker().setSpinnersShown(false);
        dialog.getDatePicker().setCalendarViewShown(true);
        return dialog;
    }

    /**
     * The hosting activity must implement DatePickerDialog.OnDateSetListener, or this cast throws
     * ClassCastException when a date is picked.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        ((DatePickerDialog.OnDateSetListener)getActivity()).onDateSet(view, year, monthOfYear, dayOfMonth);
    }
}
