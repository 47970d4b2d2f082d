/*
 * A view that OverlayManager can show, hide with animation, time its swap to another view type,
 * and release.
 */
package com.belvonex.screenrecorder.utils.overlay;

import android.view.View;

public interface OverlayView {

    int getTransitionDuration(Class<? extends OverlayView> transitionTo);

    void onRelease();
    void onShow(boolean animate);
    void onHide(boolean animate);

    View getViewForOverlay();

}
