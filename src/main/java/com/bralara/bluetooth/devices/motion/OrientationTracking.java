/*
 * Estimates an orientation quaternion and a gyroscope bias from scaled gyroscope, accelerometer
 * and magnetometer samples. Restart clears the filter fields and matrices and sets state 1. Each
 * sample that setRaw accepts advances tickCount, which drives a state machine. State 1 waits 20
 * samples. State 2 averages 500 samples and is entered only when the stored gyroscope offset and
 * accelerometer reference are both near zero. State 3 widens the magnetometer bounds, calibrates
 * all three sensors and runs a seven-state extended Kalman filter (gyroscope prediction, then
 * accelerometer and magnetometer corrections) before renormalizing the quaternion. The getters
 * copy out the latest values, and the static helpers work on row-major flat arrays.
 */
package com.bralara.bluetooth.devices.motion;

import com.bralara.common.logging.PbLog;

import java.util.Arrays;

/**
 * Tracks orientation using a 3-axis gyroscope, accelerometer, and magnetometer.
 */
public class OrientationTracking {
    private static final String logTag = PbLog.TAG("OrientationTracking");

    /**
     * Restart leaves tickCount at 1 and each accepted setRaw adds one, so state 1 ends on the 20th
     * accepted sample, when tickCount reaches 21.
     */
    private static final long calibrationDeadlineTicks = 20;
    /**
     * State 2 ends on the 520th accepted sample (tickCount 521), after summing samples 21 through
     * 520, which is 500 samples.
     */
    private static final long calibrationFinishedTicks = 520;
    /**
     * Shared epsilon for every near-zero test in this class.
     */
    private static final double tolerance = 1e-05;
    private final Orientation orientationTransformID = new Orientation();
    private final double pi = 3.141592653589793;
    /**
     * A magnetometer sample can set an axis bit in magnetometerMask only while both other
     * calibrated axes are below this magnitude.
     */
    private final double fieldLimit = 110.0;
    private final Orientation orientationTransformM_1_2 = new Orientation(new Direction(1.0, 1.0, 1.0), pi / 3);
    private final Orientation orientationTransformR3pi2 = new Orientation(new Direction(0.0, 0.0, 1.0), pi * -0.5);
    private final Orientation orientationTransformR0 = new Orientation(new Direction(1.0, 0.0, 0.0), pi);
    private final Orientation orientationTransformR1 = new Orientation(new Direction(0.0, 1.0, 0.0), pi);
    private final Orientation orientationTransformR2 = new Orientation(new Direction(0.0, 0.0, 1.0), pi);
    private final Orientation orientationTransformRpi2 = new Orientation(new Direction(1.0, 0.0, 0.0), pi * -0.5);
    /**
     * Set to 1 by Restart and incremented once per accepted setRaw; compared against the two tick
     * limits in states 1 and 2.
     */
    private long tickCount;
    /**
     * Restart sets 0 and then 1, and setRaw moves it to 2 or 3; any other value makes setRaw
     * throw.
     */
    private int state;
    /**
     * Set to 0.001 and 0.0001 in Restart and copied onto the diagonals of the two 3x3 measurement
     * noise matrices.
     */
    private double accelerometerNoise;
    private double magnetometerNoise;
    /**
     * Angle in radians used by frameRotation about the acceleration direction in the magnetometer
     * step.
     */
    private double directionAngle;
    /**
     * Reciprocal of timeBetweenUpdates; it is read only to derive the half interval in state 3.
     */
    private double updateRate;
    /**
     * Per-axis gyroscope multipliers, converted from the input degrees to radians in Restart.
     */
    private double gyroscopeRangeX;
    private double gyroscopeRangeY;
    private double gyroscopeRangeZ;
    /**
     * Per-axis accelerometer multipliers, taken from the range input unchanged.
     */
    private double accelerometerRangeX;
    private double accelerometerRangeY;
    private double accelerometerRangeZ;
    /**
     * Per-axis magnetometer multipliers, taken from the range input unchanged.
     */
    private double magnetometerRangeX;
    private double magnetometerRangeY;
    private double magnetometerRangeZ;
    /**
     * Each axis radius divided by the mean radius; recomputed from the bounds on every state-3
     * call.
     */
    private double magnetometerScaleX;
    private double magnetometerScaleY;
    private double magnetometerScaleZ;
    /**
     * Running sum in state 2, then the mean of the range-scaled accelerometer readings; its length
     * normalizes later accelerometer readings.
     */
    private double accelerometerOneRateX;
    private double accelerometerOneRateY;
    private double accelerometerOneRateZ;
    /**
     * Running sum in state 2, then the mean range-scaled gyroscope reading, which is subtracted
     * from every later gyroscope reading.
     */
    private double gyroscopeZeroRateX;
    private double gyroscopeZeroRateY;
    private double gyroscopeZeroRateZ;
    /**
     * Midpoints of the magnetometer bounds, recomputed on every state-3 call.
     */
    private double magnetometerCenterX;
    private double magnetometerCenterY;
    private double magnetometerCenterZ;
    /**
     * Running per-axis minimum of the range-scaled magnetometer readings; Restart starts it at 16.
     */
    private double magnetometerMinimumX;
    private double magnetometerMinimumY;
    private double magnetometerMinimumZ;
    /**
     * Running per-axis maximum; Restart starts it at -16, so each axis starts with its minimum
     * above its maximum.
     */
    private double magnetometerMaximumX;
    private double magnetometerMaximumY;
    private double magnetometerMaximumZ;
    /**
     * Six OR-accumulated direction bits, one per axis sign. They are cleared only by Restart or
     * replaced through applyCalibration.
     */
    private int magnetometerMask;
    /**
     * Number of samples summed in state 2, used as the divisor for the averages.
     */
    private int calibrationSamples;
    /**
     * Readings of the last accepted setRaw after sign flip and scaling; getUncalibrated reports
     * these.
     */
    private double gyroscopeX;
    private double gyroscopeY;
    private double gyroscopeZ;
    private double accelerometerX;
    private double accelerometerY;
    private double accelerometerZ;
    private double magnetometerX;
    private double magnetometerY;
    private double magnetometerZ;
    /**
     * Results of the last state-3 call; all zero in states 1 and 2.
     */
    private double calibratedGyroscopeX;
    private double calibratedGyroscopeY;
    private double calibratedGyroscopeZ;
    private double calibratedAccelerometerX;
    private double calibratedAccelerometerY;
    private double calibratedAccelerometerZ;
    private double calibratedMagnetometerX;
    private double calibratedMagnetometerY;
    private double calibratedMagnetometerZ;
    /**
     * F, the 7x7 row-major state transition; rows 4 to 6 are never written after Restart and stay
     * identity.
     */
    private final double[] stateTransform = new double[49];
    /**
     * Receives each covariance result before it is copied back into covariance.
     */
    private final double[] stateCovariance = new double[49];
    /**
     * P, the 7x7 state covariance read by both measurement updates.
     */
    private final double[] covariance = new double[49];
    /**
     * Q, added to the predicted covariance on every state-3 call.
     */
    private final double[] processNoise = new double[49];
    /**
     * Gains of the accelerometer (gravity) update and of the magnetometer update.
     */
    private final double[] gravityGain = new double[21];
    private final double[] magnetometerGain = new double[21];
    /**
     * Measurement Jacobians H, 3x7 row-major; only columns 0 to 3 of each row are ever written.
     */
    private final double[] gravityGradient = new double[21];
    private final double[] magnetometerGradient = new double[21];
    /**
     * R, 3x3 diagonal, filled from the noise values in Restart.
     */
    private final double[] accelerometerNoiseMatrix = new double[9];
    private final double[] magnetometerNoiseMatrix = new double[9];
    // Quaternion (0..3) followed by the gyroscope bias (4..6).
    private final double[] orientationQuaternion = new double[7];
    /**
     * Count of set bits in magnetometerMask, from 0 to 6; used only to trigger a warning.
     */
    private double magnetometerMaskSum = 0.0;
    /**
     * Per-call radius and center per axis, cleared at the start of every state-3 call.
     */
    private final double[] magnetometerRadii = new double[3];
    private final double[] magnetometerCenters = new double[3];
    /**
     * Scratch for computeKalmanGain: the LU factors and the right-hand vector, of which only slots
     * 0, 3 and 6 are used.
     */
    private final double[] scratchMatrixA = new double[9];
    private final double[] scratchMatrixB = new double[9];
    /**
     * Logical-to-physical row map for the pivoted LU factorization.
     */
    private final int[] pivotIndices = new int[3];
    /**
     * Holds F·P during the covariance prediction.
     */
    private final double[] productMatrix = new double[49];
    /**
     * Holds P·Hᵀ (7x3) inside computeKalmanGain.
     */
    private final double[] jacobianScratch = new double[21];
    /**
     * Hold the innovation matrix H·P·Hᵀ + R and its inverse inside computeKalmanGain.
     */
    private final double[] solveScratchA = new double[9];
    private final double[] solveScratchB = new double[9];
    /**
     * Scratch for updateCovariance: K·H, which is then turned into I − K·H, and the identity.
     */
    private final double[] scratchMatrixC = new double[49];
    private final double[] scratchMatrixD = new double[49];
    /**
     * Scratch objects for the magnetometer step; each one is set there before it is read.
     */
    private final Direction accelerationDirection = new Direction();
    private final Direction magneticDirection = new Direction();
    private final Direction crossProductA = new Direction();
    private final Direction crossProductB = new Direction();
    private final Orientation frameRotation = new Orientation();
    private final Direction rotatedDirection = new Direction();

