/*
 * Tests two custom views. For TimelineVideoView, a short MP4 is built and its duration registered
 * with the shadow retriever. The view is laid out at 1024 px and the test waits for frame
 * extraction to finish. The handles are then dragged, and the times its listener reports are
 * stored in a shared array and checked. For RoundedCornersImageView, a recording canvas checks
 * that the clip path follows the size of the canvas being drawn on.
 */
package com.belvonex.screenrecorder.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.view.MotionEvent;
import android.view.View;

import com.belvonex.screenrecorder.device.Mp4;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TimelineVideoViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the last left and right times from the listener. A refused drag leaves the previous
     * values in place.
     */
    private final long[] times = new long[2];

    @Test
    public void handlesStayAtLeastOneSecondApart() throws Exception {
        // 4 s over 1024 px: a second is 256 px; the window starts at 1 s to 3 s.
        TimelineVideoView view = timeline(4);
        assertTimes(1000, 3000);
        // 576 px is 2.25 s, only 0.75 s before the right handle at 3 s, so the move is refused
        // rather than clamped.
        drag(view, 256, 576);
        assertTimes(1000, 3000);
        // 512 px is 2 s, exactly one second before the right handle, which is allowed.
        drag(view, 256, 512);
        assertTimes(2000, 3000);
        // Moving the right handle from 768 px (3 s) to 704 px (2.75 s) would leave it 0.75 s after
        // the left handle at 2 s, so it stays put.
        drag(view, 768, 704);
        assertTimes(2000, 3000);
        // A video of one second or less is chosen whole.
        timeline(1);
        assertTimes(0, 1000);
    }

    private TimelineVideoView timeline(int seconds) throws Exception {
        File video = Mp4.make(tmp.getRoot(), seconds + ".mp4", seconds);
        // The retriever shadow only reports metadata that has been registered, so the duration is
        // set here to match the file's length.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, seconds * 1000 + "");
        TimelineVideoView view = new TimelineVideoView(RuntimeEnvironment.getApplication());
        view.setTimelineViewListener(new TimelineVideoView.TimelineViewListener() {
            @Override
            public void onLeftChanged(long time) {
                times[0] = time;
            }

            @Override
            public void onRightChanged(long time) {
                times[1] = time;
            }
        });
        // The exact width of 1024 px is what gives the 256 px per second used by the drags for a 4
        // s video.
        view.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1024, 100);
        // The log is cleared first, so the wait below only matches this view's "onFinish" and not
        // one left over from an earlier timeline in the same test.
        ShadowLog.clear();
        view.setVideoPath(video.getPath());
        view.draw(new Canvas(Bitmap.createBitmap(1024, 100, Bitmap.Config.ARGB_8888)));
        // Its frames are made by ffmpeg; the next ffmpeg job may start once it has finished.
        Mp4.idleUntil(() -> ShadowLog.getLogsForTag("TimelineVideoView").stream()
                .anyMatch(log -> log.msg.startsWith("onFinish")));
        return view;
    }

    private void assertTimes(long left, long right) {
        assertArrayEquals(new long[]{left, right}, times);
    }

    public static void drag(View view, float from, float to) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState. DOWN lands
            // at "from", MOVE and UP land at "to", and y = 5 lies inside the 100 px height.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? from : to, 5, 0));
        }
    }

    @Test
    public void aRoundedImageClipsToTheCanvasItIsDrawnOn() {
        RoundedCornersImageView view = new RoundedCornersImageView(RuntimeEnvironment.getApplication(), null);
        final RectF clip = new RectF();
        // This canvas records the bounds of the last path clipped on it, so the test can see the
        // clip the view used.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean clipPath(Path path) {
                path.computeBounds(clip, true);
                return super.clipPath(path);
            }
        };
        view.draw(canvas);
        // The same canvas is redrawn on a 100×50 bitmap, so the clip has to follow the new canvas
        // size rather than the first 200×200 one.
        canvas.setBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        assertEquals(new RectF(0, 0, 100, 50), clip);
    }
}
