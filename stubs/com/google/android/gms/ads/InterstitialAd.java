package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Mobile Ads' interstitial ad: every load reports "no ad" to the listener's
 * failed-to-load callback on the main thread, and showing does nothing.
 */
public class InterstitialAd {

    // The code the failed-to-load callback gets: no ad to serve.
    private static final int NO_FILL = 3;

    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    /**
     * Sets the ad unit id.
     */
    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Loads the ad: the listener set by then gets onAdFailedToLoad(NO_FILL).
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(NO_FILL);
                }
            }
        });
    }

    /**
     * Sets the listener.
     */
    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the ad.
     */
    public void show() {
    }
}
