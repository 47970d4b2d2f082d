package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/**
 * Stand-in for Audience Network's NativeAd: every load reports "no ad" through the listener on the
 * main thread, so the ad never has a title, texts or icon, and showing them does nothing.
 */
public class NativeAd implements Ad {

    /**
     * Stand-in for the ad's icon image.
     */
    public static class Image {
    }

    private d listener;

    public NativeAd(Context context, String placementId) {
    }

    public void a(d listener) {
        this.listener = listener;
    }

    /**
     * Loads the ad: the listener set by then gets onError.
     */
    public void b() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(NativeAd.this, new AdError("No fill"));
                }
            }
        });
    }

    /**
     * The title.
     */
    public String f() {
        return null;
    }

    /**
     * The body text.
     */
    public String g() {
        return null;
    }

    /**
     * The call-to-action text.
     */
    public String h() {
        return null;
    }

    /**
     * The social context text.
     */
    public String i() {
        return null;
    }

    /**
     * The icon.
     */
    public Image d() {
        return null;
    }

    /**
     * Shows the image in the view.
     */
    public static void a(Image image, ImageView view) {
    }

    /**
     * Registers the views that open the ad when clicked.
     */
    public void a(View view, List<View> clickableViews) {
    }
}
