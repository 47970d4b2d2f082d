/*
 * Shows a post-recording card with a preview frame of the video plus close, delete, share, edit
 * and preview actions. The manager calls setVideoPath and then shows the view; onShow inflates the
 * layout on first use and afterwards only re-applies the layout for the current orientation.
 * Showing and hiding either animate the dim backdrop and the card or set them directly, and the
 * manager is told when each transition finishes. Every action ends by calling the manager's
 * refreshAndScan. The path and frame bitmap are cleared on hide or detach, so each showing needs a
 * fresh path.
 */
package com.belvonex.screenrecorder.overlay;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.View;
import android.widget.ImageView;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.PreviewVideoActivity;
import com.belvonex.screenrecorder.TrimVideoActivity;
import com.belvonex.screenrecorder.utils.DirectoryUtils;
import com.belvonex.screenrecorder.utils.overlay.OverlayView;

import java.io.File;

/**
 * The video summary screen when a recording has stopped.
 * From this screen, the user can edit, share, delete or preview the recording.
 */

@SuppressLint("ViewConstructor")
class VideoSummaryView extends ConstraintLayout implements View.OnClickListener, OverlayView {
    /**
     * A backdrop behind the card whose alpha is animated separately from the card.
     */
    private View dimView;

    private final OverlayManager overlayManager;

    /**
     * This must be set before every show; onHide and releaseFrameBitmap clear it again.
     */
    private String videoPath = null;

    /**
     * The decoded preview frame, owned by this view and recycled in releaseFrameBitmap.
     */
    private Bitmap frameBitmap;
    private ConstraintLayout contentContainer;

    private ImageView closeButton, deleteButton, shareButton, editButton;
    private ImageView frameView;

    VideoSummaryView(OverlayManager manager) {
        super(manager.getContext());
        this.overlayManager = manager;
    }

