package com.belvonex.screenrecorder.overlay;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The ShakeDetector uses the phone's accelerometer to detect shaking.
 * You will have to stop and start the ShakeDetector, so it doesn't run down the battery life.
 */
public class ShakeDetector implements SensorEventListener {
    private Context context;
    private final SensorManager sensorManager;
    private ShakeListener listener; // listener that will be notified when a shake is detected

    private long firstShakeTime = 0;
    private long lastEventTime = 0;
    private int shakeCount = 0;
    private float lastX = 0.0f, lastY = 0.0f, lastZ = 0.0f; //values from previous sensor event, compared with new values -> detection of shake

    public ShakeDetector(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    }

    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Accelerometer values are in m/s², ordered x, y, z.
        float x = sensorEvent.values[0], y = sensorEvent.values[1], z = sensorEvent.values[2];

        // compare to previous change. A shake has occur if the difference is big enough
        float movement = Math.abs(x + y + z - lastX - lastY - lastZ);
        // Only the sum of the axes is compared, so opposite changes on two axes can cancel out.
        // Example: last (0, 9.8, 0) to now (5, 9.8, 6) gives 11, which counts as a spike.
        if (movement > 10.0f) {
            long t = System.currentTimeMillis();
            // The first spike opens the window; since lastEventTime equals t, it also counts as
            // shake 1 below.
            if (firstShakeTime == 0) {
                firstShakeTime = t;
                lastEventTime = t;
            }
            // Spikes must come less than 200 ms apart; a longer gap clears the count and the
            // stored axes.
            if (t - lastEventTime < 200) {
                lastEventTime = t;
                shakeCount++;
                lastX = x;
                lastY = y;
                lastZ = z;

                if (shakeCount >= 3) { // 3 shakes within 400 ms
                    // Example: spikes at 0, 190 and 380 ms fire. If the third spike lands at 400
                    // ms or later, no shake fires until a gap of 200 ms or more resets the window.
                    if (t - firstShakeTime < 400) {
                        // The listener is called without a null check, so setListener() must be
                        // called before startListening().
                        listener.onShake();
                        reset();
                    }
                }
            } else {
                reset();
            }
        }
    }

    private void reset() {
        firstShakeTime = 0;
        shakeCount = 0;
        lastEventTime = 0;
        lastX = 0;
        lastY = 0;
        lastZ = 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // this method must be implemented, but we don't need it
    }

    public void startListening() {
        // Events keep arriving until stopListening(), so every start must be paired with a stop.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    public void stopListening() {
        // Unregisters this listener from all sensors, not only the accelerometer.
        sensorManager.unregisterListener(this);
    }

    /**
     * Interface that needs to be implemented by the ShakeDetector's owner,
     * so it can respond on a shake event.
     */
    public interface ShakeListener {
        void onShake();
    }
}
