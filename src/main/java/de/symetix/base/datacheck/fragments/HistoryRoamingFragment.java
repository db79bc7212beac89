/*
 * Shows per-day usage rows for the current month under the title roaming_ab_text, with each row
 * built with its last flag set to true and shown through HistoryRoamingDayAdapter. refreshData
 * rebuilds the rows from UsageStatsModel.daysHistory, with today in its own section and the other
 * days in one unlabeled section. As in the monthly view, a Timer refreshes the list every minute
 * while the fragment is resumed and posts each refresh to the UI thread. The header, footer and
 * SeparatedListAdapter are attached only when the list has no adapter. Tapping a day opens its
 * session list in the container named by mLayout and adds that step to the back stack.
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
import android.widget.LinearLayout;
import android.widget.ListView;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.adapter.HistoryRoamingDayAdapter;
import de.symetix.base.datacheck.adapter.SeparatedListAdapter;
import de.symetix.base.datacheck.model.HistoryRowDayModel;
import de.symetix.base.datacheck.model.UsageStatsModel;
import de.symetix.base.datacheck.ui.ActionBar;
import de.symetix.base.datacheck.utils.FontLoader;
import de.symetix.base.datacheck.views.Search;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment to display roaming history items.
 */
public class HistoryRoamingFragment extends ListFragment {

    /**
     * Built once from header_dummy in onCreateView and reused by each new ListView.
     */
    private LinearLayout mHeaderView;
    private SeparatedListAdapter mListAdapter;
    /**
     * Holds a Timer only between onResume and onPause.
     */
    private Timer mAutoUpdate;
    /**
     * Container id for replace() in sendToFragment; the "layout" argument can override it.
     */
    private int mLayout = R.id.layout_history;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unlike the monthly view, this code expects the arguments bundle to be present; only its
        // "layout" key is optional.
        final Bundle bundle = this.getArguments();
        if (bundle.containsKey("layout")) {
            mLayout = bundle.getInt("layout");
        }

