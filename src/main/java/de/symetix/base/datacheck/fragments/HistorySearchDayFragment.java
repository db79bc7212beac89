/*
 * Lets the user pick a from and a to date, switch between per-day and per-month grouping, and see
 * usage totals plus one row per day or month in a sectioned list. onCreate sets both dates to
 * today and selects day mode. onCreateView builds the header once, wiring the mode buttons and
 * date pickers so each change updates mState or the date fields and then calls updateDisplay.
 * updateDisplay queries UsageStatsModel and adds the totals, up/down and row sections to the
 * shared adapter. onActivityCreated then attaches the header and adapter to the ListView. Tapping
 * a row swaps in a detail fragment for that day or month.
 */
package de.symetix.base.datacheck.fragments;

import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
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
import de.symetix.base.datacheck.ui.ActionBar;
import de.symetix.base.datacheck.utils.FontLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Relies on the call order onCreate, onCreateView, onActivityCreated: the adapter and dates must
 * exist before the header is built, and the header must exist before it is attached to the list.
 */
public class HistorySearchDayFragment extends ListFragment {

	/**
	 * Values of mState: in day mode each row is one day; in month mode each row is one month, with
	 * its day fixed to 1.
	 */
	private final int STATE_DAY = 0;
	private final int STATE_MONTH = 1;

	private int mState;

    /**
     * Months are 0-based (0–11), matching both Calendar.MONTH and the DatePicker callback, so they
     * pass between the two without conversion.
     */
    private int mFromMonth;
    private int mFromDay;
    private int mFromYear;

    private int mToMonth;
    private int mToDay;
    private int mToYear;

    /**
     * Created in onCreate rather than in onCreateView, so the same adapter outlives a destroyed
     * and recreated view.
     */
    private SeparatedListAdapter mListAdapter;
    /**
     * Built once and reused, so the listeners and the enabled state of the toggle buttons survive
     * view recreation.
     */
    private LinearLayout mHeaderView;