    /**
     * Applies the calibration after Restart, whose zeroing would otherwise erase it. When the
     * stored offset or reference is non-zero, state 1 moves straight to state 3 and the 500-sample
     * collection is skipped.
     */
    public OrientationTracking(OrientationTrackingRange input, OrientationTrackingCalibration initialCalibration, double directionAngleInDegrees, double timeBetweenUpdatesInSeconds) {
        this(input, directionAngleInDegrees, timeBetweenUpdatesInSeconds);

        applyCalibration(initialCalibration);
    }

    /**
     * Overwrites the gyroscope offset, accelerometer reference, magnetometer bounds and mask, and
     * returns true. Centers and scales are not copied; state 3 rederives them from the bounds on
     * every call. A null argument throws NullPointerException at the first getter.
     */
    private boolean applyCalibration(OrientationTrackingCalibration initialCalibration) {
        {
            gyroscopeZeroRateX = initialCalibration.getGyroscopeZeroRateX();
            gyroscopeZeroRateY = initialCalibration.getGyroscopeZeroRateY();
            gyroscopeZeroRateZ = initialCalibration.getGyroscopeZeroRateZ();
            accelerometerOneRateX = initialCalibration.getAccelerometerOneRateX();
            accelerometerOneRateY = initialCalibration.getAccelerometerOneRateY();
            accelerometerOneRateZ = initialCalibration.getAccelerometerOneRateZ();
            magnetometerMinimumX = initialCalibration.getMagnetometerMinimumX();
            magnetometerMinimumY = initialCalibration.getMagnetometerMinimumY();
            magnetometerMinimumZ = initialCalibration.getMagnetometerMinimumZ();
            magnetometerMaximumX = initialCalibration.getMagnetometerMaximumX();
            magnetometerMaximumY = initialCalibration.getMagnetometerMaximumY();
            magnetometerMaximumZ = initialCalibration.getMagnetometerMaximumZ();
            magnetometerMask = initialCalibration.getMagnetometerMask();

            return true;
        }
    }

    /**
     * Restart returns true or throws, so a near-zero or NaN interval surfaces as Restart's
     * RuntimeException.
     */
    public OrientationTracking(OrientationTrackingRange input, double directionAngle, double timeBetweenUpdates) {
        if (!Restart(input, directionAngle, timeBetweenUpdates))
            throw new RuntimeException(logTag + ".OrientationTracking; Restart; failure");
    }

