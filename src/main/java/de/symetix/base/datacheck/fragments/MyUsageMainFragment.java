/*
 * Builds a screen showing this month's mobile data usage against a user-set limit, plus roaming
 * and average usage, as a list with a fixed header. onCreate inflates the header once and keeps
 * it, and onActivityCreated attaches it to the ListView before the sectioned adapter is set.
 * refreshView rebuilds the adapter's sections from UsageStatsModel and calls setupView, which
 * redraws the header's progress bars and speech bubbles. While resumed, a Timer calls refreshView
 * every minute on the UI thread, and onPause cancels it. Tapping a row opens a history fragment in
 * the R.id.layout_my_usage container and adds it to the back stack.
 */
package de.symetix.base.datacheck.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.adapter.AverageUsageOverviewAdapter;
import de.symetix.base.datacheck.adapter.RoamingOverviewAdapter;
import de.symetix.base.datacheck.adapter.SeparatedListMainAdapter;
import de.symetix.base.datacheck.adapter.UsageOverviewAdapter;
import de.symetix.base.datacheck.model.UsageOverviewRowModel;
import de.symetix.base.datacheck.model.UsageStatsModel;
import de.symetix.base.datacheck.ui.ActionBar;
import de.symetix.base.datacheck.ui.SpeechBubble;
import de.symetix.base.datacheck.utils.FontLoader;
import de.symetix.base.datacheck.utils.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import nl.selvador.android.framework.eidatabase.EIDatabase;
import nl.selvador.android.framework.eidatabase.EIDatabaseException;

public class MyUsageMainFragment extends ListFragment {
    /* UI stuff */
    private LinearLayout mHeaderView;
    /**
     * Cleared and refilled with sections on each refresh that passes the throttle in refreshView;
     * the same instance is set as the list adapter.
     */
    private SeparatedListMainAdapter mListAdapter;

    /**
     * Stays null if EIDatabase.getInstance throws in onCreate.
     */
    private EIDatabase mDb;

    /**
     * Assigned only on the over-limit branch of setupView where usage is at most double the limit;
     * the over-usage bubble listener reads it.
     */
    private ProgressBar mAboveLimit;
    private ProgressBar mBelowLimit;
    /**
     * First list position that opens the roaming history. Starts at 2 and is reset on each refresh
     * to the first section's row count plus 2, so it is 4 with the two usage rows.
     */
    private int mRoamingPosition = 2;
    /**
     * Created in onResume and cancelled and nulled in onPause, so a pause must follow a resume.
     */
    private Timer mAutoUpdate;

    /**
     * Time in milliseconds of the last refresh that ran. The starting value 0 makes the first
     * delta huge, so the first call always passes the throttle.
     */
    private long mLastRefresh = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If this fails, the stack trace is printed and the fragment carries on with no database
        // set on UsageStatsModel.
        try {
            mDb = EIDatabase.getInstance();
            UsageStatsModel.setDatabase(mDb);
        } catch (EIDatabaseException e) {
            e.printStackTrace();
        }

        mListAdapter = new SeparatedListMainAdapter(getActivity());

        // German locale, so pattern "MMMMM" gives the full German month name and "d. MMMMM" gives
        // the day followed by that name.
        Locale locale = new Locale("de", "de");
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("MMMMM", locale);
        String monthName = formatter.format(cal.getTime());
        SimpleDateFormat formatterDate = new SimpleDateFormat("d. MMMMM", locale);
        String currentDayMonth = formatterDate.format(cal.getTime());

        LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because ListView.addHeaderView attaches it later in
        // onActivityCreated.
        mHeaderView = (LinearLayout) inflater.inflate(R.layout.header_my_usage, null, false);

        // headlines
        Typeface tf = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineNormal();
        Typeface tfb = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineBold();

        TextView tvTitle = (TextView) mHeaderView.findViewById(R.id.my_usage_title);
        tvTitle.setText(getString(R.string.mobile_internet_usage_month, monthName));
        tvTitle.setTypeface(tf);

        TextView tvSubTitle = (TextView) mHeaderView.findViewById(R.id.my_usage_subtitle);
        tvSubTitle.setText(getString(R.string.today) + " " + currentDayMonth);
        tvSubTitle.setTypeface(tf);

        TextView tvLimit = (TextView) mHeaderView.findViewById(R.id.usage_progress_limit_0mb);
        tvLimit.setTypeface(tf);

        TextView tvUsage = (TextView) mHeaderView.findViewById(R.id.usage_progress_0mb);
        tvUsage.setTypeface(tfb);

        TextView tvOverLimit = (TextView) mHeaderView.findViewById(R.id.usage_progress_over_limit);
        tvOverLimit.setTypeface(tf);

