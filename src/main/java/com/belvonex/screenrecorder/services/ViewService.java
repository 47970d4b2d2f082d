/*
 * Android service that drives screen capture. It takes commands as start intents and holds the
 * overlay, the notification and, once projection permission is granted, a ScreenRecorder. Start
 * actions set serviceStarted and then either reuse the session or ask MediaProjectionHolder for a
 * projection. onProjectionReady builds the session and starts recording if that was requested.
 * Notification actions work only when serviceStarted is set and the session exists. Otherwise, as
 * with a null or unknown intent, the service stops. Capture results arrive through
 * onVideoRecordingFinished and onScreenshotFinished, which queue a media scan, reset the
 * notification to idle and stop the shake listener.
 */
package com.belvonex.screenrecorder.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.widget.Toast;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.SnapAccessibilityService;
import com.belvonex.screenrecorder.overlay.OverlayManager;
import com.belvonex.screenrecorder.overlay.ScreenRecorder;
import com.belvonex.screenrecorder.overlay.ShakeDetector;
import com.belvonex.screenrecorder.singletons.MediaProjectionHolder;
import com.belvonex.screenrecorder.utils.PermissionHelper;
import com.belvonex.screenrecorder.utils.PreferenceUtils;

public class ViewService extends Service implements ShakeDetector.ShakeListener, MediaProjectionHolder.ProjectionCallback {
    private String tag = "ViewService";
    private NotificationHelper notificationHelper;
    private ScreenRecorder captureSession;
    private OverlayManager overlayManager;
    /**
     * Action and extra names of the broadcasts this service sends about recording state.
     */
    public static String RECORDING_ACTION = "com.belvonex.snap.recording.action";
    public static String RECORDING_EXTRA = "com.belvonex.snap.recording.isRecording.extra";
    public static String RECORDING_STOPPED_ACTION = "com.belvonex.snap.recording.stoped.action";
    public static String RECORDING_STOPPED_EXTRA = "com.belvonex.snap.recording.stoped.extra";
    private ShakeDetector shakeDetector;
    /**
     * Set from the SUMMARY_CLOSE extra of a stop command. isCloseAfterSummary reads it and stops
     * the service.
     */
    private boolean closeAfterSummary = false;
    /**
     * recordAfterPermission remembers a start-and-record request while permission is pending.
     * recordingActive marks a recording requested through a start action; it selects targetPackage
     * in getCurrentAppName and suppresses the started broadcast.
     */
    private boolean recordAfterPermission = false, recordingActive = false;
    private String targetPackage = null;

    /**
     * Scan connections still waiting for onScanCompleted; MediaScanner removes each one through
     * removePendingScan.
     */
    private ArraySet<MediaScannerConnection> pendingScans = new ArraySet<>();
    /**
     * Set by any start action and never cleared. Notification actions are ignored until it is
     * true.
     */
    private boolean serviceStarted;

    public static void startWithAction(Context context, String action) {
        context.startService(new Intent(context, ViewService.class).setAction(action));
    }