    /**
     * Returns true or throws; it never returns false. Scratch arrays and helper objects are not
     * cleared here, because each later use overwrites them before reading.
     */
    public boolean Restart(OrientationTrackingRange input, double directionAngleInDegrees, double timeBetweenUpdates) {
        tickCount++;
        // Uses the absolute value, so a negative interval passes. NaN fails the comparison and
        // throws.
        if (!(Math.abs(timeBetweenUpdates) >= tolerance))
            throw new RuntimeException(logTag + ".Restart; timeBetweenUpdates is zero");

        // Initial state.
        state = 0;
        tickCount = 0;

        gyroscopeX = gyroscopeY = gyroscopeZ = 0;
        accelerometerX = accelerometerY = accelerometerZ = 0;
        magnetometerX = magnetometerY = magnetometerZ = 0;

        gyroscopeRangeX = gyroscopeRangeY = gyroscopeRangeZ = 0;
        accelerometerRangeX = accelerometerRangeY = accelerometerRangeZ = 0;
        magnetometerRangeX = magnetometerRangeY = magnetometerRangeZ = 0;
        magnetometerScaleX = magnetometerScaleY = magnetometerScaleZ = 0;

        gyroscopeZeroRateX = gyroscopeZeroRateY = gyroscopeZeroRateZ = 0;
        accelerometerOneRateX = accelerometerOneRateY = accelerometerOneRateZ = 0;
        calibrationSamples = 0;

        magnetometerCenterX = magnetometerCenterY = magnetometerCenterZ = 0;
        magnetometerMinimumX = magnetometerMinimumY = magnetometerMinimumZ = 0;
        magnetometerMaximumX = magnetometerMaximumY = magnetometerMaximumZ = 0;
        magnetometerMask = 0;

        updateRate = 0;
        calibratedGyroscopeX = calibratedGyroscopeY = calibratedGyroscopeZ = 0;
        calibratedAccelerometerX = calibratedAccelerometerY = calibratedAccelerometerZ = 0;
        calibratedMagnetometerX = calibratedMagnetometerY = calibratedMagnetometerZ = 0;

        accelerometerNoise = magnetometerNoise = directionAngle = 0;

        Arrays.fill(stateTransform, 0);
        Arrays.fill(stateCovariance, 0);
        Arrays.fill(covariance, 0);
        Arrays.fill(processNoise, 0);
        Arrays.fill(gravityGain, 0);
        Arrays.fill(magnetometerGain, 0);
        Arrays.fill(gravityGradient, 0);
        Arrays.fill(magnetometerGradient, 0);
        Arrays.fill(accelerometerNoiseMatrix, 0);
        Arrays.fill(magnetometerNoiseMatrix, 0);
        Arrays.fill(orientationQuaternion, 0);

        // Leaves tickCount at 1, so the first accepted setRaw sees 2.
        tickCount++;

        if (0 != state)
            throw new RuntimeException(logTag + ".EntryZero; state is invalid");

        gyroscopeZeroRateX = gyroscopeZeroRateY = gyroscopeZeroRateZ = 0;
        accelerometerOneRateX = accelerometerOneRateY = accelerometerOneRateZ = 0;
        magnetometerCenterX = magnetometerCenterY = magnetometerCenterZ = 0;
        magnetometerScaleX = magnetometerScaleY = magnetometerScaleZ = 0;
        // On each axis, the first sample inside (-16, 16) replaces both bounds. A first sample of
        // 40 sets the maximum to 40 and leaves the minimum at 16 until a smaller value arrives.
        magnetometerMinimumX = magnetometerMinimumY = magnetometerMinimumZ = 16.0;
        magnetometerMaximumX = magnetometerMaximumY = magnetometerMaximumZ = -16.0;
        magnetometerMask = 0;
        accelerometerNoise = 0.001;
        magnetometerNoise = 0.0001;
        // Indices 0, 8, …, 48 are the diagonal of a row-major 7x7 (index 8i for row i), so P
        // starts as 0.1·I.
        covariance[0] = 0.1;
        covariance[8] = 0.1;
        covariance[16] = 0.1;
        covariance[24] = 0.1;
        covariance[32] = 0.1;
        covariance[40] = 0.1;
        covariance[48] = 0.1;
        // F starts as the identity. State 3 rewrites only the off-diagonal entries of rows 0 to 3,
        // so the bias rows keep carrying the bias unchanged.
        stateTransform[0] = 1;
        stateTransform[8] = 1;
        stateTransform[16] = 1;
        stateTransform[24] = 1;
        stateTransform[32] = 1;
        stateTransform[40] = 1;
        stateTransform[48] = 1;
        // Q = 5e-7·I.
        processNoise[0] = 5e-07;
        processNoise[8] = 5e-07;
        processNoise[16] = 5e-07;
        processNoise[24] = 5e-07;
        processNoise[32] = 5e-07;
        processNoise[40] = 5e-07;
        processNoise[48] = 5e-07;
        accelerometerNoiseMatrix[0] = accelerometerNoise;
        accelerometerNoiseMatrix[4] = accelerometerNoise;
        accelerometerNoiseMatrix[8] = accelerometerNoise;
        magnetometerNoiseMatrix[0] = magnetometerNoise;
        magnetometerNoiseMatrix[4] = magnetometerNoise;
        magnetometerNoiseMatrix[8] = magnetometerNoise;
        // The identity quaternion with w first, and a zero bias in entries 4 to 6.
        orientationQuaternion[0] = 1;

        // Reset the calibrated sensor values.
        calibratedGyroscopeX = calibratedGyroscopeY = calibratedGyroscopeZ = 0;
        calibratedAccelerometerX = calibratedAccelerometerY = calibratedAccelerometerZ = 0;
        calibratedMagnetometerX = calibratedMagnetometerY = calibratedMagnetometerZ = 0;

        state = 1;
        updateRate = 1.0 / timeBetweenUpdates;
        // Degrees to radians: 90 gives about 1.5708.
        directionAngle = directionAngleInDegrees * pi / 180.0;
        // Only the gyroscope ranges are converted to radians; the other ranges are kept as given.
        gyroscopeRangeX = (input.getGyroscopeX() * pi / 180.0);
        gyroscopeRangeY = (input.getGyroscopeY() * pi / 180.0);
        gyroscopeRangeZ = (input.getGyroscopeZ() * pi / 180.0);
        accelerometerRangeX = input.getAccelerometerX();
        accelerometerRangeY = input.getAccelerometerY();
        accelerometerRangeZ = input.getAccelerometerZ();
        magnetometerRangeX = input.getMagnetometerX();
        magnetometerRangeY = input.getMagnetometerY();
        magnetometerRangeZ = input.getMagnetometerZ();
        return true;
    }

    /**
     * The three-argument Restart returns true or throws, so the calibration is applied whenever
     * this method returns.
     */
    public boolean Restart(OrientationTrackingRange input, OrientationTrackingCalibration initialCalibration, double directionAngle, double timeBetweenUpdates) {
        boolean result = false;

        if (Restart(input, directionAngle, timeBetweenUpdates)) {
            applyCalibration(initialCalibration);
            result = true;
        }

        return result;
    }

