/*
 * Holds one screenshot's media store id, display name and file path, plus a zoom state kept only
 * in memory. Items are built from the launching intent, from a cursor in PROJECTION order, or from
 * a parcel. ScreenshotViewHolder shows an item in a SubsamplingScaleImageView, applies its saved
 * state once, and routes item clicks and load events to ImageViewActivity.
 */
package com.belvonex.screenrecorder.imageview;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.belvonex.screenrecorder.utils.binding.BindableViewHolder;
import com.belvonex.screenrecorder.utils.binding.StableItem;

final class ScreenshotItem implements Parcelable, StableItem {
    final long id;
    final String name;
    final String path;
    ImageViewState viewState;
    /**
     * Column order must match the cursor constructor, which reads indexes 0, 1 and 2.
     */
    static final String[] PROJECTION = new String[]{"_id", "_display_name", "_data"};
    public static final Creator<ScreenshotItem> CREATOR = new Creator<ScreenshotItem>() {
        public ScreenshotItem createFromParcel(Parcel source) {
            return new ScreenshotItem(source);
        }

        public ScreenshotItem[] newArray(int size) {
            return new ScreenshotItem[size];
        }
    };

    ScreenshotItem(final long id, final String name, final String path) {
        this.id = id;
        this.name = name;
        this.path = path;
    }

    ScreenshotItem(Cursor cursor) {
        this.id = cursor.getLong(0);
        this.name = cursor.getString(1);
        this.path = cursor.getString(2);
    }

    /**
     * Reads in the same order that writeToParcel writes; viewState is not part of the parcel.
     */
    protected ScreenshotItem(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.path = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.path);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The media store id serves as the stable id, which ImageViewActivity also compares to
     * recognise the current item across reloads.
     */
    public long getItemId() {
        return this.id;
    }

    static class ScreenshotViewHolder extends BindableViewHolder<ScreenshotItem, ImageViewActivity> implements SubsamplingScaleImageView.OnImageEventListener {
        private final SubsamplingScaleImageView imageView;

        public ScreenshotViewHolder(final View itemView) {
            super(itemView);
            this.imageView = (SubsamplingScaleImageView) itemView;
            this.imageView.setOnImageEventListener(this);
        }

        protected void bind(final ScreenshotItem item, final ImageViewActivity callback) {
            super.bind(item, callback);
            // Tiling is turned off, and viewState is cleared right after, so only the first bind
            // restores the saved zoom and later rebinds start at the default scale.
            this.imageView.setImage(ImageSource.uri(item.path).tiling(false), item.viewState);
            item.viewState = null;
            // This name matches the one ImageViewActivity maps in its shared-element callback.
            this.imageView.setTransitionName("trans:img:" + item.id);
        }

        protected void unbind() {
            super.unbind();
            // Frees the decoded image when the holder is unbound.
            this.imageView.recycle();
        }

        protected void onItemClick() {
            // An item click shows or hides the toolbar and footer.
            this.getCallback().toggleChrome();
        }

        public void onReady() {
        }

        public void onImageLoaded() {
            // Both this and onImageLoadError resume the postponed enter transition, after checking
            // that a callback is still attached.
            if (this.getCallback() != null) {
                this.getCallback().startPostponedEnterTransition();
            }

        }

        public void onPreviewLoadError(final Exception e) {
        }

        public void onImageLoadError(final Exception e) {
            if (this.getCallback() != null) {
                this.getCallback().startPostponedEnterTransition();
            }

        }

        public void onTileLoadError(final Exception e) {
        }

        public void onPreviewReleased() {
        }
    }
}
