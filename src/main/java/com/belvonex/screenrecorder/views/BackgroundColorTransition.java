/*
 * Animates the background color of toolbar views during a scene transition, from a colorFrom value
 * to a colorTo value read from XML. The constructor reads both colors and limits the targets to
 * ToolbarBackgroundView and ToolbarWithTitle instances. createAnimator then builds an ARGB
 * ObjectAnimator on the backgroundColor property of the end-scene view. No start or end values are
 * captured, so the animation ignores the colors the views currently have.
 */
package com.belvonex.screenrecorder.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import com.belvonex.screen.recorder.R;

public class BackgroundColorTransition extends Transition {

    /**
     * -1 is the default for an absent attribute and also the packed int of opaque white, so a
     * color set to white cannot be told apart from a missing one.
     */
    int fromColor = -1;
    int toColor = -1;

    public BackgroundColorTransition(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomColorTransition);
        fromColor = ta.getColor(R.styleable.CustomColorTransition_colorFrom, -1);
        toColor = ta.getColor(R.styleable.CustomColorTransition_colorTo, -1);
        ta.recycle();
        addTargets();
    }

    private void addTargets() {
        addTarget(ToolbarBackgroundView.class);
        addTarget(ToolbarWithTitle.class);
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        ObjectAnimator changeColor = null;
        // Equal colors, or a view missing from the end scene, yield null, which means this target
        // gets no animation.
        if (fromColor == toColor) {
            Log.e("TextColorTransition", "create: must pass both from and to as arguments");
        } else if (endValues != null) {
            // ofArgb interpolates each color channel separately and applies each step through the
            // view's setBackgroundColor.
            changeColor = ObjectAnimator.ofArgb(endValues.view, "backgroundColor", fromColor, toColor);
        }
        return changeColor;
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {

    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {

    }
}
