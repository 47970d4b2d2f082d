/*
 * Creates the full-screen page holders for ImageViewActivity's pager; the view type is the layout
 * resource id itself, so onCreateViewHolder inflates viewType directly and every page shares one
 * holder type and one recycled-view pool.
 */
package com.belvonex.screenrecorder.imageview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.utils.binding.BindingAdapter;

import java.util.ArrayList;

public class ScreenshotAdapter extends BindingAdapter {
    public ScreenshotAdapter(final ImageViewActivity callback, final ArrayList<? extends ScreenshotItem> items) {
        super(callback, items);
    }

    @Override
    public ScreenshotItem.ScreenshotViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new ScreenshotItem.ScreenshotViewHolder(itemView);
    }

    public int getItemViewType(final int position) {
        return R.layout.vh_screenshot_full;
    }
}
