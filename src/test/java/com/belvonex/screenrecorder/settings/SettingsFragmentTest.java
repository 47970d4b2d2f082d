/*
 * Robolectric tests for the settings screen shown in MainActivity. Each test opens settings
 * through MainActivityTest.launch, taps rows by id, and then checks the stored preferences, the
 * checked state of the switches, or the intent that was started. The first test covers the
 * autostart row and its round trip through the accessibility settings screen. The second covers
 * storing and reading back each setting, including the microphone permission request. The third
 * covers the rows that open other screens, including the rate row's web fallback. Apps stored
 * during a test are cleared afterwards through MainActivityTest.clearApps.
 */
package com.belvonex.screenrecorder.settings;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.MainActivity;
import com.belvonex.screenrecorder.TutorialActivity;
import com.belvonex.screenrecorder.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import static com.belvonex.screenrecorder.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Set by openSettings. The helpers below all read from it, so each test must call openSettings
     * before using them.
     */
    private MainActivity activity;

    @After
    public void clearApps() {
        com.belvonex.screenrecorder.MainActivityTest.clearApps();
    }

    private void openSettings() {
        // The settings action string is passed as given. Calling this a second time builds a new
        // activity, which the second test uses to read saved values back.
        activity = com.belvonex.screenrecorder.MainActivityTest
                .launch("com.belvonex.snapchatrecord.VIEW_SETTINGS").get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // After every click, MainActivityTest.idle(0) lets follow-up work settle before a test
        // checks the outcome.
        idle(0);
    }

    private boolean checked(int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private CharSequence text(int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    private String nextStarted() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Explicit intents are reported by class name and implicit ones by their data URI, so a
        // single helper can check both the activity rows and the store or video links.
        return started.getComponent() == null ? started.getDataString() : started.getComponent().getClassName();
    }

    @Test
    public void smartRecordingAutostartNeedsTheAccessibilityService() {
        openSettings();
        // With the accessibility service not yet enabled, the tap opens the system accessibility
        // settings for a result and leaves autostart off.
        click(R.id.btnSettingsAutostart);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, request.intent.getAction());
        assertFalse(PreferenceUtils.isAutostartEnabled(activity));

        // the user turns the service on in the system settings and comes back
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.belvonex.screen.recorder/com.belvonex.screenrecorder.SnapAccessibilityService");
        // The result code is 0 (RESULT_CANCELED), yet autostart turns on. What counts on return is
        // that the secure setting now lists the service, not the result code.
        shadowOf(activity).receiveResult(request.intent, 0, null);
        assertTrue(PreferenceUtils.isAutostartEnabled(activity));
        assertTrue(checked(R.id.switchSettingsAutostart));
        // App selection is only enabled while autostart is on, and the second tap below turns both
        // off again.
        assertTrue(activity.findViewById(R.id.btnSettingsSelectApps).isEnabled());

        click(R.id.btnSettingsAutostart);
        assertFalse(PreferenceUtils.isAutostartEnabled(activity));
        assertFalse(activity.findViewById(R.id.btnSettingsSelectApps).isEnabled());
    }

    @Test
    public void eachSettingIsStoredAndReadBack() {
        ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        // The microphone permission is granted up front, so tapping the audio row only toggles the
        // setting and does not ask for permission.
        app.grantPermissions(Manifest.permission.RECORD_AUDIO);
        openSettings();
        assertEquals("HIGH", text(R.id.txtSettingsVideoQuality));
        click(R.id.btnSettingsVideoQuality);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        int[] rows = {R.id.btnSettingsAudio, R.id.btnSettingsSnapButton, R.id.btnSettingsAutoShowButton,
                R.id.btnSettingsShake};
        // Each of these rows is tapped once. Given the stored values asserted below, the defaults
        // were on for audio, snap and shake, and off for auto-show, assuming each tap flips its
        // setting.
        for (int row : rows) {
            click(row);
        }
        assertEquals(0, PreferenceUtils.getVideoQuality(activity));
        assertFalse(PreferenceUtils.isMicRecordingEnabled(activity));
        assertFalse(PreferenceUtils.isSnapToScreenEdge(activity));
        assertTrue(PreferenceUtils.isRecordViewAutostart(activity));
        assertFalse(PreferenceUtils.isShakeToStop(activity));

        // A fresh activity proves that the switches and the quality label are read back from
        // preferences, not kept from the previous view.
        openSettings();
        assertEquals("LOW", text(R.id.txtSettingsVideoQuality));
        assertFalse(checked(R.id.chkSettingsAudio));
        assertFalse(checked(R.id.chkSettingsSnapButton));
        assertTrue(checked(R.id.chkSettingsAutoShowButton));
        assertFalse(checked(R.id.chkSettingsShake));

        // without the permission the microphone row asks for it, and the grant turns it on
        app.denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission now denied and the microphone off, the tap asks for RECORD_AUDIO
        // instead of toggling.
        click(R.id.btnSettingsAudio);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        app.grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant is delivered by hand through onRequestPermissionsResult, which turns
        // microphone recording on and checks its switch.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(PreferenceUtils.isMicRecordingEnabled(activity));
        assertTrue(checked(R.id.chkSettingsAudio));
    }

    @Test
    public void rowsOpenTheirScreens() {
        openSettings();
        // The version row shows its version in the subtitle view of the included button layout.
        assertEquals("0.9", ((TextView) activity.findViewById(R.id.btnSettingsVersion)
                .findViewById(R.id.txtActivityButtonSubtitle)).getText());
        click(R.id.btnSettingsSelectApps);
        assertEquals(ApplicationListActivity.class.getName(), nextStarted());
        click(R.id.btnSettingsRate);
        assertEquals("market://details?id=com.belvonex.screen.recorder", nextStarted());
        click(R.id.btnSettingsHelp);
        assertEquals("vnd.youtube:1XZf9csEqNU", nextStarted());
        click(R.id.btnSettingsAutoRecord);
        assertEquals(TutorialActivity.class.getName(), nextStarted());

        // with no app store the rate row opens the store's web page
        String page = "https://play.google.com/store/apps/details?id=com.belvonex.screen.recorder";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        // With checkActivities(true), Robolectric only starts activities that something resolves.
        // The market intent then fails, and only the registered web page can open.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(R.id.btnSettingsRate);
        assertEquals(page, nextStarted());
    }
}
