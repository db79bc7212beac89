/*
 * Checks the period search screen. Four usage records of 1, 2, 4 and 8 MB lie around March of last
 * year. A from/to range is picked through date dialogs, and in both day and month mode the totals
 * row is compared with the sum of the day rows. In month mode a row opens a month list; in day
 * mode it opens a session list.
 */
package de.symetix.base.datacheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import de.symetix.base.datacheck.fragments.HistoryDetailMonthListFragment;
import de.symetix.base.datacheck.fragments.HistoryDetailSessionListFragment;
import de.symetix.base.datacheck.model.HistoryRowDayModel;
import de.symetix.base.datacheck.model.HistoryTotalsRowModel;
import de.symetix.base.datacheck.views.Search;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SearchTest extends DataCheckTestBase {

    private static final float MB = 1024 * 1024;

    /**
     * Clicks the date button, sets the date on the dialog that opens, confirms it with the
     * positive button and idles so the results can refresh.
     */
    private void pickDate(Search search, int button, int year, int month, int day) {
        search.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Returns the mobile total of the first totals row; a list without one fails the test.
     */
    private static float totalMobile(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof HistoryTotalsRowModel) {
                return ((HistoryTotalsRowModel) list.getAdapter().getItem(i)).getTotalMobile();
            }
        }
        throw new AssertionError("no totals");
    }

    /**
     * Sums mobile usage over the day-row items only, skipping totals and other items; an empty
     * list gives 0.
     */
    private static float rowsMobile(ListView list) {
        float mobile = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof HistoryRowDayModel) {
                mobile += ((HistoryRowDayModel) list.getAdapter().getItem(i)).getTotalMobile();
            }
        }
        return mobile;
    }

    @Test
    public void periodSearchTotalsMatchItsRowsAndRowsOpenTheirDetail() {
        // Last year, so every test date lies wholly in the past no matter when the test runs.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
        // The records are Feb 27 = 1 MB, Mar 2 = 2 MB, Mar 30 = 4 MB and Apr 1 = 8 MB, each at
        // noon, well inside its day.
        insertUsage(new GregorianCalendar(year, Calendar.FEBRUARY, 27, 12, 0), 0, 1 * MB, false);
        insertUsage(new GregorianCalendar(year, Calendar.MARCH, 2, 12, 0), 0, 2 * MB, false);
        insertUsage(new GregorianCalendar(year, Calendar.MARCH, 30, 12, 0), 0, 4 * MB, false);
        insertUsage(new GregorianCalendar(year, Calendar.APRIL, 1, 12, 0), 0, 8 * MB, false);
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        idle();
        ListFragment results = (ListFragment) search.getSupportFragmentManager().findFragmentById(R.id.layout_history_search);

        pickDate(search, R.id.search_button_from_date, year, Calendar.MARCH, 1);
        pickDate(search, R.id.search_button_to_date, year, Calendar.MARCH, 29);
        // Mar 1 to Mar 29 takes in only the Mar 2 record, so 2 MB; the delta of 1 absorbs float
        // rounding.
        assertEquals(2 * MB, totalMobile(results.getListView()), 1);
        assertEquals(2 * MB, rowsMobile(results.getListView()), 1);

        // Month mode widens the range to all of March: 2 + 4 = 6 MB, with Feb 27 and Apr 1 still
        // outside.
        search.findViewById(R.id.header_button_month).performClick();
        idle();
        assertEquals(6 * MB, rowsMobile(results.getListView()), 1);
        assertEquals("the totals run to the end of March", 6 * MB, totalMobile(results.getListView()), 1);

        // In month mode the first row opens that month's detail list; popping returns to the
        // results.
        clickRow(results, HistoryRowDayModel.class, 0);
        assertTrue(search.getSupportFragmentManager().findFragmentById(R.id.layout_history_search) instanceof HistoryDetailMonthListFragment);
        search.getSupportFragmentManager().popBackStackImmediate();

        search.findViewById(R.id.header_button_day).performClick();
        idle();
        // In day mode the same click opens the day's session list instead.
        clickRow(results, HistoryRowDayModel.class, 0);
        assertTrue(search.getSupportFragmentManager().findFragmentById(R.id.layout_history_search) instanceof HistoryDetailSessionListFragment);
    }
}
