/*
 * Walks through the tutorial screen. A simulated accelerometer shake shows a toast. The enable
 * button opens a dialog about the disabled accessibility service, and its positive button opens
 * the accessibility settings for a result. Once the service is listed as enabled, the returned
 * result closes the tutorial and opens the application list.
 */
package com.belvonex.screenrecorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.settings.ApplicationListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void shakeDemoThenAccessibilityThenTheAppList() {
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).create();
        TutorialActivity activity = controller.get();
        // The accelerometer is added after create but before start and resume, so it exists by the
        // time the activity reaches the foreground.
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        controller.start().resume();

        // three spikes at once make a shake
        for (float x : new float[]{11, 0, 11}) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, 0, 0}).build());
        }
        assertEquals("Shake!", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.tutorialEnableButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.settings_accesibility_disabled), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The settings start shows up only after the main looper runs what the click posted.
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, request.intent.getAction());
        // Request code 442 ties the returning result to this settings request.
        assertEquals(442, request.requestCode);

        // The enabled-services setting lists the component as package/class, and it is written
        // before the result so that the check made on return finds the service enabled.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.belvonex.screen.recorder/com.belvonex.screenrecorder.SnapAccessibilityService");
        // Result code 0 still leads on, so the outcome follows the stored setting rather than the
        // result code.
        shadowOf(activity).receiveResult(request.intent, 0, null);
        assertTrue(activity.isFinishing());
        assertEquals(ApplicationListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
