package com.bralara.bluetooth.devices.motion;

import com.bralara.common.math.Quaternion;

/**
 * A rotation as a quaternion: the scalar part A and the vector part (X, Y, Z). A new one is the
 * identity.
 */
public class Orientation
{
    static final double TOLERANCE = 1e-05;

    double a = 1.0;
    double x;
    double y;
    double z;

    public Orientation()
    {
    }

    /** The rotation by angle radians about the axis. */
    public Orientation(Direction axis, double angle)
    {
        setDirectionAngle(axis, angle);
    }

    /** Sets the rotation by angle radians about the axis. */
    public void setDirectionAngle(Direction axis, double angle)
    {
        final double sin = Math.sin(angle / 2.0);
        setXYZA(Math.cos(angle / 2.0), sin * axis.getU(), sin * axis.getV(), sin * axis.getW());
    }

    /**
     * Sets the quaternion, its scalar part A first, as {@link OrientationTracking#getOrientation}
     * passes it.
     */
    public void setXYZA(double a, double x, double y, double z)
    {
        this.a = a;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** True if this is a unit quaternion, that is a rotation; false e.g. for the zeros of a failed track. */
    public boolean isOne()
    {
        return Math.abs(Math.sqrt(a * a + x * x + y * y + z * z) - 1.0) < TOLERANCE;
    }

    /**
     * Expresses the rotation tracked in the magnetometer's axes in the tag's gyroscope and
     * accelerometer axes, whose X and Y point the other way (OrientationTracking.setRaw negates
     * them): the rotation conjugated by the half turn about Z. output may be input.
     */
    public static void transform(Orientation input, Orientation output)
    {
        output.setXYZA(input.a, -input.x, -input.y, input.z);
    }

    /**
     * output = the rotation about the same axis by factor times the angle (the rotation input is
     * to the power factor); 1 copies it, 0 gives the identity.
     */
    public static void scale(Orientation input, double factor, Quaternion output)
    {
        final double vectorLength = Math.sqrt(input.x * input.x + input.y * input.y + input.z * input.z);
        final double halfAngle = factor * Math.atan2(vectorLength, input.a);
        final double sin = vectorLength < TOLERANCE ? 0.0 : Math.sin(halfAngle) / vectorLength;
        output.set(Math.cos(halfAngle), sin * input.x, sin * input.y, sin * input.z);
    }
}