    /**
     * Returns false, and changes nothing, when input.areAllZero() holds. Otherwise it returns true
     * in states 1 and 2, and in state 3 only when the magnetometer radii and centers are finite.
     */
    public boolean setRaw(OrientationTrackingRaw input) {
        boolean result = false;

        if (!input.areAllZero()) {
            // The X and Y axes of the gyroscope and accelerometer are negated before scaling. Z
            // and every magnetometer axis keep their sign.
            gyroscopeX = -input.getGyroscopeX();
            gyroscopeY = -input.getGyroscopeY();
            accelerometerX = -input.getAccelerometerX();
            accelerometerY = -input.getAccelerometerY();

            // Scaling by (raw + 0.5) / 32767.5 maps 32767 to exactly 1.0 and -32768 to -1.0. A raw
            // gyroscope X of 100 is negated first, giving (-100 + 0.5) / 32767.5 ≈ -0.00304.
            gyroscopeX = (gyroscopeX + 0.5) / 32767.5;
            gyroscopeY = (gyroscopeY + 0.5) / 32767.5;
            gyroscopeZ = (input.getGyroscopeZ() + 0.5) / 32767.5;

            accelerometerX = (accelerometerX + 0.5) / 32767.5;
            accelerometerY = (accelerometerY + 0.5) / 32767.5;
            accelerometerZ = (input.getAccelerometerZ() + 0.5) / 32767.5;

            magnetometerX = (input.getMagnetometerX() + 0.5) / 32767.5;
            magnetometerY = (input.getMagnetometerY() + 0.5) / 32767.5;
            magnetometerZ = (input.getMagnetometerZ() + 0.5) / 32767.5;

            // Only accepted samples advance the counter, so samples ignored as all zero do not
            // shorten the warm-up or the collection.
            ++tickCount;

            switch (state) {
                default:
                    throw new RuntimeException(logTag + ".EntryOneTwoThree; state is invalid");

                case 1: {
                    result = true;

                    if (tickCount > calibrationDeadlineTicks) {
                        // Both norms are non-zero only if applyCalibration or an earlier state-2
                        // run set them. A NaN norm also counts as below tolerance in the test
                        // below.
                        double gyroscopeRate = Math.sqrt(gyroscopeZeroRateX * gyroscopeZeroRateX + gyroscopeZeroRateY * gyroscopeZeroRateY + gyroscopeZeroRateZ * gyroscopeZeroRateZ);
                        double accelerometerRate = Math.sqrt(accelerometerOneRateX * accelerometerOneRateX + accelerometerOneRateY * accelerometerOneRateY + accelerometerOneRateZ * accelerometerOneRateZ);

                        // Without a prior calibration, collect one first; otherwise start tracking.
                        if (!(gyroscopeRate >= tolerance) && !(accelerometerRate >= tolerance))
                            state = 2;
                        else
                            state = 3;
                    }
                    break;
                }

                // Sums range-scaled gyroscope and accelerometer readings; the magnetometer is not
                // used in this state.
                case 2: {
                    gyroscopeZeroRateX += gyroscopeX * gyroscopeRangeX;
                    gyroscopeZeroRateY += gyroscopeY * gyroscopeRangeY;
                    gyroscopeZeroRateZ += gyroscopeZ * gyroscopeRangeZ;
                    accelerometerOneRateX += accelerometerX * accelerometerRangeX;
                    accelerometerOneRateY += accelerometerY * accelerometerRangeY;
                    accelerometerOneRateZ += accelerometerZ * accelerometerRangeZ;
                    ++calibrationSamples;
                    result = true;

                    if (tickCount > calibrationFinishedTicks) {
                        state = 3;

                        // After a Restart this divides by 500 (samples 21 through 520).
                        // calibrationSamples is at least 1 here because it is incremented above.
                        gyroscopeZeroRateX /= calibrationSamples;
                        gyroscopeZeroRateY /= calibrationSamples;
                        gyroscopeZeroRateZ /= calibrationSamples;
                        accelerometerOneRateX /= calibrationSamples;
                        accelerometerOneRateY /= calibrationSamples;
                        accelerometerOneRateZ /= calibrationSamples;
                    }
                    break;
                }

                // Each call widens the magnetometer bounds with the new reading, derives centers
                // and scales, then calibrates all sensors and runs the filter.
                case 3: {
                    Arrays.fill(magnetometerRadii, 0);
                    Arrays.fill(magnetometerCenters, 0);
                    // These fields briefly hold the range-scaled reading for the bounds and mask.
                    // They are replaced further down only when ok holds.
                    calibratedMagnetometerX = magnetometerX * magnetometerRangeX;
                    calibratedMagnetometerY = magnetometerY * magnetometerRangeY;
                    calibratedMagnetometerZ = magnetometerZ * magnetometerRangeZ;
                    magnetometerMaskSum = 0;

                    if (calibratedMagnetometerX < magnetometerMinimumX)
                        magnetometerMinimumX = calibratedMagnetometerX;

                    if (calibratedMagnetometerY < magnetometerMinimumY)
                        magnetometerMinimumY = calibratedMagnetometerY;

                    if (calibratedMagnetometerZ < magnetometerMinimumZ)
                        magnetometerMinimumZ = calibratedMagnetometerZ;

                    if (calibratedMagnetometerX > magnetometerMaximumX)
                        magnetometerMaximumX = calibratedMagnetometerX;

                    if (calibratedMagnetometerY > magnetometerMaximumY)
                        magnetometerMaximumY = calibratedMagnetometerY;

                    if (calibratedMagnetometerZ > magnetometerMaximumZ)
                        magnetometerMaximumZ = calibratedMagnetometerZ;

                    // Radius is half the span and center the midpoint: bounds of -20 and 60 give
                    // radius 40 and center 20.
                    magnetometerRadii[0] = (magnetometerMaximumX - magnetometerMinimumX) * 0.5;
                    magnetometerRadii[1] = (magnetometerMaximumY - magnetometerMinimumY) * 0.5;
                    magnetometerRadii[2] = (magnetometerMaximumZ - magnetometerMinimumZ) * 0.5;

                    magnetometerCenters[0] = (magnetometerMaximumX + magnetometerMinimumX) * 0.5;
                    magnetometerCenters[1] = (magnetometerMaximumY + magnetometerMinimumY) * 0.5;
                    magnetometerCenters[2] = (magnetometerMaximumZ + magnetometerMinimumZ) * 0.5;

                    // Example: a calibrated reading of (50, 20, -30) has every axis under 110, so
                    // it sets 0x01, 0x02 and 0x20. The bits stay set on later calls.
                    if (Math.abs(calibratedMagnetometerZ) < fieldLimit && Math.abs(calibratedMagnetometerY) < fieldLimit)
                        if (calibratedMagnetometerX >= tolerance)
                            magnetometerMask |= 0x01;
                        else if (calibratedMagnetometerX <= -tolerance)
                            magnetometerMask |= 0x08;

                    if (Math.abs(calibratedMagnetometerX) < fieldLimit && Math.abs(calibratedMagnetometerZ) < fieldLimit)
                        if (calibratedMagnetometerY >= tolerance)
                            magnetometerMask |= 0x02;
                        else if (calibratedMagnetometerY <= -tolerance)
                            magnetometerMask |= 0x10;

                    if (Math.abs(calibratedMagnetometerY) < fieldLimit && Math.abs(calibratedMagnetometerX) < fieldLimit)
                        if (calibratedMagnetometerZ >= tolerance)
                            magnetometerMask |= 0x04;
                        else if (calibratedMagnetometerZ <= -tolerance)
                            magnetometerMask |= 0x20;

                    // Counts the set bits of the accumulated mask, not just those added by this
                    // sample.
                    magnetometerMaskSum += magnetometerMask & 0x01;
                    magnetometerMaskSum += (magnetometerMask >> 1) & 0x01;
                    magnetometerMaskSum += (magnetometerMask >> 2) & 0x01;
                    magnetometerMaskSum += (magnetometerMask >> 3) & 0x01;
                    magnetometerMaskSum += (magnetometerMask >> 4) & 0x01;
                    magnetometerMaskSum += (magnetometerMask >> 5) & 0x01;

                    // Both arrays come from the bounds. If either is not finite, calibration and
                    // the filter are skipped and setRaw returns false, though the bounds and mask
                    // were already updated.
                    boolean ok = isFinite(magnetometerRadii) && isFinite(magnetometerCenters);

                    if (Math.abs(magnetometerMaskSum) < tolerance)
                        PbLog.w(logTag, ".MagnetometerCalibrationRun; output is zero");

                    // Example: radii 40, 50 and 60 give a mean of 50 and scales 0.8, 1.0 and 1.2.
                    // An X reading 100 above its center then becomes 100 / 0.8 = 125.
                    double radiusMean = (magnetometerRadii[0] + magnetometerRadii[1] + magnetometerRadii[2]) / 3.0;

                    if (Math.abs(radiusMean) >= tolerance) {
                        magnetometerScaleX = magnetometerRadii[0] / radiusMean;
                        magnetometerScaleY = magnetometerRadii[1] / radiusMean;
                        magnetometerScaleZ = magnetometerRadii[2] / radiusMean;
                    } else {
                        // With a near-zero mean radius the radii themselves become the scales. The
                        // divisions below fall back to subtraction only for axes whose scale is
                        // below tolerance.
                        magnetometerScaleX = magnetometerRadii[0];
                        magnetometerScaleY = magnetometerRadii[1];
                        magnetometerScaleZ = magnetometerRadii[2];

                        PbLog.w(logTag, ".MagnetometerCalibrationPerform; radiusMean is zero");
                    }

                    magnetometerCenterX = magnetometerCenters[0];
                    magnetometerCenterY = magnetometerCenters[1];
                    magnetometerCenterZ = magnetometerCenters[2];

                    if (ok) {
                        // Dividing by the reference length makes a reading equal to the state-2
                        // average come out with length 1. With a reference of length 0.98, that
                        // same reading gives exactly unit length.
                        double accelerometerMagnitude = Math.sqrt(accelerometerOneRateX * accelerometerOneRateX + accelerometerOneRateY * accelerometerOneRateY + accelerometerOneRateZ * accelerometerOneRateZ);

                        if (accelerometerMagnitude >= tolerance) {
                            calibratedAccelerometerX = accelerometerX * accelerometerRangeX / accelerometerMagnitude;
                            calibratedAccelerometerY = accelerometerY * accelerometerRangeY / accelerometerMagnitude;
                            calibratedAccelerometerZ = accelerometerZ * accelerometerRangeZ / accelerometerMagnitude;
                        } else {
                            calibratedAccelerometerX = accelerometerX * accelerometerRangeX;
                            calibratedAccelerometerY = accelerometerY * accelerometerRangeY;
                            calibratedAccelerometerZ = accelerometerZ * accelerometerRangeZ;
                        }

                        // The stored offset is removed here. Any remaining bias is left to the
                        // filter's estimate in entries 4 to 6.
                        calibratedGyroscopeX = (gyroscopeX * gyroscopeRangeX) - gyroscopeZeroRateX;
                        calibratedGyroscopeY = (gyroscopeY * gyroscopeRangeY) - gyroscopeZeroRateY;
                        calibratedGyroscopeZ = (gyroscopeZ * gyroscopeRangeZ) - gyroscopeZeroRateZ;

                        // Subtracts the center and divides by the scale per axis; an axis whose
                        // scale is below tolerance is only shifted.
                        if (Math.abs(magnetometerScaleX) >= tolerance)
                            calibratedMagnetometerX = ((magnetometerX * magnetometerRangeX) - magnetometerCenterX) / magnetometerScaleX;
                        else
                            calibratedMagnetometerX = (magnetometerX * magnetometerRangeX) - magnetometerCenterX;
                        if (Math.abs(magnetometerScaleY) >= tolerance)
                            calibratedMagnetometerY = ((magnetometerY * magnetometerRangeY) - magnetometerCenterY) / magnetometerScaleY;
                        else
                            calibratedMagnetometerY = (magnetometerY * magnetometerRangeY) - magnetometerCenterY;

                        if (Math.abs(magnetometerScaleZ) >= tolerance)
                            calibratedMagnetometerZ = ((magnetometerZ * magnetometerRangeZ) - magnetometerCenterZ) / magnetometerScaleZ;
                        else
                            calibratedMagnetometerZ = (magnetometerZ * magnetometerRangeZ) - magnetometerCenterZ;

                        // updateRate is 1/timeBetweenUpdates, so 0.01 s gives 100 here and
                        // halfDeltaT 0.005.
                        double halfDeltaT = 1.0 / updateRate / 2.0;
                        // The estimated bias is removed before scaling by half the interval. A net
                        // rate of 0.2 with halfDeltaT 0.005 gives diffGyroX = 0.001.
                        double diffGyroX = (calibratedGyroscopeX - orientationQuaternion[4]) * halfDeltaT;
                        double diffGyroY = (calibratedGyroscopeY - orientationQuaternion[5]) * halfDeltaT;
                        double diffGyroZ = (calibratedGyroscopeZ - orientationQuaternion[6]) * halfDeltaT;
                        // The upper-left 4x4 of F is the same linear map the quaternion update
                        // below applies. Row 1, for example, is (dx, 1, dz, −dy), which matches q1
                        // + q0·dx − q3·dy + q2·dz.
                        stateTransform[1] = -diffGyroX;
                        stateTransform[2] = -diffGyroY;
                        stateTransform[3] = -diffGyroZ;
                        stateTransform[7] = diffGyroX;
                        stateTransform[9] = diffGyroZ;
                        stateTransform[10] = -diffGyroY;
                        stateTransform[14] = diffGyroY;
                        stateTransform[15] = -diffGyroZ;
                        stateTransform[17] = diffGyroX;
                        stateTransform[21] = diffGyroZ;
                        stateTransform[22] = diffGyroY;
                        stateTransform[23] = -diffGyroX;
                        // These are the derivatives of the propagated quaternion with respect to
                        // the bias. Entry 4 is +halfDeltaT·q1 because q0 loses q1·diffGyroX, and
                        // diffGyroX falls by halfDeltaT per unit of X bias. They read the
                        // quaternion before it is propagated, so they must stay above the block
                        // that overwrites it.
                        stateTransform[4] = halfDeltaT * orientationQuaternion[1];
                        stateTransform[5] = halfDeltaT * orientationQuaternion[2];
                        stateTransform[6] = halfDeltaT * orientationQuaternion[3];
                        stateTransform[11] = -halfDeltaT * orientationQuaternion[0];
                        stateTransform[12] = halfDeltaT * orientationQuaternion[3];
                        stateTransform[13] = -halfDeltaT * orientationQuaternion[2];
                        stateTransform[18] = -halfDeltaT * orientationQuaternion[3];
                        stateTransform[19] = -halfDeltaT * orientationQuaternion[0];
                        stateTransform[20] = halfDeltaT * orientationQuaternion[1];
                        stateTransform[25] = halfDeltaT * orientationQuaternion[2];
                        stateTransform[26] = -halfDeltaT * orientationQuaternion[1];
                        stateTransform[27] = -halfDeltaT * orientationQuaternion[0];

                        {
                            // The old components are copied first so that each new component is
                            // built only from old values; updating in place would mix old and new.
                            final double q0 = orientationQuaternion[0];
                            final double q1 = orientationQuaternion[1];
                            final double q2 = orientationQuaternion[2];
                            final double q3 = orientationQuaternion[3];
                            orientationQuaternion[0] = q0 - q1 * diffGyroX - q2 * diffGyroY - q3 * diffGyroZ;
                            orientationQuaternion[1] = q1 + q0 * diffGyroX - q3 * diffGyroY + q2 * diffGyroZ;
                            orientationQuaternion[2] = q2 + q3 * diffGyroX + q0 * diffGyroY - q1 * diffGyroZ;
                            orientationQuaternion[3] = q3 - q2 * diffGyroX + q1 * diffGyroY + q0 * diffGyroZ;
                        }

                        {
                            // Predict the covariance: F * P * F^T + Q.
                            final double[] product = productMatrix;
                            Arrays.fill(product, 0);
                            // multiplyMatrices7 applies the transpose, so this is F·P·Fᵀ, with
                            // covariance serving as P. processNoise is added, and the result is
                            // copied back because both updates below read P from covariance.
                            ok = multiplyMatrices(stateTransform, 7, 7, covariance, 7, product) && multiplyMatrices7(product, 7, 7, stateTransform, 7, 7, stateCovariance);
                            ok = ok && addMatrices(stateCovariance, processNoise, 7, 7, stateCovariance);
                            ok = ok && isFinite(stateCovariance);

                            ok = ok && copySubmatrix(stateCovariance, 7, 7, covariance);
                        }

                        {
                            // Each row holds the partial derivatives of the expected reading below
                            // with respect to q0..q3; d(expectedX)/dq0 is 2·q2, for example. The
                            // bias columns stay zero from Restart. H is built from the predicted
                            // quaternion.
                            final double[] jacobian = gravityGradient;
                            jacobian[0] = orientationQuaternion[2] * 2.0;
                            jacobian[1] = orientationQuaternion[3] * -2.0;
                            jacobian[2] = orientationQuaternion[0] * 2.0;
                            jacobian[3] = orientationQuaternion[1] * -2.0;
                            jacobian[7] = orientationQuaternion[1] * -2.0;
                            jacobian[8] = orientationQuaternion[0] * -2.0;
                            jacobian[9] = orientationQuaternion[3] * -2.0;
                            jacobian[10] = orientationQuaternion[2] * -2.0;
                            jacobian[14] = orientationQuaternion[0] * -2.0;
                            jacobian[15] = orientationQuaternion[1] * 2.0;
                            jacobian[16] = orientationQuaternion[2] * 2.0;
                            jacobian[17] = orientationQuaternion[3] * -2.0;

                            // Gain K for the accelerometer, computed from the predicted P and the
                            // diagonal R. If it fails, ok turns false and the remaining matrix
                            // steps are skipped.
                            ok = ok && computeKalmanGain(covariance, jacobian, accelerometerNoiseMatrix, gravityGain, scratchMatrixA, scratchMatrixB, pivotIndices, jacobianScratch, solveScratchA, solveScratchB, tolerance);

                            // Expected accelerometer reading for the current orientation.
                            final double expectedX = -2 * (orientationQuaternion[1] * orientationQuaternion[3] - orientationQuaternion[0] * orientationQuaternion[2]);
                            // At the identity quaternion (1, 0, 0, 0) the expected reading is (0,
                            // 0, -1), so a calibrated reading of (0, 0, -1) gives a zero residual.
                            final double expectedY = -2 * (orientationQuaternion[0] * orientationQuaternion[1] + orientationQuaternion[2] * orientationQuaternion[3]);
                            final double expectedZ = -orientationQuaternion[0] * orientationQuaternion[0] + orientationQuaternion[1] * orientationQuaternion[1] + orientationQuaternion[2] * orientationQuaternion[2] - orientationQuaternion[3] * orientationQuaternion[3];

                            final double residualX = calibratedAccelerometerX - expectedX;
                            final double residualY = calibratedAccelerometerY - expectedY;
                            final double residualZ = calibratedAccelerometerZ - expectedZ;

                            // Row r of the 7x3 gain weights the residual for state entry r, so the
                            // accelerometer also corrects the bias entries 4 to 6.
                            for (int row = 0; row < 7; ++row)
                                orientationQuaternion[row] += gravityGain[row * 3] * residualX + gravityGain[row * 3 + 1] * residualY + gravityGain[row * 3 + 2] * residualZ;

                            // P becomes (I − K·H)·P and is copied back, so the magnetometer gain
                            // below uses the covariance already reduced by this step.
                            ok = ok && updateCovariance(covariance, gravityGain, jacobian, stateCovariance, scratchMatrixC, scratchMatrixD);
                            ok = ok && copySubmatrix(stateCovariance, 7, 7, covariance);
                        }

                        {
                            // The magnetometer update does not use the corrected magnetometer
                            // vector directly. It builds a vector from that vector and the
                            // acceleration and stores it in the calibratedMagnetometer fields,
                            // which getCalibrated then reports.
                            accelerationDirection.setXYZ(calibratedAccelerometerX, calibratedAccelerometerY, calibratedAccelerometerZ);
                            magneticDirection.setXYZ(calibratedMagnetometerX, calibratedMagnetometerY, calibratedMagnetometerZ);

                            // The second cross call takes the first call's result and the
                            // acceleration vector again; only the rotated result is read later.
                            Direction.cross(accelerationDirection, magneticDirection, crossProductA);
                            Direction.cross(crossProductA, accelerationDirection, crossProductB);
                            // frameRotation is rebuilt on every call from the current acceleration
                            // direction and directionAngle, then applied to crossProductB.
                            frameRotation.setDirectionAngle(accelerationDirection, directionAngle);
                            Direction.rotate(frameRotation, crossProductB, rotatedDirection);

                            // When isOne() holds, the rotated components are scaled by the length
                            // of the corrected magnetometer vector; otherwise they are used as
                            // given.
                            if (rotatedDirection.isOne()) {
                                final double magnitude = Math.sqrt(calibratedMagnetometerX * calibratedMagnetometerX + calibratedMagnetometerY * calibratedMagnetometerY + calibratedMagnetometerZ * calibratedMagnetometerZ);
                                calibratedMagnetometerX = rotatedDirection.getU() * magnitude;
                                calibratedMagnetometerY = rotatedDirection.getV() * magnitude;
                                calibratedMagnetometerZ = rotatedDirection.getW() * magnitude;
                            } else {
                                calibratedMagnetometerX = rotatedDirection.getU();
                                calibratedMagnetometerY = rotatedDirection.getV();
                                calibratedMagnetometerZ = rotatedDirection.getW();
                            }

                            // Partial derivatives of the expected magnetometer reading with
                            // respect to q0..q3, taken at the quaternion already corrected by the
                            // accelerometer. For example, d(expectedY)/dq0 is −2·q3.
                            final double[] jacobian = magnetometerGradient;
                            jacobian[0] = orientationQuaternion[0] * 2.0;
                            jacobian[1] = orientationQuaternion[1] * 2.0;
                            jacobian[2] = orientationQuaternion[2] * -2.0;
                            jacobian[3] = orientationQuaternion[3] * -2.0;
                            jacobian[7] = orientationQuaternion[3] * -2.0;
                            jacobian[8] = orientationQuaternion[2] * 2.0;
                            jacobian[9] = orientationQuaternion[1] * 2.0;
                            jacobian[10] = orientationQuaternion[0] * -2.0;
                            jacobian[14] = orientationQuaternion[2] * 2.0;
                            jacobian[15] = orientationQuaternion[3] * 2.0;
                            jacobian[16] = orientationQuaternion[0] * 2.0;
                            jacobian[17] = orientationQuaternion[1] * 2.0;

                            // Uses the covariance left by the accelerometer update and the
                            // magnetometer R.
                            ok = ok && computeKalmanGain(covariance, jacobian, magnetometerNoiseMatrix, magnetometerGain, scratchMatrixA, scratchMatrixB, pivotIndices, jacobianScratch, solveScratchA, solveScratchB, tolerance);

                            // Expected magnetometer reading for the current orientation.
                            final double expectedX = orientationQuaternion[0] * orientationQuaternion[0] + orientationQuaternion[1] * orientationQuaternion[1] - orientationQuaternion[2] * orientationQuaternion[2] - orientationQuaternion[3] * orientationQuaternion[3];
                            // At the identity quaternion the expected reading is (1, 0, 0).
                            final double expectedY = (orientationQuaternion[1] * orientationQuaternion[2] - orientationQuaternion[3] * orientationQuaternion[0]) * 2.0;
                            final double expectedZ = 2.0 * (orientationQuaternion[1] * orientationQuaternion[3] + orientationQuaternion[2] * orientationQuaternion[0]);

                            final double residualX = calibratedMagnetometerX - expectedX;
                            final double residualY = calibratedMagnetometerY - expectedY;
                            final double residualZ = calibratedMagnetometerZ - expectedZ;

                            // As with the accelerometer, all seven entries, including the bias,
                            // receive a correction.
                            for (int row = 0; row < 7; ++row)
                                orientationQuaternion[row] += magnetometerGain[row * 3] * residualX + magnetometerGain[row * 3 + 1] * residualY + magnetometerGain[row * 3 + 2] * residualZ;

                            // The result of this update is not folded into ok. On failure,
                            // updateCovariance has written only stateCovariance, so covariance
                            // keeps its previous contents.
                            if (ok && updateCovariance(covariance, magnetometerGain, jacobian, stateCovariance, scratchMatrixC, scratchMatrixD))
                                copySubmatrix(stateCovariance, 7, 7, covariance);
                        }

                        // Only the four quaternion entries are normalized; the bias is left as is.
                        // A quaternion shorter than tolerance is left unnormalized.
                        double quaternionMagnitude = Math.sqrt(orientationQuaternion[0] * orientationQuaternion[0] + orientationQuaternion[1] * orientationQuaternion[1] + orientationQuaternion[2] * orientationQuaternion[2] + orientationQuaternion[3] * orientationQuaternion[3]);

                        if (quaternionMagnitude >= tolerance) {
                            orientationQuaternion[0] /= quaternionMagnitude;
                            orientationQuaternion[1] /= quaternionMagnitude;
                            orientationQuaternion[2] /= quaternionMagnitude;
                            orientationQuaternion[3] /= quaternionMagnitude;
                        }

                        // The return value here reflects only the finiteness check on the
                        // magnetometer radii and centers made at the start of this state.
                        result = true;
                    }
                    break;
                }
            }
        } else result = false;

        return result;
    }

