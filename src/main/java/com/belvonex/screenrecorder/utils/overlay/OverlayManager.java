/*
 * Shows one current overlay view through the window manager and swaps views as an integer state
 * changes, with subclasses mapping states to views. A swap makes the new view current, asks the
 * old view to hide, and attaches the new view when either the old view calls notifyOverlayHidden
 * or a delayed runnable fires, whichever comes first. A pending flag makes that attachment happen
 * once per swap, and a cleanup runnable detaches old views still pending after 1500 ms. State -10,
 * set by release, marks the manager as released, and afterwards release and most setState calls
 * throw.
 */
package com.belvonex.screenrecorder.utils.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.Set;

public abstract class OverlayManager<CONTEXT_TYPE extends Context> {

    private final WindowManager windowManager;
    private final Handler handler;

    /**
     * 0 and -10 are the only states the base class maps, and both map to no view.
     */
    private int state = 0;
    private OverlayView currentView = null;
    /**
     * True from a swap until restoreCurrent has attached the new view, so that attachment runs
     * only once even though several paths call restoreCurrent.
     */
    private boolean pending = false;
    /**
     * Old views that were asked to hide but have not yet been detached.
     */
    private Set<OverlayView> pendingRemoval = null;

    protected final CONTEXT_TYPE context;

    /**
     * Fallback for release: destroys all views 1500 ms after release even if the hide never
     * completes.
     */
    private Runnable releaseRunnable = new Runnable() {
        @Override
        public void run() {
            destroyAll();
        }
    };

    /**
     * Attaches the new view once the old view's transition duration has passed, without waiting
     * for its hide callback.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            restoreCurrent(true);
        }
    };

    /**
     * Detaches any old views still pending 1500 ms after a swap.
     */
    private Runnable cleanupRunnable = new Runnable() {
        @Override
        public void run() {
            clearPending();
        }
    };

    public OverlayManager(CONTEXT_TYPE context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.pendingRemoval = new ArraySet<>();
        // Bound to the looper of the constructing thread, so the manager must be created on a
        // thread with a looper, and its runnables run there.
        handler = new Handler();
    }

    /**
     * A call that is not immediate does nothing when the state is unchanged, and when the current
     * view can hide it only records the new state and keeps the same view; otherwise it swaps with
     * animation. An immediate call always swaps, without animation.
     */
    public final void setState(int state, boolean immediate) {
        if(!immediate && this.state == state)
            return;

        // The release check comes after the early return, so repeating the current state on a
        // released manager is ignored without an exception.
        checkNotReleased();
        this.state = state;
        if(immediate || !canHide(currentView))
            show(viewForState(state), !immediate);
    }

    /**
     * Returning false makes every state change swap views. A subclass returns true for views that
     * should be kept when the state changes.
     */
    protected boolean canHide(OverlayView view) {
        return false;
    }

    protected final boolean canHideCurrent() {
        return canHide(currentView);
    }

    /**
     * Subclasses override this to map their own states to views and fall back here for 0 and -10.
     * Any other unmapped state throws.
     */
    protected OverlayView viewForState(int state) {
        switch(state) {
            case 0:
            case -10:
                return null;
            default:
                throw new IllegalArgumentException("OverlayManager cannot assume state " + state);
        }
    }

    public final void show(OverlayView view, boolean animate) {
        // Finishes any interrupted swap first: old views still pending are detached, and the
        // pending view is attached without animation.
        clearPending();
        if(currentView == view) {
            Log.w("OverlayManager", "show: showing view that is already shown! Skipping animations");
            animate = false;
        }
        OverlayView oldView = currentView;
        currentView = view;
        pending = true;
        if(state == -10 && view != null)
            Log.e("OverlayManager", "show: overlay is already releasing, should be called with null");
        // With no old view nothing needs to hide, so the new view is attached at once through
        // notifyOverlayHidden(null).
        if(oldView != null) {
            int transitionDuration = 1500;
            // Falls back to 1500 ms when there is no next view or the old view reports less than 1
            // ms. A duration of 300 attaches the new view after 300 ms, while 0 waits the full
            // 1500 ms.
            if(currentView != null) {
                transitionDuration = oldView.getTransitionDuration(currentView.getClass());
                if(transitionDuration < 1)
                    transitionDuration = 1500;
            }
            handler.postDelayed(hideRunnable, transitionDuration);
            handler.postDelayed(cleanupRunnable, 1500);
            // The old view stays in the set until notifyOverlayHidden or the cleanup detaches it.
            pendingRemoval.add(oldView);
            oldView.onHide(animate);
        }
        else notifyOverlayHidden(null, animate);
    }

