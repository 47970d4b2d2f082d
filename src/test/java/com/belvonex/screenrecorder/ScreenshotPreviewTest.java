/*
 * Checks the screenshot preview screen, opened on an image path given as the intent data. Sharing
 * sends a wrapped ACTION_SEND with a FileProvider content Uri, deleting removes the file and
 * closes the screen, and back closes it. An intent without data is rejected at create.
 */
package com.belvonex.screenrecorder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.device.MediaStoreProvider;
import com.belvonex.screenrecorder.utils.DirectoryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotPreviewTest {

    /**
     * The plain file path is passed as the data Uri, and setup runs the activity through to
     * resume.
     */
    private static ScreenshotPreview open(File image) {
        return Robolectric.buildActivity(ScreenshotPreview.class,
                new Intent().setData(Uri.parse(image.getPath()))).setup().get();
    }

    @Test
    public void sharesDeletesAndGoesBack() throws Exception {
        // Registering the test MediaStore provider also points the public Pictures directory into
        // Robolectric's external storage and clears FileProvider's path cache, so the expected
        // content Uri below is built from fresh paths.
        MediaStoreProvider.register();
        File image = new File(DirectoryUtils.getPicturesDirectory(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 8×8 JPEG is enough to give a real, decodable image file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ScreenshotPreview preview = open(image);
        preview.findViewById(R.id.btnActivityImageViewMenuShare).performClick();
        // The share button starts a wrapper intent, and the share itself travels as its
        // EXTRA_INTENT.
        Intent share = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content://com.belvonex.snapchatrecord.fileprovider/screenshots/shot.jpg",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        preview.findViewById(R.id.btnActivityImageViewMenuDelete).performClick();
        assertFalse(image.exists());
        assertTrue(preview.isFinishing());

        // The file is already deleted here, so this shows that back still closes a preview whose
        // image no longer exists.
        ScreenshotPreview second = open(image);
        second.findViewById(R.id.back_button).performClick();
        assertTrue(second.isFinishing());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAnIntentWithoutData() {
        // create alone is enough for the missing data to throw.
        Robolectric.buildActivity(ScreenshotPreview.class, new Intent()).create();
    }
}