    /**
     * Reports the sign-flipped, scaled readings of the last accepted sample, not raw counts. All
     * are zero after Restart. Always returns true.
     */
    public boolean getUncalibrated(OrientationTrackingUncalibrated output) {
        output.setDouble9(gyroscopeX, gyroscopeY, gyroscopeZ, accelerometerX, accelerometerY, accelerometerZ, magnetometerX, magnetometerY, magnetometerZ);
        return true;
    }

    /**
     * In states 1 and 2 all nine values are zero. After a state-3 call the magnetometer triple is
     * the vector rebuilt for the magnetometer update, not the center- and scale-corrected reading.
     * Always returns true.
     */
    public boolean getCalibrated(OrientationTrackingCalibrated output) {
        output.setDouble9(calibratedGyroscopeX, calibratedGyroscopeY, calibratedGyroscopeZ, calibratedAccelerometerX, calibratedAccelerometerY, calibratedAccelerometerZ, calibratedMagnetometerX, calibratedMagnetometerY, calibratedMagnetometerZ);
        return true;
    }

    /**
     * Only state 3 yields stored values; any other state writes zeros and returns false. If these
     * values are passed back through the calibrating constructor or Restart with a non-zero offset
     * or reference, the next run goes from state 1 straight to state 3.
     */
    public boolean getCalibration(OrientationTrackingCalibration output) {
        boolean result = false;
        if (3 == state) {
            output.setDouble12Int1(gyroscopeZeroRateX, gyroscopeZeroRateY, gyroscopeZeroRateZ, accelerometerOneRateX, accelerometerOneRateY, accelerometerOneRateZ, magnetometerMinimumX, magnetometerMinimumY, magnetometerMinimumZ, magnetometerMaximumX, magnetometerMaximumY, magnetometerMaximumZ, magnetometerMask);

            result = true;
        } else
            output.setDouble12Int1(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0);

        return result;
    }

