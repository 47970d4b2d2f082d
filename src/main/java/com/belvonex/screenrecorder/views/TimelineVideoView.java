package com.belvonex.screenrecorder.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Draws extracted video frames side by side with a draggable selection window; positions are
 * fractions of the width and times are in milliseconds.
 */
public class TimelineVideoView extends View {

	public interface TimelineViewListener {
		/**
		 * Called when left seeker has been changed
		 * @param time where seeker pointing at
		 */
		void onLeftChanged(long time);

		/**
		 * Called when right seeker has been changed
		 * @param time where seeker pointing at
		 */
		void onRightChanged(long time);
	}

	private static final String TAG = "TimelineVideoView";

	private static final String SAVE_SUPER = "TimeLineVideoView.SAVE_SUPER";
	private static final String SAVE_VIDEO_PATH = "TimeLineVideoView.SAVE_VIDEO_ATH";
	private static final String SAVE_THUMBS_LOADED_STATE = "TimeLineVideoView.SAVE_THUMBS_LOADED_STATE";
	private static final String SAVE_LEFT_POSITION = "TimeLineVideoView.SAVE_LEFT_POSITION";
	private static final String SAVE_RIGHT_POSITION = "TimeLineVideoView.SAVE_RIGHT_POSITION";


	private Rect leftMaskRect;
	private Rect rightMaskRect;
	private Rect selectionRect;
	private Paint maskPaint;
	private Paint borderPaint;
	private Paint textPaint;

	/**
	 * Left edge of the selection.
	 * Value is between 0f and 1f
	 * where 0f is the left edge and 1f is the right edge.
	 * Set to negative 1 so we're able to initialize it even if the value is 0f
	 */
	private float leftPosition = -1f;

	/**
	 * Right edge of the selection.
	 * Value is between 0f and 1f
	 * where 0f is the left edge and 1f is the right edge
	 */
	private float rightPosition = -1f;

	/**
	 * setupSelection treats a value above 1 as a loaded duration.
	 */
	private long videoDuration = 1; // will be overwritten when calling setVideoPath

	private boolean positionsInitialized = false;
	private boolean rectsDirty = false;

	private boolean thumbsLoaded = false, draggingRight, draggingLeft;
	private String videoPath;
	private ArrayList<Bitmap> thumbs = new ArrayList<>();
	private boolean animateLayout = true;
	private TimelineViewListener listener;

	public TimelineVideoView(Context context) {
		super(context);
		init();
	}

	public TimelineVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TimelineVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The first draw is the first point with a known canvas size, so the rects are built here.
		if (!positionsInitialized) {
			setupSelection(canvas);
		}

		// Also rebuilt when the height changes, e.g. after updateAspectRatio resizes the view.
		if (rectsDirty || selectionRect.height() != canvas.getHeight()) {
			computeRects(canvas);
		}

		if (thumbs.size() > 0) {
			canvas.save();
			Float widthScale = null;
			for (int i = 0; i < thumbs.size(); i++) {
				Bitmap currentFrame = thumbs.get(i);
				// The scale comes from the first frame only, so every frame is drawn at its size;
				// 10 frames 108px wide on a 1080px canvas give widthScale 1.0.
				if (widthScale == null) {
					widthScale = ((float)canvas.getWidth() / (float)thumbs.size()) / ((float)currentFrame.getWidth());
					float heightScale = ((float) canvas.getHeight() / (float)currentFrame.getHeight());
					canvas.scale(widthScale, heightScale);
				}
				// The offset is in scaled units, so frame i lands at i * canvasWidth / count
				// pixels.
				canvas.drawBitmap(currentFrame, currentFrame.getWidth() * i, 0, null);
			}
			canvas.restore();
		} else {
			int xPos = canvas.getWidth() / 2;
			// Ascent is negative and descent positive, so subtracting their mean centers the text
			// on the vertical midpoint.
			int yPos = (int) (canvas.getHeight() / 2 - ((textPaint.descent() + textPaint.ascent()) / 2)); // center text
			canvas.drawText("Loading frames", xPos, yPos, textPaint);
		}

