/*
 * A grid layout manager that keeps the list scrolled to its very top whenever items are removed,
 * added or moved at position 0 while the top of the list is in view. Otherwise it behaves like
 * GridLayoutManager.
 */
package com.belvonex.screenrecorder.adapters;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class StickyGridLayoutManager extends GridLayoutManager {
    public StickyGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public StickyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public StickyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        // The first visible position is read before super runs, because it can change afterwards.
        // For example, removing 3 items at 0 while position 1 is first visible scrolls to the top.
        final boolean scrollToTop = positionStart == 0 && findFirstVisibleItemPosition() < itemCount;
        super.onItemsRemoved(recyclerView, positionStart, itemCount);
        if (scrollToTop) scrollToPosition(0);
    }

    @Override
    public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
        // For example, adding 1 item at 0 while position 0 is first visible gives -1 < 1, so the
        // list scrolls up to show the new item.
        final boolean scrollToTop = positionStart == 0 && findFirstVisibleItemPosition() - 1 < itemCount;
        super.onItemsAdded(recyclerView, positionStart, itemCount);
        if (scrollToTop) scrollToPosition(0);
    }

    @Override
    public void onItemsMoved(RecyclerView recyclerView, int from, int to, int itemCount) {
        super.onItemsMoved(recyclerView, from, to, itemCount);
        // Any move that starts at position 0 scrolls to the top, whatever the current scroll
        // position is.
        if (from == 0) scrollToPosition(0);
    }
}
