/*
 * Shows one day of court bookings, either as a list of events grouped under court headers or as an
 * hourly schedule for one selected court, and lets the user move between days, pick dates and open
 * create or edit dialogs. A three-page pager keeps the current day on its center page. A swipe to
 * a side page steps one day, then the pager snaps back to the center. The current day is stored in
 * shared preferences and most methods read it back from there. Fetched items are cached in
 * mAgendaData, so switching view mode or court only rebinds the list. Each events response first
 * loads the court list synchronously on the same background thread, unless a non-empty list is
 * already held, and the results are then posted to the UI thread; create and edit dialog
 * broadcasts drop the cache and rebuild the pager to reload.
 */
package br.com.lanvitec.view.fragment;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;

import br.com.lanvitec.R;
import br.com.lanvitec.adapter.AgendaAdapter;
import br.com.lanvitec.adapter.CourtSpinnerAdapter;
import br.com.lanvitec.adapter.DailyViewAgendaAdapter;
import br.com.lanvitec.model.Court;
import br.com.lanvitec.model.Event;
import br.com.lanvitec.model.OpenPeriods;
import br.com.lanvitec.model.OpenPeriodsMap;
import br.com.lanvitec.util.CommonUtils;
import br.com.lanvitec.util.NetworkManager;
import br.com.lanvitec.view.MainActivity;
import br.com.lanvitec.view.dialog.AccountsDialog;
import br.com.lanvitec.view.dialog.CalendarDialogFragment;
import br.com.lanvitec.view.dialog.ErrorDialogFragment;
import br.com.lanvitec.view.dialog.EventCreateDialog;
import br.com.lanvitec.view.dialog.EventEditDialog;
import br.com.lanvitec.view.widget.LimitedViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Receives dates picked in the date dialog through onDateSet, which reloads the agenda for that
 * day.
 */
