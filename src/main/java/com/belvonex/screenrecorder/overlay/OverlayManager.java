/*
 * Owns the app's four overlay views and picks which one to show, starting screen captures and
 * routing their results. A capture request shows the record overlay, then queues the actual start
 * on that view, calling the service held in the inherited context field. The capture result either
 * opens the summary overlay with the saved path or refreshes the overlays. During the first run,
 * it also sends local broadcasts with on-screen rectangles and events so a tutorial can follow
 * along.
 */
package com.belvonex.screenrecorder.overlay;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;

import com.belvonex.screenrecorder.services.ViewService;
import com.belvonex.screenrecorder.utils.PreferenceUtils;
import com.belvonex.screenrecorder.utils.overlay.OverlayView;

/**
 * The OverlayManager manages all overlay views of the app.
 */
public class OverlayManager extends com.belvonex.screenrecorder.utils.overlay.OverlayManager<ViewService> {

    /**
     * The slot order is fixed by the constructor: bubble, control, record, summary.
     * getOverlayViews returns this same array object, not a copy.
     */
    private final OverlayView[] overlays = new OverlayView[4];

    private final DragFabView bubbleOverlay;
    private final ExpandMenuView controlOverlay;
    private final ScrimView recordOverlay;
    private final VideoSummaryView summaryOverlay;

    public OverlayManager(ViewService viewService) {
        super(viewService);
        overlays[0] = bubbleOverlay = new DragFabView(this);
        overlays[1] = controlOverlay = new ExpandMenuView(this);
        overlays[2] = recordOverlay = new ScrimView(this);
        overlays[3] = summaryOverlay = new VideoSummaryView(this);
    }

    @Override
    public OverlayView[] getOverlayViews() {
        return overlays;
    }

    @Override
    protected OverlayView viewForState(int state) {
        // State 1 maps to the bubble and state 2 to the control menu; any other state is resolved
        // by the superclass.
        switch (state) {
            case 1: {
                return bubbleOverlay;
            }
            case 2: {
                return controlOverlay;
            }
        }
        return super.viewForState(state);
    }

    @Override
    protected boolean canHide(OverlayView overlay) {
        // Only the record and summary overlays can hide; the bubble and control menu
        // never do.
        return overlay == recordOverlay || overlay == summaryOverlay;
    }

    @Override
    public void onOverlayVisibilityChanged(OverlayView overlay, boolean showAnimation) {
        super.onOverlayVisibilityChanged(overlay, showAnimation);
        // First run only: each time the bubble's visibility changes, its window rectangle is
        // broadcast for the tutorial.
        if (PreferenceUtils.isFirstTime(getContext()) && overlay == bubbleOverlay) {
            Intent intent = new Intent("media.permission.closed.action");
            intent.putExtra("rect.extra", getBubbleBounds());
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
        if (PreferenceUtils.isFirstTime(getContext()) && overlay == controlOverlay) {
            Intent intent = new Intent("tutorial.control.expanded.action");
            intent.putExtra("rect.extra", controlOverlay.getFabBounds());
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    /**
     * Builds screen bounds from the window layout params. For example, x=40, y=300, width=120 and
     * height=120 give left 40, top 300, right 160, bottom 420.
     */
    private Rect getBubbleBounds() {
        Rect dest = new Rect();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubbleOverlay.getLayoutParams();

        dest.top = params.y;
        dest.bottom = params.y + params.height;
        dest.left = params.x;
        dest.right = params.x + params.width;
        return dest;
    }

    /**
     * Starts a capture; type 0 records a video, type 1 takes a screenshot.
     */
    public boolean startRecording(final int type) {
        // -10 is the state this class treats as released; no capture is started in that state.
        if (getState() == -10) {
            Log.e("OverlayManager", "startRecording: overlay is released, how did the user press start?");
            return false;
        }
        // canHideCurrent is true when the record or summary overlay is current, which means a
        // capture or its summary is already on screen.
        if (canHideCurrent()) {
            Log.w("OverlayManager", "startRecording: recordOverlay is already mCurrentView, skipping restart");
            return false;
        }

        show(recordOverlay, false);

        // Only a video capture moves the manager to state 1; a screenshot leaves the state
        // unchanged.
        if (type == 0) {
            setState(1, false);
            // The first-run tutorial opens TempStopDialog once the tutorial recording starts.
            if (PreferenceUtils.isFirstTime(getContext())) {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("start.recording.action"));
            }
        }
        // defer the capture to the record overlay's message queue
        recordOverlay.post(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case 0:
                        if (!context.startRecording()) {
                            Log.e("OverlayManager", "startRecording - run: failed to start recording");
                            // A failed start is reported as a result with a null path, so the
                            // overlays go through the same refresh path as an empty result.
                            handleCaptureResult(0, null);
                        }
                        break;
                    case 1:
                        if (!context.takeScreenshot()) {
                            Log.e("OverlayManager", "startRecording - run: failed to take screenshot");
                            handleCaptureResult(1, null);
                        }
                        break;
                    default:
                        // Because this runs inside the posted task, an unknown type throws only
                        // after the record overlay was shown and true was returned.
                        throw new IllegalArgumentException("Invalid recording type: " + type);
                }
            }
        });
        return true;
    }

    public boolean stopRecording() {
        checkNotReleased();
        return context.stopRecording();
    }

    public void handleCaptureResult(int type, String extraFilePath) {
        // A screenshot result only refreshes without animation; the path is ignored.
        if (type == 1) {
            refresh(false);
            return;
        }else {
            // check first time for the tutorial
            if (PreferenceUtils.isFirstTime(getContext())) {
                refreshAndScan();
                PreferenceUtils.setRecordViewAutostart(getContext(),true);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("tutorial.stop.action"));
            } else {
                // Show the summary screen if we have something to summarize.
                if (extraFilePath != null) {
                    summaryOverlay.setVideoPath(extraFilePath);
                    show(summaryOverlay, true);
                } else {
                    refreshAndScan();
                }
            }
        }
    }


    /**
     * With no arguments, the method only refreshes and scans nothing. When isCloseAfterSummary is
     * true, neither the refresh nor the scan happens.
     */
    void refreshAndScan(String... paths) {
        if (!context.isCloseAfterSummary()) {
            refresh(true);

            // add each file to the media store
            for (String path : paths) {
                context.scanFile(path);
            }
        }
    }
}
