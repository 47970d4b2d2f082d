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

    private AdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the ad: the listener set by then gets onError.
     */
    public void loadAd() {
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
    public String getAdTitle() {
        return null;
    }

    /**
     * The body text.
     */
    public String getAdBody() {
        return null;
    }

    /**
     * The call-to-action text.
     */
    public String getAdCallToAction() {
        return null;
    }

    /**
     * The social context text.
     */
    public String getAdSocialContext() {
        return null;
    }

    /**
     * The icon.
     */
    public Image getAdIcon() {
        return null;
    }

    /**
     * Shows the image in the view.
     */
    public static void downloadAndDisplayImage(Image image, ImageView view) {
    }

    /**
     * Registers the views that open the ad when clicked.
     */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }
}
