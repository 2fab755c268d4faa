/*
 * Base holder for nine doubles, three per sensor. The range, calibrated and uncalibrated classes
 * extend it. setDouble9 is the only writer and replaces all nine values at once; the getters read
 * them back one by one.
 */
package com.bralara.bluetooth.devices.motion;

/**
 * Nine sensor values: gyroscope, accelerometer and magnetometer X, Y, Z.
 */
abstract class OrientationTrackingSensorValues
{
    /**
     * Each field is 0.0 until setDouble9 runs. There is no per-field setter, so the nine values
     * change only together.
     */
    private double gyroscopeX;
    private double gyroscopeY;
    private double gyroscopeZ;
    private double accelerometerX;
    private double accelerometerY;
    private double accelerometerZ;
    private double magnetometerX;
    private double magnetometerY;
    private double magnetometerZ;

    /**
     * Public although the class itself is package-private, so instances of its public subclasses
     * expose it outside the package. OrientationTrackingRange calls it from its constructor.
     */
    public void setDouble9(double gyroscopeX, double gyroscopeY, double gyroscopeZ,
                           double accelerometerX, double accelerometerY, double accelerometerZ,
                           double magnetometerX, double magnetometerY, double magnetometerZ)
    {
        this.gyroscopeX = gyroscopeX;
        this.gyroscopeY = gyroscopeY;
        this.gyroscopeZ = gyroscopeZ;
        this.accelerometerX = accelerometerX;
        this.accelerometerY = accelerometerY;
        this.accelerometerZ = accelerometerZ;
        this.magnetometerX = magnetometerX;
        this.magnetometerY = magnetometerY;
        this.magnetometerZ = magnetometerZ;
    }

    public double getGyroscopeX()
    {
        return gyroscopeX;
    }

    public double getGyroscopeY()
    {
        return gyroscopeY;
    }

    public double getGyroscopeZ()
    {
        return gyroscopeZ;
    }

    public double getAccelerometerX()
    {
        return accelerometerX;
    }

    public double getAccelerometerY()
    {
        return accelerometerY;
    }

    public double getAccelerometerZ()
    {
        return accelerometerZ;
    }

    public double getMagnetometerX()
    {
        return magnetometerX;
    }

    public double getMagnetometerY()
    {
        return magnetometerY;
    }

    public double getMagnetometerZ()
    {
        return magnetometerZ;
    }
}
