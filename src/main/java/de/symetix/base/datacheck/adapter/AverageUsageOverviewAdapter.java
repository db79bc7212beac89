package de.symetix.base.datacheck.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.model.UsageOverviewRowModel;
import de.symetix.base.datacheck.utils.FontLoader;

import java.util.ArrayList;

/**
 * Adapter for the average usage rows.
 */

public class AverageUsageOverviewAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<UsageOverviewRowModel> mUsageData;
    private Context mContext;
    private boolean mRoaming;

    /**
     * Constructor.
     * 
     * @param context
     *            the context
     * @param usageData
     *            the usagedata
     * @param roaming
     *            whether the rows get the roaming background
     */
    public AverageUsageOverviewAdapter(Context context, ArrayList<UsageOverviewRowModel> usageData, boolean roaming) {
        mRoaming = roaming;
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
     * {@inheritDoc}
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View rowV;

        if (convertView == null || convertView.findViewById(R.id.usage_avgoverview_row_description) == null) {
        	// Inflate new view
            rowV = mInflater.inflate(R.layout.average_usage_overview_row, null);
        } else {
        	// Recycle view
            rowV = convertView;
        }

        // Update background accordingly due to a single row is displayed,
        // header row is directly above, no header row is above or the row is at
        // the bottom
        int size = this.getCount();
        int background;
        // Only one row
        if (size == 1) {
            background = mRoaming ? R.drawable.listitem_selector_roaming_whole : R.drawable.listitem_selector_rounded;
        // First row
        } else if (position == 0) {
            background = mRoaming ? R.drawable.listitem_selector_roaming_top : R.drawable.listitem_top_selector;
        // Last row
        } else if (position == size - 1) {
            background = mRoaming ? R.drawable.listitem_selector_roaming_bottom : R.drawable.listitem_bottom_selector;
        // Some rows in the middle
        } else {
            background = mRoaming ? R.drawable.listitem_selector_roaming_middle : R.drawable.listitem_selector;
        }
        rowV.setBackgroundDrawable(rowV.getResources().getDrawable(background));

        Typeface tf = FontLoader.getInstance(mContext).getHeadlineNormal();
        UsageOverviewRowModel usage = (UsageOverviewRowModel) this.getItem(position);

        TextView tvDescription;
        tvDescription = ((TextView) rowV.findViewById(R.id.usage_avgoverview_row_description));
        tvDescription.setText(usage.getDescription());
        tvDescription.setTypeface(tf);

        TextView tvTotalBytes;
        tvTotalBytes = ((TextView) rowV.findViewById(R.id.usage_avgoverview_row_totalbytes));
        tvTotalBytes.setText(usage.getTotalBytes());
        tvTotalBytes.setTypeface(tf);

        return rowV;
    }
}
