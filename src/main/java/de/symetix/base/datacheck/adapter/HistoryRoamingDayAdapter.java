/*
 * Shows one list row per roaming day. Each getView call inflates a fresh usage_roaming_row and
 * fills its day, Wi-Fi and used texts from the HistoryRowDayModel at that position, all in the
 * headline font. Byte totals become text through UsageStatsModel.stringFromByteSize.
 */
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
 * Adapter for the roaming history rows of single days.
 */
public class HistoryRoamingDayAdapter extends ArrayAdapter<HistoryRowDayModel> {

    /**
     * Constructor.
     * 
     * @param context
     *            the context
     * @param usageData
     *            the usagedata
     */
    public HistoryRoamingDayAdapter(Context context, ArrayList<HistoryRowDayModel> usageData) {
        // Layout id 0 is passed because getView below inflates its own layout and never uses
        // ArrayAdapter's default one.
        super(context, 0, usageData);
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // convertView is never reused, so a new row is inflated for every position shown.
        View rowV = LayoutInflater.from(getContext()).inflate(R.layout.usage_roaming_row, null);
        HistoryRowDayModel usage = getItem(position);
        Typeface tf = FontLoader.getInstance(getContext()).getHeadlineNormal();

        TextView tvDay;
        tvDay = ((TextView) rowV.findViewById(R.id.usage_roaming_day));
        tvDay.setText(usage.getDate());
        tvDay.setTypeface(tf);

        TextView tvWifi;
        tvWifi = ((TextView) rowV.findViewById(R.id.usage_roaming_wifi));
        tvWifi.setText(UsageStatsModel.stringFromByteSize(usage.getTotalWifi()));
        tvWifi.setTypeface(tf);

        // The used column shows the day's mobile total.
        TextView tvUsed;
        tvUsed = ((TextView) rowV.findViewById(R.id.usage_roaming_used));
        tvUsed.setText(UsageStatsModel.stringFromByteSize(usage.getTotalMobile()));
        tvUsed.setTypeface(tf);

        return rowV;
    }
}
