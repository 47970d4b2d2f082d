/*
 * Full-screen player for one recorded video, whose path and optional start and end times arrive as
 * intent extras. An interstitial is requested in onCreate; when it is dismissed or fails, playback
 * starts, or is armed to start once the player is prepared. The player is built in onResume and
 * released in onPause. Tapping the video toggles the controls, which hide themselves 3 s after
 * being shown; hiding switches the window to immersive mode. When the activity was started for a
 * result, a save button returns result code 3456.
 */
package com.belvonex.screenrecorder;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdRequest;
import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.utils.PreferenceUtils;
import com.belvonex.screenrecorder.views.MediaControllerView;

import player.VideoPlayer;

public class PreviewVideoActivity extends AppCompatActivity implements View.OnClickListener,
        VideoPlayer.OnPreparedListener, VideoPlayer.OnCompletionListener, InterstitialAdListener {


    /**
     * Tracks whether the overlay controls are on screen; toggleControls reads it to pick hide or
     * show.
     */
    private boolean controlsVisible;
    private PlayerView playerView;
    private MediaControllerView mediaController;
    private String videoSource;
    /**
     * Playback range in the units MediaControllerView.setRange takes. An endTime of 0 means the
     * whole video is played.
     */
    private int startTime;
    private int endTime;
    private ViewGroup controlsContainer;
    private ImageView backButton;
    private InterstitialAd facebookAd;
    private com.google.android.gms.ads.InterstitialAd adMobInterstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_video);
        /**
         * Load ad
         */
        loadAd();

        /**
         * Read incoming argumets
         */
        readArguments(getIntent().getExtras());

        // Controls start visible; onPostCreate queues the first hide 100 ms later.
        controlsVisible = true;
        mediaController = ((MediaControllerView) findViewById(R.id.media_controler_view));
        controlsContainer = (ViewGroup) findViewById(R.id.fullscreen_content_controls);
        backButton = ((ImageView) findViewById(R.id.back_button));
        backButton.setOnClickListener(this);
    }

    private void loadAd() {

        Log.e(TAG, "showAd");
        // Chooses the loader by ad network value, and here the value is the fixed FACEBOOK
        // constant.
        switch (PreferenceUtils.AutoAdNetwork.FACEBOOK) {
            case FACEBOOK:
                loadFacebookAd();
                break;
            case ADMOB:
                loadAdMob();
                break;
            default:
                break;
        }
    }

    private void loadAdMob() {
        Log.e(TAG, "load ADMOB AD");
        adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
        adMobInterstitial.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        adMobInterstitial.loadAd(adRequest);

        // Both a closed ad and a failed load start playback, so a missing ad never blocks the
        // video.
        adMobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                resumePlayback();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                resumePlayback();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adMobInterstitial.show();
            }
        });

    }

    private void loadFacebookAd() {
        Log.e(TAG, "load FB AD");
        facebookAd = new InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID_PREVIEW");
/**
 * Set the listener to receive state change updates
*/
        facebookAd.setAdListener(this);
        facebookAd.loadAd();
    }

    /**
     * Gate checked both by the delayed hide runnable and by the touch listener before they
     * reschedule a hide.
     */
    private boolean autoHideEnabled = true;
    private final Handler handler = new Handler();
    private String TAG = "Preview Video";

    @Override
    public void onError(Ad ad, AdError adError) {
        // A failed Facebook load starts playback directly.
        resumePlayback();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        facebookAd.show();
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    /**
     * Applies immersive sticky full-screen flags. hideControls posts this 300 ms after hiding, and
     * showControls cancels it if still pending.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }
    };
    private final Runnable showActionBarRunnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };
    /**
     * Target of scheduleHide. It checks autoHideEnabled when it runs, so a hide already queued is
     * skipped if auto-hide is turned off.
     */
    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if (autoHideEnabled) {
                hideControls();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        setupPlayer();
    }

    /**
     * Either starts a player that is already prepared, or sets autostart so playback begins once
     * preparation finishes. Null-safe for calls that arrive before onCreate assigns the
     * controller.
     */
    private void resumePlayback() {
        if (mediaController != null) {
            if (mediaController.isPrepared()) {
                mediaController.startPlayback();
            } else {
                mediaController.setAutostart(true);
            }
        }
    }

    /**
     * Rebuilds playback on every resume, since onPause releases the player. Listeners are
     * reattached each time.
     */
    private void setupPlayer() {
        playerView = (PlayerView) findViewById(R.id.fullscreen_content);
        if (endTime != 0) {
            mediaController.attachPlayer(playerView, videoSource)
                    .setRange(startTime, endTime)
                    .initPlayback(false, this);
        } else {
            mediaController.attachPlayer(playerView, videoSource)
                    .initPlayback(false, this);

        }
        mediaController.setTextColorsWhite();
        ImageView saveCrop = (ImageView) findViewById(R.id.save_crop_video);
        // getCallingPackage is non-null only when the activity was started for a result, so the
        // save button is shown only then.
        if (getCallingPackage() != null) {
            saveCrop.setOnClickListener(this);
        } else {
            saveCrop.setVisibility(View.GONE);
        }
        findViewById(R.id.clickable_view).setOnClickListener(this);
        findViewById(R.id.media_controler_view).setOnTouchListener(touchListener);


    }

    /**
     * Requires non-null extras. A missing time key reads as 0, so a missing end time means no
     * range.
     */
    private void readArguments(Bundle args) {
        videoSource = args.getString("video.source.key");
        startTime = args.getInt("start.time.key");
        endTime = args.getInt("end.time.key");
    }

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (autoHideEnabled) {
                scheduleHide(3000);
            }
            // Returning true consumes the touch, so touches on the controller only restart the 3 s
            // hide timer here.
            return true;
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created.
        scheduleHide(100);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here pairs with setupPlayer in onResume; the player exists only while the
        // activity is resumed.
        mediaController.releasePlayer();
    }

    private void toggleControls() {

        // Animates the container change as a fade. Only showing schedules the next auto-hide.
        TransitionManager.beginDelayedTransition(controlsContainer, new Fade());
        if (controlsVisible) {
            hideControls();
        } else {
            showControls();
            scheduleHide(3000);
        }
    }

    /**
     * Hides the action bar and controls at once. Any pending action-bar show is cancelled so it
     * cannot reappear, and immersive mode follows 300 ms later.
     */
    private void hideControls() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        controlsContainer.setVisibility(View.GONE);
        controlsVisible = false;
        handler.removeCallbacks(showActionBarRunnable);
        handler.postDelayed(hideSystemUiRunnable, 300);
    }

    @SuppressLint("InlinedApi")
    private void showControls() {
        // Keeps the layout-stable flags without the hide flags, so the system bars return while
        // content stays in place.
        playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        controlsVisible = true;
        TransitionManager.beginDelayedTransition(controlsContainer, new Fade());
        controlsContainer.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideSystemUiRunnable);
        handler.postDelayed(showActionBarRunnable, 300);
    }


    /**
     * Schedules a call to hide() in [delay] milliseconds, canceling any
     * previously scheduled calls.
     */
    private void scheduleHide(int delayMillis) {
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, delayMillis);
    }


    @Override
    public void onPrepared(VideoPlayer player) {
        player.start();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.clickable_view:
                toggleControls();
                break;
            case R.id.save_crop_video:
                // Result code 3456 tells the caller the user chose to save.
                setResult(3456);
                finish();
                break;
        }
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        resumePlayback();
    }

    @Override
    public void onCompletion(VideoPlayer player) {
        // Shows the controls without scheduling a hide, so they stay visible after the video ends.
        showControls();
    }
}
