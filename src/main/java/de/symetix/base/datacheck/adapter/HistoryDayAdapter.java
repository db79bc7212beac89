package de.symetix.base.datacheck.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.model.HistoryRowDayModel;
import de.symetix.base.datacheck.model.UsageStatsModel;
import de.symetix.base.datacheck.utils.FontLoader;

import java.util.ArrayList;

/**
 * Adapter for the history rows of single days.
 */
public class HistoryDayAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<HistoryRowDayModel> mUsageData;
    private Context mContext;
    private int mLayout;

    /**
     * Constructor for clickable rows.
     * 
     * @param context
     *            the context
     * @param usageData
     *            the usagedata
     */
    public HistoryDayAdapter(Context context, ArrayList<HistoryRowDayModel> usageData) {
        this(context, usageData, true);
    }

    /**
     * Constructor.
     * 
     * @param context
     *            the context
     * @param usageData
     *            the usagedata
     * @param clickable
     *            whether the rows show the arrow of a clickable row
     */
    public HistoryDayAdapter(Context context, ArrayList<HistoryRowDayModel> usageData, boolean clickable) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mUsageData = usageData;
        mLayout = clickable ? R.layout.usage_row_clickable : R.layout.usage_row;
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
        HistoryRowDayModel usage = (HistoryRowDayModel) this.getItem(position);

        return bindUsageRow(mContext, mInflater.inflate(mLayout, null), usage.getDate(), usage.getTotalWifi(),
                usage.getTotalMobile(), usage.isRoaming());
    }

    /**
     * Fills a usage row: its time or date, Wi-Fi and mobile use, and the roaming mark.
     * 
     * @return the row
     */
    static View bindUsageRow(Context context, View rowV, String time, float wifi, float mobile, boolean roaming) {
        Typeface tf = FontLoader.getInstance(context).getHeadlineNormal();

        TextView tvTime;
        tvTime = ((TextView) rowV.findViewById(R.id.usage_row_time));
        tvTime.setText(time);
        tvTime.setTypeface(tf);

        TextView tvWifi;
        tvWifi = ((TextView) rowV.findViewById(R.id.usage_row_wifi));
        tvWifi.setText(UsageStatsModel.stringFromByteSize(wifi));
        tvWifi.setTypeface(tf);

        TextView tvMobile;
        tvMobile = ((TextView) rowV.findViewById(R.id.usage_row_mobile));
        tvMobile.setText(UsageStatsModel.stringFromByteSize(mobile));
        tvMobile.setTypeface(tf);

        rowV.findViewById(R.id.roaming_graphic).setVisibility(roaming ? View.VISIBLE : View.GONE);

        return rowV;
    }
}
