/*
 * Checks that the accessibility service reacts to window-state changes by starting ViewService
 * with an action chosen from the toggles stored for the foreground app. Setup installs three
 * packages, stores them in the Realm-backed app list with their toggles, and grants overlay, audio
 * and storage permissions. Teardown removes the packages and destroys any ViewService the test
 * built. The test carries the recording through the screen-capture consent by way of the
 * permission request activity and the shadowed MediaProjectionManager. It then checks the
 * MediaRecorder's state before and after an app with neither toggle comes to the front.
 */
package com.belvonex.screenrecorder;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaRecorder;
import android.view.accessibility.AccessibilityEvent;

import com.belvonex.screenrecorder.device.ShadowMediaProjectionManager;
import com.belvonex.screenrecorder.realmdatabase.ApplicationItem;
import com.belvonex.screenrecorder.realmdatabase.ApplicationItemRepository;
import com.belvonex.screenrecorder.services.ViewService;
import com.belvonex.screenrecorder.singletons.PermissionRequestActivity;
import com.belvonex.screenrecorder.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;

import io.realm.Realm;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/**
 * Job 12: smart recording follows the foreground app by the state stored for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaProjectionManager.class)
public class SnapAccessibilityServiceTest {
    /**
     * Robolectric's application, shared by the package manager shadow, the repository and the
     * started-service queue that foreground() reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    // stored states 2 (overlay and recording), 1 (overlay) and 0
    private final String[] apps = {"com.example.chat", "com.example.game", "com.example.news"};
    /**
     * Kept in a field so that removeApps can destroy the service even when an assertion fails
     * partway through; it stays null if the test never built one.
     */
    private ServiceController<ViewService> viewService;

    @Before
    public void storeApps() {
        for (String name : apps) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
            ApplicationItemRepository.addApplication(app, name);
        }
        // as the app list stores its toggles
        Realm realm = Realm.getDefaultInstance();
        // The toggles are changed on managed Realm objects, so the changes must happen inside a
        // write transaction, and the commit makes them visible to the service's later queries.
        realm.beginTransaction();
        for (ApplicationItem item : ApplicationItemRepository.getApplications(app)) {
            // The chat app gets overlay and recording, the game gets overlay only, and the news
            // app gets neither.
            if (item.getPackageName().equals(apps[0])) item.setRecordingEnabled(true);
            if (item.getPackageName().equals(apps[1])) item.setEnabled(true);
        }
        realm.commitTransaction();
        PreferenceUtils.setAutostartEnabled(app, true);
        PreferenceUtils.setFirstTime(app, false);
        // Overlay, audio and storage permissions are granted in advance, which leaves the
        // screen-capture consent as the one the test answers itself.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void removeApps() {
        for (String name : apps) {
            ApplicationItemRepository.removeApplication(app, name);
        }
        if (viewService != null) viewService.destroy();
    }

    @Test
    public void foregroundAppStartsOverlayOrRecordingAndLeavingItStops() {
        // buildService only creates the service, so onServiceConnected is called by hand.
        SnapAccessibilityService snap = Robolectric.buildService(SnapAccessibilityService.class).create().get();
        snap.onServiceConnected();

        // The first app has both toggles, so the request is to start with recording, and it names
        // the package in an extra.
        Intent start = foreground(snap, apps[0]);
        assertEquals("start_and_record.service.action", start.getAction());
        assertEquals(apps[0], start.getStringExtra("viewservice.extra.PACKAGE_NAME"));
        // The queued intent is replayed into a real ViewService; startCommand(0, 1) passes flags 0
        // and start id 1.
        viewService = Robolectric.buildService(ViewService.class, start).create().startCommand(0, 1);
        // ViewService in turn queued a start of the permission request activity, and that activity
        // is built from the queued intent.
        Activity request = Robolectric.buildActivity(PermissionRequestActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult prompt = shadowOf(request).getNextStartedActivityForResult();
        // Answering the activity's request with RESULT_OK and the shadow's accepted-consent data
        // grants the media projection.
        shadowOf(request).receiveResult(prompt.intent, Activity.RESULT_OK, ShadowMediaProjectionManager.userAccepts());
        shadowOf(getMainLooper()).idle();
        // The recorder is reached through the private fields captureSession and its
        // mMediaRecorder, so renaming either of them breaks this test.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) getField(
                getField(viewService.get(), "captureSession"), "mMediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());

        // pulling down the notification shade is no app switch
        assertNull(foreground(snap, "com.android.systemui"));
        // The third app has neither toggle, so the request is to stop recording.
        Intent stop = foreground(snap, apps[2]);
        assertEquals("noti.stop.recording.action", stop.getAction());
        // Start id 2 follows the id 1 used when the service was first started.
        viewService.withIntent(stop).startCommand(0, 2);
        shadowOf(getMainLooper()).idle();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

        // With recording stopped, the overlay-only second app starts the service with the plain
        // start action.
        assertEquals("start.service.action", foreground(snap, apps[1]).getAction());
    }

    /**
     * Sends one TYPE_WINDOW_STATE_CHANGED event for the package, runs whatever the service posted
     * to the main looper, and returns the next service start queued on the application, or null if
     * there is none.
     */
    private Intent foreground(SnapAccessibilityService snap, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        snap.onAccessibilityEvent(event);
        shadowOf(getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }
}
