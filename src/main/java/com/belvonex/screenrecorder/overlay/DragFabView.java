package com.belvonex.screenrecorder.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnticipateInterpolator;
import android.widget.FrameLayout;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.utils.NumberUtils;
import com.belvonex.screenrecorder.utils.PreferenceUtils;
import com.belvonex.screenrecorder.utils.overlay.OverlayView;

/**
 * Floating button overlay that the user drags around the screen. On release it snaps to the side
 * edges and keeps a padded band at the top and bottom. Its position is saved as fractions of the
 * screen bounds so it can be restored in any orientation.
 */
@SuppressLint("ViewConstructor")
public class DragFabView extends FrameLayout implements View.OnTouchListener, OverlayView {
    private static final String TAG = DragFabView.class.getSimpleName();
    private final int fabSize;
    private final OverlayManager controller;
    private FloatingActionButton fab;
    private int edgePadding;


    private int startParamX;
    private int startParamY;
    private float touchStartRawX;
    private float touchStartRawY;
    private Animator animator;
    private Rect screenBounds;
    VelocityTracker velocityTracker;

    DragFabView(OverlayManager controller) {
        super(controller.getContext());
        this.controller = controller;
        // 42dp converted to pixels; for example, density 2.0 gives 84 px. This is recomputed in
        // onConfigurationChanged because density can change.
        edgePadding = (int) (42 * getResources().getDisplayMetrics().density);
        fabSize = getResources().getDimensionPixelSize(R.dimen.drag_fab_size);
    }

    @Override
    public void onShow(boolean fadeIn) {
        // Inflation is lazy and also creates the window layout params, so it must run before
        // setPosition touches them.
        if (fab == null) inflateAndBind();
        Point position = loadSavedPosition(controller);
        setPosition(position.x, position.y);

        if (fadeIn) {
            fab.setVisibility(View.INVISIBLE);
            // The snap is posted because it reads getWidth() and fab.getWidth(), which are 0
            // before layout. The attach check skips it if the view was removed before the post
            // ran.
            this.post(new Runnable() {
                @Override
                public void run() {
                    if (isAttachedToWindow()) {
                        computeHorizontalSnap(getParamsX(), 0f, false);
                        fab.show(new FloatingActionButton.OnVisibilityChangedListener() {
                            @Override
                            public void onShown(FloatingActionButton fab) {
                                controller.onOverlayVisibilityChanged(DragFabView.this, true);
                            }
                        });
                    }
                }
            });
        } else {
            // make the fab visible instantly
            fab.show();
            fab.jumpDrawablesToCurrentState();
            computeHorizontalSnap(getParamsX(), 0f, false);
            controller.onOverlayVisibilityChanged(this, false);
        }
    }

