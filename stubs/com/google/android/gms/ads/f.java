package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Mobile Ads' interstitial ad: every load reports "no ad" to the listener's
 * failed-to-load callback on the main thread, and showing does nothing.
 */
public class f {

    // The code the failed-to-load callback gets: no ad to serve.
    private static final int NO_FILL = 3;

    private a_2 listener;

    public f(Context context) {
    }

    /**
     * Sets the ad unit id.
     */
    public void a(String adUnitId) {
    }

    /**
     * Loads the ad: the listener set by then gets a(NO_FILL).
     */
    public void a(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(NO_FILL);
                }
            }
        });
    }

    /**
     * Sets the listener.
     */
    public void a(a_2 listener) {
        this.listener = listener;
    }

    /**
     * Shows the ad.
     */
    public void a() {
    }
}
