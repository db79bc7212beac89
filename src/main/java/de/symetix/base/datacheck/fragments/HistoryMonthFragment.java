/*
 * Shows monthly data usage as a list with a this_month section and an unlabeled section of earlier
 * months, which refreshData rebuilds from UsageStatsModel.monthsHistory(). The list is refreshed
 * when the activity is created, on each resume, and then every minute by a Timer. That Timer runs
 * only between onResume and onPause and hands each refresh to the UI thread. onCreateView builds
 * the action bar and a header once; onActivityCreated attaches the header, a footer and the shared
 * SeparatedListAdapter only when no adapter is set, and onDestroyView resets that. Tapping a month
 * opens its detail list, and the header's day button switches to the daily history; both replace
 * the container whose id is mLayout.
 */
package de.symetix.base.datacheck.fragments;

import android.app.Activity;
import android.content.Intent;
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
import de.symetix.base.datacheck.adapter.HistoryMonthAdapter;
import de.symetix.base.datacheck.adapter.SeparatedListAdapter;
import de.symetix.base.datacheck.model.HistoryRowMonthModel;
import de.symetix.base.datacheck.model.UsageStatsModel;
import de.symetix.base.datacheck.ui.ActionBar;
import de.symetix.base.datacheck.utils.FontLoader;
import de.symetix.base.datacheck.views.Search;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment class for monthly history items
 */
public class HistoryMonthFragment extends ListFragment {

    /**
     * Created once in onCreateView and kept when the view is recreated, so the same header is
     * attached to each new ListView.
     */
    private LinearLayout mHeaderView;
    /**
     * One adapter for the fragment's lifetime; refreshData adds sections to it and
     * onActivityCreated binds it to the list.
     */
    private SeparatedListAdapter mListAdapter;
    /**
     * Holds a Timer only while the fragment is resumed; it is null after onPause.
     */
    private Timer mAutoUpdate;
    /**
     * Container id used by replace() in sendToFragment; the "layout" argument overrides it.
     */
    private int mLayout = R.id.layout_history;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hands the resources to UsageStatsModel before refreshData first queries it in
        // onActivityCreated.
        UsageStatsModel.setResources(this.getResources());

