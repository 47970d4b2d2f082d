package com.belvonex.screenrecorder.gallery;

import android.view.View;

import com.belvonex.screenrecorder.utils.binding.BindableViewHolder;
import com.belvonex.screenrecorder.utils.binding.StableItem;

/**
 * Holder of every gallery row. GalleryAdapter forwards window attach and detach here; both do
 * nothing unless a row needs them.
 */
public abstract class MediaViewHolder<T extends StableItem> extends BindableViewHolder<T, MediaGalleryFragment> {

    public MediaViewHolder(View itemView) {
        super(itemView);
    }

    protected void onItemAttached() {
    }

    protected void onItemDetached() {
    }
}
