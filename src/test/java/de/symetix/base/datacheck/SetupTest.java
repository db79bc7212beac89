package de.symetix.base.datacheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    private static void swipe(SwipeView view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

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

        swipe(pages, 50, 250);
        assertEquals("no page before the first", 0, currentDot(dots));
        swipe(pages, 250, 50);
        swipe(pages, 250, 50);
        assertEquals(2, currentDot(dots));
        assertEquals(View.GONE, right.getVisibility());
        swipe(pages, 250, 50);
        assertEquals(3, currentDot(dots));
        swipe(pages, 250, 50);
        assertEquals("no page after the last", 3, currentDot(dots));

        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals(setup.getString(R.string.go_further), right.getText().toString());
        right.performClick();
        idle();

        EditText limit = (EditText) setup.findViewById(R.id.edittext_enter_limit);
        Button save = (Button) setup.findViewById(R.id.actionbar_button_right);
        assertEquals(setup.getString(R.string.save), save.getText().toString());
        for (String refused : new String[] { "", "0" }) {
            limit.setText(refused);
            save.performClick();
            assertNull(shadowOf(setup).getNextStartedActivity());
        }
        limit.setText("750");
        save.performClick();

        assertEquals(Main.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertEquals(750, settings().getInt("data_limit", 0));
        assertTrue(setup.isFinishing());
    }
}
