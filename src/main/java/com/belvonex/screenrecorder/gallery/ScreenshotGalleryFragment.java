package com.belvonex.screenrecorder.gallery;

import android.app.ActivityOptions;
import android.app.SharedElementCallback;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.ArraySet;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.adapters.StickyGridLayoutManager;
import com.belvonex.screenrecorder.imageview.ImageViewActivity;
import com.belvonex.screenrecorder.utils.DirectoryUtils;
import com.belvonex.screenrecorder.utils.FlagBitmap;
import com.belvonex.screenrecorder.utils.TransitionHelper;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The Screenshots tab: the screenshots in a three-column grid, each opening ImageViewActivity.
 */
public class ScreenshotGalleryFragment extends MediaGalleryFragment {

    /**
     * Thumbnails now bound to a row. On return from ImageViewActivity the shared element is
     * mapped to the one carrying the name of the image shown there.
     */
    private final ArraySet<View> transitionViews = new ArraySet<>();

    @Override
    LinearLayoutManager createLayoutManager() {
        StickyGridLayoutManager layoutManager = new StickyGridLayoutManager(this.getContext(), 3);
        // Ad rows take all three spans.
        layoutManager.setSpanSizeLookup(this.adapter.new GridSpanSizeLookup(this.getContext()));
        return layoutManager;
    }

    @Override
    int getPermissionText() {
        return R.string.settings_storage_permission_missing;
    }

    @Override
    int getEmptyText() {
        return R.string.no_screenshots;
    }

    @Override
    ThumbnailLoader createThumbnailLoader() {
        // About five rows of three are on screen, so the 15 newest requests are kept.
        return new ScreenshotThumbnailLoader(this.getContext(), 15);
    }

    /**
     * Opens the screenshot in ImageViewActivity, with the file path as data and the thumbnail as
     * shared element.
     */
    @Override
    void openItem(final MediaItem item, final View... views) {
        final Intent intent = new Intent(this.getActivity(), ImageViewActivity.class);
        intent.setData(Uri.parse(item.path));
        intent.putExtra("EXTRA_ITEM_ID", item.id);
        // ImageViewActivity may page to another screenshot, so on return the name it sends is
        // looked up among the bound thumbnails. One that has scrolled away is left out.
        this.getActivity().setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(final List<String> names, final Map<String, View> sharedElements) {
                sharedElements.clear();
                for (String name : names) {
                    for (View view : transitionViews) {
                        if (name.equals(view.getTransitionName())) {
                            sharedElements.put(name, view);
                        }
                    }
                }
            }
        });
        this.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this.getActivity(),
                TransitionHelper.toSharedElementPairs(views)).toBundle());
    }

    /**
     * Screenshots have no item menu, so a long click is left unused.
     */
    @Override
    boolean showItemMenu(final MediaItem item) {
        return false;
    }

    void registerTransitionView(final View view) {
        this.transitionViews.add(view);
    }

    void unregisterTransitionView(final View view) {
        this.transitionViews.remove(view);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Every image under the Pictures directory, subfolders included, newest first.
        final String filterPath = DirectoryUtils.getPicturesDirectory() + File.separator + "%";
        return new CursorLoader(this.getContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaItem.SCREENSHOT_PROJECTION, "_data like ?", new String[]{filterPath}, "date_added DESC");
    }

    static class ScreenshotThumbnailLoader extends ThumbnailLoader {
        ScreenshotThumbnailLoader(final Context context, final int numTasks) {
            super(context, numTasks);
        }

        /**
         * MediaStore's mini thumbnail, which the grid cell crops. None gives the failed-load flag.
         */
        @Override
        protected FlagBitmap loadTask(long taskId) {
            final Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(this.getContext().getContentResolver(),
                    taskId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            return bitmap == null ? new FlagBitmap(1) : new FlagBitmap(bitmap);
        }
    }
}
