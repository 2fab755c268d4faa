/*
 * Holds one calibration as thirteen plain fields. setDouble12Int1 overwrites all of them in one
 * call, and the getters read them back. Nothing is checked, so a minimum above its maximum or a
 * mask with any bits set is stored as given. A new instance holds zeros and a mask of 0 until the
 * setter runs.
 */
package com.bralara.bluetooth.devices.motion;

/**
 * A calibration found by {@link OrientationTracking}, to seed a later one: the gyroscope's rate at
 * rest, the accelerometer's vector at rest, the magnetometer's bounds and the mask of the
 * magnetometer directions seen.
 */
public class OrientationTrackingCalibration
{
    /**
     * Three fields per sensor, X then Y then Z, in the same order as the setter's parameters.
     */
    private double gyroscopeZeroRateX;
    private double gyroscopeZeroRateY;
    private double gyroscopeZeroRateZ;
    private double accelerometerOneRateX;
    private double accelerometerOneRateY;
    private double accelerometerOneRateZ;
    /**
     * Each axis's minimum and maximum are stored independently. Nothing keeps them ordered.
     */
    private double magnetometerMinimumX;
    private double magnetometerMinimumY;
    private double magnetometerMinimumZ;
    private double magnetometerMaximumX;
    private double magnetometerMaximumY;
    private double magnetometerMaximumZ;
    /**
     * A bit mask of the magnetometer directions seen. This class only stores it and gives no
     * meaning to any bit.
     */
    private int magnetometerMask;

    /** Sets the twelve values and the mask, in the order of the getters. */
    public void setDouble12Int1(double gyroscopeZeroRateX, double gyroscopeZeroRateY, double gyroscopeZeroRateZ,
                                double accelerometerOneRateX, double accelerometerOneRateY, double accelerometerOneRateZ,
                                double magnetometerMinimumX, double magnetometerMinimumY, double magnetometerMinimumZ,
                                double magnetometerMaximumX, double magnetometerMaximumY, double magnetometerMaximumZ,
                                int magnetometerMask)
    {
        // Each parameter goes to the field of the same name. All twelve are positional doubles, so
        // the compiler cannot catch two swapped arguments; callers must follow the getters' order.
        this.gyroscopeZeroRateX = gyroscopeZeroRateX;
        this.gyroscopeZeroRateY = gyroscopeZeroRateY;
        this.gyroscopeZeroRateZ = gyroscopeZeroRateZ;
        this.accelerometerOneRateX = accelerometerOneRateX;
        this.accelerometerOneRateY = accelerometerOneRateY;
        this.accelerometerOneRateZ = accelerometerOneRateZ;
        this.magnetometerMinimumX = magnetometerMinimumX;
        this.magnetometerMinimumY = magnetometerMinimumY;
        this.magnetometerMinimumZ = magnetometerMinimumZ;
        this.magnetometerMaximumX = magnetometerMaximumX;
        this.magnetometerMaximumY = magnetometerMaximumY;
        this.magnetometerMaximumZ = magnetometerMaximumZ;
        this.magnetometerMask = magnetometerMask;
    }

    public double getGyroscopeZeroRateX()
    {
        return gyroscopeZeroRateX;
    }

    public double getGyroscopeZeroRateY()
    {
        return gyroscopeZeroRateY;
    }

    public double getGyroscopeZeroRateZ()
    {
        return gyroscopeZeroRateZ;
    }

    public double getAccelerometerOneRateX()
    {
        return accelerometerOneRateX;
    }

    public double getAccelerometerOneRateY()
    {
        return accelerometerOneRateY;
    }

    public double getAccelerometerOneRateZ()
    {
        return accelerometerOneRateZ;
    }

    public double getMagnetometerMinimumX()
    {
        return magnetometerMinimumX;
    }

    public double getMagnetometerMinimumY()
    {
        return magnetometerMinimumY;
    }

    public double getMagnetometerMinimumZ()
    {
        return magnetometerMinimumZ;
    }

    public double getMagnetometerMaximumX()
    {
        return magnetometerMaximumX;
    }

    public double getMagnetometerMaximumY()
    {
        return magnetometerMaximumY;
    }

    public double getMagnetometerMaximumZ()
    {
        return magnetometerMaximumZ;
    }

    /**
     * Returned as stored. It is 0 on an instance whose setter has not run.
     */
    public int getMagnetometerMask()
    {
        return magnetometerMask;
    }
}
