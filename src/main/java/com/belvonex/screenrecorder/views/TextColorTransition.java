/*
 * Animates a TextView's text color, and optionally its text size, with values given in code or in
 * XML. It only runs for views that have a transition name in both scenes. Both capture methods
 * record just that flag. createAnimator builds a color animator on the textColor property. When
 * the sizes differ, it adds a scale animator and plays the two together. The size change is done
 * by scaling: the text is laid out at the larger size and scaled from the top-left corner. When
 * shrinking, the end size is applied unscaled at the end.
 */
package com.belvonex.screenrecorder.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvonex.screenrecorder.R;

public class TextColorTransition extends Transition {


    /**
     * All four values default to -1. Equal from and to values turn that part of the animation off.
     */
    int fromColor = -1;
    int toColor = -1;
    float fromSize = -1;
    float toSize = -1;

    /**
     * This constructor adds no targets and leaves both sizes at -1, so only the color animates.
     */
    public TextColorTransition(Context context, int fromColor, int toColor) {
        super(context, null);
        this.fromColor = fromColor;
        this.toColor = toColor;
    }

    public TextColorTransition(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Colors come from one styleable and sizes from another, each -1 when missing.
        // getDimension returns the sizes in pixels.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomColorTransition);
        fromColor = a.getColor(R.styleable.CustomColorTransition_colorFrom, -1);
        toColor = a.getColor(R.styleable.CustomColorTransition_colorTo, -1);
        a.recycle();

        a = context.obtainStyledAttributes(attrs, R.styleable.TextColorTransition);
        fromSize = a.getDimension(R.styleable.TextColorTransition_textSizeFrom, -1);
        toSize = a.getDimension(R.styleable.TextColorTransition_textSizeTo, -1);
        a.recycle();

        addTargets();
    }

    private void addTargets() {
        addTarget(TextView.class);
        addTarget(AppCompatTextView.class);
    }

    @Nullable
    @Override
    public Animator createAnimator(
            @NonNull final ViewGroup sceneRoot, @Nullable final TransitionValues startValues,
            @Nullable final TransitionValues endValues) {
        // Equal colors, including both left at -1, give no animator at all, even when the sizes
        // differ.
        if (fromColor == toColor) {
            Log.e("TextColorTransition", "create: must pass both from and to as arguments");
            return null;
        }
        if (startValues == null || endValues == null) {
            return null;
        }
        // A missing flag means captureValues skipped the view because it was not a TextView.
        Boolean sTransName = (Boolean) startValues.values.get("PROP_HAS_TRANSNAME");
        Boolean eTransName = (Boolean) endValues.values.get("PROP_HAS_TRANSNAME");
        if (sTransName == null || eTransName == null || !sTransName || !eTransName) {
            return null;
        }
        // The cast holds because the flag check above passes only for views that captureValues saw
        // as TextViews.
        final TextView textView = (TextView) endValues.view;
        ObjectAnimator colorAnim = ObjectAnimator
                .ofArgb(textView, "textColor", fromColor, toColor);
        ObjectAnimator textSizeAnim = null;
        if (fromSize != toSize) {
            // A pivot at 0,0 keeps the top-left corner fixed while the scale changes.
            textView.setPivotX(0);
            textView.setPivotY(0);
            // For example, growing from 20 to 40 gives a maximum of 40 and scales from 0.5 to 1.0
            // of a 40px layout. Shrinking from 40 to 20 scales from 1.0 to 0.5.
            final float maxSize = Math.max(fromSize, toSize);
            float toFactor = toSize / maxSize;
            float fromFactor = fromSize / maxSize;
            textSizeAnim = ObjectAnimator.ofPropertyValuesHolder(textView,
                    PropertyValuesHolder.ofFloat("scaleX", fromFactor, toFactor),
                    PropertyValuesHolder.ofFloat("scaleY", fromFactor, toFactor)
            );
            textSizeAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The text is laid out once at the larger size, so every scale factor is at
                    // most 1.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxSize);
                }
            });

            if (toSize != maxSize) {
                // Shrinking ends at the end size laid out unscaled.
                final float size = toSize;
                textSizeAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                        textView.setScaleX(1);
                        textView.setScaleY(1);
                    }
                });
            }
        }

        if (textSizeAnim == null) {
            return colorAnim;
        } else {
            AnimatorSet animatorSet = new AnimatorSet();
            // Played together, the color and size animations share one start and one duration.
            animatorSet.playTogether(colorAnim, textSizeAnim);
            return animatorSet;
        }
    }

    @Override
    public void captureStartValues(@NonNull TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    @Override
    public void captureEndValues(@NonNull TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    private void captureValues(TransitionValues transitionValues) {
        if (transitionValues.view instanceof TextView) {
            // Stores only whether a transition name is set, as a Boolean.
            transitionValues.values.put("PROP_HAS_TRANSNAME", transitionValues.view.getTransitionName() != null);
        }
    }
}
