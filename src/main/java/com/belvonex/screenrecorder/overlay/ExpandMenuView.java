/*
 * Shows the overlay menu of six buttons around the drag fab's saved position, switching the root
 * between one collapsed and three expanded constraint sets. onShow inflates on first use,
 * recomputes guidelines and biases from DragFabView.computeAnchorFractions, then either animates
 * from the collapsed set to the chosen expanded set on the next frame or applies it at once;
 * onHide reverses this. With animation, the transition end listeners report shown or hidden to the
 * OverlayManager, while a separate ARGB animator fades the dim background. currentSet records the
 * applied set, and button clicks start capture, open MainActivity or stop the service.
 */
package com.belvonex.screenrecorder.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArraySet;
import android.transition.ArcMotion;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.MainActivity;
import com.belvonex.screenrecorder.services.ViewService;
import com.belvonex.screenrecorder.utils.TransitionHelper;
import com.belvonex.screenrecorder.utils.overlay.OverlayView;

import java.util.Iterator;

@SuppressLint("ViewConstructor")
class ExpandMenuView extends FrameLayout implements View.OnClickListener, OverlayView {
    /**
     * Order matters: IdIterator walks this array forward when building the expand transition and
     * backward for the collapse one, so fabBack gets the shortest expand duration and the longest
     * collapse delay.
     */
    private static final int[] BUTTON_IDS = {R.id.fabBack, R.id.fabRecord, R.id.fabGallery, R.id.fabScreenshot, R.id.fabSettings, R.id.fabQuit};
    private final OverlayManager controller;
    private Transition expandTransition;
    private Transition collapseTransition;
    private ConstraintSet collapsedSet;
    /**
     * Index 0 is the middle layout, 1 the left and 2 the right, matching the index returned by
     * updateConstraintsForPosition.
     */
    private ConstraintSet[] expandedSets;
    /**
     * The set last applied to root, starting as collapsedSet after inflation; transitionTo
     * compares against it to decide whether a transition can run at all.
     */
    private ConstraintSet currentSet;
    private final int dimColor;
    private Animator colorAnimator;
    private ConstraintLayout root;

    ExpandMenuView(OverlayManager controller) {
        super(controller.getContext());
        this.controller = controller;
        dimColor = ContextCompat.getColor(getContext(), R.color.menu_expanded_dim);
    }

    @Override
    public void onShow(boolean expand) {
        // Inflation has to come first because updateConstraintsForPosition writes into currentSet
        // and expandedSets, which are null until inflateMenu runs.
        if (root == null) inflateMenu();
        final int index = updateConstraintsForPosition();
        if (expand) {
            // Snapping to the collapsed set without animation gives the expand transition its
            // start bounds; the expansion itself is posted so it runs after this call returns.
            transitionTo(collapsedSet, false);
            root.setBackgroundColor(0);
            fadeBackground(true);
            post(new Runnable() {
                @Override
                public void run() {
                    if (isAttachedToWindow()) {
                        transitionTo(expandedSets[index], true);
                    } else {
                        Log.e("ExpandMenuOverlay", "showViewInOverlay - run: expand menu is no longer attached to the window, cannot expand!");
                    }
                }
            });
        } else {
            // Without animation the visibility is reported here with false; the animated path
            // reports true from the expand transition's end listener instead.
            transitionTo(expandedSets[index], false);
            controller.onOverlayVisibilityChanged(this, false);
        }
    }

    @Override
    public void onHide(boolean collapse) {
        // When animated, the hidden notification comes from the collapse transition's end
        // listener; otherwise the background is cleared, any fade is cancelled and the controller
        // is told at once.
        if (collapse) {
            fadeBackground(false);
            transitionTo(collapsedSet, true);
        } else {
            root.setBackgroundColor(0);
            transitionTo(collapsedSet, false);
            cancelColorAnimator();
            controller.notifyOverlayHidden(this, false);
        }
    }

    private void transitionTo(final ConstraintSet set, boolean animate) {
        // Re-applying the current set never starts a transition, which lets callers push updated
        // guideline values without animation.
        if (currentSet == set) {
            set.applyTo(root);
        } else {
            if (animate) {
                // beginDelayedTransition captures the current bounds, so it must come before
                // set.applyTo(root).
                if (set == collapsedSet) {
                    TransitionManager.beginDelayedTransition(root, collapseTransition);
                } else {
                    TransitionManager.beginDelayedTransition(root, expandTransition);
                }
            }

            // currentSet is updated before applyTo, so a second call with the same set takes the
            // re-apply branch.
            currentSet = set;
            set.applyTo(root);
        }
    }

