package com.bralara.bluetooth.devices.motion;

/**
 * The full-scale ranges of the tag's sensors, the value a raw sample of 32767 stands for:
 * gyroscope in degrees per second, accelerometer in g, magnetometer in gauss.
 */
public class OrientationTrackingRange
{
    private final double gyroscopeX;
    private final double gyroscopeY;
    private final double gyroscopeZ;
    private final double accelerometerX;
    private final double accelerometerY;
    private final double accelerometerZ;
    private final double magnetometerX;
    private final double magnetometerY;
    private final double magnetometerZ;

    public OrientationTrackingRange(double gyroscopeX, double gyroscopeY, double gyroscopeZ,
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
