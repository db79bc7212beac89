/*
 * Checks the my-usage screen of Main. It shows month usage against the stored limit in three
 * cases: below the limit, over it, and over double. It also checks which sections the overview
 * list gets when a start date and a second usage record are present, and where its rows and the
 * customer-centre button lead. openMyUsage stores a limit, records usage at the current time and
 * opens Main. resetStatics clears app state and the usage table, so the three cases can share one
 * test method.
 */
package de.symetix.base.datacheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.symetix.base.datacheck.fragments.HistoryDetailMonthListFragment;
import de.symetix.base.datacheck.fragments.HistoryDetailSessionListFragment;
import de.symetix.base.datacheck.fragments.HistoryRoamingFragment;
import de.symetix.base.datacheck.fragments.MyUsageMainFragment;
import de.symetix.base.datacheck.model.UsageOverviewRowModel;
import de.symetix.base.datacheck.views.Main;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MyUsageTest extends DataCheckTestBase {

    /**
     * Bytes per megabyte as a float, so usedMb * MB stays floating point; 30 MB gives 31457280.
     */
    private static final float MB = 1024 * 1024;

    /**
     * The limit and usage are written before the activity is built, so its first render already
     * sees them.
     */
    private Main openMyUsage(int limitMb, float usedMb) {
        settings().edit().putInt("data_limit", limitMb).commit();
        insertUsage(Calendar.getInstance(), 0, usedMb * MB, false);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        return main;
    }

    private static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static boolean shown(Main main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Each adapter item is described by its row description when it is an overview row, else by
     * String.valueOf, so a null item reads as "null".
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            rows.add(item instanceof UsageOverviewRowModel ? ((UsageOverviewRowModel) item).getDescription() : String.valueOf(item));
        }
        return rows;
    }

    @Test
    public void monthUsageShowsAgainstTheLimit() {
        // 30 of 100 MB: the progress is 30, the bar maximum reads 100 MB and the over-limit bar
        // stays hidden.
        Main below = openMyUsage(100, 30);
        assertEquals("30.0 MB verbraucht", text(below, R.id.usage_progress_mb_used));
        assertEquals(30, ((ProgressBar) below.findViewById(R.id.usage_progress_below)).getProgress());
        assertEquals("100 MB", text(below, R.id.bar_max_below));
        Calendar now = Calendar.getInstance();
        // Days left is the last day of the month minus today; on the 10th of a 31-day month that
        // is 21. The expected text comes from the same plural resource, so the check holds on any
        // day.
        int daysLeft = now.getActualMaximum(Calendar.DAY_OF_MONTH) - now.get(Calendar.DAY_OF_MONTH);
        assertEquals(below.getResources().getQuantityString(R.plurals.days_left, daysLeft, daysLeft),
                text(below, R.id.usage_bubble_daysleft));
        assertTrue(!shown(below, R.id.bar_usage_above_container));

        // Without this reset the 30 MB from the first case would add to the next case's usage and
        // limit.
        resetStatics();
        // 120 of 100 MB: the over-limit bar and field show, the plain used text hides, and the
        // overuse is 120 - 100 = +20.0 MB.
        Main over = openMyUsage(100, 120);
        assertTrue(shown(over, R.id.bar_usage_above_container) && shown(over, R.id.field_usage_above));
        assertTrue(!shown(over, R.id.usage_progress_mb_used) && !shown(over, R.id.field_usage_above_double));
        assertEquals("+20.0 MB", text(over, R.id.usage_progress_mb_overused));

        resetStatics();
        // 250 of 100 MB is past double: the double field replaces the plain over field and starts
        // with 250%.
        Main overDouble = openMyUsage(100, 250);
        assertTrue(shown(overDouble, R.id.field_usage_above_double) && !shown(overDouble, R.id.field_usage_above));
        assertTrue(text(overDouble, R.id.field_usage_above_double).startsWith("250%"));
    }

    /**
     * Wraps the checked exceptions from resetApp and the delete, so test methods calling this need
     * no throws clause.
     */
    private void resetStatics() {
        try {
            resetApp();
            db().executeQuery("DELETE FROM usage");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void roamingAndAveragesAddSectionsAndRowsLeadToTheirLists() {
        // A start date eight days back is stored before the screen opens; with it the list gains
        // the 3g average section.
        Calendar eightDaysAgo = Calendar.getInstance();
        eightDaysAgo.add(Calendar.DAY_OF_MONTH, -8);
        settings().edit().putLong("start_date", eightDaysAgo.getTimeInMillis()).commit();
        // A second record with the last flag set to true is added next to openMyUsage's 10 MB;
        // with it the foreign-usage section appears.
        insertUsage(Calendar.getInstance(), 0, 2 * MB, true);
        Main main = openMyUsage(500, 10);
        MyUsageMainFragment usage = (MyUsageMainFragment) main.getSupportFragmentManager().findFragmentById(R.id.layout_my_usage);
        ListView list = usage.getListView();

        assertTrue(shown(main, R.id.usage_roaming_item));
        // The expected order is a null item at each end, the inland header with today and month,
        // the foreign header with today and month, then the average header with per day and per
        // week.
        assertEquals("[null, " + main.getString(R.string.inland_usage) + ", Heute, Monat, " + main.getString(R.string.foreign_usage)
                + ", Heute, Monat, " + main.getString(R.string.average_3g_usage) + ", Pro Tag, Pro Woche, null]", rows(list).toString());

        // The customer-centre button must start an ACTION_VIEW intent whose URI uses the http
        // scheme.
        main.findViewById(R.id.kundencenterButton).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http", browser.getData().getScheme());

        // Position 2 is the inland today row (0 is null, 1 the header) and opens the session list;
        // 3 is inland month and 5 is foreign today.
        list.performItemClick(null, 2, 2);
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_my_usage) instanceof HistoryDetailSessionListFragment);
        // After popping, the list fragment is looked up again instead of reusing the old
        // reference.
        main.getSupportFragmentManager().popBackStackImmediate();
        usage = (MyUsageMainFragment) main.getSupportFragmentManager().findFragmentById(R.id.layout_my_usage);
        usage.getListView().performItemClick(null, 3, 3);
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_my_usage) instanceof HistoryDetailMonthListFragment);
        main.getSupportFragmentManager().popBackStackImmediate();
        usage = (MyUsageMainFragment) main.getSupportFragmentManager().findFragmentById(R.id.layout_my_usage);
        usage.getListView().performItemClick(null, 5, 5);
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_my_usage) instanceof HistoryRoamingFragment);

    }
}
