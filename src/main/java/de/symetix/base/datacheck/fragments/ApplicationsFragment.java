/*
 * Lists the apps with the highest data use for the current month, a chosen month or a single day,
 * with a header, a footer total and a pie chart. onCreate gets the database and inflates the
 * header and footer once. onCreateView sets up the action bar, the mobile/wifi switch and the
 * navigation buttons, and creates the adapter. onActivityCreated calls refreshView and attaches
 * the header, footer and adapter to the list, so refreshView needs both earlier steps done.
 * refreshView reloads rows from getListData, which appends a "subtotal" row and a "belowFive"
 * other-apps row and may lower the shared scale mFactor; while resumed, a timer reruns refreshView
 * every minute on the UI thread.
 */
package de.symetix.base.datacheck.fragments;

import android.app.Activity;
import android.content.Context;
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
import de.symetix.base.datacheck.adapter.ApplicationsAdapter;
import de.symetix.base.datacheck.model.ApplicationsModel;
import de.symetix.base.datacheck.model.UsageStatsModel;
import de.symetix.base.datacheck.ui.ActionBar;
import de.symetix.base.datacheck.ui.PieChart;
import de.symetix.base.datacheck.utils.FontLoader;
import de.symetix.base.datacheck.utils.Tracker;
import de.symetix.base.datacheck.views.Search;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import nl.selvador.android.framework.eidatabase.EIDatabase;
import nl.selvador.android.framework.eidatabase.EIDatabaseException;

public class ApplicationsFragment extends ListFragment {

	/**
	 * Container id that sendToFragment replaces; it is overridden by the "layout" argument when
	 * that argument is present.
	 */
	private int mLayout = R.id.layout_history;
	/**
	 * True when a whole month is shown. It is set in onCreateView and read by the navigation click
	 * handlers to pick the month or the day fragments.
	 */
	private boolean _isMonth = false;
	private boolean _showSearch = false;
	/**
	 * Largest mobile byte count seen by getListData; it only grows and is never reset between
	 * loads.
	 */
	private long mMaxProgress = 0;
	/**
	 * Interface that is queried and charted, either MOBILE or WIFI; the switch buttons change it
	 * and it outlives view recreation.
	 */
	private int mInterface = ApplicationsModel.MOBILE;
	private EIDatabase mDb;
	private ApplicationsAdapter mListAdapter;

	/**
	 * Scale applied to per-app values so they fit the measured totals. Only getListData assigns
	 * it, and it is never reset to 1, so a lowered value stays in effect for later refreshes.
	 */
	private float mFactor = 1;

	/**
	 * Inflated once in onCreate and reused for every view; the other methods look up header and
	 * footer widgets through these fields.
	 */
	private LinearLayout mHeaderView;
	private LinearLayout mFooterView;
	/**
	 * Exists only between onResume and onPause.
	 */
	private Timer mAutoUpdate;

	public ApplicationsFragment() {

	}

	/**
	 * The flag is also saved in onSaveInstanceState, so a fragment rebuilt through the no-argument
	 * constructor keeps it.
	 */
	public ApplicationsFragment(boolean showSearch) {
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
			_showSearch = savedInstanceState.getBoolean("showSearch");
		}

		Bundle bundle = getArguments();
		if (bundle != null) {
			if (bundle.containsKey("layout")) {
				mLayout = bundle.getInt("layout");
			}
		}

		// If the database cannot be obtained, the exception is only printed, mDb stays null and
		// UsageStatsModel gets no database.
		try {
			mDb = EIDatabase.getInstance();
			UsageStatsModel.setDatabase(mDb);
		} catch (EIDatabaseException e) {
			e.printStackTrace();
		}

		// Inflated without a parent, so the layouts can later be attached to the list as header
		// and footer views.
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		mHeaderView = (LinearLayout) inflater.inflate(
				R.layout.header_applications, null, false);
		mFooterView = (LinearLayout) inflater.inflate(
				R.layout.footer_application, null, false);

