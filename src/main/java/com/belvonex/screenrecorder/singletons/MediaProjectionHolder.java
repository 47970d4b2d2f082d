/*
 * Keeps one process-wide holder that turns a stored screen-capture permission Intent into a
 * MediaProjection and passes it to one registered callback. A caller registers through
 * requestProjection. If no permission Intent is stored yet, PermissionRequestActivity is launched,
 * and it later reports its result through setPermissionData, which retries without launching
 * again. The application context, projection manager, last permission Intent and current
 * projection persist between calls. release stops the projection and drops the instance.
 */
package com.belvonex.screenrecorder.singletons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.Log;

public class MediaProjectionHolder {
    private static MediaProjectionHolder instance;

    private MediaProjectionManager mProjectionManager;
    private Intent permissionData = null;
    private Context appContext;
    private ProjectionCallback mCallback;
    private String tag = "MediaPermissionHolder";
    private MediaProjection projection;

    private MediaProjectionHolder(Context c) {
        appContext = c.getApplicationContext();
        mProjectionManager = (MediaProjectionManager) c.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    public static MediaProjectionHolder getInstance(Context c) {
        if (instance == null) {
            // The application context is stored, so the singleton never keeps an activity alive.
            instance = new MediaProjectionHolder(c.getApplicationContext());
        }
        return instance;
    }

    public static void release() {
        if (instance != null) {
            instance.stopProjection();
            // The next getInstance builds a fresh holder, so the stored permission Intent is lost
            // and the permission screen will be shown again.
            instance = null;
        }
    }

    private void stopProjection() {
        if (projection != null) {
            projection.stop();
            mCallback = null;
        }
    }

    public void requestProjection(ProjectionCallback callback) {
        this.mCallback = callback;
        // Passing true means that a missing projection launches the permission screen instead of
        // reporting null to the callback.
        sendScreenshotPermissionToCallback(true);
    }

    private void sendScreenshotPermissionToCallback(boolean resendIntent) {
        if (mCallback == null) {
            Log.e(tag, "sendScreenshotPermissionToCallback: must call requestScreenshotPermission first to setup callback object");
            return;
        } else if (projection != null) {
            projection.stop();
            projection = null;
        }

        if (permissionData != null) {
            // The stored Intent is cloned for each call, so permissionData stays untouched and can
            // build later projections.
            projection = mProjectionManager.getMediaProjection(Activity.RESULT_OK,
                    (Intent) permissionData.clone());
        }
        // Example: on the first request permissionData is null and resendIntent is true, so the
        // activity launches and the callback waits. After a denial, setPermissionData(null) passes
        // false, so the callback receives null.
        if (projection == null && resendIntent) {
            PermissionRequestActivity.launch(appContext);
        } else {
            mCallback.onProjectionReady(projection);
        }
    }

    /**
     * Package-private entry used by PermissionRequestActivity; null reports failure to the waiting
     * callback.
     */
    void setPermissionData(Intent data) {
        permissionData = data;
        sendScreenshotPermissionToCallback(false);
    }

    public interface ProjectionCallback {
        void onProjectionReady(MediaProjection projection);
    }
}
