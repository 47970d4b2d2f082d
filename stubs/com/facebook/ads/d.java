package com.facebook.ads;

/**
 * Stand-in for Audience Network's ad listener, as the native ad row uses it: onError when a load
 * gives no ad, a(ad) when the ad has loaded, b and c for the ad's later events.
 */
public interface d {
    void onError(Ad ad, AdError adError);

    void a(Ad ad);

    void b(Ad ad);

    void c(Ad ad);
}
