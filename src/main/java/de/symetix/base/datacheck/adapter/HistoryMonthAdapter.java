package de.symetix.base.datacheck.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.model.HistoryRowMonthModel;

import java.util.ArrayList;

/**
 * Adapter for the history rows of whole months.
 */
public class HistoryMonthAdapter extends ArrayAdapter<HistoryRowMonthModel> {

    /**
     * Constructor.
     * 
     * @param context
     *            the context
     * @param usageData
     *            the usagedata
     */
    public HistoryMonthAdapter(Context context, ArrayList<HistoryRowMonthModel> usageData) {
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
        HistoryRowMonthModel usage = getItem(position);

        return HistoryDayAdapter.bindUsageRow(getContext(), R.layout.usage_row_clickable,
                usage.getDate(), usage.getTotalWifi(), usage.getTotalMobile(), usage.isRoaming());
    }
}