public class AgendaFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    public static String TAG = "AgendaFragment";
    /**
     * Host activity cast in onAttach; null when the host does not implement the interface, and
     * event-detail taps then do nothing.
     */
    private OnEventDetailListener mDetailListener;
    private Menu mActionMenu;

    private Spinner mCourtSpinner;
    private List<Court> mCourts;

    /**
     * Hour at the top of the daily schedule, saved before switching days or courts; 0 means
     * nothing to restore, and it is reset to 0 once used.
     */
    private int mDailyListViewPortStartTime;
    private boolean mDailyViewActive;

    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Opening hours per weekday, built once in onCreate from the current account's stored hours; a
     * null or empty entry marks the day as closed.
     */
    private OpenPeriodsMap mWorkingHoursMap;

    /**
     * Court shown in daily view and preset in create dialogs; null until courts load or when there
     * are none.
     */
    private Court mDayViewSelectedCourt;

    /**
     * Implemented by the host activity to receive taps on an event row, with the event, the
     * current agenda day and the event's court.
     */
    public interface OnEventDetailListener {
        public abstract void OnEventDetailClick(Event e, Calendar d, Court c);
    }

    private AgendaPagerAdapter mPagerAdapter;
    private LimitedViewPager mPager;
    private ListView mListView;
    /**
     * Cached Court headers and Events for the current day; null means the next setupContentOnDate
     * must fetch from the network instead of rebinding.
     */
    private List<Object> mAgendaData;
    private AgendaAdapter mEventAgendaAdapter;
    private DailyViewAgendaAdapter mDailyViewAgendaAdapter;
    private FloatingActionButton mFab;
    private TextView mHeaderDisplay;
    /**
     * The in-flight events call, or null; cleared when a response is handled or the call is
     * cancelled.
     */
    private Call mFetchTask;
    /**
     * Counts instantiated pager pages up to 3; reaching 3 triggers the content setup and bumps the
     * count to 4, so re-instantiated pages do not repeat it.
     */
    private int mAllPagesInstantiated;

    private ImageView mViewTypeSwitcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.trackScreenView("Agenda", getActivity());
        this.setHasOptionsMenu(true);

        // Actions are the create and edit dialogs' tags; the receiver is unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(EventEditDialog.TAG);
        filter.addAction(EventCreateDialog.TAG);
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mEventReceiver, filter);

        // Read only here, so later changes to the stored hours are not seen by this fragment
        // instance.
        List<OpenPeriods> openPeriods = CommonUtils.getSportCenterHours(CommonUtils.getCurrentAccountEmail(getActivity()), getActivity());
        mWorkingHoursMap = new OpenPeriodsMap(openPeriods);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // If the context does not implement OnEventDetailListener, the cast throws and the
        // listener stays null.
        try{
            mDetailListener = (OnEventDetailListener) context;
        }catch (Exception e) {
            mDetailListener = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragView = inflater.inflate(R.layout.fragment_agenda, container, false);

        mHeaderDisplay = (TextView)fragView.findViewById(R.id.agenda_date_display);
        // The header opens the court picker in daily view and the date picker in list view,
        // matching what the header currently shows.
        mHeaderDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDailyViewActive) {
                    openCourtPicker();
                } else {
                    openDatePicker();
                }
            }
        });

        mViewTypeSwitcher = (ImageView) fragView.findViewById(R.id.agenda_view_type_btn);
        mViewTypeSwitcher.setOnClickListener(mViewTypeClickListener);

        fragView.findViewById(R.id.agenda_view_today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToToday();
            }
        });

        ((MainActivity) getActivity()).setTitle(getString(R.string.fragment_agenda_title));

        return fragView;
    }

    private void openCourtPicker() {
        // The spinner exists only after setupCourtSpinner has run with loaded courts, so until
        // then the tap does nothing.
        if(mCourtSpinner != null) {
            mCourtSpinner.performClick();
        }
    }

    private void openDatePicker() {
        CalendarDialogFragment dialogFragment = new CalendarDialogFragment();
        Bundle args = new Bundle();
        // Passes the stored agenda day so the calendar opens on it.
        args.putLong("currentDate", getCurrentDateSet().getTimeInMillis());
        dialogFragment.setArguments(args);
        dialogFragment.show(getActivity().getSupportFragmentManager(), CalendarDialogFragment.TAG);
    }

    private void goToToday(){
        // Ignored while a fetch shows the progress view, because showProgress(true) disables pager
        // scrolling.
        if(mPager != null && mPager.getScrollEnabled()) {
            Calendar today = Calendar.getInstance();

            //clear time to 00:00:00
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);

            // Clearing the cache forces setupContentOnDate to fetch today's events rather than
            // rebind the previous day's items.
            this.mAgendaData = null;
            setupContentOnDate(today);
        }
    }

    private void setupPager(View fragView) {
        // Restarting the count lets the adapter run the content setup again once this pager's
        // three pages are added.
        mAllPagesInstantiated = 0;

        mPager = (LimitedViewPager)fragView.findViewById(R.id.agenda_pager);
        // With only three pages, any limit of two or more keeps every page attached, which the
        // header and date methods rely on when they look up page views through
        // mPager.findViewById.
        mPager.setOffscreenPageLimit(5);

        // Reused across resumes; the event receiver nulls it so that a fresh adapter is built
        // after a create or edit.
        if(mPagerAdapter == null) {
            mPagerAdapter = new AgendaPagerAdapter();
        }
        mPager.setAdapter(mPagerAdapter);
        // Page 1 is the current day; pages 0 and 2 stand for the previous and next day.
        mPager.setCurrentItem(1);

        mPager.setOnPageChangeListener(new LimitedViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {

                //same day, no task required
                if(position == 1) {
                    return;
                }

                //Calendar is already at the date set, simply add or remove one day to switch
                Calendar c = getCurrentDateSet();

                // Example: when the stored day is the last of a month, swiping to page 2 adds one
                // day and Calendar rolls over to the first of the next month.
                if(position > 1) {
                    c.add(Calendar.DAY_OF_MONTH, 1);
                } else if(position < 1) {
                    c.add(Calendar.DAY_OF_MONTH, -1);
                }

                mAgendaData = null;

                // Saved before the reload so the new day's daily schedule can scroll back to the
                // same hour.
                saveDailyViewViewPortPos();

                // This stores c in preferences, so the next swipe steps from the new day.
                setupContentOnDate(c);

                //reset page position to avoid reaching max capacity soon
                mPager.setCurrentItem(1, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /*
     * Keeps the hour at the top of the daily view, so that we can scroll the viewport
     * back to the same location when switching between days or courts
     */
    private void saveDailyViewViewPortPos() {
        // In list mode, or before any list exists, there is no position to restore.
        if(!mDailyViewActive || mListView == null) {
            //if this view is empty, set to 0
            mDailyListViewPortStartTime = 0;
        } else {
            // When scrolled, the first visible row's top is zero or negative, so negating it gives
            // the pixels scrolled past (a top of -120 gives 120), which the adapter converts to an
            // hour.
            int currentOffset = mListView.getChildAt(0).getTop() * -1;
            mDailyListViewPortStartTime = mDailyViewAgendaAdapter.getVisibleViewportStartHour(currentOffset, getContext());

            //can't show negative hours on schedule, showing normal hours even on areas before first schedule
            if(mDailyListViewPortStartTime < 0) {
                mDailyListViewPortStartTime = 0;
            }
        }
    }

    /*
     * Handle default day fetch on launch and date changes
     */
    private Calendar getCurrentDateSet() {
        //default day - today
        Calendar c = Calendar.getInstance();

        // Falls back to the current time when reading the stored day throws.
        try {
            return CommonUtils.getLastAgendaDateFromPrefs(this.getActivity());
        } catch(Exception e) {
            c.setTimeInMillis(System.currentTimeMillis());
        }

        return c;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding the pager re-runs content setup for the stored day once its pages are added,
        // using cached items if present.
        setupPager(this.getView());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_agenda, menu);

        // Kept so updateAccountLogoImage can find the account item; that method returns early
        // until the menu exists.
        mActionMenu = menu;
        updateAccountLogoImage();
    }

    private void updateAccountLogoImage() {
        if(mActionMenu == null) {
            return;
        }
        MenuItem accountItem = mActionMenu.findItem(R.id.action_account);
        CommonUtils.loadAccountLogoImage(this, accountItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Account selection shows the dialog and then still returns the superclass result.
        if (id == R.id.action_account) {
            AccountsDialog dialog = AccountsDialog.newInstance();
            dialog.show(getActivity().getSupportFragmentManager(), AccountsDialog.TAG);
        } else if(id == R.id.action_add) {
            // A start of -1 is passed here; the daily view passes the tapped start time in the
            // same position.
            EventCreateDialog dialog = EventCreateDialog.newInstance(getCurrentDateSet(), mDayViewSelectedCourt, -1);
            dialog.show(this.getActivity().getSupportFragmentManager(), EventCreateDialog.TAG);
            return true;
        } else if(id == R.id.action_refresh) {
            // A refresh uses the swipe indicator instead of the full progress view, so the list
            // stays visible.
            runFetchTask(getCurrentDateSet(), true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling here makes onFailure skip its error handling, and onFetchCancelled leaves an
        // empty list with progress hidden.
        if(mFetchTask != null) {
            mFetchTask.cancel();
            onFetchCancelled();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mEventReceiver);
    }

    /*
     * Handle date picker selection
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // A null header means the view has not been created yet, so the picked date is dropped.
        if(mHeaderDisplay != null) {
            mAgendaData = null;
            Calendar c = Calendar.getInstance();
            // The month is zero-based as Calendar expects, and the time is set to midnight.
            c.set(year, month, dayOfMonth, 0, 0, 0);
            setupContentOnDate(c);
        }
    }

    /*
     * Setup screen based on activity data and date set
     */
    private void setupContentOnDate(Calendar c) {
        // Daily view titles the screen with the court, list view with the date.
        if(mDailyViewActive) {
            setHeaderDisplayWithCourt(this.mDayViewSelectedCourt);
        } else {
            setHeaderDisplayWithDate(c);
        }
        // A null cache triggers a network fetch; otherwise the cached items are rebound without a
        // request.
        if(mAgendaData == null) {
            runFetchTask(c, false);
        } else {
            showProgress(false);
            setupListView(mAgendaData);
        }

        setPagerDates(c);

        // Saved last; most other methods read the current day back from preferences.
        CommonUtils.saveCurrentAgendaDateToPrefs(c, this.getActivity());
    }

    private void setHeaderDisplayWithDate(Calendar c) {
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Builds "Weekday, DD/MM/YYYY" in the default locale; MONTH is zero-based, so month 0
        // prints as "01", and day 5 prints as "05".
        String stringDate = capitalize(c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())) +
                ", " + String.format("%02d", day) + "/" + String.format("%02d", month + 1) + "/" + String.format("%04d", year);

        mHeaderDisplay.setText(stringDate);
        // Removes the dropdown arrow that the court header shows.
        mHeaderDisplay.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // The day badge appears only in daily view, where the header shows the court instead of
        // the date.
        mPager.findViewById(R.id.agenda_daily_view_day_container).setVisibility(View.GONE);
    }

    private void setHeaderDisplayWithCourt(Court c) {
        String headerText;

        if(c != null) {
            headerText = CommonUtils.getCourtNaming(c);
        } else {
            // Placeholder text while no court is selected.
            headerText = "Carregando";
        }

        mHeaderDisplay.setText(headerText);
        mHeaderDisplay.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_small, 0);

        mPager.findViewById(R.id.agenda_daily_view_day_container).setVisibility(View.VISIBLE);
    }

    private void setPagerDates(Calendar c) {
        Calendar previous = Calendar.getInstance();

        // Copies the time before adding days so c itself is not changed; the same is done for the
        // next day below.
        previous.setTimeInMillis(c.getTimeInMillis());
        previous.add(Calendar.DAY_OF_MONTH, -1);
        ((TextView) mPager.findViewById(R.id.agenda_previouDay)).setText(String.format("%02d", previous.get(Calendar.DAY_OF_MONTH)));
        ((TextView) mPager.findViewById(R.id.agenda_previousMonth)).setText(previous.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()).toUpperCase());

        Calendar next = Calendar.getInstance();

        next.setTimeInMillis(c.getTimeInMillis());
        next.add(Calendar.DAY_OF_MONTH, 1);
        ((TextView) mPager.findViewById(R.id.agenda_nextDay)).setText(String.format("%02d", next.get(Calendar.DAY_OF_MONTH)));
        ((TextView) mPager.findViewById(R.id.agenda_nextMonth)).setText(next.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()).toUpperCase());

        ((TextView) mPager.findViewById(R.id.agenda_daily_view_day_text)).setText(c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase());
        ((TextView) mPager.findViewById(R.id.agenda_daily_view_day_number)).setText(String.format("%02d", c.get(Calendar.DAY_OF_MONTH)));

        // Tapping the day badge opens the date picker, since in daily view the header opens the
        // court picker.
        mPager.findViewById(R.id.agenda_daily_view_day_clickable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });
    }

    //Helper method to capitalize first letter in String
    private String capitalize(String s){
        // Requires a non-empty string; for example, "monday" becomes "Monday".
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /*
     * Handle network data fetching
     */
    private void runFetchTask(Calendar c, boolean isRefresh) {
        // Keeps one events call at a time. The cancel path empties the list and hides progress
        // before the new request turns on its own indicator.
        if(this.mFetchTask != null) {
            mFetchTask.cancel();
            onFetchCancelled();
        }

        executeFetchRequest(c, isRefresh);
    }

    private final View.OnClickListener mViewTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggling the mode keeps mAgendaData, so setupContentOnDate below just rebinds the
            // cached items through the other adapter.
            mDailyViewActive = !mDailyViewActive;

            if(mDailyViewActive) {
                // Entering daily view always starts on the first court, or on null when courts are
                // not loaded.
                mDayViewSelectedCourt = getCourtsList().size() > 0 ? getCourtsList().get(0) : null;
                mViewTypeSwitcher.setImageResource(R.drawable.ic_action_events_view);
                // The spinner is set up only once courts came in.
                if(mCourtSpinner != null) {
                    // The listener is detached around setSelection so the programmatic change does
                    // not fire onItemSelected, which would save the viewport and reload content a
                    // second time.
                    AdapterView.OnItemSelectedListener courtSelectedListener = mCourtSpinner.getOnItemSelectedListener();
                    mCourtSpinner.setOnItemSelectedListener(null);
                    mCourtSpinner.setSelection(0, false);
                    mCourtSpinner.setOnItemSelectedListener(courtSelectedListener);
                    mCourtSpinner.setVisibility(View.VISIBLE);
                }
            } else {
                mViewTypeSwitcher.setImageResource(R.drawable.ic_action_day_view);
                if(mCourtSpinner != null) {
                    // INVISIBLE rather than GONE keeps the spinner's space in the layout.
                    mCourtSpinner.setVisibility(View.INVISIBLE);
                }
            }

            // Reloads for the stored day; the date itself does not change.
            Calendar lastAgendaDate = CommonUtils.getLastAgendaDateFromPrefs(getActivity());
            setupContentOnDate(lastAgendaDate);
        }
    };

    /*
     * Handles listView items, both daily and events
     */
    public void setupListView(List<Object> items) {
        // Returns when the fragment has no view, for example when a network callback arrives late.
        if(getView() == null) {
            return;
        }

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The row keeps its position in the view tag, and the item at that position is
                // cast to an Event.
                int position = (int) v.getTag();

                AgendaAdapter adapter = (AgendaAdapter) mListView.getAdapter();
                Event e = (Event) adapter.getItem(position);
                Court c = e.getCourt();

                if(mDetailListener != null) {
                    mDetailListener.OnEventDetailClick(e, getCurrentDateSet(), c);
                }

            }
        };

        // In daily view, tapping an event opens its edit dialog, and tapping a free slot opens a
        // create dialog at that start for the selected court.
        DailyViewAgendaAdapter.OnEventClickListener dailyListener = new DailyViewAgendaAdapter.OnEventClickListener() {
            @Override
            public void onEventClick(Event e) {
                Court c = e.getCourt();

                EventEditDialog dialog = EventEditDialog.newInstance(e, getCurrentDateSet(), c);
                dialog.show(getActivity().getSupportFragmentManager(), EventEditDialog.TAG);
            }

            @Override
            public void onNewEventClick(float start) {
                EventCreateDialog dialog = EventCreateDialog.newInstance(getCurrentDateSet(), mDayViewSelectedCourt, start);
                dialog.show(getActivity().getSupportFragmentManager(), EventCreateDialog.TAG);
            }
        };

        // Caches the items so later view or court switches rebind without fetching.
        this.mAgendaData = items;

        // Both adapters are rebuilt over the same items each time, and only the one for the
        // current mode is attached below.
        mEventAgendaAdapter = new AgendaAdapter(getActivity(), this.mAgendaData, listener);
        Calendar c = CommonUtils.getLastAgendaDateFromPrefs(this.getActivity());
        // Working hours come from the stored day's weekday, and that day's day-of-month is also
        // handed to the daily adapter.
        List<Integer> workingHours = mWorkingHoursMap.getWorkingHours(c.get(Calendar.DAY_OF_WEEK));
        int currentDay = c.get(Calendar.DAY_OF_MONTH);
        mDailyViewAgendaAdapter = new DailyViewAgendaAdapter(getActivity(), this.mAgendaData, dailyListener, mDayViewSelectedCourt, workingHours, currentDay);

        mFab = (FloatingActionButton) getView().findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventCreateDialog dialog = EventCreateDialog.newInstance(getCurrentDateSet(), mDayViewSelectedCourt, -1);
                dialog.show(getActivity().getSupportFragmentManager(), EventCreateDialog.TAG);
            }
        });

        TextView emptyMsg = (TextView) getView().findViewById(R.id.fragment_agenda_empty_list_msg);
        // No working hours means the center is closed that day: the create button is hidden and
        // the empty message reads as closed.
        if(workingHours == null || workingHours.size() == 0) {
            mFab.setVisibility(View.GONE);
            emptyMsg.setText(R.string.fragment_agenda_closed_msg);
        } else {
            mFab.setVisibility(View.VISIBLE);
            emptyMsg.setText(R.string.fragment_agenda_empty_list_msg);
        }

        mSwipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.agenda_swiperefresh);
        mSwipeLayout.setColorSchemeColors(getResources().getColor(R.color.wq_olive_bg));

        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                runFetchTask(getCurrentDateSet(), true);
            }
        });

        mListView = (ListView)getView().findViewById(R.id.agenda_list);

        // Daily mode sets no empty view or row listener here; its taps go through dailyListener.
        if(mDailyViewActive) {
            this.mListView.setAdapter(mDailyViewAgendaAdapter);
            // Restores the hour saved before a day or court switch.
            scrollDailyListToLastViewPort();
        } else {
            this.mListView.setAdapter(mEventAgendaAdapter);
            mListView.setEmptyView(getView().findViewById(R.id.agenda_list_empty_view));

            // In list mode, a row tap opens the edit dialog for the event at that position.
            this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    AgendaAdapter adapter = (AgendaAdapter) mListView.getAdapter();
                    Event e = (Event) adapter.getItem(position);
                    Court c = e.getCourt();

                    EventEditDialog dialog = EventEditDialog.newInstance(e, getCurrentDateSet(), c);
                    dialog.show(getActivity().getSupportFragmentManager(), EventEditDialog.TAG);
                }
            });
        }
    }

    /*
     * Called on daily view after listView fully loaded, need to place viewport back to old position
     * if it already was on daily view
     */
    private void scrollDailyListToLastViewPort() {
        // A saved hour of 0 means there is nothing to restore; after use it is reset to 0, so each
        // save is restored once.
        if(mDailyViewAgendaAdapter == null || mListView == null || mDailyListViewPortStartTime == 0) {
            return;
        }
        final int offsetY = mDailyViewAgendaAdapter.getOffsetForViewportHour(mDailyListViewPortStartTime, getContext());
        mDailyListViewPortStartTime = 0;

        // Posted with a short delay so it runs after the current pass that attached the new
        // adapter, then scrolls over 300 ms.
        if(offsetY > 0) {
            this.mListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.smoothScrollBy(offsetY, 300);
                }
            }, 50);
        }
    }

    private List<Court> getCourtsList() {
        // Never returns null, so callers can check the size without a null guard.
        return mCourts == null ? new ArrayList<Court>() : mCourts;
    }

    private void executeFetchRequest(Calendar c, final boolean isRefresh) {
        NetworkManager manager = NetworkManager.getInstance();

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Month is zero-based, so month index 0 and day 5 produce a date ending in "-01-05".
        final String queryParams = "?date=" + String.format("%04d-%02d-%02d", year, month + 1, day);
        final String timeStamp = manager.getTimeStamp();

        // The timestamp from NetworkManager is appended as its own query segment after the date.
        Request request = new Request.Builder()
                .url(manager.getBaseURL() + "/events" + queryParams + "&" + timeStamp)
                .get()
                .build();

        // Initial loads hide the list behind the progress view; refreshes show the swipe
        // indicator.
        if(!isRefresh) {
            this.showProgress(true);
        } else {
            this.mSwipeLayout.setRefreshing(true);
        }

        this.mFetchTask = manager.getClient().newCall(request);

        this.mFetchTask.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled call or a detached fragment ends silently. Other failures report an
                // empty list with success false, which shows the error dialog.
                if(getActivity() == null || call.isCanceled()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onFetchResponse(new ArrayList<Object>(), false, isRefresh);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Runs on OkHttp's background thread and blocks there while courts load, so the
                // spinner built in onFetchResponse sees them.
                executeGetCourtsRequest();

                boolean success = false;
                List<Event> data;

                // Any non-success status or parse exception yields an empty list, and success
                // stays false.
                try{
                    if(response.isSuccessful()) {
                        Type eventListType = new TypeToken<ArrayList<Event>>(){}.getType();

                        Gson gson = new Gson();
                        data = gson.fromJson(response.body().charStream(), eventListType);
                        success = true;
                    } else {
                        data = new ArrayList<Event>();
                    }
                }catch (Exception e) {
                    data = new ArrayList<Event>();
                }
                // Releases the response once its body has been read.
                response.close();

                // Orders by court name ignoring case, then by each start date's get(3) value, then
                // by each end date's get(3) value, so events sharing a court name are adjacent for
                // the grouping loop below.
                Collections.sort(data, new Comparator<Event>() {
                    @Override
                    public int compare(Event lhs, Event rhs) {
                        int courtNameCompare = String.CASE_INSENSITIVE_ORDER.compare(lhs.getCourt().getName(), rhs.getCourt().getName());

                        if(courtNameCompare != 0) {
                            return courtNameCompare;
                        }

                        Integer startTimeLHS = lhs.getStartDate().get(3);
                        Integer startTimeRHS = rhs.getStartDate().get(3);

                        int startTimeComp = startTimeLHS - startTimeRHS;

                        if(startTimeComp != 0) {
                            return startTimeComp;
                        }

                        Integer endTimeLHS = lhs.getEndDate().get(3);
                        Integer endTimeRHS = rhs.getEndDate().get(3);

                        return endTimeLHS - endTimeRHS;
                    }
                });

                List<Object> items = new ArrayList<>();

                int lastCourtId = -1;

                // A header is inserted whenever the court id changes: events A and B on court 1
                // and C on court 2 become [court 1, A, B, court 2, C].
                if(data.size() > 0) { //add a header item for each court
                    for (Event e : data) {

                        if (lastCourtId != e.getCourt().getId()) {
                            items.add(e.getCourt());
                            lastCourtId = e.getCourt().getId();
                        }

                        items.add(e);
                    }
                }

                // Called on the background thread; onFetchResponse posts its UI work itself.
                onFetchResponse(items, success, isRefresh);
            }
        });
    }

    /*
     * Court spinner setup
     */
    private void setupCourtSpinner() {
        // Nothing to show until courts have been fetched.
        if(mCourts == null) {
            return;
        }

        // The spinner is looked up in the activity's view hierarchy, not in the fragment's.
        mCourtSpinner = (Spinner) this.getActivity().findViewById(R.id.agenda_court_spinner);
        CourtSpinnerAdapter adapter = new CourtSpinnerAdapter(this.getActivity(), mCourts, true);
        mCourtSpinner.setAdapter(adapter);

        // Detached while the selection is restored, so the programmatic change does not trigger a
        // reload.
        mCourtSpinner.setOnItemSelectedListener(null);

        // Keeps the previously chosen court by matching ids. If none matches, the spinner keeps
        // its default selection and mDayViewSelectedCourt is unchanged.
        if(mDayViewSelectedCourt != null) {
            for(int i = 0; i < mCourts.size(); i++) {
                if(mDayViewSelectedCourt.getId() == mCourts.get(i).getId()) {
                    mCourtSpinner.setSelection(i, false);
                    break;
                }
            }
        } else if(mCourts.size() > 0) {
            mCourtSpinner.setSelection(0, false);
            mDayViewSelectedCourt = mCourts.get(0);
        }

        // The listener is attached after 50 ms so that selection events from setting the adapter
        // and the selection above do not reach it.
        mCourtSpinner.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCourtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                        // A null header means the view is gone, so the selection is ignored.
                        if(mHeaderDisplay != null) {
                            saveDailyViewViewPortPos();

                            Court c = (Court) mCourtSpinner.getAdapter().getItem(pos);
                            mDayViewSelectedCourt = c;
                            Calendar lastAgendaDate = CommonUtils.getLastAgendaDateFromPrefs(getActivity());
                            // mAgendaData is kept, so a court change rebinds the cached day's
                            // items with a daily adapter for the new court, without fetching.
                            setupContentOnDate(lastAgendaDate);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }
        }, 50);
    }

    /*
     * Fetch Courts Request code
     */
    private void executeGetCourtsRequest() {
        // Courts are fetched once. An empty list left by an earlier failure is retried on the next
        // events response.
        if(mCourts != null && mCourts.size() != 0) {
            return;
        }
        try {
            NetworkManager manager = NetworkManager.getInstance();

            String timeStamp = manager.getTimeStamp();

            Request request = new Request.Builder()
                    .url(manager.getBaseURL() + "/courts?" + timeStamp)
                    .get()
                    .build();

            // execute() blocks, so this must run off the main thread; here it is called from the
            // events callback.
            Response response = manager.getClient().newCall(request).execute();

            // On a non-success status, mCourts keeps its previous value, which may be null.
            if(response.isSuccessful()) {
                Type courtListType = new TypeToken<ArrayList<Court>>(){}.getType();

                Gson gson = new Gson();
                mCourts = gson.fromJson(response.body().charStream(), courtListType);
            }
            response.close();
        } catch (Exception e) {
            // An exception leaves an empty list, which the guard above treats as not loaded.
            this.mCourts = new ArrayList<>();
        }
    }

    /*
     * Network callbacks
     */
    private void onFetchResponse(final List<Object> data, final boolean success, final boolean isRefresh) {
        // Cleared first so runFetchTask and onPause do not cancel a finished call.
        mFetchTask = null;

        if(getActivity() == null) {
            return;
        }

        // Posts to the UI thread because the caller may be OkHttp's background thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Turns off whichever indicator executeFetchRequest turned on.
                if(!isRefresh) {
                    showProgress(false);
                } else {
                    mSwipeLayout.setRefreshing(false);
                }
                // The spinner is set before the list so that mDayViewSelectedCourt is filled when
                // the daily adapter is built.
                setupCourtSpinner();
                setupListView(data);
                // On failure the empty list stays on screen behind the error dialog.
                if(!success) {
                    ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
                    Bundle args = new Bundle();
                    args.putInt("title", R.string.error_generic_title);
                    args.putInt("msg", R.string.error_default_msg);
                    dialogFragment.setArguments(args);
                    dialogFragment.show(getActivity().getSupportFragmentManager(), ErrorDialogFragment.TAG);
                }
            }
        });

    }

    private void onFetchCancelled() {
        mFetchTask = null;
        // Leaves an empty list on screen until the next response arrives.
        showProgress(false);
        setupListView(new ArrayList<Object>());
    }

    /*
     * Progress wheel toggle
     */
    public void showProgress(boolean isShow) {

        if(this.getView() == null) {
            return;
        }

        View progressView;
        View listView;
        View emptyView;
        View swipeRefreshView;
        View fabView;

        progressView = this.getView().findViewById(R.id.agenda_loading_progress);
        listView = this.getView().findViewById(R.id.agenda_list);
        emptyView = this.getView().findViewById(R.id.agenda_list_empty_view);
        swipeRefreshView = this.getView().findViewById(R.id.agenda_swiperefresh);
        fabView = this.getView().findViewById(R.id.fab);

        // If the pager or any looked-up view is missing, the toggle is skipped and visibility
        // stays unchanged.
        if(progressView == null || listView == null || emptyView == null || mPager == null || swipeRefreshView == null || fabView == null || mViewTypeSwitcher == null) {
            return;
        }

        if(isShow) {
            // While loading, day swipes, goToToday and the view-type button are all disabled.
            mPager.setScrollEnabled(false);

            progressView.setVisibility(View.VISIBLE);
            swipeRefreshView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            fabView.setVisibility(View.GONE);

            mViewTypeSwitcher.setOnClickListener(null);
        } else {
            mPager.setScrollEnabled(true);

            progressView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            swipeRefreshView.setVisibility(View.VISIBLE);
            // The empty view stays hidden here; in list mode, setEmptyView lets the ListView show
            // it when its adapter is empty.
            emptyView.setVisibility(View.GONE);
            fabView.setVisibility(View.VISIBLE);

            mViewTypeSwitcher.setOnClickListener(mViewTypeClickListener);
        }
    }

    /*
     * AgendaPagerAdapter class
     */

    private class AgendaPagerAdapter extends PagerAdapter {

        /**
         * Fixed at three pages: previous day, current day and next day.
         */
        private static final int PAGE_COUNT = 3;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View layout;
            LimitedViewPager pager = (LimitedViewPager) container;

            // Position 1 inflates the main page, and positions 0 and 2 inflate the left and right
            // pages.
            if(position == 1) {
                layout = View.inflate(getActivity(), R.layout.agenda_page, null);
            } else if (position == 0) {
                layout = View.inflate(getActivity(), R.layout.agenda_page_left, null);
            } else if (position == 2) {
                layout = View.inflate(getActivity(), R.layout.agenda_page_right, null);
            } else {
                layout = null;
            }

            if(mAllPagesInstantiated < 3) {
                mAllPagesInstantiated++;
            }

            // Added to the pager directly; the view itself is returned below as the page key.
            pager.addView(layout);

            //content is set up only once, after all three pages exist
            if(mAllPagesInstantiated == 3) {
                // Uses the stored day, since the pager holds no date of its own.
                Calendar c = CommonUtils.getLastAgendaDateFromPrefs(getActivity());
                setupContentOnDate(c);

                // Moving past 3 stops later instantiations from re-running setup until setupPager
                // resets the count.
                mAllPagesInstantiated++;
            }

            return layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // An identity check, since instantiateItem returns the page view as its key.
            return view == o;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are compared ignoring case against the two dialog tags.
            if(intent.getAction().equalsIgnoreCase(EventCreateDialog.TAG) || intent.getAction().equalsIgnoreCase(EventEditDialog.TAG)) {
                // Dropping the adapter and cache makes setupPager build fresh pages, whose setup
                // fetches the day again because mAgendaData is null.
                mPagerAdapter = null;
                mAgendaData = null;
                setupPager(getView());
            }
        }
    };
}
