package de.symetix.base.datacheck.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.model.HistoryRowSessionModel;

import java.util.ArrayList;

/**
 * Adapter for the session rows of a day.
 */
public class HistorySessionAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<HistoryRowSessionModel> mUsageData;
    private Context mContext;

    /**
     * Constructor.
     * 
     * @param context
     *            the context
     * @param usageData
     *            the usagedata
     */
    public HistorySessionAdapter(Context context, ArrayList<HistoryRowSessionModel> usageData) {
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
        HistoryRowSessionModel usage = (HistoryRowSessionModel) this.getItem(position);

        return HistoryDayAdapter.bindUsageRow(mContext, mInflater.inflate(R.layout.usage_row, null),
                usage.getTime(), usage.getTotalWifi(), usage.getTotalMobile(), usage.isRoaming());
    }
}