		Typeface tfb = FontLoader
				.getInstance(getActivity().getApplicationContext())
				.getHeadlineBold();
		Typeface tf = FontLoader
				.getInstance(getActivity().getApplicationContext())
				.getHeadlineNormal();
		TextView titleView = (TextView) mHeaderView
				.findViewById(R.id.apps_header_title);
		titleView.setTypeface(tf);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onResume() {
		super.onResume();
		Tracker.trackPage("/top_apps", getActivity());
		refreshView();
		mAutoUpdate = new Timer();
		// The delay of 0 makes the first tick fire at once, on top of the direct refresh above.
		// Ticks run on the timer thread, so the work is posted to the UI thread, and they are
		// skipped once the fragment is detached.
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
						refreshView();
					}
				});
			}
		}, 0, 60000); // updates each 60 secs
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling stops all future ticks; onResume creates a new timer each time.
		mAutoUpdate.cancel();
		mAutoUpdate = null;
	}

	// reloads the list data and updates header, footer and pie
	public void refreshView() {

		// detect if current month or day
		Bundle bundle = getArguments();
		// Day 0 means the whole month, and month follows Calendar's zero-based numbering. Without
		// arguments the current month is used; missing month or year arguments read as 0.
		int day, month, year;
		Calendar cal = Calendar.getInstance();

		// no bundle -> current month
		if (bundle == null) {
			day = 0;
			month = cal.get(Calendar.MONTH);
			year = cal.get(Calendar.YEAR);
		} else {
			day = bundle.getInt("day", 0);
			month = bundle.getInt("month");
			year = bundle.getInt("year");
		}

		// get new data
		mListAdapter.clear();
		// Requires mListAdapter from onCreateView. The list is emptied and redrawn before the rows
		// are reloaded.
		mListAdapter.notifyDataSetChanged();
		ArrayList<ApplicationsModel> appData = getListData(year, month, day);

		// update
		mListAdapter.setFactor(mFactor);

		// toggle table header
		View tableHeader = mHeaderView
				.findViewById(R.id.application_table_header);
		// toggle app switch
		View ifSwitch = mHeaderView.findViewById(R.id.app_if_switch);
		// toggle empty list
		View noResults = mHeaderView
				.findViewById(R.id.application_empty);

		// With no rows, only the no-results text stays visible.
		if (appData.size() == 0) {
			noResults.setVisibility(View.VISIBLE);
			ifSwitch.setVisibility(View.GONE);
			tableHeader.setVisibility(View.GONE);
			mFooterView.setVisibility(View.GONE);
		} else {
			noResults.setVisibility(View.GONE);
			ifSwitch.setVisibility(View.VISIBLE);
			tableHeader.setVisibility(View.VISIBLE);
			mFooterView.setVisibility(View.VISIBLE);

			long totalUsed = 0;
			float pieces[] = new float[appData.size()];

			int iter = 0;
			long current = 0;
			// Every row goes into the adapter, but only the "subtotal" row is left out of the pie.
			// With 5 apps plus subtotal plus belowFive, pieces has 7 slots, the first 6 are filled
			// and the last stays 0.
			for (ApplicationsModel applicationItem : appData) {
				mListAdapter.add(applicationItem);
				if (!(applicationItem.getPackageName().equals("subtotal"))) { // excluding subtotal
					if (mInterface == ApplicationsModel.MOBILE) {
						// Values are scaled by mFactor and truncated to whole bytes.
						current = (long) (applicationItem.getMobile() * mFactor);
					} else {
						current = (long) (applicationItem.getWifi() * mFactor);
					}

					totalUsed += current;
					pieces[iter] = current;
					iter++;
				}
			}

			// Start angles in degrees, beginning at -90. For fractions 0.5, 0.25 and 0.25 the loop
			// yields offsets -90, 90 and 180.
			float offsets[] = new float[pieces.length];
			offsets[0] = -90;
			float offset = -90;
			for (int i = 0; i < pieces.length; i++) {
				// Turns each byte count into its share of the total.
				pieces[i] /= totalUsed;
				if (i > 0) {
					offsets[i] = offset;
				}
				offset += pieces[i] * 360;
			}

			mListAdapter.setPiecesOffset(offsets);
			mListAdapter.setTotalUsage(totalUsed);
			mListAdapter.notifyDataSetChanged();

			TextView dataView = (TextView) mFooterView
					.findViewById(R.id.apps_total_data);
			dataView.setText(UsageStatsModel.stringFromByteSize(totalUsed));
			TextView sumView = (TextView) mFooterView
					.findViewById(R.id.apps_total_title);
			sumView.setText(getString(R.string.total_used));

			TextView typeView = (TextView) mHeaderView
					.findViewById(R.id.application_header_value);
			typeView.setText(
					getString((mInterface == ApplicationsModel.MOBILE ? R.string.mobile
							: R.string.wifi)));

			// display figures in pie
			PieChart pie = (PieChart) mFooterView
					.findViewById(R.id.apps_total_pie);
			pie.setPieceColors(getResources().getStringArray(
					R.array.apps_color_strings));
			// The pie starts at the first offset, so the first slice begins at -90 degrees.
			pie.setOffset(offsets[0]);
			pie.setPieces(pieces);
			mListAdapter.setInterface(mInterface);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Typeface actionBarTypeFace = FontLoader
				.getInstance(getActivity().getApplicationContext())
				.getHeadlineBold();
		Typeface tfb = FontLoader
				.getInstance(getActivity().getApplicationContext())
				.getHeadlineBold();
		Typeface tfn = FontLoader
				.getInstance(getActivity().getApplicationContext())
				.getHeadlineNormal();
		LinearLayout contentView = (LinearLayout) inflater.inflate(
				R.layout.layout_applications, container, false);
		ActionBar ab = new ActionBar(contentView);
		ab.setTitle(getString(R.string.applications));
		ab.setTypeface(actionBarTypeFace);
		ab.setLeftButtonVisibility(View.GONE);
		// The right button, which opens the Search activity, exists only when search was
		// requested.
		if (_showSearch) {
			ab.setRightButton(getResources().getDrawable(R.drawable.kpn_cal),
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(getActivity(),
									Search.class);
							startActivity(intent);
						}
					});
		}

		Typeface tf = FontLoader
				.getInstance(getActivity().getApplicationContext())
				.getHeadlineNormal();

		// set type faces for switch buttons
		final Button switchButtonWifi = (Button) mHeaderView
				.findViewById(R.id.apps_switch_wifi);
		switchButtonWifi.setTypeface(FontLoader.getInstance(
				getActivity().getApplicationContext()).getSansNormal());
		final Button switchButtonMobile = (Button) mHeaderView
				.findViewById(R.id.apps_switch_mobile);
		switchButtonMobile.setTypeface(FontLoader.getInstance(
				getActivity().getApplicationContext()).getSansNormal());

		// switch interface
		switchButtonWifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchButtonMobile.setEnabled(true);
				switchButtonWifi.setEnabled(false);
				mInterface = ApplicationsModel.WIFI;
				refreshView();
			}
		});
		switchButtonMobile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchButtonMobile.setEnabled(false);
				switchButtonWifi.setEnabled(true);
				mInterface = ApplicationsModel.MOBILE;
				refreshView();
			}
		});
		// set active button
		if (mInterface == ApplicationsModel.MOBILE) {
			switchButtonMobile.setEnabled(false);
			switchButtonWifi.setEnabled(true);
		} else {
			switchButtonMobile.setEnabled(true);
			switchButtonWifi.setEnabled(false);
		}

		// detect if current month or day
		Bundle bundle = getArguments();
		int day, month, year;

		// setup day data
		Calendar cal = Calendar.getInstance();
		// Without arguments the current month is shown and the three navigation buttons are
		// hidden.
		boolean haveBundle = true;

		// no bundle -> current month
		if (bundle == null) {
			haveBundle = false;
			day = 0;
			month = cal.get(Calendar.MONTH);
			year = cal.get(Calendar.YEAR);
			_isMonth = true;
			TextView monthHeaderTitle = (TextView) mHeaderView
					.findViewById(R.id.apps_header_title);
			monthHeaderTitle.setVisibility(View.VISIBLE);
			monthHeaderTitle.setTypeface(tf);
		} else {
			day = bundle.getInt("day", 0);
			month = bundle.getInt("month");
			year = bundle.getInt("year");

			// init day view
			TextView dayHeaderTitle = (TextView) mHeaderView
					.findViewById(R.id.application_header_day);
			dayHeaderTitle.setVisibility(View.VISIBLE);
			dayHeaderTitle.setTypeface(tfn);

			// set date formatter
			SimpleDateFormat formatter = null;
			// Month and weekday names are formatted in German, and asUpperCaseFirstChar
			// capitalises the first letter.
			Locale locale = new Locale("de", "de");

			// if no day
			if (day == 0) {
				formatter = new SimpleDateFormat("MMMMM yyyy", locale);
				cal.set(year, month, 1);
				_isMonth = true;
			} else {
				formatter = new SimpleDateFormat("EEEE d. MMMMM yyyy", locale);
				cal.set(year, month, day);
				_isMonth = false;
			}
			dayHeaderTitle.setText(UsageStatsModel.asUpperCaseFirstChar(formatter
					.format(cal.getTime())));
		}

		// application and value labels
		TextView wifiHeaderLabel = (TextView) mHeaderView
				.findViewById(R.id.application_header_wifi);
		wifiHeaderLabel.setTypeface(tfb);
		TextView valueHeaderLabel = (TextView) mHeaderView
				.findViewById(R.id.application_header_value);
		valueHeaderLabel.setTypeface(tfb);
		TextView footerTitle = (TextView) mFooterView
				.findViewById(R.id.apps_total_data);
		footerTitle.setTypeface(tfb);
		TextView footerSum = (TextView) mFooterView
				.findViewById(R.id.apps_total_title);
		footerSum.setTypeface(tfb);

		TextView footerTextExplain = (TextView) mFooterView
				.findViewById(R.id.text_explain_usage);
		footerTextExplain.setTypeface(tf);

		// get data
		ArrayList<ApplicationsModel> appData = getListData(year, month, day);

		// init application data view
		mListAdapter = new ApplicationsAdapter(getActivity()
				.getApplicationContext(), R.layout.application_row, appData);

		Button btn = (Button) mHeaderView
				.findViewById(R.id.apps_header_button_apps);
		if (haveBundle) {
			btn.setTypeface(FontLoader.getInstance(
					getActivity().getApplicationContext()).getSansNormal());
		} else {
			btn.setVisibility(View.GONE); // hide if current
		}

		btn = (Button) mHeaderView.findViewById(R.id.apps_header_button_time);
		if (haveBundle) {
			btn.setTypeface(FontLoader.getInstance(
					getActivity().getApplicationContext()).getSansNormal());
			// The time button reads as a month label when a whole month is shown.
			if (_isMonth) {
				btn.setText(R.string.month);
			}
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Fragment timeFragment;
					// Month views open the month list and day views open the session list; both
					// get this fragment's arguments, so they show the same period.
					if (_isMonth) {
						timeFragment = new HistoryDetailMonthListFragment(_showSearch);
					} else {
						timeFragment = new HistoryDetailSessionListFragment(_showSearch);
					}
					timeFragment.setArguments(getArguments());
					sendToFragment(timeFragment, timeFragment.getClass().toString());
				}
			});
		} else {
			btn.setVisibility(View.GONE); // hide if current
		}

		btn = (Button) mHeaderView.findViewById(R.id.apps_header_button_graph);
		if (haveBundle) {
			btn.setTypeface(FontLoader.getInstance(
					getActivity().getApplicationContext()).getSansNormal());
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Fragment timeFragment;
					if (_isMonth) {
						timeFragment = new HistoryGraphMonthFragment(_showSearch);
					} else {
						timeFragment = new HistoryGraphDayFragment(_showSearch);
					}
					timeFragment.setArguments(getArguments());
					sendToFragment(timeFragment, timeFragment.getClass().toString());
				}
			});
		} else {
			btn.setVisibility(View.GONE); // hide if current
		}

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// list setup here
		refreshView();
		// Header and footer are added only while no adapter is set. onDestroyView clears the
		// adapter, so a recreated view gets them again. They are added before setListAdapter,
		// which older list views require, and refreshView has already filled the adapter.
		if (getListAdapter() == null) {
			ListView lv = getListView();
			lv.addHeaderView(mHeaderView, null, false);
			lv.addFooterView(mFooterView, null, false);
			lv.setItemsCanFocus(false);
			lv.setDivider(getResources().getDrawable(
					R.drawable.dropshadow_separator));
			lv.setDividerHeight((int) getResources().getDimension(
					R.dimen.list_divider_height));
			setListAdapter(mListAdapter);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Lets the next onActivityCreated see a null adapter and attach the header and footer
		// again.
		setListAdapter(null);
	}

	/**
	 * Pops the top back-stack entry before pushing the new one, so the new fragment takes that
	 * entry's place instead of stacking on it. Nothing happens when the fragment has no manager.
	 */
	private void sendToFragment(Fragment nextFragment, String tag) {
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			FragmentTransaction ft = fm.beginTransaction();
			getFragmentManager().popBackStack();
			ft.replace(mLayout, nextFragment, tag);
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.addToBackStack(tag);
			ft.commit();
		}
	}

	/**
	 * Returns the top-app rows in cursor order, then a "subtotal" row summing them, then a
	 * "belowFive" row for the remaining usage. An empty or null cursor gives an empty list without
	 * the extra rows.
	 */
	private ArrayList<ApplicationsModel> getListData(int year, int month, int day) {

		// initialize
		ArrayList<ApplicationsModel> appData = new ArrayList<ApplicationsModel>();
		boolean mobile = mInterface == ApplicationsModel.MOBILE;

		// month?
		Cursor c;
		if (day == 0) {
			c = UsageStatsModel.topApplicationsMonth(month, year, mobile);
		} else {
			c = UsageStatsModel.topApplicationsDay(day, month, year, mobile);
		}

		// init
		boolean hadData = false;
		long totalWifi = 0;
		long totalMobile = 0;

		if (c != null) {
			// moveToFirst comes before the count check, so the do-while reads the first row.
			c.moveToFirst();
			if (c.getCount() > 0) {
				hadData = true;
				do {
					// read each item from the cursor
					String package_name = c.getString(c.getColumnIndex("package"));
					String app_title = c.getString(c.getColumnIndex("name"));
					long mobile_app = c.getLong(c.getColumnIndex("mobile"));
					long wifi_app = c.getLong(c.getColumnIndex("wifi"));

					totalWifi += wifi_app;
					totalMobile += mobile_app;

					// set in adapter dataRow and pack it in list
					ApplicationsModel dataRow = new ApplicationsModel(package_name, app_title, mobile_app,
							wifi_app);
					appData.add(dataRow);

					// max progress?
					if (mMaxProgress < mobile_app) {
						mMaxProgress = mobile_app;
					}
				} while (c.moveToNext()); // for all rows in the cursor
			}

			// close cursor
			c.deactivate();
			c.close();

			// The subtotal and the other-apps rows are added only when at least one app row was
			// read.
			if (hadData) {
				// prepare subtotal model adding
				String package_name = "subtotal";
				String app_title = getString(R.string.top5_subtotal);
				ApplicationsModel dataRow = new ApplicationsModel(package_name, app_title,
						totalMobile, totalWifi);
				appData.add(dataRow);

				// totals over all apps
				long appsTotal[] = UsageStatsModel.totalForApps(year, month, day);

				package_name = "belowFive";
				app_title = getString(R.string.other_apps);

				long mobileOther = 0;
				long wifiOther = 0;

				// get total figures
				if (day == 0) {
					c = UsageStatsModel.totalForMonth(month, year);
				} else {
					c = UsageStatsModel.totalForDay(day, month, year);
				}

				// have total?
				if (c != null) {
					c.moveToFirst();
					if (c.getCount() > 0) {
						// read each item from the cursor
						long mobileTotal = c
								.getLong(c.getColumnIndex("mobile"));
						long wifiTotal = c.getLong(c.getColumnIndex("wifi"));
						// Scaling runs when the per-app totals exceed 98% of the measured total.
						// With apps at 990 and a measured 1000, 990/0.98 is about 1010, which is
						// above 1000, so the factor is 0.99 and rounds to 1.0. With apps at 1000
						// and a measured 900, the factor is 0.9.
						float factor = 1;
						float factorMobile = 1;
						float factorWifi = 1;

						// scale down if the app totals exceed the measured totals
						if (appsTotal[0] * 1f / 0.98f > mobileTotal
								|| appsTotal[1] * 1f / 0.98f > wifiTotal) {
							if (appsTotal[0] > 0) {
								factorMobile = (float) mobileTotal * 1f / (float) appsTotal[0];

								// none? -> no scaling
								if (factorMobile == 0) {
									factorMobile = 1;
								}
							}
							if (appsTotal[1] > 0) {
								factorWifi = (float) wifiTotal * 1f / (float) appsTotal[1];

								// none? -> no scaling
								if (factorWifi == 0) {
									factorWifi = 1;
								}
							}

							// The smaller factor is kept so neither interface's app total ends up
							// above its measured total.
							factor = factorMobile < factorWifi ? factorMobile : factorWifi;

							// round to one digit
							factor = (float) Math.round(factor * 10) / 10f;
							// After rounding to one decimal, for example 0.87 to 0.9, the factor
							// is stored for refreshView and for the other-apps figures below.
							mFactor = factor;
							totalMobile = (long) ((float) totalMobile * factor);
							totalWifi = (long) ((float) totalWifi * factor);
						}

						// if real total bigger than totalMobile
						if (mobileTotal >= totalMobile) {
							// Divided by mFactor because refreshView multiplies by it again. With
							// a measured 900 and a scaled subtotal of 810 at a factor of 0.9, this
							// stores 100, which is shown as 90. It stays 0 when the measured value
							// is below the subtotal.
							mobileOther = (long) ((float) (mobileTotal - totalMobile) * 1f / mFactor);
						}

						// if real total bigger than totalWifi
						if (wifiTotal >= totalWifi) {
							wifiOther = (long) ((float) (wifiTotal - totalWifi) * 1f / mFactor);
						}
					}

					// close cursor
					c.deactivate();
					c.close();
				}

				// add other apps row
				ApplicationsModel otherDataRow = new ApplicationsModel(package_name, app_title,
						mobileOther, wifiOther);
				// Added even when the totals cursor is null, in which case both values are 0.
				appData.add(otherDataRow);
			}
		}

		return appData;
	}

}
