package com.belvonex.screenrecorder.gallery;

import android.view.View;

import com.belvonex.screenrecorder.utils.binding.StableItem;

/**
 * A row known only by its id, such as the tutorial row of the video gallery.
 */
class MediaIdItem implements StableItem {

    final long id;

    MediaIdItem(long id) {
        this.id = id;
    }

    @Override
    public long getItemId() {
        return id;
    }

    /**
     * The tutorial row. Only the video gallery lists it, so a tap opens that gallery's tutorial
     * video.
     */
    static class MediaIdViewHolder extends MediaViewHolder<MediaIdItem> {

        MediaIdViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void onItemClick() {
            ((VideoGalleryFragment) getCallback()).openYoutubeTutorial();
        }
    }
}
