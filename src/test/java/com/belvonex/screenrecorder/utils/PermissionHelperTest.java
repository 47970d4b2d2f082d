/*
 * Runs every preset dialog of PermissionHelper.createPresetDialog against a plain activity. It
 * checks the title and message, that the negative button starts nothing, and that the positive
 * button starts the expected settings screen with the preset id as request code. An id without a
 * preset must throw.
 */
package com.belvonex.screenrecorder.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;

import com.belvonex.screen.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    @Test
    public void eachPresetExplainsItselfAndOkOpensItsSettingsScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String appUri = "package:" + activity.getPackageName();
        // Each row holds the preset id, the title and message strings, the action that OK must
        // start, and that intent's data: the app's package URI, or null for the accessibility
        // screen.
        Object[][] presets = {
                {441, R.string.settings_overlay_disabled, R.string.settings_overlay_disabled_detail,
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION, appUri},
                {442, R.string.settings_accesibility_disabled, R.string.settings_accesibility_disabled_detail,
                        Settings.ACTION_ACCESSIBILITY_SETTINGS, null},
                {443, R.string.settings_mic_permission_missing, R.string.settings_mic_permission_missing_detail,
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appUri},
                {444, R.string.settings_storage_permission_missing, R.string.settings_storage_permission_missing_detail,
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appUri},
        };
        for (Object[] preset : presets) {
            int id = (Integer) preset[0];
            AlertDialog dialog = PermissionHelper.createPresetDialog(activity, id);
            dialog.show();
            ShadowAlertDialog shown = shadowOf(dialog);
            assertEquals(activity.getString((Integer) preset[1]), shown.getTitle().toString());
            assertEquals(activity.getString((Integer) preset[2]), shown.getMessage().toString());

            // The negative button only dismisses the dialog, so no activity is started for a
            // result.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(getMainLooper()).idle();
            assertNull(shadowOf(activity).getNextStartedActivityForResult());

            // A new dialog is created because the first one was dismissed by its negative button.
            dialog = PermissionHelper.createPresetDialog(activity, id);
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // Using the preset id as the request code lets the result come back to
            // onActivityResult under that same id.
            assertEquals(id, started.requestCode);
            assertEquals(preset[3], started.intent.getAction());
            assertEquals(preset[4], started.intent.getDataString());
        }
        // 445 lies just past the four presets and is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PermissionHelper.createPresetDialog(activity, 445));
    }
}
