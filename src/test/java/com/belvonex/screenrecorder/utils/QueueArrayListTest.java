/*
 * Tests QueueArrayList, a list used as a queue in which adding an item that is already present
 * moves it to the end. nextItem returns the head when there is no limit. With a limit, it returns
 * the oldest of the newest "limit" items.
 */
package com.belvonex.screenrecorder.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QueueArrayListTest {

    @Test
    public void addingAPresentItemMovesItToTheEndAndTheHeadComesNext() {
        QueueArrayList<String> queue = new QueueArrayList<>();
        assertTrue(queue.add("a"));
        queue.add("b");
        queue.add("c");
        // add returns false for an item that is already present, yet still moves it to the end, so
        // the order becomes b, c, a.
        assertFalse(queue.add("a"));
        assertEquals(Arrays.asList("b", "c", "a"), queue);
        assertEquals("b", queue.nextItem());
    }

    @Test
    public void aLimitServesTheOldestOfTheNewestItems() {
        QueueArrayList<Integer> queue = new QueueArrayList<>(3);
        for (int i = 0; i < 5; i++) {
            queue.add(i);
        }
        // With limit 3 and items 0 to 4, the newest three are 2, 3 and 4, and the oldest of those
        // is 2.
        assertEquals(2, (int) queue.nextItem());
        assertFalse(queue.isInLimit(1));
        assertTrue(queue.isInLimit(2));
        // 9 is not in the queue at all, yet counts as within the limit. Only item 1, which is
        // present but older than the newest three, is outside.
        assertTrue(queue.isInLimit(9));
        queue.remove(Integer.valueOf(2));
        // After removing 2, the queue is 0, 1, 3, 4, so the newest three are 1, 3 and 4 and next
        // is 1.
        assertEquals(1, (int) queue.nextItem());
        queue.add(0);
        // Adding 0 moves it to the end, giving 1, 3, 4, 0, so the newest three are 3, 4 and 0 and
        // next is 3.
        assertEquals(3, (int) queue.nextItem());
    }
}
