/*
 * Launches the app from its launcher entry, follows the activities it hands off to, then prints
 * and saves what the user would see. start(Intent) builds each activity through its lifecycle. The
 * test's loop advances both real time and the main looper's clock, and replaces the foreground
 * activity with any explicit activity it starts. print walks the view tree recursively and prints
 * only views at least half on screen, reading a WebView's page from the app's assets. The final
 * screen is drawn into a bitmap and written as a PNG.
 */
package de.symetix.base.datacheck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Scanner;

/**
 * The app's start under Robolectric: launches the manifest's launcher activity, runs the main looper,
 * follows each activity started, then prints the foreground activity with the texts on its screen, and
 * those of a dialog on top, and writes target/start.png. Not run by the plain test command:
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity the manifest resolves for the launcher intent; with none,
        // get(0) throws and the run stops here.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        // Makes the intent explicit, because start() reads the class name from getComponent().
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);

        Activity foreground = start(launch);
        // Each step sleeps 50 ms of real time and advances the looper by 100 ms, so 100 steps give
        // about 5 s of real time and 10 s of looper time.
        for (int step = 0; step < 100; step++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // seen once.
            Intent next = shadowOf(foreground).getNextStartedActivity();
            // Only intents naming a component are followed; an implicit intent is consumed and
            // dropped, and the foreground activity stays.
            if (next != null && next.getComponent() != null) {
                foreground = start(next);
            } else if (next == null && foreground.isFinishing()) {
                continue;
            }
        }

        System.out.println("Foreground activity: " + foreground.getClass().getName());
        print(foreground.getWindow().getDecorView());
        // getLatestDialog is the last dialog created during the run, not necessarily one of the
        // foreground activity, so it is printed only while it still shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top:");
            print(dialog.getWindow().getDecorView());
        }

        View screen = foreground.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so the decor view must have been laid
        // out by now.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // The target directory must already exist, or FileOutputStream throws.
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private Activity start(Intent intent) throws ClassNotFoundException {
        System.out.println("Starting " + intent.getComponent().getClassName());
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume until it is visible, so its
        // views exist before the loop looks at it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Prints the texts of the views of which at least half shows on the screen */
    private void print(View view) throws Exception {
        Rect visible = new Rect();
        // Robolectric gives a WebView no size: its page frame tells whether it shows
        View shown = view instanceof WebView ? (View) view.getParent() : view;
        // Returning here skips the whole subtree, so children of a hidden or fully clipped group
        // are never visited.
        if (!view.isShown() || !shown.getGlobalVisibleRect(visible)) {
            return;
        }
        // A WebView is a ViewGroup, but it is handled as a leaf so that its page is printed
        // instead of its internal children.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (visible.width() * 2 < shown.getWidth()) {
            return;
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            System.out.println("  [page " + url + "]");
            // Stripping the asset URL prefix leaves the path relative to the assets folder that
            // open() expects.
            InputStream page = view.getContext().getAssets().open(url.replace("file:///android_asset/", ""));
            // The \A delimiter makes the whole stream one token; an empty file makes next() throw
            // NoSuchElementException.
            String html = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
            // Drops everything from the first <head> to the last </head>, turns every tag into a
            // space, then collapses whitespace so only the page text is left.
            System.out.println("  " + html.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim());
        }
    }
}
