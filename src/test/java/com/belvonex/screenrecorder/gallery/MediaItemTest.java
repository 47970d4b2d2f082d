/*
 * Checks gallery rows made from a one-row MatrixCursor. It covers three things: that the video
 * view holder reports the thumbnail payload as handled, that the adapter reloading a row with the
 * same id sends a change with no payload, and how a video's duration turns into "minutes:seconds"
 * text. Every test gets its row from video(), so only the duration column varies between cases.
 */
package com.belvonex.screenrecorder.gallery;

import android.database.MatrixCursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.utils.binding.StableItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaItemTest {

    private static MediaItem video(long durationMs) {
        try (MatrixCursor cursor = new MatrixCursor(MediaItem.VIDEO_PROJECTION)) {
            // The values follow MediaItem.VIDEO_PROJECTION's column order, and MatrixCursor
            // rejects a row whose length differs from the column count. The duration is the fourth
            // value.
            cursor.addRow(new Object[] {1, "v.mp4", "/v.mp4", durationMs, "v", 1});
            // A new cursor sits before its first row, so it must be moved onto the row before
            // MediaItem reads from it.
            cursor.moveToFirst();
            // The MediaItem is built while the cursor is still open, because try-with-resources
            // closes it as soon as this returns.
            return new MediaItem(cursor);
        }
    }

    private static String durationText(long durationMs) {
        return video(durationMs).durationText;
    }

    @Test
    public void aThumbnailPayloadIsReportedAsHandled() {
        MediaItem.VideoViewHolder holder = new MediaItem.VideoViewHolder(LayoutInflater
                .from(RuntimeEnvironment.getApplication()).inflate(R.layout.vh_media_video_item, null));
        // THUMB must come back among the handled changes; the test asserts only that it is in the
        // returned list.
        assertTrue(holder.getPayloadChanges(video(5000), Collections.<Object>singletonList(MediaItem.Payload.THUMB))
                .contains(MediaItem.Payload.THUMB));
    }

    @Test
    public void aRowWhoseContentChangedIsBoundInFull() {
        ArrayList<StableItem> rows = new ArrayList<>();
        rows.add(new MediaIdItem(7));
        GalleryAdapter adapter = new GalleryAdapter(null, rows);
        // The holder is a one-element array so the anonymous observer can write to it. It starts
        // as "none" so that assertNull proves the callback ran with a null payload, and was not
        // simply never called.
        final Object[] payload = {"none"};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object p) {
                payload[0] = p;
            }
        });
        // Same id, content not equal: a change with no payload, which RecyclerView binds in full.
        ArrayList<StableItem> reloaded = new ArrayList<>();
        reloaded.add(new MediaIdItem(7));
        adapter.setItems(reloaded, true);
        assertNull(payload[0]);
    }

    @Test
    public void durationTextIsMinutesAndTwoDigitSeconds() {
        // Seconds are cut, not rounded, and padded to two digits.
        assertEquals("0:00", durationText(0));
        // 1999 ms is 1 whole second, so the text is "0:01" and not rounded up to "0:02"; 59999 ms
        // likewise gives "0:59".
        assertEquals("0:01", durationText(1999));
        assertEquals("0:59", durationText(59999));
        // Whole minutes carry the seconds left over.
        assertEquals("1:00", durationText(60000));
        // 125000 ms is 125 s, which is 2 minutes with 5 s left over, giving "2:05". In the same
        // way 3725000 ms is 3725 s, which is 62 min 5 s, so there is no hour field.
        assertEquals("2:05", durationText(125000));
        // Hours stay in the minutes.
        assertEquals("62:05", durationText(3725000));
    }
}
