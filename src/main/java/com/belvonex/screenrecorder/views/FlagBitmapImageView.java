/*
 * Image view that shows a FlagBitmap's bitmap and keeps that FlagBitmap's bound flag in step with
 * whether this view holds it, optionally clipping the drawing to a rounded rectangle.
 * setFlagBitmap marks the new bitmap bound, then unbinds the old one and tries to recycle it.
 * setImageResource does the same unbinding and recycle attempt before switching to a resource
 * image. onDraw skips drawing when the current bitmap drawable has no bitmap or one already
 * recycled. clipPath and bounds are reused across draws.
 */
package com.belvonex.screenrecorder.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.utils.FlagBitmap;

public class FlagBitmapImageView extends AppCompatImageView {

    private FlagBitmap flagBitmap = null;
    private boolean clipRounded;
    private float cornerRadius;
    private Path clipPath;
    private RectF bounds;

    /**
     * Skips init, so clipPath and bounds stay null; clipRounded stays false, so onDraw never
     * touches them.
     */
    public FlagBitmapImageView(Context context) {
        super(context);
    }

    public FlagBitmapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FlagBitmapImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlagBitmapImageView);
            clipRounded = a.getBoolean(R.styleable.FlagBitmapImageView_flagRoundedClip, false);
            cornerRadius = a.getDimension(R.styleable.FlagBitmapImageView_flagCornerRadius, 0);
            a.recycle();
        }
        clipPath = new Path();
        bounds = new RectF(0, 0, 0, 0);
    }

    @Override
    public void setImageResource(int resId) {
        // Runs whatever the resource is, so any previously held FlagBitmap is unbound first.
        releaseFlagBitmap();
        clearFlagBitmap();
        // The resource replaces the bitmap, so setting that bitmap again binds and shows it.
        flagBitmap = null;
        super.setImageResource(resId);
        // CENTER shows the resource unscaled, unlike the CENTER_CROP used for flag bitmaps.
        setScaleType(ImageView.ScaleType.CENTER);
    }

    public void setFlagBitmap(FlagBitmap flagBitmap) {
        // The same instance is a no-op, so its bound flag and drawable are left as they are.
        if (flagBitmap == this.flagBitmap) return;

        releaseFlagBitmap();
        clearFlagBitmap();

        // Null or unusable input clears the image and leaves no FlagBitmap held.
        if (flagBitmap == null || !flagBitmap.isUsable()) {
            setImageBitmap(null);
            this.flagBitmap = null;
            return;
        }

        this.flagBitmap = flagBitmap;
        // Marked bound before it becomes the drawable.
        this.flagBitmap.setBound(true);
        setImageBitmap(flagBitmap.bitmap);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing a recycled bitmap throws at draw time, so the frame is skipped and an error is
        // logged instead.
        if (getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                Log.e("FlagBitmapIMGView", "onDraw: drawable bitmap is null or recycled!" + this + " " + flagBitmap);
                return;
            }
        }
        if (clipRounded) {
            // left and top stay 0, so the clip covers the whole canvas.
            bounds.right = canvas.getWidth();
            bounds.bottom = canvas.getHeight();
            clipPath.reset();
            clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        super.onDraw(canvas);
    }

    public void clearFlagBitmap() {
        // The reference is dropped and the drawable cleared only when tryRecycle returns true;
        // otherwise the view keeps showing the bitmap.
        if (flagBitmap != null && flagBitmap.tryRecycle()) {
            flagBitmap = null;
            setImageBitmap(null);
        }
    }

    private void releaseFlagBitmap() {
        if (flagBitmap != null) flagBitmap.setBound(false);
    }
}
