package de.symetix.base.datacheck.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.model.UsageRowModel;
import de.symetix.base.datacheck.model.UsageStatsModel;
import de.symetix.base.datacheck.utils.FontLoader;
import de.symetix.base.datacheck.views.UsageRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for clickable usage rows.
 */
public class UsageAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<UsageRowModel> mUsageData;
    private Context mContext;

    /**
     * Constructor.
     * 
     * @param context
     *            The context
     * @param usageData
     *            The usage data
     */
    public UsageAdapter(Context context, ArrayList<UsageRowModel> usageData) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mUsageData = usageData;
    }

    /**
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
        return mUsageData.size();
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int position) {
        return mUsageData.get(position);
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * @see android.widget.Adapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View rowV;
        if (convertView == null || !(convertView instanceof UsageRow)) {
        	// Inflate new view
            rowV = mInflater.inflate(R.layout.usage_row_clickable, null);
        } else {
        	// Recycle view
            rowV = convertView;
        }

        // Update background accordingly due to a single row is displayed,
        // header row is directly above, no header row is above or the row is at
        // the bottom
        int size = this.getCount();
        // Only one row
        if (size == 1) {
            rowV.setBackgroundDrawable(rowV.getResources().getDrawable(R.drawable.listitem_selector_rounded));
        // First row
        } else if (position == 0) {
            rowV.setBackgroundDrawable(rowV.getResources().getDrawable(R.drawable.listitem_top_selector_normal));
        // Last row
        } else if (position == size - 1) {
            rowV.setBackgroundDrawable(rowV.getResources().getDrawable(R.drawable.listitem_bottom_selector_normal));
        // Some rows in the middle
        } else {
            rowV.setBackgroundDrawable(rowV.getResources().getDrawable(R.drawable.dropshadow_middle));
        }

        UsageRowModel usage = (UsageRowModel) this.getItem(position);
        Typeface tf = FontLoader.getInstance(mContext).getHeadlineNormal();

        TextView tvTime;
        tvTime = ((TextView) rowV.findViewById(R.id.usage_row_time));
        tvTime.setText(usage.getTime());
        tvTime.setTypeface(tf);

        TextView tvWifi;
        tvWifi = ((TextView) rowV.findViewById(R.id.usage_row_wifi));
        tvWifi.setText(UsageStatsModel.stringFromByteSize(usage.getTotalWifi()));
        tvWifi.setTypeface(tf);

        TextView tvMobile;
        tvMobile = ((TextView) rowV.findViewById(R.id.usage_row_mobile));
        tvMobile.setText(UsageStatsModel.stringFromByteSize(usage.getTotalMobile()));
        tvMobile.setTypeface(tf);

        return rowV;
    }
}
