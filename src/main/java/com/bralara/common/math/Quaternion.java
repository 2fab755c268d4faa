package com.bralara.common.math;

import android.support.annotation.NonNull;

import java.util.Locale;

/**
 * A quaternion w + xi + yj + zk, here an orientation; a new one is the identity (1, 0, 0, 0), no rotation.
 */
public class Quaternion {

    private double w;
    private double x;
    private double y;
    private double z;

    public Quaternion() {
        this(1, 0, 0, 0);
    }

    public Quaternion(double w, double x, double y, double z) {
        set(w, x, y, z);
    }

    public Quaternion(@NonNull Quaternion other) {
        setAll(other);
    }

    public void set(double w, double x, double y, double z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Copies {@code other}'s components into this one.
     */
    public void setAll(@NonNull Quaternion other) {
        set(other.w, other.x, other.y, other.z);
    }

    /**
     * @return {@code true} if each component of {@code other} is within {@code tolerance} of this one's.
     */
    public boolean equals(Quaternion other, double tolerance) {
        return other != null
                && Math.abs(w - other.w) <= tolerance
                && Math.abs(x - other.x) <= tolerance
                && Math.abs(y - other.y) <= tolerance
                && Math.abs(z - other.z) <= tolerance;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "(%.5f, %.5f, %.5f, %.5f)", w, x, y, z);
    }
}
