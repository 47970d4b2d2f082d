package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics: messages and caught exceptions go to Android's log.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Caught exception", throwable);
    }
}
