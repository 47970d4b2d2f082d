/*
 * The transition must pick a zoom direction before it can animate anything. Both capture methods
 * store the same two values for a SubsamplingScaleImageView: its pixel size as a Point, and its
 * ImageViewState. createAnimator uses the start state and both sizes. From the size ratios of view
 * to image it works out a start and an end scale and center, using directionMode and the two scale
 * modes. It then drives three named float channels, and the update listener reads them back by
 * name, so the names must match in both places.
 */
package com.belvonex.screenrecorder.views;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.belvonex.screenrecorder.R;

/**
 * Animates a SubsamplingScaleImageView's scale and center between its start and end view sizes,
 * passing both to imageView.setScaleAndCenter on each frame.
 */
public class SubsamplingScaleImageViewSharedTransition extends Transition {
	/**
	 * Keys the captured view size and also names the scale channel of the animator.
	 */
	private static final String PROPNAME_SIZE = "my.subsamplingscale:transition:size";
	private static final String PROPNAME_STATE = "my.subsamplingscale:transition:state";

	// 0 picks the smaller scale, anything else the larger one
	private int startModeA;
	// 0 = decide by size, 1 = zoom in, anything else = zoom out
	private int directionMode;
	// 0 picks the smaller scale, anything else the larger one
	private int startModeB;

	/**
	 * This constructor adds no target and leaves all three modes at 0. With those values the
	 * direction is chosen by size, and the smaller ratio is picked each time.
	 */
	public SubsamplingScaleImageViewSharedTransition() {
		startModeA = 0;
		directionMode = 0;
		startModeB = 0;
	}

	public SubsamplingScaleImageViewSharedTransition(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Each attribute falls back to 0 when it is missing from the XML.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SubsamplingScaleImageViewSharedTransition);
		directionMode = a.getInt(R.styleable.SubsamplingScaleImageViewSharedTransition_sharedZoomDirection, 0);
		startModeB = a.getInt(R.styleable.SubsamplingScaleImageViewSharedTransition_sharedScaleModeB, 0);
		startModeA = a.getInt(R.styleable.SubsamplingScaleImageViewSharedTransition_sharedScaleModeA, 0);
		a.recycle();

		addTarget(SubsamplingScaleImageView.class);
	}

	@Override
	public void captureStartValues(@NonNull final TransitionValues transitionValues) {
		captureValues(transitionValues);
	}

	@Override
	public void captureEndValues(@NonNull final TransitionValues transitionValues) {
		captureValues(transitionValues);
	}

	private void captureValues(final TransitionValues transitionValues) {
		// Other views record nothing, so the null-size check in createAnimator drops them.
		if (transitionValues.view instanceof SubsamplingScaleImageView) {
			final Point size = new Point(transitionValues.view.getWidth(), transitionValues.view.getHeight());
			transitionValues.values.put(PROPNAME_SIZE, size);
			final SubsamplingScaleImageView imageView = (SubsamplingScaleImageView) transitionValues.view;
			transitionValues.values.put(PROPNAME_STATE, imageView.getState());

		}
	}

	@Override
	public Animator createAnimator(@NonNull final ViewGroup sceneRoot,
										   @Nullable final TransitionValues startValues,
										   @Nullable final TransitionValues endValues) {
		if (startValues == null || endValues == null) {
			return null;
		}

		final ImageViewState savedState = (ImageViewState) startValues.values.get(PROPNAME_STATE);

		final Point startSize = (Point) startValues.values.get(PROPNAME_SIZE);
		final Point endSize = (Point) endValues.values.get(PROPNAME_SIZE);
		// Equal sizes leave nothing to animate. Only the start state is read, and only in the
		// zoom-out branch.
		if (startSize == null || endSize == null || savedState == null || startSize.equals(endSize)) {
			return null;
		}

		// Every frame's scale and center go to the start view instance.
		final SubsamplingScaleImageView imageView = (SubsamplingScaleImageView) startValues.view;
		final Point sourceSize = new Point(imageView.getSWidth(), imageView.getSHeight());

		// A zero image dimension would turn every view-to-image ratio below into an infinite or
		// undefined scale.
		if (sourceSize.x == 0 || sourceSize.y == 0) {
			return null;
		}

		final boolean zoomIn;

		if (directionMode == 0) {
			// This is a zoom out only when the start view is at least as large on both axes. For
			// example, a start of 1080x1920 and an end of 540x960 zooms out. A start of 540x1920
			// and an end of 1080x960 zooms in, because its width grows.
			zoomIn = !(startSize.x >= endSize.x && startSize.y >= endSize.y);
		} else if (directionMode == 1) {
			zoomIn = true;
		}
		else {
			zoomIn = false;
		}

		final float startScale;
		final float endScale;
		final PointF start, end;

		if (zoomIn) {
			// When zooming in, the center stays at the middle of the image throughout. The halves
			// use int division, so a width of 2001 gives 1000.
			start = new PointF(sourceSize.x / 2, sourceSize.y / 2);
			end = new PointF(sourceSize.x / 2, sourceSize.y / 2);

			// For example, a 2000x1000 image in a 1000x1000 start view gives ratios of 0.5 and
			// 1.0. Mode 0 picks 0.5, which fits the whole image; any other mode picks 1.0, which
			// fills the view.
			startScale = pickBound((float) startSize.x / sourceSize.x,
					(float) startSize.y / sourceSize.y,
					startModeA == 0);

			// Ratio of end view to image, e.g. a 2160-wide image in a 1080-wide end view gives
			// 0.5.
			endScale = pickBound((float) endSize.x / sourceSize.x,
					(float) endSize.y / sourceSize.y,
					startModeB == 0);
		}
		else {
			// Zooming out starts from the scale and center the view had, then returns to the
			// middle of the image at the end scale. Here startModeA picks the end scale, not the
			// start.
			startScale = savedState.getScale();
			endScale = pickBound((float) endSize.x / sourceSize.x,
					(float) endSize.y / sourceSize.y,
					startModeA == 0);
			start = savedState.getCenter();

			end = new PointF(sourceSize.x / 2, sourceSize.y / 2);
		}

		final ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
				PropertyValuesHolder.ofFloat(PROPNAME_SIZE, startScale, endScale),
				PropertyValuesHolder.ofFloat("my.subsamplingscale:transition:center_x", start.x, end.x),
				PropertyValuesHolder.ofFloat("my.subsamplingscale:transition:center_y", start.y, end.y));

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(final ValueAnimator animation) {
				// A new center is built every frame from the two center channels, paired with the
				// current scale channel.
				final PointF center = new PointF(
						(float) animation.getAnimatedValue("my.subsamplingscale:transition:center_x"),
						(float) animation.getAnimatedValue("my.subsamplingscale:transition:center_y"));
				imageView.setScaleAndCenter(
						(float) animation.getAnimatedValue(PROPNAME_SIZE),
						center);
			}
		});

		return animator;
	}

	/**
	 * smaller = true returns the smaller value, false the larger.
	 */
	private float pickBound(final float scale1, final float scale2, final boolean smaller) {
		return (smaller ? Math.min(scale1, scale2) : Math.max(scale1, scale2));
	}
}
