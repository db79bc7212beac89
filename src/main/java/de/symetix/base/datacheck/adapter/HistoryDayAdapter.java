package de.symetix.base.datacheck.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.model.HistoryRowDayModel;
import de.symetix.base.datacheck.model.UsageStatsModel;
import de.symetix.base.datacheck.utils.FontLoader;

import java.util.ArrayList;

/**
 * Adapter for the history rows of single days.
 */
public class HistoryDayAdapter extends ArrayAdapter<HistoryRowDayModel> {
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
        super(context, 0, usageData);
        mLayout = clickable ? R.layout.usage_row_clickable : R.layout.usage_row;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        HistoryRowDayModel usage = getItem(position);

        return bindUsageRow(getContext(), mLayout, usage.getDate(), usage.getTotalWifi(),
                usage.getTotalMobile(), usage.isRoaming());
    }

    /**
     * Makes a usage row: its time or date, Wi-Fi and mobile use, and the roaming mark.
     * 
     * @return the row
     */
    static View bindUsageRow(Context context, int layout, String time, float wifi, float mobile, boolean roaming) {
        View rowV = LayoutInflater.from(context).inflate(layout, null);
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
