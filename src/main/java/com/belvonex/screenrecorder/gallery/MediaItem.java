/*
 * Holds one video or screenshot row read from a MediaStore cursor and the view holders that
 * display it. The constructor tells the two kinds apart by the cursor's column count:
 * VIDEO_PROJECTION gives six columns and SCREENSHOT_PROJECTION gives three. Holders bind the text
 * fields, ask the gallery fragment for a thumbnail and show the item's FlagBitmap, an error icon
 * or a placeholder. A THUMB payload later rebinds only the thumbnail.
 */
package com.belvonex.screenrecorder.gallery;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.support.v4.util.ArraySet;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.utils.FlagBitmap;
import com.belvonex.screenrecorder.utils.binding.StableItem;
import com.belvonex.screenrecorder.views.FlagBitmapImageView;

import java.util.List;
import java.util.concurrent.TimeUnit;

class MediaItem implements StableItem {

    /**
     * The column order is relied on by the constructor's index reads: 0 id, 1 name, 2 path, 3
     * duration, 4 title, 5 size.
     */
    static final String[] VIDEO_PROJECTION = new String[] {
            Video.Media._ID,
            Video.Media.DISPLAY_NAME,
            Video.Media.DATA,
            Video.Media.DURATION,
            Video.Media.TITLE,
            Video.Media.SIZE
    };

    /**
     * Three columns only; the constructor treats any cursor with three or fewer columns as a
     * screenshot.
     */
    static final String[] SCREENSHOT_PROJECTION = new String[] {
            Images.Media._ID,
            Images.Media.DISPLAY_NAME,
            Images.Media.DATA
    };

    final long id;
    final String title;
    final String displayName;
    final long duration;
    final String durationText;
    final String path;
    public ViewType viewType;
    FlagBitmap flag;
    private long size;