    /**
     * Passes w, x, y, z in that argument order to setXYZA.
     */
    public boolean getOrientation(Orientation output) {
        boolean result = false;

        double qw, qx, qy, qz;

        // All seven entries, bias included, must be finite. Otherwise zeros are written, not the
        // identity quaternion, and false is returned.
        if (!isFinite(orientationQuaternion)) {
            qw = qx = qy = qz = 0.0;
        } else {
            qw = orientationQuaternion[0];
            qx = orientationQuaternion[1];
            qy = orientationQuaternion[2];
            qz = orientationQuaternion[3];
            result = true;
        }

        output.setXYZA(qw, qx, qy, qz);

        return result;
    }

    /**
     * Returns true only for a non-empty array whose entries are all finite. An empty array gives
     * false with a warning, and the scan stops with one warning at the first NaN or infinity.
     */
    private static boolean isFinite(final double[] input) {
        boolean result = false;

        for (int i = 0; i < input.length; ++i) {
            if (Double.isNaN(input[i]) || Double.isInfinite(input[i])) {
                result = false;
                PbLog.w(logTag, ".isFinite; input is not finite");
                break;
            } else result = true;
        }

        if (input.length <= 0)
            PbLog.w(logTag, ".isFinite; input.count <= 0");

        return result;
    }

