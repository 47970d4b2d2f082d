package player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * VideoPlayer on ExoPlayer. Times are in milliseconds. Prepared fires once, on the first ready
 * state; completion fires each time playback reaches the end.
 */
public class ExoVideoPlayer implements VideoPlayer {

    private final SimpleExoPlayer player;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private boolean prepared = false;

    public ExoVideoPlayer(Context context) {
        player = new SimpleExoPlayer.Builder(context).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Seeking goes through buffering back to ready, so only the first ready counts as
                // prepared.
                if (state == Player.STATE_READY && !prepared) {
                    prepared = true;
                    if (preparedListener != null) {
                        preparedListener.onPrepared(ExoVideoPlayer.this);
                    }
                } else if (state == Player.STATE_ENDED) {
                    if (completionListener != null) {
                        completionListener.onCompletion(ExoVideoPlayer.this);
                    }
                }
            }
        });
    }

    /**
     * Takes the path as Uri.encode made it: parsed, it is a Uri without a scheme whose decoded path
     * is the file, which ExoPlayer reads as a local file.
     */
    public void setDataSource(String source) {
        player.setMediaItem(MediaItem.fromUri(Uri.parse(source)));
    }

    public void prepare() {
        player.prepare();
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
    }

    /**
     * For PlayerView.setPlayer, which draws the video.
     */
    public SimpleExoPlayer getPlayer() {
        return player;
    }

    @Override
    public void start() {
        player.play();
    }

    public void pause() {
        player.pause();
    }

    /**
     * False while buffering and after the end, so a tap at the end starts over instead of pausing.
     */
    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void seekTo(int positionInMilliseconds) {
        player.seekTo(positionInMilliseconds);
    }

    public int getCurrentPosition() {
        return (int) player.getCurrentPosition();
    }

    public int getDuration() {
        return (int) player.getDuration();
    }

    public void release() {
        player.release();
    }
}
