/*
 * Builds an int ValueAnimator that expands or collapses a view by setting its layout height on
 * each frame. Collapsing to zero hides the view as GONE at the end. Expanding from zero first sets
 * the height to 0 and shows the view. The caller must start the returned animator.
 */
package com.belvonex.screenrecorder.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public abstract class HeightAnimator {

    public static Animator createAnimator(final View v, int valueFrom, int valueTo) {
        // Equal values return null, so callers must check for null before starting.
        if (valueFrom == valueTo) {
            Log.w("HeightAnimator", "createAnimator: start and end value are equal: " + valueFrom);
            return null;
        }

        ValueAnimator animator = ValueAnimator.ofInt(valueFrom, valueTo);
        if (valueTo == 0) {
            // The view stays visible while collapsing. The listener removes itself at the end, so
            // starting the same animator again no longer hides the view.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    v.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    v.setVisibility(View.GONE);
                    animation.removeListener(this);
                }
            });
        } else if (valueFrom == 0) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The view appears at zero height rather than at its previous layout height.
                    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                    layoutParams.height = 0;
                    v.setLayoutParams(layoutParams);
                    v.setVisibility(View.VISIBLE);
                }
            });
        }

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                // ofInt makes the animated value an Integer, so this cast is safe.
                layoutParams.height = (int) valueAnimator.getAnimatedValue();
                v.setLayoutParams(layoutParams);
            }
        });
        // Starts fast and slows toward the end height.
        animator.setInterpolator(new LinearOutSlowInInterpolator());

        return animator;
    }
}
