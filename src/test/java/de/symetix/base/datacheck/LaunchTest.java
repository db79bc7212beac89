/*
 * Checks what the splash screen does on start. It schedules a repeating alarm aimed at the collect
 * service. It opens Setup or Main depending on whether a data limit is stored. When started from a
 * warning notification, it stamps the matching warnings as fired. Each test builds its own splash
 * activity through Robolectric, on top of the state the test base prepares.
 */
package de.symetix.base.datacheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import de.symetix.base.datacheck.model.WarningsModel;
import de.symetix.base.datacheck.service.DataCollectService;
import de.symetix.base.datacheck.views.Main;
import de.symetix.base.datacheck.views.Setup;
import de.symetix.base.datacheck.views.Splashscreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class LaunchTest extends DataCheckTestBase {

    @Test
    public void freshLaunchSchedulesCollectionAndOpensSetup() throws Exception {
        Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();

        // getNextScheduledAlarm returns the earliest pending alarm, which the bare launch is
        // expected to have registered.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // 2 * 60 * 1000 = 120000 ms, so the collection repeats every two minutes.
        assertEquals(2 * 60 * 1000, alarm.getIntervalMs());
        // The alarm's PendingIntent is unwrapped through its shadow to read the target component
        // of the saved Intent.
        assertEquals(DataCollectService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // With no data_limit stored yet, the splash must forward to Setup.
        assertTrue(follow(splash) instanceof Setup);
    }

    @Test
    public void launchWithSavedLimitOpensMain() throws Exception {
        // Any stored limit, here 500, sends the splash to Main instead of Setup.
        settings().edit().putInt("data_limit", 500).commit();

        assertTrue(follow(Robolectric.buildActivity(Splashscreen.class).setup().get()) instanceof Main);
    }

    @Test
    public void launchFromWarningNotificationMarksWarningsUpToItsAmountAsFired() throws Exception {
        // Must come before the createWarning calls, so the four rows land in the database the test
        // later queries.
        WarningsModel.setDatabase(db());
        WarningsModel.createWarning(WarningsModel.WARNING_DAY, 50);
        WarningsModel.createWarning(WarningsModel.WARNING_DAY, 80);
        WarningsModel.createWarning(WarningsModel.WARNING_MONTH, 50);
        WarningsModel.createWarning(WarningsModel.WARNING_MONTH_ROAMING, 40);

        // The extras give the amount reached per warning type: day 60 covers the 50 day warning
        // but not the 80 one, month has no extra so its 50 stays unfired, and roaming month 45
        // covers its 40.
        Intent fromNotification = new Intent(app, Splashscreen.class);
        fromNotification.putExtra("warning_day_amount", 60f);
        fromNotification.putExtra("warning_month_amount_roaming", 45f);
        Robolectric.buildActivity(Splashscreen.class, fromNotification).setup();

        Cursor c = db().executeQuery("SELECT type, amount, lastFireDate FROM warnings ORDER BY id");
        // The order follows the insert ids: day 50 fired (50 <= 60), day 80 not (80 > 60), month
        // 50 not (no month amount), roaming 40 fired (40 <= 45).
        boolean[] expectedFired = { true, false, false, true };
        for (boolean fired : expectedFired) {
            assertTrue(c.moveToNext());
            // The "type/amount" message names the failing row; a non-null lastFireDate counts as
            // fired.
            assertEquals(c.getInt(0) + "/" + c.getInt(1), fired, !c.isNull(2));
        }
        // No rows beyond the four created above may exist.
        assertFalse(c.moveToNext());
        c.close();
    }
}