	/**
     * Listener for the {@link DatePickerDialog} used to set the from date.
     */
	private DatePickerDialog.OnDateSetListener mFromDateSetListener = new DatePickerDialog.OnDateSetListener() {

        /**
         * Called when the user finishes picking a date.
         *
         * @param view
         *            The view associated with this listener.
         * @param year
         *            The year that was set.
         * @param monthOfYear
         *            The month that was set (0-11) for compatibility
         *            with {@link java.util.Calendar}.
         * @param dayOfMonth
         *            The day of the month that was set.
         */
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Stores the picked date as given and re-runs the query right away, so the labels and
			// the list reflect the new range immediately.
			mFromYear = year;
			mFromMonth = monthOfYear;
			mFromDay = dayOfMonth;

			updateDisplay();
		}
	};

	/**
     * Listener for the {@link DatePickerDialog} used to set the to date.
     */
	private DatePickerDialog.OnDateSetListener mToDateSetListener = new DatePickerDialog.OnDateSetListener() {

        /**
         * Called when the user finishes picking a date.
         *
         * @param view
         *            The view associated with this listener.
         * @param year
         *            The year that was set.
         * @param monthOfYear
         *            The month that was set (0-11) for compatibility
         *            with {@link java.util.Calendar}.
         * @param dayOfMonth
         *            The day of the month that was set.
         */
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Same flow as the from listener, but for the end of the range.
			mToYear = year;
			mToMonth = monthOfYear;
			mToDay = dayOfMonth;

			updateDisplay();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Both ends start at today, so the first display covers a single day.
        Calendar cal = Calendar.getInstance();

        mFromYear = cal.get(Calendar.YEAR);
        mFromMonth = cal.get(Calendar.MONTH);
        mFromDay = cal.get(Calendar.DAY_OF_MONTH);

        mToYear = mFromYear;
        mToMonth = mFromMonth;
        mToDay = mFromDay;

        mListAdapter = new SeparatedListAdapter(getActivity().getApplicationContext());

        mState = STATE_DAY;

        // UsageStatsModel gets the resources here, before updateDisplay runs any query from
        // onCreateView.
        UsageStatsModel.setResources(getActivity().getResources());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onDestroyView sets the adapter back to null, so each new ListView gets the header and
		// footer attached again. They are added before setListAdapter because older ListView
		// versions accept headers only before an adapter is set.
		if (getListAdapter() == null) {
			ListView lv = getListView();
			lv.addHeaderView(mHeaderView, null, false);
			lv.addFooterView(new View(getActivity()), null, false);
			lv.setItemsCanFocus(false);
			setListAdapter(mListAdapter);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
        // Uses the ListView's own adapter because the header view shifts positions. Only usage
        // rows open a detail view; taps on totals rows and section headers are ignored.
        if (l.getAdapter().getItem(position) instanceof HistoryRowDayModel) {
			HistoryRowDayModel row = (HistoryRowDayModel) l.getAdapter().getItem(position);

            Bundle bundle = new Bundle();
            bundle.putInt("day", row.getDay());
            bundle.putInt("month", row.getMonth());
            bundle.putInt("year", row.getYear());
			// Passes the container id to the detail fragment so it can place further fragments in
			// the same layout.
			bundle.putInt("layout", R.id.layout_history_search);

			Fragment detailFragment;
			// The current mode picks the detail: day mode opens the session list for the tapped
			// day, and month mode opens the month list with day set to 1.
			switch (mState) {
			case STATE_DAY:
				HistoryDetailSessionListFragment historyDetailSessionListFragment = new HistoryDetailSessionListFragment(false);
	            historyDetailSessionListFragment.setArguments(bundle);
				detailFragment = historyDetailSessionListFragment;
				break;
            case STATE_MONTH:
                HistoryDetailMonthListFragment historyDetailMonthListFragment = new HistoryDetailMonthListFragment(false);
                historyDetailMonthListFragment.setArguments(bundle);
                detailFragment = historyDetailMonthListFragment;
                break;
			default:
				return;
			}

			// The tag is the class's toString, for example "class
			// ...HistoryDetailSessionListFragment", and it doubles as the back-stack name.
			sendToFragment(detailFragment, detailFragment.getClass().toString());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		Typeface tf = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineBold();

		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.layout_history_day, container, false);

		ActionBar ab = new ActionBar(rootView);
		ab.setTitle(getString(R.string.search));
		ab.setLeftButtonVisibility(View.GONE);
		ab.setTypeface(tf);

		// On later calls the existing header is kept, so only the action bar is rebuilt.
		if (mHeaderView == null) {
	        mHeaderView = (LinearLayout) inflater.inflate(R.layout.header_search_day_month_selector, null, false);

            tf = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineNormal();
	        TextView textView;
	        textView = (TextView) mHeaderView.findViewById(R.id.search_text_from_date);
	        textView.setTypeface(tf);
	        textView = (TextView) mHeaderView.findViewById(R.id.search_text_to_date);
	        textView.setTypeface(tf);

	        Button headerButton;
	        // Day mode is the start state, so its button starts disabled. The two buttons act as a
	        // toggle, and each listener enables the other button and disables its own.
	        headerButton = (Button) mHeaderView.findViewById(R.id.header_button_day);
	        headerButton.setClickable(false);
	        headerButton.setEnabled(false);
	        headerButton.setTypeface(tf);
	        headerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mState = STATE_DAY;
	                Button headerButton = (Button) mHeaderView.findViewById(R.id.header_button_day);
	                headerButton.setClickable(false);
	                headerButton.setEnabled(false);
	                Button selectButton = (Button) mHeaderView.findViewById(R.id.header_button_month);
	                selectButton.setClickable(true);
	                selectButton.setEnabled(true);
	                updateDisplay();
				}
			});
	        Button selectButton;
	        selectButton = (Button) mHeaderView.findViewById(R.id.header_button_month);
	        selectButton.setTypeface(tf);
	        selectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mState = STATE_MONTH;
	                Button headerButton = (Button) mHeaderView.findViewById(R.id.header_button_day);
	                headerButton.setClickable(true);
	                headerButton.setEnabled(true);
	                Button selectButton = (Button) mHeaderView.findViewById(R.id.header_button_month);
	                selectButton.setClickable(false);
	                selectButton.setEnabled(false);
	                updateDisplay();
				}
			});

	        View buttonFromDate = mHeaderView.findViewById(R.id.search_button_from_date);
	        buttonFromDate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
		            // The picker opens on the date currently stored, not on today.
		            DatePickerDialog dpd = new DatePickerDialog(getActivity(), mFromDateSetListener, mFromYear, mFromMonth, mFromDay);
		            dpd.show();
				}
			});

			View buttonToDate = mHeaderView.findViewById(R.id.search_button_to_date);
			buttonToDate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DatePickerDialog dpd = new DatePickerDialog(getActivity(), mToDateSetListener, mToYear, mToMonth, mToDay);
					dpd.show();
				}
			});
		}

    	// Fills the list every time the view is created, using the current mode and dates.
    	updateDisplay();

        return rootView;
	}

	/**
	 * Formats both date labels, queries rows and totals for the current mode, appends three
	 * sections to mListAdapter (totals, upload/download, then the rows) and closes the cursor.
	 */
	private void updateDisplay() {
        // The German locale is fixed, so month names appear in German whatever the device locale.
        // "MMMMM" yields the full month name.
        Locale locale = new Locale("de", "de");
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("d MMMMM yyyy", locale);

        Typeface tf = FontLoader.getInstance(getActivity().getApplicationContext()).getHeadlineNormal();

        // cal.set leaves the time fields at their current values, which does not matter because
        // only day, month and year are formatted.
        cal.set(mFromYear, mFromMonth, mFromDay);
        String fromDateString = formatter.format(cal.getTime());
        cal.set(mToYear, mToMonth, mToDay);
        String toDateString = formatter.format(cal.getTime());
        TextView fromDate = (TextView) mHeaderView.findViewById(R.id.search_from_date_value);
        TextView toDate = (TextView) mHeaderView.findViewById(R.id.search_to_date_value);
        fromDate.setText(fromDateString);
        fromDate.setTypeface(tf);
        toDate.setText(toDateString);
        toDate.setTypeface(tf);

        Cursor c = null;
        boolean setAsDate = false;
        UsageTotalsModel usageTotalsModel = null;
        UsageTotalsModel usageTotalsModelRoaming = null;

        // Day mode queries exactly from–to. Non-roaming and roaming totals come from two separate
        // calls that differ only in the final flag.
        switch (mState) {
        case STATE_DAY:
            c = UsageStatsModel.daysForPeriod(
                    mFromYear, mFromMonth, mFromDay,
                    mToYear, mToMonth, mToDay);

            usageTotalsModel = UsageStatsModel.totalsForPeriod(
                    mFromYear, mFromMonth, mFromDay,
                    mToYear, mToMonth, mToDay, false);

            usageTotalsModelRoaming = UsageStatsModel.totalsForPeriod(
                    mFromYear, mFromMonth, mFromDay,
                    mToYear, mToMonth, mToDay, true);

            setAsDate = false;

            break;

        case STATE_MONTH:
            c = UsageStatsModel.monthsForPeriod(
                    mFromYear, mFromMonth,
                    mToYear, mToMonth);

            // Month mode widens the range to the whole months: day 1 of the from month through the
            // last day of the to month. For February of a leap year, getActualMaximum returns 29,
            // so the totals run through the 29th.
            Calendar calendar = new GregorianCalendar(mToYear, mToMonth, 1);
            int maximumDaysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            usageTotalsModel = UsageStatsModel.totalsForPeriod(
                    mFromYear, mFromMonth, 1,
                    mToYear, mToMonth, maximumDaysInMonth, false);

            usageTotalsModelRoaming = UsageStatsModel.totalsForPeriod(
                    mFromYear, mFromMonth, 1,
                    mToYear, mToMonth, maximumDaysInMonth, true);

            setAsDate = true;

            break;

        default:
        	return;
        }

        int rowDay;
        int rowMonth;
        int rowYear;
        boolean isRoaming;
        float totalWifi;
        float total3G;

        // The cursor is positioned before the count check, and the do-while reads a row only when
        // there is at least one.
        c.moveToFirst();

        ArrayList<HistoryRowDayModel> rows = new ArrayList<HistoryRowDayModel>();

        if (c.getCount() > 0) {
            do {
                // Month rows carry no usable day column, so the day stays 1.
                rowDay = 1;
                if (mState == STATE_DAY) {
                    rowDay = c.getInt(c.getColumnIndex("day"));
                }
                rowMonth = c.getInt(c.getColumnIndex("month"));
                rowYear = c.getInt(c.getColumnIndex("year"));
                totalWifi = c.getFloat(c.getColumnIndex("usage_wifi"));
                total3G = c.getFloat(c.getColumnIndex("usage_3g"));
                // A value of 1 in the roaming column marks a roaming row; any other value counts
                // as not roaming.
                isRoaming = (c.getInt(c.getColumnIndex("roaming")) == 1) ? true : false;
                rows.add(new HistoryRowDayModel(rowDay, rowMonth, rowYear, totalWifi, total3G, setAsDate, isRoaming));
            } while (c.moveToNext());
        }

        int totalStringRef = R.string.total;
        // The foreign row is shown only when roaming usage is above zero, either Wi-Fi or 3G. In
        // that case the first row is relabelled as inland usage instead of total. For example,
        // roaming 3G of 0.5 and Wi-Fi of 0 gives two rows.
        boolean hasForeign = (usageTotalsModelRoaming != null && (usageTotalsModelRoaming.getTotal3G() > 0 || usageTotalsModelRoaming.getTotalWifi() > 0)) ? true : false;
        if (hasForeign) {
            totalStringRef = R.string.inland_usage;
        }

        ArrayList<HistoryTotalsRowModel> totals = new ArrayList<HistoryTotalsRowModel>();
        totals.add(new HistoryTotalsRowModel(getString(totalStringRef), usageTotalsModel.getTotalWifi(), usageTotalsModel.getTotal3G(), false));
        if (hasForeign) {
            totals.add(new HistoryTotalsRowModel(getString(R.string.foreign_usage), usageTotalsModelRoaming.getTotalWifi(), usageTotalsModelRoaming.getTotal3G(), true));
        }
		HistoryTotalsAdapter historyTotalsAdapter = new HistoryTotalsAdapter(getActivity().getApplicationContext(), totals);
		mListAdapter.addSection(" ", historyTotalsAdapter);

        // The upload and download split uses only the non-roaming totals.
        ArrayList<HistoryTotalsRowModel> upDownTotals = new ArrayList<HistoryTotalsRowModel>();
        upDownTotals.add(new HistoryTotalsRowModel(getString(R.string.upload), usageTotalsModel.getTotalWifiUp(), usageTotalsModel.getTotal3GUp(), false));
        upDownTotals.add(new HistoryTotalsRowModel(getString(R.string.download), usageTotalsModel.getTotalWifiDown(), usageTotalsModel.getTotal3GDown(), false));
		HistoryTotalsAdapter upDownAdapter = new HistoryTotalsAdapter(getActivity().getApplicationContext(), upDownTotals);
		mListAdapter.addSection("  ", upDownAdapter);

		HistoryDayAdapter usageAdapter = new HistoryDayAdapter(getActivity().getApplicationContext(), rows, false);
		mListAdapter.addSection("", usageAdapter);

		mListAdapter.notifyDataSetChanged();

        // Closed only after every row has been copied into HistoryRowDayModel objects, because the
        // adapters keep those lists, not the cursor.
        c.deactivate();
        c.close();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the adapter is what makes onActivityCreated attach the header again to the next
		// ListView.
		setListAdapter(null);
	}

	private void sendToFragment(Fragment nextFragment, String tag) {
		sendToFragment(nextFragment, tag, true);
	}

	/**
	 * Replaces the search container with nextFragment and records the transaction under tag. When
	 * addToStack is false, the top back-stack entry is popped first, but the new transaction is
	 * still added to the back stack. The one-argument overload always passes true.
	 */
	private void sendToFragment(Fragment nextFragment, String tag, boolean addToStack) {
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			FragmentTransaction ft = fm.beginTransaction();

			ft.replace(R.id.layout_history_search, nextFragment, tag);

            if (!addToStack)
                getFragmentManager().popBackStack();

			ft.setTransition(FragmentTransaction.TRANSIT_NONE);

            ft.addToBackStack(tag);

			ft.commit();
		}
	}
}
