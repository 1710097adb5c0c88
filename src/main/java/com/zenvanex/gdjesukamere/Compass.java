/*
 * Defines an Activity that receives sensor events. On a magnetic field reading it rounds the first
 * value of the event into a local integer. Accuracy changes are ignored.
 */
package com.zenvanex.gdjesukamere;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Compass extends Activity implements SensorEventListener {
    public SensorManager sensorManager;
    public Sensor magnetometer;

    /**
     * The context argument is accepted but not stored, so sensorManager and magnetometer stay null
     * unless set from outside.
     */
    public Compass(Context context) {
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        int kut = 0;
        // Events from any other sensor type leave kut at 0.
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            kut = Math.round(event.values[0]);

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
