/*
 * Drives the video preview screen under Robolectric on a four-second clip limited to the range 1 s
 * to 3 s, which is passed in through the start and end time extras. One test lets playback run
 * from the range start until the play button deselects at the range end, then leaves through the
 * back button. The other drags the seek bar to its maximum and checks that pressing play there
 * does not restart playback. Both tests take the play button's selected state as the sign that
 * playback is running.
 */
package com.belvonex.screenrecorder;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.device.Mp4;
import com.belvonex.screenrecorder.views.MediaControllerView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreviewVideoActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void playsItsRangeToTheEndThenGoesBack() throws Exception {
        PreviewVideoActivity activity = open();
        final View play = activity.findViewById(R.id.v_media_control_play_pause);
        final Player player = ((PlayerView) activity.findViewById(R.id.fullscreen_content)).getPlayer();

        // Selection marks the start of playback, and the position must still be near the range
        // start: under 1100 ms, so within 100 ms of the 1000 ms start.
        Mp4.idleUntil(() -> play.isSelected());
        assertTrue(player.getCurrentPosition() < 1100);
        // The duration label shows the range length, 3000 − 1000 = 2000 ms, rather than the clip's
        // four seconds.
        assertEquals("00:02.0", ((TextView) activity.findViewById(R.id.v_media_control_duration_time)).getText());
        // It stops at the end of the range, a second before the video's, and shows the controls.
        Mp4.idleUntil(() -> !play.isSelected());
        // A stop between 3000 and 3500 ms passes, so a player that ran on to the clip's 4000 ms
        // end fails.
        assertTrue(player.getCurrentPosition() >= 3000 && player.getCurrentPosition() < 3500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fullscreen_content_controls).getVisibility());

        activity.findViewById(R.id.back_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playAfterADragToTheEndOfTheRangeStaysStopped() throws Exception {
        PreviewVideoActivity activity = open();
        final View play = activity.findViewById(R.id.v_media_control_play_pause);
        final Player player = ((PlayerView) activity.findViewById(R.id.fullscreen_content)).getPlayer();
        Mp4.idleUntil(() -> play.isSelected());

        // The drag is replayed by calling the controller's SeekBar listener methods in the order a
        // touch delivers them: start tracking, a user-made change to the maximum, then stop
        // tracking.
        MediaControllerView controller = activity.findViewById(R.id.media_controler_view);
        SeekBar seekBar = activity.findViewById(R.id.v_media_control_seekbar);
        controller.onStartTrackingTouch(seekBar);
        seekBar.setProgress(seekBar.getMax());
        controller.onProgressChanged(seekBar, seekBar.getMax(), true);
        controller.onStopTrackingTouch(seekBar);
        // At the range end, play must leave both the button and the player's playWhenReady off
        // instead of playing past 3 s.
        play.performClick();
        assertFalse(play.isSelected());
        assertFalse(player.getPlayWhenReady());
    }

    /** Previews a new four-second clip from 1 s to 3 s. */
    private PreviewVideoActivity open() throws Exception {
        // The TemporaryFolder rule deletes the clip after each test.
        File video = Mp4.make(tmp.getRoot(), "clip.mp4", 4);
        return Robolectric.buildActivity(PreviewVideoActivity.class, new Intent()
                .putExtra("video.source.key", video.getAbsolutePath())
                .putExtra("start.time.key", 1000).putExtra("end.time.key", 3000)).setup().get();
    }
}
