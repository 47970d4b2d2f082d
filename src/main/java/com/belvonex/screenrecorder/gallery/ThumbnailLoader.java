package com.belvonex.screenrecorder.gallery;

import android.content.Context;

import com.belvonex.screenrecorder.utils.AsyncQueueLoader;
import com.belvonex.screenrecorder.utils.FlagBitmap;

/**
 * Loads gallery thumbnails by MediaStore id. Subclasses make the bitmap in loadTask.
 */
abstract class ThumbnailLoader extends AsyncQueueLoader<FlagBitmap> {

    ThumbnailLoader(Context context, int limit) {
        super(context, limit);
    }

    /**
     * Gets the results that nobody takes any more (cancelled tasks, and all stored results on
     * reset). They are released, so each bitmap is recycled once no view shows it.
     */
    @Override
    protected void deliverResult(long taskId, FlagBitmap result) {
        if (result != null) {
            result.release();
        }
    }
}
