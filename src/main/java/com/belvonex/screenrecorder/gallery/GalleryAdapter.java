/*
 * A RecyclerView adapter for the media gallery that uses each row's layout resource id as its view
 * type. getItemViewType maps every list entry to a layout, and inflateViewHolder maps that layout
 * back to the matching holder class. Negative positions stand for the activity button row. Attach
 * and detach events are passed on to the holders so each one can start or stop its own work, and
 * GridSpanSizeLookup widens ad rows to 3 spans.
 */
package com.belvonex.screenrecorder.gallery;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.utils.binding.BindingAdapter;
import com.belvonex.screenrecorder.utils.binding.StableItem;

import java.util.ArrayList;

class GalleryAdapter extends BindingAdapter {

    private ActivityItem activityItem;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is a layout resource id, so the view can be inflated from it directly.
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        attachHolder((MediaViewHolder<StableItem>) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        releaseHolder((MediaViewHolder<StableItem>) holder);
    }

    public GalleryAdapter(MediaGalleryFragment callback, ArrayList<StableItem> backing) {
        super(callback, backing);

        // Passes list updates on with an offset of 0, so backing-list indexes are used unchanged
        // as adapter positions.
        setUpdateCallback(new ListUpdateForwarder() {
            @Override
            protected int getOffset() {
                return 0;
            }
        });
    }

    public MediaViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(viewType, parent, false);

        MediaViewHolder viewHolder;

        // Any layout id not listed here yields a null holder.
        switch (viewType) {
            case R.layout.vh_media_video_item:
                viewHolder = new MediaItem.VideoViewHolder(itemView);
                break;
            case R.layout.vh_media_screenshot_item:
                viewHolder = new MediaItem.ScreenshotViewHolder(itemView);
                break;
            case R.layout.vh_media_ad_item:
                viewHolder = new AdItem.AdViewHolder(itemView);
                break;
            case R.layout.view_custompreference_button:
                viewHolder = new ActivityItem.ActivityItemViewHolder(itemView);
                break;

            case R.layout.vh_media_tutorial_item:
                viewHolder = new MediaIdItem.MediaIdViewHolder(itemView);
                break;
            default:
                viewHolder = null;
                break;

        }

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // A negative position is never looked up in items; it always maps to the activity button
        // layout.
        if (position < 0) {
            viewType = R.layout.view_custompreference_button;
        } else {
            // Only MediaItem, AdItem and MediaIdItem entries are accepted; any other StableItem
            // throws.
            StableItem stableItem = (StableItem) items.get(position);
            if (stableItem instanceof MediaItem) {
                viewType = ((MediaItem) stableItem).getViewType().layoutRes;
            } else if (stableItem instanceof AdItem) {
                viewType = MediaItem.ViewType.AD.layoutRes;
            } else if (stableItem instanceof MediaIdItem) {
                viewType = MediaItem.ViewType.TUTORIAL.layoutRes;
            } else {
                throw new IllegalArgumentException("This item should not exist in the list");
            }
        }
        return viewType;
    }

    @Override
    protected StableItem getItem(int position) {
        if (position < 0) {
            switch (position) {
                case 0:
                    return activityItem;
            }
        }
        return super.getItem(position);
    }

     public void releaseHolder(MediaViewHolder<StableItem> holder) {
            holder.onItemDetached();

    }

    public void attachHolder(MediaViewHolder<StableItem> holder) {
        holder.onItemAttached();
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        GridSpanSizeLookup(Context context) {

        }

        @Override
        public int getSpanSize(int position) {
            // A negative position or an ad row fills 3 spans, and every other row takes 1. For
            // example, an ad at position 4 spans 3 while a video at 5 spans 1.
            return position < 0 || getItemViewType(position) == R.layout.vh_media_ad_item ? 3 : 1;
        }
    }

}
