/*
 * Turns raw sensor readings into azimuth, pitch and roll in degrees, either from accelerometer and
 * magnetometer vectors or from a rotation vector. Both paths fill the same reusable buffers and
 * overwrite the stored angles, which the getters return until the next successful calculation.
 */
package com.selteria.raceqs.app.utils;

import android.hardware.SensorManager;

public class SensorUtil {

    private static final int AZIMUTH_INDEX = 0;
    private static final int PITCH_INDEX = 1;
    private static final int ROLL_INDEX = 2;

    private double azimuth = 0;
    private double pitch;
    private double roll;

    /**
     * Sized 4x4, which both SensorManager conversions accept in place of a 3x3 matrix.
     */
    private float rotationMatrix[] = new float[16];
    private float inclinationMatrix[] = new float[9];
    private float orientation[] = new float[3];

    public boolean calculateValues(float[] accelerometerArray, float[] magneticArray) {
        // Returns false when the two readings cannot yield a matrix, and the angles from the
        // previous success are then kept.
        boolean success = SensorManager.getRotationMatrix(
            rotationMatrix, inclinationMatrix, accelerometerArray, magneticArray);

        if (success) {
            SensorManager.getOrientation(rotationMatrix, orientation);
            roll = Math.toDegrees(orientation[ROLL_INDEX]);
            pitch = Math.toDegrees(orientation[PITCH_INDEX]);
            azimuth = Math.toDegrees(orientation[AZIMUTH_INDEX]);
        }

        return success;
    }

    /**
     * Always reports success, since this conversion has no failure result.
     */
    public boolean calculateValuesFromRotationVector(float[] rotationVector) {
        boolean success = true;
        SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);

        SensorManager.getOrientation(rotationMatrix, orientation);
        roll = Math.toDegrees(orientation[ROLL_INDEX]);
        pitch = Math.toDegrees(orientation[PITCH_INDEX]);
        azimuth = Math.toDegrees(orientation[AZIMUTH_INDEX]);

        return success;
    }

    public double getAzimuth() {
        return azimuth;
    }

    public double getPitch() {
        return pitch;
    }

    public double getRoll() {
        return roll;
    }

}
