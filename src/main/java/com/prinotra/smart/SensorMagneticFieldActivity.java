package com.prinotra.smart;

import android.hardware.Sensor;

/**
 * Shows the magnetic field's strength, the length of the sensor's vector in whole uT, as the
 * runtime reports it at 10280.
 */
public class SensorMagneticFieldActivity extends SensorLightActivity {

    @Override
    protected int getSensorType() {
        return Sensor.TYPE_MAGNETIC_FIELD;
    }

    @Override
    protected int getLabel() {
        return R.string.sensor_magnetic_field;
    }

    @Override
    protected String getValue(float[] values) {
        double length = Math.sqrt(Math.pow(values[0], 2) + Math.pow(values[1], 2) + Math.pow(values[2], 2));
        return Math.round(length) + " uT";
    }
}
