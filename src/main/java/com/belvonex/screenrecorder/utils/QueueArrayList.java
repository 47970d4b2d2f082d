/*
 * An ArrayList used as a recency queue with an optional limit. Adding an element that is already
 * present moves it to the end instead of duplicating it. nextItem serves the oldest element among
 * the last limit entries. A cursor caches that position and is reset by add and remove(Object).
 */
package com.belvonex.screenrecorder.utils;

import android.util.Log;

import java.util.ArrayList;

public class QueueArrayList<E> extends ArrayList<E> {
    /**
     * -1 means no limit: nextItem then serves index 0 and isInLimit is always true.
     */
    private int limit = -1;
    private int cursor = -1;

    public QueueArrayList() {
    }

    public QueueArrayList(int limit) {
        this.limit = limit;
    }

    @Override
    public synchronized boolean add(E object) {
        cursor = -1;
        int index = indexOf(object);
        // A duplicate is moved to the tail and false is returned, so the list never holds it
        // twice.
        if (index > -1) {
            remove(index);
            super.add(object);
            return false;
        }

        return super.add(object);
    }

    @Override
    public synchronized boolean remove(Object object) {
        cursor = -1;
        return super.remove(object);
    }

    public synchronized E nextItem() {
        // Example: limit 3 and size 5 give cursor 2, so the element at index 2 is served. With no
        // limit, index 0 is served, and an empty list throws IndexOutOfBoundsException.
        if (limit > -1 && cursor < 0) {
            cursor = Math.max(0, size() - limit);
        }

        if (cursor < 0 || cursor >= size()) {
            cursor = -1;
            return get(0);
        }

        return get(cursor);
    }

    /**
     * True when the element sits in the last limit entries. Example: limit 2, size 3: index 0
     * gives 0+2>=3, false, while index 1 gives true. A missing element is logged and counts as
     * true.
     */
    public boolean isInLimit(E object) {
        if (indexOf(object) < 0) {
            Log.e("QueueArrayList", "isInLimit: Item must exist in the queue first: " + object);
        } else {
            return limit < 0 || indexOf(object) + limit >= size();
        }

        return true;
    }
}
