/*
 * Shows one month of daily Wi-Fi and mobile data usage as two androidplot line charts, with
 * roaming stretches shaded on both. onCreateView reads year, month and an optional container id
 * from the arguments, builds the header, tab buttons and scale labels, then draws the charts
 * through refreshGraphs. onResume starts a Timer that reruns refreshGraphs on the UI thread every
 * minute, and onPause cancels it, so the two calls must stay paired. The Apps and Month tabs
 * replace this fragment through sendToFragment and pass on the same arguments bundle, so the
 * target shows the same month.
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

/**
 * Fragment for one calendar month, chosen by the "year" and "month" arguments, where month is the
 * zero-based value that Calendar.set expects.
 */
public class HistoryGraphMonthFragment extends Fragment {

	/**
	 * Controls whether the calendar button appears in the action bar; it is saved in the instance
	 * state and handed to the fragments opened from the tabs.
	 */
	private boolean _showSearch = true;

	/**
	 * Non-null only between onResume and onPause.
	 */
	private Timer mAutoUpdate;

	private int mYear, mMonth;

	/**
	 * Container id that sendToFragment replaces; the "layout" argument overrides the default.
	 */
	private int mLayout = R.id.layout_history;

	/**
	 * Computed once per class load; hides the Apps tab when false.
	 */
	private static boolean mTrafficStatsAvailable;

	static {
		// Any Throwable from the check, including linkage errors and not only exceptions, marks
		// traffic stats as unavailable.
		try {
			WrapperTrafficStats.checkAvailable();
			mTrafficStatsAvailable = true;
		} catch (Throwable t) {
			mTrafficStatsAvailable = false;
		}
	}

	public HistoryGraphMonthFragment() {
	}

