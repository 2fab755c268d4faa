package com.bralara.bluetooth.devices.motion;

/**
 * The last sample as {@link OrientationTracking} read it, each count scaled to about -1..1.
 */
public class OrientationTrackingUncalibrated extends OrientationTrackingSensorValues
{
}
