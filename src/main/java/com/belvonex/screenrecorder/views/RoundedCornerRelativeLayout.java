/*
 * RelativeLayout that paints a filled rounded rectangle in an overlay color behind its children,
 * with a separate radius for each corner. init reads the four radii as plain numbers in dp,
 * converts them to pixels and stores them in the order Path expects; the overlay color defaults to
 * the accent color. The path and paint are built lazily on the first onDraw from the view's size
 * and then reused.
 */
package com.belvonex.screenrecorder.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.belvonex.screen.recorder.R;

public class RoundedCornerRelativeLayout extends RelativeLayout {
    private float[] cornerRadii;
    private Path clipPath = null;
    private Paint paint;
    private int overlayColor;

    public RoundedCornerRelativeLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RoundedCornerRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RoundedCornerRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        int defaultOverlayColor = ContextCompat.getColor(getContext(), R.color.colorAccent);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornerRelativeLayout);
        // getFloat reads a raw number that is treated as dp: 8 on a screen with density 2.0
        // becomes 16 px.
        float bottomRightRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, a.getFloat(R.styleable.RoundedCornerRelativeLayout_cornerBottomRightRadius, 0), dm);
        float topLeftRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, a.getFloat(R.styleable.RoundedCornerRelativeLayout_cornerTopLeftRadius, 0), dm);
        float topRightRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, a.getFloat(R.styleable.RoundedCornerRelativeLayout_cornerTopRightRadius, 0), dm);
        float bottomLeftRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, a.getFloat(R.styleable.RoundedCornerRelativeLayout_cornerBottomLeftRadius, 0), dm);
        setOverlayColor(a.getColor(R.styleable.RoundedCornerRelativeLayout_cornerOverlayColor, defaultOverlayColor));
        // Path order is top-left, top-right, bottom-right, bottom-left, with x then y for each.
        cornerRadii = new float[]{topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius};
        // ViewGroups skip onDraw by default; this turns it on so the shape is painted.
        setWillNotDraw(false);
        a.recycle();
    }

    /**
     * Read only when the paint is first built, so a call after the first draw does not change the
     * color already in use.
     */
    public void setOverlayColor(int color) {
        overlayColor = color;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (clipPath == null) {
            // Built once: the path keeps the size from the first draw, so a later resize keeps the
            // old shape.
            updatePath(canvas.getWidth(), canvas.getHeight());
        }
        // Drawn after the background and before the children are dispatched, so it sits between
        // them.
        canvas.drawPath(clipPath, paint);
        super.onDraw(canvas);
    }

    private void updatePath(int width, int height) {
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        clipPath = new Path();
        clipPath.reset();
        clipPath.addRoundRect(rect, cornerRadii, Path.Direction.CW);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(overlayColor);
    }
}
