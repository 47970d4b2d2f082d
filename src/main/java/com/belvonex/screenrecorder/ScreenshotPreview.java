/*
 * Shows one image file, passed as the intent's data string, in a zoomable view with an overlay of
 * share, delete and back buttons. A tap on the image flips controlsVisible and switches between
 * immersive mode and visible controls. Each switch cancels the opposite pending runnable on the
 * shared handler and posts its own after 300 ms, so quick taps leave only the last state in
 * effect. Touching the control area restarts a one-second timer that hides the controls again. The
 * same data string serves as the image URI, the file to delete and the source of the share URI.
 */
package com.belvonex.screenrecorder;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.utils.DirectoryUtils;

import java.io.File;

@Deprecated
public class ScreenshotPreview extends AppCompatActivity implements View.OnClickListener {
    private boolean controlsVisible;
    private View controlsView;
    private SubsamplingScaleImageView imageView;
    private ImageView shareButton;
    private ImageView deleteButton;
    private String filePath;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screenshot_preview);
        filePath = getIntent().getDataString();
        // Without data there is nothing to show, share or delete, so onCreate throws here instead
        // of failing later in those methods.
        if (filePath == null) throw new IllegalArgumentException("This activity must have file set as data");

        controlsVisible = false;
        controlsView = findViewById(R.id.fullscreen_content_controls);
        shareButton = (ImageView) findViewById(R.id.btnActivityImageViewMenuShare);
        deleteButton = (ImageView) findViewById(R.id.btnActivityImageViewMenuDelete);
        backButton = (ImageView) findViewById(R.id.back_button);
        imageView = (SubsamplingScaleImageView) findViewById(R.id.fullscreen_content);
        // Enters immersive mode shortly after the layout is set, matching controlsVisible = false.
        handler.postDelayed(hideUiRunnable, 300);

        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        imageView.setImage(ImageSource.uri(filePath).tiling(false));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFullscreen();
            }
        });
        // Any touch on this area delays the automatic hide; see touchListener.
        findViewById(R.id.controlView).setOnTouchListener(touchListener);
    }

    private void toggleFullscreen() {

        if (controlsVisible) hideControls();
        else showControls();
    }

    private void hideControls() {
        // Action bar and controls disappear at once, but the immersive flags are applied only
        // after 300 ms. Removing showUiRunnable first stops a pending show from undoing this hide.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();
        controlsView.setVisibility(View.GONE);
        controlsVisible = false;
        handler.removeCallbacks(showUiRunnable);
        handler.postDelayed(hideUiRunnable, 300);
    }

    @SuppressLint("InlinedApi")
    private void showControls() {
        // Keeps only the layout flags, which clears the hide and fullscreen flags so the system
        // bars return while content stays laid out behind them.
        imageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        controlsVisible = true;
        // Without this removal, a pending hide would re-enter immersive mode after the controls
        // appear.
        handler.removeCallbacks(hideUiRunnable);
        handler.postDelayed(showUiRunnable, 300);
    }

    /**
     * Field initializers run at construction, before onCreate, so the handler exists by the first
     * postDelayed and its runnables run on the thread that built the activity.
     */
    private final Handler handler = new Handler();
    private final Runnable hideUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // With IMMERSIVE_STICKY, a swipe shows the system bars only for a moment and they hide
            // again without these flags being cleared.
            imageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    };
    private final Runnable showUiRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.show();
            controlsView.setVisibility(View.VISIBLE);
        }
    };

    private void scheduleHide(int delayMillis) {
        // Removing first keeps a single pending hide, so each new touch restarts the countdown
        // instead of adding another one.
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, delayMillis);
    }

    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            scheduleHide(1000);
            // Returning false leaves the event unconsumed, so normal touch handling goes on and
            // clicks still fire.
            return false;
        }
    };


    @Override
    public void onClick(View view) {
        // Views are matched by reference against the fields set in onCreate.
        if (view == shareButton) {
            shareImage();
        } else if (view == deleteButton) {
            deleteImage();
        } else if (view == backButton) {
            finish();
        }
    }

    private void deleteImage() {
        File file = new File(filePath);
        // File.delete returns false rather than throwing when the file cannot be removed, so both
        // outcomes are handled here.
        boolean deleted = file.delete();
        if (deleted) {
            // Scanning a path that no longer exists lets the media store drop its entry; the
            // activity then closes because nothing is left to show.
            MediaScannerConnection.scanFile(this, new String[]{filePath}, null, null); // update system media scanned
            finish();
        } else {
            // On failure the preview stays open with the image still shown.
            Toast.makeText(this, "Failed to delete " + file.getName(), Toast.LENGTH_SHORT).show();
        }
    }

    private void shareImage() {
        final Uri bmpUri = DirectoryUtils.getUriForFile(this, filePath);
        // The read grant lets the chosen app open the URI. The type is always declared as JPEG,
        // whatever the file holds.
        Intent shareIntent = new Intent(Intent.ACTION_SEND)
                .setDataAndType(bmpUri, "image/jpeg")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Intent.EXTRA_STREAM, bmpUri);
        startActivity(Intent.createChooser(shareIntent, "Share image"));
    }

}
