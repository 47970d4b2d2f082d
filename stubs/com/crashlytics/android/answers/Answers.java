package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for Answers: custom events go to Android's log.
 */
public class Answers {

    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "Custom event: " + event.name);
    }
}
