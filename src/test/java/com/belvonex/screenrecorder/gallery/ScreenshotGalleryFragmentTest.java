/*
 * Drives the Screenshots tab from start to end. Two JPEGs made through MediaStoreProvider appear
 * newest first with small thumbnails. Tapping one opens ImageViewActivity on that file. The viewer
 * then pages to the other file and retitles, toggles its toolbar on tap, shares a content URI
 * through a chooser, and deletes the file after confirmation. A second test checks the final scale
 * of the zoom transition used when a thumbnail opens its page.
 */
package com.belvonex.screenrecorder.gallery;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.transition.TransitionSet;
import android.transition.TransitionValues;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.MainActivity;
import com.belvonex.screenrecorder.device.MediaStoreProvider;
import com.belvonex.screenrecorder.imageview.ImageViewActivity;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;

import static android.os.Looper.getMainLooper;
import static com.belvonex.screenrecorder.gallery.VideoGalleryFragmentTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The Screenshots tab and the viewer it opens; NATIVE graphics decode the thumbnails. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotGalleryFragmentTest {

    /**
     * Makes a blank 720x1280 bitmap and compresses it to JPEG at quality 80. ageSeconds goes to
     * makeFile and sets the file's age, which decides the sort order.
     */
    private static File screenshot(String name, int ageSeconds) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        return MediaStoreProvider.makeFile(Environment.DIRECTORY_PICTURES, name, jpeg.toByteArray(), ageSeconds);
    }

    @Test
    public void showsOpensPagesSharesAndDeletesScreenshots() throws Exception {
        // The permission is granted before the activity is built, so it is already held when the
        // gallery first queries.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The provider is registered before any file is made or any query runs.
        MediaStoreProvider.register();
        File older = screenshot("Older.jpg", 100);
        // Older is 100 s old and Newer is 10 s old, so Newer sorts to position 0.
        File newer = screenshot("Newer.jpg", 10);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.txtBottomTabsScreenshots).performClick();
        // settle() comes from VideoGalleryFragmentTest; it lets the tab's loader finish off the
        // main thread and post its result.
        settle();
        RecyclerView grid = (RecyclerView) activity.getSupportFragmentManager()
                .findFragmentByTag("ScreenshotFragment").getView().findViewById(R.id.recMediaGallery);

        // Both, each with MediaStore's mini thumbnail of its image (1280 / 384 -> 1/3 size).
        assertEquals(2, grid.getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) {
            ImageView thumb = (ImageView) grid.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.imgRecyclerVideoThumb);
            // A 720 px wide image at one third size gives 720 / 3 = 240 px.
            assertEquals(240, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        }

        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The viewer is opened with the file path as the intent data, not with a content URI.
        assertEquals(newer.getPath(), open.getDataString());
        // The viewer is built from the exact intent the gallery started, as the system would.
        Activity viewer = Robolectric.buildActivity(ImageViewActivity.class, open).setup().get();
        settle();
        RecyclerView pages = (RecyclerView) viewer.findViewById(R.id.recScreenshotRecycler);
        assertEquals(2, pages.getAdapter().getItemCount());
        assertEquals("Newer.jpg", viewer.getTitle().toString());
        // Scrolling one pixel short of a full page width is enough for the viewer to show the
        // second file, Older.jpg, as its title.
        pages.scrollBy(pages.getWidth() - 1, 0);
        assertEquals("Older.jpg", viewer.getTitle().toString());

        View toolbar = viewer.findViewById(R.id.layActivityImageViewMenuHeader);
        pages.getChildAt(0).performClick();
        // Each tap on the page flips the toolbar, from VISIBLE to INVISIBLE and back.
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
        pages.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        viewer.findViewById(R.id.btnActivityImageViewMenuShare).performClick();
        // Share starts a chooser, and the send intent itself is wrapped in the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The page now showing is Older.jpg, so that is the file under the provider's screenshots
        // path; the URI must be both the data and the stream extra.
        Uri uri = Uri.parse("content://com.belvonex.snapchatrecord.fileprovider/screenshots/Older.jpg");
        assertEquals(uri, share.getData());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));

        viewer.findViewById(R.id.btnActivityImageViewMenuDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the dialog's click posted, so the file is gone before the check.
        shadowOf(getMainLooper()).idle();
        assertFalse(older.exists());
        // The media scanner, asked to rescan the path, drops the row and notifies.
        viewer.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // After the change notification, the viewer reloads and drops the deleted row, leaving 1
        // page.
        settle();
        assertEquals(1, pages.getAdapter().getItemCount());
    }

    @Test
    public void zoomingIntoAPageEndsAtTheScaleThatFitsTheImageInIt() {
        Transition zoom = ((TransitionSet) TransitionInflater.from(RuntimeEnvironment.getApplication())
                .inflateTransition(R.transition.thumbnail_activity_transition)).getTransitionAt(2);
        SubsamplingScaleImageView image = new SubsamplingScaleImageView(RuntimeEnvironment.getApplication());
        image.setImage(ImageSource.bitmap(Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888)));
        // From a 100x100 thumbnail to a 1000x500 page, which shows the 2000x1000 image at 0.5.
        TransitionValues start = new TransitionValues(sized(image, 100, 100));
        zoom.captureStartValues(start);
        TransitionValues end = new TransitionValues(sized(image, 1000, 500));
        zoom.captureEndValues(end);
        ValueAnimator animator = (ValueAnimator) zoom.createAnimator(new FrameLayout(RuntimeEnvironment.getApplication()), start, end);
        // Setting the fraction to 1 jumps straight to the animator's end value without running any
        // time.
        animator.setCurrentFraction(1);
        assertEquals(0.5f, (float) animator.getAnimatedValue(), 0.001f);
    }

    /**
     * Measures the view to exactly the given size, lays it out, and draws it once into an
     * off-screen bitmap. This gives the view a full pass at that size before the transition
     * captures values from it.
     */
    private static View sized(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        view.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        return view;
    }
}