	/**
	 * The system recreates fragments through the no-argument constructor, which is why _showSearch
	 * is also saved in onSaveInstanceState and restored in onCreate.
	 */
	public HistoryGraphMonthFragment(final boolean show) {
		this._showSearch = show;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,final Bundle savedInstanceState) {

		// Arguments must be set before the view is created; a missing "year" or "month" key reads
		// as 0 through Bundle.getInt.
		Bundle bundle = getArguments();
		mYear = bundle.getInt("year");
		mMonth = bundle.getInt("month");
		if (bundle.containsKey("layout")) {
			mLayout = bundle.getInt("layout");
		}
		Typeface baseNormal = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineNormal();
		Typeface baseBold   = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineBold();

		LinearLayout mv = (LinearLayout) inflater.inflate(R.layout.layout_graph_day, container, false);

		ActionBar bar = new ActionBar(mv);
		bar.setTitle(getString(R.string.graph));
		bar.setTypeface(baseBold);
		bar.setLeftButtonVisibility(View.GONE);

		if (_showSearch) {
			bar.setRightButton(this.getResources().getDrawable(R.drawable.kpn_cal), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent weekly = new Intent(getActivity(), Search.class);
					startActivity(weekly);
				}
			});
		}

		//set the locale to de-de
		Locale currentLocale = new Locale("de", "de");
		// getActualMaximum gives the number of days in the chosen month, for example 29 for month
		// 1 in a leap year; this count sets the scale labels.
		Calendar c = Calendar.getInstance();
		c.set(mYear, mMonth, 1);
		int maxValue = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		SimpleDateFormat format = new SimpleDateFormat("MMMMM yyyy", currentLocale);
		String month= format.format(c.getTime());


		TextView tvDate = ((TextView) mv.findViewById(R.id.header_session_title));
		tvDate.setText(UsageStatsModel.asUpperCaseFirstChar(month));
		tvDate.setTypeface(baseNormal);

		TextView tvScaleStart = ((TextView) mv.findViewById(R.id.graph_scale_start));
		tvScaleStart.setTypeface(baseBold);
		// With a 31-day month the two scale ends read "1/31" and "31/31".
		tvScaleStart.setText("1/" + maxValue);

		TextView tvScaleDesc = ((TextView) mv.findViewById(R.id.graph_scale_descriptor));
		tvScaleDesc.setTypeface(baseBold);
		tvScaleDesc.setText(getString(R.string.days));

		TextView tvScaleEnd = ((TextView) mv.findViewById(R.id.graph_scale_end));
		tvScaleEnd.setTypeface(baseBold);
		tvScaleEnd.setText(maxValue + "/" + maxValue);

		((TextView) mv.findViewById(R.id.graph_legend_mobile)).setTypeface(baseBold);
		((TextView) mv.findViewById(R.id.graph_legend_wifi)).setTypeface(baseBold);
		((TextView) mv.findViewById(R.id.graph_legend_roaming)).setTypeface(baseBold);

		// This screen is the graph tab itself, so its own button is disabled.
		Button buttonGraphs = (Button) mv.findViewById(R.id.header_button_graph);
		buttonGraphs.setClickable(false);
		buttonGraphs.setEnabled(false);
		buttonGraphs.setTypeface(baseNormal);

		Button buttonApps = (Button) mv.findViewById(R.id.header_button_apps);
		if (mTrafficStatsAvailable) {
			buttonApps.setTypeface(baseNormal);
			buttonApps.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					ApplicationsFragment frag = new ApplicationsFragment(_showSearch);
					frag.setArguments(getArguments());
					sendToFragment(frag, frag.getClass().toString());
				}
			});
		} else {
			buttonApps.setVisibility(View.GONE);
		}

		Button buttonSession = (Button) mv.findViewById(R.id.header_button_session);
		buttonSession.setTypeface(baseNormal);
		buttonSession.setText(R.string.month);
		buttonSession.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				HistoryDetailMonthListFragment frag = new HistoryDetailMonthListFragment(_showSearch);
				frag.setArguments(getArguments());
				sendToFragment(frag, frag.getClass().toString());
			}
		});

		// The freshly inflated view is passed in because getView() is still null while
		// onCreateView runs.
		refreshGraphs(mv);
		return mv;
	}

	@Override
	public void onResume() {
		super.onResume();

		Tracker.trackPage("/my_usage_graph_month", getActivity());

		// A new Timer is made on each resume because a cancelled Timer cannot be reused. Delay 0
		// redraws at once, then every 60000 ms; the task runs on the timer thread, so it hops to
		// the UI thread and does nothing once the fragment has no activity.
		mAutoUpdate = new Timer();
		mAutoUpdate.schedule(new TimerTask() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					public void run() {
						refreshGraphs(null);
					}
				});
			}
		}, 0, 60000); // updates each minute
	}

	@Override
	public void onPause() {
		super.onPause();

		// Assumes onResume ran first; otherwise mAutoUpdate is null here.
		mAutoUpdate.cancel();
		mAutoUpdate = null;
	}

	/**
	 * Rebuilds both plots from the database. A null argument means "use getView()", and the method
	 * returns quietly if the view does not exist yet.
	 */
	private void refreshGraphs(View mv) {

		if (mv == null) {
			mv = getView();
			if (mv == null)
				return;
		}

		Typeface baseNormal = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineNormal();

		Calendar cb = Calendar.getInstance();
		cb.set(mYear, mMonth, 1);
		int daysInMonth = cb.getActualMaximum(Calendar.DAY_OF_MONTH);
		// One slot per day: index day-1 holds that day's usage, and date holds the x values
		// 1..daysInMonth. Days with no row stay at 0.
		Number[] valueWifi = new Number[daysInMonth];
		Number[] date = new Number[daysInMonth];
		Number[] valueGPRS = new Number[daysInMonth];
		XYGraphWidget gw = null;

		Paint fontPaint = new Paint();
		fontPaint.setColor(0xFF999999);
		fontPaint.setTextSize((int) TypedValue .applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
		fontPaint.setFakeBoldText(true);
		fontPaint.setAntiAlias(true);
		fontPaint.setTypeface(baseNormal);

		Paint linePaint = new Paint();
		linePaint.setColor(0xFFCCCCCC);

		XYRegionFormatter rf = new XYRegionFormatter(0x88C4DF83);

		// initialize value
		for (int i = 0; i < valueGPRS.length; i++) {
			valueGPRS[i] = 0;
			valueWifi[i] = 0;
			date[i] = (i + 1);
		}

		// The cursor is expected to supply the columns wifi_usage, 3g_usage, roaming and day.
		Cursor c = UsageStatsModel.chartValuesForMonth( mYear, mMonth, 2 );
		// On an empty cursor moveToFirst fails, and the getCount check below skips the loop.
		c.moveToFirst();

		XYPlot wifiPlot = ((XYPlot) mv.findViewById(R.id.wifiGraph));
		wifiPlot.clear();
		XYPlot mobilePlot = ((XYPlot) mv.findViewById(R.id.mobileGraph));
		mobilePlot.clear();

		float gprsMax = 0, wifiMax = 0;
		ArrayList<double[]> roamingPeriods = new ArrayList<double[]>();
		double[] roamingPeriod = {0d,0d};
		boolean isRoaming = false;

		if (c.getCount() > 0) {
			do {
				float valWifi = c.getFloat(c.getColumnIndex("wifi_usage"));
				// Converts bytes to MB; for example 5242880 bytes becomes 5.0.
				valWifi = valWifi / 1024 / 1024;

				float valMobile = c.getFloat(c.getColumnIndex("3g_usage"));
				valMobile = valMobile / 1024 / 1024;

				int roaming = c.getInt(c.getColumnIndex("roaming"));

				int day = c.getInt(c.getColumnIndex("day"));
				// day must lie in 1..daysInMonth or the array write throws. A duplicate day
				// overwrites the earlier value, but both rows still count toward the maxima.
				valueWifi[day-1] = valWifi;
				valueGPRS[day-1] = valMobile;

				// A roaming period opens at index day-1 with the end set to 1000 to mark it as
				// still open. It closes on the first non-roaming row, so roaming on days 3–5
				// followed by day 6 not roaming gives {2, 5}.
				if (!isRoaming && roaming > 0) {
					//Roaming started
					isRoaming = true;
					roamingPeriod = new double[] {day-1,1000d};
				}
				if (isRoaming && roaming == 0) {
					//Roaming ended
					isRoaming = false;
					roamingPeriod[1] = day-1;
					roamingPeriods.add(roamingPeriod);
				}

				if (valMobile > gprsMax) {
					gprsMax = valMobile;
				}

				if (valWifi > wifiMax) {
					wifiMax = valWifi;
				}

			} while (c.moveToNext());
		}
		// A period still open after the last row is kept with end 1000, which stretches the
		// shading past the month's last day. A closed period no longer holds 1000, so it is not
		// added twice, and the initial {0,0} is never added.
		if (roamingPeriod[1] == 1000d) {
			roamingPeriods.add(roamingPeriod);
		}

		c.deactivate();
		c.close();

		XYSeries mobileSeries = new SimpleXYSeries(Arrays.asList(date), Arrays.asList(valueGPRS), "");
		XYSeries wifiSeries = new SimpleXYSeries(Arrays.asList(date), Arrays.asList(valueWifi), "");

		// Both scales start at 2 MB and double until they reach the largest value: a peak of 5.3
		// gives 2, 4, 8, so the axis tops out at 8 and the markers read "4.0 MB" and "8.0 MB".
		float maxVal_WIFI = 2;
		float maxVal_GPRS = 2;

		// wifi
		{

			// double the scale until it covers the largest value
			while (true) {
				if (maxVal_WIFI >= wifiMax) {
					break;
				}
				maxVal_WIFI = maxVal_WIFI * 2;
			}

			gw = wifiPlot.getGraphWidget();

			// A step of 1 + max is larger than the fixed range 0..max, so no range grid line falls
			// inside the plot besides the origin; the two markers below draw the only horizontal
			// reference lines.
			wifiPlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 1 + maxVal_WIFI);

			wifiPlot.getRangeLabelWidget().setVisible(false);
			wifiPlot.getRangeLabelWidget().setOrientation(TextOrientationType.VERTICAL_ASCENDING);
			gw.setRangeLabelWidth(0);

			wifiPlot.getDomainLabelWidget().setVisible(false);
			gw.setDomainLabelWidth(0);
			gw.setDomainLabelTickExtension(0);
			gw.setPadding(0, 0, 0, 0);

			// The Wi-Fi grid is anchored top-left, while the mobile grid below is anchored
			// bottom-left.
			gw.position(
					0,XLayoutStyle.ABSOLUTE_FROM_LEFT, 
					0,YLayoutStyle.ABSOLUTE_FROM_TOP, 
					AnchorPosition.LEFT_TOP);
			wifiPlot.getLayoutManager().moveToTop(gw);

			wifiPlot.removeMarkers();
			wifiPlot.addMarker(new YValueMarker(maxVal_WIFI / 2, String.format(Locale.getDefault(), "%.1f MB", maxVal_WIFI / 2) , new XPositionMetric( 0, XLayoutStyle.ABSOLUTE_FROM_LEFT),linePaint, fontPaint));
			wifiPlot.addMarker(new YValueMarker(maxVal_WIFI, String.format(Locale.getDefault(), "%.1f MB", maxVal_WIFI) , new XPositionMetric( 0, XLayoutStyle.ABSOLUTE_FROM_LEFT),linePaint, fontPaint));

			// FIXED keeps the axis at the doubled scale instead of fitting it to the data, so the
			// markers sit at half height and at the top.
			wifiPlot.setRangeBoundaries(0, maxVal_WIFI, com.androidplot.xy.BoundaryMode.FIXED);

			Paint clearPaint = new Paint();
			// Alpha 0 makes the plot background, widget background and border fully transparent.
			clearPaint.setColor(0x00000000);

			wifiPlot.setBackgroundPaint(clearPaint);
			gw.setBackgroundPaint(clearPaint);
			wifiPlot.setBorderPaint(clearPaint);

			gw.getGridBackgroundPaint().setColor(0xFFFFFFFF);
			gw.getDomainGridLinePaint().setColor(0xFFCCCCCC);
			gw.getRangeGridLinePaint().setColor(0xFFCCCCCC);
			gw.getDomainOriginLinePaint().setColor(0xFFcccccc);
			gw.getRangeOriginLinePaint().setColor(0xFFcccccc);

			wifiPlot.getLegendWidget().setVisible(false);
			wifiPlot.getTitleWidget().setVisible(false);

			LineAndPointFormatter wifiLine = new LineAndPointFormatter(0xFF294C75, 0xFF294C75, 0, null);

			// Each roaming period becomes a full-height rectangle shaded with rf; the same periods
			// are added to the mobile line below so both charts line up.
			for (double[] period : roamingPeriods) {
				wifiLine.addRegion(new RectRegion(period[0], period[1], 0, maxVal_WIFI), rf);
			}

			wifiLine.setVertexPaint(null);
			// SUBDIVIDE with date.length gives one domain tick per day of the month.
			wifiPlot.setDomainStep(XYStepMode.SUBDIVIDE, date.length);
			wifiPlot.addSeries(wifiSeries, wifiLine);
			wifiPlot.setDomainValueFormat(new MyDateFormat());
			wifiPlot.setMarkupEnabled(false);
		}

		// mobile
		{

			// double the scale until it covers the largest value
			while (true) {
				if (maxVal_GPRS >= gprsMax) {
					break;
				}
				maxVal_GPRS = maxVal_GPRS * 2;
			}

			// Set up like the Wi-Fi plot, except for the bottom anchor, the square border and the
			// one-decimal range format.
			gw = mobilePlot.getGraphWidget();

			mobilePlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 1 + maxVal_GPRS);

			mobilePlot.getRangeLabelWidget().setVisible(false);
			mobilePlot.getRangeLabelWidget().setOrientation(TextOrientationType.VERTICAL_ASCENDING);
			gw.setRangeLabelWidth(0);

			mobilePlot.getDomainLabelWidget().setVisible(false);
			gw.setDomainLabelWidth(0);
			gw.setDomainLabelTickExtension(0);
			gw.setPadding(0, 0, 0, 0);

			gw.position(
					0,XLayoutStyle.ABSOLUTE_FROM_LEFT, 
					0,YLayoutStyle.ABSOLUTE_FROM_BOTTOM, 
					AnchorPosition.LEFT_BOTTOM);

			mobilePlot.removeMarkers();
			mobilePlot.addMarker(new YValueMarker(maxVal_GPRS / 2, String.format(Locale.getDefault(), "%.1f MB", maxVal_GPRS / 2) , new XPositionMetric(0, XLayoutStyle.ABSOLUTE_FROM_LEFT),linePaint, fontPaint));
			mobilePlot.addMarker(new YValueMarker(maxVal_GPRS, String.format(Locale.getDefault(), "%.1f MB", maxVal_GPRS) ,new XPositionMetric(0, XLayoutStyle.ABSOLUTE_FROM_LEFT),linePaint, fontPaint));

			mobilePlot.setRangeBoundaries(0, maxVal_GPRS, com.androidplot.xy.BoundaryMode.FIXED);

			Paint clearPaint = new Paint();
			clearPaint.setColor(0x00000000);

			mobilePlot.setBackgroundPaint(clearPaint);
			gw.setBackgroundPaint(clearPaint);
			mobilePlot.setBorderPaint(clearPaint);

			gw.getGridBackgroundPaint().setColor(0xFFFFFFFF);
			gw.getDomainGridLinePaint().setColor(0xFFCCCCCC);
			gw.getRangeGridLinePaint().setColor(0xFFCCCCCC);
			gw.getDomainOriginLinePaint().setColor(0xFFcccccc);
			gw.getRangeOriginLinePaint().setColor(0xFFcccccc);

			mobilePlot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);

			mobilePlot.getLegendWidget().setVisible(false);
			mobilePlot.getTitleWidget().setVisible(false);

			LineAndPointFormatter mobileLine = new LineAndPointFormatter(0xFF86A5CA, 0xFF86A5CA, 0, null);

			for (double[] period : roamingPeriods) {
				mobileLine.addRegion(new RectRegion(period[0], period[1], 0, maxVal_GPRS), rf);
			}

			mobileLine.setVertexPaint(null);
			mobilePlot.addSeries(mobileSeries, mobileLine);
			mobilePlot.setDomainStep(XYStepMode.SUBDIVIDE, date.length);
			mobilePlot.setRangeValueFormat(new DecimalFormat("0.0"));
			mobilePlot.setDomainValueFormat(new MyDateFormat());
			mobilePlot.setMarkupEnabled(false);
		}

		// The roaming legend text and icon appear only when at least one roaming period was found.
		if (roamingPeriods.size() > 0) {
			View roamingView = mv.findViewById(R.id.graph_legend_roaming);
			roamingView.setVisibility(View.VISIBLE);
			roamingView = mv.findViewById(R.id.graph_legend_roaming_img);
			roamingView.setVisibility(View.VISIBLE);
		} else {
			View roamingView = mv.findViewById(R.id.graph_legend_roaming);
			roamingView.setVisibility(View.GONE);
			roamingView = mv.findViewById(R.id.graph_legend_roaming_img);
			roamingView.setVisibility(View.GONE);
		}

	}

	/**
	 * Domain label format that writes only the first and last day numbers, so a 30-day month shows
	 * "1" and "30" and leaves every other tick empty. lastDay is recomputed from mYear and mMonth
	 * on each call.
	 */
	private class MyDateFormat extends Format {

		private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yyyy");

		@Override
		public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
			int day = ((Number) object).intValue();
			Calendar cal = Calendar.getInstance();
			cal.set(mYear, mMonth, 1);
			int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			if (day == 1 || day == lastDay) {
				String labelString = Integer.toString(day);
				buffer.append(labelString);
			}
			return buffer;
		}

		@Override
		public Object parseObject(String string, ParsePosition position) {
			return null;
		}

	}

	/**
	 * Pops the top back-stack entry before committing the replacement, so switching between tabs
	 * adds one entry under the tag root rather than one per switch. Does nothing when the fragment
	 * has no FragmentManager.
	 */
	private void sendToFragment(Fragment frag, String root) {
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			getFragmentManager().popBackStack();
			transaction.replace(mLayout, frag, root);
			transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
			transaction.addToBackStack(root);
			transaction.commit();
		}
	}
}
