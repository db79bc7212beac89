package de.symetix.base.datacheck.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.model.HistoryRowSessionModel;

import java.util.ArrayList;

/**
 * Adapter for the session rows of a day.
 */
public class HistorySessionAdapter extends ArrayAdapter<HistoryRowSessionModel> {

    /**
     * Constructor.
     * 
     * @param context
     *            the context
     * @param usageData
     *            the usagedata
     */
    public HistorySessionAdapter(Context context, ArrayList<HistoryRowSessionModel> usageData) {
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
        HistoryRowSessionModel usage = getItem(position);

        return HistoryDayAdapter.bindUsageRow(getContext(), R.layout.usage_row,
                usage.getTime(), usage.getTotalWifi(), usage.getTotalMobile(), usage.isRoaming());
    }
}
