/*
 * Image view that clips its drawing to a rounded rectangle the size of the canvas, using a single
 * corner radius read from XML.
 */
package com.belvonex.screenrecorder.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belvonex.screen.recorder.R;

public class RoundedCornersImageView extends AppCompatImageView {

    private Path clipPath;
    private RectF bounds;
    private float cornerRadius;

    public RoundedCornersImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RoundedCornersImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornersImageView);
            // getDimension returns pixels, so the default 4 is 4 px; without attrs the radius
            // stays 0 and the corners are square.
            cornerRadius = a.getDimension(R.styleable.RoundedCornersImageView_roundedImageRadius, 4);
            a.recycle();
        }
        clipPath = new Path();
        bounds = new RectF(0, 0, 0, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt on every draw, so size changes are picked up; left and top stay 0.
        bounds.right = canvas.getWidth();
        bounds.bottom = canvas.getHeight();
        clipPath.reset();
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