    @Override
    public void onShow(boolean transition) {
        if (videoPath == null) {
            throw new IllegalStateException("Must call setVideoPath(), if path is null this should not be shown");
        }
        // A null frameView marks a view that has never been inflated; later shows only re-apply
        // the orientation-dependent layout.
        if (frameView == null) {
            inflateViews();
        } else {
            updateLayout();
        }
        // The frame is decoded again for the current path; if decoding fails it returns null and
        // the ImageView keeps its previous image.
        frameBitmap = loadFrameBitmap();
        if (frameBitmap != null) {
            frameView.setImageBitmap(frameBitmap);
        }

        overlayManager.updateOverlayLayout(this, false);


        // The animated show starts from transparent at 60% scale and grows to full size after a
        // post; the manager is notified only when the card's animation ends.
        if (transition) {
            dimView.setAlpha(0f);
            contentContainer.setAlpha(0f);
            contentContainer.setScaleX(.6f);
            contentContainer.setScaleY(.6f);
            post(new Runnable() {
                @Override
                public void run() {
                    dimView.animate().alpha(1f);
                    contentContainer.animate().alpha(1f).scaleX(1f).scaleY(1f).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            overlayManager.onOverlayVisibilityChanged(VideoSummaryView.this, true);
                        }
                    });
                }
            });
        } else {
            // These values are reset because a previous animated hide leaves the card transparent
            // at 60% scale.
            dimView.setAlpha(1f);
            contentContainer.setAlpha(1f);
            contentContainer.setScaleX(1f);
            contentContainer.setScaleY(1f);
            overlayManager.onOverlayVisibilityChanged(this, false);
        }
    }

    @Override
    public void onHide(boolean transition) {
        // The path is cleared at the start of a hide, so the click handlers must not run after
        // this point.
        videoPath = null;
        if (transition) {
            dimView.animate().alpha(0f);
            contentContainer.animate().alpha(0f).scaleX(0.6f).scaleY(0.6f).withEndAction(new Runnable() {
                @Override
                public void run() {
                    overlayManager.notifyOverlayHidden(VideoSummaryView.this, true);
                }
            });
        } else {
            // Cancelling stops the pending animations; a ViewPropertyAnimator end action runs only
            // when an animation ends normally, so the show's visibility callback is skipped.
            contentContainer.animate().cancel();
            dimView.animate().cancel();
            overlayManager.notifyOverlayHidden(this, false);
        }
    }

    /**
     * The bitmap is detached from the ImageView before it is recycled, so the view never draws a
     * recycled bitmap.
     */
    private void releaseFrameBitmap() {
        videoPath = null;
        if (frameBitmap != null) {
            if (frameView != null) {
                frameView.setImageBitmap(null);
            }
            frameBitmap.recycle();
            frameBitmap = null;
        }
    }

    @Override
    public void onRelease() {
        // contentContainer and dimView are assigned in the same inflate call, so a non-null
        // container means both exist.
        if (contentContainer != null) {
            contentContainer.animate().cancel();
            dimView.animate().cancel();
        }
    }

    @Override
    public View getViewForOverlay() {
        return this;
    }

    @Override
    public int getTransitionDuration(Class<? extends OverlayView> to) {
        // 175 ms is returned only for a transition to the expand menu; every other target gets 0.
        return to == ExpandMenuView.class ? 175 : 0;
    }

    private void inflateViews() {
        inflate(getContext(), R.layout.v_summary, this);
        contentContainer = (ConstraintLayout) findViewById(R.id.laySummaryContainerRoot);

       dimView = findViewById(R.id.viewSummaryBackgroundDim);
        frameView = (ImageView) findViewById(R.id.videoFrameView);
        // This frame is shown right away but is not stored in frameBitmap; onShow replaces it with
        // a freshly loaded one.
        frameView.setImageBitmap(loadFrameBitmap());

        closeButton = (ImageView) findViewById(R.id.v_summary_closeButton);
        closeButton.setOnClickListener(this);

        deleteButton = (ImageView) findViewById(R.id.v_summary_deleteButton);
        shareButton = (ImageView) findViewById(R.id.v_summary_shareButton);
        editButton = (ImageView) findViewById(R.id.v_summary_editButton);


        deleteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        frameView.setOnClickListener(this);
    }

    void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }


    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        overlayManager.updateOverlayLayout(this, !isAttachedToWindow());
        updateLayout();
    }

    private void updateLayout() {
        // Landscape clears the card's ratio constraint, while portrait fixes it at 3:4 width to
        // height.
        final boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (isLandscape) {
            setAspectRatio(contentContainer, null);
        } else {
            setAspectRatio(contentContainer, "3:4");
        }
        // Allow the child views to constraint to the new dimensions.
        ConstraintSet constraintSet = new ConstraintSet();
        // Copies the child constraints from the content layout and re-applies them, so the
        // children fit the container's new dimensions.
        constraintSet.clone(getContext(), R.layout.v_summary_content);
        constraintSet.applyTo(contentContainer);
    }

    private void setAspectRatio(View v, String ratio) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) v.getLayoutParams();
        params.dimensionRatio = ratio;
        v.setLayoutParams(params);
    }

    private Bitmap loadFrameBitmap() {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An invalid or null path makes setDataSource throw; the exception is swallowed and
            // the method returns null.
            retriever.setDataSource(videoPath);
            //Get bitmap of the video at 100 microseconds
            bitmap = retriever.getFrameAtTime(100, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (Exception e) {

        } finally {
            // The retriever is always released, and errors during release are ignored.
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
        return bitmap;
    }


    @Override
    public void onClick(View view) {
        // Close only refreshes the overlays, passes no path to scan and leaves the manager state
        // as it is.
        if (view == closeButton) {
            overlayManager.refreshAndScan();
        } else if (view == deleteButton) {
            deleteVideo();
        } else {
            if (view == shareButton) {
                shareVideo();
            } else if (view == editButton) {
                openEditor();
            } else if (view == frameView) {
                openPreview();
            }
            overlayManager.setState(1, false);
            overlayManager.refreshAndScan();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching frees the bitmap and forgets the path, so a later show needs setVideoPath
        // again.
        releaseFrameBitmap();
    }

    /**
     * Attempts to delete the current video.
     */
    private void deleteVideo() {
        // The path is passed on for a media scan only when the file existed and was deleted;
        // otherwise the overlays just refresh.
        File f = new File(videoPath);
        if (f.exists()) {
            if (f.delete()) {
                overlayManager.refreshAndScan(videoPath);
                return;
            }
        }
        overlayManager.refreshAndScan();
    }

    /**
     * Opens the TrimVideoActivity and trims the current file.
     */
    private void openEditor() {
        Intent intent = new Intent(getContext(), TrimVideoActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed when getContext() is not an Activity.
        intent.putExtra("video.path", videoPath)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * Opens the PreviewVideoActivity for the current file.
     */
    private void openPreview() {
        Intent intent = new Intent(getContext(), PreviewVideoActivity.class);
        intent.putExtra("video.source.key", videoPath)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * Opens the share-video intent for the supplied file.
     */
    private void shareVideo() {
        // The share sends a content Uri from DirectoryUtils with a read grant so the receiving app
        // can open the file; the chooser gets its own NEW_TASK flag because it is a separate
        // intent.
        Uri videoURI = DirectoryUtils.getUriForFile(getContext(), videoPath);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, videoURI)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().startActivity(Intent.createChooser(shareIntent, "Share video using").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
