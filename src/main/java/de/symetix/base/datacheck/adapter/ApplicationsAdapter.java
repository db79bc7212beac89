package de.symetix.base.datacheck.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.model.ApplicationsModel;
import de.symetix.base.datacheck.model.UsageStatsModel;
import de.symetix.base.datacheck.ui.PieChart;
import de.symetix.base.datacheck.utils.FontLoader;

import java.util.ArrayList;

/**
 * Adapter for the top apps rows: each app with its share of the total and its pie slice,
 * followed by the subtotal and the other apps rows.
 */
public class ApplicationsAdapter extends ArrayAdapter<ApplicationsModel> {
    private int mLayout;
    private float mFactor = 1;
    private float[] mPiecesOffset = new float[0];
    private long mTotalUsage = 0;
    private int mInterface = ApplicationsModel.MOBILE;

    /**
     * Constructor.
     * 
     * @param context
     *            the context
     * @param layout
     *            the layout of an app row
     * @param appData
     *            the apps
     */
    public ApplicationsAdapter(Context context, int layout, ArrayList<ApplicationsModel> appData) {
        super(context, layout, appData);
        mLayout = layout;
    }

    /**
     * @param factor
     *            the factor that scales the app figures to the measured totals
     */
    public void setFactor(float factor) {
        mFactor = factor;
    }

    /**
     * @param piecesOffset
     *            the start angle of each app's pie slice
     */
    public void setPiecesOffset(float[] piecesOffset) {
        mPiecesOffset = piecesOffset;
    }

    /**
     * @param totalUsage
     *            the scaled use of all shown apps
     */
    public void setTotalUsage(long totalUsage) {
        mTotalUsage = totalUsage;
    }

    /**
     * @param iface
     *            ApplicationsModel.MOBILE or ApplicationsModel.WIFI
     */
    public void setInterface(int iface) {
        mInterface = iface;
        notifyDataSetChanged();
    }

    /**
     * @see android.widget.Adapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * The subtotal and other apps rows have a layout of their own.
     * 
     * @see android.widget.Adapter#getItemViewType(int)
     */
    @Override
    public int getItemViewType(int position) {
        return isTotalRow(getItem(position)) ? 1 : 0;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ApplicationsModel app = getItem(position);
        boolean totalRow = isTotalRow(app);
        View rowV = LayoutInflater.from(getContext()).inflate(totalRow ? R.layout.application_row_subtotal : mLayout, null);
        Typeface tf = FontLoader.getInstance(getContext()).getHeadlineNormal();

        long usage = (long) ((mInterface == ApplicationsModel.MOBILE ? app.getMobile() : app.getWifi()) * mFactor);

        TextView tvTitle = (TextView) rowV.findViewById(R.id.apps_row_title);
        tvTitle.setText(app.getAppName());
        tvTitle.setTypeface(tf);

        TextView tvData = (TextView) rowV.findViewById(R.id.apps_row_data);
        tvData.setText(UsageStatsModel.stringFromByteSize(usage));
        tvData.setTypeface(tf);

        if (!totalRow) {
            // the app rows come first, so a row's piece is its position
            int piece = position;
            float share = mTotalUsage > 0 ? (float) usage / mTotalUsage : 0;

            TextView tvPercent = (TextView) rowV.findViewById(R.id.apps_row_percent);
            tvPercent.setText(String.format("%1.0f%%", share * 100));
            tvPercent.setTypeface(tf);

            String[] colors = getContext().getResources().getStringArray(R.array.apps_color_strings);
            PieChart pie = (PieChart) rowV.findViewById(R.id.apps_row_pie);
            pie.setPieceColor(colors[piece % colors.length]);
            pie.setOffset(piece < mPiecesOffset.length ? mPiecesOffset[piece] : 0);
            pie.setPiece(share);
        }

        return rowV;
    }

    private boolean isTotalRow(ApplicationsModel app) {
        return app.getPackageName().equals("subtotal") || app.getPackageName().equals("belowFive");
    }
}
