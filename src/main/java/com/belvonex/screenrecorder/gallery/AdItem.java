/*
 * A gallery list entry for an ad slot; its stable id and its equality depend only on a negative
 * id.
 */
package com.belvonex.screenrecorder.gallery;

import android.view.View;

import com.belvonex.screenrecorder.utils.binding.StableItem;

public class AdItem implements StableItem {

    public static int idCounter = 0;
    final long adId;

    @Override
    public long getItemId() {
        return adId;
    }

    @Override
    public boolean equals(Object obj) {
        // Two ad items are equal exactly when their ids match.
        return obj instanceof AdItem && adId == ((AdItem) obj).adId;
    }

    public AdItem(long id) {
        // Ids of -1 and below are accepted, so -1 and -5 pass while 0 or 3 throw.
        if (id > -1) {
            throw new IllegalArgumentException("adId must be < -1 : " + id);
        }
        adId = id;
    }

    public static class AdViewHolder extends MediaViewHolder<AdItem> {

        AdViewHolder(View itemView) {
            super(itemView);
        }
    }
}
