package com.bralara.common.util;

/**
 * Unit conversions.
 */
public final class PbMetricUtils {

    /**
     * Meters in an international mile.
     */
    private static final double METERS_PER_MILE = 1609.344;

    private PbMetricUtils() {
    }

    public static double metersToMiles(double meters) {
        return meters / METERS_PER_MILE;
    }
}
