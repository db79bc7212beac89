/*
 * Base class for the app's Robolectric tests. Before each test it clears the static singletons the
 * app caches, so the database, models and fonts are built again against the new application.
 * Subclasses then use its helpers to seed the usage table and settings, drive the main looper,
 * switch tabs, click list rows and follow started activities.
 */
package de.symetix.base.datacheck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TabHost;

import de.symetix.base.datacheck.model.UsageStatsModel;
import de.symetix.base.datacheck.model.WarningsModel;
import de.symetix.base.datacheck.utils.FontLoader;
import de.symetix.base.datacheck.views.Main;

import nl.selvador.android.framework.eidatabase.EIDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up of the app tests: the app's static state starts anew in every test, and TrafficStats works.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class DataCheckTestBase {

    protected Application app;

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static fields outlive a single test. Without this reset, the cached database, resources
        // and font loader would still point at the previous test's application and data.
        setStatic(EIDatabase.class, "sharedInstance", null);
        setStatic(UsageStatsModel.class, "mDb", null);
        setStatic(UsageStatsModel.class, "mRes", null);
        setStatic(WarningsModel.class, "mDb", null);
        setStatic(FontLoader.class, "sharedInstance", null);
        // Sets the mobile receive counter the shadow reports to 0, so each test starts from the
        // same TrafficStats value.
        ShadowTrafficStats.setMobileRxBytes(0);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField together with setAccessible reaches private fields; a null target
        // object means the static field is written.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The app's database, opened as the app opens it */
    protected EIDatabase db() {
        try {
            // If getInstance throws, a new EIDatabase is opened on database.db instead.
            return EIDatabase.getInstance();
        } catch (Exception e) {
            return new EIDatabase(app, "database.db");
        }
    }

    /** The rows of a query, columns split by / and rows ended by ; */
    protected String query(String sql) {
        // Example: rows (a, b) and (c, NULL) give a/b;c/null; because a null string is appended as
        // the text null.
        Cursor c = db().executeQuery(sql);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                rows.append(i == 0 ? "" : "/").append(c.getString(i));
            }
            rows.append(";");
        }
        c.close();
        return rows.toString();
    }

    protected SharedPreferences settings() {
        return app.getSharedPreferences("DataUsageSettings", Context.MODE_PRIVATE);
    }

    /** Stores a usage row as DataCollectService does */
    protected void insertUsage(Calendar cal, float wifi, float mobile, boolean roaming) {
        // The columns are filled as follows: unixdate in seconds and the month zero-based as
        // Calendar keeps it. The time is hour*100+minute, so 10:05 becomes 1005. The given amounts
        // go in as downloads with uploads of 0, and roaming is stored as 1 or 0.
        db().executeQuery("INSERT INTO usage (unixdate, year, month, week, day, time, `wifi_down`, `wifi_up`, `3g_down`, `3g_up`, roaming) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new String[] { Long.toString(cal.getTimeInMillis() / 1000), Integer.toString(cal.get(Calendar.YEAR)),
                        Integer.toString(cal.get(Calendar.MONTH)), Integer.toString(cal.get(Calendar.WEEK_OF_YEAR)),
                        Integer.toString(cal.get(Calendar.DAY_OF_MONTH)),
                        Integer.toString(cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE)),
                        Float.toString(wifi), "0", Float.toString(mobile), "0", roaming ? "1" : "0" });
    }

    protected void idle() {
        // Runs the tasks already due on the main looper without advancing its clock, so delayed
        // posts stay pending; waitFor handles those.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, also through delays, until the condition holds or 10 seconds have passed */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms real sleep give background threads about 10 seconds. Each
        // round also moves the looper clock forward by 100 ms so delayed posts run. If time runs
        // out it returns quietly, so callers must assert the outcome themselves.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Opens Main on the given tab and returns the fragment shown in the container */
    protected Fragment openTab(Main main, String tab, int container) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
        // Lets the tab change's fragment transaction commit before the container is looked up.
        idle();
        return main.getSupportFragmentManager().findFragmentById(container);
    }

    /** Clicks the n-th row of the list whose item is of the given type; returns its position */
    protected int clickRow(ListFragment list, Class<?> itemType, int n) {
        ListView lv = list.getListView();
        for (int position = 0; position < lv.getAdapter().getCount(); position++) {
            // Because of short-circuit evaluation, n counts down only on rows of the requested
            // type. So n = 0 clicks the first such row and n = 2 the third.
            if (itemType.isInstance(lv.getAdapter().getItem(position)) && n-- == 0) {
                // getView with a null convertView builds a fresh row to pass as the clicked view.
                lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
                idle();
                return position;
            }
        }
        throw new AssertionError("no row " + itemType.getSimpleName());
    }

    /** Waits for the activity to start another one, and starts it */
    protected Activity follow(final Activity from) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        // Resolves the started intent's component into its Activity class and builds it with that
        // intent; setup runs it through create, start and resume.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
