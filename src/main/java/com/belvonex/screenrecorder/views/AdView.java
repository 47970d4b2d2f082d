/*
 * Inflates a native ad layout into this LinearLayout, looks up its child views and starts an ad
 * load while the view is being constructed. The view is its own AdListener. On a successful load
 * it becomes visible, fills the text, icon and media views from the NativeAd, adds an AdChoices
 * view and registers the title and call-to-action button as clickable. The nativeAd field is
 * shared between loadAd and onAdLoaded, and onAdLoaded ignores any ad other than the one held
 * there. Errors are only logged, so after a failed load the view keeps the visibility the
 * constructor left it with.
 */
package com.belvonex.screenrecorder.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.belvonex.screen.recorder.R;

import java.util.ArrayList;
import java.util.List;

public class AdView extends LinearLayout implements AdListener {

    private String logTag = "ADS VIEW";
    private ImageView iconView;
    private TextView titleView;
    private TextView socialContextView;
    private TextView bodyView;
    private MediaView mediaView;
    private Button callToActionButton;

    private NativeAd nativeAd;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Hidden until onAdLoaded makes it visible; the three-argument constructor does not make
        // this call, so a view built that way keeps its default visibility.
        setVisibility(GONE);
        init(attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Public, so a second call inflates another copy of the layout and starts a new load; the new
     * NativeAd replaces the field, and onAdLoaded then ignores the earlier ad.
     */
    public void init(AttributeSet attrs) {
        int layoutType = 0;
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.AdView);
            // A missing adType defaults to 1, so the layout is still inflated. With
            // null attrs, layoutType stays 0, nothing is inflated, and every field set by
            // findViews stays null.
            layoutType = typedArray.getInt(R.styleable.AdView_adType, 1);
            typedArray.recycle();
        }
        // Types 1 and 2 inflate the same layout; any other adType inflates nothing.
        switch (layoutType) {
            case 1:
                inflate(getContext(), R.layout.native_ad_view, this);
                break;
            case 2:
                inflate(getContext(), R.layout.native_ad_view, this);
                break;
            default:
                break;
        }

        // Runs after inflation so the IDs resolve against the children just added to this view.
        findViews();

        // The request starts during construction, before the view is attached; the result arrives
        // later through the listener methods below.
        loadAd();
    }

    private void findViews() {
        iconView = (ImageView) findViewById(R.id.native_ad_icon);
        titleView = (TextView) findViewById(R.id.native_ad_title);
        mediaView = (MediaView) findViewById(R.id.native_ad_media);
        socialContextView = (TextView) findViewById(R.id.native_ad_social_context);
        bodyView = (TextView) findViewById(R.id.native_ad_body);
        callToActionButton = (Button) findViewById(R.id.native_ad_call_to_action);
    }

    private void loadAd() {
        nativeAd = new NativeAd(getContext(), "YOUR_PLACEMENT_ID");
        // The listener is set before loadAd starts the request so that the callbacks reach this
        // view.
        nativeAd.setAdListener(this);
        nativeAd.loadAd();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Only logged: the view is not shown and no retry is made.
        Log.e(logTag, "on error: " + adError);
    }

    // Fills the views with the loaded ad and shows this view.
    @Override
    public void onAdLoaded(Ad ad) {
        // Identity check against the current field, so a callback for a replaced ad does not fill
        // the views.
        if (ad != nativeAd) {
            return;
        }
        setVisibility(VISIBLE);
        // Set the Text.
        titleView.setText(nativeAd.getAdTitle());
        socialContextView.setText(nativeAd.getAdSocialContext());
        bodyView.setText(nativeAd.getAdBody());
        callToActionButton.setText(nativeAd.getAdCallToAction());

        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), iconView);

        mediaView.setNativeAd(nativeAd);

        LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
        AdChoicesView adChoicesView = new AdChoicesView(getContext(), nativeAd, true);
        // Each successful load adds a new AdChoices view to the container; earlier ones are not
        // removed.
        adChoicesContainer.addView(adChoicesView);

        // The title and the call-to-action button are registered with the ad.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(titleView);
        clickableViews.add(callToActionButton);
        // This whole view is registered as the ad's container, and only the listed views are
        // passed as its clickable views.
        nativeAd.registerViewForInteraction(this, clickableViews);
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }
}
