package player;

/**
 * The playback calls the app's listeners are handed, so they can start the player that reports
 * to them.
 */
public interface VideoPlayer {

    void start();

    interface OnPreparedListener {
        void onPrepared(VideoPlayer player);
    }

    interface OnCompletionListener {
        void onCompletion(VideoPlayer player);
    }
}
