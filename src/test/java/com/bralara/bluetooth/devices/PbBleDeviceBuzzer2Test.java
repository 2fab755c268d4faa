/*
 * Builds a Buzzer2 with PbBleDeviceFactory against a TagStandIn tag and steps the main looper's
 * clock. Foregrounding makes it connect once at once and again four minutes later; each connection
 * closes after discovery, and nothing is written. Backgrounding stops further connections. A full
 * Buzzer2 listener is then shown to receive an advertisement speed trigger passed to update.
 */
package com.bralara.bluetooth.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Looper;

import com.bralara.common.bluetooth.PbGattUuids;
import com.velderix.app.standins.TagStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A Buzzer2 from the factory over GATT, with its tag played by TagStandIn.
 */
@RunWith(RobolectricTestRunner.class)
public class PbBleDeviceBuzzer2Test {

    @Test
    public void foregroundedBuzzer2AsksForFastAdvertisementByConnectingEveryFourMinutes() {
        final Application app = RuntimeEnvironment.getApplication();
        // The adapter is enabled before the tag and the device are created.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TagStandIn tag = new TagStandIn("0E:10:00:00:00:06", "BCMK", PbGattUuids.BRALARA_BUZZER2_SERVICE.getUuid(),
                PbGattUuids.BRALARA_FINDER_CHARACTERISTIC1.getUuid());
        PbBleDevice buzzer2 = new PbBleDeviceFactory(new PbBleDevice.PbBleDeviceCallbacks() {
            public boolean isDebugSpeakEnabled() { return false; }
            public Context getApplicationContext() { return app; }
        }).createDevice(tag.getDevice(), PbBleDeviceModelNumbers.BUZZER2);
        // The test reads this same list after later connects, so its size counts the connections
        // made so far.
        List<BluetoothGatt> connections = shadowOf(tag.getDevice()).getBluetoothGatts();

        // The request is the connection itself: dropped once the services are discovered, nothing written.
        assertTrue(buzzer2.setIsForegrounded(true));
        // Runs the first connection, which the device opens and then closes after discovery.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, connections.size());
        assertTrue(shadowOf(connections.get(0)).isClosed());
        assertTrue(buzzer2.mGattHandler.isDisconnected());

        // Four minutes on, a second connection has been opened and closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals(2, connections.size());
        assertTrue(shadowOf(connections.get(1)).isClosed());

        // Backgrounded, it asks no more.
        assertFalse(buzzer2.setIsForegrounded(false));
        // Eight more minutes, two more periods, open no third connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8));
        assertEquals(2, connections.size());
        assertTrue(tag.getWrites().isEmpty());

        // A listener for all that a Buzzer2 tells is registered whole, and hears the speed.
        final List<String> heard = new ArrayList<>();
        ((PbBleDeviceBuzzer2) buzzer2).addListener(new PbBleDeviceBuzzer2.IPbBleDeviceBuzzer2Listener() {
            // Only the speed is recorded; every method returns false, like the others.
            @Override public boolean onFeatureChanged(PbBleDeviceFeatures.IFeatureAdvertisementSpeed f) { heard.add("speed " + f.getAdvertisementSpeed()); return false; }
            @Override public boolean onFeatureChanged(PbBleDeviceFeatures.IFeatureSignalLevelRssi f) { return false; }
            @Override public boolean onFeatureChanged(PbBleDeviceFeatures.IFeatureBeep f) { return false; }
            @Override public boolean onFeatureChanged(PbBleDeviceFeatures.IFeatureTemperatureCelsius f) { return false; }
            @Override public boolean onBatteryLevelMilliVoltsChanged(PbBleDeviceFeatures.IFeatureBatteryLevel f) { return false; }
            @Override public boolean onBatteryChargingChanged(PbBleDeviceFeatures.IFeatureBatteryLevel f) { return false; }
        });
        // One speed trigger of 0 is passed in, and the listener hears "speed 0" exactly once.
        buzzer2.update(new HashSet<PbBleDeviceTriggers.Trigger<?>>(Set.of(new PbBleDeviceTriggers.TriggerAdvertisementSpeed(0))), false);
        assertEquals(List.of("speed 0"), heard);
    }
}
