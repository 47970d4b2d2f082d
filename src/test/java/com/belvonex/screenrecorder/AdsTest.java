/*
 * Runs the app's screens in Robolectric while no ad arrives and checks that they carry on without
 * one. The first test lists ten clips in the video gallery and checks that the ad row stays hidden
 * and nothing else opens. The second plays an MP4 made by Mp4.make in the preview and trim
 * screens. Results arrive through the main looper, so both tests idle it between steps.
 */
package com.belvonex.screenrecorder;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.device.MediaStoreProvider;
import com.belvonex.screenrecorder.device.Mp4;
import com.belvonex.screenrecorder.realmdatabase.ApplicationItem;
import com.belvonex.screenrecorder.views.AdView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import io.realm.Realm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ad stand-ins answer "no ad"; the app goes on without one. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearStore() {
        Realm.getDefaultInstance().where(ApplicationItem.class).findAll().deleteAllFromRealm();
    }

    /**
     * Reads a private field by reflection; getDeclaredField sees only the owner's own class, not
     * inherited fields.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void mainFallsBackToAdMobAndKeepsTheGalleryAdRowHidden() throws Exception {
        MediaStoreProvider.register();
        // Ten clips are one more than the gallery's AD_INTERVAL of 9, so the list becomes 9 media
        // rows, an ad row at index 9 and the tenth clip: 11 rows.
        for (int i = 1; i <= 10; i++) {
            File clip = MediaStoreProvider.makeFile(Environment.DIRECTORY_MOVIES, "clip" + i + ".mp4", new byte[1000], i);
            // Each clip path is given a 5000 ms duration, so a duration read for it yields that
            // value.
            ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        }
        // With storage permission granted, the gallery starts its MediaStore loader instead of
        // showing the permission message.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        assertNull(field(controller.get(), "adMobInterstitial"));
        MainActivity main = controller.start().postCreate(null).resume().visible().get();
        // Facebook's "no ad" loads the AdMob interstitial instead, which has none either.
        assertNotNull(field(main, "adMobInterstitial"));

        RecyclerView list = main.findViewById(R.id.recMediaGallery);
        // The query runs off the main thread, so this polls up to 200 times, about two seconds,
        // idling the looper so the cursor reaches the adapter.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() < 11; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        list.scrollToPosition(9);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The holder is null unless position 9 was laid out, which makes this line fail the test.
        View row = list.findViewHolderForAdapterPosition(9).itemView;
        assertTrue(row instanceof AdView);
        assertEquals(View.GONE, row.getVisibility());
        assertEquals("", ((TextView) row.findViewById(R.id.native_ad_title)).getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void previewStartsPlayingWhenNoAdComes() throws Exception {
        File mp4 = Mp4.make(tmp.getRoot(), "clip.mp4", 10);
        Intent intent = new Intent().putExtra("video.source.key", mp4.getPath());
        PreviewVideoActivity preview = Robolectric.buildActivity(PreviewVideoActivity.class, intent).setup().get();
        // Ten rounds of 100 ms looper time with short real sleeps give the player's playback
        // thread time to report readiness.
        for (int i = 0; i < 10; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // A selected play/pause control means playback started.
        assertTrue(preview.findViewById(R.id.v_media_control_play_pause).isSelected());
        assertFalse(preview.isFinishing());

        TrimVideoActivity trim = Robolectric.buildActivity(TrimVideoActivity.class,
                new Intent().putExtra("video.path", mp4.getPath())).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(trim.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
