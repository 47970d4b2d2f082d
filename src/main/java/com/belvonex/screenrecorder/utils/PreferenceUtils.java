/*
 * Reads and writes app settings in the default SharedPreferences, with one getter and setter per
 * key; each getter supplies its own default when the key is absent. Writes use apply, so the
 * in-memory values change at once and reach disk asynchronously. Besides plain flags, it combines
 * the microphone permission with the user's mic setting and keeps a counter that grows by one per
 * call.
 */
package com.belvonex.screenrecorder.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

public abstract class PreferenceUtils {

    public static boolean isAutostartEnabled(Context c) {
        // False until enabled.
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("AUTOSTART_ENABLED", false);
    }

    public static void setAutostartEnabled(Context c, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean("AUTOSTART_ENABLED", enabled).apply();
    }

    /**
     * Returns 2 when never set; the setter stores any int without a range check.
     */
    public static int getVideoQuality(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("VIDEO_QUALITY", 2);
    }

    public static void setVideoQuality(Context context, int quality) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("VIDEO_QUALITY", quality).apply();
    }

    /**
     * True only when RECORD_AUDIO is granted and the setting is on. The setting defaults to true,
     * so granting the permission alone enables mic recording.
     */
    public static boolean isMicRecordingAvailable(Context c) {
        return ContextCompat.checkSelfPermission(c, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && isMicRecordingEnabled(c);
    }

    public static boolean isMicRecordingEnabled(Context c) {
        // Defaults to true.
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("MIC_RECORDING_ENABLED", true);
    }

    public static void setMicRecordingEnabled(Context c, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean("MIC_RECORDING_ENABLED", enabled).apply();
    }

    public static boolean isSnapToScreenEdge(Context c) {
        // Defaults to true.
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("SNAP_TO_SCREEN_EDGE", true);
    }

    public static void setSnapToScreenEdge(Context c, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean("SNAP_TO_SCREEN_EDGE", enabled).apply();
    }

    public static boolean isRecordViewAutostart(Context c) {
        // Defaults to false.
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("RECORD_VIEW_AUTOSTART", false);
    }

    public static void setRecordViewAutostart(Context c, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean("RECORD_VIEW_AUTOSTART", enabled).apply();
    }

    public static boolean isShakeToStop(Context c) {
        // Defaults to true.
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("SHAKE_TO_STOP", true);
    }

    public static void setShakeToStop(Context c, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean("SHAKE_TO_STOP", enabled).apply();
    }

    public static void setFirstTime(Context c, boolean firstTime) {
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean("FIRST_TIME", firstTime).apply();
    }

    /**
     * True until false is stored; PermissionRequestActivity uses it to decide whether to show the
     * instruction dialog.
     */
    public static boolean isFirstTime(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("FIRST_TIME", true);
    }

    public static void setSmartRecording(Context c, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean("SMART_RECORDING", enabled).apply();
    }

    public static boolean isSmartRecording(Context c) {
        // Defaults to false.
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("SMART_RECORDING", false);
    }

    public enum AutoAdNetwork {ADMOB, FACEBOOK}

    public static void setAppRated(Context c, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean("APP_RATED", enabled).apply();
    }

    public static boolean isAppRated(Context c) {
        // Defaults to false.
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("APP_RATED", false);
    }

    /**
     * Example: a stored 4 becomes 5, and with no stored value the first call stores 1.
     */
    public static void incrementResumeCounter(Context c) {
        int counter = getResumeCounter(c) + 1;
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("RESUME_COUNTER", counter).apply();
    }

    public static int getResumeCounter(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt("RESUME_COUNTER", 0);
    }

}
