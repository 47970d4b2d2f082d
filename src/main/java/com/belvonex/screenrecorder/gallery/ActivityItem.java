package com.belvonex.screenrecorder.gallery;

import android.view.View;

import com.belvonex.screenrecorder.utils.binding.StableItem;

/**
 * The button row GalleryAdapter shows at negative positions. It takes id -1, which media (0 and
 * up) and ads (below -1) never use.
 */
class ActivityItem implements StableItem {

    @Override
    public long getItemId() {
        return -1;
    }

    static class ActivityItemViewHolder extends MediaViewHolder<ActivityItem> {

        ActivityItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
