/*
 * Cycles an image view through the drawables listed in an array resource named by the imageArray
 * attribute. init copies the array's resource IDs into resourceIds and posts a runnable that shows
 * one image, advances currentIndex and reposts itself, so the cycle continues while the view's
 * queue keeps running it. Without the attribute nothing is posted and the view behaves as a plain
 * image view.
 */
package com.belvonex.screenrecorder.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belvonex.screen.recorder.R;

public class AutoChangingImageView extends AppCompatImageView {

    public AutoChangingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AutoChangingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private int[] resourceIds;

    private void init(AttributeSet attributeSet) {

        TypedArray ta = getContext().obtainStyledAttributes(attributeSet, R.styleable.AutoChangingImageView);
        int arrayResId = ta.getResourceId(R.styleable.AutoChangingImageView_imageArray, 0);
        if (arrayResId != 0) {
            TypedArray taRes = getResources().obtainTypedArray(arrayResId);
            resourceIds = new int[taRes.length()];
            for (int i = 0; i < taRes.length(); i++) {
                // An entry that is not a resource is stored as 0.
                resourceIds[i] = taRes.getResourceId(i, 0);
            }
            // post delays the first change until the UI thread runs it after construction.
            post(changeImageRunnable);
            taRes.recycle();
        }
        ta.recycle();
    }

    private int currentIndex = 0;

    // Shows the next image of the array every two seconds, wrapping around.
    private Runnable changeImageRunnable = new Runnable() {
        @Override
        public void run() {
            // Wrap check comes before indexing: with three images, indexes 0, 1 and 2 are shown,
            // then currentIndex 3 is reset to 0.
            if (currentIndex >= resourceIds.length) {
                currentIndex = 0;
            }
            setImageResource(resourceIds[currentIndex]);
            currentIndex++;
            postDelayed(changeImageRunnable, 2000);
        }
    };

}