    /**
     * Uses the same row stride for input and output, so a full 7x7 or 3x3 block is a plain copy.
     * The finiteness test covers the whole output array, not only the copied block.
     */
    private static boolean copySubmatrix(final double[] input, final int rowCount, final int columnCount, double[] output) {
        for (int i = 0; i < rowCount; ++i) {
            for (int j = 0; j < columnCount; ++j) {
                output[i * columnCount + j] = input[i * columnCount + j];

            }
        }

        return isFinite(output);
    }

    /**
     * The output may be the same array as a or b, because each entry is read before its own slot
     * is written. The covariance prediction and computeKalmanGain both pass aliased arrays here.
     */
    private static boolean addMatrices(final double[] a, final double[] b, final int rowCount, final int columnCount, double[] output) {
        for (int i = 0; i < rowCount; ++i) {
            for (int j = 0; j < columnCount; ++j) {
                output[i * columnCount + j] = a[i * columnCount + j] + b[i * columnCount + j];
            }
        }

        return isFinite(output);
    }

    /**
     * Computes a (rowCount x innerCount) times b (innerCount x columnsB), all row-major. The
     * output must be a different array from a and b, because each entry is zeroed and summed while
     * a and b are still being read.
     */
    private static boolean multiplyMatrices(final double[] a, final int rowCount, final int innerCount, final double[] b, final int columnsB, double[] output) {
        for (int i = 0; i < rowCount; ++i) {
            for (int j = 0; j < columnsB; ++j) {
                output[i * columnsB + j] = 0;
                for (int k = 0; k < innerCount; k++)
                    output[i * columnsB + j] += a[i * innerCount + k] * b[k * columnsB + j];
            }
        }
        return isFinite(output);
    }

    // Multiplies a 7x7 matrix by the transpose of b.
    private static boolean multiplyMatrices7(final double[] a, final int columnsA, final int rowCount, final double[] b, final int columnsB, final int rowCountB, double[] output) {
        // Only columnsB is taken from the arguments: rows and inner length are fixed at 7, b is
        // read with a row stride of 7, and columnsA, rowCount and rowCountB are ignored. With the
        // 3x7 Jacobian as b and columnsB 3, the result is the 7x3 P·Hᵀ.
        for (int i = 0; i < 7; ++i) {
            for (int j = 0; j < columnsB; ++j) {
                output[i * columnsB + j] = 0;
                for (int k = 0; k < 7; k++)
                    output[i * columnsB + j] += a[i * 7 + k] * b[j * 7 + k];
            }
        }

        return isFinite(output);
    }

