package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's FacebookSdk: initializing it does nothing.
 */
public class FacebookSdk {

    /**
     * Initializes the SDK.
     */
    public static void sdkInitialize(Context context) {
    }
}
