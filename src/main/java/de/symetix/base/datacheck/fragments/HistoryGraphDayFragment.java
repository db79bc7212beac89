/*
 * Shows one day's data usage as two hourly line charts, one for Wi-Fi and one for mobile traffic,
 * with roaming hours shaded on both, under a header whose buttons switch to an apps list or a
 * session list for the same day. The arguments bundle supplies the date and optionally the
 * container id. onCreateView builds the header and draws the graphs once, onResume starts a timer
 * that redraws them every minute on the UI thread, and onPause stops it. refreshGraphs reads
 * hourly rows from a UsageStatsModel cursor, fills two 25-slot arrays, derives a power-of-two
 * vertical ceiling per chart and reconfigures both XYPlots from scratch.
 */
package de.symetix.base.datacheck.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.TextOrientationType;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.XPositionMetric;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.RectRegion;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYRegionFormatter;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.androidplot.xy.YValueMarker;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.model.UsageStatsModel;
import de.symetix.base.datacheck.service.WrapperTrafficStats;
import de.symetix.base.datacheck.ui.ActionBar;
import de.symetix.base.datacheck.utils.FontLoader;
import de.symetix.base.datacheck.utils.Tracker;
import de.symetix.base.datacheck.views.Search;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class HistoryGraphDayFragment extends Fragment {

    /**
     * Container id that sendToFragment replaces; the default is overridden by an optional "layout"
     * argument.
     */
    private int mLayout = R.id.layout_history;

    /**
     * Date fields are read from the arguments in onCreateView. mMonth is passed straight to
     * Calendar.set, so it is interpreted as Calendar's zero-based month.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Controls the Search button on the action bar and is handed on to the fragments this one
     * opens.
     */
    private boolean _showSearch = true;

    /**
     * Timer created in each onResume and cancelled and cleared in onPause, so it only runs while
     * the fragment is resumed.
     */
    private Timer mAutoUpdate;

    private static boolean mTrafficStatsAvailable = false;

    static {
        try {
            WrapperTrafficStats.checkAvailable();
            mTrafficStatsAvailable = true;
        } catch (Throwable t) {
            mTrafficStatsAvailable = false;
        }
    }

    public HistoryGraphDayFragment() {
    }

    /**
     * Android recreates fragments through the no-argument constructor, so this value survives
     * recreation only through the "showSearch" entry saved in onSaveInstanceState.
     */
    public HistoryGraphDayFragment(boolean showSearch) {
        this._showSearch = showSearch;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the flag after recreation; the key must match the one written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            _showSearch = savedInstanceState.getBoolean("showSearch");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("showSearch", _showSearch);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are required here: a null bundle would throw, and a missing date key reads as
        // 0.
        Bundle bundle = this.getArguments();
        mYear = bundle.getInt("year");
        mMonth = bundle.getInt("month");
        mDay = bundle.getInt("day");

        if (bundle.containsKey("layout")) {
            mLayout = bundle.getInt("layout");
        }

        Typeface tfb = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineBold();
        Typeface tf = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineNormal();

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.layout_graph_day, container, false);

        ActionBar ab = new ActionBar(view);

        ab.setTitle(getString(R.string.graph));
        ab.setTypeface(tfb);
        ab.setLeftButtonVisibility(View.GONE);
        if (_showSearch) {
            ab.setRightButton(getResources().getDrawable(R.drawable.kpn_cal), new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), Search.class);
                    startActivity(intent);
                }
            });
        }

        // The title date is always formatted with a fixed German locale, independent of the device
        // locale.
        Locale locale = new Locale("de", "de");

        Calendar cal = Calendar.getInstance();

        // Only year, month and day are set; the time of day stays at the current time, which the
        // date-only pattern ignores.
        cal.set(mYear, mMonth, mDay);
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE d. MMMMM yyyy", locale);

        String currentDayMonth = formatter.format(cal.getTime());

        TextView tvTitle = (TextView) view.findViewById(R.id.header_session_title);
        tvTitle.setText(UsageStatsModel.asUpperCaseFirstChar(currentDayMonth));
        tvTitle.setTypeface(tf);

        Button headerButton;

        // The graph button stands for the current screen, so it is shown but cannot be clicked.
        headerButton = (Button) view.findViewById(R.id.header_button_graph);

        headerButton.setClickable(false);
        headerButton.setEnabled(false);
        headerButton.setTypeface(tf);

        headerButton = (Button) view.findViewById(R.id.header_button_apps);

        // The apps view depends on per-app traffic stats, so its button is removed when the static
        // probe failed.
        if (mTrafficStatsAvailable) {
            headerButton.setTypeface(tf);
            headerButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    ApplicationsFragment applicationsFragment = new ApplicationsFragment(_showSearch);
                    // The same arguments bundle is reused so the next fragment shows the same day
                    // in the same container.
                    applicationsFragment.setArguments(getArguments());
                    sendToFragment(applicationsFragment, applicationsFragment.getClass().toString());
                }
            });
        } else {
            headerButton.setVisibility(View.GONE);
        }

        TextView textView;

        textView = (TextView) view.findViewById(R.id.graph_scale_start);
        textView.setTypeface(tfb);
        textView.setText("00:00");

        textView = (TextView) view.findViewById(R.id.graph_scale_descriptor);
        textView.setTypeface(tfb);
        textView.setText(getString(R.string.hours));

        textView = (TextView) view.findViewById(R.id.graph_scale_end);
        textView.setTypeface(tfb);
        textView.setText("23:59");

        textView = (TextView) view.findViewById(R.id.graph_legend_mobile);
        textView.setTypeface(tfb);

        textView = (TextView) view.findViewById(R.id.graph_legend_wifi);
        textView.setTypeface(tfb);

        textView = (TextView) view.findViewById(R.id.graph_legend_roaming);
        textView.setTypeface(tfb);

        headerButton = (Button) view.findViewById(R.id.header_button_session);
        headerButton.setTypeface(tf);
        headerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HistoryDetailSessionListFragment historyDetailSessionListFragment = new HistoryDetailSessionListFragment(_showSearch);
                historyDetailSessionListFragment.setArguments(getArguments());
                sendToFragment(historyDetailSessionListFragment, historyDetailSessionListFragment.getClass().toString());
            }
        });

        // The inflated view is passed in directly because getView() still returns null while
        // onCreateView runs.
        refreshGraphs(view);

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker.trackPage("/my_usage_graph_day", getActivity());
        // A cancelled Timer cannot be rescheduled, hence a new one on every resume. Delay 0
        // triggers an immediate refresh, then one every 60000 ms.
        mAutoUpdate = new Timer();
        mAutoUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread; once the fragment is detached
                // getActivity() is null and the tick is skipped, otherwise drawing is posted to
                // the UI thread.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Null makes refreshGraphs look up the fragment's current view and return
                        // quietly if it is already gone.
                        refreshGraphs(null);
                    }
                });

            }
        }, 0, 60000);
    }

    @Override
    public void onPause() {
        super.onPause();
        mAutoUpdate.cancel();
        mAutoUpdate = null;
    }

    /**
     * Redraws both charts from the stored date. Callers pass either the freshly inflated view or
     * null to use getView().
     */
    private void refreshGraphs(View view) {
        if (view == null) {
            view = getView();
            if (view == null) {
                return;
            }
        }

        Typeface tf = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineNormal();

        Paint fontPaint = new Paint();
        fontPaint.setColor(0xFF999999);


        fontPaint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources()
                .getDisplayMetrics()));
        fontPaint.setFakeBoldText(true);
        fontPaint.setAntiAlias(true);
        fontPaint.setTypeface(tf);
        Paint linePaint = new Paint();
        linePaint.setColor(0xFFCCCCCC);
        XYRegionFormatter regionFormatter = new XYRegionFormatter(0x88C4DF83);

        XYPlot wifiGraph = (XYPlot) view.findViewById(R.id.wifiGraph);
        wifiGraph.clear();
        XYPlot mobileGraph = (XYPlot) view.findViewById(R.id.mobileGraph);
        mobileGraph.clear();
        // 25 slots for x values 0 to 24; hours with no cursor row stay at 0, and an hour value
        // outside 0 to 24 would throw ArrayIndexOutOfBoundsException.
        Number[] numWifi = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        Number[] numMobile = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        float maxMobile = 0;
        float maxWifi = 0;

        // Holds the roaming span being built. While a span is open its end is the sentinel
        // maxRegionRange, and the check after the loop relies on that.
        double[] roamingRange = new double[] { 0, 0 };
        ArrayList<double[]> roamingRanges = new ArrayList<double[]>();
        boolean undergoingRoaming = false;

        int maxRegionRange = 1000;
        Cursor chart = UsageStatsModel.chartValuesForDay(mYear, mMonth, mDay, 2);
        // moveToFirst plus the count check guards the do-while, so an empty cursor reads no rows.
        chart.moveToFirst();
        if (chart.getCount() > 0) {
            do {
                // Byte counts are divided by 1024 twice to give megabytes as floats.
                float wifi = chart.getFloat(chart.getColumnIndex("wifi_usage")) / 1024 / 1024;
                float mobile = chart.getFloat(chart.getColumnIndex("3g_usage")) / 1024 / 1024;
                int roaming = chart.getInt(chart.getColumnIndex("roaming"));
                int index = chart.getInt(chart.getColumnIndex("hour"));
                numWifi[index] = wifi;
                numMobile[index] = mobile;

                // A span opens at the first roaming row and closes at the next non-roaming row,
                // whose hour becomes its end. For example, rows for hour 3 and hour 4 with roaming
                // 1, then hour 5 with roaming 0, give the span {3, 5}. This tracking assumes the
                // rows arrive in hour order.
                if (!undergoingRoaming && roaming > 0) {
                    roamingRange = new double[] { index, maxRegionRange };
                    undergoingRoaming = true;
                }

                if (undergoingRoaming && roaming == 0) {
                    roamingRange[1] = index;
                    roamingRanges.add(roamingRange);
                    undergoingRoaming = false;
                }

                if (mobile > maxMobile) {
                    maxMobile = mobile;
                }
                if (wifi > maxWifi) {
                    maxWifi = wifi;
                }

            } while (chart.moveToNext());
        }
        // a roaming range still open at the end of the day is kept as well
        if (roamingRange[1] == maxRegionRange) {
            // For example, roaming at hours 22 and 23 with no later row leaves {22, 1000} and it
            // is added here. If no roaming occurred the range is still {0, 0} and is skipped.
            roamingRanges.add(roamingRange);
        }
        // The cursor is released before plotting; only the copied arrays are used afterwards.
        chart.deactivate();
        chart.close();

        // Shared x values for both series, one per array slot.
        Number[] timestamps = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24 };

        XYSeries mobileSeries = new SimpleXYSeries(Arrays.asList(timestamps), Arrays.asList(numMobile), "");
        XYSeries wifiSeries = new SimpleXYSeries(Arrays.asList(timestamps), Arrays.asList(numWifi), "");
        XYGraphWidget wifiGraphWidget = wifiGraph.getGraphWidget();
        // Ceiling is the smallest power of two, at least 2, that is not below the day's peak. For
        // a Wi-Fi peak of 5.3 MB it goes 2, 4, 8, giving a range of 0 to 8 MB with markers at 4
        // and 8. A day with no usage stays at 2.
        float maxVal = 2;
        while (!(maxVal >= maxWifi)) {
            maxVal = maxVal * 2;
        }
        // The step is larger than the fixed range 0 to maxVal, so no intermediate range steps fall
        // inside the plot; the two value markers below provide the horizontal reference lines and
        // labels.
        wifiGraph.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 1 + maxVal);

        wifiGraph.getRangeLabelWidget().setVisible(false);
        wifiGraph.getRangeLabelWidget().setOrientation(TextOrientationType.VERTICAL_ASCENDING);
        wifiGraphWidget.setRangeLabelWidth(0);
        wifiGraph.getDomainLabelWidget().setVisible(false);
        wifiGraphWidget.setDomainLabelWidth(0);
        wifiGraphWidget.setDomainLabelTickExtension(0);
        wifiGraphWidget.setPadding(0, 0, 0, 0);
        // The Wi-Fi widget is anchored to the top-left corner of its plot, while the mobile widget
        // below is anchored to the bottom-left.
        wifiGraphWidget.position(0f, XLayoutStyle.ABSOLUTE_FROM_LEFT, 0f,
                YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.LEFT_TOP);
        wifiGraph.getLayoutManager().moveToTop(wifiGraphWidget);
        // Markers are removed first because the plot object is reused on each timer refresh and
        // would otherwise collect duplicates.
        wifiGraph.removeMarkers();
        // Labels use the default locale, so 4 MB shows as "4.0 MB" or "4,0 MB" depending on the
        // device.
        wifiGraph.addMarker(new YValueMarker(maxVal / 2, String.format(Locale.getDefault(), "%.1f MB", maxVal / 2),
                new XPositionMetric(0f, XLayoutStyle.ABSOLUTE_FROM_LEFT), linePaint, fontPaint));
        wifiGraph.addMarker(new YValueMarker(maxVal, String.format(Locale.getDefault(), "%.1f MB", maxVal),
                new XPositionMetric(0f, XLayoutStyle.ABSOLUTE_FROM_LEFT), linePaint, fontPaint));
        wifiGraph.setRangeBoundaries(0, maxVal, BoundaryMode.FIXED);

        Paint paint = new Paint();

        // Alpha 0 makes this paint fully transparent, so the plot background and border draw
        // nothing.
        paint.setColor(0x00000000);

        wifiGraph.setBackgroundPaint(paint);
        wifiGraphWidget.setBackgroundPaint(paint);
        wifiGraph.setBorderPaint(paint);
        wifiGraphWidget.getGridBackgroundPaint().setColor(0xFFFFFFFF);
        wifiGraphWidget.getDomainGridLinePaint().setColor(0xFFCCCCCC);
        wifiGraphWidget.getRangeGridLinePaint().setColor(0xFFCCCCCC);
        wifiGraphWidget.getDomainOriginLinePaint().setColor(0xFFCCCCCC);
        wifiGraphWidget.getRangeOriginLinePaint().setColor(0xFFCCCCCC);
        wifiGraph.getLegendWidget().setVisible(false);
        wifiGraph.getTitleWidget().setVisible(false);
        // The line and vertex colours are the same and the fill is transparent; vertices are
        // switched off below.
        LineAndPointFormatter wifiLine = new LineAndPointFormatter(0xFF294C75, 0xFF294C75, 0x00000000, null);

        for (double[] roamRange : roamingRanges) {
            // Each span shades the full height from the start hour to the end hour; an open span
            // reaches the sentinel x of 1000.
            wifiLine.addRegion(new RectRegion(roamRange[0], roamRange[1], 0, maxVal), regionFormatter);
        }

        wifiLine.setVertexPaint(null);

        // SUBDIVIDE with 25 gives one domain tick per hour value, 0 to 24, and MyDateFormat
        // decides which ticks get a label.
        wifiGraph.setDomainStep(XYStepMode.SUBDIVIDE, timestamps.length);

        wifiGraph.addSeries(wifiSeries, wifiLine);

        wifiGraph.setDomainValueFormat(new MyDateFormat());

        wifiGraph.setMarkupEnabled(false);

        // Mobile

        XYGraphWidget mobileGraphWidget = mobileGraph.getGraphWidget();

        // The mobile ceiling is computed independently, so the two charts can have different
        // vertical scales.
        maxVal = 2;
        while (!(maxVal >= maxMobile)) {
            maxVal = maxVal * 2;
        }

        mobileGraph.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 1 + maxVal);

        mobileGraph.getRangeLabelWidget().setVisible(false);
        mobileGraph.getRangeLabelWidget().setOrientation(TextOrientationType.VERTICAL_ASCENDING);
        mobileGraphWidget.setRangeLabelWidth(0);
        mobileGraph.getDomainLabelWidget().setVisible(false);
        mobileGraphWidget.setDomainLabelWidth(0);
        mobileGraphWidget.setDomainLabelTickExtension(0);
        mobileGraphWidget.setPadding(0, 0, 0, 0);
        mobileGraphWidget.position(0f, XLayoutStyle.ABSOLUTE_FROM_LEFT, 0f,
                YLayoutStyle.ABSOLUTE_FROM_BOTTOM, AnchorPosition.LEFT_BOTTOM);
        mobileGraph.removeMarkers();

        mobileGraph.addMarker(new YValueMarker(maxVal / 2, String.format(Locale.getDefault(), "%.1f MB", maxVal / 2),
                new XPositionMetric(0f, XLayoutStyle.ABSOLUTE_FROM_LEFT), linePaint, fontPaint));
        mobileGraph.addMarker(new YValueMarker(maxVal, String.format(Locale.getDefault(), "%.1f MB", maxVal),
                new XPositionMetric(0f, XLayoutStyle.ABSOLUTE_FROM_LEFT), linePaint, fontPaint));
        mobileGraph.setRangeBoundaries(0, maxVal, BoundaryMode.FIXED);
        mobileGraph.setBackgroundPaint(paint);
        mobileGraphWidget.setBackgroundPaint(paint);
        mobileGraph.setBorderPaint(paint);
        mobileGraphWidget.getGridBackgroundPaint().setColor(0xFFFFFFFF);
        mobileGraphWidget.getDomainGridLinePaint().setColor(0xFFCCCCCC);
        mobileGraphWidget.getRangeGridLinePaint().setColor(0xFFCCCCCC);
        mobileGraphWidget.getDomainOriginLinePaint().setColor(0xFFCCCCCC);
        mobileGraphWidget.getRangeOriginLinePaint().setColor(0xFFCCCCCC);
        mobileGraph.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);

        mobileGraph.getLegendWidget().setVisible(false);
        mobileGraph.getTitleWidget().setVisible(false);

        LineAndPointFormatter mobileLine = new LineAndPointFormatter(0xFF86A5CA, 0xFF86A5CA, 0x00000000, null);

        for (double[] roamRange : roamingRanges) {
            mobileLine.addRegion(new RectRegion(roamRange[0], roamRange[1], 0, maxVal), regionFormatter);
        }

        mobileLine.setVertexPaint(null);

        mobileGraph.addSeries(mobileSeries, mobileLine);
        mobileGraph.setDomainStep(XYStepMode.SUBDIVIDE, timestamps.length);
        mobileGraph.setRangeValueFormat(new DecimalFormat("0.0"));
        mobileGraph.setDomainValueFormat(new MyDateFormat());

        mobileGraph.setMarkupEnabled(false);
        // Both plots are invalidated so the reconfigured series, markers and regions are redrawn,
        // which matters on timer refreshes.
        wifiGraph.invalidate();
        mobileGraph.invalidate();

        // The roaming legend text and icon are shown only when at least one roaming span was
        // found, and are hidden again otherwise.
        if (roamingRanges.size() > 0) {
            View legend = view.findViewById(R.id.graph_legend_roaming);
            legend.setVisibility(View.VISIBLE);
            legend = view.findViewById(R.id.graph_legend_roaming_img);
            legend.setVisibility(View.VISIBLE);
        } else {
            View legend = view.findViewById(R.id.graph_legend_roaming);
            legend.setVisibility(View.GONE);
            legend = view.findViewById(R.id.graph_legend_roaming_img);
            legend.setVisibility(View.GONE);
        }

    }

    // labels every fourth hour of the domain axis
    private class MyDateFormat extends Format {
        private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yyyy");

        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {

            // The tick value arrives as a Number. 8 yields "08:00", 24 yields "23:59" to match the
            // end label of the scale, and a value such as 5 appends nothing, leaving that tick
            // unlabelled.
            int hour = ((Number) obj).intValue();

            if (hour % 4 == 0) {
                String str;
                if (hour == 24) {
                    str = "23:59";
                } else {
                    str = String.format("%02d:00", hour);
                }
                toAppendTo.append(str);

            }

            return toAppendTo;
        }

        @Override
        public Object parseObject(String source, ParsePosition pos) {
            return null;
        }
    }

    /**
     * Does nothing when the fragment is detached and getFragmentManager() returns null.
     */
    private void sendToFragment(Fragment nextFragment, String tag) {
        FragmentTransaction ft;
        FragmentManager fm = getFragmentManager();

        if (fm != null) {
            ft = fm.beginTransaction();

            // The current back-stack entry is popped before the new one is added, so moving
            // between the day's views replaces the top entry instead of adding one per switch.
            getFragmentManager().popBackStack();

            // Replaces whatever occupies mLayout and records the transaction under the class-name
            // tag so Back can return to it.
            ft.replace(mLayout, nextFragment, tag);
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.addToBackStack(tag);
            ft.commit();
        }
    }

}
