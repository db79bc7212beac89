package de.symetix.base.datacheck.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.model.HistoryTotalsRowModel;
import de.symetix.base.datacheck.model.UsageStatsModel;
import de.symetix.base.datacheck.utils.FontLoader;
import de.symetix.base.datacheck.views.UsageRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the history totals rows.
 */
public class HistoryTotalsAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<HistoryTotalsRowModel> mUsageData;
	private Context mContext;

	/**
	 * Constructor
	 *
	 * @param context The context.
	 * @param usageData The data.
	 */
	public HistoryTotalsAdapter(final Context context, final ArrayList<HistoryTotalsRowModel> usageData) {
		this.mInflater = LayoutInflater.from(context);
		// The list is held by reference, so later changes to it appear once notifyDataSetChanged
		// is called.
		this.mUsageData = usageData;
		this.mContext = context;
	}

	/**
	 * Returns the number of list items.
	 * 
	 * @return The number of list items
	 */
	public int getCount() {
		return mUsageData.size();
	}

	/**
	 * Returns a single list item.
	 * 
	 * @param position
	 *            The zero-based index of the list item
	 * @return The list item at the specified zero-based index
	 */
	public Object getItem(final int position) {
		return mUsageData.get(position);
	}
	
	/**
	 * Returns the id of a list item at the zero-based index position.
	 * 
	 * @param position The zero-based index of the list item
	 * @return The id of the list item
	 */
	public long getItemId(final int position) {
		// Ids are just positions, so an id does not follow an item when the list changes.
		return position;
	}

	/**
	 * Get the number of viewtypes. 
	 *
	 * @return The number of viewtypes. 
	 */
	@Override
	public int getViewTypeCount() {
		// Every row uses the usage_row layout, so one recycling pool serves all positions.
		return 1;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 * 
	 * Returns the list row view.
	 */
	public View getView(final int position, final View convertView, final ViewGroup viewGroup) {

		View rowV;

		// A convertView is reused only if it is a UsageRow; anything else, including null, leads
		// to a fresh inflate.
		if (convertView == null || !(convertView instanceof UsageRow)) {
			// create new view from xml
			rowV = mInflater.inflate(R.layout.usage_row, null);
		} else {
			// use recycled view
			rowV = convertView;
		}

		// Pick the background by the row's place in the list, or show the roaming graphic
		int size = this.getCount();
		HistoryTotalsRowModel usage = (HistoryTotalsRowModel) this.getItem(position);
		View roamingGraphic = rowV.findViewById(R.id.roaming_graphic);
		// Hidden first because a recycled row may still show the graphic from a roaming item it
		// held before.
		roamingGraphic.setVisibility(View.GONE);
		
		// The background depends on the row's place: a lone row is fully rounded, the first gets
		// the top selector, the last the bottom one, the rest the plain one. With 3 rows,
		// positions 0, 1 and 2 get top, plain and bottom. Roaming rows show the graphic instead
		// and get no background here.
		if (size == 1) {
			if(usage.isRoaming()) {
				roamingGraphic.setVisibility(View.VISIBLE);
			}
			else {
				rowV.setBackgroundDrawable(rowV.getResources().getDrawable(R.drawable.listitem_selector_rounded));
			}
			
		} else if (position == 0) {
			if(usage.isRoaming()) {
				roamingGraphic.setVisibility(View.VISIBLE);
			}
			else {
				rowV.setBackgroundDrawable(rowV.getResources().getDrawable(R.drawable.listitem_top_selector));
			}
			
		} else if (position == size-1) {
			if(usage.isRoaming()) {
				roamingGraphic.setVisibility(View.VISIBLE);
			}
			else {
				rowV.setBackgroundDrawable(rowV.getResources().getDrawable(R.drawable.listitem_bottom_selector));
			}
			
		} else {
			if(usage.isRoaming()) {
				roamingGraphic.setVisibility(View.VISIBLE);
			}
			else {
				rowV.setBackgroundDrawable(rowV.getResources().getDrawable(R.drawable.listitem_selector));
			}
			
		}
		View usageRowContainer = rowV.findViewById(R.id.usage_row_container);		
		// Set on every bind, so the inner container keeps the item colour whatever background the
		// outer row has.
		usageRowContainer.setBackgroundColor(rowV.getResources().getColor(R.color.item_background));

		// Update the row xml with application-relevant data
		
		Typeface tf = FontLoader.getInstance(mContext).getHeadlineNormal();

		TextView tvTime;
		tvTime = ((TextView) rowV.findViewById(R.id.usage_row_time));
		tvTime.setText(usage.getTitle());
		tvTime.setTypeface(tf);

		TextView tvWifi;
		tvWifi = ((TextView) rowV.findViewById(R.id.usage_row_wifi));
		// Raw byte totals are turned into display text by stringFromByteSize.
		tvWifi.setText(UsageStatsModel.stringFromByteSize(usage.getTotalWifi()));
		tvWifi.setTypeface(tf);

		TextView tvMobile;
		tvMobile = ((TextView) rowV.findViewById(R.id.usage_row_mobile));
		tvMobile.setText(UsageStatsModel.stringFromByteSize(usage.getTotalMobile()));
		tvMobile.setTypeface(tf);

		return rowV;
	}

}
