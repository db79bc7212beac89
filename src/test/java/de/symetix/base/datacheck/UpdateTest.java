/*
 * Runs the splash screen's update check against a local build server on port 8089, which serves
 * the APKs found in a temporary folder. Each test writes build files named package-build.apk
 * before launching Splashscreen. A newer build brings up a dialog: OK leads to InstallApk and the
 * installer intent, Cancel leads on to Setup. The last test checks the status texts InstallApk
 * shows without a URL and after a failed download.
 */
package de.symetix.base.datacheck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.symetix.base.datacheck.views.Setup;
import de.symetix.base.datacheck.views.Splashscreen;
import de.symetix.deployplus.DeployPlusDefinitions;
import de.symetix.deployplus.views.InstallApk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import stub.deployplus.DeployPlusServer;

public class UpdateTest extends DataCheckTestBase {

    private HttpServer mServer;
    private File mBuilds;

    @Before
    public void startServer() throws Exception {
        mBuilds = Files.createTempDirectory("builds").toFile();
        // The port is fixed and must be free, and the empty list passed in receives no posted
        // calls here.
        mServer = DeployPlusServer.start(8089, mBuilds, new ArrayList<String>());
    }

    @After
    public void stopServer() {
        // Frees port 8089 so the next test's @Before can bind it again.
        mServer.stop(0);
    }

    private AlertDialog launchWithNewerBuild(Splashscreen splash) throws Exception {
        // The dialog comes only after the server has answered, so the test waits for it instead of
        // checking at once.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("update dialog", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void okDownloadsTheNewerBuildAndHandsItToTheInstaller() throws Exception {
        byte[] apk = "newer build".getBytes("UTF-8");
        // Build 2 counts as newer, while build 1 in noNewerBuildGoesOnIntoTheApp does not.
        Files.write(new File(mBuilds, "de.symetix.base.datacheck-2.apk").toPath(), apk);
        Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();

        launchWithNewerBuild(splash).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        InstallApk install = (InstallApk) follow(splash);

        // The installer intent is started only once the download is done; peek leaves it queued
        // for getNextStartedActivity below.
        waitFor(() -> shadowOf(install).peekNextStartedActivity() != null);
        Intent installer = shadowOf(install).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The intent's data URI points at a local file, which must hold the served bytes exactly.
        assertArrayEquals(apk, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
    }

    @Test
    public void cancelGoesOnIntoTheApp() throws Exception {
        Files.write(new File(mBuilds, "de.symetix.base.datacheck-7.apk").toPath(), new byte[1]);
        Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();

        launchWithNewerBuild(splash).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertTrue(follow(splash) instanceof Setup);
    }

    @Test
    public void noNewerBuildGoesOnIntoTheApp() throws Exception {
        Files.write(new File(mBuilds, "de.symetix.base.datacheck-1.apk").toPath(), new byte[1]);
        // A higher build of another package is ignored; only this app's own builds are compared.
        Files.write(new File(mBuilds, "other.app-9.apk").toPath(), new byte[1]);

        assertTrue(follow(Robolectric.buildActivity(Splashscreen.class).setup().get()) instanceof Setup);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void installShowsWhyItCannotInstall() throws Exception {
        // Without the app URL extra, the invalid-application text is shown.
        InstallApk noUrl = Robolectric.buildActivity(InstallApk.class).setup().get();
        assertEquals(app.getString(R.string.application_invalid),
                ((TextView) noUrl.findViewById(R.id.screen_status)).getText().toString());

        // gone.apk is not in the builds folder, so the download fails.
        Intent missing = new Intent(app, InstallApk.class).putExtra(DeployPlusDefinitions.EXTRA_APP_URL, "http://localhost:8089/builds/gone.apk");
        InstallApk failed = Robolectric.buildActivity(InstallApk.class, missing).setup().get();
        TextView status = (TextView) failed.findViewById(R.id.screen_status);
        waitFor(() -> status.getText().toString().equals(app.getString(R.string.application_download_failed)));
        assertEquals(app.getString(R.string.application_download_failed), status.getText().toString());
        // After a failed download no installer activity is started.
        assertEquals(null, shadowOf(failed).getNextStartedActivity());
    }
}
