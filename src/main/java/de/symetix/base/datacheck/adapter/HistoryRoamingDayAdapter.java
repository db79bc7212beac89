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
 * Adapter for the roaming history rows of single days.
 */
public class HistoryRoamingDayAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<HistoryRowDayModel> mUsageData;
    private Context mContext;

    /**
     * Constructor.
     * 
     * @param context
     *            the context
     * @param usageData
     *            the usagedata
     */
    public HistoryRoamingDayAdapter(Context context, ArrayList<HistoryRowDayModel> usageData) {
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
        View rowV = mInflater.inflate(R.layout.usage_roaming_row, null);
        HistoryRowDayModel usage = (HistoryRowDayModel) this.getItem(position);
        Typeface tf = FontLoader.getInstance(mContext).getHeadlineNormal();

        TextView tvDay;
        tvDay = ((TextView) rowV.findViewById(R.id.usage_roaming_day));
        tvDay.setText(usage.getDate());
        tvDay.setTypeface(tf);

        TextView tvWifi;
        tvWifi = ((TextView) rowV.findViewById(R.id.usage_roaming_wifi));
        tvWifi.setText(UsageStatsModel.stringFromByteSize(usage.getTotalWifi()));
        tvWifi.setTypeface(tf);

        TextView tvUsed;
        tvUsed = ((TextView) rowV.findViewById(R.id.usage_roaming_used));
        tvUsed.setText(UsageStatsModel.stringFromByteSize(usage.getTotalMobile()));
        tvUsed.setTypeface(tf);

        return rowV;
    }
}
