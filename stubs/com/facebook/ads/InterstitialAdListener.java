package com.facebook.ads;

/**
 * Stand-in for Audience Network's InterstitialAdListener: the ad listener {@link AdListener} with
 * the two further interstitial events onInterstitialDisplayed and onInterstitialDismissed.
 */
public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
