/*
 * Feeds OrientationTracking synthetic samples and checks calibration at rest, tracking of a turn,
 * and a restart seeded with the learnt calibration. Each sample is nine little-endian 16-bit
 * counts, the first three read as gyroscope and the next three as accelerometer by the assertions;
 * setRaw takes one sample, getCalibration reports whether calibration is done, and getCalibrated
 * and getOrientation read the results. The gyroscope range of 500 sets the count-to-radians factor
 * the test computes itself.
 */
package com.bralara.bluetooth.devices.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bralara.common.math.Quaternion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class OrientationTrackingTest
{
    private final OrientationTrackingRange range = new OrientationTrackingRange(500, 500, 500, 2, 2, 2, 4, 4, 4);

    /**
     * 18 bytes hold nine shorts; fewer counts leave zeros at the end, and a count beyond the short
     * range is cut to its low 16 bits.
     */
    private static OrientationTrackingRaw raw(int... counts)
    {
        final ByteBuffer bytes = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        for (int count : counts) {
            bytes.putShort((short) count);
        }
        final OrientationTrackingRaw raw = new OrientationTrackingRaw();
        raw.setByteArray(bytes.array());
        return raw;
    }

    /**
     * Counts accepted samples until getCalibration reports completion, so it keeps looping as long
     * as calibration is not done.
     */
    private static int samplesUntilCalibrated(OrientationTracking tracking, OrientationTrackingRaw sample, OrientationTrackingCalibration calibration)
    {
        int samples = 0;
        while (!tracking.getCalibration(calibration)) {
            assertTrue(tracking.setRaw(sample));
            samples++;
        }
        return samples;
    }

    @Test
    public void calibratesAtRestThenTracksAndASeededRestartSkipsCalibrating()
    {
        // The 0.01 matches the 10 ms between samples the turn check assumes: 90 degrees a second
        // for 0.01 s is 0.9 degrees.
        final OrientationTracking tracking = new OrientationTracking(range, 0, 0.01);
        final OrientationTrackingCalibration calibration = new OrientationTrackingCalibration();
        // An all-zero sample is refused.
        assertFalse(tracking.setRaw(raw(0, 0, 0, 0, 0, 0, 0, 0, 0)));

        // A level tag at rest: a small gyroscope offset, -1 g on Z. Without a calibration the
        // tracker waits 20 samples, then averages 500.
        final OrientationTrackingRaw atRest = raw(100, -200, 300, 0, 0, -16384, 4000, 0, 0);
        assertEquals(520, samplesUntilCalibrated(tracking, atRest, calibration));
        // 500 degrees a second over 32767.5 counts is about 2.663e-4 rad/s per count, so the
        // 100-count X offset is about 0.0266 rad/s.
        final double gyroscopeCountToRadians = 500 / 32767.5 * Math.PI / 180;
        // X and Y are read with their sign turned.
        assertEquals(-100 * gyroscopeCountToRadians, calibration.getGyroscopeZeroRateX(), 5e-4);
        assertEquals(200 * gyroscopeCountToRadians, calibration.getGyroscopeZeroRateY(), 5e-4);
        assertEquals(300 * gyroscopeCountToRadians, calibration.getGyroscopeZeroRateZ(), 5e-4);
        assertEquals(-1.0, calibration.getAccelerometerOneRateZ(), 1e-3);

        // Tracking: the offset is taken off, gravity is one unit down, and the level tag stays at
        // the identity.
        assertTrue(tracking.setRaw(atRest));
        final OrientationTrackingCalibrated calibrated = new OrientationTrackingCalibrated();
        tracking.getCalibrated(calibrated);
        // With the 100-count offset taken off, X reads zero.
        assertEquals(0.0, calibrated.getGyroscopeX(), 1e-9);
        assertEquals(-1.0, calibrated.getAccelerometerZ(), 1e-9);
        final Orientation orientation = new Orientation();
        assertTrue(tracking.getOrientation(orientation));
        final Quaternion quaternion = new Quaternion(0, 0, 0, 0);
        Orientation.scale(orientation, 1.0, quaternion);
        assertTrue(quaternion.toString(), quaternion.equals(new Quaternion(), 1e-4));

        // Turning about Z at 90 degrees a second, one sample 10 ms apart turns it 0.9 degrees.
        assertTrue(tracking.setRaw(raw(100, -200, 300 + (int) Math.round(Math.PI / 2 / gyroscopeCountToRadians), 0, 0, -16384, 4000, 0, 0)));
        assertTrue(tracking.getOrientation(orientation));
        Orientation.scale(orientation, 1.0, quaternion);
        final double halfTurn = Math.toRadians(0.9) / 2;
        // A 0.9-degree turn about Z is the quaternion (cos 0.45°, 0, 0, sin 0.45°), about
        // (0.99997, 0, 0, 0.00785).
        assertTrue(quaternion.toString(), quaternion.equals(new Quaternion(Math.cos(halfTurn), 0, 0, Math.sin(halfTurn)), 2e-4));

        // Seeded with that calibration, a restart tracks after the 20 samples of waiting.
        assertTrue(tracking.Restart(range, calibration, 0, 0.01));
        final OrientationTrackingCalibration seeded = new OrientationTrackingCalibration();
        // Only the 20 waiting samples pass; the 500-sample average is skipped.
        assertEquals(20, samplesUntilCalibrated(tracking, atRest, seeded));
        // A delta of 0 shows the seeded value is reported exactly as given.
        assertEquals(calibration.getGyroscopeZeroRateZ(), seeded.getGyroscopeZeroRateZ(), 0.0);
    }
}
