/*
 * Runs DataCollectService against fake kernel counters kept in temporary folders. pointAtCounters
 * redirects SysClassNet there, names the interfaces, zeroes their counters and makes mobile the
 * active network. Each test then rewrites counters with counters or appCounters and calls collect,
 * which starts the service the way its alarm does. The tests check the usage and application_usage
 * rows it stores and the notifications it posts. Because each collect compares against what the
 * service kept from the run before, the order of writes and collects in a test matters.
 */
package de.symetix.base.datacheck.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import de.symetix.base.datacheck.DataCheckTestBase;
import de.symetix.base.datacheck.R;
import de.symetix.base.datacheck.fragments.ApplicationsFragment;
import de.symetix.base.datacheck.model.ApplicationsModel;
import de.symetix.base.datacheck.model.WarningsModel;
import de.symetix.base.datacheck.views.Main;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

public class DataCollectServiceTest extends DataCheckTestBase {

    private static final int KB = 1024;

    private File mNet;
    private File mUids;

    @Before
    public void pointAtCounters() throws Exception {
        mNet = Files.createTempDirectory("net").toFile();
        mUids = Files.createTempDirectory("uid_stat").toFile();
        // Both paths carry a trailing slash after the temporary folder.
        SysClassNet.mSysClassNet = mNet + "/";
        SysClassNet.mUidStat = mUids + "/";
        // The interface names match the counter folders written below.
        settings().edit().putInt("lastAndroidVersion", Build.VERSION.SDK_INT).putString("mobile_interface_name", "rmnet0")
                .putString("wifi_interface_name", "wlan0").commit();
        // Zero counters give the first collect a baseline.
        counters("rmnet0", 0, 0);
        counters("wlan0", 0, 0);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    private void counters(String iface, long rx, long tx) throws Exception {
        File statistics = new File(mNet, iface + "/statistics");
        statistics.mkdirs();
        Files.write(new File(statistics, "rx_bytes").toPath(), (rx + "\n").getBytes());
        Files.write(new File(statistics, "tx_bytes").toPath(), (tx + "\n").getBytes());
    }

    private void appCounters(int uid, long received, long sent) throws Exception {
        File dir = new File(mUids, Integer.toString(uid));
        dir.mkdirs();
        Files.write(new File(dir, "tcp_rcv").toPath(), Long.toString(received).getBytes());
        Files.write(new File(dir, "tcp_snd").toPath(), Long.toString(sent).getBytes());
    }

    /** Runs the service as the alarm starts it */
    private void collect() {
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(DataCollectService.class, new Intent(app, DataCollectService.class)).create().startCommand(0, 1);
    }


    @Test
    public void bootAndConnectivityChangeScheduleTheCollection() {
        for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, ConnectivityManager.CONNECTIVITY_ACTION }) {
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            idle();
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            assertNotNull(action, alarm);
            // The alarm repeats every two minutes.
            assertEquals(2 * 60 * 1000, alarm.getIntervalMs());
            // The alarm's PendingIntent must start DataCollectService itself.
            assertEquals(DataCollectService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void usageIsStoredFrom100KbOnAndCountersThatWentBackRestart() throws Exception {
        counters("rmnet0", 200 * KB, 0);
        collect();
        // Up 50 KB from the stored 200 KB, which is below 100 KB, so no row is written and the
        // baseline stays at 200 KB.
        counters("rmnet0", 250 * KB, 0);
        collect();
        // 320 - 200 = 120 KB reaches the threshold, so 122880 bytes are stored.
        counters("rmnet0", 320 * KB, 0);
        collect();
        // The counter went back, so 10 KB becomes the new baseline and nothing is stored.
        counters("rmnet0", 10 * KB, 0);
        collect();
        // 160 - 10 = 150 KB, so 153600 bytes are stored.
        counters("rmnet0", 160 * KB, 0);
        collect();
        // 100 KB exactly is stored, in wifi_up, since sent bytes count as up.
        counters("wlan0", 0, 100 * KB);
        collect();

        assertEquals("0/0/204800;0/0/122880;0/0/153600;0/102400/0;",
                query("SELECT wifi_down, wifi_up, `3g_down` FROM usage ORDER BY id"));
    }

    @Test
    public void roamingCountsOnlyOutsideTheHomeCountry() throws Exception {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(phone).setIsNetworkRoaming(true);
        // With this operator code, the roaming flag alone does not mark the row as roaming, and no
        // notification with id 4 is posted.
        shadowOf(phone).setNetworkOperator("26201");
        counters("rmnet0", 200 * KB, 0);
        collect();
        assertNull(shadowOf(notifications).getNotification(4));

        // An operator code with a different country prefix makes the next row roam.
        shadowOf(phone).setNetworkOperator("20810");
        counters("rmnet0", 400 * KB, 0);
        collect();

        assertEquals("0;1;", query("SELECT roaming FROM usage ORDER BY id"));
        assertNotNull(shadowOf(notifications).getNotification(4));
    }

    @Test
    public void warningsFireAboveTheirShareOfTheLimitOncePerPeriod() throws Exception {
        // Limits of 1 with warnings at 90% for the day and 50% for the month and for roaming; 50%
        // of 1 MB is 512 KB.
        settings().edit().putInt("data_limit", 1).putInt("data_limit_roaming", 1).commit();
        WarningsModel.setDatabase(db());
        WarningsModel.createWarning(WarningsModel.WARNING_DAY, 90);
        WarningsModel.createWarning(WarningsModel.WARNING_MONTH, 50);
        WarningsModel.createWarning(WarningsModel.WARNING_MONTH_ROAMING, 50);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // 600 KB is above 512 KB, so the month warning fires.
        counters("rmnet0", 600 * KB, 0);
        collect();
        assertNull("600 KB is below 90% of 1 MB", shadowOf(notifications).getNotification(WarningsModel.WARNING_DAY));
        assertNotNull(shadowOf(notifications).getNotification(WarningsModel.WARNING_MONTH));
        assertNull("no roaming use", shadowOf(notifications).getNotification(WarningsModel.WARNING_MONTH_ROAMING));

        notifications.cancelAll();
        WarningsModel.updateMonthWarningsAbove(50, false);
        // 1000 KB today is above 90% of 1 MB (about 922 KB), so the day warning fires now.
        counters("rmnet0", 1000 * KB, 0);
        collect();
        assertNotNull(shadowOf(notifications).getNotification(WarningsModel.WARNING_DAY));
        assertNull("fired this month already", shadowOf(notifications).getNotification(WarningsModel.WARNING_MONTH));

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        // The 600 KB added while roaming is above 512 KB of roaming use.
        counters("rmnet0", 1600 * KB, 0);
        collect();
        assertNotNull(shadowOf(notifications).getNotification(WarningsModel.WARNING_MONTH_ROAMING));
    }

    @Test
    public void appUseIsRecordedPerDayAndAddedUpOnARepeat() throws Exception {
        PackageInfo example = new PackageInfo();
        example.packageName = "org.example.app";
        example.applicationInfo = new ApplicationInfo();
        example.applicationInfo.packageName = example.packageName;
        example.applicationInfo.nonLocalizedLabel = "Example";
        shadowOf(app.getPackageManager()).installPackage(example);
        shadowOf(app.getPackageManager()).setPackagesForUid(10050, example.packageName);

        appCounters(10050, 1000 * KB, 0);
        appCounters(1000, 5000 * KB, 0);
        // The first collect only takes the app baselines, so no row is written. Uid 1000 has no
        // package and never gets a row.
        collect();
        assertEquals("", query("SELECT package FROM application_usage"));

        // 200 KB received plus 100 KB sent since the baseline gives 300 KB.
        appCounters(10050, 1200 * KB, 100 * KB);
        collect();
        appCounters(10050, 1300 * KB, 100 * KB);
        // Another 100 KB on the same day is added to that row: 400 KB = 409600, counted as mobile
        // because mobile is the active network.
        collect();

        assertEquals("org.example.app/Example/409600/0;", query("SELECT package, name, mobile, wifi FROM application_usage"));

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ApplicationsFragment top = (ApplicationsFragment) openTab(main, "apps", R.id.realtabcontent);
        // The app name comes from the label of the installed package.
        assertEquals("Example", ((ApplicationsModel) top.getListAdapter().getItem(0)).getAppName());
    }
}
