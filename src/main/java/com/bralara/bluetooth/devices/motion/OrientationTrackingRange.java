package com.bralara.bluetooth.devices.motion;

/**
 * The full-scale ranges of the tag's sensors, the value a raw sample of 32767 stands for:
 * gyroscope in degrees per second, accelerometer in g, magnetometer in gauss.
 */
public class OrientationTrackingRange extends OrientationTrackingSensorValues
{
    public OrientationTrackingRange(double gyroscopeX, double gyroscopeY, double gyroscopeZ,
                                    double accelerometerX, double accelerometerY, double accelerometerZ,
                                    double magnetometerX, double magnetometerY, double magnetometerZ)
    {
        setDouble9(gyroscopeX, gyroscopeY, gyroscopeZ, accelerometerX, accelerometerY, accelerometerZ,
                   magnetometerX, magnetometerY, magnetometerZ);
    }
}
