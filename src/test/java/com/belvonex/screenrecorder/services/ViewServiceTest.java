/*
 * Starts a new ViewService per case with one start command and checks the cases in which it ends
 * right away. These are no command, an unknown or restore action, notification actions before a
 * session exists, an explicit stop, and a start without the overlay grant. Each case must return
 * START_NOT_STICKY, stop itself, and leave no foreground notification and no overlay window. The
 * cases differ only in the broadcast or toast they leave behind.
 */
package com.belvonex.screenrecorder.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewServiceTest {

    /** Runs one start command on a new service; each case here ends the service. */
    private static ViewService start(Intent intent) {
        ViewService service = Robolectric.buildService(ViewService.class).create().get();
        // onStartCommand is called directly with start id 1, not through a controller, so its
        // return value can be checked.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
        // Idled before the checks, so the work the command queued on the main looper has run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(0, ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews().size());
        return service;
    }

    private static Intent action(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), ViewService.class).setAction(action);
    }

    private static List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void endsWithoutAKnownCommandOrASession() {
        // notification buttons are ignored before a session exists
        Intent[] intents = {null, action(null), action("unknown.action"), action("restore.service.action"),
                action("noti.start.recording.action"), action("noti.screenshot.action"),
                action("noti.stop.recording.action").putExtra("noti.stop.recording.extra", true)};
        for (Intent intent : intents) {
            start(intent);
        }
        assertTrue(broadcasts().isEmpty());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void stopTellsTheRecordingEnded() {
        start(action("stop.service.action"));
        assertEquals(ViewService.RECORDING_ACTION, broadcasts().get(0).getAction());
        // The default passed is true, so the check passes only if the extra is present and false.
        assertFalse(broadcasts().get(0).getBooleanExtra(ViewService.RECORDING_EXTRA, true));
    }

    @Test
    public void startWithoutOverlayPermissionEnds() {
        start(action("start.service.action"));
        // Nothing here grants overlay drawing, so the start must end with this toast.
        assertEquals("Screen Recorder: need overlay permission.", ShadowToast.getTextOfLatestToast());
    }
}
