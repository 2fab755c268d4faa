package com.bralara.bluetooth.devices;

import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.bralara.common.bluetooth.PbGattUuids;
import com.bralara.common.math.Quaternion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PbBleDeviceDragonTest
{
    @Test
    public void motionDataOfATiltedTagBecomesItsOrientation() throws InterruptedException
    {
        // At rest, turned 45 degrees about X: the accelerometer reads 0.707 g on Y and -0.707 g on Z
        // (2 g range), the gyroscope nothing.
        final Quaternion turned45AboutX = new Quaternion(Math.cos(Math.PI / 8), -Math.sin(Math.PI / 8), 0, 0);
        final OrientationLatch reached = new OrientationLatch(turned45AboutX);
        final PbBleDeviceDragon dragon = track(reached, 0, 0, 0, 0, 11585, -11585, 4000, 0, 0);
        try {
            assertTrue(reached.await(60, TimeUnit.SECONDS));
            assertTrue(dragon.getOrientation().equals(turned45AboutX, 2e-3));
        }
        finally {
            dragon.reset(true);
        }
    }

    @Test
    public void aLevelTagAtRestKeepsItsOrientation() throws InterruptedException
    {
        // Level and still: the accelerometer reads -1 g on Z, the gyroscope nothing, the field
        // points north and down. The orientation starts as the identity; the first tracked step
        // after calibration moves it slightly, and it must stay there over ~110 more 8.8 ms steps.
        final OrientationLatch changed = new OrientationLatch(null);
        final PbBleDeviceDragon dragon = track(changed, 0, 0, 0, 0, 0, -16384, 4000, 0, -3000);
        try {
            changed.await(60, TimeUnit.SECONDS);
            Thread.sleep(1000);
            assertTrue(dragon.getOrientation().toString(), dragon.getOrientation().equals(new Quaternion(), 2e-3));
        }
        finally {
            dragon.reset(true);
        }
    }

    /**
     * A Dragon from the factory, its motion data notified once with the sample (gyroscope,
     * accelerometer and magnetometer X, Y, Z); the notification starts the tracker, which
     * calibrates on ~520 samples (8.8 ms apart) and then tracks.
     */
    private static PbBleDeviceDragon track(OrientationLatch latch, int... values)
    {
        final PbBleDeviceFactory factory = new PbBleDeviceFactory(new PbBleDevice.PbBleDeviceCallbacks()
        {
            @Override public boolean isDebugSpeakEnabled() { return false; }
            @Override public Context getApplicationContext() { return RuntimeEnvironment.getApplication(); }
        });
        final PbBleDeviceDragon dragon = (PbBleDeviceDragon) factory.createDevice(
                PbBleDeviceParserTest.device("0E:0A:00:00:00:02", "dragon"), PbBleDeviceModelNumbers.DRAGON);
        dragon.addListener(latch);

        final BluetoothGattService service = new BluetoothGattService(PbGattUuids.BRALARA_MOTION_DATA_SERVICE.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic motionData = new BluetoothGattCharacteristic(PbGattUuids.BRALARA_MOTION_DATA_CHARACTERISTIC.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(motionData);
        final ByteBuffer sample = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            sample.putShort((short) value);
        }
        motionData.setValue(sample.array());
        assertTrue(dragon.onCharacteristicValue(motionData));
        return dragon;
    }

    /** Counts down when the orientation reaches the awaited one, or on any change when that is null. */
    private static final class OrientationLatch extends CountDownLatch implements PbBleDeviceFeatures.IFeatureMotionListener
    {
        private final Quaternion awaited;

        OrientationLatch(Quaternion awaited)
        {
            super(1);
            this.awaited = awaited;
        }

        @Override
        public boolean onFeatureMotionOrientationChanged(PbBleDeviceFeatures.IFeatureMotion featureMotion, Quaternion orientation)
        {
            if (awaited == null || orientation.equals(awaited, 2e-3)) {
                countDown();
            }
            return false;
        }

        @Override
        public boolean onFeatureMotionIsMovedChanged(PbBleDeviceFeatures.IFeatureMotion featureMotion, boolean isMoved)
        {
            return false;
        }

        @Override
        public boolean onMotionEventDiscovered(PbBleDeviceFeatures.IFeatureMotion featureMotion, Set<Byte> eventTypes)
        {
            return false;
        }
    }
}