    @Override
    public void onRelease() {
        cancelColorAnimator();
    }

    @Override
    public int getTransitionDuration(Class<? extends OverlayView> nextViewType) {
        return nextViewType == DragFabView.class ? 300 : 0;
    }

    @Override
    public View getViewForOverlay() {
        return this;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After a configuration change the window layout is refreshed, the guides are recomputed
        // for the new bounds, and the current set is re-applied with them.
        controller.updateOverlayLayout(this, isAttachedToWindow());
        updateConstraintsForPosition();
        transitionTo(currentSet, false);
    }

    private void inflateMenu() {
        // The window layout is prepared with false before the collapsed layout is inflated into
        // this frame.
        controller.updateOverlayLayout(this, false);
        inflate(getContext(), R.layout.v_control_view_collapsed, this);

        root = (ConstraintLayout) findViewById(R.id.fabsRoot);
        root.setOnClickListener(this);
        for (int id : BUTTON_IDS) findViewById(id).setOnClickListener(this);

        expandedSets = new ConstraintSet[3];
        expandedSets[0] = new ConstraintSet();
        // These clones only read constraints from the expanded layouts; they are applied onto the
        // views inflated from the collapsed layout, so the ids must match.
        expandedSets[0].clone(getContext(), R.layout.v_control_view_expanded_middle);
        expandedSets[1] = new ConstraintSet();
        expandedSets[1].clone(getContext(), R.layout.v_control_view_expanded_left);
        expandedSets[2] = new ConstraintSet();
        expandedSets[2].clone(getContext(), R.layout.v_control_view_expanded_right);

        collapsedSet = new ConstraintSet();
        // Cloned from the inflated root, so it holds the collapsed layout's constraints before any
        // guideline change.
        collapsedSet.clone(root);

        currentSet = collapsedSet;
        expandTransition = createTransition(true);
        collapseTransition = createTransition(false);

        expandTransition.addListener(new TransitionHelper.TransitionAdapter() {
            @Override
            public void onTransitionEnd(Transition transition) {
                controller.onOverlayVisibilityChanged(ExpandMenuView.this, true);
            }
        });

        collapseTransition.addListener(new TransitionHelper.TransitionAdapter() {
            @Override
            public void onTransitionEnd(Transition transition) {
                controller.notifyOverlayHidden(ExpandMenuView.this, true);
            }
        });
    }

    /**
     * Fractions 0 and 1 place both guidelines at the fab's centre; fraction 2 is the fab's x
     * within the free width and picks the layout: 0.1 gives left (1), 0.9 gives right (2), 0.5
     * keeps middle (0). Fraction 3 becomes the record button's vertical bias.
     */
    int updateConstraintsForPosition() {
        final float[] fractions = DragFabView.computeAnchorFractions(controller);
        int index = 0;
        if (fractions[2] < 0.2f) {
            index = 1;
        } else if (fractions[2] > 0.8f) {
            index = 2;
        }

        // The ArraySet keeps one entry when currentSet is already the chosen expanded set, and
        // updating currentSet too means a later re-apply or collapse starts from the new position.
        ArraySet<ConstraintSet> setsToUpdate = new ArraySet<>();
        setsToUpdate.add(currentSet);
        setsToUpdate.add(expandedSets[index]);

        for (ConstraintSet set : setsToUpdate) {
            set.setGuidelinePercent(R.id.guideVertical, fractions[0]);
            set.setGuidelinePercent(R.id.guideHorizontal, fractions[1]);
            set.setVerticalBias(R.id.fabRecord, fractions[3]);
            // Only the middle and collapsed sets get the horizontal bias for fabGallery and
            // fabBack; the left and right sets keep the biases from their layouts.
            if (set == expandedSets[0] || set == collapsedSet) {
                set.setHorizontalBias(R.id.fabGallery, fractions[2]);
                set.setHorizontalBias(R.id.fabBack, fractions[2]);
            }
        }

        return index;
    }