    public static void startWithPackage(Context context, String action, String packageName) {
        // The package name travels in this extra, which onStartCommand passes to startCapture.
        context.startService(new Intent(context, ViewService.class).setAction(action).putExtra("viewservice.extra.PACKAGE_NAME", packageName));
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(tag, "onCreate: created");
        overlayManager = new OverlayManager(this);
        // Created before any start command arrives, so startCapture can hand its notification to
        // startForeground.
        notificationHelper = new NotificationHelper(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(tag, "onDestroy: destroyed");
        overlayManager.release();
        if (captureSession != null) {
            captureSession.cleanup();
            captureSession = null;
        }
        if (pendingScans.size() > 0) {
            Log.e(tag, "onDestroy: we have " + pendingScans.size() + " files that were not scanned!");
        }
        // Connections whose scan never completed are disconnected here, so none outlive the
        // service.
        for (MediaScannerConnection connection : pendingScans) {
            if (connection.isConnected()) {
                connection.disconnect();
            }
        }
        if (shakeDetector != null) {
            // Detaches the listener so shakes after destruction no longer reach this service.
            shakeDetector.setListener(null);
        }
        pendingScans.clear();
        MediaProjectionHolder.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("start.service.action")) {
                    return startCapture(intent.getStringExtra("viewservice.extra.PACKAGE_NAME"), false);
                } else if (action.equals("start_and_record.service.action")) {
                    return startCapture(intent.getStringExtra("viewservice.extra.PACKAGE_NAME"), true);
                } else if (action.equals("stop.service.action")) {
                    broadcastRecordingState(false);
                    return finishService();
                } else if (serviceStarted && (captureSession != null)) {
                    if (action.equals("restore.service.action")) {
                        return restoreNotification();
                    } else if (action.equals("noti.start.recording.action")) {
                        // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade before
                        // capture begins.
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        // 0: video, 1: screenshot
                        overlayManager.startRecording(0);
                        return START_STICKY;
                    } else if (action.equals("noti.stop.recording.action")) {
                        // Only the stop button's PendingIntent sets this extra to true, and only
                        // then is the stopped broadcast sent.
                        if (intent.getBooleanExtra("noti.stop.recording.extra", false)) {
                            broadcastRecordingStopped();
                        }
                        // Without a SUMMARY_CLOSE extra this resets to false.
                        closeAfterSummary = intent.getBooleanExtra("SUMMARY_CLOSE", false);
                        broadcastRecordingState(false);
                        overlayManager.stopRecording();
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        return START_STICKY;
                    } else if (action.equals("noti.screenshot.action")) {
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        overlayManager.startRecording(1);
                        return START_STICKY;
                    }
                }
            }
        }


        // A null intent, a null or unknown action, or a notification action before setup all stop
        // the service.
        return finishService();
    }

    /**
     * Handles three cases: reuse an existing session, stop when overlays are not allowed, or
     * request projection permission and go foreground. The answer to the permission request
     * arrives later in onProjectionReady.
     */
    private int startCapture(String packageName, boolean recordAfter) {
        serviceStarted = true;
        targetPackage = packageName;
        if (captureSession != null) {
            // the capture session is already initialized, start recording if asked and restore the view
            if (recordAfter) {
                broadcastRecordingState(true);
                recordingActive = true;
                overlayManager.startRecording(0);
                // reset the start-after-permission flag
                recordAfterPermission = false;
            }
            overlayManager.setState(1, false);
            return START_STICKY;
        } else if (!PermissionHelper.canDrawOverlays(this)) {
            String name = getString(R.string.app_name);
            Toast.makeText(this, name + ": need overlay permission.", Toast.LENGTH_SHORT).show();
            return finishService();
        } else {
            // request projection permission
            recordAfterPermission = recordAfter;
            // The projection arrives asynchronously in onProjectionReady, so recordAfterPermission
            // must be set before this call.
            MediaProjectionHolder.getInstance(this).requestProjection(this);
            startForeground(NotificationHelper.NOTIFICATION_ID, notificationHelper.buildNotification());

            return START_STICKY;
        }
    }

    private void broadcastRecordingState(boolean state) {
        Intent intent = new Intent();
        intent.setAction(RECORDING_ACTION);
        intent.putExtra(RECORDING_EXTRA, state);
        sendBroadcast(intent);
    }

    private void broadcastRecordingStopped() {
        Intent intent = new Intent();
        intent.setAction(RECORDING_STOPPED_ACTION);
        intent.putExtra(RECORDING_STOPPED_EXTRA, true);
        sendBroadcast(intent);
    }

    /**
     * Sends the started broadcast only when recordingActive is false, so a recording begun through
     * a start action does not announce itself here.
     */
    private void broadcastRecordingStarted() {
        if (!recordingActive) {
            Intent intent = new Intent();
            intent.setAction("com.belvonex.snap.recording.started.action");
            sendBroadcast(intent);
        }
    }

    /**
     * From onStartCommand both checks already hold, so this returns START_STICKY there.
     */
    private int restoreNotification() {
        if (captureSession != null)
            overlayManager.setState(1, false);
        return (!serviceStarted) ? START_NOT_STICKY : START_STICKY;
    }

    /**
     * Logs why the service ends only when no session was ever created. START_NOT_STICKY keeps the
     * system from restarting it.
     */
    private int finishService() {
        if (captureSession == null) {
            if (serviceStarted) {
                Log.e(tag, "finishService: service was finished due to denied permissions");
            } else {
                Log.e(tag, "finishService: service was finished without prior start command");
            }
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    //MediaProjection callback

    @Override
    public void onProjectionReady(MediaProjection projection) {
        // A second projection is ignored once a session exists.
        if (captureSession != null) {
            Log.e(tag, "onScreenshotPermissionGranted: tried to start the service that's already initialized");
        } else if (projection != null) {
            // create the capture session
            captureSession = new ScreenRecorder(this, projection);
            if (recordAfterPermission) {
                broadcastRecordingState(true);
                recordingActive = true;
                overlayManager.startRecording(0);
                // reset the start-after-permission flag
                recordAfterPermission = false;
            }
            overlayManager.setState(1, false);
        } else {
            Log.e(tag, "onScreenshotPermissionGranted: denied");
            finishService();
        }
    }

    //screen capturing

    public boolean takeScreenshot() {
        if (captureSession != null && captureSession.takeScreenshot()) {
            notificationHelper.updateState(NotificationHelper.NOTIFICATION_STATE_SCREENSHOT);
            showOverlay();
            return true;
        } else {
            String message = "Failed to take the screenshot. Try again or restart the service.";
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        return false;
    }

    public boolean startRecording() {
        if (captureSession != null && captureSession.startRecording()) {
            broadcastRecordingStarted();
            notificationHelper.updateState(NotificationHelper.NOTIFICATION_STATE_RECORDING);
            // recordingActive is cleared in both branches once a start attempt has been made.
            recordingActive = false;
            showOverlay();
            return true;
        } else {
            String message = "Failed to start recording. Try again or restart the service.";
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            recordingActive = false;
        }
        return false;
    }

    public boolean stopRecording() {
        // Returns false when no session exists.
        return captureSession != null && captureSession.stopRecording();
    }


    /**
     * A null fileName means the recording failed. Only a real file is scanned, but the
     * notification and overlay are reset either way.
     */
    public void onVideoRecordingFinished(String fileName) {
        Log.d(tag, "onVideoRecordingFinished: " + fileName);
        if (fileName != null) scanFile(fileName);
        else {
            String name = getString(R.string.app_name);
            Toast.makeText(this, name + ": Video recording failed.", Toast.LENGTH_SHORT).show();
        }

        notificationHelper.updateState(NotificationHelper.NOTIFICATION_STATE_IDLE);
        overlayManager.handleCaptureResult(0, fileName);
        recordingActive = false;
        hideOverlay();
    }



    public void onScreenshotFinished(String fileName) {
        Log.d(tag, "onScreenshotFinished: " + fileName);
        if (fileName != null) scanFile(fileName);
        else {
            String name = getString(R.string.app_name);
            Toast.makeText(this, name + ": Failed to take the screenshot", Toast.LENGTH_SHORT).show();
        }
        notificationHelper.updateState(NotificationHelper.NOTIFICATION_STATE_IDLE);
        overlayManager.handleCaptureResult(1, fileName);
        hideOverlay();
    }
    // media scan

    void removePendingScan(MediaScannerConnection connection) {
        pendingScans.remove(connection);
    }

    /**
     * The returned connection stays in pendingScans until its scan completes.
     */
    public void scanFile(String fileName) {
        pendingScans.add(MediaScanner.scanFile(this, fileName));
    }

    /**
     * While a start-requested recording is active, the app named is targetPackage. Otherwise it is
     * the package reported by SnapAccessibilityService. The result is null when the package is
     * null or not installed.
     */
    public String getCurrentAppName() {
        PackageManager packageManager = getPackageManager();
        ApplicationInfo applicationInfo = null;
        String packageName;
        if (recordingActive) {
            packageName = targetPackage;
        } else {
            packageName = SnapAccessibilityService.getCurrentPackage();
        }
        try {
            applicationInfo = (packageName == null) ? null : packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (String) (applicationInfo == null ? null : packageManager.getApplicationLabel(applicationInfo));

    }

    /**
     * Creates the shake detector on first use, then starts listening.
     */
    private void showOverlay() {
        if (shakeDetector == null) {
            shakeDetector = new ShakeDetector(this);
            shakeDetector.setListener(this);
        }
        shakeDetector.startListening();
    }

    private void hideOverlay() {
        if (shakeDetector != null) {
            shakeDetector.stopListening();
        }
    }

    @Override
    public void onShake() {
        // A shake stops recording only when the shake-to-stop preference is on, after a 200 ms
        // vibration.
        if (PreferenceUtils.isShakeToStop(this)) {
            Log.d(tag, "onShake: shaken!");
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(200);
            overlayManager.stopRecording();
        }
    }

    /**
     * Also stops the service when the last stop command asked to close after the summary.
     */
    public boolean isCloseAfterSummary() {
        if (closeAfterSummary) stopSelf();
        return closeAfterSummary;
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Reports true if any running service has this class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ViewService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