    @Override
    public void onHide(boolean fadeOut) {
        // onShow must have run at least once, since the fab is only created there.
        if (fab == null) throw new IllegalStateException("View has never received showViewInOverlay(boolean) !!");

        if (fadeOut) {
            // hide the fab with its animation
            fab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    controller.notifyOverlayHidden(DragFabView.this, true);
                    stopAnimator();
                }
            });
        } else {
            // remove the fab instantly
            fab.setVisibility(INVISIBLE);
            controller.notifyOverlayHidden(this, false);
            stopAnimator();
        }
    }

    @Override
    public void onRelease() {
        stopAnimator();
    }

    @Override
    public int getTransitionDuration(Class<? extends OverlayView> nextViewType) {
        // Only the switch to the expanded menu gets a 150 ms handover; every other next view gets
        // none.
        return nextViewType == ExpandMenuView.class ? 150 : 0;
    }

    @Override
    public View getViewForOverlay() {
        return this;
    }

    private void stopAnimator() {
        // Only a running animator is cancelled and cleared; a finished one stays referenced.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
        }
    }

    private void inflateAndBind() {
        inflate(getContext(), R.layout.v_controlview_fab, this);
        // Layout params only exist after this call, so width and height can only be set
        // afterwards.
        controller.setupOverlayLayoutParams(this);
        getLayoutParams().width = fabSize;
        getLayoutParams().height = fabSize;
        fab = (FloatingActionButton) findViewById(R.id.fabExpand);
        fab.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                velocityTracker = VelocityTracker.obtain();

                screenBounds = controller.getScreenBounds();

                // these are the positions at the start of this touch gesture
                startParamX = Math.min(getParamsX(), screenBounds.right - fabSize);
                startParamY = Math.min(getParamsY(), screenBounds.bottom - fabSize - edgePadding);

                // these are the touch coordinates at the start of this touch gesture
                touchStartRawX = event.getRawX();
                touchStartRawY = event.getRawY();

                // Any snap still running is stopped so it does not fight the finger.
                stopAnimator();
                return true;
            case MotionEvent.ACTION_UP:
                // Raw coordinates are used because the window moves under the finger. Less than 10
                // px horizontal and 5 px vertical travel counts as a tap rather than a drag.
                if (Math.abs(touchStartRawX - event.getRawX()) < 10 && Math.abs(touchStartRawY - event.getRawY()) < 5) {
                    fab.performClick();
                    controller.setState(2, false);
                    // A tap does not snap, so its tracker is recycled here.
                    velocityTracker.recycle();
                } else {
                    snapToEdgeAndSave();
                }
                screenBounds = null;
                return true;
            case MotionEvent.ACTION_MOVE:
                // The offset is measured from the gesture start, not the previous event, so
                // integer truncation does not accumulate across moves.
                int posX = startParamX + (int) (event.getRawX() - touchStartRawX);
                int posY = startParamY + (int) (event.getRawY() - touchStartRawY);
                posX = NumberUtils.clamp(0, posX, screenBounds.right - getWidth());
                // Vertical movement is kept between edgePadding and bottom - fabSize -
                // edgePadding, the same band the snap and the saved position use.
                posY = NumberUtils.clamp(edgePadding, posY, screenBounds.bottom - fabSize - edgePadding);
                setPosition(posX, posY);
                velocityTracker.addMovement(event);
                // setPosition only changes the params; this call pushes them to the window.
                controller.updateViewLayout(this);
                return true;
        }
        return false;
    }

    private void snapToEdgeAndSave() {
        // Units of 85 ms mean the velocity is the distance covered in 85 ms, so it can be added to
        // a position directly. For example, 2000 px/s becomes 170 px.
        velocityTracker.computeCurrentVelocity(85);

        final AnimResult horizontalSnapResult = computeHorizontalSnap(getParamsX(), velocityTracker.getXVelocity(), true);
        final AnimResult verticalSnapResult = computeVerticalSnap(getParamsY(), velocityTracker.getYVelocity(), true);

        if (horizontalSnapResult.animator != null || verticalSnapResult.animator != null) {
            AnimatorSet animatorSet = new AnimatorSet();

            // Both animators write their own axis into the params, but only one of them pushes the
            // window update. This avoids two window relayouts per frame.
            if (verticalSnapResult.animator != null) {
                verticalSnapResult.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // If the view leaves the window mid-animation, the animation stops instead
                        // of updating a detached view.
                        if (isAttachedToWindow()) {
                            controller.updateViewLayout(DragFabView.this);
                        } else {
                            stopAnimator();
                        }
                    }
                });
            } else {
                horizontalSnapResult.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (isAttachedToWindow()) {
                            controller.updateViewLayout(DragFabView.this);
                        } else {
                            stopAnimator();
                        }
                    }
                });
            }

            animatorSet.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (isAttachedToWindow()) {
                        controller.updateViewLayout(DragFabView.this);
                    } else {
                        stopAnimator();
                    }
                }
            });
            // Keeping the running set here lets the next touch down, hide or release cancel it.
            animator = animatorSet;
            animatorSet.playTogether(horizontalSnapResult.animator, verticalSnapResult.animator);
            animatorSet.start();
        }

        // The snap targets are saved, not the current mid-animation position. For example, y =
        // 500, padding = 84, bottom = 1920 gives (500 - 84) / 1920 ≈ 0.217. loadSavedPosition
        // reverses this as padding + bottom * fraction.
        float anchorX = (float) horizontalSnapResult.position / screenBounds.right;
        float anchorY = (float) (verticalSnapResult.position - edgePadding) / screenBounds.bottom;

        getContext()
                .getSharedPreferences("ControlViewLocation", Context.MODE_PRIVATE)
                .edit()
                .putFloat("PrefX", anchorX)
                .putFloat("PrefY", anchorY)
                .apply();

        // A new tracker is obtained on every ACTION_DOWN.
        velocityTracker.recycle();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        edgePadding = (int) (42 * getResources().getDisplayMetrics().density);

        // update the xy positions according to the newly loaded values from SharedPreference;
        // we need to do this because the SharedPreference is where we save the position for every
        // screen oriention
        Point newPosition = loadSavedPosition(controller);
        setPosition(newPosition.x, newPosition.y);

        computeHorizontalSnap(getParamsX(), 0f, false);
        computeVerticalSnap(getParamsY(), 0f, false);
        controller.updateViewLayout(this);
    }

    /**
     * Calculates the target position of the fab on the x axis.
     *
     * @param startPos       Current x position
     * @param velocity       Current x velocity; values below 42 are treated as 0
     * @param expectingMove  If true, an animator moving the fab to the new position is created.
     *                       If false, the new position is applied directly.
     * @return new x position and animator (null if not expecting a move) in an AnimResult instance
     */
    private AnimResult computeHorizontalSnap(final int startPos, float velocity, boolean expectingMove) {
        // Speeds below 42 (pixels per 85 ms) are dropped so a slow release does not drift.
        if (Math.abs(velocity) < 42) velocity = 0;

        TimeInterpolator interpolator = new LinearOutSlowInInterpolator();
        // velocity is added here and again in the checks below, so the estimate is start + 2 *
        // velocity. For example, 300 + 2 * 100 = 500.
        int newEstPos = (int) (startPos + velocity);
        int finalPos;

        final Rect currentScreenBounds = controller.getScreenBounds();

        if (!PreferenceUtils.isSnapToScreenEdge(getContext())) {
            // With edge snapping off, the fab stays where the fling projects it, kept fully on
            // screen.
            finalPos = NumberUtils.clamp(0, (int) (newEstPos + velocity), currentScreenBounds.right - getWidth());
        } else if (newEstPos + velocity < currentScreenBounds.right / 2 - fab.getWidth() / 2) {
            finalPos = 0;
            // When the fling points away from the chosen edge, the anticipate curve's initial
            // backswing follows the fling before heading to the edge.
            if (velocity > 0) interpolator = new AnticipateInterpolator(1.5f);
        } else {
            finalPos = currentScreenBounds.right - fab.getWidth();
            if (velocity < 0) interpolator = new AnticipateInterpolator(1.5f);
        }

        ValueAnimator animator = null;

        if (expectingMove) {
            animator = ValueAnimator.ofInt(getParamsX(), finalPos);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // animate the x of the floating view
                    setPosition((int) animation.getAnimatedValue(), null);
                }
            });

            animator.setInterpolator(interpolator);
        } else {
            setPosition(finalPos, null);
        }

        return new AnimResult(finalPos, animator);
    }

    /**
     * Calculates the target position of the fab on the y axis.
     *
     * @param startPos       Current y position
     * @param velocity       Current y velocity; values below 42 are treated as 0
     * @param expectingMove  If true, an animator moving the fab to the new position is created.
     *                       If false, the new position is applied directly.
     * @return new y position and animator (null if not expecting a move) in an AnimResult instance
     */
    private AnimResult computeVerticalSnap(final int startPos, float velocity, boolean expectingMove) {
        final Rect currentScreenBounds = controller.getScreenBounds();

        if (Math.abs(velocity) < 42) velocity = 0;

        // There is no vertical edge snapping; the projected position is only clamped into the
        // padded band.
        int finalPos = NumberUtils.clamp(edgePadding, (int) (startPos + velocity), currentScreenBounds.bottom - fabSize - edgePadding);

        ValueAnimator animator = null;

        if (expectingMove) {
            animator = ValueAnimator.ofInt(getParamsY(), finalPos);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setPosition(null, (int) animation.getAnimatedValue());
                }
            });

            animator.setInterpolator(new LinearOutSlowInInterpolator());
        } else {
            setPosition(null, finalPos);
        }

        return new AnimResult(finalPos, animator);
    }

    /**
     * A null argument leaves that axis unchanged. Only the params object is modified, so callers
     * must call updateViewLayout to apply it.
     */
    private void setPosition(Integer x, Integer y) {
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) this.getLayoutParams();
        if (x != null) layoutParams.x = x;
        if (y != null) layoutParams.y = y;
    }

    private int getParamsX() {
        return ((WindowManager.LayoutParams) getLayoutParams()).x;
    }

    private int getParamsY() {
        return ((WindowManager.LayoutParams) getLayoutParams()).y;
    }

    /**
     * Returns the last saved position of the fab in the SharedPreference, converted from the
     * saved fractions to pixels in the current screen bounds. The y position is clamped between
     * the edge padding and screenHeight - edge padding - fab size.
     *
     * @param controller an instance of OverlayManager
     * @return pixel location of the fab
     */
    private static Point loadSavedPosition(OverlayManager controller) {
        SharedPreferences sp = controller.getContext().getSharedPreferences("ControlViewLocation", Context.MODE_PRIVATE);
        Rect screenBounds = controller.getScreenBounds();
        int edgePadding = (int) (controller.getContext().getResources().getDisplayMetrics().density * 42f);

        // anchorX and anchorY are saved in this class
        float anchorFracX = sp.getFloat("PrefX", 0f);
        // Without a saved position the defaults are the left edge and 20% of the height below the
        // padding.
        float anchorFracY = sp.getFloat("PrefY", 0.2f);

        // pixel value of the fraction in the current orientation
        return new Point(
                (int) (anchorFracX * screenBounds.right),
                NumberUtils.clamp(edgePadding,
                        edgePadding + (int) (screenBounds.bottom * anchorFracY),
                        screenBounds.bottom - edgePadding - controller.getContext().getResources().getDimensionPixelSize(R.dimen.drag_fab_size)));
    }

    /**
     * Computes the anchor point (percentage) in the current screen orientation
     *
     * @param controller an instance of OverlayManager
     * @return a float[] of size 4, the anchor position in the current screen orientation
     */
    static float[] computeAnchorFractions(OverlayManager controller) {
        float[] anchors = new float[4];
        float edgePadding = 42f * controller.getContext().getResources().getDisplayMetrics().density;
        int fabSize = controller.getContext().getResources().getDimensionPixelSize(R.dimen.drag_fab_size);
        Point position = loadSavedPosition(controller);

        Rect screenBounds = controller.getScreenBounds();

        // When the screen is exactly as wide as the fab, the travel range is zero and the divisor
        // below would be 0, so both fractions are fixed at 1.
        if (screenBounds.right == fabSize) {
            anchors[0] = anchors[2] = 1;
        } else {
            anchors[0] = (position.x + fabSize / 2f) / screenBounds.right;
            anchors[2] = (float) position.x / (screenBounds.right - fabSize);
        }

        if (screenBounds.bottom == fabSize) {
            anchors[1] = anchors[3] = 1;
        } else {
            anchors[1] = (position.y + fabSize / 2f) / screenBounds.bottom;
            anchors[3] = (position.y - edgePadding) / (screenBounds.bottom - 2f * edgePadding - fabSize);
        }


        return anchors;
    }

    /**
     * Snap target position together with its animator; the animator is null when the position was
     * applied directly.
     */
    private static final class AnimResult {
        final int position;
        final ValueAnimator animator;

        public AnimResult(int position, ValueAnimator animator) {
            this.position = position;
            this.animator = animator;
        }
    }
}
