package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad listener: onAdFailedToLoad when a load gives no ad,
 * onAdLoaded when the ad has loaded, onAdClosed when it is closed. Each does nothing unless
 * overridden.
 */
public class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
