package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad listener: a(errorCode) when a load gives no ad, b() when the
 * ad has loaded, c() when it is closed. Each does nothing unless overridden.
 */
public class a_2 {

    public void a(int errorCode) {
    }

    public void b() {
    }

    public void c() {
    }
}
