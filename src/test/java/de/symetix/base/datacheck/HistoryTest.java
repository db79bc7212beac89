/*
 * Drives the history screens of Main end to end, using two seeded usage rows from today: a roaming
 * one at 10:05 and an inland one at 12:30. The tests move from the day, month and roaming lists
 * into session lists, day lists, graphs and the apps view. Along the way they check totals, row
 * order and counts, graph points and the roaming region against the seeded amounts.
 */
package de.symetix.base.datacheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.LineAndPointRenderer;
import com.androidplot.xy.RectRegion;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import de.symetix.base.datacheck.fragments.ApplicationsFragment;
import de.symetix.base.datacheck.fragments.HistoryDetailMonthListFragment;
import de.symetix.base.datacheck.fragments.HistoryDetailSessionListFragment;
import de.symetix.base.datacheck.fragments.HistoryGraphDayFragment;
import de.symetix.base.datacheck.fragments.HistoryGraphMonthFragment;
import de.symetix.base.datacheck.fragments.HistoryRoamingFragment;
import de.symetix.base.datacheck.fragments.MyUsageMainFragment;
import de.symetix.base.datacheck.model.HistoryRowDayModel;
import de.symetix.base.datacheck.model.HistoryRowMonthModel;
import de.symetix.base.datacheck.model.HistoryRowSessionModel;
import de.symetix.base.datacheck.model.HistoryTotalsRowModel;
import de.symetix.base.datacheck.views.Main;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HistoryTest extends DataCheckTestBase {

    /**
     * A float, so amounts like 3 * MB stay floats when passed to insertUsage and compared with a
     * tolerance of 1 byte.
     */
    private static final float MB = 1024 * 1024;

    private Main mMain;
    private int mToday;

    @Before
    public void recordToday() {
        Calendar roaming = Calendar.getInstance();
        mToday = roaming.get(Calendar.DAY_OF_MONTH);
        // The roaming row: 3 MB Wi-Fi and 1 MB mobile at 10:05 today.
        roaming.set(Calendar.HOUR_OF_DAY, 10);
        roaming.set(Calendar.MINUTE, 5);
        insertUsage(roaming, 3 * MB, 1 * MB, true);
        // The inland row is a clone of the same day at 12:30, with 1 MB Wi-Fi and 2 MB mobile.
        // Today therefore sums to 4 MB Wi-Fi and 3 MB mobile.
        Calendar home = (Calendar) roaming.clone();
        home.set(Calendar.HOUR_OF_DAY, 12);
        home.set(Calendar.MINUTE, 30);
        insertUsage(home, 1 * MB, 2 * MB, false);
        // commit writes synchronously, so the limit is stored before Main starts.
        settings().edit().putInt("data_limit", 500).commit();
        // Main is built only after the rows and settings exist, so its first screens load them.
        mMain = Robolectric.buildActivity(Main.class).setup().get();
        idle();
    }

    private Fragment shown(int container) {
        return mMain.getSupportFragmentManager().findFragmentById(container);
    }

    /**
     * The lists mix totals, headers and data rows, so only items of the requested type are kept,
     * in adapter order.
     */
    private static <T> List<T> items(ListFragment fragment, Class<T> type) {
        ListView list = fragment.getListView();
        List<T> items = new ArrayList<T>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (type.isInstance(list.getAdapter().getItem(i))) {
                items.add(type.cast(list.getAdapter().getItem(i)));
            }
        }
        return items;
    }

    private static void assertDraws(View view) {
        // A view that was never laid out has a width or height of 0, and createBitmap rejects zero
        // sizes, hence the minimum of 1; the draw only has to not throw.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
    }

    private static XYSeries series(View graph, int plot) {
        // Takes the first series of the plot.
        return ((XYPlot) graph.findViewById(plot)).getSeriesSet().iterator().next();
    }

    @Test
    public void dayLeadsToItsSessionsGraphAndApps() {
        openTab(mMain, "history", R.id.realtabcontent);
        // Index 0 opens today, since the first day row holds today.
        clickRow((ListFragment) shown(R.id.layout_history), HistoryRowDayModel.class, 0);

        HistoryDetailSessionListFragment sessions = (HistoryDetailSessionListFragment) shown(R.id.layout_history);
        List<HistoryTotalsRowModel> totals = items(sessions, HistoryTotalsRowModel.class);
        assertEquals(mMain.getString(R.string.inland_usage), totals.get(0).getTitle());
        // Inland mobile is the 12:30 row's 2 MB, and the roaming total below is the 10:05 row's 1
        // MB.
        assertEquals(2 * MB, totals.get(0).getTotalMobile(), 1);
        assertTrue(totals.get(1).isRoaming());
        assertEquals(1 * MB, totals.get(1).getTotalMobile(), 1);
        assertEquals(mMain.getString(R.string.upload), totals.get(2).getTitle());
        assertEquals(mMain.getString(R.string.download), totals.get(3).getTitle());
        // The download row carries the inland 2 MB of mobile, not the 3 MB of both rows together.
        assertEquals(2 * MB, totals.get(3).getTotalMobile(), 1);
        List<HistoryRowSessionModel> log = items(sessions, HistoryRowSessionModel.class);
        // Sessions are listed newest first.
        assertEquals("12:30", log.get(0).getTime());
        assertEquals("10:05", log.get(1).getTime());

        mMain.findViewById(R.id.header_button_graph).performClick();
        idle();
        View graph = ((HistoryGraphDayFragment) shown(R.id.layout_history)).getView();
        // The x axis is the hour and values are in megabytes: hour 10 shows the 3 MB of Wi-Fi and
        // hour 12 the 2 MB of mobile.
        assertEquals(3.0, series(graph, R.id.wifiGraph).getY(10).doubleValue(), 0.01);
        assertEquals(2.0, series(graph, R.id.mobileGraph).getY(12).doubleValue(), 0.01);
        XYPlot wifi = (XYPlot) graph.findViewById(R.id.wifiGraph);
        // The formatter's first region marks roaming and is expected to span hour 10 to hour 12.
        RectRegion roaming = ((LineAndPointFormatter) wifi.getFormatter(series(graph, R.id.wifiGraph), LineAndPointRenderer.class))
                .getRegions().elements().get(0);
        assertEquals(10, roaming.getMinX().intValue());
        assertEquals(12, roaming.getMaxX().intValue());
        assertEquals(View.VISIBLE, graph.findViewById(R.id.graph_legend_roaming).getVisibility());
        assertDraws(graph);

        graph.findViewById(R.id.header_button_apps).performClick();
        idle();
        // The apps fragment receives today's day of month as its day argument.
        assertEquals(mToday, shown(R.id.layout_history).getArguments().getInt("day"));
        assertTrue(shown(R.id.layout_history) instanceof ApplicationsFragment);
    }

    @Test
    public void monthLeadsToItsDaysAndGraph() {
        Fragment history = openTab(mMain, "history", R.id.realtabcontent);
        mMain.findViewById(R.id.header_button_month).performClick();
        idle();
        // made anew, the history view keeps showing the months
        mMain.getSupportFragmentManager().beginTransaction().detach(history).commit();
        // Each transaction is committed asynchronously, so idle runs it before the next step.
        idle();
        mMain.getSupportFragmentManager().beginTransaction().attach(history).commit();
        idle();
        List<HistoryRowMonthModel> months = items((ListFragment) shown(R.id.layout_history), HistoryRowMonthModel.class);
        assertEquals(2, months.size());
        clickRow((ListFragment) shown(R.id.layout_history), HistoryRowMonthModel.class, 0);

        HistoryDetailMonthListFragment month = (HistoryDetailMonthListFragment) shown(R.id.layout_history);
        List<HistoryTotalsRowModel> totals = items(month, HistoryTotalsRowModel.class);
        // Today's Wi-Fi is split over the first two totals rows, which sum to 3 + 1 = 4 MB.
        assertEquals(4 * MB, totals.get(0).getTotalWifi() + totals.get(1).getTotalWifi(), 1);
        List<HistoryRowDayModel> days = items(month, HistoryRowDayModel.class);
        // On the 15th, for instance, this expects 16 rows.
        assertEquals("a row for each day up to today, two today", mToday + 1, days.size());
        // Newest first, so the list opens with today.
        assertEquals(mToday, days.get(0).getDay());

        mMain.findViewById(R.id.header_button_graph).performClick();
        idle();
        View graph = ((HistoryGraphMonthFragment) shown(R.id.layout_history)).getView();
        // The month graph's x axis is the zero-based day index, so today sits at mToday - 1 with 1
        // + 2 = 3 MB of mobile.
        assertEquals(3.0, series(graph, R.id.mobileGraph).getY(mToday - 1).doubleValue(), 0.01);
        assertDraws(graph);
    }

    @Test
    public void daysWithoutUsageAreListedOnceUpToTheLastDay() {
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 3);
        // An extra row on day 3 of the previous month.
        insertUsage(lastMonth, 1 * MB, 0, false);
        openTab(mMain, "history", R.id.realtabcontent);
        List<HistoryRowDayModel> days = items((ListFragment) shown(R.id.layout_history), HistoryRowDayModel.class);
        // The current month's list still ends at day 1; the earlier month's row does not change
        // it.
        assertEquals("today twice, each earlier day once", mToday + 1, days.size());
        assertEquals(1, days.get(days.size() - 1).getDay());

        mMain.findViewById(R.id.header_button_month).performClick();
        idle();
        // The third month row; the checks below expect it to open the previous month.
        clickRow((ListFragment) shown(R.id.layout_history), HistoryRowMonthModel.class, 2);
        days = items((ListFragment) shown(R.id.layout_history), HistoryRowDayModel.class);
        int lastDay = lastMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        // That month is listed in full from its last day down; a 30-day month, for example, gives
        // 30 rows starting at day 30.
        assertEquals(lastDay, days.size());
        assertEquals(lastDay, days.get(0).getDay());
    }

    @Test
    public void roamingHistoryListsRoamingDaysOnly() {
        MyUsageMainFragment usage = (MyUsageMainFragment) shown(R.id.layout_my_usage);
        // A click with a null view at position 5 of the My Usage list is expected to open the
        // roaming history.
        usage.getListView().performItemClick(null, 5, 5);
        idle();

        HistoryRoamingFragment roaming = (HistoryRoamingFragment) shown(R.id.layout_my_usage);
        List<HistoryRowDayModel> days = items(roaming, HistoryRowDayModel.class);
        // Only today is a roaming day, and its mobile use is the 10:05 row's 1 MB.
        assertEquals(1, days.size());
        assertEquals(1 * MB, days.get(0).getTotalMobile(), 1);
        clickRow(roaming, HistoryRowDayModel.class, 0);
        // The session list opens in the My Usage container rather than the history one.
        assertTrue(shown(R.id.layout_my_usage) instanceof HistoryDetailSessionListFragment);
    }
}
