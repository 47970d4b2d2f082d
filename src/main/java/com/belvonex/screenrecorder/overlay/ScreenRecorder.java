package com.belvonex.screenrecorder.overlay;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.services.ViewService;
import com.belvonex.screenrecorder.utils.DirectoryUtils;
import com.belvonex.screenrecorder.utils.PermissionHelper;
import com.belvonex.screenrecorder.utils.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;

/**
 * Handles one capture at a time; mMode is the single source of truth, and cleanup() always returns
 * it to MODE_IDLE.
 */
public class ScreenRecorder implements ImageReader.OnImageAvailableListener {

    private static final String TAG = "SnapRecorder";

    private ViewService mContext;
    private ImageReader mImageReader; // creates Images of the screen
    private String mFilePath; // filepath where the file is currently saved

    private final MediaProjection mMediaProjection; // allows us to take a snapshot of the screen
    private MediaRecorder mMediaRecorder; // records what is shown on the screen
    private VirtualDisplay mVirtualDisplay; // shows a view of the screen so that it can be recorded by MediaRecorder
    private DisplayInfo mDispInfo; // contains some basic display properties

    private final int MODE_IDLE = 0, MODE_RECORDING = 1, MODE_SCREENSHOT = 2; // some constants to indicate the state of this recorder
    private int mMode = MODE_IDLE;

