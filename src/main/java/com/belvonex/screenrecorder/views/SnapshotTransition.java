/*
 * Covers a view with a bitmap snapshot taken in the start scene for the length of a transition,
 * then restores the view's own end background. captureStartValues copies the view's drawing cache
 * into a new bitmap, and captureEndValues saves the end view's current background. createAnimator
 * returns a 0-to-1 animator that changes no values itself. Its start callback swaps the snapshot
 * in, and its end callback swaps the saved background back and recycles the snapshot. Two of the
 * constructors target every RecyclerView, and the String one targets a single transition name.
 */
package com.belvonex.screenrecorder.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SnapshotTransition extends Transition {

	/**
	 * When false, createAnimator sets CLAMP as the snapshot drawable's vertical tile mode. The
	 * name-target constructor sets it true so that step is skipped.
	 */
	private boolean keepTileY = false;

	public SnapshotTransition() {
		setupTargets();
	}

	public SnapshotTransition(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupTargets();
	}

	public SnapshotTransition(String target) {
		addTarget(target);
		// explicit targets keep the snapshot's default vertical tile mode
		keepTileY = true;
	}

	private void setupTargets() {
		addTarget(RecyclerView.class);
	}

	@Override
	public void captureStartValues(@NonNull TransitionValues transitionValues) {
		// The cache is switched on only if it was off, so it can be switched back below and the
		// view keeps its original cache setting.
		final boolean weNeedTheCache = !transitionValues.view.isDrawingCacheEnabled();
		if (weNeedTheCache) {
			transitionValues.view.setDrawingCacheEnabled(true);
		}

		// The bitmap is copied because the cache is turned off again just below, and the copy must
		// outlive it. A view with no cache (zero size, or too large to cache) gives no snapshot.
		final Bitmap cache = transitionValues.view.getDrawingCache();
		final Bitmap bm = cache != null ? Bitmap.createBitmap(cache) : null;

		if (weNeedTheCache) {
			transitionValues.view.setDrawingCacheEnabled(false);
		}

		if (bm != null) {
			transitionValues.values.put("my.snapshot:transition:snapshot", bm);
		}
	}

	@Override
	public void captureEndValues(@NonNull TransitionValues transitionValues) {
		// Saved so onAnimationEnd can put the view's real background back once the snapshot is no
		// longer shown.
		transitionValues.values.put("my.snapshot:transition:targetbg", transitionValues.view.getBackground());
	}

	@Nullable
	@Override
	public Animator createAnimator(@NonNull final ViewGroup sceneRoot, @Nullable final TransitionValues startValues,
								   @Nullable final TransitionValues endValues) {
		// A view present in only one of the two scenes gets no snapshot swap.
		if (startValues == null || endValues == null) {
			return null;
		}

		final Bitmap snapshot = (Bitmap) startValues.values.get("my.snapshot:transition:snapshot");
		final Drawable targetBackground = (Drawable) endValues.values.get("my.snapshot:transition:targetbg");
		// The snapshot is recycled in onAnimationEnd, and a recycled bitmap can no longer be
		// drawn, so no animator is made for one.
		if (snapshot == null || snapshot.isRecycled()) {
			return null;
		}

		final View targetView = endValues.view;
		final View startView = startValues.view;

		// Only the duration and the start and end callbacks of this animator matter. The animated
		// int is never read.
		ValueAnimator animation = ValueAnimator.ofInt(0, 1);
		animation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				final BitmapDrawable bg = new BitmapDrawable(targetView.getResources(), snapshot);
				if (!keepTileY) {
					bg.setTileModeY(Shader.TileMode.CLAMP);
				}
				targetView.setBackground(bg);

				if (startView instanceof ViewGroup) {
					((ViewGroup) startView).removeAllViewsInLayout(); // free up the memory
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The background is restored before recycle so the view is never left drawing a
				// recycled bitmap.
				targetView.setBackground(targetBackground);
				snapshot.recycle();
			}
		});
		return animation;
	}
}
