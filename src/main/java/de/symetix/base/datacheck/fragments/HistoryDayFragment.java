/*
 * Shows the current month's usage per day as a list with a "today" section and an untitled section
 * for earlier days, which refreshData rebuilds from the usage database. onCreate makes the shared
 * SeparatedListAdapter, and onCreateView builds the action bar and, once per instance, the header.
 * onActivityCreated fills the adapter and attaches it along with the header and footer. While the
 * fragment is resumed, a Timer posts refreshData to the UI thread every minute, and refreshData
 * skips any run that comes less than six seconds after the last one. Tapping a day opens that
 * date's session list on the back stack, while the month header button switches to the month view
 * without a back-stack entry.
 */
package de.symetix.base.datacheck.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.adapter.HistoryDayAdapter;
import de.symetix.base.datacheck.adapter.SeparatedListAdapter;
import de.symetix.base.datacheck.model.HistoryRowDayModel;
import de.symetix.base.datacheck.model.UsageStatsModel;
import de.symetix.base.datacheck.ui.ActionBar;
import de.symetix.base.datacheck.utils.FontLoader;
import de.symetix.base.datacheck.utils.Tracker;
import de.symetix.base.datacheck.views.Search;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class HistoryDayFragment extends ListFragment {
    /**
     * Created in onResume, then cancelled and set to null in onPause, so it exists only while the
     * fragment is resumed.
     */
    private Timer mAutoUpdate;
    /**
     * Inflated once in onCreateView and kept when the view is recreated; it is added to each new
     * ListView as a header that can't be selected.
     */
    private LinearLayout mHeaderView;
    /**
     * Created once in onCreate; refreshData clears and refills it, and onActivityCreated sets it
     * as the list adapter.
     */
    private SeparatedListAdapter mListAdapter;
    /**
     * Wall-clock time of the last refresh that ran; the starting value of 0 lets the first call
     * through.
     */
    private long mLastRefresh = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mListAdapter = new SeparatedListAdapter(getActivity().getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();

        Tracker.trackPage("/history_startpage", getActivity());

        mAutoUpdate = new Timer();
        // First run comes at delay 0, then one every 60000 ms. TimerTask runs on the timer's own
        // thread, so the refresh is posted to the UI thread. getActivity() is null once the
        // fragment is detached, and then the tick does nothing.
        mAutoUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        refreshData();
                    };
                });
            }
        }, 0, 60000); // updates each 60 seconds

        // When this direct call runs first, the timer's immediate tick falls inside the 6-second
        // throttle and is skipped.
        refreshData();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops further ticks; a cancelled Timer can't be scheduled again, which is why onResume
        // makes a new one.
        mAutoUpdate.cancel();
        mAutoUpdate = null;
    }

    private void refreshData() {
        Calendar cal = Calendar.getInstance();
        // Throttle: a refresh at 12:00:00 blocks further calls until 12:00:06. getActivity() is
        // needed below for contexts and preferences.
        if (getActivity() != null
                && cal.getTimeInMillis() - mLastRefresh >= 6000) {
            mLastRefresh = cal.getTimeInMillis();
            int todayDay = cal.get(Calendar.DAY_OF_MONTH);
            int todayMonth = cal.get(Calendar.MONTH);
            int todayYear = cal.get(Calendar.YEAR);
            // Day rows for the current month; the cursor is closed at the end of this method.
            Cursor cursor = UsageStatsModel.daysHistory(todayYear, todayMonth, 2);
            cursor.moveToFirst();
            // Ends as the day of the last accepted cursor row, or today if none was accepted; the
            // zero-row fill below counts down from here.
            int prevDay = todayDay;
            // Clearing first means each refresh rebuilds every section from scratch.
            mListAdapter.clear();
            // Set by the first row older than today; from then on, rows holds the earlier-days
            // list.
            boolean foundOlderRows = false;
            // Set once the today section has been added from a real today row.
            boolean prevSection = false;
            // Set once the today section exists, whether it holds real data or a zero placeholder.
            boolean hasTodaysData = false;
            // The section adapter keeps a reference to this list. The variable is later pointed at
            // a new list so that older days don't end up in the today section.
            ArrayList<HistoryRowDayModel> rows = new ArrayList<HistoryRowDayModel>();

            boolean hasCursorRows = false;
            if (cursor.getCount() > 0) {
                do {
                    int day = cursor.getInt(cursor.getColumnIndex("day"));
                    int month = cursor.getInt(cursor.getColumnIndex("month"));
                    int year = cursor.getInt(cursor.getColumnIndex("year"));
                    float data_wifi = cursor.getFloat(cursor
                            .getColumnIndex("usage_wifi"));
                    float data_mobile = cursor.getFloat(cursor
                            .getColumnIndex("usage_3g"));
                    boolean isRoaming = cursor
                            .getInt(cursor.getColumnIndex("roaming")) == 1 ? true
                            : false;
                    // Skips rows dated after today. For example, with today at day 10 of month 4,
                    // a row for day 12 of month 4 is skipped, while day 25 of month 3 passes.
                    if (year <= todayYear && (year < todayYear || month <= todayMonth)
                            && (year < todayYear || month < todayMonth || day <= todayDay)) {
                        prevDay = day;
                        hasCursorRows = true;
                        if (day == todayDay && month == todayMonth
                                && year == todayYear) {
                            // The adapter wraps the rows list itself, so today rows added after
                            // the section is created still show in it. An adapter is built for
                            // each today row, but only the first one is added.
                            HistoryDayAdapter adapter = new HistoryDayAdapter(getActivity()
                                    .getApplicationContext(),
                                    rows);
                            if (!prevSection) {
                                mListAdapter.addSection(
                                        getString(R.string.today),
                                        adapter);
                                prevSection = true;
                            }
                            rows.add(new HistoryRowDayModel(day, month, year,
                                    data_wifi, data_mobile, isRoaming));
                            hasTodaysData = true;
                        } else {
                            // On the first older row, the today section is closed off, with a zero
                            // placeholder for today if no today row came before, and a fresh list
                            // is started for older days.
                            if (!foundOlderRows) {
                                if (!hasTodaysData) {
                                    // didn't find data of today
                                    rows.add(new HistoryRowDayModel(todayDay,
                                            todayMonth, todayYear, 0, 0, false));
                                    mListAdapter.addSection(
                                            getString(R.string.today),
                                            new HistoryDayAdapter(getActivity()
                                                    .getApplicationContext(),
                                                    rows));
                                    hasTodaysData = true;
                                }

                                // force new list
                                rows = new ArrayList<HistoryRowDayModel>();
                                foundOlderRows = true;
                            }
                            rows.add(new HistoryRowDayModel(day, month, year,
                                    data_wifi, data_mobile, isRoaming));
                        }
                    }
                } while (cursor.moveToNext());
            }

            // No row up to today was found, so today is shown with zero usage. This way the today
            // section exists after every refresh.
            if (!hasCursorRows) {
                rows.add(new HistoryRowDayModel(todayDay, todayMonth,
                        todayYear, 0, 0, false));
                mListAdapter.addSection(getString(R.string.today),
                        new HistoryDayAdapter(getActivity()
                                .getApplicationContext(),
                                rows));
                
                // force new list
                rows = new ArrayList<HistoryRowDayModel>();
            }
            
            // A missing key gives the default 0, whose month and year never match the current
            // ones, so firstDay stays 1. A stored date in the current month cuts the list off at
            // that day.
            SharedPreferences settings = getActivity().getSharedPreferences(
                    "DataUsageSettings", Context.MODE_PRIVATE);
            long stDate = settings.getLong("start_date", 0);
            Calendar startDate = Calendar.getInstance();
            startDate.setTimeInMillis(stDate);
            int firstDay = 1;
            if (todayMonth == startDate.get(Calendar.MONTH) && todayYear == startDate.get(Calendar.YEAR)) {
                firstDay = startDate.get(Calendar.DAY_OF_MONTH);
            }

            if (!foundOlderRows) {
                // the days before today get a list of their own
                rows = new ArrayList<HistoryRowDayModel>();
            }
            // Adds zero rows from prevDay - 1 down to firstDay; for example, prevDay 5 and
            // firstDay 1 add days 4, 3, 2 and 1. Nothing is added when prevDay is at or below
            // firstDay. These rows always carry today's month and year.
            while (prevDay > firstDay) {
                foundOlderRows = true;
                prevDay--;
                rows.add(new HistoryRowDayModel(prevDay, todayMonth,
                        todayYear, 0, 0, false));
            }
            // The earlier-days section has an empty title and is left out when there are no
            // earlier rows, for example on day 1 with no older data.
            if (foundOlderRows && rows.size() > 0) {
                HistoryDayAdapter adapter = new HistoryDayAdapter(getActivity()
                        .getApplicationContext(),
                        rows);
                mListAdapter.addSection("", adapter);
            }
            // The cursor is released before the adapter is told to redraw.
            cursor.deactivate();
            cursor.close();

            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills the adapter before it is attached; refreshData needs getActivity(), which is
        // available by now.
        refreshData();

        // onDestroyView sets the adapter to null, so this block runs for every new view. It adds
        // the header and footer before setListAdapter, which older ListView versions require.
        if (getListAdapter() == null) {
            ListView lv = getListView();
            lv.addHeaderView(mHeaderView, null, false);
            // Empty footer view that can't be selected.
            lv.addFooterView(new View(getActivity()), null, false);
            lv.setItemsCanFocus(false);

            setListAdapter(mListAdapter);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // With a header present, the ListView's own adapter counts the header, so position maps to
        // the item without an offset. Header and footer were added as not selectable.
        HistoryRowDayModel row = (HistoryRowDayModel) l.getAdapter().getItem(
                position);
        Bundle bundle = new Bundle();
        bundle.putInt("day", row.getDay());
        bundle.putInt("month", row.getMonth());
        bundle.putInt("year", row.getYear());

        HistoryDetailSessionListFragment fragment = new HistoryDetailSessionListFragment();
        fragment.setArguments(bundle);
        // The tag is the class name, and the transaction goes on the back stack, so Back returns
        // to this list.
        sendToFragment(fragment, fragment.getClass().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Typeface tf = FontLoader.getInstance(
                getActivity().getApplicationContext()).getHeadlineBold();

        LinearLayout rootView = (LinearLayout) inflater.inflate(
                R.layout.layout_history_day, container, false);
        ActionBar ab = new ActionBar(rootView);
        ab.setTitle(getString(R.string.history));
        ab.setLeftButtonVisibility(View.GONE);
        // The calendar button opens the Search activity.
        ab.setRightButton(
                getResources().getDrawable(R.drawable.kpn_cal),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(),
                                Search.class);
                        startActivity(intent);
                    }
                });
        ab.setTypeface(tf);

        // The header outlives onDestroyView, so it is inflated and its listeners set only once per
        // fragment instance.
        if (mHeaderView == null) {
            mHeaderView = (LinearLayout) inflater.inflate(
                    R.layout.header_day_month_selector, null, false);

            tf = FontLoader.getInstance(
                    getActivity().getApplicationContext()).getHeadlineNormal();
            Button btnDay = (Button) mHeaderView
                    .findViewById(R.id.header_button_day);
            // The day tab stands for the current screen, so it is disabled.
            btnDay.setClickable(false);
            btnDay.setEnabled(false);
            btnDay.setTypeface(tf);
            Button btnMonth = (Button) mHeaderView
                    .findViewById(R.id.header_button_month);
            btnMonth.setTypeface(tf);

            // Switches to the month view without a back-stack entry, so Back doesn't return to
            // this day list.
            btnMonth.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    HistoryMonthFragment fragment = new HistoryMonthFragment();
                    sendToFragment(fragment, fragment.getClass().toString(),
                            false);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Setting the adapter to null makes onActivityCreated add the header, footer and adapter
        // again to the next view.
        setListAdapter(null);
    }

    /**
     * Shorthand that always adds the transaction to the back stack.
     */
    private void sendToFragment(Fragment nextFragment, String tag) {
        sendToFragment(nextFragment, tag, true);
    }

    /**
     * Replaces whatever is in the history container with nextFragment, without animation. Nothing
     * happens when getFragmentManager() returns null, for example when the fragment is detached.
     */
    private void sendToFragment(Fragment nextFragment, String tag,
            boolean addToBackStack) {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.layout_history, nextFragment, tag);
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);

            if (addToBackStack) {
                ft.addToBackStack(tag);
            }
            ft.commit();
        }
    }
}
