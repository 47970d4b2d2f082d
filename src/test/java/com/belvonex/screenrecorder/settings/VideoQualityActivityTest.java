/*
 * Checks that the quality picker marks the quality passed in "EXTRA_SELECTED_QUALITY" as selected,
 * falls back to high when the extra is missing, and finishes with RESULT_OK and the tapped quality
 * when a choice is clicked.
 */
package com.belvonex.screenrecorder.settings;

import android.app.Activity;
import android.content.Intent;

import com.belvonex.screen.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoQualityActivityTest {

    @Test
    public void returnsThePickedQuality() {
        // Quality 0 is low, as the selected low view shows, so the levels map as 0 low, 1 medium
        // and high above them.
        VideoQualityActivity activity = Robolectric.buildActivity(VideoQualityActivity.class,
                new Intent().putExtra("EXTRA_SELECTED_QUALITY", 0)).setup().get();
        assertTrue(activity.findViewById(R.id.txtVideoQualityLow).isSelected());
        activity.findViewById(R.id.txtVideoQualityMedium).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the choice under the same extra key as the input, with -1 only as the
        // fallback when the key is missing.
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("EXTRA_SELECTED_QUALITY", -1));
        assertTrue(activity.isFinishing());

        // without the extra, high is the current choice
        activity = Robolectric.buildActivity(VideoQualityActivity.class, new Intent()).setup().get();
        assertTrue(activity.findViewById(R.id.txtVideoQualityHigh).isSelected());
    }
}