    public void onOverlayVisibilityChanged(OverlayView newView, boolean animate) {}

    /**
     * A view calls this when its hide ends. The view is detached and dropped from the pending set,
     * then the current view is attached if that has not happened yet.
     */
    public void notifyOverlayHidden(OverlayView view, boolean animate) {
        if(view == currentView)
            Log.e("OverlayManager", "onViewHidden: current view was hidden? Should be replaced by null instead.");
        if(view != null) {
            try {
                pendingRemoval.remove(view);
                windowManager.removeView(view.getViewForOverlay());
            }
            catch(IllegalArgumentException e) {
                Log.e("OverlayManager", "onViewHidden: cannot detach the view");
            }
        }
        restoreCurrent(animate);
    }

    /**
     * Rebuilds the view for the current state. If viewForState returns the same instance, show
     * skips the animation.
     */
    public void refresh(boolean animate) {
        show(viewForState(state), animate);
    }

    private void restoreCurrent(boolean animate) {
        if (pending) {
            // Removing the hide runnable stops the timer from running this a second time. In state
            // -10 there is no next view, so everything is destroyed instead.
            handler.removeCallbacks(hideRunnable);
            pending = false;
            if(state == -10)
                destroyAll();
            else if (currentView != null) {
                currentView.onShow(animate);
                View view = (View) currentView;
                windowManager.addView(view, view.getLayoutParams());
            }
        }
    }

    /**
     * Marks the state as released before hiding, so the hide path ends in destroyAll. The release
     * runnable destroys all views after 1500 ms if that path never completes.
     */
    public void release() {
        checkNotReleased();
        state = -10;
        if(currentView != null) {
            handler.postDelayed(releaseRunnable, 1500);
            show(null, true);
        }
        else {
            Log.e("OverlayManager", "release: no view to destroy, releasing instantly");
            destroyAll();
        }
    }

    private void destroyAll() {
        handler.removeCallbacks(releaseRunnable);
        handler.removeCallbacks(hideRunnable);
        // The views are removed below, so the pending cleanup must not remove them again.
        handler.removeCallbacks(cleanupRunnable);
        // Each view returned by the subclass gets onRelease. removeView throws for views that are
        // not attached, and that is ignored.
        for(OverlayView view : getOverlayViews()) {
            view.onRelease();
            try {
                windowManager.removeView(view.getViewForOverlay());
            }
            catch(IllegalArgumentException ignored) {}
        }
    }

    public abstract OverlayView[] getOverlayViews();

    protected void checkNotReleased() {
        if(state == -10)
            throw new IllegalStateException("OverlayManager was already released, create a new instance to use.");
    }

    public Rect getScreenBounds() {
        Rect rect = new Rect();
        windowManager.getDefaultDisplay().getRectSize(rect);
        return rect;
    }

    /**
     * Wrap-content, anchored top-left and not focusable, so key input keeps going to the windows
     * behind the overlay.
     */
    public void setupOverlayLayoutParams(View view) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.START | Gravity.TOP;
        view.setLayoutParams(params);
    }

    /**
     * Replaces the params with full-screen ones placed at the display origin. They reach the
     * window manager at once only when animating the current view; otherwise they apply when
     * restoreCurrent next attaches the view.
     */
    public void updateOverlayLayout(View view, boolean animate) {
        Rect screenRect = getScreenBounds();
        view.setLayoutParams(new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                screenRect.left, screenRect.top,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT));
        if(animate && view == currentView)
            updateViewLayout(view);
    }

    public CONTEXT_TYPE getContext() {
        return context;
    }

    public int getState() {
        return state;
    }

    /**
     * Views already handled by notifyOverlayHidden were taken out of the set, so each view is
     * removed from the window manager only once.
     */
    private void clearPending() {
        handler.removeCallbacks(cleanupRunnable);
        for(OverlayView view : pendingRemoval)
            windowManager.removeView(view.getViewForOverlay());
        pendingRemoval.clear();
        // Also completes the pending attachment without animation, since the old views are already
        // gone.
        restoreCurrent(false);
    }

    /**
     * The view must already be attached, since the window manager only updates views it holds.
     */
    public void updateViewLayout(View view) {
        windowManager.updateViewLayout(view, view.getLayoutParams());
    }

}
