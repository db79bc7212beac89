/*
 * Checks the top apps tab against rows written straight into application_usage, along with
 * measured totals from insertUsage. recordApp stores today's use for one app. openTopApps shows
 * the tab on a running Main. rows renders each adapter row to one string, so a whole list can be
 * compared at once.
 */
package de.symetix.base.datacheck;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import de.symetix.base.datacheck.fragments.ApplicationsFragment;
import de.symetix.base.datacheck.views.Main;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TopAppsTest extends DataCheckTestBase {

    /**
     * A float, so mobileMb * MB keeps fractions such as 2.5 MB before the cast to long.
     */
    private static final float MB = 1024 * 1024;

    private void recordApp(String name, float mobileMb, float wifiMb) {
        Calendar now = Calendar.getInstance();
        // The package is "org." plus the name, and the month is Calendar's zero-based one, stored
        // as it is.
        db().executeQuery("INSERT INTO application_usage (package, name, mobile, wifi, year, month, day, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                new String[] { "org." + name, name, Long.toString((long) (mobileMb * MB)), Long.toString((long) (wifiMb * MB)),
                        Integer.toString(now.get(Calendar.YEAR)), Integer.toString(now.get(Calendar.MONTH)),
                        Integer.toString(now.get(Calendar.DAY_OF_MONTH)), Long.toString(now.getTimeInMillis()) });
    }

    private ApplicationsFragment openTopApps(Main main) {
        return (ApplicationsFragment) openTab(main, "apps", R.id.realtabcontent);
    }

    /** Title, data and percent (where the row has one) of each row */
    private static List<String> rows(ApplicationsFragment apps) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = apps.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, apps.getListView());
            // Subtotal rows have no percent view, so findViewById returns null and only title and
            // data are joined.
            TextView percent = (TextView) row.findViewById(R.id.apps_row_percent);
            rows.add(((TextView) row.findViewById(R.id.apps_row_title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.apps_row_data)).getText() + (percent == null ? "" : " " + percent.getText()));
        }
        return rows;
    }

    @Test
    public void topFiveAreScaledToTheMeasuredTotalWithTheOtherAppsBelow() {
        recordApp("a", 40, 0);
        recordApp("b", 30, 0);
        recordApp("c", 20, 0);
        recordApp("d", 5, 0);
        recordApp("e", 3, 0);
        recordApp("f", 2, 10);
        insertUsage(Calendar.getInstance(), 10 * MB, 50 * MB, false);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Each percent is the scaled use against the measured 50 MB: a's 40 MB halves to 20 MB,
        // which is 40%. The subtotal 49.0 MB is 20 + 15 + 10 + 2.5 + 1.5.
        ApplicationsFragment apps = openTopApps(main);

        // the apps add up to twice the measured 50 MB: halved, the sixth app goes into the other apps
        assertEquals("[a 20.0 MB 40%, b 15.0 MB 30%, c 10.0 MB 20%, d 2.5 MB 5%, e 1.5 MB 3%, "
                + "Zwischensumme Top 5 49.0 MB, Andere Apps 1.0 MB]", rows(apps).toString());
        // The header shows the measured 50 MB, not the 100 MB the apps add up to.
        assertEquals("50.0 MB", ((TextView) main.findViewById(R.id.apps_total_data)).getText().toString());

        // After the switch, f is the only app with wifi use, so it heads the list.
        main.findViewById(R.id.apps_switch_wifi).performClick();
        assertEquals("f 5.0 MB 50%", rows(apps).get(0));
        assertEquals(main.getString(R.string.wifi), ((TextView) main.findViewById(R.id.application_header_value)).getText().toString());
    }

    @Test
    public void emptyMonthShowsTheEmptyListText() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        openTopApps(main);

        // With no rows this month, the empty text shows and the mobile/wifi switch is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.application_empty).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.app_if_switch).getVisibility());
    }
}
