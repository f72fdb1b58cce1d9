/*
 * Draws one court's agenda for a day as a vertical timeline: hour labels, clickable half-hour
 * background cells, blocks for closed periods and event cards placed by time. All sizes are
 * pixels, with each hour HOUR_HEIGHT_DP tall and every top shifted up by DAY_START_HOUR_DELTA so
 * the view begins at the first working hour. initView builds the timeline once from mWorkingHours.
 * Events appear only after setEventsData stores the day's items and setCurrentCourt filters them
 * by court and lays them out. Clicks reach the OnEventClickListener with either the event or the
 * tapped hour.
 */
package br.com.lanvitec.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.lanvitec.R;
import br.com.lanvitec.adapter.DailyViewAgendaAdapter;
import br.com.lanvitec.model.Court;
import br.com.lanvitec.model.Customer;
import br.com.lanvitec.model.Event;
import br.com.lanvitec.model.Instructor;
import br.com.lanvitec.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class DailyCalendarView extends LinearLayout {

    private List<View> mHours = new ArrayList<>();
    private List<View> mEventsBg = new ArrayList<>();
    private LinearLayout mHoursContainer;
    private LinearLayout mEventsBgContainer;
    private RelativeLayout mEventContainer;
    private RelativeLayout mClosedHoursContainer;
    /**
     * Stays -1 until a court is chosen.
     */
    private int mCurrentCourtId = -1;

    /**
     * Mixed list; only Event items are drawn.
     */
    private List<Object> mOriginalData;
    /**
     * Seconds after midnight, read in pairs by initClosedHoursSection.
     */
    private List<Integer> mWorkingHours;
    private DailyViewAgendaAdapter.OnEventClickListener eventClickListener;

    private int mCurrentDayOfMonth = 1;
    private final int TOTAL_HOURS = 24;
    /**
     * Set in initView from getDimension, which returns pixels, so every size derived from it is in
     * pixels.
     */
    private float HOUR_HEIGHT_DP = 0;
    /**
     * Pixel height of the hours before the first working hour; it is subtracted from every top
     * margin.
     */
    private float DAY_START_HOUR_DELTA = 0;

    /**
     * This constructor and the next one run initView before mWorkingHours is set. The timeline
     * therefore starts at 00:00 with four equal closed blocks, and only the last constructor
     * applies working hours.
     */
    public DailyCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DailyCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView(){

        HOUR_HEIGHT_DP = getResources().getDimension(R.dimen.daily_hour_height);
        inflate(getContext(), R.layout.agenda_daily_list_view, this);

        mHoursContainer = (LinearLayout) findViewById(R.id.daily_view_hours_container);
        mEventsBgContainer = (LinearLayout) findViewById(R.id.daily_view_events_bg);
        mEventContainer = (RelativeLayout) findViewById(R.id.daily_view_events_container);
        mClosedHoursContainer = (RelativeLayout) findViewById(R.id.daily_view_closed_hours_container);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Integer division floors to the hour, so 30600 s (08:30) gives 8.
        int startHour = 0;
        if (mWorkingHours != null && mWorkingHours.size() > 0)
            startHour = mWorkingHours.get(0).intValue() / 3600;
        DAY_START_HOUR_DELTA = HOUR_HEIGHT_DP * startHour;

        View.OnClickListener newEventClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the Float set below. Unboxing it gives the hour, plus .5 for the
                // bottom half, e.g. 14.5 for 14:30.
                float rounded = (float)v.getTag();
                if (eventClickListener != null)
                    eventClickListener.onNewEventClick(rounded);
            }
        };

        // Adds one label and one two-half cell per hour from startHour to 23, so mHours and
        // mEventsBg stay index-aligned.
        for (int i = startHour; i < TOTAL_HOURS; i++){
            //Left Hours
            View hourCont = inflater.inflate(R.layout.daily_view_hour, mHoursContainer, false);
            ((TextView) hourCont.findViewById(R.id.hour)).setText(String.format("%02d:00", i));
            mHours.add(hourCont);
            mHoursContainer.addView(hourCont);

            //New events container
            View inflated = inflater.inflate(R.layout.daily_view_event_bg, mEventsBgContainer, false);
            View topHalf = inflated.findViewById(R.id.topHalf);
            View bottomHalf = inflated.findViewById(R.id.bottomHalf);
            topHalf.setTag(Float.valueOf(i));
            bottomHalf.setTag(Float.valueOf(i+0.5f));
            topHalf.setOnClickListener(newEventClickListener);
            bottomHalf.setOnClickListener(newEventClickListener);
            mEventsBg.add(inflated);
            mEventsBgContainer.addView(inflated);
        }

        initClosedHoursSection(startHour);
    }

    /**
     * Collects closed periods as parallel start and span lists in seconds, then places each one in
     * pixels relative to baseHour. Take [28800, 43200, 50400, 79200] with baseHour 8. There is no
     * leading block, because 28800 - 28800 is 0. There is a gap from 43200 to 50400 (12:00–14:00)
     * and a tail from 79200 to 86400 (22:00–24:00). The gap gets a height of 2 hours and a top
     * margin of 12 - 8 = 4 hours.
     */
    private void initClosedHoursSection(int baseHour){

        //Closed hours fill, between working hour ranges
        int dayLimit = 0;
        int daySpan = 0;
        int total = TOTAL_HOURS * 3600;

        List<Integer> span = new ArrayList<>();
        List<Integer> start = new ArrayList<>();

        if (mWorkingHours != null && mWorkingHours.size() > 0){

            int currentStart = (baseHour * 3600);
            dayLimit = mWorkingHours.get(0).intValue();
            dayLimit -= (baseHour * 3600);

            // A leading block exists only when opening is not on the full hour, e.g. opening at
            // 08:30 closes 08:00–08:30.
            if (dayLimit > 0){
                start.add(Integer.valueOf(currentStart));
                daySpan = mWorkingHours.get(0).intValue() - currentStart;
                span.add(daySpan);
            }
            // The value at i-1 and the value at i bound one closed gap between two working ranges.
            for (int i = 2; i < mWorkingHours.size(); i += 2){
                dayLimit = mWorkingHours.get(i - 1).intValue();
                daySpan = mWorkingHours.get(i).intValue() - mWorkingHours.get(i - 1).intValue();
                start.add(dayLimit);
                span.add(daySpan);
            }
            // The day is closed from the last value to midnight whenever that value is before
            // 86400.
            dayLimit = mWorkingHours.get(mWorkingHours.size() - 1).intValue();
            daySpan = total - dayLimit;
            if (daySpan > 0){
                start.add(dayLimit);
                span.add(daySpan);
            }
        } else {

            // No working hours: split the rest of the day into four closed blocks
            daySpan = (total - (baseHour * 3600)) / 4;
            // baseHour is 0 here, so 86400 / 4 = 21600 s, giving blocks at 00:00, 06:00, 12:00 and
            // 18:00.
            for (int i = 0; i < 4; i++){
                span.add(daySpan);
                start.add(i * daySpan + (baseHour * 3600));
            }
        }

        for (int i = 0; i < start.size(); i++){
            View v = LayoutInflater.from(getContext()).inflate(R.layout.daily_view_closed_item, mClosedHoursContainer, false);
            RelativeLayout.LayoutParams eParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            eParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            eParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            float height = span.get(i).intValue() / 3600f;
            float startTime = start.get(i).intValue() / 3600f;
            eParams.height = Math.round(HOUR_HEIGHT_DP * height);
            // The top is measured from baseHour's row, matching DAY_START_HOUR_DELTA.
            eParams.topMargin = Math.round(HOUR_HEIGHT_DP * startTime - DAY_START_HOUR_DELTA);
            mClosedHoursContainer.addView(v, eParams);
        }
    }

    /**
     * Only stores the list; nothing is drawn until setCurrentCourt.
     */
    public void setEventsData(List<Object> mOriginalData) {
        this.mOriginalData = mOriginalData;
    }

    public void setEventClickListener(DailyViewAgendaAdapter.OnEventClickListener eventClickListener) {
        this.eventClickListener = eventClickListener;
    }

    public void setCurrentCourt(Court court){

        // With no data or no court, the cards already shown stay as they are.
        if (mOriginalData == null) return;
        if (court == null) return;
        mCurrentCourtId = court.getId();
        List<Event> currentCourtEvents = new ArrayList<>();

        for (Object ev : mOriginalData){
            if (ev instanceof Event){
                Event e = (Event) ev;
                if (e.getCourt().getId() == mCurrentCourtId)
                    currentCourtEvents.add(e);
            }
        }

        setupEventViews(currentCourtEvents);
    }

    private void setupEventViews(List<Event> events){

        // Cleared first so that switching courts replaces the previous cards; a null list leaves
        // the view empty.
        mEventContainer.removeAllViews();

        if (events == null) return;
        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (int i = 0; i < events.size(); i++){

            Event event = events.get(i);
            // The height is at least a quarter hour, then 1 dp is taken off as a gap. With a 120
            // px hour, a 10-minute event gives 20 px, which is raised to 30 px, minus 1 dp.
            int height = Math.round(HOUR_HEIGHT_DP * event.getDurationInHours(mCurrentDayOfMonth));
            if (height <= HOUR_HEIGHT_DP / 4f)
                height = Math.round(HOUR_HEIGHT_DP / 4f);
            height -= Math.round(getDPVal(1f));

            View v = inflater.inflate(R.layout.daily_view_event_container, mEventsBgContainer, false);
            View indicator = v.findViewById(R.id.event_type_indicator);
            // mutate() gives this card its own drawable, so setting the colour does not recolour
            // other views that share the background.
            GradientDrawable d = (GradientDrawable) indicator.getBackground().mutate();
            d.setColor(CommonUtils.getColorForEventType(event, getContext()));

            TextView times = (TextView) v.findViewById(R.id.event_times);
            times.setText(CommonUtils.getTimingString(event));
            TextView name = (TextView) v.findViewById(R.id.name);
            setEventNaming(event, name);
            // The event is kept in the tag so the click handler can recover it.
            v.setTag(event);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (eventClickListener != null){
                        Event clicked = (Event) v.getTag();
                        eventClickListener.onEventClick(clicked);
                    }
                }
            });

            View barbecue = v.findViewById(R.id.event_detail_barbecue);
            barbecue.setVisibility(event.isBarbecueMakerAvailable() ? VISIBLE : INVISIBLE);

            // Confirmed only when the status equals "confirmed", ignoring case; a null or empty
            // status counts as not confirmed.
            boolean isConfirmed = false;
            if (event.getStatus() != null && !event.getStatus().isEmpty())
                isConfirmed = event.getStatus().equalsIgnoreCase("confirmed");
            View confirmed = v.findViewById(R.id.event_detail_confirmed);
            confirmed.setVisibility(isConfirmed ? VISIBLE : INVISIBLE);

            RelativeLayout.LayoutParams eParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            eParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            eParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            eParams.height = height;
            // For example, a start of 9.5 h in a view beginning at 08:00 puts the card 1.5 hours
            // down.
            eParams.topMargin = Math.round(HOUR_HEIGHT_DP * event.getStartTimeInHours(mCurrentDayOfMonth) -
                    DAY_START_HOUR_DELTA );
            eParams.leftMargin = Math.round(getDPVal(2f));
            eParams.rightMargin = Math.round(getDPVal(2f));

            mEventContainer.addView(v, eParams);
        }
    }

    /**
     * Shows the first instructor in orange or, failing that, the first customer in black, with
     * "+n" for everyone else across both lists; one instructor and two customers give "name +2".
     * Internal events fall back to their comment or "Interno". Otherwise the text is empty and the
     * colour is left unchanged. Returns the shown person's id, or -1.
     */
    private int setEventNaming(Event event, TextView name){

        if (name == null) return -1;

        int total = (event.getInstructors() != null ? event.getInstructors().size() : 0) +
                (event.getCustomers() != null ? event.getCustomers().size() : 0);

        String toShow = "";
        int id = -1;

        if (event.getInstructors() != null && event.getInstructors().size() > 0){
            toShow = event.getInstructors().get(0).getName();
            id = event.getInstructors().get(0).getId();
            name.setTextColor(getContext().getResources().getColor(R.color.wq_orange_bg_ios));
            if (total > 1)
                toShow += " +" + (total - 1);
        } else if (event.getCustomers() != null && event.getCustomers().size() > 0){
            toShow = event.getCustomers().get(0).getName();
            name.setTextColor(Color.BLACK);
            id = event.getCustomers().get(0).getId();
            if (total > 1)
                toShow += " +" + (total - 1);
        } else if (event.getPurpose() != null && event.getPurpose().contains("INTERNAL")){
            toShow = event.getComment();
            if (TextUtils.isEmpty(toShow)) toShow = "Interno";
            name.setTextColor(Color.BLACK);
        }

        name.setText(toShow);
        return id;
    }

    /**
     * Converts dp to pixels using the screen's display metrics.
     */
    private float getDPVal(float val){
        Resources r = getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, r.getDisplayMetrics());
    }

    /**
     * The fields are set before initView, so the timeline starts at the first working hour and the
     * closed blocks follow the working hours.
     */
    public DailyCalendarView(Context context, List<Integer> workingHours, int dayOfMonth){
        super(context);
        mWorkingHours = workingHours;
        mCurrentDayOfMonth = dayOfMonth;
        initView();
    }
}
