package com.bralara.bluetooth.devices.motion;

/**
 * The last sample as {@link OrientationTracking} calibrated it: gyroscope in radians per second
 * less its rate at rest, accelerometer in units of the vector at rest, magnetometer centered and
 * scaled.
 */
public class OrientationTrackingCalibrated extends OrientationTrackingSensorValues
{
}