		canvas.drawRect(leftMaskRect, maskPaint);
		canvas.drawRect(rightMaskRect, maskPaint);
		canvas.drawRect(selectionRect, borderPaint);
	}

	/**
	 * Setter for {@link TimelineViewListener}
	 * @param viewListener
	 */
	public void setTimelineViewListener(TimelineViewListener viewListener) {
		listener = viewListener;
	}

	/**
	 * Setup selection box area, safe to call multiple times
	 * @param canvas
	 */
	private void setupSelection(@NonNull Canvas canvas) {
		// A negative left position means none was set or restored; restored positions are kept as
		// they are.
		if (leftPosition < 0) {
			if (videoDuration > 1) { // if video duration set
				clampSelection();
			} else {
				leftPosition = 0.25f;
				rightPosition = 0.75f;
			}
		}
		computeRects(canvas);
		notifyListener();
		positionsInitialized = true;
	}

	/**
	 * Compute select area rects
	 * @param canvas
	 */
	private void computeRects(@NonNull Canvas canvas) {
		int leftMaskWidthPixels = (int) (leftPosition * canvas.getWidth());
		int rightMaskWidthPixels = (int) (rightPosition * canvas.getWidth());
		leftMaskRect = new Rect(0, 0, leftMaskWidthPixels, canvas.getHeight());
		rightMaskRect = new Rect(rightMaskWidthPixels, 0, canvas.getWidth(),
				canvas.getHeight());
		// A 5px inset at top and bottom keeps half of the 10px border stroke inside the view.
		selectionRect = new Rect(leftMaskWidthPixels, 5, rightMaskWidthPixels,
				canvas.getHeight() - 5);
		rectsDirty = false;
	}

	/**
	 * Set video path for the view to observe
	 *
	 * @param path path of the video
	 */
	public void setVideoPath(@NonNull String path) {
		// Passing the same path again reloads neither metadata nor frames. A new path drops the
		// frames of the one before, so new ones are extracted.
		if (!path.equals(videoPath)) {
			videoPath = path;
			thumbsLoaded = false;
			thumbs.clear();
			clearDirectory(getOutputDirectory());
			loadVideoInfo();
		}
	}

	/**
	 * Setup everything needed to draw
	 */
	private void init() {
		initPaints();
	}

	/**
	 * Attempts to open specified video
	 * Determine duration
	 * Clamp selection and extract thumbnails
	 */
	private void loadVideoInfo() {
		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		try {
			mediaMetadataRetriever.setDataSource(videoPath);
			// Duration metadata is a millisecond string; a missing or malformed value throws, and
			// the previous duration stays.
			videoDuration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			clampSelection();
			mediaMetadataRetriever.release();
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
		}
		requestLayout();
		extractThumbs();
	}

	/**
	 * Make sure the selection spans at least one second,
	 * or the whole video when it is not longer than that
	 */
	private void clampSelection() {
		if (videoDuration <= 1000) {
			leftPosition = 0f;
			rightPosition = 1f;
		} else {
			long selectedVideoLength = (long) (videoDuration * (rightPosition - leftPosition));
			if (selectedVideoLength < 1000) {
				// E.g. 10000ms with a 500ms selection: spacePercent is 0.1, max gives 0.5, so the
				// window resets to 0.25 to 0.75.
				float spacePercent = 1000f / (videoDuration);
				float midpoint = .5F;
				float halfSpacePercent = Math.max(.5F, spacePercent) / 2;
				leftPosition = midpoint - halfSpacePercent;
				rightPosition = midpoint + halfSpacePercent;
 			}
		}
		notifyListener();
	}

	/**
	 * Notify listener of new time
	 * or log error if listener not set
	 */
	private void notifyListener() {
		if (listener != null) {
			// Right is reported before left.
			listener.onRightChanged((long)(videoDuration * rightPosition));
			listener.onLeftChanged((long)(videoDuration * leftPosition));
		} else {
			Log.e(TAG, "setSeekBarTime: listener is not set, seeking is pointless!");
		}
	}

	/**
	 * extract video thumbnails
	 */
	private void extractThumbs() {
		// thumbsLoaded can come from restored state, so the directory is checked again inside the
		// posted runnable; if empty, it is cleared and extraction starts over.
		if (thumbsLoaded) {
			File[] files = getOutputDirectory().listFiles();
			if (files != null && files.length > 0) {
				// frames were already extracted, reuse them if still present
				post(new Runnable() {
					@Override
					public void run() {
						File[] outputFiles = getOutputDirectory().listFiles();
						if (outputFiles != null && outputFiles.length > 0) {
							loadFrames();
						} else {
							thumbsLoaded = false;
							clearDirectory(getOutputDirectory());
							extractThumbs();
						}
					}
				});
				return;
			}
		}

		FFmpeg ffmpeg = FFmpeg.getInstance(getContext());
		try {
			ffmpeg.execute(getFfmpegCommand(), new FFmpegExecuteResponseHandler() {
				@Override
				public void onStart() {

				}

				@Override
				public void onProgress(String s) {

				}

				@Override
				public void onFailure(String s) {
					Log.e(TAG, "f: " + s);
				}

				@Override
				public void onSuccess(String s) {

				}

				@Override
				public void onFinish() {
					// Frames are decoded only while the view is attached to a window.
					if (isAttachedToWindow()) {
						loadFrames();
					} else {
						Log.e(TAG, "onFinish: FFmpeg finished loading thumbnails but view was detached");
					}
				}
			});
		} catch (FFmpegCommandAlreadyRunningException e) {
			Log.e(TAG, "e: " + e.getMessage());
		}
	}

	/**
	 * @return directory FFMPEG writes the extracted frames to
	 */
	private File getOutputDirectory() {
		File file = getContext().getExternalFilesDir("TempImg");
		return new File(file.getAbsolutePath());
	}

	/**
	 * @return string array to pass into ffmpeg
	 */
	private String[] getFfmpegCommand() {
		File tempDir = getOutputDirectory();
		// Ten frames over the whole video, e.g. 20000ms gives "10/20.0", that is 0.5 fps.
		String fps = "10/" + ((double) videoDuration / 1000);
		// Writes out1.jpeg, out2.jpeg and so on, each scaled to a tenth of the view width, with -1
		// keeping the aspect ratio.
		return new String[]{
				"-i",
				videoPath,
				"-preset",
				"ultrafast",
				"-filter_complex",
				"[0:0]fps=" + fps + "[out];[out]scale=" + getFrameWidth() + ":-1",
				tempDir.getAbsolutePath() + File.separator + "out%d.jpeg"
		};
	}

	/**
	 * Calculate what each frame should be sized to
	 * 10 means the view is split into 10 frames
	 *
	 * @return width in pixels of a single frame
	 */
	private float getFrameWidth() {
		// E.g. 1080px gives 108px frames; it is 0 before the view has been measured.
		return getMeasuredWidth() / 10f;
	}

	/**
	 * This method deletes all files in specified directory
	 *
	 * @param outputDirectory directory to clear
	 */
	private void clearDirectory(File outputDirectory) {
		File[] files = outputDirectory.listFiles();
		for (File f : files) {
			f.delete();
		}
	}

	/**
	 * Recycles every loaded frame bitmap
	 * Just call this when you are all done
	 */
	public void recycleFrames() {
		for (Bitmap thumb : thumbs) {
			thumb.recycle();
		}
	}

	/**
	 * Deletes the frame files extracted by ffmpeg
	 */
	public void clearThumbs() {
		clearDirectory(getOutputDirectory());
	}

	/**
	 * Actually load the frames from ffmpeg output
	 * And fill the 'thumbs' list with them
	 */
	private void loadFrames() {
		File[] files = getOutputDirectory().listFiles();
		// listFiles has no order; out1 ... out10 sorted by name length, then name, are in time order.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				int lengths = a.getName().length() - b.getName().length();
				return lengths != 0 ? lengths : a.getName().compareTo(b.getName());
			}
		});
		for (File f : files) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap thumb = BitmapFactory.decodeFile(f.getAbsolutePath());
			thumbs.add(thumb);
		}
		Log.e(TAG, "frames: " + thumbs.size());
		// Marks the frames as loaded so a later extractThumbs reuses the files.
		thumbsLoaded = true;
		updateAspectRatio();
	}

	/**
	 * calculate the resultant aspect ratio of all frames side by side
	 * and apply it to the view's layout params, with 45:8 as the minimum
	 */
	private void updateAspectRatio() {
		if (thumbs.size() == 0) return;
		int x = thumbs.get(0).getWidth() * thumbs.size();
		int y = thumbs.get(0).getHeight();
		// E.g. 10 frames of 192x108 give 1920:108, about 17.8, which is above 45:8 (5.625).
		float ratio = (float) x / y;
		ConstraintLayout.LayoutParams layoutParams =
				(ConstraintLayout.LayoutParams) getLayoutParams();
		final float TARGET_ASPECT_RATIO = 45F / 8F;
		if (ratio > TARGET_ASPECT_RATIO) {
			// Frames are wider than 45:8, use their own ratio
			layoutParams.dimensionRatio = "H," + x + ":" + y;
		} else {
			// Otherwise fall back to 45:8
			layoutParams.dimensionRatio = "H,45:8";
		}
		// Turned off when restoring state with frames already loaded, so the restored view does
		// not animate its size change.
		if (animateLayout) {
			TransitionManager.beginDelayedTransition((ViewGroup) getParent());
		}
		setLayoutParams(layoutParams);
		invalidate();
	}

	/**
	 * Initialize our paints for drawing different parts of our view
	 */
	private void initPaints() {
		maskPaint = new Paint();
		maskPaint.setStyle(Paint.Style.FILL);
		maskPaint.setAlpha(60);
		maskPaint.setColor(Color.parseColor("#80263238"));

		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(10f);
		borderPaint.setAlpha(60);
		borderPaint.setColor(Color.parseColor("#F57C00"));

		textPaint = new Paint();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(45f);
	}

	/**
	 * @return the total video duration in milliseconds
	 */
	public long getVideoDuration() {
		return videoDuration;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		bundle.putParcelable(SAVE_SUPER, superState);
		bundle.putString(SAVE_VIDEO_PATH, videoPath);
		bundle.putBoolean(SAVE_THUMBS_LOADED_STATE, thumbsLoaded);
		bundle.putFloat(SAVE_LEFT_POSITION, leftPosition);
		bundle.putFloat(SAVE_RIGHT_POSITION, rightPosition);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The state must be the Bundle built in onSaveInstanceState.
		Bundle bundle = (Bundle) state;
		Parcelable superState = bundle.getParcelable(SAVE_SUPER);
		super.onRestoreInstanceState(superState);
		thumbsLoaded = bundle.getBoolean(SAVE_THUMBS_LOADED_STATE, false);
		videoPath = bundle.getString(SAVE_VIDEO_PATH);
		leftPosition = bundle.getFloat(SAVE_LEFT_POSITION, -1f);
		rightPosition = bundle.getFloat(SAVE_RIGHT_POSITION, -1f);
		if (thumbsLoaded) {
			animateLayout = false;
		}
		if (videoPath != null) {
			// Reloading is posted to a later main-thread pass instead of running during restore.
			post(new Runnable() {
				@Override
				public void run() {
					loadVideoInfo();
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event == null) {
			return false;
		}

		float x = event.getX();
		int selectionLeft = (int) (leftPosition * getWidth());
		int selectionRight = (int) (rightPosition * getWidth());

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A touch within 100px of an edge grabs it; the left edge is checked first, so it wins
			// when the edges are under 200px apart.
			if (x - 100 < selectionLeft && x + 100 > selectionLeft) {
				draggingLeft = true;
				return true;
			} else if (x + 100 > selectionRight && x - 100 < selectionRight) {
				draggingRight = true;
				return true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP ||
				event.getAction() == MotionEvent.ACTION_CANCEL) {

			if (draggingLeft) {
				notifyLeftChanged();
				draggingLeft = false;
			}
			if (draggingRight) {
				notifyRightChanged();
				draggingRight = false;
			}
			// Up and cancel are consumed even when nothing was being dragged.
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

			if (draggingLeft) {
				if (x < 0) {
					x = 0;
				}
				// A drag is refused if it would leave less than 1000ms selected.
				if (hasMinimumWindow((int) x)) {
					leftPosition = x / getWidth();
					// invalidate the previous and the new position
					selectionRect.left = selectionLeft;
					leftMaskRect.right = selectionLeft;
					// rebuilt from the new position on the next draw
					rectsDirty = true;
					invalidate();
				}
 			} else if (draggingRight) {
				// Clamped so the right edge can't pass the view width.
				if (x >= getMeasuredWidth()) {
					x = getMeasuredWidth();
				}
				if (hasMinimumWindow((int) x)) {
					rightPosition = x / getWidth();
					// invalidate the previous and the new position
					selectionRect.right = selectionRight;
					rightMaskRect.left = selectionRight;
					rectsDirty = true;
					invalidate();
				}
			}
		}
		return true;
	}

	/**
	 * Makes sure the selection stays at least one second long
	 * @return false if the selection would be shorter than one second
	 */
	private boolean hasMinimumWindow(int x) {
		float left;
		float right;
		if (draggingRight) {
			left = leftPosition;
		} else {
			left = (float)x / getMeasuredWidth();
		}
		// Fractions become milliseconds, e.g. 0.2 of 10000ms is 2000.
		left *= videoDuration;

		if (draggingRight) {
			right = (float)x / getMeasuredWidth();
		} else {
			right = rightPosition;
		}
		right *= videoDuration;

		// Both ends are truncated to int, e.g. 2000 and 2999.9 give 999, which is refused.
		int selectionLength = (int)right - (int)left;
		return selectionLength >= 1000;
	}

	private void notifyLeftChanged() {
		if (listener == null) return;
		listener.onLeftChanged((long) (leftPosition * videoDuration));
	}

	private void notifyRightChanged() {
		if (listener == null) return;
		listener.onRightChanged((long) (rightPosition * videoDuration));
	}
}
