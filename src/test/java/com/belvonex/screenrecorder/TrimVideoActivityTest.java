/*
 * Exercises the trim screen on generated clips whose duration is also registered with the metadata
 * retriever shadow. The timeline fills with frames that ffmpeg extracts, dragging its handles
 * updates the start, length and end labels, the preview screen plays the choice and hands the save
 * back, and ffmpeg writes a shorter file. Other tests check label formatting in a zone with a
 * half-hour offset, the refusal of a save while another ffmpeg command runs (under Arabic locale
 * qualifiers), and that the timeline draws the extracted frames in file order, including after a
 * switch to another video. Results are read from the latest alert dialog's message and from the
 * lines the timeline logs when frames load.
 */
package com.belvonex.screenrecorder;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.support.constraint.ConstraintLayout;
import android.widget.TextView;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.device.Mp4;
import com.belvonex.screenrecorder.views.TimelineVideoView;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static com.belvonex.screenrecorder.views.TimelineVideoViewTest.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrimVideoActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by open() or directly by a test, and read by assertLabels and assertFramesInOrder.
     */
    private TrimVideoActivity activity;

    @Test
    public void trimsTheChosenPartIntoAShorterFile() throws Exception {
        final TimelineVideoView timeline = open();
        // Ten frames from ffmpeg, side by side, are wider than the timeline's 45:8.
        Mp4.idleUntil(() -> !"H,45:8".equals(((ConstraintLayout.LayoutParams) timeline.getLayoutParams()).dimensionRatio));
        // Before any drag, the choice sits in the middle of the four-second clip: start 1 s,
        // length 2 s, end 3 s.
        assertLabels("00:01.0", "00:02.0", "00:03.0");
        int w = timeline.getWidth();
        timeline.draw(new Canvas(Bitmap.createBitmap(w, timeline.getHeight(), Bitmap.Config.ARGB_8888)));

        // The whole video chosen: nothing to trim.
        drag(timeline, w / 4, -10);
        drag(timeline, w * 3 / 4, w + 10);
        assertLabels("00:00.0", "00:04.0", "00:04.0");
        activity.findViewById(R.id.save_crop_video).performClick();
        assertEquals("Nothing to trim", ShadowToast.getTextOfLatestToast());

        // Moving each handle in by an eighth of the width gives 4000 / 8 = 500 ms at each end:
        // start 0.5 s, end 3.5 s, length 3 s.
        drag(timeline, 0, w / 8);
        drag(timeline, w, w * 7 / 8);
        assertLabels("00:00.500", "00:03.0", "00:03.500");

        // The preview plays the choice and saves from there.
        activity.findViewById(R.id.preview_button).performClick();
        // The preview is started for a result, and its intent is replayed into a
        // PreviewVideoActivity built by hand.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<PreviewVideoActivity> controller = Robolectric.buildActivity(PreviewVideoActivity.class, started.intent).create();
        PreviewVideoActivity preview = controller.get();
        // Set right after create, before the rest of the lifecycle runs.
        shadowOf(preview).setCallingPackage(activity.getPackageName());
        controller.start().postCreate(null).resume().visible();
        final TextView length = preview.findViewById(R.id.v_media_control_duration_time);
        // The label starts at "00:00.0", so waiting for it to change waits for the clip to load;
        // it then shows the 3 s chosen length.
        Mp4.idleUntil(() -> !"00:00.0".equals(length.getText().toString()));
        assertEquals("00:03.0", length.getText().toString());
        preview.findViewById(R.id.save_crop_video).performClick();
        // The preview's result code is fed back to the trim activity by hand, under the intent
        // that started it.
        shadowOf(activity).receiveResult(started.intent, shadowOf(preview).getResultCode(), null);

        Mp4.idleUntil(() -> message().startsWith("Video saved as "));
        // The saved path follows the "Video saved as " prefix in the message; the new file must
        // last about 3 s, within 400 ms either way.
        long ms = Mp4.durationMs(new File(message().substring("Video saved as ".length())));
        assertTrue(ms > 2600 && ms < 3400);
    }

    @Test
    public void labelsShowMinutesSecondsAndMillisecondsInAnyTimeZone() {
        // Only the creation runs in another zone, and the finally restores the default even if
        // create throws. Kolkata's half-hour offset from UTC would shift the minutes of any label
        // formatted as a local time.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            activity = Robolectric.buildActivity(TrimVideoActivity.class, new Intent()).create().get();
        } finally {
            TimeZone.setDefault(zone);
        }
        // Calls the listener methods directly: a start of 1500 ms and an end of 65250 ms give a
        // length of 63750 ms, shown as "01:03.750".
        activity.onLeftChanged(1500);
        activity.onRightChanged(65250);
        assertLabels("00:01.500", "01:03.750", "01:05.250");
        // 600000 ms is ten minutes. Whole seconds show one decimal digit ("10:00.0"), while
        // fractions show three ("00:01.500").
        activity.onRightChanged(600000);
        activity.onLeftChanged(0);
        assertLabels("00:00.0", "10:00.0", "10:00.0");
    }

    @Test
    @Config(qualifiers = "ar-rEG")
    public void savesWithArabicDigitsButNotWhileFfmpegIsBusy() throws Exception {
        final TimelineVideoView timeline = open();
        Mp4.idleUntil(() -> !"H,45:8".equals(((ConstraintLayout.LayoutParams) timeline.getLayoutParams()).dimensionRatio));

        // while another ffmpeg command runs (here one second of sound read at its own pace) the
        // save is refused and its dialog closed
        final boolean[] busy = {true};
        // -re reads the input at its native rate, so the one-second sine source keeps ffmpeg busy
        // for about a second, and the null muxer discards the output.
        FFmpeg.getInstance(activity).execute(new String[]{"-re", "-f", "lavfi", "-i", "sine=duration=1", "-f", "null", "-"}, new ExecuteBinaryResponseHandler() {
            @Override
            public void onFinish() {
                busy[0] = false;
            }
        });
        activity.findViewById(R.id.save_crop_video).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Waiting for onFinish leaves ffmpeg free for the next save.
        Mp4.idleUntil(() -> !busy[0]);

        activity.findViewById(R.id.save_crop_video).performClick();
        // The save is done once the latest dialog is no longer the progress dialog; the message is
        // passed as the assertion text so that a failure shows it.
        Mp4.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertTrue(message(), message().startsWith("Video saved as "));
    }

    /** Opens the trim screen on a new four-second clip; returns its timeline. */
    private TimelineVideoView open() throws Exception {
        activity = Robolectric.buildActivity(TrimVideoActivity.class, new Intent()
                .putExtra("video.path", clip("clip.mp4", 4).getPath())).setup().get();
        return activity.findViewById(R.id.timeLineView);
    }

    private File clip(String name, int seconds) throws Exception {
        File video = Mp4.make(tmp.getRoot(), name, seconds);
        // The shadow retriever cannot read the file, so the duration is registered by path as a
        // string in milliseconds; 4 seconds gives "4000".
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, seconds * 1000 + "");
        return video;
    }

    private static String message() {
        // Returns an empty string until an alert dialog exists, so the startsWith checks can poll
        // before one appears.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? ""
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void assertLabels(String start, String length, String end) {
        assertEquals(start, ((TextView) activity.findViewById(R.id.v_trim_start_time)).getText().toString());
        assertEquals(length, ((TextView) activity.findViewById(R.id.v_trim_duration)).getText().toString());
        assertEquals(end, ((TextView) activity.findViewById(R.id.v_trim_end_time)).getText().toString());
    }

    @Test
    public void theTimelineDrawsTheFramesOfItsVideoInTimeOrder() throws Exception {
        TimelineVideoView timeline = open();
        // Each frame load logs a line starting with "frames: " under the timeline's tag, so the
        // count of those lines is the number of loads so far.
        Mp4.idleUntil(() -> framesLoaded() == 1);
        assertFramesInOrder(timeline);

        // Another video on the same timeline gets frames of its own.
        File other = clip("other.mp4", 3);
        // Same timeline with a new path: the second load must replace the first video's frames.
        timeline.setVideoPath(other.getPath());
        Mp4.idleUntil(() -> framesLoaded() == 2);
        assertFramesInOrder(timeline);
    }

    private static long framesLoaded() {
        return ShadowLog.getLogsForTag("TimelineVideoView").stream().filter(log -> log.msg.startsWith("frames: ")).count();
    }

    /** Frame i drawn is ffmpeg's out(i+1).jpeg, and each file is drawn once. */
    private void assertFramesInOrder(TimelineVideoView timeline) {
        final List<Bitmap> drawn = new ArrayList<>();
        // The Canvas subclass records each bitmap passed to drawBitmap(Bitmap, float, float,
        // Paint) instead of drawing it; draws through the other overloads are not counted.
        timeline.draw(new Canvas(Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(bitmap);
            }
        });
        // The number of files in the external TempImg directory must equal the number of bitmaps
        // drawn.
        File frames = activity.getExternalFilesDir("TempImg");
        assertEquals(frames.list().length, drawn.size());
        for (int i = 0; i < drawn.size(); i++) {
            // Files are numbered from 1, so drawn bitmap i is compared pixel by pixel with
            // out(i+1).jpeg.
            assertTrue(drawn.get(i).sameAs(BitmapFactory.decodeFile(new File(frames, "out" + (i + 1) + ".jpeg").getPath())));
        }
    }
}
