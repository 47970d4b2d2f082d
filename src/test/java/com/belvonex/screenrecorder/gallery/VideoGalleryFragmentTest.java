/*
 * Exercises the Videos tab of MainActivity against MediaStoreProvider. Two recordings are listed
 * newest first with title, duration, size and thumbnail; then each row's buttons preview, share,
 * trim and delete them. Robolectric's ShadowMediaMetadataRetriever supplies each file's duration
 * and frame. settle() lets the loader threads deliver their results and is shared with the
 * screenshot test. After each deletion the test sends the MediaStore change notification that the
 * scanner would send.
 */
package com.belvonex.screenrecorder.gallery;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.MainActivity;
import com.belvonex.screenrecorder.PreviewVideoActivity;
import com.belvonex.screenrecorder.TrimVideoActivity;
import com.belvonex.screenrecorder.device.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Videos tab over the device's MediaStore; NATIVE graphics decode the thumbnails. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoGalleryFragmentTest {

    /**
     * Both are set inside the test so that the row, text and delete helpers can reach them.
     */
    private MainActivity activity;
    private RecyclerView list;

    /** A recording as the media scanner sees it: its length, its duration and a 1024x768 frame. */
    private static File video(String name, int size, int ageSeconds, String durationMs) throws Exception {
        // The zero-filled array sets the file length shown in the Size text. The expected texts
        // work out in units of 1000: 1500000 bytes gives "1.5 MB", and 2048 bytes gives 2.048 kB,
        // shown as "2.0 kB".
        File file = MediaStoreProvider.makeFile(Environment.DIRECTORY_MOVIES, name, new byte[size], ageSeconds);
        // The duration is kept as a string, since retriever metadata is read back as a string.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 0, Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888));
        return file;
    }

    /** Lets the loaders' threads finish and their results reach the main thread. */
    static void settle() throws InterruptedException {
        // Ten rounds of 50 ms of real sleep and 100 ms of looper time give about 0.5 s of real
        // time and 1 s of main-looper time.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private View row(int position, int id) {
        // findViewHolderForAdapterPosition gives null for a row not laid out, so callers must ask
        // only for rows on screen.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private String text(int position, int id) {
        return ((TextView) row(position, id)).getText().toString();
    }

    @Test
    public void listsPreviewsSharesTrimsAndDeletesRecordings() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreProvider.register();
        File older = video("Older.mp4", 2048, 100, "125000");
        // A duration of 125000 ms shows as "2:05" and 1500 ms as "0:01"; the second, at 1.5 s, is
        // the one the trimmer refuses.
        File newer = video("Newer.mp4", 1500000, 10, "1500");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        list = (RecyclerView) activity.findViewById(R.id.recMediaGallery);

        // Newest first, each with title, duration, size and its thumbnail (2x the mini width,
        // less 20 px each side).
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Newer", text(0, R.id.txtRecyclerVideoTitle));
        assertEquals("0:01", text(0, R.id.txtRecyclerVideoTime));
        assertEquals("Size: 1.5 MB", text(0, R.id.txtRecyclerVideoSize));
        assertEquals("Older", text(1, R.id.txtRecyclerVideoTitle));
        assertEquals("2:05", text(1, R.id.txtRecyclerVideoTime));
        assertEquals("Size: 2.0 kB", text(1, R.id.txtRecyclerVideoSize));
        for (int i = 0; i < 2; i++) {
            ImageView thumb = (ImageView) row(i, R.id.imgRecyclerVideoThumb);
            // 984 = 2 × 512 − 2 × 20, reading the comment above with a 512 px mini width.
            assertEquals(984, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        }

        row(1, R.id.imgRecyclerVideoThumb).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewVideoActivity.class.getName(), preview.getComponent().getClassName());
        // The preview receives the file path in the "video.source.key" extra.
        assertEquals(older.getPath(), preview.getStringExtra("video.source.key"));

        row(1, R.id.imgTutorialRemove).performClick();
        // This row view starts a chooser, and the chooser's EXTRA_INTENT holds the send intent
        // whose stream is under the provider's videos path.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.belvonex.snapchatrecord.fileprovider/videos/Older.mp4"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        // 1.5 s is too short to trim; 125 s opens the trimmer.
        row(0, R.id.imgRecyclerVideoEdit).performClick();
        assertEquals("Video is too short for cropping", ShadowToast.getTextOfLatestToast());
        // Null here proves that the refused trim started no activity, not even a delayed one.
        assertNull(shadowOf(activity).getNextStartedActivity());
        row(1, R.id.imgRecyclerVideoEdit).performClick();
        Intent trim = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrimVideoActivity.class.getName(), trim.getComponent().getClassName());
        // The trimmer gets the path in the "video.path" extra, which is a different key from the
        // preview's.
        assertEquals(older.getPath(), trim.getStringExtra("video.path"));

        // Deleting position 0 first moves Older up to position 0, so the second delete also uses
        // position 0.
        delete(0, newer);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Older", text(0, R.id.txtRecyclerVideoTitle));
        delete(0, older);
        assertEquals(0, list.getAdapter().getItemCount());
        TextView message = (TextView) activity.findViewById(R.id.txtMediaGalleryMessage);
        assertEquals(View.VISIBLE, message.getVisibility());
        // Once the list is empty, the message view shows the no_videos string.
        assertEquals(activity.getString(R.string.no_videos), message.getText().toString());
    }

    private void delete(int position, File file) throws Exception {
        row(position, R.id.imgRecyclerVideoDelete).performClick();
        // The file is checked to exist before confirming, so the later assertFalse proves the
        // dialog's positive button deleted it.
        assertTrue(file.exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the deletion the click posted, before the file is checked again.
        shadowOf(getMainLooper()).idle();
        assertFalse(file.exists());
        // The rescan the app asks for makes the media scanner drop the row and notify.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        // The notification is sent for the MediaStore video URI, which the list reloads on.
        activity.getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
        settle();
    }
}