        // Opens the fixed URL in whatever app handles ACTION_VIEW for it.
        Button mKundencenter = (Button) mHeaderView.findViewById(R.id.kundencenterButton);

        mKundencenter.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://flats.example"));
                startActivity(browserIntent);

            }

        });

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        boolean isDay = false;
        // Positions count the header view added in onActivityCreated. Every position at or beyond
        // mRoamingPosition opens the roaming history for today, which includes the rows of any
        // sections added after the roaming one.
        if (position >= mRoamingPosition) {
            Fragment frag = new HistoryRoamingFragment();
            Calendar cal = Calendar.getInstance();
            Bundle bundle = new Bundle();
            bundle.putInt("day", cal.get(Calendar.DAY_OF_MONTH));
            bundle.putInt("month", cal.get(Calendar.MONTH));
            bundle.putInt("year", cal.get(Calendar.YEAR));
            // Passes the container id so the next screen can open further fragments in the same
            // layout.
            bundle.putInt("layout", R.id.layout_my_usage);
            frag.setArguments(bundle);
            sendToFragment(frag, frag.getClass().toString());
        } else {
            Fragment frag;
            // Position 2 opens the session list for today and gets a day argument. Any other
            // position below mRoamingPosition opens the month list, with only month and year set.
            if (position == 2) {
                isDay = true;
                frag = new HistoryDetailSessionListFragment();
            } else
                frag = new HistoryDetailMonthListFragment();
            if (frag != null) {
                Calendar cal = Calendar.getInstance();
                Bundle bundle = new Bundle();
                if (isDay)
                    bundle.putInt("day", cal.get(Calendar.DAY_OF_MONTH));
                // Calendar.MONTH is zero-based, so January is sent as 0.
                bundle.putInt("month", cal.get(Calendar.MONTH));
                bundle.putInt("year", cal.get(Calendar.YEAR));
                bundle.putInt("layout", R.id.layout_my_usage);
                frag.setArguments(bundle);
                sendToFragment(frag, frag.getClass().toString());
            }
        }
    }

    public void onResume() {
        super.onResume();
        // Records a page view for this screen with the shared Tracker helper.
        Tracker.trackPage("/my_usage", getActivity());

        // The timer below fires at once (delay 0). That second call usually lands within 6000 ms
        // of this one and is skipped by the throttle in refreshView.
        refreshView();
        mAutoUpdate = new Timer();
        // TimerTask runs on the Timer's own thread, so the view work is posted to the UI thread.
        mAutoUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                // The fragment can be detached between ticks; without this check runOnUiThread
                // would be called on null.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        refreshView();
                    }
                });
            }
        }, 0, 60000);
    }

    public void onPause() {
        super.onPause();
        mAutoUpdate.cancel();
        mAutoUpdate = null;
    }

    public void refreshView() {
        Calendar cal = Calendar.getInstance();

        // Elapsed time since the last refresh that ran. A value of zero or less means the clock
        // moved backwards, and that also forces a refresh.
        long timeDelta = cal.getTimeInMillis() - mLastRefresh;

        // Runs at most once per 6000 ms, and only while attached, because getActivity is needed
        // for preferences and fonts.
        if (getActivity() != null && (timeDelta >= 6000 || timeDelta <= 0)) {
            mLastRefresh = cal.getTimeInMillis();

            // The false flag on daily3GUsage and monthly3GUsage selects non-roaming usage; the
            // roaming figures below pass true.
            float daily3GUsage = UsageStatsModel.daily3GUsage(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                    false);
            UsageStatsModel.weekly3GUsage(cal.get(Calendar.YEAR), cal.get(Calendar.WEEK_OF_YEAR));
            float monthly3GUsage = UsageStatsModel.monthly3GUsage(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), false);

            float avgDaily3GUsage = UsageStatsModel.average3GDayUsage();
            float avgWeekly3GUsage = UsageStatsModel.average3GWeekUsage();
            float avgMonthly3GUsage = UsageStatsModel.average3GMonthUsage();

            mListAdapter.clear();
            SharedPreferences settings = getActivity().getSharedPreferences("DataUsageSettings", Context.MODE_PRIVATE);

            // data_limit is in megabytes with a default of 500, while usage is in bytes. For
            // example, 262144000 bytes against 500 MB (524288000 bytes) gives 50, shown as
            // "(50.0%) ".
            float percentage = 100 * monthly3GUsage / (1024f * 1024f * settings.getInt("data_limit", 500));

            Typeface tfb = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineBold();

            Calendar calendar = Calendar.getInstance();
            // Roaming header item, shown only when this month has roaming usage.
            LinearLayout roamingItem = (LinearLayout) mHeaderView.findViewById(R.id.usage_roaming_item);
            float monthlyRoamUsage = UsageStatsModel.monthly3GUsage(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), true);
            ArrayList<UsageOverviewRowModel> data = new ArrayList<UsageOverviewRowModel>();
            data.add(new UsageOverviewRowModel(getString(R.string.today), UsageStatsModel.stringFromByteSize(daily3GUsage)));
            data.add(new UsageOverviewRowModel(getString(R.string.month), String.format("(%1.1f%%) ", percentage)
                    + UsageStatsModel.stringFromByteSize(monthly3GUsage)));

            UsageOverviewAdapter adapter = new UsageOverviewAdapter(getActivity().getApplicationContext(), data);
            // With roaming in the month, the first section is titled as domestic usage; otherwise
            // it gets the general details title.
            int titleResId;
            if (monthlyRoamUsage > 0)
                titleResId = R.string.inland_usage;
            else
                titleResId = R.string.mobile_internet_usage_details;
            mListAdapter.addSection(getString(titleResId), adapter, false);
            // Counts the rows of the first section plus 2 to find where roaming rows begin, for
            // onListItemClick.
            mRoamingPosition = adapter.getCount() + 2;
            if (monthlyRoamUsage > 0) {
                roamingItem.setVisibility(View.VISIBLE);
                float dailyRoamUsage = UsageStatsModel
                        .daily3GUsage(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), true);

                TextView roamValue = (TextView) mHeaderView.findViewById(R.id.my_usage_mobile_internet_header);
                roamValue.setTypeface(tfb);

                ArrayList<UsageOverviewRowModel> roamingData = new ArrayList<UsageOverviewRowModel>();
                // The roaming "today" row appears only when today has roaming usage; the month row
                // always appears in this branch.
                if (dailyRoamUsage > 0)
                    roamingData.add(new UsageOverviewRowModel(getString(R.string.today), UsageStatsModel.stringFromByteSize(dailyRoamUsage)));
                roamingData.add(new UsageOverviewRowModel(getString(R.string.month), UsageStatsModel.stringFromByteSize(monthlyRoamUsage)));

                RoamingOverviewAdapter roamingAdapter = new RoamingOverviewAdapter(getActivity().getApplicationContext(), roamingData);
                mListAdapter.addSection(getString(R.string.foreign_usage), roamingAdapter, true);
            } else {
                roamingItem.setVisibility(View.GONE);

            }

            // start_date is stored as epoch milliseconds; 0 or less means no start date, and then
            // no average section is added.
            if (settings.getLong("start_date", 0) > 0) {
                long startDate = settings.getLong("start_date", 0);

                Calendar currentCalendar = Calendar.getInstance();
                // Days since start_date as a float. For example, 10.5 days adds the daily and
                // weekly averages but not the monthly one, which needs 30 days.
                float difference = (currentCalendar.getTimeInMillis() - startDate) / (float) (1000 * 60 * 60 * 24);
                ArrayList<UsageOverviewRowModel> averageData = new ArrayList<UsageOverviewRowModel>();
                if (difference >= 1)
                    averageData.add(new UsageOverviewRowModel(getString(R.string.average_usage_day), UsageStatsModel.stringFromByteSize(avgDaily3GUsage)));
                if (difference >= 7)
                    averageData.add(new UsageOverviewRowModel(getString(R.string.average_usage_week), UsageStatsModel.stringFromByteSize(avgWeekly3GUsage)));
                if (difference >= 30)
                    averageData.add(new UsageOverviewRowModel(getString(R.string.average_usage_month), UsageStatsModel.stringFromByteSize(avgMonthly3GUsage)));

                // The section is added only when at least one day has passed, so there are no
                // empty average sections.
                if (averageData.size() > 0) {
                    AverageUsageOverviewAdapter averageUsageOverviewAdapter = new AverageUsageOverviewAdapter(getActivity().getApplicationContext(), averageData, false);
                    mListAdapter.addSection(getString(R.string.average_3g_usage), averageUsageOverviewAdapter, false);
                }
            }
            // Before onCreateView has run there is no view. setupView is then left to
            // onCreateView.
            if (getView() != null)
                setupView(getView());

            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Inflates the layout, sets up the action bar title and font with the left button hidden, and
     * fills in the header widgets.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Typeface tf = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineBold();

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.layout_my_usage_main, container, false);

        getResources();
        ActionBar ab = new ActionBar(view);
        ab.setTitle(getString(R.string.my_usage));
        ab.setTypeface(tf);
        ab.setLeftButtonVisibility(View.GONE);
        FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineNormal();
        // setupView reads its widgets from mHeaderView, so the header is filled in even though it
        // is not yet in the ListView.
        setupView(view);

        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills mListAdapter before it is attached, so the list has content when first shown.
        refreshView();

        // Runs only when no adapter is set, i.e. after onDestroyView cleared it. The header and
        // footer are added before setListAdapter because older ListView versions reject
        // addHeaderView after an adapter is set.
        if (getListAdapter() == null) {
            ListView lv = getListView();
            lv.addHeaderView(mHeaderView, null, false);
            lv.setItemsCanFocus(false);
            lv.setDivider(getResources().getDrawable(R.drawable.dropshadow_separator));
            lv.setDividerHeight((int) getResources().getDimension(R.dimen.list_divider_height));
            // Empty footer, not selectable, placed after the last section.
            lv.addFooterView(new View(getActivity()), null, false);
            setListAdapter(mListAdapter);
        }
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the adapter lets the next onActivityCreated add the header to the newly created
        // ListView when this fragment comes back from the back stack.
        setListAdapter(null);
    }

    /**
     * Replaces the content of R.id.layout_my_usage and pushes the change onto the back stack under
     * the class-name tag, so Back returns here. Nothing happens when the fragment manager is null.
     */
    private void sendToFragment(Fragment nextFragment, String tag) {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.layout_my_usage, nextFragment, tag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.addToBackStack(tag);
            ft.commit();
        }
    }

    /**
     * Recomputes the header's progress bars and bubbles from the current month's totals. The view
     * parameter is not read; all lookups go through mHeaderView.
     */
    private void setupView(View view) {

        final Typeface tf = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineNormal();
        final Typeface tfb = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineBold();

        final Resources res = getResources();

        Calendar calendar = Calendar.getInstance();
        Locale locale = new Locale("de", "de");
        SimpleDateFormat formatter = new SimpleDateFormat("d. MMMMM", locale);
        String currentDayMonth = formatter.format(calendar.getTime());
        TextView tvSubTitle = (TextView) mHeaderView.findViewById(R.id.my_usage_subtitle);
        tvSubTitle.setText(getString(R.string.today) + " " + currentDayMonth);
        tvSubTitle.setTypeface(tf);

        SharedPreferences settings = getActivity().getSharedPreferences("DataUsageSettings", Context.MODE_PRIVATE);
        final int limitMB = settings.getInt("data_limit", 500);
        // Monthly non-roaming total in bytes. It is formatted into a string before being turned
        // into megabytes.
        float usedMB = UsageStatsModel.totalsForMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), false).getTotal3G();
        final String usedString = UsageStatsModel.stringFromByteSize(usedMB);
        usedMB = usedMB / (1024 * 1024);
        // Rounds to one decimal place. For example, 1234567 bytes is 1.177 MB, which becomes
        // round(11.77) / 10 = 1.2.
        usedMB = Math.round(usedMB * 10) / 10f;

        // Shifted from Calendar's zero-based month, so the axis labels read like "1/3" and "31/3"
        // for March.
        int month = calendar.get(Calendar.MONTH) + 1;

        TextView daysIndicator = (TextView) mHeaderView.findViewById(R.id.usage_progress_first_day);
        daysIndicator.setText("1/" + month);
        daysIndicator.setTypeface(tf);
        daysIndicator = (TextView) mHeaderView.findViewById(R.id.usage_progress_last_day);
        daysIndicator.setText(calendar.getActualMaximum(Calendar.DAY_OF_MONTH) + "/" + month);
        daysIndicator.setTypeface(tf);

        TextView maxIndicator = (TextView) mHeaderView.findViewById(R.id.bar_max_below);
        maxIndicator.setTypeface(tfb);
        maxIndicator.setText(limitMB + " MB");

        // Days left after today. For example, day 10 of a 31-day month gives 21, which also picks
        // the plural form of days_left.
        final int day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - calendar.get(Calendar.DAY_OF_MONTH);
        mBelowLimit = (ProgressBar) mHeaderView.findViewById(R.id.usage_progress_below);
        mBelowLimit.setMax(limitMB);
        mBelowLimit.setProgress(0);

        // 20 dp turned into pixels for the current screen density, handed to each bubble as
        // padding.
        final int leftPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

        final SpeechBubble daysLeftText = (SpeechBubble) mHeaderView.findViewById(R.id.usage_bubble_daysleft);
        daysLeftText.setTypeface(tfb);
        daysLeftText.setText(res.getQuantityString(R.plurals.days_left, day, day));
        // The bubble queries these values: the month's length as the maximum and today's date as
        // the current value, both read anew from the calendar on each call.
        daysLeftText.setOnBubbleLayoutListener(new SpeechBubble.OnBubbleLayoutListener() {
            @Override
            public int getMaxValue() {
                return Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
            }

            @Override
            public int getCurValue() {
                return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            }

            @Override
            public int getPadding() {
                return leftPadding;
            }
        });

        final SpeechBubble usedMBBubble = (SpeechBubble) mHeaderView.findViewById(R.id.usage_progress_mb_used);

        // Over-usage in MB at one decimal place, negative when under the limit. For example, 650.0
        // MB used against 500 gives 150.0.
        final float usageOverTmp = (float) Math.round(((usedMB - limitMB) * 10)) / 10;
        // The format string is the float's default text with a dot decimal and no format
        // specifiers, so the result reads like "150.0".
        final String usageOver = String.format(locale, "" + usageOverTmp);

        final View aboveUsage = mHeaderView.findViewById(R.id.field_usage_above);
        final TextView aboveDoubleUsage = (TextView) mHeaderView.findViewById(R.id.field_usage_above_double);
        final View aboveContainer = mHeaderView.findViewById(R.id.bar_usage_above_container);

        // Over the limit, the below-limit bar is shown full, the used bubble is hidden and the
        // above-limit container is shown.
        if (limitMB - usedMB < 0) {
            usedMBBubble.setVisibility(View.GONE);
            mBelowLimit.setProgress(limitMB);
            aboveContainer.setVisibility(View.VISIBLE);
            aboveDoubleUsage.setTypeface(tf);

            // More than double the limit replaces the second bar with a text warning. For example,
            // 1100 MB against 500 gives fractOver 2.2 and a percentage of 220.
            if (usedMB - limitMB * 2 > 0) {
                aboveUsage.setVisibility(View.GONE);
                aboveDoubleUsage.setVisibility(View.VISIBLE);

                float fractOver = usedMB / limitMB;
                int pctOver = (int) (100 * fractOver);

                aboveDoubleUsage.setText(String.format(res.getString(R.string.over_limit_warning), pctOver, usageOver));
                aboveDoubleUsage.setTypeface(tf);
            } else {
                mAboveLimit = (ProgressBar) mHeaderView.findViewById(R.id.usage_progress_above);
                mAboveLimit.setMax(limitMB);
                // Cast truncates the overage. For example, 150.7 MB over a 500 MB limit fills the
                // second bar to 150 of 500.
                mAboveLimit.setProgress((int) usageOverTmp);

                final SpeechBubble overusedMBBubble = (SpeechBubble) mHeaderView.findViewById(R.id.usage_progress_mb_overused);
                overusedMBBubble.setText(String.format(res.getString(R.string.usage_over_limit), usageOver));
                overusedMBBubble.setTypeface(tfb);
                // Positions the over-usage bubble from the above-limit bar's current maximum and
                // progress.
                overusedMBBubble.setOnBubbleLayoutListener(new SpeechBubble.OnBubbleLayoutListener() {
                    @Override
                    public int getMaxValue() {
                        return mAboveLimit.getMax();
                    }

                    @Override
                    public int getCurValue() {
                        return mAboveLimit.getProgress();
                    }

                    @Override
                    public int getPadding() {
                        return leftPadding;
                    }
                });

                TextView maxAboveIndicator = (TextView) mHeaderView.findViewById(R.id.bar_max_above);
                maxAboveIndicator.setText(limitMB + " MB");
                maxAboveIndicator.setTypeface(tf);

                aboveUsage.setVisibility(View.VISIBLE);
                aboveDoubleUsage.setVisibility(View.GONE);
                aboveDoubleUsage.setTypeface(tf);
            }
        } else {
            // At or under the limit, only the lower bar is shown, filled to the whole megabytes
            // used, e.g. 312.9 MB shows as 312.
            mBelowLimit.setProgress((int) usedMB);
            aboveContainer.setVisibility(View.GONE);

            usedMBBubble.setVisibility(View.VISIBLE);
            // The bubble shows the byte-formatted string from before rounding, not the rounded
            // megabyte figure.
            usedMBBubble.setText(getString(R.string.used, usedString));
            usedMBBubble.setTypeface(tfb);
            usedMBBubble.setOnBubbleLayoutListener(new SpeechBubble.OnBubbleLayoutListener() {
                @Override
                public int getMaxValue() {
                    return mBelowLimit.getMax();
                }

                @Override
                public int getCurValue() {
                    return mBelowLimit.getProgress();
                }

                @Override
                public int getPadding() {
                    return leftPadding;
                }
            });
        }
    }

}
