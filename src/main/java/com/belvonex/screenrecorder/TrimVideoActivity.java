/*
 * Lets the user mark a start and end point on a video timeline and saves that span as a new file
 * with FFmpeg; a preview screen can trigger the same save. The video path comes from an intent
 * extra. The timeline listener methods store the chosen bounds in trimStart and trimEnd, seek the
 * player there and refresh three time labels. Saving, from the toolbar button or from a preview
 * result, runs trimVideo with those bounds, shows a progress dialog and reports the outcome in a
 * dialog. The player is attached on each resume and released on each pause.
 */
package com.belvonex.screenrecorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdRequest;
import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.utils.DirectoryUtils;
import com.belvonex.screenrecorder.utils.PreferenceUtils;
import com.belvonex.screenrecorder.views.MediaControllerView;
import com.belvonex.screenrecorder.views.TimelineVideoView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TrimVideoActivity extends AppCompatActivity implements View.OnClickListener, InterstitialAdListener, TimelineVideoView.TimelineViewListener {
    private static final String EXTRA_VIDEO_PATH = "video.path";
    private String videoPath;
    private PlayerView playerView;
    private TimelineVideoView timeline;

    private TextView startTimeText;
    private TextView durationText;
    private TextView endTimeText;
    /**
     * Milliseconds; both stay 0 until the timeline reports a handle position.
     */
    private long trimStart = 0, trimEnd = 0;
    private ProgressDialog progressDialog;
    /**
     * With S given once, milliseconds print unpadded; for example, 65432 ms reads 01:05.432.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss.S", Locale.getDefault());
    private com.google.android.gms.ads.InterstitialAd admobAd;
    private InterstitialAd facebookAd;
    private String logTag = "TrimVideoActivity";
    private MediaControllerView mediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cropp_video);
        loadAds();
        // Loads the FFmpeg binary through the same singleton that trimVideo later uses; outcome
        // and exceptions are ignored here.
        initFfmpeg();
        // Must run before initViews and onResume, which read videoPath.
        restoreVideoPath(getIntent().getExtras());
        initViews();
    }

    private void loadAds() {
        PreferenceUtils.AutoAdNetwork network = PreferenceUtils.AutoAdNetwork.FACEBOOK;
        switch (network) {
            case FACEBOOK:
                loadFacebookAd();
                break;
            case ADMOB:
                loadAdmobAd();
                break;
        }
    }

    private void loadFacebookAd() {
        facebookAd = new InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
        facebookAd.setAdListener(this);
        facebookAd.loadAd();
    }

    /**
     * The listener shows the ad as soon as it has loaded; no other call shows it.
     */
    private void loadAdmobAd() {
        admobAd = new com.google.android.gms.ads.InterstitialAd(this);
        admobAd.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
        admobAd.loadAd(new AdRequest.Builder().build());
        admobAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                admobAd.show();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The attach runs in a runnable posted to the root view, after the current UI work.
        // Because onPause releases the player, each resume attaches a new one and passes the same
        // path to the timeline again.
        findViewById(R.id.activity_crop_root).post(new Runnable() {
            @Override
            public void run() {
                mediaController.attachPlayer(playerView, videoPath)
                        .initPlayback(false);
                timeline.setVideoPath(videoPath);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        mediaController.releasePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timeline.recycleFrames();
    }

    @Override
    public void finish() {
        Log.d(logTag, "finish: finished");
        timeline.clearThumbs();
        super.finish();
    }

    private void restoreVideoPath(Bundle extras) {
        // Without extras, videoPath stays null.
        if (extras != null) {
            videoPath = extras.getString(EXTRA_VIDEO_PATH);
        }
    }

    private void initFfmpeg() {
        try {
            FFmpeg.getInstance(this).loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                }
            });
        } catch (FFmpegNotSupportedException e) {

        } catch (Exception e) {

        }
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        timeline = (TimelineVideoView) findViewById(R.id.timeLineView);
        timeline.setTimelineViewListener(this);
        mediaController = (MediaControllerView) findViewById(R.id.media_controler_view);
        playerView = (PlayerView) findViewById(R.id.video_view);
        startTimeText = (TextView) findViewById(R.id.v_trim_start_time);
        durationText = (TextView) findViewById(R.id.v_trim_duration);
        endTimeText = (TextView) findViewById(R.id.v_trim_end_time);
        // The labels are lengths of time, so the local offset must not enter them.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        ImageView saveCropVideo = (ImageView) findViewById(R.id.save_crop_video);
        saveCropVideo.setOnClickListener(this);
        ((TextView) findViewById(R.id.preview_button)).setOnClickListener(this);
    }

    @SuppressLint("SetTextI18n")
    private void updateTimeLabels(long left, long right) {
        // All three labels come from the same two bounds, so the middle one is always right minus
        // left.
        startTimeText.setText(timeFormat.format(left));
        durationText.setText(timeFormat.format(right - left));
        endTimeText.setText(timeFormat.format(right));
    }

    private void trimVideo(long left, long right) {
        // A span from 0 to at least the full length would copy the whole video, so it is refused
        // with a toast and FFmpeg is not run.
        if (left == 0 && right >= timeline.getVideoDuration()) {
            Toast.makeText(this, "Nothing to trim", Toast.LENGTH_SHORT).show();
        } else {
            showProgress();

            final FFmpeg ffmpeg = FFmpeg.getInstance(this);
            String start = formatTime(left);
            String end = formatTime(right);
            Log.d(logTag, "trimVideo: " + start + " to " + end + " full duration: " + formatTime(timeline.getVideoDuration()));
            final String outputName = createOutputName();
            // With -ss after -i, the output drops everything before start. -vcodec copy keeps the
            // video stream unchanged, while other streams use FFmpeg's default handling.
            String[] cmd = new String[]{"-i", videoPath, "-ss", start, "-vcodec", "copy", "-to", end, outputName};
            try {
                // The library calls onFinish after onSuccess or onFailure, so the dialog is
                // dismissed there as well if neither of those did it.
                ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onSuccess(String s) {
                        Log.e(logTag, "onSuccess " + s);
                        // Registers the new file with the media store so other apps can find it.
                        MediaScannerConnection.scanFile(TrimVideoActivity.this, new String[]{outputName}, null, null);
                        // Dismissing while the activity is finishing would touch a window that is
                        // going away, so that case is skipped.
                        if (progressDialog != null && progressDialog.isShowing() && !TrimVideoActivity.this.isFinishing()) {
                            progressDialog.dismiss();
                        }

                        // The activity closes only after the user acknowledges the saved path.
                        new AlertDialog.Builder(TrimVideoActivity.this)
                                .setMessage("Video saved as " + outputName)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                })
                                .show();
                    }

                    @Override
                    public void onProgress(String s) {
                        //onProgress
                    }

                    @Override
                    public void onFailure(String s) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // On failure the activity stays open with the same bounds, so the user can
                        // try again.
                        new AlertDialog.Builder(TrimVideoActivity.this)
                                .setMessage("Failed to save video")
                                .setPositiveButton("Ok :(", null)
                                .show();

                        Log.e(logTag, "onFailure " + s);
                    }

                    @Override
                    public void onStart() {
                        //onStart
                    }

                    @Override
                    public void onFinish() {
                        Log.e(logTag, "onFinish");
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            } catch (FFmpegCommandAlreadyRunningException e) {
                e.printStackTrace();
                progressDialog.dismiss();
            }
        }
    }

    private void showProgress() {
        //Show progress dialog
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so it stays up until one of the callbacks dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Saving video, please wait");
        progressDialog.show();
    }

    private String createOutputName() {
        return DirectoryUtils.buildVideoPath("Trim - ");
    }

    private String formatTime(long time) {
        // Splits the milliseconds into hours, minutes, seconds and a remainder. Example: 3723456
        // ms gives 1 h, then 123456 → 2 min, then 3456 → 3 s, leaving 456 ms, so 01:02:03.456.
        // Hours are not capped and print with more digits past 99.
        long hrs = TimeUnit.MILLISECONDS.toHours(time);
        long min = TimeUnit.MILLISECONDS.toMinutes(time - TimeUnit.HOURS.toMillis(hrs));
        long sec = TimeUnit.MILLISECONDS.toSeconds(time - TimeUnit.HOURS.toMillis(hrs) - TimeUnit.MINUTES.toMillis(min));
        long ms = TimeUnit.MILLISECONDS.toMillis(time - TimeUnit.HOURS.toMillis(hrs) - TimeUnit.MINUTES.toMillis(min) - TimeUnit.SECONDS.toMillis(sec));

        // FFmpeg reads only ASCII digits, whatever the device's locale.
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", hrs, min, sec, ms);
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this listener and are told apart by view id.
        switch (view.getId()) {
            case R.id.save_crop_video:
                trimVideo(trimStart, trimEnd);
                break;
            case R.id.preview_button:
                openPreview();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3456 is the request code used by openPreview. Saving in the preview (result 3456) runs
        // the trim with the current bounds.
        if (requestCode == 3456 && resultCode == 3456) {
            trimVideo(trimStart, trimEnd);
        }
    }

    private void openPreview() {
        Intent intent = new Intent(this, PreviewVideoActivity.class);
        // The preview receives the source path and the current bounds, so it plays the same span
        // that a save would cut.
        intent.putExtra("video.source.key", videoPath);
        // The preview reads the times as ints; long extras would read as 0 there.
        intent.putExtra("start.time.key", (int) trimStart);
        intent.putExtra("end.time.key", (int) trimEnd);
        startActivityForResult(intent, 3456);
    }

    /*
     * FacebookAds
     */
    @Override
    public void onInterstitialDismissed(Ad ad) {

    }

    @Override
    public void onError(Ad ad, AdError error) {

    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Shows the interstitial as soon as it has loaded.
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

    @Override
    public void onLeftChanged(long time) {
        // The player seeks to the new start so the frame at the handle is shown; seekTo takes an
        // int, hence the cast.
        trimStart = time;
        mediaController.seekTo((int) time);
        updateTimeLabels(trimStart, trimEnd);
    }

    @Override
    public void onRightChanged(long time) {
        // Same as onLeftChanged for the end bound: the player jumps to the end point and the
        // labels are redrawn.
        trimEnd = time;
        mediaController.seekTo((int) time);
        updateTimeLabels(trimStart, trimEnd);
    }

}
