package com.belvonex.screenrecorder.utils;

import android.graphics.Bitmap;
import android.util.Log;

//NOT SAFE
//the class wraps a bitmap and inside use synchronized to sync data
//however, using in List relies on other additional sync method to handle it externally

public final class FlagBitmap {
    /**
     * Wraps a bitmap with a bind count. It is recycled only after release() and once every binding
     * has been undone.
     */
    public final int flags;
    public final Bitmap bitmap;
    private int boundCount = 0;
    private boolean markedForRecycle = false;

    public FlagBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.flags = 0;
    }

    /**
     * With only flags, bitmap is null and isUsable is always false.
     */
    public FlagBitmap(int flags) {
        this.bitmap = null;
        this.flags = flags;
    }

    public synchronized boolean isUsable() {
        return this.bitmap != null && !this.bitmap.isRecycled() && !markedForRecycle;
    }

    private void recycleBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Called when the bitmap is bound to a view or when removed
     */
    public synchronized FlagBitmap setBound(boolean bound) {
        // Calls must be paired. A negative count is logged but kept, so nothing is recycled until
        // the count is back at 0. Unbinding never recycles by itself; call tryRecycle afterwards.
        boundCount += bound ? 1 : -1;
        if (boundCount < 0) {
            Log.e("FlagBitmap", "setBound: flag bitmap boundCount = " +
                    boundCount
                    + "!! Be sure you call setBound(true) when binding the bitmap.");
        } else if (boundCount > 1) {
            Log.w("FlagBitmap", "setBound: boundCount high value: " + boundCount + "? If you're binding to multiple views at once, ignore this warning.");
        }

        return this;
    }

    /**
     * If the you don't want to use the bitmap anymore, this will mark the bitmap to be recycled.
     * If the bitmap is still bound to a view, it is not recycled yet.
     */
    public synchronized FlagBitmap release() {
        markedForRecycle = true;
        tryRecycle();
        return this;
    }

    /**
     * Recycles the bitmap if it is marked for recycling and no longer bound to any view.
     *
     * @return meaning if the bitmap is recycled or not
     */
    public synchronized boolean tryRecycle() {
        // Also returns true when the bitmap is null or already recycled.
        if (!markedForRecycle || boundCount != 0) {
            return false;
        } else {
            recycleBitmap();
            return true;
        }
    }
}
