/*
 * Shows one month's usage, picked by the "month" and "year" arguments, in three sections: totals,
 * upload/download, and one row per day. The totals are split into home and foreign usage when
 * roaming traffic exists. refreshData rebuilds all three sections in the shared
 * SeparatedListAdapter; it runs in onActivityCreated, on resume, and then once a minute from a
 * Timer while the fragment is resumed. The header offers a per-app view (only when the
 * traffic-stats wrapper loads) and a graph view, and tapping a day row opens its session list. The
 * showSearch flag comes from the constructor, survives saved state, is passed on to each fragment
 * opened from here, and decides whether the calendar search button appears.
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
import android.widget.TextView;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.adapter.HistoryDayAdapter;
import de.symetix.base.datacheck.adapter.HistoryTotalsAdapter;
import de.symetix.base.datacheck.adapter.SeparatedListAdapter;
import de.symetix.base.datacheck.model.HistoryRowDayModel;
import de.symetix.base.datacheck.model.HistoryTotalsRowModel;
import de.symetix.base.datacheck.model.UsageStatsModel;
import de.symetix.base.datacheck.model.UsageTotalsModel;
import de.symetix.base.datacheck.service.WrapperTrafficStats;
import de.symetix.base.datacheck.ui.ActionBar;
import de.symetix.base.datacheck.utils.FontLoader;
import de.symetix.base.datacheck.utils.Tracker;
import de.symetix.base.datacheck.views.Search;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class HistoryDetailMonthListFragment extends ListFragment {
    /**
     * Exists only between onResume and onPause.
     */
    private Timer mAutoUpdate;
    private LinearLayout mHeaderView;
    private SeparatedListAdapter mListAdapter;
    /**
     * Container id used for fragment replacement; a "layout" argument overrides this default.
     */
    private int mLayout = R.id.layout_history;
    /**
     * Set once, when the class loads, by the static block below; it decides whether the apps
     * button is shown.
     */
    private static boolean mTrafficStatsAvailable = false;
    /**
     * Saved in onSaveInstanceState and read back in onCreate, because a recreated fragment comes
     * through the no-argument constructor.
     */
    private boolean _showSearch = true;

    static {    
        // Catching Throwable also covers errors thrown while loading the wrapper class, so any
        // failure just hides the apps button.
        try {
           WrapperTrafficStats.checkAvailable();
           mTrafficStatsAvailable = true;
        }
        catch (Throwable t) {
           mTrafficStatsAvailable = false;
        }
    }
    
    public HistoryDetailMonthListFragment() {
    }

    public HistoryDetailMonthListFragment(boolean showSearch) {
        _showSearch = showSearch;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The restored value overrides both the default and the constructor value.
        if (savedInstanceState != null) {
            _showSearch = savedInstanceState.getBoolean("showSearch");
        }

        // Arguments must be set before onCreate: a null bundle would fail on containsKey here, and
        // refreshData reads month and year from it.
        Bundle bundle = getArguments();
        if (bundle.containsKey("layout")) {
            mLayout = bundle.getInt("layout");
        }
        mListAdapter = new SeparatedListAdapter(getActivity().getApplicationContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("showSearch", _showSearch);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs once now. The timer below also fires at delay 0 and this class has no throttle, so
        // refreshData runs twice on resume before the 60-second period starts.
        refreshData();
        
        mAutoUpdate = new Timer();
        mAutoUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                // getActivity() is null once the fragment is detached, and then the tick does
                // nothing. refreshData touches the adapter, so it is posted to the UI thread.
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
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops further ticks; onResume makes a new Timer each time.
        mAutoUpdate.cancel();
        mAutoUpdate = null;
    }

    private void refreshData() {
        Bundle bundle = getArguments();
        // The month value is used as Calendar.MONTH, since it goes straight into Calendar.set.
        int shownMonth = bundle.getInt("month");
        int shownYear = bundle.getInt("year");
        Calendar realDate = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.set(shownYear, shownMonth, 1);
        // Number of days in the shown month, for example 29 for February of a leap year; it is the
        // last day listed for months other than the current one.
        int maxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        mListAdapter.clear();
        
        // Non-roaming totals; the upload/download section below uses only these.
        UsageTotalsModel homeTotals = UsageStatsModel.totalsForMonth(shownYear, shownMonth, false);
        
        boolean roaming = false;
        UsageTotalsModel roamingTotals = UsageStatsModel.totalsForMonth(shownYear, shownMonth, true);
        
        // Roaming is shown only when foreign totals exist and have some mobile or Wi-Fi usage.
        // Then the first row is titled as inland usage and a foreign row follows.
        if (roamingTotals != null && 
            (roamingTotals.getTotal3G() > 0 || roamingTotals.getTotalWifi() > 0)) {
            roaming = true;
        }
        
        int totalTitleID = R.string.total;
        if (roaming) {
            totalTitleID = R.string.inland_usage;
        }
        
        ArrayList<HistoryTotalsRowModel> totalRows = new ArrayList<HistoryTotalsRowModel>();
        totalRows.add(new HistoryTotalsRowModel(getString(totalTitleID),
                homeTotals.getTotalWifi(), homeTotals.getTotal3G(), false));

        if (roaming) {
            totalRows.add(new HistoryTotalsRowModel(getString(R.string.foreign_usage),
             roamingTotals.getTotalWifi(), roamingTotals.getTotal3G(), true));
        }
        
        HistoryTotalsAdapter adapter = new HistoryTotalsAdapter(getActivity()
                .getApplicationContext(), totalRows);
        mListAdapter.addSection(" ", adapter);


        // Upload and download rows, each with its Wi-Fi and mobile parts.
        ArrayList<HistoryTotalsRowModel> upDownRows = new ArrayList<HistoryTotalsRowModel>();
        upDownRows.add(new HistoryTotalsRowModel(getString(R.string.upload),
                homeTotals.getTotalWifiUp(), homeTotals.getTotal3GUp(), false));
        upDownRows.add(new HistoryTotalsRowModel(getString(R.string.download),
                homeTotals.getTotalWifiDown(), homeTotals.getTotal3GDown(), false));
        
        HistoryTotalsAdapter upDownAdapter = new HistoryTotalsAdapter(getActivity()
                .getApplicationContext(), upDownRows);
        mListAdapter.addSection("  ", upDownAdapter);
        // Day rows of the shown month. The gap filling below gives a continuous descending list
        // only when rows come with the latest day first.
        Cursor cursor = UsageStatsModel.daysHistory(shownYear, shownMonth, 2);
        cursor.moveToFirst();
        // Last day to list: today for the current month, so no future days appear, and the month's
        // length otherwise.
        int displayDay = maxDays;
        if (shownMonth == realDate.get(Calendar.MONTH)
                && shownYear == realDate.get(Calendar.YEAR)) {
            displayDay = realDate.get(Calendar.DAY_OF_MONTH);
        }

        ArrayList<HistoryRowDayModel> rows = new ArrayList<HistoryRowDayModel>();
        // prevDay is the lowest day listed so far; starting at displayDay + 1 means nothing has
        // been listed yet.
        int prevDay = displayDay + 1;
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
                
                // Fills zero rows for days skipped between the last listed day and this one. For
                // example, with displayDay 10 (prevDay 11), a row for day 8 first adds days 10 and
                // 9, then day 8, leaving prevDay at 8.
                while (prevDay - 1 > day) {
                    rows.add(new HistoryRowDayModel(prevDay - 1, shownMonth,
                            shownYear, 0, 0, false));
                    --prevDay;
                }

                rows.add(new HistoryRowDayModel(day, month, year,
                        data_wifi, data_mobile, isRoaming));
                
                // prevDay moves only when this row is the next day down. A second row for the same
                // day, or a day above displayDay, is listed without moving it.
                if (prevDay - 1 == day) {
                    --prevDay;
                }
            } while (cursor.moveToNext());
        }

        // The stored start date cuts the list off at its day when it falls in the shown month;
        // otherwise the list runs down to day 1.
        SharedPreferences settings = getActivity().getSharedPreferences(
                "DataUsageSettings", Context.MODE_PRIVATE);
        long stDate = settings.getLong("start_date", 0);
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(stDate);
        int firstDay = 1;
        if (shownMonth == startDate.get(Calendar.MONTH) && shownYear == startDate.get(Calendar.YEAR)) {
            firstDay = startDate.get(Calendar.DAY_OF_MONTH);
        }

        // Adds zero rows for the remaining days down to firstDay inclusive; for example, prevDay 5
        // and firstDay 2 add days 4, 3 and 2.
        if (prevDay > firstDay) {
            while (prevDay != firstDay) {
                rows.add(new HistoryRowDayModel(prevDay - 1, shownMonth,
                        shownYear, 0, 0, false));
                --prevDay;
            }
        }
        // All day rows go into one section, placed after the two totals sections.
        HistoryDayAdapter dayAdapter = new HistoryDayAdapter(getActivity()
                .getApplicationContext(), rows);
        mListAdapter.addSection("    ", dayAdapter);
        // The cursor is closed before the redraw.
        cursor.deactivate();
        cursor.close();

        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Only day rows open a detail view; taps on totals rows are ignored.
        if (l.getAdapter().getItem(position) instanceof HistoryRowDayModel) {
            HistoryRowDayModel row = (HistoryRowDayModel) l.getAdapter().getItem(
                    position);

            // This fragment's own arguments bundle is written to and handed on. The next fragment
            // gets the same object, with this month's keys and any "layout" override, plus the
            // tapped date.
            Bundle bundle = getArguments();
            bundle.putInt("day", row.getDay());
            bundle.putInt("month", row.getMonth());
            bundle.putInt("year", row.getYear());

            // Passes showSearch on so the search button setting carries through.
            HistoryDetailSessionListFragment fragment = new HistoryDetailSessionListFragment(_showSearch);
            fragment.setArguments(bundle);
            sendToFragment(fragment, fragment.getClass().toString());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Tracker.trackPage("/my_usage_month_details", getActivity());
        
        refreshData();
        
        // onDestroyView sets the adapter to null, so each new view gets the header, footer and
        // adapter again, with the header added before setListAdapter.
        if (getListAdapter() == null) {
            ListView lv = getListView();
            lv.addHeaderView(mHeaderView, null, false);
            lv.setItemsCanFocus(false);
            lv.addFooterView(new View(getActivity()), null, false);
            setListAdapter(mListAdapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Typeface tf = FontLoader.getInstance(
                getActivity().getApplicationContext()).getHeadlineBold();
        Typeface tfn = FontLoader.getInstance(
                getActivity().getApplicationContext()).getHeadlineNormal();

        LinearLayout rootView = (LinearLayout) inflater.inflate(
                R.layout.layout_history_day, container, false);
        ActionBar ab = new ActionBar(rootView);
        ab.setTitle(getString(R.string.month));
        ab.setLeftButtonVisibility(View.GONE);
        ab.setTypeface(tf);
        
        // Without the flag, the action bar gets no right button.
        if (_showSearch) {
            ab.setRightButton(
                    getResources()
                            .getDrawable(R.drawable.kpn_cal),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(),
                                    Search.class);
                            startActivity(intent);
                        }
                    });
        }

        // Inflated and wired once per instance; the header outlives onDestroyView.
        if (mHeaderView == null) {
            mHeaderView = (LinearLayout) inflater.inflate(
                    R.layout.header_month, null, false);

            // The title is the shown month and year spelled out with a German locale, whatever the
            // device language; its first character is then upper-cased.
            Locale locale = new Locale("de", "de");
            Bundle bundle = getArguments();
            int currentMonth = bundle.getInt("month");
            int currentYear = bundle.getInt("year");
            Calendar cal = Calendar.getInstance();
            cal.set(currentYear, currentMonth, 1);
            SimpleDateFormat formatter = new SimpleDateFormat("MMMMM yyyy",
                    locale);
            String currentDayMonth = formatter.format(cal.getTime());
            TextView tvTitle = (TextView) mHeaderView
                    .findViewById(R.id.header_session_title);
            tvTitle.setText(UsageStatsModel.asUpperCaseFirstChar(currentDayMonth));
            tvTitle.setTypeface(tfn);

            tf = FontLoader.getInstance(
                    getActivity().getApplicationContext()).getHeadlineNormal();
            Button btnMonth = (Button) mHeaderView
                    .findViewById(R.id.header_button_month);
            // The month tab stands for the current screen, so it is disabled.
            btnMonth.setClickable(false);
            btnMonth.setEnabled(false);
            btnMonth.setTypeface(tf);

            Button appsButton = (Button) mHeaderView.findViewById(R.id.header_button_month_apps);
            // The per-app view needs the traffic-stats wrapper; when the wrapper failed to load,
            // the button is hidden.
            if (mTrafficStatsAvailable) {
                appsButton.setTypeface(tf);
                appsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ApplicationsFragment fragment = new ApplicationsFragment(_showSearch);
                        Bundle bundle = getArguments();
                        // Writes day 0 into this fragment's own arguments bundle, which is then
                        // shared with ApplicationsFragment; a later day tap overwrites the value.
                        bundle.putInt("day", 0);
                        fragment.setArguments(bundle);
                        sendToFragment(fragment, fragment.getClass().toString());
                    }
                });
            }
            else {
                appsButton.setVisibility(View.GONE);
            }
            
            Button btnDay = (Button) mHeaderView
                    .findViewById(R.id.header_button_graph);
            btnDay.setTypeface(tf);

            // Opens the month graph with the same arguments bundle and showSearch flag.
            btnDay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HistoryGraphMonthFragment fragment = new HistoryGraphMonthFragment(_showSearch);
                    fragment.setArguments(getArguments());
                    sendToFragment(fragment, fragment.getClass()
                            .toString());
                }
            });
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Setting the adapter to null makes onActivityCreated attach the header, footer and
        // adapter to the next view.
        setListAdapter(null);
    }

    /**
     * Shorthand with addToBackStack set to true.
     */
    private void sendToFragment(Fragment nextFragment, String tag) {
        sendToFragment(nextFragment, tag, true);
    }

    /**
     * Replaces the fragment in mLayout without animation and always records the transaction on the
     * back stack under tag. With addToBackStack false, the current back-stack entry is popped
     * first, so the new screen takes the current one's place. Nothing happens when
     * getFragmentManager() returns null.
     */
    private void sendToFragment(Fragment nextFragment, String tag,
            boolean addToBackStack) {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();
            if (!addToBackStack) {
                getFragmentManager().popBackStack();
            }

            ft.replace(mLayout, nextFragment, tag);
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.addToBackStack(tag);
            ft.commit();
        }
    }
}
