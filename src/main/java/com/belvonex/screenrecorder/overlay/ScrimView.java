/*
 * A tinted translucent overlay view that stops recording when tapped. onShow gives it overlay
 * layout params sized 0 by 0 and reports visibility immediately, and onHide reports hidden
 * immediately, so neither has an animation.
 */
package com.belvonex.screenrecorder.overlay;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;

import com.belvonex.screenrecorder.utils.overlay.OverlayView;

@SuppressLint("ViewConstructor")
class ScrimView extends View implements View.OnClickListener, OverlayView {
    private final OverlayManager controller;

    ScrimView(OverlayManager controller) {
        super(controller.getContext());

        setBackgroundColor(Color.argb(50, 100, 100, 255));
        this.controller = controller;
        setOnClickListener(this);
    }

    @Override
    public void onShow(boolean fadeIn) {
        controller.setupOverlayLayoutParams(this);
        // The width and height are set to zero after the controller sets up the params.
        getLayoutParams().width = 0;
        getLayoutParams().height = 0;

        controller.onOverlayVisibilityChanged(this, fadeIn);
    }

    @Override
    public void onHide(boolean fadeOut) {
        controller.notifyOverlayHidden(this, fadeOut);
    }

    @Override
    public void onRelease() {
        // no-op
    }

    @Override
    public int getTransitionDuration(Class<? extends OverlayView> nextViewType) {
        return 0;
    }

    @Override
    public View getViewForOverlay() {
        return this;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
        // Any click on this view goes straight to stopRecording on the controller.
        controller.stopRecording();
    }
}
