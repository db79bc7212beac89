/*
 * Walks through the four tabs of the main screen. For each tab it checks the fragment placed in
 * the shared tab container and, where there is one, the fragment in that tab's own nested layout.
 * It then checks that a drill-down on the history tab adds one back-stack entry, and that
 * switching to another tab clears that entry.
 */
package de.symetix.base.datacheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.symetix.base.datacheck.fragments.ApplicationsFragment;
import de.symetix.base.datacheck.fragments.HistoryDayFragment;
import de.symetix.base.datacheck.fragments.HistoryDetailSessionListFragment;
import de.symetix.base.datacheck.fragments.HistoryFragment;
import de.symetix.base.datacheck.fragments.MyUsageFragment;
import de.symetix.base.datacheck.fragments.MyUsageMainFragment;
import de.symetix.base.datacheck.fragments.SettingsFragment;
import de.symetix.base.datacheck.fragments.SettingsOptionsFragment;
import de.symetix.base.datacheck.model.HistoryRowDayModel;
import de.symetix.base.datacheck.views.Main;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTest extends DataCheckTestBase {

    @Test
    public void everyTabOpensAndLeavingATabDropsItsBackStack() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The fragment lookups come after idle(), so queued work from setup has run before
        // anything is checked.
        idle();
        // The default tab is my usage: its tab fragment sits in realtabcontent and its main usage
        // fragment in layout_my_usage.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof MyUsageFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_my_usage) instanceof MyUsageMainFragment);

        // openTab switches to the named tab and returns what it finds in the given container, so
        // each tab is checked in one line.
        assertTrue(openTab(main, "apps", R.id.realtabcontent) instanceof ApplicationsFragment);
        assertTrue(openTab(main, "settings", R.id.realtabcontent) instanceof SettingsFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_settings) instanceof SettingsOptionsFragment);
        assertTrue(openTab(main, "history", R.id.realtabcontent) instanceof HistoryFragment);
        // The history tab starts with the day list in layout_history; the cast would fail if
        // another fragment were there.
        HistoryDayFragment days = (HistoryDayFragment) main.getSupportFragmentManager().findFragmentById(R.id.layout_history);

        // Clicking the first day row replaces the day list with that day's session list and pushes
        // exactly one back-stack entry.
        clickRow(days, HistoryRowDayModel.class, 0);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_history) instanceof HistoryDetailSessionListFragment);
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        // Leaving for the my usage tab must drop the history entry, giving a count of 0, and show
        // the main usage fragment rather than a leftover detail.
        openTab(main, "my_usage", R.id.realtabcontent);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_my_usage) instanceof MyUsageMainFragment);
    }
}
