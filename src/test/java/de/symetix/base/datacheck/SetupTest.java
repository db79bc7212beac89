/*
 * Checks the first-run setup. Four explanation pages are paged by swipes, and a dot indicator
 * tracks the page and stays put at both ends. The right action button appears only on the last
 * page and moves on to the limit entry. That entry refuses an empty value or zero; a valid number
 * is stored, Main is started and setup finishes.
 */
package de.symetix.base.datacheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import de.symetix.base.datacheck.ui.PageControl;
import de.symetix.base.datacheck.ui.SwipeView;
import de.symetix.base.datacheck.views.Main;
import de.symetix.base.datacheck.views.Setup;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SetupTest extends DataCheckTestBase {

    /** Swipes a finger across the pages (x in the pages' own coordinates), through the screen's dispatchTouchEvent */
    private static void swipe(Activity screen, SwipeView view, float fromX, float toX) {
        // The window location turns page-relative x into window coordinates; y is the vertical
        // middle of the pager.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2;
        // Down, a move to the midpoint, then up over 100 ms, all with the same down time; moving
        // right (from < to) pages back and moving left pages forward.
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + fromX, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, at[0] + (fromX + toX) / 2, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, at[0] + toX, y, 0));
    }

    /**
     * Index of the selected dot, or -1 when none is selected.
     */
    private static int currentDot(PageControl dots) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (dots.getChildAt(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void welcomePagesLeadToTheLimitWhichOpensMainOnceSaved() throws Exception {
        Setup setup = Robolectric.buildActivity(Setup.class).setup().get();
        idle();
        SwipeView pages = (SwipeView) setup.findViewById(R.id.explanation_swipe_view);
        PageControl dots = (PageControl) setup.findViewById(R.id.explanation_page_control);
        Button right = (Button) setup.findViewById(R.id.actionbar_button_right);
        assertEquals(4, pages.getPageCount());
        assertEquals(4, dots.getChildCount());
        assertEquals(0, currentDot(dots));
        // each page takes the first touch, as a WebView does on a phone
        for (int i = 0; i < pages.getPageCount(); i++) {
            // Listeners that return true consume each touch at the page, so the swipes below must
            // still reach the pager through the activity.
            pages.getChildContainer().getChildAt(i).setOnTouchListener((page, event) -> true);
        }

        // A rightward swipe on page 0 must leave the dot at 0.
        swipe(setup, pages, 50, 250);
        assertEquals("no page before the first", 0, currentDot(dots));
        // Two leftward swipes reach page 2, where the right button is still hidden.
        swipe(setup, pages, 250, 50);
        swipe(setup, pages, 250, 50);
        assertEquals(2, currentDot(dots));
        assertEquals(View.GONE, right.getVisibility());
        swipe(setup, pages, 250, 50);
        assertEquals(3, currentDot(dots));
        // A further leftward swipe on the last page keeps the dot at 3.
        swipe(setup, pages, 250, 50);
        assertEquals("no page after the last", 3, currentDot(dots));

        // Only on the last page does the right button show, labelled go further.
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals(setup.getString(R.string.go_further), right.getText().toString());
        right.performClick();
        idle();

        EditText limit = (EditText) setup.findViewById(R.id.edittext_enter_limit);
        Button save = (Button) setup.findViewById(R.id.actionbar_button_right);
        assertEquals(setup.getString(R.string.save), save.getText().toString());
        // Empty and "0" must start no activity.
        for (String refused : new String[] { "", "0" }) {
            limit.setText(refused);
            save.performClick();
            assertNull(shadowOf(setup).getNextStartedActivity());
        }
        limit.setText("750");
        // A valid 750 is stored, Main is started and setup is finishing.
        save.performClick();

        assertEquals(Main.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertEquals(750, settings().getInt("data_limit", 0));
        assertTrue(setup.isFinishing());
    }
}
