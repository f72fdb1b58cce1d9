/*
 * Adapter for a flat agenda list in which each Court acts as a section header, and the items after
 * it, up to the next Court, are that court's events. The constructor records the header positions
 * and a parallel expand flag per row, all false. Two click listeners flip those flags, one for a
 * whole section and one for a single event, then call notifyDataSetChanged so getView redraws.
 * getView inflates a header or event layout by view type and stores the row position in view tags
 * so the listeners can find the row. It shows extra event detail only when that row's flag is set.
 */
package br.com.lanvitec.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.lanvitec.R;
import br.com.lanvitec.model.Court;
import br.com.lanvitec.model.Customer;
import br.com.lanvitec.model.Event;
import br.com.lanvitec.model.Instructor;
import br.com.lanvitec.util.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AgendaAdapter extends BaseAdapter {

    /**
     * The type values double as indexes: getViewTypeCount returns TYPE_HEADER + 1, so both values
     * must stay within 0..1 as ListView requires.
     */
    private static int TYPE_HEADER = 1;
    private static int TYPE_REGULAR = 0;
    /**
     * The source of data without separation of court calendars.
     */
    private List<Object> mOriginalDataWithHeaders;
    /**
     * The layout positions of headers.
     */
    private List<Integer> mHeaderPos;
    private Context mContext;
    /**
     * keep track of all expand/collapse states of each agenda line
     */
    private List<Boolean> mExpandState;
    private OnClickListener mDetailsListener;
    /**
     * Toggles a whole section: the flag of the header at the tag position is flipped, and that
     * same value is written to every row up to, but not including, the next header or the list
     * end. Example: with headers at 0 and 4 and all flags false, a click at 0 sets rows 0..3 to
     * true and leaves row 4 unchanged.
     */
    private OnClickListener mHeaderExpandListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            boolean isExpand = !mExpandState.get(position);  //toggle status:

            //set all boolean values following item till the next header
            int nextHeaderPos = mOriginalDataWithHeaders.size();
            // mHeaderPos is ascending because the constructor fills it by scanning forward, so the
            // first larger position is the next header.
            for (int pos : mHeaderPos) {
                if (pos > position) {
                    nextHeaderPos = pos;
                    break;
                }
            }
            for (int i = position; i < nextHeaderPos; i++) {
                mExpandState.set(i, isExpand);
            }
            notifyDataSetChanged();
        }
    };
    /**
     * Toggles a single event row. The icon is swapped here at once, and notifyDataSetChanged
     * redraws the row, where getView sets the same icon from the flag.
     */
    private OnClickListener mEventExpandListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            ImageButton expandButton = (ImageButton) v;
            boolean isExpand = mExpandState.get(position);
            mExpandState.set(position, !isExpand);  //toggle boolean value
            if (!isExpand) {
                expandButton.setImageResource(R.drawable.ic_collapse);
            } else {
                expandButton.setImageResource(R.drawable.ic_expand);
            }
            notifyDataSetChanged();
        }
    };

    /**
     * Header positions and expand flags are computed once here from objectList, which is kept by
     * reference, so the list must not change size afterwards.
     */
    public AgendaAdapter(Context context, List<Object> objectList, OnClickListener itemDetailsListener) {
        mContext = context;
        mHeaderPos = new ArrayList<Integer>();
        mOriginalDataWithHeaders = objectList;
        for (int i = 0; i < mOriginalDataWithHeaders.size(); i++) {
            if (mOriginalDataWithHeaders.get(i) instanceof Court) {
                mHeaderPos.add(i);
            }
        }// construct header positions from item list
        // Arrays.asList gives a fixed-size list of nulls; set works on it but add does not. The
        // fill to false is needed because unboxing a null flag in getView would throw.
        mExpandState = Arrays.asList(new Boolean[mOriginalDataWithHeaders.size()]);
        Collections.fill(mExpandState, false);

        mDetailsListener = itemDetailsListener;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_HEADER + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (mOriginalDataWithHeaders.get(position) instanceof Court) {
            return TYPE_HEADER;
        } else {
            return TYPE_REGULAR;
        }
    }

    @Override
    public int getCount() {
        return mOriginalDataWithHeaders.size();
    }

    @Override
    public Object getItem(int position) {
        return mOriginalDataWithHeaders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;

    }

    // position of the last header at or before the given position
    public int getCurrentHeaderPos(int position) {
        // Returns 0 when no header lies at or before the position. Example: with headers at 0 and
        // 4, position 6 gives 4 and position 3 gives 0.
        int headerPos = 0;
        for (int pos : mHeaderPos) {
            if (pos > position) break;
            headerPos = pos;
        }
        return headerPos;
    }

    /**
     * Returns the Court objects in list order, one per header.
     */
    public List<Court> getCourts(){
        List<Court> courts = new ArrayList<>();
        for (int pos : mHeaderPos) {
           courts.add( (Court) mOriginalDataWithHeaders.get(pos));}
        return courts;
    }

    private List<Object> getEventsData() {
        return mOriginalDataWithHeaders;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View rootView = view;
        boolean expanded = mExpandState.get(position);
        int type = getItemViewType(position);
        if (type == TYPE_REGULAR) {
            if (rootView == null) {
                rootView = View.inflate(mContext, R.layout.agenda_list_item, null);
            }
            // pos is the row's offset from its section header, so the stripes restart in each
            // section: the first event after a header has pos 1 and gets the odd background.
            int pos = position - getCurrentHeaderPos(position);

            if (pos % 2 == 0) {
                rootView.setBackgroundResource(R.drawable.agenda_list_item_selector_even);
            } else {
                rootView.setBackgroundResource(R.drawable.agenda_list_item_selector_odd);
            }

            final Event event = (Event) getItem(position);
            // Set event type indicator color
            GradientDrawable ed = (GradientDrawable) rootView.findViewById(R.id.event_type_indicator).getBackground().mutate();
            ed.setColor(CommonUtils.getColorForEventType(event, mContext));
            // Set event timing information
            ((TextView) rootView.findViewById(R.id.event_times)).setText(CommonUtils.getTimingString(event));
            // Set event's responsible name
            int mainResponsibleId = setResponsibleName(
                    event,
                    (TextView) rootView.findViewById(R.id.name),
                    expanded);

            //Set expand button
            ImageButton bExpand = (ImageButton) rootView.findViewById(R.id.event_expand_button);
            // Recycled views keep their old tags, so the tag and listener are set on every bind.
            bExpand.setTag(position); //store item position

            bExpand.setOnClickListener(mEventExpandListener);
            if (expanded) {
                bExpand.setImageResource(R.drawable.ic_collapse);   //set it to different icon based on the expanding states
            } else {
                bExpand.setImageResource(R.drawable.ic_expand);
            }

            //set event detail button
            View bDetailImg = rootView.findViewById(R.id.event_detail_btn);
            View bDetailTxt = rootView.findViewById(R.id.event_detail_btn_txt);
            bDetailImg.setTag(position); //store item position
            bDetailTxt.setTag(position);
            // The image and the text button both carry the position tag and share the listener
            // passed to the constructor.
            bDetailImg.setOnClickListener(mDetailsListener);
            bDetailTxt.setOnClickListener(mDetailsListener);

            //set event expanded info visibility
            TextView eventSportType = (TextView) rootView.findViewById(R.id.event_sport_type);
            if (expanded) {
                View v = rootView.findViewById(R.id.event_sport_type_container);

                String st = event.getSelectSport();
                if (st != null) {
                    eventSportType.setText(CommonUtils.getSportVarietyTitle(st));
                    eventSportType.setVisibility(View.VISIBLE);
                    v.setVisibility(View.VISIBLE);
                } else {
                    eventSportType.setVisibility(View.GONE);
                    v.setVisibility(View.GONE);
                }

                rootView.findViewById(R.id.event_detail_barbecue).setVisibility(event.isBarbecueMakerAvailable() ? View.VISIBLE : View.GONE);

                // Status is compared case-insensitively; a null or empty status leaves the
                // confirmed mark hidden.
                boolean isEventConfirmed = event.getStatus() != null && !event.getStatus().isEmpty() && event.getStatus().equalsIgnoreCase("confirmed");
                rootView.findViewById(R.id.event_detail_confirmed).setVisibility(isEventConfirmed ? View.VISIBLE : View.GONE);

                TextView observation = (TextView) rootView.findViewById(R.id.event_expanded_observation);
                if (!TextUtils.isEmpty(event.getComment())) {
                    observation.setText("Obs.: " + event.getComment());
                } else {
                    // The text is cleared because a recycled row may still show the previous
                    // event's note; the view stays visible even when it is empty.
                    observation.setText(null);
                }
                observation.setVisibility(View.VISIBLE);

                TextView otherCustomerName = (TextView) rootView.findViewById(R.id.event_expanded_othercustomers);
                // When an instructor is the main responsible, the first customer is listed here as
                // well, since the first instructor took the name line.
                String customerName = otherNamesListBuilder(event, mainResponsibleId, true);
                if (customerName != null) {
                    otherCustomerName.setText(customerName);
                    otherCustomerName.setVisibility(View.VISIBLE);
                } else {
                    otherCustomerName.setVisibility(View.GONE);
                }
                TextView otherInstructorName = (TextView) rootView.findViewById(R.id.event_expanded_otherinstructors);
                String instructorName = otherNamesListBuilder(event, mainResponsibleId, false);
                if (instructorName != null) {
                    otherInstructorName.setText(instructorName);
                    otherInstructorName.setVisibility(View.VISIBLE);
                } else {
                    otherInstructorName.setVisibility(View.GONE);
                }
                //Set event details visibility
                bDetailImg.setVisibility(View.VISIBLE);
                bDetailTxt.setVisibility(View.VISIBLE);
            } else {
                // Collapsed rows hide every detail view, since a recycled view may come from an
                // expanded row.
                rootView.findViewById(R.id.event_sport_type_container).setVisibility(View.GONE);
                rootView.findViewById(R.id.event_detail_barbecue).setVisibility(View.GONE);
                rootView.findViewById(R.id.event_detail_confirmed).setVisibility(View.GONE);
                ((TextView) rootView.findViewById(R.id.event_expanded_observation)).setVisibility(View.GONE);
                rootView.findViewById(R.id.event_expanded_othercustomers).setVisibility(View.GONE);
                rootView.findViewById(R.id.event_expanded_otherinstructors).setVisibility(View.GONE);
                bDetailImg.setVisibility(View.GONE);
                bDetailTxt.setVisibility(View.GONE);
                eventSportType.setVisibility(View.GONE);
            }
        } else {
            // view is header
            if (rootView == null) {
                rootView = View.inflate(mContext, R.layout.agenda_list_section_header, null);
            }
            TextView tv = (TextView) rootView.findViewById(R.id.listview_header_text);
            tv.setText(CommonUtils.getCourtNaming((Court)getItem(position)));
            ImageButton btn = (ImageButton) rootView.findViewById(R.id.listview_header_expand_button);
            btn.setTag(position);   //Associate position with the button
            btn.setOnClickListener(mHeaderExpandListener);

            // we need second clickable area - the whole rootView, since that is an easier to click
            rootView.setTag(position);  //Associate position with the whole row
            rootView.setOnClickListener(mHeaderExpandListener);

            if (expanded) {
                btn.setImageResource(R.drawable.ic_collapse);
            } else {
                btn.setImageResource(R.drawable.ic_expand);
            }

        }
        return (rootView);
    }

    /**
     * Shows the main name for an event and returns that person's id. Instructors take priority and
     * are drawn in orange; customers are drawn in black. When the row is collapsed and the event
     * has more than one person, the remaining count is appended: two instructors and one customer
     * give "Name +2". An event with no people whose purpose contains INTERNAL shows its comment,
     * or "Interno" if the comment is empty. Any other event gets empty text, and -1 is returned.
     */
    private int setResponsibleName(Event event, TextView tv, boolean expandEvent) {
        String responsibleName = "";
        int mainId = -1;
        if (tv == null) { //The layout doesn't support names, do nothing
           return mainId;
        }
        int n = (event.getInstructors() != null ? event.getInstructors().size() : 0) +
                (event.getCustomers() != null ? event.getCustomers().size() : 0);
        if (event.getInstructors() != null && event.getInstructors().size() > 0) {
            responsibleName = event.getInstructors().get(0).getName();
            mainId = event.getInstructors().get(0).getId();
            tv.setTextColor(mContext.getResources().getColor(R.color.wq_orange_bg));
            if (!expandEvent && n > 1) {
                responsibleName += " +" + (n - 1);
            }
        } else if (event.getCustomers() != null && event.getCustomers().size() > 0) {
            responsibleName = event.getCustomers().get(0).getName();
            tv.setTextColor(Color.BLACK);
            mainId = event.getCustomers().get(0).getId();

            if (!expandEvent && n > 1) {
                responsibleName += " +" + (n - 1);
            }
        }
        else if (event.getPurpose() != null && event.getPurpose().contains("INTERNAL")) {

            responsibleName = event.getComment();
            if (TextUtils.isEmpty(responsibleName)) {
                responsibleName = "Interno";
            }
            tv.setTextColor(Color.BLACK);
        }

        tv.setText(responsibleName);

        return mainId;
    }

    /**
     * Builds a newline-separated list of customers or instructors, skipping the main responsible,
     * whose id is mainId: the first instructor, or the first customer when the event has no
     * instructors. Returns null when nothing remains, so the caller hides the view.
     */
    private String otherNamesListBuilder(Event event, int mainId, boolean isCustomer) {
        StringBuilder names = new StringBuilder();
        boolean first = true;
        if (isCustomer && event.getCustomers() != null) {
            boolean mainIsInstructor = event.getInstructors() != null && event.getInstructors().size() > 0;
            for (int i = 0; i < event.getCustomers().size(); i++) {
                Customer customer = event.getCustomers().get(i);
                // When an instructor is the main responsible, mainId is an instructor id, so no
                // comparison is made and every customer is listed.
                if (mainIsInstructor || customer.getId() != mainId) {
                    if (!first) names.append("\n");
                    names.append(customer.getName());
                    first = false;
                }
            }
            String ret = names.toString();
            return TextUtils.isEmpty(ret) ? null : ret;
        }
        else if (!isCustomer && event.getInstructors() != null){
            for (int i = 0; i < event.getInstructors().size(); i++) {
                Instructor instructor = event.getInstructors().get(i);
                // Every instructor whose id equals mainId is skipped. If the list is empty,
                // nothing is appended and null is returned.
                if (instructor.getId() != mainId) {
                    if (!first) names.append("\n");
                    names.append(instructor.getName());
                    first = false;
                }
            }
            String ret = names.toString();
            return TextUtils.isEmpty(ret) ? null : ret;
        }
        // Reached when the chosen list is null.
        return null;
    }

}
