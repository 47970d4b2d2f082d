/*
 * Drives the screen recorder service end to end with shadowed media projection, display and frame
 * reading. startFromButton walks the start the way the user takes it: MainActivity's toggle, the
 * overlay-permission dialog (refused once, then granted), the service's idle notification,
 * PermissionRequestActivity's runtime permissions, the instruction dialog and the capture prompt.
 * It keeps what each step showed in fields that the first test asserts. The other tests act on the
 * overlay windows from the window manager shadow, on the notification inflated from its
 * RemoteViews and on accelerometer events, idling the main looper after each step. Scans are
 * polled because MediaStoreProvider.scanned may fill after the triggering call returns.
 */
package com.belvonex.screenrecorder.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.MainActivity;
import com.belvonex.screenrecorder.PreviewVideoActivity;
import com.belvonex.screenrecorder.TrimVideoActivity;
import com.belvonex.screenrecorder.device.MediaStoreProvider;
import com.belvonex.screenrecorder.device.ShadowMediaProjectionManager;
import com.belvonex.screenrecorder.device.ShadowMediaProjectionManager.ShadowFrameReader;
import com.belvonex.screenrecorder.device.ShadowMediaProjectionManager.ShadowProjectedDisplay;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2 to 5 and 13: the service started from MainActivity's button as the user does it, then
 * the bubble, its menu, recording, screenshots and the notification buttons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMediaProjectionManager.class, ShadowProjectedDisplay.class, ShadowFrameReader.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewServiceJobsTest {
    // Actions that the gallery and settings buttons of both the menu and the notification send to
    // MainActivity.
    private static final String GALLERY = "com.belvonex.snapchatrecord.VIEW_GALLERY";
    private static final String SETTINGS = "com.belvonex.snapchatrecord.VIEW_SETTINGS";

    private final Application app = RuntimeEnvironment.getApplication();
    // Added to the sensor manager in setup, before the service starts, so the shake used by
    // stop(1) has a sensor to report on.
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ServiceController<ViewService> service;
    private ShadowWindowManagerImpl windows;
    // Incremented by deliver, so each intent reaches onStartCommand with a new start id.
    private int startId;
    // what the start showed the user (job 2)
    private CharSequence overlayDialog, instructions;
    private String refusedToast;
    private ShadowActivity.IntentForResult overlaySettings, capturePrompt;
    private Notification idleNotification;
    private String[] askedPermissions;
    private Activity permissionActivity;

    @Before
    public void startFromButton() throws Exception {
        MediaStoreProvider.register();
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the first time the user comes back from the overlay settings without granting
        for (boolean granted : new boolean[]{false, true}) {
            main.findViewById(R.id.fabMainActivityServiceToggle).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            overlayDialog = shadowOf(dialog).getTitle();
            clickOk(dialog);
            overlaySettings = shadowOf(main).getNextStartedActivityForResult();
            ShadowSettings.setCanDrawOverlays(granted);
            shadowOf(main).receiveResult(overlaySettings.intent, Activity.RESULT_CANCELED, null);
            if (!granted) refusedToast = ShadowToast.getTextOfLatestToast();
        }
        // Built from the service intent MainActivity started after the grant; deliver then runs
        // its first start command.
        service = Robolectric.buildService(ViewService.class, shadowOf(main).getNextStartedService()).create();
        deliver(service.getIntent());
        idleNotification = shadowOf(service.get()).getLastForegroundNotification();
        // The start command opens PermissionRequestActivity, which is built here from that started
        // intent.
        permissionActivity = Robolectric.buildActivity(PermissionRequestActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permissionActivity).getLastRequestedPermission();
        askedPermissions = request.requestedPermissions;
        shadowOf(app).grantPermissions(askedPermissions);
        // Two grant results of 0 (PERMISSION_GRANTED), one for each of the two permissions the
        // first test expects.
        permissionActivity.onRequestPermissionsResult(request.requestCode, askedPermissions, new int[]{0, 0});
        AlertDialog instruction = ShadowAlertDialog.getLatestAlertDialog();
        instructions = shadowOf(instruction).getMessage();
        clickOk(instruction);
        capturePrompt = shadowOf(permissionActivity).getNextStartedActivityForResult();
        // Answering the capture prompt as accepted must end the permission activity and, after the
        // idle, leave the bubble as the top window.
        shadowOf(permissionActivity).receiveResult(capturePrompt.intent, Activity.RESULT_OK,
                ShadowMediaProjectionManager.userAccepts());
        idle();
        // Read after the idle, so the shadow already holds the bubble; the loop below drains the
        // activities started so far, so later tests see only their own.
        windows = Shadow.extract(app.getSystemService(WindowManager.class));
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    @After
    public void stopService() {
        // Destroyed after every test and idled, so its teardown work runs before the next test.
        service.destroy();
        idle();
    }

    @Test
    public void buttonStartsServiceWithPermissionsPromptAndBubble() {
        assertEquals(app.getString(R.string.settings_overlay_disabled), overlayDialog.toString());
        assertEquals(441, overlaySettings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.intent.getAction());
        assertEquals("Overlay permissions required.", refusedToast);
        assertEquals(R.layout.notification_idle, idleNotification.contentView.getLayoutId());
        // Sorted so the check does not depend on the order in which the permissions were
        // requested.
        Arrays.sort(askedPermissions);
        assertEquals(Arrays.asList(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE), Arrays.asList(askedPermissions));
        assertEquals("When prompted as shown below", instructions.toString());
        assertEquals(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent(),
                capturePrompt.intent.getComponent());
        assertTrue(permissionActivity.isFinishing());
        assertEquals("DragFabView", top().getClass().getSimpleName());
    }

    @Test
    public void bubbleDragsToEdgeAndItsMenuOpens() {
        int screenWidth = app.getSystemService(WindowManager.class).getDefaultDisplay().getWidth();
        View bubble = top();
        // A 200 px drag to the right; when it ends, the bubble must sit against the right edge, at
        // x = screenWidth - width.
        touch(bubble.findViewById(R.id.fabExpand), 20, 300, 220, 200);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) bubble.getLayoutParams();
        assertEquals(screenWidth - bubble.getWidth(), at.x);
        // PrefX stores x as a fraction of the screen width, e.g. x 384 on a 480 px screen is
        // stored as 0.8; -1 is only the fallback for a missing key.
        assertEquals((float) at.x / screenWidth,
                app.getSharedPreferences("ControlViewLocation", 0).getFloat("PrefX", -1), 0.001);

        // turned while the menu is shown, the menu's guide follows the fab on the wider screen
        View turned = openMenu();
        // The guide's percent must change when the configuration turns to landscape and return to
        // the portrait value when turned back.
        float portrait = guide(turned);
        RuntimeEnvironment.setQualifiers("+land");
        turned.dispatchConfigurationChanged(app.getResources().getConfiguration());
        assertNotEquals(portrait, guide(turned), 0.001);
        RuntimeEnvironment.setQualifiers("+port");
        turned.dispatchConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(portrait, guide(turned), 0.001);
        // Back closes this menu, so each pass of the loop below opens a fresh one.
        turned.findViewById(R.id.fabBack).performClick();
        idle();

        int[] buttons = {R.id.fabGallery, R.id.fabSettings, R.id.fabBack, R.id.fabQuit};
        // Back sends nothing, so its expected action is null; quit only sends the stop intent,
        // which is delivered to the service after the loop.
        String[] sent = {GALLERY, SETTINGS, null, "stop.service.action"};
        for (int i = 0; i < buttons.length; i++) {
            View menu = openMenu();
            assertEquals("ExpandMenuView", menu.getClass().getSimpleName());
            for (int id : new int[]{R.id.fabRecord, R.id.fabScreenshot, R.id.fabGallery, R.id.fabSettings, R.id.fabQuit, R.id.fabBack}) {
                assertTrue(menu.findViewById(id).isShown());
            }
            menu.findViewById(buttons[i]).performClick();
            idle();
            // Gallery and settings start activities; back and quit are read from started services.
            Intent intent = i < 2 ? shadowOf(app).getNextStartedActivity() : shadowOf(app).getNextStartedService();
            assertEquals(sent[i], intent == null ? null : intent.getAction());
            // The bubble must be back on top after gallery, settings and back; the quit pass skips
            // this check.
            if (i < 3) assertEquals("DragFabView", top().getClass().getSimpleName());
        }
        // Delivering the quit intent is what makes the service stop itself.
        deliver(new Intent(app, ViewService.class).setAction("stop.service.action"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void storageGrantedInTheSettingsGoesOnToTheCapture() {
        // With storage denied, the dialog of a fresh PermissionRequestActivity sends the user to
        // the settings, and the activity must stay open meanwhile. Granting there and coming back,
        // even with RESULT_CANCELED, must lead on to the capture instruction.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(PermissionRequestActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertFalse(activity.isFinishing());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("When prompted as shown below", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void recordingStopsThreeWaysIntoSummary() throws Exception {
        PreferenceUtils.setFirstTime(app, false);
        File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "SnapchatRecord");
        // One summary button per pass: share, delete, close, frame tap for the preview, and edit.
        int[] actions = {R.id.v_summary_shareButton, R.id.v_summary_deleteButton, R.id.v_summary_closeButton,
                R.id.videoFrameView, R.id.v_summary_editButton};
        // Running total of expected scans: one per recording, plus one more when the video is
        // deleted.
        int scans = 0;
        for (int i = 0; i < actions.length; i++) {
            // Even passes start from the menu's record button and odd passes from the
            // notification, while stop(i % 3) cycles the stop ways: notification, shake, scrim,
            // notification, shake.
            if (i % 2 == 0) {
                openMenu().findViewById(R.id.fabRecord).performClick();
            } else {
                deliver(clickNotification(R.id.notification_button_recording));
            }
            idle();
            // The recorder is reached through the private fields captureSession and mMediaRecorder
            // by name, so renaming either field breaks this test.
            MediaRecorder mediaRecorder = ReflectionHelpers.getField(
                    ReflectionHelpers.getField(service.get(), "captureSession"), "mMediaRecorder");
            ShadowMediaRecorder recorder = shadowOf(mediaRecorder);
            assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
            assertEquals(R.layout.notification_recording, notification().contentView.getLayoutId());
            Display[] displays = app.getSystemService(DisplayManager.class).getDisplays();
            assertEquals("MainActivity", displays[displays.length - 1].getName());
            File video = new File(recorder.getOutputPath());
            assertEquals(movies, video.getParentFile());
            // what the device's encoder would have written, and the frame its retriever reads
            Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
            Bitmap frame = Bitmap.createBitmap(6, 8, Bitmap.Config.ARGB_8888);
            // The frame registered for this path at time 100 is the 6 by 8 bitmap, so a summary
            // thumbnail 8 high shows it came from this file.
            ShadowMediaMetadataRetriever.addFrame(video.getPath(), 100, frame);

            stop(i % 3);
            assertNotEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
            // Pre-increment: the stop of pass 0 must be scan 1 and that of pass 1 scan 2; that
            // pass's delete adds scan 3, so pass 2 expects 4.
            assertEquals(video.getPath(), awaitScan(++scans));
            View summary = top();
            assertEquals("VideoSummaryView", summary.getClass().getSimpleName());
            ImageView frameView = summary.findViewById(R.id.videoFrameView);
            assertEquals(8, ((BitmapDrawable) frameView.getDrawable()).getBitmap().getHeight());

            summary.findViewById(actions[i]).performClick();
            idle();
            Intent opened = shadowOf(app).getNextStartedActivity();
            if (actions[i] == R.id.v_summary_shareButton) {
                // Share starts a chooser that wraps the send intent, whose stream is the file
                // provider's videos path with the encoded file name.
                Intent send = opened.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals("content://com.belvonex.snapchatrecord.fileprovider/videos/" + Uri.encode(video.getName()),
                        send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
            } else if (actions[i] == R.id.videoFrameView) {
                assertEquals(PreviewVideoActivity.class.getName(), opened.getComponent().getClassName());
                assertEquals(video.getPath(), opened.getStringExtra("video.source.key"));
            } else if (actions[i] == R.id.v_summary_editButton) {
                assertEquals(TrimVideoActivity.class.getName(), opened.getComponent().getClassName());
                assertEquals(video.getPath(), opened.getStringExtra("video.path"));
            }
            // Delete removes the file and scans the same path again; the other actions keep the
            // file.
            if (actions[i] == R.id.v_summary_deleteButton) {
                assertFalse(video.exists());
                assertEquals(video.getPath(), awaitScan(++scans));
            } else {
                assertTrue(video.exists());
            }
            // Whatever the action, the bubble returns on top and the notification goes back to
            // idle.
            assertEquals("DragFabView", top().getClass().getSimpleName());
            assertEquals(R.layout.notification_idle, notification().contentView.getLayoutId());
        }
    }

    @Test
    public void screenshotIsSavedAsJpegAndScanned() throws Exception {
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SnapchatRecord");
        int[] colors = {Color.RED, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            if (i == 0) {
                openMenu().findViewById(R.id.fabScreenshot).performClick();
            } else {
                deliver(clickNotification(R.id.notification_button_screenshot));
            }
            idle();
            // The shadow delivers a frame of one color, and the saved file must be scan number i +
            // 1.
            ShadowMediaProjectionManager.showFrame(colors[i]);
            idle();
            File shot = new File(awaitScan(i + 1));
            assertEquals(pictures, shot.getParentFile());
            assertTrue(shot.getName().endsWith(".jpg"));
            BitmapFactory.Options format = new BitmapFactory.Options();
            byte[] jpeg = Files.readAllBytes(shot.toPath());
            Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, format);
            // The decode fills outMimeType, so the file must really be JPEG, and its width must
            // equal the display width.
            assertEquals("image/jpeg", format.outMimeType);
            assertEquals(app.getResources().getDisplayMetrics().widthPixels, saved.getWidth());
            int pixel = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
            // A threshold rather than an exact color, since JPEG is lossy: true for the red frame,
            // false for the blue one.
            assertEquals(colors[i] == Color.RED, Color.red(pixel) > 200 && Color.blue(pixel) < 50);
        }
    }

    @Test
    public void notificationButtonsSendTheirIntents() {
        int[] buttons = {R.id.notification_button_recording, R.id.notification_button_screenshot,
                R.id.notification_button_gallery, R.id.notification_button_settings, R.id.notification_button_close};
        String[] actions = {"noti.start.recording.action", "noti.screenshot.action", GALLERY, SETTINGS, "stop.service.action"};
        for (int i = 0; i < buttons.length; i++) {
            // Gallery and settings go to MainActivity; recording, screenshot and close go to
            // ViewService.
            Intent sent = clickNotification(buttons[i]);
            assertEquals(actions[i], sent.getAction());
            assertEquals((i == 2 || i == 3 ? MainActivity.class : ViewService.class).getName(),
                    sent.getComponent().getClassName());
        }
        // Recording is started first, so the stop button is clicked on the recording notification.
        deliver(clickNotification(R.id.notification_button_recording));
        idle();
        Intent stop = clickNotification(R.id.notification_button_stop);
        assertEquals("noti.stop.recording.action", stop.getAction());
        // The default passed is false, so only a stop intent that carries the extra as true
        // passes.
        assertTrue(stop.getBooleanExtra("noti.stop.recording.extra", false));
        deliver(stop);
        idle();
        assertEquals(R.layout.notification_idle, notification().contentView.getLayoutId());
        // Once stopped, no recording scrim may be left on top.
        assertFalse(top().getClass().getSimpleName().equals("ScrimView"));
    }

    // stop ways: 0 the notification's stop button, 1 a shake, 2 a tap on the recording scrim
    private void stop(int way) {
        if (way == 0) {
            deliver(clickNotification(R.id.notification_button_stop));
        } else if (way == 1) {
            SensorManager sensors = app.getSystemService(SensorManager.class);
            // Three readings on x with no gravity, the middle one at rest.
            for (float x : new float[]{20, 0, 20}) {
                shadowOf(sensors).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder(accelerometer, new float[]{x, 0, 0}).build());
            }
        } else {
            View scrim = top();
            assertEquals("ScrimView", scrim.getClass().getSimpleName());
            scrim.performClick();
        }
        idle();
    }

    // The last window added is taken as the one on top.
    private View top() {
        List<View> views = windows.getViews();
        return views.get(views.size() - 1);
    }

    private static float guide(View menu) {
        return ((ConstraintLayout.LayoutParams) menu.findViewById(R.id.guideVertical).getLayoutParams()).guidePercent;
    }

    private View openMenu() {
        // A 2 by 1 px move between down and up, unlike the 200 px drag, must open the menu rather
        // than move the bubble; the new top window is the menu.
        touch(top().findViewById(R.id.fabExpand), 20, 300, 22, 301);
        return top();
    }

    // Down, then a move 50 ms later and an up 100 ms later, all sharing one down time, then an
    // idle so the touch's effects run.
    private void touch(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    private Notification notification() {
        // The notification is read again by the id it is posted under, so it reflects the latest
        // state.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(226);
    }

    /** Taps a button of the shown notification; returns the intent its PendingIntent sent. */
    private Intent clickNotification(int button) {
        // The RemoteViews are inflated into a throwaway parent and the button is clicked, which
        // fires its PendingIntent.
        notification().contentView.apply(app, new FrameLayout(app)).findViewById(button).performClick();
        idle();
        Intent sent = shadowOf(app).getNextStartedService();
        // Services are checked first; buttons that open MainActivity show up as started activities
        // instead.
        return sent != null ? sent : shadowOf(app).getNextStartedActivity();
    }

    private void deliver(Intent intent) {
        // Each delivery gets the next start id, so the first start command has id 1.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private String awaitScan(int count) throws InterruptedException {
        // Polls up to 500 times at 10 ms, five seconds in all, since the scan may finish after the
        // triggering call returns.
        for (int i = 0; i < 500 && MediaStoreProvider.scanned.size() < count; i++) {
            Thread.sleep(10);
        }
        // The count must match exactly, so an extra scan fails too; the count-th scanned path is
        // returned, e.g. count 3 reads index 2.
        assertEquals(count, MediaStoreProvider.scanned.size());
        return MediaStoreProvider.scanned.get(count - 1);
    }

    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        // Advances three seconds of main-looper time, so delayed posts within that span run too.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
