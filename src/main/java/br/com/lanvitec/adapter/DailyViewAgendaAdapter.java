/*
 * Feeds a list a single DailyCalendarView that draws one day's agenda, and converts between scroll
 * offset and hour of day. The first entry of the working hours is divided by 3600, so it is taken
 * as seconds from midnight and gives the hour at the top of the view. Agenda data, current court
 * and click listener are pushed into the view on each bind.
 */
package br.com.lanvitec.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import br.com.lanvitec.R;
import br.com.lanvitec.model.Court;
import br.com.lanvitec.model.Event;
import br.com.lanvitec.view.DailyCalendarView;

import java.util.List;

public class DailyViewAgendaAdapter extends BaseAdapter {

	/**
	 * Implemented by the caller and handed to the calendar view on every bind.
	 */
	public static interface OnEventClickListener {
		void onNewEventClick(float hour);

		void onEventClick(Event event);
	}

	private Context mContext;
	private Court mCurrentCourt;
	private List<Object> mOriginalDataWithHeaders;
	private List<Integer> mWorkingHours;
	private int mCurrentDayOfMonth;
	private OnEventClickListener listener;

	public DailyViewAgendaAdapter(Context context, List<Object> agendaData, OnEventClickListener listener,
			Court currentCourt, List<Integer> workingHours, int currentDay) {
		mContext = context;

		mOriginalDataWithHeaders = agendaData;
		mCurrentCourt = currentCourt;
		this.listener = listener;

		mWorkingHours = workingHours;
		mCurrentDayOfMonth = currentDay;

	}

	/**
	 * Rebinding through notifyDataSetChanged makes getView push the new court into the existing
	 * view.
	 */
	public void setCurrentCourt(Court quadra) {
		this.mCurrentCourt = quadra;
		notifyDataSetChanged();

	}

	public int getVisibleViewportStartHour(int scrollY, Context context) {
		// With a scroll of 300px and an hour height of 100px this is 3.0 hours; a first working
		// hour of 28800 seconds adds 8, and the result is 11. Partial hours round to the nearest
		// hour.
		float hoursAdjustment = scrollY / context.getResources().getDimension(R.dimen.daily_hour_height);
		
		int hourWindowOffset = 0;
		if (mWorkingHours != null && mWorkingHours.size() > 0)
			hourWindowOffset = mWorkingHours.get(0) / 3600;

		return hourWindowOffset + Math.round(hoursAdjustment);
	}

	// dai retorna a posicao onde a hora informada seria colocada.
	public int getOffsetForViewportHour(int hour, Context context) {

		int hourWindowOffset = 0;
		if (mWorkingHours != null && mWorkingHours.size() > 0)
			hourWindowOffset = mWorkingHours.get(0) / 3600;
		float hourHeight = context.getResources().getDimension(R.dimen.daily_hour_height);

		// Hours before the first working hour clamp to the top. For hour 10, offset 8 and hour
		// height 100px, the result is 200px.
		if (hourWindowOffset > hour)
			return 0;

		return Math.round((hour - hourWindowOffset) * hourHeight);
	}

	@Override
	public int getCount() {
		// The whole day is one row, so the list only scrolls that single view.
		return (1);
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Events, court and listener are handed to the view on every bind, so a recycled view
		// shows the court that setCurrentCourt set.
		if (convertView == null) {
			
			// Working hours and day are fixed when the view is built; a reused view keeps them.
			convertView = new DailyCalendarView(mContext, mWorkingHours, mCurrentDayOfMonth);
		}
		((DailyCalendarView)convertView).setEventsData(mOriginalDataWithHeaders);
		((DailyCalendarView)convertView).setCurrentCourt(mCurrentCourt);
		((DailyCalendarView)convertView).setEventClickListener(this.listener);

		return convertView;
	}

}
