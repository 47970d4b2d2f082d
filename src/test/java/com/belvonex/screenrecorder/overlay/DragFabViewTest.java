/*
 * Tests where the overlay's floating bubble lands. It checks the bubble's first position, snapping
 * to the nearer screen edge after a slow drag, staying where it was dropped when snapping is off,
 * and a tap opening the menu. After each drag the overlay is released and a new one is made, so
 * each asserted position is the one the new bubble returns to.
 */
package com.belvonex.screenrecorder.overlay;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.services.ViewService;
import com.belvonex.screenrecorder.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DragFabViewTest {

    /**
     * JUnit makes a fresh test instance per test, so each test gets its own created service.
     */
    private final ViewService service = Robolectric.buildService(ViewService.class).create().get();
    private OverlayManager manager;

    /** Shows the bubble of a new overlay and gives its window position. */
    private WindowManager.LayoutParams showBubble() {
        manager = new OverlayManager(service);
        manager.setState(1, false);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After setState(1, false) and two seconds of looper time, the first overlay view holds
        // the bubble, whose window params are returned.
        return (WindowManager.LayoutParams) manager.getOverlayViews()[0].getViewForOverlay().getLayoutParams();
    }

    /** A slow drag (no fling) that ends with a new overlay showing the bubble again. */
    private WindowManager.LayoutParams dragAndReopen(int dx, int dy) {
        View fab = manager.getOverlayViews()[0].getViewForOverlay().findViewById(R.id.fabExpand);
        // Events are spaced 1000 ms apart so the finger moves slowly and is not taken as a fling.
        // The drag starts at (20, 200) and ends offset by dx, dy.
        long t = SystemClock.uptimeMillis();
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 200, 0));
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 20 + dx, 200 + dy, 0));
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 20 + dx, 200 + dy, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // State 2 follows a tap that opened the menu; there is then no bubble to reopen, so null
        // is returned.
        if (manager.getState() == 2) {
            return null;
        }
        manager.release();
        return showBubble();
    }

    @Test
    public void dropSnapsToTheNearEdgeAndTheBubbleReturnsThere() {
        WindowManager.LayoutParams params = showBubble();
        Rect screen = manager.getScreenBounds();
        int pad = 42, fabSize = 56;
        assertEquals(0, params.x);
        // The first y is pad plus 20% of the screen bottom; for example, a bottom of 800 gives 42
        // + 160 = 202.
        int y = pad + (int) (screen.bottom * 0.2f);
        assertEquals(y, params.y);

        // dropped right of the middle and below the screen
        params = dragAndReopen(screen.right / 2 + 10, screen.bottom);
        // A drop right of the middle snaps x to the right edge less the bubble size. y, dropped
        // below the screen, is held at bottom − fabSize − pad.
        assertEquals(screen.right - fabSize, params.x);
        assertEquals(screen.bottom - fabSize - pad, params.y);

        // without snapping it stays where it was dropped
        PreferenceUtils.setSnapToScreenEdge(service, false);
        // The bubble starts at y = bottom − fabSize − pad, and this dy adds pad + fabSize − bottom
        // + y, which lands exactly back on the first y. The dx of −100 moves it left of the right
        // edge.
        params = dragAndReopen(-100, pad + fabSize - screen.bottom + y);
        assertEquals(screen.right - fabSize - 100, params.x);
        assertEquals(y, params.y);

        // a tap opens the menu
        assertEquals(null, dragAndReopen(0, 0));
        // A zero-distance drag counts as a tap and leaves the manager in state 2.
        assertEquals(2, manager.getState());
    }
}