    private void fadeBackground(boolean in) {
        // A running fade is ended rather than cancelled so the background reaches its final colour
        // before the new fade starts from its fixed start colour.
        if (colorAnimator != null && colorAnimator.isRunning()) colorAnimator.end();

        int color0, color1;
        if (in) {
            color0 = 0;
            color1 = dimColor;
        } else {
            color0 = dimColor;
            color1 = 0;
        }

        // ofArgb interpolates each colour channel separately, going through the root's
        // setBackgroundColor.
        colorAnimator = ObjectAnimator.ofArgb(root, "backgroundColor", color0, color1);
        colorAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                colorAnimator = null;
            }
        });

        colorAnimator.setDuration(350);
        colorAnimator.setInterpolator(new AccelerateInterpolator());
        colorAnimator.start();
    }

    /**
     * Returns the record button's rectangle in this view's coordinates from its laid-out position
     * and measured size, so it is only meaningful after a layout pass.
     */
    public Rect getFabBounds() {
        View fabRecord = findViewById(R.id.fabRecord);

        float y = fabRecord.getY();
        float x = fabRecord.getX();
        float width = fabRecord.getMeasuredWidth();
        float height = fabRecord.getMeasuredHeight();

        Rect rect = new Rect();
        rect.top = (int) y;
        rect.bottom = (int) (y + height);
        rect.left = (int) x;
        rect.right = (int) (x + width);

        return rect;
    }

    private void cancelColorAnimator() {
        if (colorAnimator != null && colorAnimator.isRunning()) {
            colorAnimator.cancel();
            colorAnimator = null;
        }
    }

    private Transition createTransition(boolean expand) {
        ArcMotion arcMotion = new ArcMotion();
        arcMotion.setMaximumAngle(75);
        arcMotion.setMinimumVerticalAngle(55);
        arcMotion.setMinimumHorizontalAngle(55);

        // Expanding gives each button 75 ms more than the last: fabBack 195 ms up to fabQuit 570
        // ms. Collapsing keeps default durations and delays each button 30 ms more: fabQuit 30 ms
        // up to fabBack 180 ms.
        int duration = expand ? 120 : 0;
        Iterator<Integer> idIterator = new IdIterator(expand);
        BaseInterpolator interpolator;
        TransitionSet set;
        ChangeBounds bounds;

        if (expand) interpolator = new OvershootInterpolator();
        else interpolator = new AnticipateInterpolator();

        set = new TransitionSet();

        // expanding staggers the durations, collapsing staggers the start delays
        while (idIterator.hasNext()) {
            int id = idIterator.next();

            bounds = new ChangeBounds();
            bounds.addTarget(id);
            bounds.setPathMotion(arcMotion);
            if (expand) {
                duration += 75;
                bounds.setDuration(duration);
            } else {
                duration += 30;
                bounds.setStartDelay(duration);
            }

            bounds.setInterpolator(interpolator);
            set.addTransition(bounds);
        }

        // All bounds transitions start together; the staggering comes only from the per-button
        // durations and delays set above.
        set.setOrdering(TransitionSet.ORDERING_TOGETHER);

        return set;
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.fabGallery:
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                // non-activity context; the menu then moves to state 1.
                intent = new Intent(getContext(), MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setAction("com.belvonex.snapchatrecord.VIEW_GALLERY");
                getContext().startActivity(intent);
                controller.setState(1, false);
                break;
            case R.id.fabScreenshot:
                controller.startRecording(1);
                break;
            case R.id.fabRecord:
                controller.startRecording(0);
                break;
            case R.id.fabQuit:
                ViewService.startWithAction(getContext(), "stop.service.action");
                break;
            case R.id.fabSettings:
                intent = new Intent(getContext(), MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setAction("com.belvonex.snapchatrecord.VIEW_SETTINGS");
                getContext().startActivity(intent);
                controller.setState(1, false);
                break;
            default:
                // Reached by clicks on the root background and on fabBack, which both leave the
                // menu through state 1.
                if (isAttachedToWindow()) controller.setState(1, false);
        }
    }

    /**
     * Yields BUTTON_IDS from the first or the last element; next() does no bounds check, so
     * hasNext() must be called before each step.
     */
    private static class IdIterator implements Iterator<Integer> {
        final int step;
        int index;

        private IdIterator(boolean ascending) {
            this.step = ascending ? +1 : -1;
            index = ascending ? 0 : BUTTON_IDS.length - 1;
        }

        @Override
        public boolean hasNext() {
            if (step > 0) return index < BUTTON_IDS.length;
            else return index >= 0;
        }

        @Override
        public Integer next() {
            int result = BUTTON_IDS[index];
            index += step;
            return result;
        }
    }
}