        mListAdapter = new SeparatedListAdapter(this.getActivity().getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer starts before the direct refresh below; with zero delay, its first tick posts
        // another refresh to the UI thread, which runs after this method returns.
        mAutoUpdate = new Timer();
        mAutoUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread; a detached fragment has no activity, so that tick is
                // skipped.
                Activity activity = HistoryRoamingFragment.this.getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        refreshData();
                    }
                });
            }
        }, 0, 60 * 1000); // updates each minute
        refreshData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled Timer cannot be reused, so onResume creates a new one each time.
        mAutoUpdate.cancel();
        mAutoUpdate = null;
    }

    /**
     * Reads the current month's days and sorts them into sections: today's row gets its own
     * section titled today, and the other rows go into a list added as one unlabeled section after
     * the loop. The split relies on today's row coming first in cursor order, since rows read
     * before it end up in the list handed to the today adapter. Example: cursor rows for days 12,
     * 11 and 10, with today being day 12, give a today section with day 12 and an unlabeled
     * section with days 11 and 10.
     */
    private void refreshData() {

        final Calendar cal = Calendar.getInstance();
        final int todayDay = cal.get(Calendar.DAY_OF_MONTH);
        final int todayMonth = cal.get(Calendar.MONTH);
        final int todayYear = cal.get(Calendar.YEAR);
        // Queries by the current year and Calendar's zero-based month.
        final Cursor c = UsageStatsModel.daysHistory(todayYear, todayMonth, 1);

        c.moveToFirst();

        int rowDay, rowMonth, rowYear;
        float tWifi = 0, tMobile = 0;
        boolean foundOlderRows = false;
        ArrayList<HistoryRowDayModel> rows = new ArrayList<HistoryRowDayModel>();

        // The count check keeps the do-while away from an empty cursor, where moveToFirst finds no
        // row.
        if (c.getCount() > 0) {
            do {

                // get values from cursor
                rowDay = c.getInt(c.getColumnIndex("day"));
                rowMonth = c.getInt(c.getColumnIndex("month"));
                rowYear = c.getInt(c.getColumnIndex("year"));

                tWifi = c.getFloat(c.getColumnIndex("usage_wifi"));
                tMobile = c.getFloat(c.getColumnIndex("usage_3g"));

                // All three parts must match, so only today's row opens the today section.
                if ((rowDay == todayDay) && (rowMonth == todayMonth) && (rowYear == todayYear)) {

                    final HistoryRoamingDayAdapter usageAdapter = new HistoryRoamingDayAdapter(this.getActivity()
                            .getApplicationContext(), rows);
                    // The adapter gets the list first and the row is added after; then rows is
                    // replaced so that later rows start a separate list.
                    mListAdapter.addSection(getString(R.string.today), usageAdapter);

                    rows.add(new HistoryRowDayModel(rowDay, rowMonth, rowYear, tWifi, tMobile, true));
                    rows = new ArrayList<HistoryRowDayModel>();

                } else {

                    if (!foundOlderRows) {
                        foundOlderRows = true;
                    }

                    rows.add(new HistoryRowDayModel(rowDay, rowMonth, rowYear, tWifi, tMobile, true));

                }

            } while (c.moveToNext());

        }

        // The unlabeled section is added only if some row other than today's was read and its list
        // is not empty.
        if (foundOlderRows && rows.size() > 0) {
            final HistoryRoamingDayAdapter usageAdapter = new HistoryRoamingDayAdapter(this.getActivity().getApplicationContext(),
                    rows);
            mListAdapter.addSection("", usageAdapter);
        }

        // The cursor is released once every row has been turned into a model object.
        c.deactivate();
        c.close();

        mListAdapter.notifyDataSetChanged();

    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refreshData();

        // Header and footer go on only while no adapter is set, because addHeaderView must come
        // before setAdapter on older ListView versions; onDestroyView clears the adapter so a new
        // view repeats this.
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
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // getItem on the adapter that wraps the header offsets for it, so position maps to the
        // tapped day.
        HistoryRowDayModel row = (HistoryRowDayModel) l.getAdapter().getItem(position);

        // This fragment's own arguments bundle is filled and passed on, so the detail fragment
        // also receives the "layout" key, and this fragment's arguments now hold the chosen day.
        final Bundle bundle = this.getArguments();
        bundle.putInt("day", row.getDay());
        bundle.putInt("month", row.getMonth());
        bundle.putInt("year", row.getYear());

        HistoryDetailSessionListFragment historyDetailSessionListFragment = new HistoryDetailSessionListFragment();
        historyDetailSessionListFragment.setArguments(bundle);

        // Goes through the back stack, so Back returns to this list.
        this.sendToFragment(historyDetailSessionListFragment, historyDetailSessionListFragment.getClass().toString());

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        Typeface tf = FontLoader.getInstance(this.getActivity().getApplicationContext()).getHeadlineBold();

        final LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.layout_history_day, container, false);

        // action bar

        final ActionBar ab = new ActionBar(rootView);
        ab.setTitle(this.getString(R.string.roaming_ab_text));
        ab.setLeftButtonVisibility(View.GONE);
        ab.setRightButton(getResources().getDrawable(R.drawable.kpn_cal), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), Search.class);
                startActivity(intent);
            }
        });
        ab.setTypeface(tf);

        if (mHeaderView == null) {
            // Uses header_dummy, so this list has no day/month selector.
            mHeaderView = (LinearLayout) inflater.inflate(R.layout.header_dummy, null, false);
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
     * Replaces the content of mLayout. With addToStack false it first pops the top back-stack
     * entry, and the new transaction goes on the back stack in both cases.
     */
    private void sendToFragment(final Fragment nextFragment, final String tag, boolean addToStack) {
        FragmentManager fm = this.getFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();

            ft.replace(mLayout, nextFragment, tag);
            if (!addToStack) {
                this.getFragmentManager().popBackStack();
            }
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.addToBackStack(tag);
            ft.commit();
        }
    }

}
