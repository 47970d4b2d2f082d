package com.facebook.ads;

/**
 * Stand-in for Audience Network's InterstitialAdListener: the ad listener {@link d} with the two
 * further interstitial events d and e.
 */
public interface InterstitialAdListener extends d {
    void d(Ad ad);

    void e(Ad ad);
}
