/*
 * Checks the settings tab of Main, which openSettings opens before each test with a stored limit
 * of 500. It covers editing the home and roaming limits and adding, editing and deleting warnings
 * through chooser dialogs. It also covers the option rows: explanation, FAQ with and without a
 * network, fake history, clearing, and the two link buttons. The helpers click a view and idle,
 * pick an item in the latest alert dialog, and read the fragment in layout_settings.
 */
package de.symetix.base.datacheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.symetix.base.datacheck.fragments.FAQFragment;
import de.symetix.base.datacheck.fragments.InfoExplanationFragment;
import de.symetix.base.datacheck.fragments.SettingsLimitFragment;
import de.symetix.base.datacheck.fragments.SettingsOptionsFragment;
import de.symetix.base.datacheck.fragments.SettingsWarningFragment;
import de.symetix.base.datacheck.views.Main;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

public class SettingsTest extends DataCheckTestBase {

    /**
     * Rebuilt by openSettings for every test; the helpers below all act on it.
     */
    private Main mMain;

    @Before
    public void openSettings() {
        settings().edit().putInt("data_limit", 500).commit();
        mMain = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        openTab(mMain, "settings", R.id.realtabcontent);
    }

    private Fragment shown() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.layout_settings);
    }

    /**
     * Idling after the click lets fragment changes and dialogs appear before the next lookup or
     * assertion.
     */
    private void click(int id) {
        mMain.findViewById(id).performClick();
        idle();
    }

    /**
     * Picks an item by index in the latest alert dialog's list, the way a tap on that row would.
     */
    private void choose(int option) {
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        chooser.getListView().performItemClick(null, option, option);
        idle();
    }


    @Test
    public void limitsRefuseEmptyOrZeroAndSaveANumber() {
        // The limit editor is prefilled with the stored 500.
        click(R.id.settings_changeLimit);
        EditText limit = (EditText) mMain.findViewById(R.id.edittext_enter_limit);
        assertEquals("500", limit.getText().toString());
        // An empty field and "0" must both leave the limit fragment on screen, so neither value is
        // saved.
        for (String refused : new String[] { "", "0" }) {
            limit.setText(refused);
            click(R.id.actionbar_button_right);
            assertTrue(shown() instanceof SettingsLimitFragment);
        }
        limit.setText("800");
        click(R.id.actionbar_button_right);
        // 800 is stored, the options come back and the value reads "800 MB".
        assertEquals(800, settings().getInt("data_limit", 0));
        assertTrue(shown() instanceof SettingsOptionsFragment);
        assertEquals("800 MB", ((TextView) mMain.findViewById(R.id.settings_changeLimit_value)).getText().toString());

        click(R.id.settings_roaming_changeLimit);
        limit = (EditText) mMain.findViewById(R.id.edittext_enter_limit);
        // The roaming editor shows 100 although nothing was stored under data_limit_roaming.
        assertEquals("100", limit.getText().toString());
        limit.setText("50");
        click(R.id.actionbar_button_right);
        assertEquals(50, settings().getInt("data_limit_roaming", 0));
        // Saving the roaming limit must not touch the home limit.
        assertEquals(800, settings().getInt("data_limit", 0));
    }

    @Test
    public void warningsAreAddedEditedAndDeleted() {
        click(R.id.settings_addWarning);
        assertTrue(shown() instanceof SettingsWarningFragment);
        // Option 1 of the threshold chooser and option 15 of the size chooser give 80 percent, and
        // 80 percent of the 500 limit is the 400 MB shown.
        click(R.id.warning_changeThreshold);
        choose(1);
        click(R.id.warning_changeThresholdSize);
        choose(15);
        assertEquals("400 MB", ((TextView) mMain.findViewById(R.id.warning_thresholdAmount)).getText().toString());
        click(R.id.actionbar_button_right);
        // query joins columns with "/" and ends each row with ";", so "1/80;" is one warning of
        // type 1 at amount 80.
        assertEquals("1/80;", query("SELECT type, amount FROM warnings"));

        click(R.id.settings_roaming_addWarning);
        // Saving the roaming warning unchanged stores type 2 at amount 100.
        click(R.id.actionbar_button_right);
        assertEquals("1/80;2/100;", query("SELECT type, amount FROM warnings ORDER BY id"));

        LinearLayout home = (LinearLayout) mMain.findViewById(R.id.list_warnings);
        LinearLayout roaming = (LinearLayout) mMain.findViewById(R.id.list_roaming_warnings);
        assertEquals(2, home.getChildCount());
        assertEquals(2, roaming.getChildCount());
        // The row text is the first view inside the first home child: 80 percent of 500 is 400 MB.
        TextView row = (TextView) ((RelativeLayout) home.getChildAt(0)).getChildAt(0);
        assertEquals("Monat: 80% (400 MB)", row.getText().toString());

        // Clicking the saved row reopens it for editing; size option 9 turns 80 into 50 while the
        // row keeps its id.
        home.getChildAt(0).performClick();
        idle();
        click(R.id.warning_changeThresholdSize);
        choose(9);
        click(R.id.actionbar_button_right);
        assertEquals("1/50;2/100;", query("SELECT type, amount FROM warnings ORDER BY id"));

        ((LinearLayout) mMain.findViewById(R.id.list_roaming_warnings)).getChildAt(0).performClick();
        idle();
        // Removing the roaming warning opened above leaves only the home warning.
        click(R.id.warning_remove);
        assertEquals("1/50;", query("SELECT type, amount FROM warnings ORDER BY id"));
    }

    @Test
    public void optionsExplainShowFaqClearAndFakeHistory() {
        // Each option fragment is popped again so the next click starts from the options list.
        click(R.id.settings_explainNetworks);
        assertTrue(shown() instanceof InfoExplanationFragment);
        mMain.getSupportFragmentManager().popBackStackImmediate();

        click(R.id.settings_faq);
        assertTrue(shown() instanceof FAQFragment);
        // Online, the FAQ loads an http URL into its WebView.
        assertTrue(shadowOf((WebView) mMain.findViewById(R.id.webview)).getLastLoadedUrl().startsWith("http"));
        mMain.getSupportFragmentManager().popBackStackImmediate();
        // With no active network, the FAQ click instead shows the no-connection alert, and
        // confirming it stays on the options.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(R.id.settings_faq);
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mMain.getString(R.string.no_connection_message), shadowOf(offline).getMessage().toString());
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shown() instanceof SettingsOptionsFragment);

        click(R.id.settings_fake_usage);
        // Fake history writes exactly 1000 usage rows.
        assertEquals("1000;", query("SELECT COUNT(*) FROM usage"));
        // 64 * 24 * 60 * 60 * 1000 = 5529600000 ms, more than the int maximum of 2147483647, so
        // the 64L literal keeps the product a long.
        long sixtyFourDays = 64L * 24 * 60 * 60 * 1000;
        // start_date must sit 64 days back, within 60 s of the test's own clock.
        assertEquals(Calendar.getInstance().getTimeInMillis() - sixtyFourDays, settings().getLong("start_date", 0), 60000);

        click(R.id.settings_remove);
        // After confirming, the table holds one row whose 3g and wifi downloads add to 0, and
        // start_date is reset to now.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1/0;", query("SELECT COUNT(*), TOTAL(`3g_down`) + TOTAL(wifi_down) FROM usage"));
        assertEquals(Calendar.getInstance().getTimeInMillis(), settings().getLong("start_date", 0), 60000);

        // Each link button must start an activity carrying its fixed address.
        click(R.id.kundencenterButton);
        assertEquals("http://flats.carrier.example", shadowOf(mMain).getNextStartedActivity().getDataString());
        click(R.id.baseTopApps);
        assertEquals("http://topapps.carrier.example", shadowOf(mMain).getNextStartedActivity().getDataString());
    }
}