    // Computes the Kalman gain P * H^T * (H * P * H^T + R)^-1 using an LU decomposition with partial pivoting.
    private static boolean computeKalmanGain(
            final double[] covariance,
            final double[] jacobian,
            final double[] measurementNoiseMatrix,
            final double[] gain,
            final double[] luMatrix,
            final double[] rightHandSide,
            final int[] pivotIndices,
            final double[] covarianceJacobianT,
            final double[] innovationMatrix,
            final double[] innovationInverse,
            final double tolerance) {
        // First forms P·Hᵀ (7x3) in covarianceJacobianT, then the 3x3 innovation matrix
        // H·P·Hᵀ + R in innovationMatrix; that sum is written back over its own input, which
        // addMatrices allows. The LU factors are built in luMatrix, so innovationMatrix keeps the
        // unfactored matrix.
        Arrays.fill(covarianceJacobianT, 0);
        Arrays.fill(innovationMatrix, 0);
        Arrays.fill(innovationInverse, 0);

        // If any of these three steps fails, the solve is skipped and the method returns false
        // with gain untouched.
        boolean ok = multiplyMatrices7(covariance, 7, 7, jacobian, 3, 7, covarianceJacobianT)
                && multiplyMatrices(jacobian, 3, 7, covarianceJacobianT, 3, innovationMatrix)
                && addMatrices(innovationMatrix, measurementNoiseMatrix, 3, 3, innovationMatrix);

        boolean solved = false;

        if (ok) {
            Arrays.fill(luMatrix, 0);
            Arrays.fill(rightHandSide, 0);
            Arrays.fill(pivotIndices, 0);

            boolean decomposed = false;

            // pivotIndices maps each logical row to a physical row of luMatrix, so a row swap is
            // only a swap of two indices.
            if (copySubmatrix(innovationMatrix, 3, 3, luMatrix)) {
                for (int i = 0; i < pivotIndices.length; ++i)
                    pivotIndices[i] = i;

                // Elimination happens in place. Each multiplier is stored in the column it
                // eliminates, and the upper factor stays on and above the diagonal.
                for (int column = 0; column < 3; ++column) {
                    int pivotRow = column;
                    double largest = 0.0;

                    // Partial pivoting picks the largest magnitude among the remaining rows. On a
                    // tie the earlier row wins, because the test is strictly greater.
                    for (int row = column; row < 3; ++row) {
                        double magnitude = Math.abs(luMatrix[pivotIndices[row] * 3 + column]);

                        if (magnitude > largest) {
                            pivotRow = row;
                            largest = magnitude;
                        }
                    }

                    if (column != pivotRow) {
                        int swap = pivotIndices[column];
                        pivotIndices[column] = pivotIndices[pivotRow];
                        pivotIndices[pivotRow] = swap;
                    }

                    // A pivot below tolerance stops the elimination with later columns unreduced.
                    // The solve below then skips division by any diagonal entry below tolerance.
                    if (Math.abs(luMatrix[pivotIndices[column] * 3 + column]) < tolerance)
                        break;

                    for (int row = column + 1; row < 3; ++row) {
                        if (Math.abs(luMatrix[pivotIndices[column] * 3 + column]) >= tolerance)
                            luMatrix[pivotIndices[row] * 3 + column] /= luMatrix[pivotIndices[column] * 3 + column];

                        for (int k = column + 1; k < 3; ++k)
                            luMatrix[pivotIndices[row] * 3 + k] -= luMatrix[pivotIndices[row] * 3 + column] * luMatrix[pivotIndices[column] * 3 + k];
                    }
                }

                decomposed = isFinite(luMatrix);
            }

            if (decomposed) {
                // Solve for each column of the inverse.
                for (int column = 0; column < 3; ++column) {
                    // Each pass solves for one column of the inverse, using only the first column
                    // of rightHandSide as the right-hand vector. Once a column fails, decomposed
                    // stays false, the later columns are not solved, and no gain is produced.
                    boolean cleared = false;

                    if (decomposed) {
                        Arrays.fill(rightHandSide, 0);
                        cleared = isFinite(rightHandSide);
                    }

                    // The unit vector for this column goes in slot column*3. The forward pass
                    // reads it through pivotIndices, which applies the row permutation.
                    rightHandSide[column * 3] = 1.0;

                    if (cleared) {
                        // Forward substitution with the unit lower factor, working in place on the
                        // permuted vector.
                        for (int k = 0; k < 3; ++k) {
                            for (int row = k + 1; row < 3; ++row)
                                rightHandSide[pivotIndices[row] * 3] -= luMatrix[pivotIndices[row] * 3 + k] * rightHandSide[pivotIndices[k] * 3];
                        }

                        // Back substitution fills one column of the row-major inverse from the
                        // bottom up: row 2 at column+6, row 1 at column+3, row 0 at column. For
                        // column 1 these are indices 7, 4 and 1.
                        int third = column + 6;
                        innovationInverse[third] = rightHandSide[pivotIndices[2] * 3];

                        if (Math.abs(luMatrix[pivotIndices[2] * 3 + 2]) >= tolerance)
                            innovationInverse[third] /= luMatrix[pivotIndices[2] * 3 + 2];

                        double sum = luMatrix[pivotIndices[1] * 3 + 2] * innovationInverse[third] + 0.0;
                        int second = column + 3;
                        innovationInverse[second] = rightHandSide[pivotIndices[1] * 3] - sum;

                        if (Math.abs(luMatrix[pivotIndices[1] * 3 + 1]) >= tolerance)
                            innovationInverse[second] /= luMatrix[pivotIndices[1] * 3 + 1];

                        sum = luMatrix[pivotIndices[0] * 3 + 1] * innovationInverse[second] + 0.0 + luMatrix[pivotIndices[0] * 3 + 2] * innovationInverse[third];
                        innovationInverse[column] = rightHandSide[pivotIndices[0] * 3] - sum;

                        if (Math.abs(luMatrix[pivotIndices[0] * 3]) >= tolerance)
                            innovationInverse[column] /= luMatrix[pivotIndices[0] * 3];

                        if (isFinite(innovationInverse)) {
                            decomposed = true;
                            continue;
                        }
                    }

                    decomposed = false;
                }
            }

            // The inverse counts only when all three columns were solved and are finite.
            solved = decomposed && isFinite(innovationInverse);
        }

        // gain = (P·Hᵀ)·S⁻¹, a 7x3 row-major matrix whose row r, entries 3r to 3r+2, weights the
        // three residual components for state entry r.
        return solved && multiplyMatrices(covarianceJacobianT, 7, 3, innovationInverse, 3, gain) && isFinite(gain);
    }

    // Updates the covariance: (I - K * H) * P.
    private static boolean updateCovariance(final double[] covariance, final double[] gain, final double[] jacobian, double[] stateCovariance, double[] kjMatrix, double[] matrixIdentity) {
        // kjMatrix becomes K·H (7x7), then I − K·H; the product with P goes into stateCovariance.
        // Both scratch arrays must hold 49 entries.
        boolean ok;

        // Both 49-entry scratch arrays are cleared, so nothing from an earlier update leaks into
        // K·H or the identity.
        Arrays.fill(kjMatrix, 0);
        Arrays.fill(matrixIdentity, 0);

        // Diagonal indices 8i of a row-major 7x7.
        matrixIdentity[0] = 1;
        matrixIdentity[8] = 1;
        matrixIdentity[16] = 1;
        matrixIdentity[24] = 1;
        matrixIdentity[32] = 1;
        matrixIdentity[40] = 1;
        matrixIdentity[48] = 1;

        // K (7x3) times H (3x7) gives the 7x7 K·H.
        ok = multiplyMatrices(gain, 7, 3, jacobian, 7, kjMatrix);

        if (ok) {
            for (int i = 0; i < 7; ++i) {
                for (int j = 0; j < 7; ++j) {
                    // Subtracting in place is possible because each entry depends only on its own
                    // position.
                    kjMatrix[i * 7 + j] = matrixIdentity[i * 7 + j] - kjMatrix[i * 7 + j];
                }
            }

            ok = isFinite(kjMatrix);
        }

        // The product with P goes into stateCovariance, which must be separate from kjMatrix and
        // covariance. The caller copies it back into covariance.
        ok = ok && multiplyMatrices(kjMatrix, 7, 7, covariance, 7, stateCovariance);

        ok = ok && isFinite(stateCovariance);

        return ok;
    }
}
