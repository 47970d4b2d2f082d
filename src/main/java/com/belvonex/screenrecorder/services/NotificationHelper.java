/*
 * Owns the foreground notification of ViewService and swaps its custom layout as capture starts
 * and ends. The constructor builds two RemoteViews. The idle one has buttons that send actions
 * back to ViewService or open MainActivity. The recording one has a single stop button. One shared
 * builder starts on the idle view. buildNotification supplies the first notification for
 * startForeground, and updateState re-posts under the same id so the shown notification is
 * replaced.
 */
package com.belvonex.screenrecorder.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.MainActivity;

/**
 * Builds a foreground notification for the service with action buttons.
 */
class NotificationHelper {
    /**
     * The only values updateState accepts; any other value throws IllegalArgumentException.
     */
    static final int NOTIFICATION_STATE_IDLE = 0;
    static final int NOTIFICATION_STATE_RECORDING = 1;
    static final int NOTIFICATION_STATE_SCREENSHOT = 2;

    /**
     * ViewService passes this same id to startForeground, so notify with it replaces the
     * foreground notification instead of adding a second one.
     */
    static final int NOTIFICATION_ID = 226;

    final private Notification.Builder builder;
    final private NotificationManager notificationManager;
    final private RemoteViews idleRemoteViews;
    final private RemoteViews recordingRemoteViews;

    NotificationHelper(ViewService service) {
        idleRemoteViews = new RemoteViews(service.getPackageName(), R.layout.notification_idle);
        idleRemoteViews.setOnClickPendingIntent(R.id.notification_button_recording,
                createServicePendingIntent(service, "noti.start.recording.action"));
        idleRemoteViews.setOnClickPendingIntent(R.id.notification_button_screenshot,
                createServicePendingIntent(service, "noti.screenshot.action"));
        idleRemoteViews.setOnClickPendingIntent(R.id.notification_button_gallery,
                createGalleryPendingIntent(service));
        idleRemoteViews.setOnClickPendingIntent(R.id.notification_button_settings,
                createSettingsPendingIntent(service));

        // The close button sends stop.service.action, which ViewService handles by broadcasting
        // that recording is off and stopping itself.
        idleRemoteViews.setOnClickPendingIntent(R.id.notification_button_close,
                createServicePendingIntent(service, "stop.service.action"));
        recordingRemoteViews = new RemoteViews(service.getPackageName(), R.layout.notification_recording);
        // The stop button's intent carries a true extra, so ViewService also broadcasts the
        // recording-stopped event.
        recordingRemoteViews.setOnClickPendingIntent(R.id.notification_button_stop,
                createStopPendingIntent(service));

        // The builder is kept and changed in place by updateState.
        builder = new Notification.Builder(service)
                .setSmallIcon(R.drawable.ic_video_camera)
                .setContent(idleRemoteViews);

        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public Notification buildNotification() {
        return builder.build();
    }

    /**
     * For example, state 1 shows the recording layout with the record icon. State 2 shows the same
     * layout with the camera icon. State 0 brings back the idle layout and the video icon.
     */
    public void updateState(int state) {
        switch (state) {
            case NOTIFICATION_STATE_IDLE:
                builder.setContent(idleRemoteViews);
                builder.setSmallIcon(R.drawable.ic_video_camera);
                break;
            case NOTIFICATION_STATE_RECORDING:
                builder.setContent(recordingRemoteViews);
                builder.setSmallIcon(R.drawable.ic_fiber_manual_record);
                break;
            case NOTIFICATION_STATE_SCREENSHOT:
                builder.setContent(recordingRemoteViews);
                builder.setSmallIcon(R.drawable.ic_camera_screen);
                break;
            default:
                throw new IllegalArgumentException("Invalid notification state");
        }
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }


    private PendingIntent createServicePendingIntent(Context context, String action) {
        final Intent intent = new Intent(context, ViewService.class);
        intent.setAction(action);
        // Request code and flags are 0 for every service action. The intents still stay distinct
        // PendingIntents because their actions differ and the action counts in Intent equality.
        return PendingIntent.getService(context, 0, intent, 0);
    }

    private PendingIntent createStopPendingIntent(Context context) {
        final Intent intent = new Intent(context, ViewService.class);
        intent.setAction("noti.stop.recording.action");
        intent.putExtra("noti.stop.recording.extra", true);
        // FLAG_UPDATE_CURRENT writes the boolean extra into any existing matching PendingIntent,
        // because extras do not count when intents are compared.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createGalleryPendingIntent(Context context) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.belvonex.snapchatrecord.VIEW_GALLERY");
        // FLAG_CANCEL_CURRENT drops any existing matching PendingIntent and creates a new one.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent createSettingsPendingIntent(Context context) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.belvonex.snapchatrecord.VIEW_SETTINGS");
        return PendingIntent.getActivity(context, 0, intent, 0);
    }
}
