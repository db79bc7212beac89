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
 * 
 * Adapter for the roaming overview rows.
 * 
 */
public class RoamingOverviewAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<UsageOverviewRowModel> mUsageData;
    private Context mContext;

    /**
     * Constructor.
     * 
     * @param context
     *            the context
     * @param usageData
     *            the usagedata
     */
    public RoamingOverviewAdapter(Context context, ArrayList<UsageOverviewRowModel> usageData) {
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
        if (convertView == null || convertView.findViewById(R.id.roaming_overview_row_description) == null) {
        	// Inflate new view
        	rowV = mInflater.inflate(R.layout.roaming_overview_row, null);
        } else {
        	// Recycle view
            rowV = convertView;
        }

        // Update background accordingly due to a single row is displayed,
        // header row is directly above, no header row is above
        // or the row is at the bottom
        int size = this.getCount();
        // Only one row
        if (size == 1) {
        	rowV.setBackgroundDrawable(rowV.getResources().getDrawable(R.drawable.listitem_selector_roaming_whole));
        // First row
        } else if (position == 0) {
        	rowV.setBackgroundDrawable(rowV.getResources().getDrawable(R.drawable.listitem_selector_roaming_top));
        // Last row
        } else if (position == size - 1) {
        	rowV.setBackgroundDrawable(rowV.getResources().getDrawable(R.drawable.listitem_selector_roaming_bottom));
        // Some rows in the middle
        } else {
        	rowV.setBackgroundDrawable(rowV.getResources().getDrawable(R.drawable.listitem_selector_roaming_middle));
        }

        Typeface tf = FontLoader.getInstance(mContext).getHeadlineNormal();
        UsageOverviewRowModel usage = (UsageOverviewRowModel) this.getItem(position);

        TextView tvDescription;
        tvDescription = ((TextView) rowV.findViewById(R.id.roaming_overview_row_description));
        tvDescription.setText(usage.getDescription());
        tvDescription.setTypeface(tf);

        TextView tvTotalBytes;
        tvTotalBytes = ((TextView) rowV.findViewById(R.id.roaming_overview_row_totalbytes));
        tvTotalBytes.setText(usage.getTotalBytes());
        tvTotalBytes.setTypeface(tf);

        return rowV;
    }
}
