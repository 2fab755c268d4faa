package com.bralara.bluetooth.devices.motion;

/**
 * A direction in space: a vector of length one (U, V, W), or the zero vector when it was set from
 * a zero vector.
 */
public class Direction
{
    private double u;
    private double v;
    private double w;

    /** The zero vector, no direction yet. */
    public Direction()
    {
    }

    public Direction(double x, double y, double z)
    {
        setXYZ(x, y, z);
    }

    /** Sets the direction of (x, y, z); its length is dropped. */
    public void setXYZ(double x, double y, double z)
    {
        final double length = Math.sqrt(x * x + y * y + z * z);
        if (length < Orientation.TOLERANCE) {
            u = v = w = 0.0;
        } else {
            u = x / length;
            v = y / length;
            w = z / length;
        }
    }

    public double getU()
    {
        return u;
    }

    public double getV()
    {
        return v;
    }

    public double getW()
    {
        return w;
    }

    /** True if this is a direction, false for the zero vector. */
    public boolean isOne()
    {
        return Math.abs(Math.sqrt(u * u + v * v + w * w) - 1.0) < Orientation.TOLERANCE;
    }

    /** output = the direction of a × b; output may be a or b. */
    public static void cross(Direction a, Direction b, Direction output)
    {
        output.setXYZ(a.v * b.w - a.w * b.v, a.w * b.u - a.u * b.w, a.u * b.v - a.v * b.u);
    }

    /** output = input turned by the rotation; output may be input. */
    public static void rotate(Orientation rotation, Direction input, Direction output)
    {
        // v' = v + a·t + q × t, with t = 2 (q × v), q the vector part and a the scalar part.
        final double qx = rotation.x;
        final double qy = rotation.y;
        final double qz = rotation.z;
        final double tx = 2.0 * (qy * input.w - qz * input.v);
        final double ty = 2.0 * (qz * input.u - qx * input.w);
        final double tz = 2.0 * (qx * input.v - qy * input.u);
        output.setXYZ(input.u + rotation.a * tx + (qy * tz - qz * ty),
                      input.v + rotation.a * ty + (qz * tx - qx * tz),
                      input.w + rotation.a * tz + (qx * ty - qy * tx));
    }
}
