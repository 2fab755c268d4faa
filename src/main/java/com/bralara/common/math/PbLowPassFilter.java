package com.bralara.common.math;

/**
 * A first order low-pass filter (exponential smoothing): each update moves the previous output toward the input by
 * the given factor, 0 (keep the previous output) to 1 (take the input).
 */
public class PbLowPassFilter {

    private final double factor;

    public PbLowPassFilter(double factor) {
        this.factor = factor;
    }

    /**
     * @return {@code previous + factor * (input - previous)}; e.g. with factor 0.5, (-60, -70) gives -65.
     */
    public double update(double previous, double input) {
        return previous + factor * (input - previous);
    }
}
