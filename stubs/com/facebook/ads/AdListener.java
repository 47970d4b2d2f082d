package com.facebook.ads;

/**
 * Stand-in for Audience Network's ad listener, as the native ad row uses it: onError when a load
 * gives no ad, onAdLoaded when the ad has loaded, onAdClicked and onLoggingImpression for the ad's
 * later events.
 */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
