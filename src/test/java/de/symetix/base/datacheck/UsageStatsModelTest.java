/*
 * Checks two static parts of UsageStatsModel. One is the byte formatter's bands; the other is the
 * period, day and hourly chart queries over rows written with insertUsage, once setDatabase has
 * pointed the model at the test database.
 */
package de.symetix.base.datacheck;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import de.symetix.base.datacheck.model.UsageStatsModel;

import org.junit.Test;

import java.util.GregorianCalendar;

public class UsageStatsModelTest extends DataCheckTestBase {

    @Test
    public void byteSizesAreShownInTheirBand() {
        // 1022 is below 1024, so it stays in plain bytes.
        assertEquals("1022 bytes", UsageStatsModel.stringFromByteSize(1022));
        assertEquals("1.0 kB", UsageStatsModel.stringFromByteSize(1024));
        assertEquals("1.5 MB", UsageStatsModel.stringFromByteSize(1.5f * 1024 * 1024));
        assertEquals("2.0 GB", UsageStatsModel.stringFromByteSize(2f * 1024 * 1024 * 1024));
        // 1 TB is beyond the GB band and formats as "(null)".
        assertEquals("(null)", UsageStatsModel.stringFromByteSize(1024f * 1024 * 1024 * 1024));
    }

    @Test
    public void periodsIncludeTheirLastDayAndChartsGroupByHour() {
        UsageStatsModel.setDatabase(db());
        // GregorianCalendar months are zero-based: 1 is February and 2 is March, as are the month
        // arguments of the queries below.
        insertUsage(new GregorianCalendar(2025, 1, 28, 23, 30), 0, 100, false);
        insertUsage(new GregorianCalendar(2025, 2, 1, 0, 10), 0, 200, false);
        insertUsage(new GregorianCalendar(2025, 2, 1, 0, 50), 50, 300, true);
        insertUsage(new GregorianCalendar(2025, 2, 1, 13, 0), 0, 400, false);

        Cursor months = UsageStatsModel.monthsForPeriod(2025, 1, 2025, 1);
        months.moveToFirst();
        assertEquals("February ends on its 28th", 1, months.getCount());
        assertEquals(100, months.getFloat(months.getColumnIndex("usage_3g")), 0);
        months.close();
        // A period from the 28th to the 28th still counts the 23:30 record.
        assertEquals(100, UsageStatsModel.totalsForPeriod(2025, 1, 28, 2025, 1, 28, false).getTotal3G(), 0);
        // 600 is 200 + 400: the roaming 300 on the same day is left out when false is passed.
        assertEquals(600, UsageStatsModel.totalsForDay(2025, 2, 1, false).getTotal3G(), 0);

        Cursor hours = UsageStatsModel.chartValuesForDay(2025, 2, 1, 2);
        StringBuilder chart = new StringBuilder();
        while (hours.moveToNext()) {
            chart.append(hours.getInt(hours.getColumnIndex("hour"))).append(":")
                    .append(hours.getFloat(hours.getColumnIndex("3g_usage"))).append("/")
                    .append(hours.getInt(hours.getColumnIndex("roaming"))).append(" ");
        }
        hours.close();
        // Hour 0 adds 200 and 300 to 500, and its roaming column is 1 because one of its rows
        // roamed.
        assertEquals("0:500.0/1 13:400.0/0 ", chart.toString());
    }
}
