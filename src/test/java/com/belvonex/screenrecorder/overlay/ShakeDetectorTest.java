/*
 * Feeds fake accelerometer readings through the sensor manager shadow into a ShakeDetector and
 * counts how often its listener fires. setUp adds a sensor before building the detector and starts
 * listening before the first reading, which holds only gravity. The tests pin down how many spikes
 * in quick succession make a shake. They also check that the count restarts after a shake and
 * after a pause, and that stopListening unregisters the detector.
 */
package com.belvonex.screenrecorder.overlay;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {

    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private ShakeDetector detector;
    private int shakes;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        sensors = shadowOf(manager);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        detector = new ShakeDetector(app);
        detector.setListener(() -> shakes++);
        detector.startListening();
        // at rest: gravity alone is no spike
        feed(0f);
    }

    /** An accelerometer reading with gravity on y and the shake on x. */
    private void feed(float x) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, 9.8f, 0f}).build());
    }

    @Test
    public void threeQuickSpikesMakeOneShake() {
        feed(20f);
        feed(-20f);
        assertEquals(0, shakes);
        feed(20f);
        assertEquals(1, shakes);
        feed(-20f);
        feed(20f);
        // Two more spikes right after the shake do not make a second one, so the count starts over
        // once a shake fires.
        assertEquals(1, shakes);
        detector.stopListening();
        assertFalse(sensors.hasListener(detector));
    }

    @Test
    public void aGapOf200MsStartsTheCountAgain() throws Exception {
        feed(20f);
        Thread.sleep(250);
        feed(-20f);
        feed(20f);
        feed(-20f);
        // Three spikes after the 250 ms pause leave the count at zero and a fourth makes the
        // shake, so the spike before the pause is not carried over.
        assertEquals(0, shakes);
        feed(20f);
        assertEquals(1, shakes);
    }
}