    @SuppressLint("DefaultLocale")
    MediaItem(Cursor cursor) {
        id = cursor.getLong(0);
        displayName = cursor.getString(1);
        path = cursor.getString(2);
        // check if Media.DURATION is available
        if (cursor.getColumnCount() > 3) {
            viewType = ViewType.VIDEO;
            title = cursor.getString(4);
            duration = cursor.getLong(3);
            // Formats minutes and leftover seconds. For example, 125000 ms gives 2 minutes and 125
            // - 120 = 5 seconds, shown as "2:05".
            durationText = String.format("%01d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(duration),
                    TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(
                                    duration))
            );
            size = cursor.getLong(5);

        } else {
            // Screenshots keep a duration of -1 and a size of 0, because size is never assigned on
            // this path.
            duration = -1;
            durationText = null; // check nullability to check the type (video/screenshot)
            title = null;
            viewType = ViewType.SCREENSHOT;
        }
    }

    public ViewType getViewType() {
        return viewType;
    }

    @Override
    public long getItemId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MediaItem;
    }

    private int getPlaceholderIcon() {
        // A null durationText marks a screenshot, so screenshots get the camera placeholder and
        // videos the video placeholder.
        return durationText == null ? R.drawable.ic_photo_camera_primary_transparent : R.drawable.ic_video_camera_primary_transparent;
    }

    /**
     * Returns whether the flag changed, comparing by reference; setting the same object again
     * returns false.
     */
    boolean setFlag(FlagBitmap value) {
        if (value == flag) return false;
        flag = value;
        return true;
    }

    /**
     * Payload sent with a change notification when only the thumbnail needs rebinding.
     */
    enum Payload {
        THUMB
    }

    /**
     * Each row kind paired with the layout resource that GalleryAdapter uses as its view type.
     */
    enum ViewType {
        VIDEO(R.layout.vh_media_video_item),
        SCREENSHOT(R.layout.vh_media_screenshot_item),
        AD(R.layout.vh_media_ad_item),
        TUTORIAL(R.layout.vh_media_tutorial_item);

        final int layoutRes;

        ViewType(int layoutRes) {
            this.layoutRes = layoutRes;
        }
    }



    static class VideoViewHolder extends BaseMediaViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView durationView;
        TextView sizeView;
        private final ImageView deleteButton;
        private final ImageView editButton;
        private final ImageView removeButton;

        public VideoViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.txtRecyclerVideoTitle);
            durationView = (TextView) itemView.findViewById(R.id.txtRecyclerVideoTime);
            sizeView = (TextView) itemView.findViewById(R.id.txtRecyclerVideoSize);
            removeButton = (ImageView) itemView.findViewById(R.id.imgTutorialRemove);
            deleteButton = (ImageView) itemView.findViewById(R.id.imgRecyclerVideoDelete);
            editButton = (ImageView) itemView.findViewById(R.id.imgRecyclerVideoEdit);

            thumbView = (FlagBitmapImageView) itemView.findViewById(R.id.imgRecyclerVideoThumb);

            thumbView.setOnClickListener(this);
            removeButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            editButton.setOnClickListener(this);
        }

        @Override
        protected void bind(MediaItem item, MediaGalleryFragment callback) {
            super.bind(item, callback);
            titleView.setText(item.title);
            // For a video durationText is always set, so this branch only matters if a non-video
            // item reaches this holder.
            if (item.durationText == null) {
                // duration wasn't found, so hide the duration text bubble
                durationView.setVisibility(View.INVISIBLE);
            } else {
                durationView.setText(item.durationText);
                durationView.setVisibility(View.VISIBLE);
            }

            if (item.duration >= 2000) {
                // videos of at least 2000 milliseconds get the enabled trim icon
                editButton.setImageResource(R.drawable.ic_trim);
            } else {
                editButton.setImageResource(R.drawable.ic_trim_disabled);
            }

            // Screenshots and videos whose size column reads 0 hide the size label instead of
            // showing "0 B".
            if (item.size == 0) {
                sizeView.setVisibility(View.INVISIBLE);
            } else {
                sizeView.setText("Size: " + Formatter.formatShortFileSize(sizeView.getContext(), item.size));
                sizeView.setVisibility(View.VISIBLE);
            }

            // The thumbnail is requested on every bind; until it arrives, bindThumb shows the
            // error icon or the placeholder.
            getCallback().requestThumbnail(item.id);

            bindThumb(item);

        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // The view with id imgTutorialRemove shares the video; each case passes the
                // current adapter position to VideoGalleryFragment.
                case R.id.imgTutorialRemove:
                    ((VideoGalleryFragment) getCallback()).shareVideo(getAdapterPosition());
                    break;
                case R.id.imgRecyclerVideoThumb:
                    ((VideoGalleryFragment) getCallback()).previewVideo(getAdapterPosition());
                    break;
                case R.id.imgRecyclerVideoDelete:
                    ((VideoGalleryFragment) getCallback()).confirmDelete(getAdapterPosition());
                    break;
                case R.id.imgRecyclerVideoEdit:
                    ((VideoGalleryFragment) getCallback()).cropVideo(getAdapterPosition());
                    break;
            }
        }
    }

    static class ScreenshotViewHolder extends BaseMediaViewHolder {
        public ScreenshotViewHolder(View itemView) {
            super(itemView);

            thumbView = (FlagBitmapImageView) itemView.findViewById(R.id.imgRecyclerVideoThumb);
        }

        @Override
        protected void bind(MediaItem item, MediaGalleryFragment callback) {
            super.bind(item, callback);
            // The transition name includes the item id, so each screenshot thumbnail has its own
            // shared-element name.
            thumbView.setTransitionName("trans:img:" + item.id);
            getCallback().requestThumbnail(item.id);
            ((ScreenshotGalleryFragment) getCallback()).registerTransitionView(thumbView);
            bindThumb(item);
        }

        /**
         * Unregisters the thumbnail from the fragment's transition views before the base holder
         * unbinds, matching the registration made in bind.
         */
        @Override
        protected void unbind() {
            ((ScreenshotGalleryFragment) getCallback()).unregisterTransitionView(thumbView);
            super.unbind();
        }
    }

    /**
     * Shared base for video and screenshot rows: it handles the thumbnail, click, long click and
     * THUMB payloads; subclasses must set thumbView in their constructors.
     */
    private static abstract class BaseMediaViewHolder extends MediaViewHolder<MediaItem>
            implements View.OnLongClickListener {

        FlagBitmapImageView thumbView;

        BaseMediaViewHolder(View itemView) {
            super(itemView);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Shows one of three states. If bit 1 of the flag is set, the error icon is shown;
         * otherwise a usable bitmap is shown; otherwise, or when no flag is set, the placeholder
         * is shown.
         */
        void bindThumb(MediaItem item) {
            boolean setPlaceholder = true;
            if (item.flag != null) {
                // The error bit takes priority, so a flag with bit 1 set never shows its bitmap,
                // even if it would be usable.
                if ((item.flag.flags & 1) == 1) {
                    // load failed
                    thumbView.setImageResource(R.drawable.ic_error_primary_transparent);
                    return;
                } else if (item.flag.isUsable()) {
                    thumbView.setFlagBitmap(item.flag);
                    setPlaceholder = false;
                }
            }
            if (setPlaceholder) {
                thumbView.setImageResource(item.getPlaceholderIcon());
            }
        }

        @Override
        protected void onItemClick() {
            getCallback().openItemAt(
                    getAdapterPosition(), new View[] { thumbView });
        }

        @Override
        public boolean onLongClick(View view) {
            return getCallback().onItemLongClick(getAdapterPosition());
        }

        /**
         * Adds THUMB to the changes reported by the base class and rebinds the thumbnail only if
         * THUMB was not already in that set.
         */
        @Override
        protected ArraySet<Enum> getPayloadChanges(MediaItem item,
                                                   List<Object> payloads) {
            ArraySet<Enum> changes = super.getPayloadChanges(item, payloads);
            for (Object payload : payloads) {
                if (payload == Payload.THUMB) {
                    if (changes.add(Payload.THUMB)) {
                        bindThumb(item);
                    }
                    // Stops at the first THUMB payload, so several THUMB payloads in one update
                    // cause at most one rebind.
                    break;
                }
            }
            return changes;
        }

        @Override
        protected void unbind() {
            super.unbind();
            // Clears the bitmap from the view so an unbound holder does not keep showing the old
            // thumbnail.
            thumbView.setFlagBitmap(null);
        }
    }
}