    public ScreenRecorder(ViewService context, MediaProjection mediaProjection) {
        this.mContext = context;
        mMediaProjection = mediaProjection;

        // this callback lets us know when the MediaProjection stops.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                Log.d(TAG, "onStop: Media projection has stopped");
            }
        }, null); // null handler: callbacks run on the calling thread's looper
    }

    /**
     * Prepares the MediaRecorder for recording.
     */
    private boolean prepareMediaRecorder() {
        boolean audioRecording = true;
        int quality;
        try {// pick the camcorder profile for the selected video quality
            // Preference 0 maps to low, 1 to 480p, and any other value to high.
            switch (PreferenceUtils.getVideoQuality(mContext)){
                case 0:
                    quality = CamcorderProfile.QUALITY_LOW;
                    break;
                case 1:
                    quality = CamcorderProfile.QUALITY_480P;
                    break;
                default:
                    quality = CamcorderProfile.QUALITY_HIGH;
                    break;
             }
            // A null profile is handled below with fixed frame rates and bitrates.
            CamcorderProfile profile = CamcorderProfile.get(quality);

            audioRecording = PreferenceUtils.isMicRecordingAvailable(mContext);

            mDispInfo = new DisplayInfo(mContext);

            // MediaRecorder enforces this order: sources, then output format, then encoders, size
            // and file, then prepare(). Calling these out of order throws IllegalStateException.
            mMediaRecorder = new MediaRecorder();

            // Step 1: set sources
            if (audioRecording) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

            // Step 2: set output format and parameters
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mFilePath = DirectoryUtils.buildVideoPath(mContext.getCurrentAppName());
            // The audio encoder is set only when the MIC source was set above; the two must go
            // together.
            if (audioRecording) {
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            mMediaRecorder.setVideoSize(mDispInfo.getWidthPixels(), mDispInfo.getHeightPixels());

            mMediaRecorder.setOutputFile(mFilePath); // the filepath of where we save the video

            if (profile != null) {
                mMediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
                mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);
            } else {
                Crashlytics.log("Device does not have camcorder profile: " + quality);
                // use arbitrary values in case of mal-formed QualityProfiles
                switch (quality){
                    case CamcorderProfile.QUALITY_HIGH:
                        mMediaRecorder.setVideoFrameRate(60);
                        // Bitrates are real pixel count times a factor, computed in int before
                        // dividing. Example: 1080x1920 = 2,073,600 px gives 24,883,200 bps for
                        // high (x12), 8,294,400 for 480p (x4) and 2,073,600 for low (x1).
                        mMediaRecorder.setVideoEncodingBitRate(mDispInfo.getRealWidth() * mDispInfo.getRealHeight() * 60 / 5);
                        break;
                    case CamcorderProfile.QUALITY_480P:
                        mMediaRecorder.setVideoFrameRate(30);
                        mMediaRecorder.setVideoEncodingBitRate(mDispInfo.getRealWidth() * mDispInfo.getRealHeight() * 40 / 10);
                        break;
                    case CamcorderProfile.QUALITY_LOW:
                        mMediaRecorder.setVideoFrameRate(30);
                        mMediaRecorder.setVideoEncodingBitRate(mDispInfo.getRealWidth() * mDispInfo.getRealHeight() * 20 / 20);
                        break;
                }
            }

            // Step 3: set orientation
            mMediaRecorder.setOrientationHint(mDispInfo.getRotation());

            // Step 4: prepare
            mMediaRecorder.prepare();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return false;
    }




    public boolean startRecording() {
        // Starts only from idle, so a screenshot in progress also blocks recording.
        if (mMode != MODE_IDLE) {
            Log.e(TAG, "startRecording: already recording!");
            return false;
        }

        Log.d(TAG, "startRecording: STARTED RECORDING");
        if (!PermissionHelper.hasStoragePermission(mContext)) {
            Toast.makeText(mContext, mContext.getString(R.string.app_name) + ": Cannot create file, please restart the service.", Toast.LENGTH_LONG).show();
            return false;
        }

        // mMode is still idle here, so cleanup() resets and drops the recorder without trying to
        // stop it.
        if (mMediaProjection == null || !prepareMediaRecorder()) {
            // In case the MediaProjection wasn't initialized, or when mediaRecorder couldn't be prepared correctly, just exit.
            cleanup();
            return false;
        }

        // a virtual display with mediaRecorder as a surface is so that what is shown on the screen will be redirected to our mediaRecorder
        mVirtualDisplay = createVirtualDisplay(mMediaRecorder.getSurface());

        if (mVirtualDisplay == null) {
            cleanup();
            return false;
        }

        // The mode is set before start(), so a later stopRecording() or cleanup() treats this as a
        // recording to stop.
        mMode = MODE_RECORDING;

        try {
            mMediaRecorder.start(); // start recording what is shown on the screen
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
            cleanup();
            return false;
        }
        return true;
    }

    public boolean stopRecording() {
        if (mMode == MODE_IDLE) {
            Log.d(TAG, "stopRecording: NO RECORDING WAS GOING ON");
            return false;
        }

        Log.d(TAG, "stopRecording: RECORDING FINISHED" + mFilePath);

        if (mMode == MODE_RECORDING) {
            // stopAndGetFile() yields null when stop() failed, so the service must accept a null
            // path.
            mContext.onVideoRecordingFinished(stopAndGetFile());
        } else if (mMode == MODE_SCREENSHOT) {
            // A screenshot stopped before its image arrived is reported as null.
            mContext.onScreenshotFinished(null);
        }

        cleanup();
        return true;
    }

    /**
     * Cleans all resources associated with this class.
     */
    public void cleanup() {
        if (mMediaRecorder != null) {
            // Here the path returned by stopAndGetFile() is discarded; only stopRecording() passes
            // it on.
            if (mMode == MODE_RECORDING) {
                stopAndGetFile();
            } else if (mMode == MODE_SCREENSHOT) {
                if (mFilePath != null) {
                    File f = new File(mFilePath);
                    f.delete(); // cleanup the unfinished screenshot
                    mFilePath = null;
                }
            }
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mImageReader != null) {
            // The listener is cleared before close() so no image callback reaches a closed reader.
            mImageReader.setOnImageAvailableListener(null, null);
            mImageReader.close();
        }

        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }

        if (mFilePath != null) {
            mFilePath = null;
        }
        mMode = MODE_IDLE;
    }

    /**
     * Returns the path only when stop() succeeds. On failure the partial file is deleted and null
     * is returned; outside recording mode it returns mFilePath unchanged.
     */
    private String stopAndGetFile() {
        if (mFilePath != null && mMode == MODE_RECORDING) {
            String file = mFilePath;
            try {
                // MediaRecorder.stop() throws a RuntimeException when no valid data was recorded,
                // for example right after start().
                mMediaRecorder.stop();
                mFilePath = null;
                return file;
            } catch (RuntimeException e) {
                Log.e(TAG, "stopRecording: failed to stop the recording - no file created.");
                // invalid file, delete it
                File f = new File(mFilePath);
                f.delete();
                mFilePath = null;

            }
        }
        return mFilePath;
    }

    private VirtualDisplay createVirtualDisplay(Surface surface) {
        try {
            // Mirrors the default display at its real size into the given surface; null callback
            // and handler.
            return mMediaProjection.createVirtualDisplay("MainActivity",
                    mDispInfo.getRealWidth(), mDispInfo.getRealHeight(), mDispInfo.getDensityDpi(),
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    surface, null, null /*Handler*/);
        } catch (IllegalStateException | SecurityException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        Log.e(TAG, "createVirtualDisplay: failed to create virtual display");
        return null;
    }

    public boolean takeScreenshot() {
        if (mMode != MODE_IDLE) {
            Log.e(TAG, "takeScreenshot: Cannot take screenshots while recording the screen!");
            return false;
        }
        mDispInfo = new DisplayInfo(mContext);

        try {
            // ImageReader creates images of the screen
            mImageReader = ImageReader.newInstance(mDispInfo.getRealWidth(), mDispInfo.getRealHeight(), PixelFormat.RGBA_8888, 2);
            // createVirtualDisplay receives the images from screen capture and pushes it to mImageReader
            mVirtualDisplay = createVirtualDisplay(mImageReader.getSurface());

            if (mVirtualDisplay == null) {
                Log.e(TAG, "takeScreenshot: failed to initialize virtual display");
                cleanup();
                return false;
            }

            Rect bounds = new Rect();
            mVirtualDisplay.getDisplay().getRectSize(bounds);
            mFilePath = DirectoryUtils.buildScreenshotPath(mContext.getCurrentAppName());

            // With a null handler the callback comes through this thread's looper, so it cannot
            // run before mMode is set below.
            mImageReader.setOnImageAvailableListener(this, null); // setting this class as the callback

            mMode = MODE_SCREENSHOT;
            return true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            cleanup();
            return false;
        }
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        // Frames that arrive after the mode changed are dropped; cleanup() runs only if another
        // capture is active.
        if (mMode != MODE_SCREENSHOT) {
            Log.e(TAG, "onImageAvailable: Something went wrong, we're not taking screenshots anymore");
            if (mMode != MODE_IDLE) {
                cleanup();
            }
            return;
        }

        Image image = imageReader.acquireLatestImage();
        final Image.Plane[] planes = image.getPlanes();
        final Buffer buffer = planes[0].getBuffer().rewind();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Rows may carry padding. Example: width 1080, pixelStride 4, rowStride 4352 gives 32
        // padding bytes, so paddedWidth = 1080 + 8 = 1088 before cropping back to 1080.
        int rowPadding = rowStride - pixelStride * mDispInfo.getRealWidth();

        // create mBitmap without padding space
        int paddedWidth = mDispInfo.getRealWidth() + rowPadding / pixelStride;

        Log.d(TAG, "onImageAvailable: dimensions: " + paddedWidth + "x" + mDispInfo.getRealHeight() + ", crop:" + image.getCropRect() + " " + mFilePath);
        Bitmap bitmap = null;
        Bitmap croppedBitmap = null;
        FileOutputStream fos = null;
        try {
            // Image will always contain padding, so we remove all the padding and display the correct size.
            bitmap = Bitmap.createBitmap(paddedWidth, mDispInfo.getRealHeight(), Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);

            fos = new FileOutputStream(mFilePath);
            croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, mDispInfo.getRealWidth(), mDispInfo.getRealHeight());
            // JPEG at quality 100, written directly to the screenshot path.
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            // hand the saved file to the service
            mContext.onScreenshotFinished(mFilePath);
            // Clearing the path keeps cleanup() from treating the saved file as unfinished.
            mFilePath = null;

        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            mContext.onScreenshotFinished(null);
        } finally {
            image.close();
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (croppedBitmap != null) {
                croppedBitmap.recycle();
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                    // ignored
                }
            }
            System.gc();
        }
        // One image per screenshot: the reader and display are torn down and the mode returns to
        // idle.
        cleanup();
    }
}
