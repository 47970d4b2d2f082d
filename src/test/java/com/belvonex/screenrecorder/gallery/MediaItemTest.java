package com.belvonex.screenrecorder.gallery;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MediaItemTest {

    private static String durationText(long durationMs) {
        try (MatrixCursor cursor = new MatrixCursor(MediaItem.VIDEO_PROJECTION)) {
            cursor.addRow(new Object[] {1, "v.mp4", "/v.mp4", durationMs, "v", 1});
            cursor.moveToFirst();
            return new MediaItem(cursor).durationText;
        }
    }

    @Test
    public void durationTextIsMinutesAndTwoDigitSeconds() {
        // Seconds are cut, not rounded, and padded to two digits.
        assertEquals("0:00", durationText(0));
        assertEquals("0:01", durationText(1999));
        assertEquals("0:59", durationText(59999));
        // Whole minutes carry the seconds left over.
        assertEquals("1:00", durationText(60000));
        assertEquals("2:05", durationText(125000));
        // Hours stay in the minutes.
        assertEquals("62:05", durationText(3725000));
    }
}
