/*
 * Shows one day's data usage as a sectioned list: totals for home use (plus a roaming row when the
 * day had roaming traffic), an upload/download split, and a log of that day's sessions read from a
 * database cursor. The day comes from the "day", "month" and "year" arguments, and refreshData
 * rebuilds the sections into one shared SeparatedListAdapter. This happens when the activity is
 * created, on resume, and then every minute from a timer that runs only between onResume and
 * onPause. A header built once in onCreateView shows the formatted date and buttons that swap this
 * fragment for the apps or graph view of the same day inside the container mLayout.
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
import android.widget.TextView;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.adapter.HistorySessionAdapter;
import de.symetix.base.datacheck.adapter.HistoryTotalsAdapter;
import de.symetix.base.datacheck.adapter.SeparatedListAdapter;
import de.symetix.base.datacheck.model.HistoryRowSessionModel;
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

public class HistoryDetailSessionListFragment extends ListFragment {
	
	/**
	 * Set once per class load by the static block below; it decides whether the header shows the
	 * applications button.
	 */
	private static boolean mTrafficStatsAvailable;
	
	/** Update-Timer for this fragment. **/
	private Timer mAutoUpdate;
	
	/**
	 * Container id that sendToFragment replaces; an int "layout" argument overrides it in
	 * onCreate.
	 */
	private int mLayout = R.id.layout_history;
	private SeparatedListAdapter mListAdapter;
	private LinearLayout mHeaderView;
	/**
	 * Controls the calendar button in the action bar and is passed on to the apps and graph
	 * fragments this one opens.
	 */
	private boolean _showSearch = true;

	static {
		// Any Throwable, including a linkage error, counts as unavailable, so class loading never
		// fails here.
		try {
		    WrapperTrafficStats.checkAvailable();
		    mTrafficStatsAvailable = true;
		} catch (Throwable t) {
		    mTrafficStatsAvailable = false;
		}
	}
	
	public HistoryDetailSessionListFragment() {
	}
	
	/**
	 * The value set here would be lost when the system recreates the fragment through the no-arg
	 * constructor, which is why onSaveInstanceState stores it.
	 */
	public HistoryDetailSessionListFragment(boolean showSearch) {
		_showSearch = showSearch;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("showSearch", _showSearch);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the flag written by onSaveInstanceState; without this a recreated fragment
			// would fall back to true.
			_showSearch = savedInstanceState.getBoolean("showSearch");
		}
		
		Bundle arguments = getArguments();
		// getArguments() is dereferenced without a check, so this fragment must always be created
		// with an arguments bundle.
		if (arguments.containsKey("layout")) {
			mLayout = arguments.getInt("layout");
		}
		mListAdapter = new SeparatedListAdapter(getActivity().getApplicationContext());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		refreshData();
		
		// Initialize and start the update-timer.
		mAutoUpdate = new Timer();
		// Delay 0 and period 60 * 1000 ms: one run right away, then one every 60 seconds. Together
		// with the refreshData call above, the data loads twice on each resume.
		mAutoUpdate.schedule(new TimerTask() {
			@Override
			public void run() {
				// The task runs on the Timer's own thread, after the fragment may already be
				// detached; getActivity() is null then, and the run is skipped.
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				// Adapter and views may only be touched on the UI thread, so the reload is posted
				// there.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						refreshData();
					}
				});
			}
		}, 0, 60 * 1000);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Stop the update-timer.
		mAutoUpdate.cancel();
		mAutoUpdate = null;
	}
	
	/**
	 * (Re-)load usage-data from the database and notify the adapter about possible changes.
	 */
	private void refreshData() {
		Bundle arguments = getArguments();
		int day = arguments.getInt("day");
		int month = arguments.getInt("month");
		int year = arguments.getInt("year");
		
		/* ################
		 * USAGE TOTALS
		 * ################ */
		boolean hasRoamingData = false;

		// load usage-stats for this history-day (home usage)
		UsageTotalsModel usageTotals = UsageStatsModel.totalsForDay(year, month, day, false);
		
		// check if this history-day included roaming
        UsageTotalsModel usageTotalsRoaming = UsageStatsModel.totalsForDay(year, month, day, true);
        // Any roaming Wi-Fi or 3G amount above zero, e.g. 0.5 on 3G, switches the first row's
        // label to inland usage and adds a second, roaming-flagged row for foreign usage.
        if (usageTotalsRoaming != null && (usageTotalsRoaming.getTotal3G() > 0.0f || usageTotalsRoaming.getTotalWifi() > 0.0f)) {
            hasRoamingData = true;
        }
		
		int totalStringId = R.string.total;
		if (hasRoamingData) {
			totalStringId = R.string.inland_usage;
		}
		
		ArrayList<HistoryTotalsRowModel> fragmentTotals = new ArrayList<HistoryTotalsRowModel>();
		// usageTotals is used without a null check, unlike the roaming totals, so totalsForDay
		// must return an object for home usage.
		fragmentTotals.add(new HistoryTotalsRowModel(getString(totalStringId), usageTotals.getTotalWifi(), usageTotals.getTotal3G(), false));
	
		if (hasRoamingData) {
		    fragmentTotals.add(new HistoryTotalsRowModel(getString(R.string.foreign_usage), usageTotalsRoaming.getTotalWifi(), usageTotalsRoaming.getTotal3G(), true));
		}

		HistoryTotalsAdapter historyTotalAdapter = new HistoryTotalsAdapter(getActivity().getApplicationContext(), fragmentTotals);
		// Sections are keyed by strings of one, two and four spaces so that each has a distinct
		// key but no visible heading.
		mListAdapter.addSection(" ", historyTotalAdapter);
		
		ArrayList<HistoryTotalsRowModel> trafficStatsEntries = new ArrayList<HistoryTotalsRowModel>();
		trafficStatsEntries.add(new HistoryTotalsRowModel(getString(R.string.upload), usageTotals.getTotalWifiUp(), usageTotals.getTotal3GUp(), false));
	    	trafficStatsEntries.add(new HistoryTotalsRowModel(getString(R.string.download), usageTotals.getTotalWifiDown(), usageTotals.getTotal3GDown(), false));
	        HistoryTotalsAdapter trafficStatsAdapter = new HistoryTotalsAdapter(getActivity().getApplicationContext(), trafficStatsEntries);
	        mListAdapter.addSection("  ", trafficStatsAdapter);
	        
		/* ################
		 * SESSION LOG
		 * ################ */
		Cursor cursor = UsageStatsModel.sessionsHistory(year, month, day);
        
		// The result of moveToFirst is ignored; the getCount check below guards the do-while,
		// which would otherwise read from an empty cursor.
		cursor.moveToFirst();
        ArrayList<HistoryRowSessionModel> rows = new ArrayList<HistoryRowSessionModel>();
        if (cursor.getCount() > 0) {
			do {
				int _day;
				int _month;
				int _year;
				int time;
				float usage_wifi;
				float usage_3g;
				int roaming;
				
				// Columns are looked up by name on each row, so the query behind sessionsHistory
				// must return these column names.
				_day = cursor.getInt(cursor.getColumnIndex("day"));
				_month = cursor.getInt(cursor.getColumnIndex("month"));
				_year = cursor.getInt(cursor.getColumnIndex("year"));	
				time = cursor.getInt(cursor.getColumnIndex("time"));
				usage_wifi = cursor.getFloat(cursor.getColumnIndex("usage_wifi"));
				usage_3g = cursor.getFloat(cursor.getColumnIndex("usage_3g"));
				roaming = cursor.getInt(cursor.getColumnIndex("roaming"));
				rows.add(new HistoryRowSessionModel(_year, _month, _day, time, usage_wifi, usage_3g, roaming));
			} while (cursor.moveToNext());	
			
		    // The session section is added only when at least one row exists, so a day without
		    // sessions shows just the two totals sections.
		    HistorySessionAdapter sessionAdapter = new HistorySessionAdapter(getActivity().getApplicationContext(), rows);
			mListAdapter.addSection("    ", sessionAdapter);
        }

        // The cursor is closed on every call because refreshData runs again each minute and each
        // call opens a new one.
        cursor.deactivate();
		cursor.close();
		
        /* notify adapter about possible changes */
		mListAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Report pageImpression
		Tracker.trackPage("/my_usage_day_details", getActivity());
		
		refreshData();
		
		// A ListView needs its header and footer before its adapter is set, so they are added only
		// while no adapter is set yet. onDestroyView clears the adapter so that this runs again
		// for the next view.
		if (getListAdapter() == null) {
			ListView listView = getListView();
			listView.addHeaderView(mHeaderView, null, false);
			// Empty, unselectable footer.
			listView.addFooterView(new View(getActivity()), null, false);
			
			// child views of list-items don't take focus
			listView.setItemsCanFocus(false);

			setListAdapter(mListAdapter);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Typeface tf = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineBold();
	        Typeface tfn = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineNormal();
		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.layout_history_day, container, false);
		ActionBar ab = new ActionBar(rootView);
		ab.setTitle(getString(R.string.sessions));
	        ab.setTypeface(tf);
	        ab.setLeftButtonVisibility(View.GONE);
	        // Without search the right button is left unset.
	        if(_showSearch) {	
	        	ab.setRightButton(getResources().getDrawable(R.drawable.kpn_cal),
	        			new View.OnClickListener() {
	        		@Override
	        		public void onClick(View v) {
	        			Intent intent = new Intent(getActivity(), Search.class);
	        			startActivity(intent);
	        		}
	        	});
	        }
		
		// The header view is built once per fragment instance and kept across view recreations.
		if (mHeaderView == null) {
		    mHeaderView = (LinearLayout)inflater.inflate(R.layout.header_session, null, false);
		    Locale locale = new Locale("de", "de");
						
			Bundle arguments = getArguments();
			int day = arguments.getInt("day");
			int month = arguments.getInt("month");
			int year = arguments.getInt("year");
			Calendar cal = Calendar.getInstance();
			// The month argument goes straight into Calendar.set, which counts months from 0, so
			// it must be zero-based.
			cal.set(year, month, day);
			// The German locale fixes weekday and month names independently of the device
			// language.
			SimpleDateFormat formatter = new SimpleDateFormat("EEEE d. MMMMM yyyy", locale);
			String currentDayMonth = formatter.format(cal.getTime());
			TextView tvTitle = (TextView) mHeaderView.findViewById(R.id.header_session_title);
			tvTitle.setText(UsageStatsModel.asUpperCaseFirstChar(currentDayMonth));
	            	tvTitle.setTypeface(tfn);
			
	            	tf = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineNormal();
			Button headerButton = (Button) mHeaderView.findViewById(R.id.header_button_session);
			// This header button is neither clickable nor enabled here, so it only serves as a
			// label.
			headerButton.setClickable(false);
			headerButton.setEnabled(false);
	            	headerButton.setTypeface(tf);
	            	
	            	Button appsButton = (Button) mHeaderView.findViewById(R.id.header_button_apps);
	            	if (mTrafficStatsAvailable) {
	            		// show applications button only if TrafficStats are available
	            		appsButton.setTypeface(tf);
	                	appsButton.setOnClickListener(new View.OnClickListener() {
	            			@Override
	            			public void onClick(View v) {
	            				ApplicationsFragment applicationsFragment = new ApplicationsFragment(_showSearch);
	            				// The next fragment receives this fragment's own arguments bundle,
	            				// so it shows the same day and container layout.
	            				applicationsFragment.setArguments(getArguments());
	                    			sendToFragment(applicationsFragment, applicationsFragment.getClass().toString());
	            			}
	            		});
	            	} else {
	            		// hide button if TrafficStats are not available
	            		appsButton.setVisibility(View.GONE);
	            	}
	            	
			Button selectButton = (Button) mHeaderView.findViewById(R.id.header_button_graph);
	            	selectButton.setTypeface(tf);
	            	selectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HistoryGraphDayFragment historyGraphDayFragment = new HistoryGraphDayFragment(_showSearch);
					historyGraphDayFragment.setArguments(getArguments());
					sendToFragment(historyGraphDayFragment, historyGraphDayFragment.getClass().toString());
				}
			});
		}
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		setListAdapter(null);
	}
	
	/**
	 * A null FragmentManager, as when the fragment is detached, makes this a no-op.
	 */
	private void sendToFragment(Fragment nextFragment, String fragmentHint) {
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// The pop is queued before this transaction is committed, so the current back-stack
			// entry is removed before the new fragment is added under fragmentHint.
			getFragmentManager().popBackStack();
			fragmentTransaction.replace(mLayout, nextFragment, fragmentHint);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
			fragmentTransaction.addToBackStack(fragmentHint);
			fragmentTransaction.commit();
		}
	}

}
