package com.facebook.appevents;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's AppEventsLogger: activating app events does nothing.
 */
public class AppEventsLogger {

    /**
     * Activates app events.
     */
    public static void activateApp(Context context) {
    }
}
