/*
 * Detects shakes from the accelerometer for a shared stack of callbacks, keeping all its state in
 * statics. Only the most recently added callback is notified, and only while it reports itself
 * active. A running minimum and maximum per axis is kept since the last reset. When any axis range
 * reaches the threshold, the callback fires, provided more than 2500 ms have passed since the last
 * one, and the extremes are reset. The sensor is registered when the first callback is added and
 * unregistered when the last is removed.
 */
package com.duapps.screen.recorder.main.recorder.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.briromex.base.AppSettings;
import com.briromex.base.log.Logger;
import com.duapps.gifmaker.GIFMakerApp;

import java.util.Iterator;
import java.util.LinkedList;

public class ShakeDetector {
    private static SensorManager sensorManager;
    /**
     * Acts as a stack: only the last element receives shakes.
     */
    private static LinkedList<ShakeCallback> listeners = new LinkedList<>();
    /**
     * The large start values make the first reading become both the minimum and the maximum.
     */
    private static float minX = 1.7014117E38F;
    private static float minY = 1.7014117E38F;
    private static float minZ = 1.7014117E38F;
    private static float maxX = -1.7014117E38F;
    private static float maxY = -1.7014117E38F;
    private static float maxZ = -1.7014117E38F;
    /**
     * Defaults to the most sensitive value; addListener overwrites it from settings.
     */
    private static float thresholdX = 3;
    private static float thresholdY = 3;
    private static float thresholdZ = 3;

    /**
     * The input is clamped to [0,1] and the threshold is 3 + (int)(60*(1-s)^1.2). s=1 gives 3, s=0
     * gives 63, and s=0.5 gives 3+(int)26.1=29. Extremes are reset so old readings are not judged
     * by the new threshold.
     */
    public static void setSensitivity(float sensitivity) {
        if (sensitivity > 1) {
            sensitivity = 1;
        }
        if (sensitivity < 0) {
            sensitivity = 0;
        }

        resetExtremes();
        int t = 3 + (int) (60 * Math.pow(1 - sensitivity, 1.2));
        thresholdX = t;
        thresholdY = t;
        thresholdZ = t;
    }

    private static SensorEventListener listener = new SensorEventListener() {
        // Starts at 0, so the first crossing always fires.
        private long lastShakeTime;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (listeners.size() == 0) {
                return;
            }

            ShakeCallback ac = listeners.getLast();
            // An inactive top callback stops all tracking, even when older callbacks are active.
            if (ac == null || !ac.isActive()) {
                return;
            }
            int sensorType = event.sensor.getType();
            float[] values = event.values;
            float x = values[0];
            float y = values[1];
            float z = values[2];

            if (sensorType != Sensor.TYPE_ACCELEROMETER) {
                return;
            }
            maxX = Math.max(maxX, x);
            minX = Math.min(minX, x);

            maxY = Math.max(maxY, y);
            minY = Math.min(minY, y);

            maxZ = Math.max(maxZ, z);
            minZ = Math.min(minZ, z);

            float deltaAbsX = maxX - minX;
            float deltaAbsY = maxY - minY;
            float deltaAbsZ = maxZ - minZ;

            // The range is cumulative since the last reset rather than per event. Because readings
            // include gravity, a slow large tilt can also reach the threshold.
            if (deltaAbsX >= thresholdX || deltaAbsY >= thresholdY || deltaAbsZ >= thresholdZ) {
                Logger.log("DuShakeDetector", "摇一摇结束录屏: deltaAbsX:" + deltaAbsX + " deltaAbsY:" + deltaAbsY + " deltaAbsZ:" + deltaAbsZ);
                // 摇一摇超过阀值，停止录屏
                if (System.currentTimeMillis() - lastShakeTime > 2500) {
                    ac.onShake();
                    resetExtremes();
                    lastShakeTime = System.currentTimeMillis();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public static void addListener(ShakeCallback ac) {
        // Removing by tag first means re-adding a callback replaces it and moves it to the top of
        // the stack.
        removeListener(ac.getTag());

        sensorManager = (SensorManager) GIFMakerApp.getInstance().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer the callback is not stored and the manager is dropped, so it
        // will never be notified.
        if (null != accelerometerSensor) {
            if (listeners.size() == 0) {
                sensorManager.registerListener(listener, accelerometerSensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
            listeners.add(ac);
            setSensitivity(AppSettings.getShakeToStopSensitivity());
        } else {
            sensorManager = null;
        }
    }

    /**
     * Only the first callback with a matching tag is removed. The sensor is released only once the
     * list is empty and it was registered.
     */
    public static void removeListener(String tag) {
        ShakeCallback found = null;
        Iterator<ShakeCallback> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ShakeCallback ac = iterator.next();
            if (ac.getTag().equals(tag)) {
                found = ac;
                break;
            }
        }
        if (found != null) {
            listeners.remove(found);
        }
        if (null != sensorManager && listeners.size() == 0) {
            sensorManager.unregisterListener(listener);
            sensorManager = null;
            resetExtremes();
        }
    }

    private static void resetExtremes() {
        maxX = -1.7014117E38F;
        maxY = -1.7014117E38F;
        maxZ = -1.7014117E38F;
        minX = 1.7014117E38F;
        minY = 1.7014117E38F;
        minZ = 1.7014117E38F;
    }

    /**
     * getTag identifies a callback for removal and replacement; isActive gates whether the top
     * callback is tracked at all.
     */
    public interface ShakeCallback {
        void onShake();

        String getTag();

        boolean isActive();
    }
}
