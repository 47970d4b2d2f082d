/*
 * Custom play/pause button, seek bar and time labels that drive an ExoVideoPlayer shown in a
 * PlayerView, optionally limited to a start and end time in milliseconds. Calls are expected in
 * the order attachPlayer, optional setRange, then initPlayback. onPrepared then sizes the seek bar
 * to the range or to the whole duration and may start playback. While playing, updateProgress
 * reposts itself every 50 ms; reaching endTime marks completion, pauses, and notifies the
 * listeners passed to initPlayback. Seek bar positions are relative to startTime, player positions
 * absolute.
 */
package com.belvonex.screenrecorder.views;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import player.ExoVideoPlayer;
import player.VideoPlayer;

import com.google.android.exoplayer2.ui.PlayerView;
import com.belvonex.screen.recorder.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MediaControllerView extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, VideoPlayer.OnCompletionListener, VideoPlayer.OnPreparedListener {

    private ImageView playPauseButton;
    private TextView currentTimeView;
    private TextView durationView;
    private SeekBar seekBar;
    private ExoVideoPlayer player;
    private boolean autoStart;
    private boolean completed;
    private boolean prepared;
    /**
     * Varargs from initPlayback; null until that call, which both notify loops check.
     */
    private VideoPlayer.OnCompletionListener[] listeners;

    public MediaControllerView(Context context) {
        super(context);
        initViews();
    }

    public MediaControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.v_media_control, this);
        playPauseButton = (ImageView) findViewById(R.id.v_media_control_play_pause);
        currentTimeView = (TextView) findViewById(R.id.v_media_control_current_time);
        durationView = (TextView) findViewById(R.id.v_media_control_duration_time);
        seekBar = (SeekBar) findViewById(R.id.v_media_control_seekbar);
        playPauseButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Absolute player positions in milliseconds; endTime stays 0 until setRange or onPrepared sets
     * it.
     */
    private int startTime = 0;
    private int endTime = 0;

    private boolean rangeSet = false;

    public MediaControllerView attachPlayer(PlayerView playerView, String videoPath) {
        this.player = new ExoVideoPlayer(getContext());
        Log.e("MediaControllerView", "videoPath: " + videoPath);
        this.player.setDataSource(Uri.encode(videoPath));
        playerView.setPlayer(this.player.getPlayer());
        // Hides the PlayerView's own controls so this view is the only controller.
        playerView.setUseController(false);
        return this;
    }

    public void initPlayback(boolean autoStart, VideoPlayer.OnCompletionListener... listeners) {
        this.autoStart = autoStart;
        player.prepare();
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);
        this.listeners = listeners;
    }

    public void setTextColorsWhite() {
        currentTimeView.setTextColor(Color.WHITE);
        durationView.setTextColor(Color.WHITE);
    }

    // Updates the seek bar and time every 50 ms until the end of the range is reached.
    private void updateProgress() {
        int currentTime = player.getCurrentPosition();
        // Example with range 2000 to 5000: at position 3500 the bar shows 1500 and the label shows
        // formatTime(1500); at 5000 or later the else branch ends playback.
        if (currentTime < endTime) {
            seekBar.setProgress(player.getCurrentPosition() - startTime);
            currentTimeView.setText(formatTime(currentTime - startTime));
            seekBar.postDelayed(progressUpdater, 50);
        } else {
            completed = true;
            pausePlayback();
            if (this.listeners != null) {
                for (VideoPlayer.OnCompletionListener listener : this.listeners) {
                    // Listeners receive the ExoVideoPlayer, the same object onCompletion receives
                    // from the player.
                    listener.onCompletion(player);
                }
            }
        }
    }

    private String formatTime(int timeInMilliseconds) {
        // UTC makes the Date's epoch offset read as elapsed time whatever the device zone is; S
        // prints the millisecond count, so 1500 becomes 00:01.500.
        SimpleDateFormat format = new SimpleDateFormat("mm:ss.S");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timeInMilliseconds));
    }

    @Override
    public void onClick(View view) {
        if (player.isPlaying()) {
            pausePlayback();
        } else {
            // After completion the player is rewound to startTime first, so the range plays again
            // from its start.
            if (!completed) {
                startPlayback();
            } else {
                player.seekTo(startTime);
                startPlayback();
                completed = false;
            }
        }
    }

    /**
     * Only onPrepared applies the range to the seek bar and labels, so calling this after
     * preparation changes endTime alone.
     */
    public MediaControllerView setRange(int startTime, int endTime) {
        this.rangeSet = true;
        this.startTime = startTime;
        Log.e("MediaControllerView", "vid start: " + startTime);
        this.endTime = endTime;
        return this;
    }

    private int rangeLength(int start, int end) {
        return end - start;
    }

    private void pausePlayback() {
        player.pause();
        playPauseButton.setSelected(false);
        // Stops the 50 ms progress loop.
        removeCallbacks(progressUpdater);
    }

    public void startPlayback() {
        // This check runs before start. If the position is already at or past endTime, playback is
        // marked completed and paused, and not started.
        updateProgress();
        // updateProgress may have just paused and marked completion; this check keeps start from
        // running past endTime.
        if (player.getCurrentPosition() >= endTime) {
            return;
        }
        player.start();
        playPauseButton.setSelected(true);
    }

    public void releasePlayer() {
        if (player != null) {
            player.release();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        pausePlayback();
        // Dragging clears completion, so the next click plays from the dragged position instead of
        // rewinding.
        completed = false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
        if (fromUser) {
            // Bar progress is relative, so startTime is added back: with start 2000, dragging to
            // 700 seeks to 2700.
            player.seekTo(seekBar.getProgress() + startTime);
            currentTimeView.setText(formatTime(player.getCurrentPosition() - startTime));
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Whole-file mode: startTime stays 0 and endTime becomes the full duration, so progress equals
     * the player position.
     */
    private void initDuration() {
        durationView.setText(formatTime(player.getDuration()));
        currentTimeView.setText("00:00.0");
        seekBar.setMax(player.getDuration());
        endTime = player.getDuration();
    }

    @Override
    public void onPrepared(VideoPlayer mediaPlayer) {
        prepared = true;
        if (rangeSet) {
            setupRangePlayback();
        } else {
            initDuration();
        }

        if (autoStart) {
            startPlayback();
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setAutostart(boolean isAutostart) {
        this.autoStart = isAutostart;
    }

    private void setupRangePlayback() {
        // Example: range 2000 to 5000 gives a seek bar max of 3000 and a duration label of
        // formatTime(3000), and the player is moved to 2000.
        int duration = rangeLength(startTime, endTime);
        seekBar.setMax(duration);
        durationView.setText(formatTime(duration));
        currentTimeView.setText("00:00.0");
        player.seekTo(startTime);
    }

    @Override
    public void onCompletion(VideoPlayer mediaPlayer) {
        // Reported by the player itself; unlike updateProgress it does not call pausePlayback.
        completed = true;
        if (this.listeners != null) {
            for (VideoPlayer.OnCompletionListener listener : this.listeners) {
                listener.onCompletion(mediaPlayer);
            }
        }
    }

    /**
     * Takes an absolute position, not offset by startTime; does nothing before attachPlayer.
     */
    public void seekTo(int positionInMilliseconds) {
        if (player != null) {
            player.seekTo(positionInMilliseconds);
        }
    }
}
