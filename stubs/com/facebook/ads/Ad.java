package com.facebook.ads;

/**
 * Stand-in for Audience Network's Ad: the ad an {@link InterstitialAdListener} or
 * {@link AdListener} callback is about.
 */
public interface Ad {
}
