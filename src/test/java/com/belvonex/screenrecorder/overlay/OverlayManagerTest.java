/*
 * Checks that the overlay manager built on a newly created ViewService keeps exactly one overlay
 * window on screen. States 1 and 2 each swap in their own overlay, and a state set while the
 * recording overlay shows waits for refresh. An unknown state is rejected, and release empties the
 * screen and makes later calls fail. Each check reads the window manager shadow only after
 * windows() has let the main looper run the hand-offs.
 */
package com.belvonex.screenrecorder.overlay;

import android.content.Context;
import android.view.View;

import com.belvonex.screenrecorder.services.ViewService;
import com.belvonex.screenrecorder.utils.overlay.OverlayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverlayManagerTest {

    private final ViewService service = Robolectric.buildService(ViewService.class).create().get();
    private final OverlayManager manager = new OverlayManager(service);
    /**
     * Fields initialise in order, so the service exists before the manager, and the manager exists
     * before its overlay array is read.
     */
    private final OverlayView[] views = manager.getOverlayViews();

    /** The overlay windows on screen once the hand-offs ran. */
    private List<View> windows() {
        // Idling two seconds of looper time lets the overlay hand-offs land before the window list
        // is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void oneOverlayPerState() {
        manager.setState(1, false);
        assertEquals(Collections.singletonList(views[0].getViewForOverlay()), windows());
        manager.setState(2, false);
        assertEquals(Collections.singletonList(views[1].getViewForOverlay()), windows());

        // while the recording overlay is current a state change is only remembered
        manager.show(views[2], false);
        manager.setState(1, false);
        assertEquals(Collections.singletonList(views[2].getViewForOverlay()), windows());
        // refresh applies the remembered state 1, so views[0] replaces the recording overlay.
        manager.refresh(false);
        assertEquals(Collections.singletonList(views[0].getViewForOverlay()), windows());
        try {
            manager.setState(7, true);
            fail("state 7 has no overlay");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void releaseRemovesEveryOverlayAndLocksTheManager() {
        manager.setState(2, false);
        assertEquals(1, windows().size());
        manager.release();
        assertEquals(0, windows().size());
        // After release, recording cannot start either.
        assertFalse(manager.startRecording(0));
        try {
            manager.setState(1, false);
            fail("a released manager takes no state");
        } catch (IllegalStateException expected) {
        }
        try {
            manager.release();
            fail("a released manager is not released twice");
        } catch (IllegalStateException expected) {
        }
    }
}