        mListAdapter = new SeparatedListAdapter(this.getActivity().getApplicationContext());
        Bundle bundle = this.getArguments();
        // Arguments are optional here; without a "layout" key the default history container is
        // kept.
        if ((bundle != null) && (bundle.containsKey("layout"))) {
            mLayout = bundle.getInt("layout");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes right away; the timer below also fires with zero delay, so a second refresh
        // follows as soon as its posted Runnable runs.
        refreshData();
        mAutoUpdate = new Timer();
        mAutoUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, where the fragment may already be detached;
                // getActivity() then returns null and the tick is skipped.
                Activity activity = HistoryMonthFragment.this.getActivity();
                if (activity == null) {
                    return;
                }
                // refreshData changes the adapter, so it is posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                       refreshData();
                    }
                });
            }
        }, 0, 60 * 1000); // updates each minute
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the ticks; onResume creates a new Timer because a cancelled Timer cannot be
        // scheduled again.
        mAutoUpdate.cancel();
        mAutoUpdate = null;
    }

    /**
     * Walks the cursor once, skips months after the current one, and splits rows into two lists.
     * Current-month rows go into the list behind the this_month section; from the first earlier
     * month on, rows go into a new list that becomes an unlabeled section after the loop. The
     * split relies on current-month rows coming before earlier ones in cursor order. Example:
     * today's Calendar.MONTH is 3 and the cursor holds only month 2 of the same year; that row
     * adds a zero-usage month-3 row under this_month, then goes into the earlier list. An empty
     * cursor adds no section.
     */
    private void refreshData() {
        // get actual data
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so the comparisons below assume the stored month column
        // uses the same numbering.
        final int todayMonth = cal.get(Calendar.MONTH);
        final int todayYear = cal.get(Calendar.YEAR);

        Cursor c = UsageStatsModel.monthsHistory();

        c.moveToFirst();

        boolean foundOlderRows = false, addedSection = false;
        boolean todayHasHistory = false;
        int rowMonth = 0, rowYear = 0;
        float tWifi = 0, tMobile = 0;
        int roaming;
        ArrayList<HistoryRowMonthModel> rows = new ArrayList<HistoryRowMonthModel>();

        // moveToFirst does not guard an empty cursor; this count check keeps the do-while from
        // reading a row that is not there.
        if (c.getCount() > 0) {
            do {
                // get values from cursor
                rowMonth = c.getInt(c.getColumnIndex("month"));
                rowYear = c.getInt(c.getColumnIndex("year"));
                tWifi = c.getFloat(c.getColumnIndex("usage_wifi"));
                tMobile = c.getFloat(c.getColumnIndex("usage_3g"));
                roaming = c.getInt(c.getColumnIndex("roaming"));

                // Together with the next check this drops any row later than today's month: an
                // earlier year passes whatever its month, and the same year passes only up to
                // todayMonth.
                if (rowYear <= todayYear) {
                    if ((rowYear < todayYear) || (rowMonth <= todayMonth)) {
                        if ((rowMonth == todayMonth) && (rowYear == todayYear)) {
                            // add current month
                            HistoryMonthAdapter usageAdapter = new HistoryMonthAdapter(this.getActivity().getApplicationContext(), rows);
                            // An adapter is built for each current-month row, but only the first
                            // one is added, so this_month is added once per pass.
                            if (!addedSection) {
                                mListAdapter.addSection(getString(R.string.this_month), usageAdapter);
                                addedSection = true;
                            }
                            rows.add(new HistoryRowMonthModel(rowYear, rowMonth, tWifi, tMobile, roaming));
                            // Tells the earlier-month branch that this_month already has real
                            // data, so no zero placeholder is needed.
                            todayHasHistory = true;
                        } else {
                            // add older months
                            if (!foundOlderRows) {
                                // add today to the first cell, even there is no data
                                if (!todayHasHistory) {
                                    // Placeholder so the current month still heads the list when
                                    // it has no stored usage, with zero Wi-Fi, mobile and roaming
                                    // values.
                                    rows.add(new HistoryRowMonthModel(todayYear, todayMonth, 0, 0, 0));
                                    mListAdapter.addSection(getString(R.string.this_month),
                                            new HistoryMonthAdapter(this.getActivity().getApplicationContext(), rows));
                                }
                                // first time of entering
                                rows = new ArrayList<HistoryRowMonthModel>();
                                foundOlderRows = true;
                            }
                            rows.add(new HistoryRowMonthModel(rowYear, rowMonth, tWifi, tMobile, roaming));
                        }
                    }

                }
            } while (c.moveToNext());
        }

        // Earlier months get one section with an empty title, added after the loop once the list
        // is complete.
        if (foundOlderRows) {
            final HistoryMonthAdapter usageAdapter = new HistoryMonthAdapter(this.getActivity().getApplicationContext(), rows);
            mListAdapter.addSection("", usageAdapter);
        }

        // The cursor is released here; the values were already read into model objects.
        c.deactivate();
        c.close();

        // Tells the list to redraw with the sections added above.
        mListAdapter.notifyDataSetChanged();

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The ListView's adapter wraps mListAdapter with the header and footer, so position counts
        // the header and getItem still maps to the tapped row.
        HistoryRowMonthModel row = (HistoryRowMonthModel) l.getAdapter().getItem(position);

        Bundle bundle = new Bundle();
        bundle.putInt("month", row.getMonth());
        bundle.putInt("year", row.getYear());

        HistoryDetailMonthListFragment historyDetailMonthListFragment = new HistoryDetailMonthListFragment();
        historyDetailMonthListFragment.setArguments(bundle);

        // Added to the back stack, so Back returns to the month list.
        this.sendToFragment(historyDetailMonthListFragment, historyDetailMonthListFragment.getClass().toString());
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fills the adapter before it is bound, so the list shows data on its first layout.
        refreshData();

        // Header and footer are added only while no adapter is set, since older ListView versions
        // accept addHeaderView only before setAdapter; onDestroyView clears the adapter so a
        // recreated view goes through this again.
        if (this.getListAdapter() == null) {

            ListView lv = this.getListView();
            lv.addHeaderView(mHeaderView, null, false);
            // adds an empty, non-selectable view to the bottom of the list
            lv.addFooterView(new View(this.getActivity()), null, false);
            lv.setItemsCanFocus(false);

            this.setListAdapter(mListAdapter);
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        Typeface tf = FontLoader.getInstance(this.getActivity().getApplicationContext()).getHeadlineBold();

        final LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.layout_history_day, container, false);

        // action bar

        final ActionBar ab = new ActionBar(rootView);
        ab.setTitle(this.getString(R.string.history));
        ab.setLeftButtonVisibility(View.GONE);
        ab.setTypeface(tf);
        ab.setRightButton(getResources().getDrawable(R.drawable.kpn_cal), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), Search.class);
                startActivity(intent);
            }
        });
        // The month button is disabled because it marks the current view; only the day button
        // navigates.
        if (mHeaderView == null) {
            mHeaderView = (LinearLayout) inflater.inflate(R.layout.header_day_month_selector, null, false);

            tf = FontLoader.getInstance(this.getActivity().getApplicationContext()).getHeadlineNormal();
            Button headerButton = (Button) mHeaderView.findViewById(R.id.header_button_month);
            headerButton.setClickable(false);
            headerButton.setEnabled(false);
            headerButton.setTypeface(tf);
            Button selectButton = (Button) mHeaderView.findViewById(R.id.header_button_day);
            selectButton.setTypeface(tf);
            selectButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    HistoryDayFragment historyDayFragment = new HistoryDayFragment();
                    // Passed without adding to the back stack, so switching between the day and
                    // month views does not pile up entries.
                    sendToFragment(historyDayFragment, historyDayFragment.getClass().toString(), false);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets the next onActivityCreated attach the header and footer to the recreated ListView.
        this.setListAdapter(null);
    }

    private void sendToFragment(final Fragment nextFragment, final String tag) {
        this.sendToFragment(nextFragment, tag, true);
    }

    /**
     * Does nothing when the fragment has no FragmentManager, as when it is not attached.
     */
    private void sendToFragment(final Fragment nextFragment, final String tag, boolean addToStack) {
        FragmentManager fm = this.getFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();

            ft.replace(mLayout, nextFragment, tag);

            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            if (addToStack) {
                ft.addToBackStack(tag);
            }
            ft.commit();
        }
    }

}
