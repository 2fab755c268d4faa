/*
 * Builds a Honey model 0 with PbBleDeviceFactory against a TagStandIn tag that offers link loss,
 * immediate alert, battery and temperature services, and runs the main looper's clock by hand. The
 * tests cover RSSI polling and reconnect delays after a drop, the battery, temperature and button
 * reports of a connected Honey, and beep and flash writes on the two alert levels. The last test
 * shows that a beep asked for while disconnected connects only for its writes. Writes are compared
 * as hex strings in the order the tag received them, and a listener logs the feature events.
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A Honey (model 0) from the factory over GATT, with its tag played by TagStandIn.
 */
@RunWith(RobolectricTestRunner.class)
public class PbBleDeviceHoneyTest {
    private static final UUID LINK_LOSS = PbGattUuids.LINK_LOSS_SERVICE.getUuid();
    private static final UUID IMMEDIATE_ALERT = PbGattUuids.IMMEDIATE_ALERT_SERVICE.getUuid();
    private static final UUID ALERT_LEVEL = PbGattUuids.ALERT_LEVEL.getUuid();
    private static final UUID TEMPERATURE_SERVICE = PbGattUuids.BRALARA_HONEY_TEMPERATURE_SERVICE.getUuid();
    private static final UUID TEMPERATURE = PbGattUuids.BRALARA_HONEY_TEMPERATURE_CHARACTERISTIC.getUuid();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> log = new ArrayList<>();
    private TagStandIn tag;
    private PbBleDeviceHoney honey;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // addService returns the tag, so the services chain after the first one, link loss with
        // its alert level.
        tag = new TagStandIn("0E:0A:00:00:00:05", "Honey", LINK_LOSS, ALERT_LEVEL)
                .addService(IMMEDIATE_ALERT, ALERT_LEVEL)
                .addService(PbGattUuids.BATTERY_SERVICE.getUuid(), PbGattUuids.BATTERY_LEVEL.getUuid())
                .addService(TEMPERATURE_SERVICE, TEMPERATURE);
        // Battery reads return 75, which later shows up as "battery 75%".
        tag.setReadValue(PbGattUuids.BATTERY_SERVICE.getUuid(), PbGattUuids.BATTERY_LEVEL.getUuid(), new byte[] {75});
        honey = (PbBleDeviceHoney) new PbBleDeviceFactory(new PbBleDevice.PbBleDeviceCallbacks() {
            public boolean isDebugSpeakEnabled() { return false; }
            public Context getApplicationContext() { return app; }
        }).createDevice(tag.getDevice(), PbBleDeviceModelNumbers.HONEY_0);
    }

    /**
     * Logs battery, beep, flash, click and temperature events; RSSI and charging changes are
     * ignored.
     */
    private void listen() {
        honey.addListener(new PbBleDeviceHoney.IPbBleDeviceHoneyListener() {
            public boolean onFeatureChanged(PbBleDeviceFeatures.IFeatureSignalLevelRssi f) { return false; }
            public boolean onBatteryLevelMilliVoltsChanged(PbBleDeviceFeatures.IFeatureBatteryLevel f) {
                return logged("battery " + f.getBatteryLevelPercent() + "%");
            }
            public boolean onBatteryChargingChanged(PbBleDeviceFeatures.IFeatureBatteryLevel f) { return false; }
            public boolean onFeatureChanged(PbBleDeviceFeatures.IFeatureBeep f) { return logged("beep " + f.getIsBeeping()); }
            public boolean onFeatureChanged(PbBleDeviceFeatures.IFeatureFlash f) { return logged("flash " + f.getIsFlashing()); }
            public boolean onFeatureChanged(PbBleDeviceFeatures.IFeatureShortClick f) { return logged("click " + f.getIsShortClicked()); }
            public boolean onFeatureChanged(PbBleDeviceFeatures.IFeatureTemperatureCelsius f) {
                return logged("temperature " + f.getTemperatureCelsius());
            }
        });
    }

    /** Logs a listener call, which doesn't consume it. */
    private boolean logged(String event) {
        log.add(event);
        return false;
    }

    /**
     * Joins the bytes of all writes as two-digit uppercase hex; a negative byte prints unsigned,
     * so writes {0xAA} and {(byte) 0xAD} give "AA AD".
     */
    private static String hex(List<byte[]> writes) {
        StringBuilder s = new StringBuilder();
        for (byte[] write : writes) {
            for (byte b : write) {
                s.append(String.format("%02X ", b));
            }
        }
        return s.toString().trim();
    }

    /**
     * Moves the clock forward and runs every task due by then; idle(0) runs only the tasks already
     * due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void connectedHoneyPollsRssiAndReconnectsWithBackoffWhenDropped() {
        // Adding an active listener starts the connection that idle(0) then runs; the listener
        // itself does nothing.
        assertTrue(honey.addActiveListener((device, state) -> { }));
        idle(0);
        List<BluetoothGatt> gatts = shadowOf(tag.getDevice()).getBluetoothGatts();
        // An RSSI of -55 set on the open GATT has been picked up once 2500 ms have passed.
        shadowOf(gatts.get(0)).setRssi(-55);
        idle(2500);
        assertEquals(-55, honey.getSignalLevelRssiRealtime());

        // The tag goes out of range: the reconnect comes 500 ms after the drop, and once it has
        // timed out the next one waits 500 ms longer.
        shadowOf(tag.getDevice()).setGattConnectionInterceptor(gatt -> { });
        // The interceptor swallows connect attempts, so every reconnect after this drop stays
        // pending until it times out.
        shadowOf(gatts.get(0)).notifyDisconnection(tag.getDevice().getAddress());
        idle(499);
        assertEquals(PbBleDevice.PbBleDeviceConnectionState.Disconnected, honey.getConnectionState());
        // At 500 ms after the drop, the second GATT is opened.
        idle(1);
        assertEquals(2, gatts.size());
        // After 30 s, that reconnect has timed out without connecting.
        idle(30000);
        assertEquals(PbBleDevice.PbBleDeviceConnectionState.Disconnected, honey.getConnectionState());
        idle(999);
        assertEquals(2, gatts.size());
        // The third GATT comes 1000 ms after that timeout, which is the 500 ms delay plus 500 ms.
        idle(1);
        assertEquals(3, gatts.size());
    }

    @Test
    public void connectedHoneyReportsBatteryTemperatureAndButton() {
        listen();
        assertTrue(honey.addActiveListener((device, state) -> { }));
        idle(0);
        // A single idle(0) takes the connection through to ServicesDiscovered.
        assertEquals(PbBleDevice.PbBleDeviceConnectionState.ServicesDiscovered, honey.getConnectionState());
        // Battery level read as a percent, on model 0's 1800..3000 mV scale; the legacy 0xAA handshake on
        // the link loss alert level; temperature asked for with 0x0B on the immediate alert level.
        assertEquals(List.of("battery 75%"), log);
        // At 75% of 1800..3000 mV: 1800 + 0.75 × 1200 = 2700.
        assertEquals(2700, honey.getBatteryLevelMilliVolts());
        assertEquals("AA", hex(tag.getWrites(LINK_LOSS, ALERT_LEVEL)));
        assertEquals("0B", hex(tag.getWrites(IMMEDIATE_ALERT, ALERT_LEVEL)));

        // Temperature is notified big endian; the next request follows a minute later.
        assertTrue(tag.notify(TEMPERATURE_SERVICE, TEMPERATURE, new byte[] {0x00, 0x15}));
        idle(0);
        // The bytes 0x00 0x15 read as big endian give 21.
        assertEquals(21, honey.getTemperatureCelsius());
        idle(60000);
        // A second 0x0B write comes after the minute.
        assertEquals("0B 0B", hex(tag.getWrites(IMMEDIATE_ALERT, ALERT_LEVEL)));

        // A button value notified on the link loss alert level is a short click, released 5 s later;
        // other values are not.
        assertTrue(tag.notify(LINK_LOSS, ALERT_LEVEL, new byte[] {0x55}));
        idle(0);
        // A notified 0x55 makes getIsShortClicked true.
        assertTrue(honey.getIsShortClicked());
        // The 0x01 logs nothing, so the five seconds that follow only release the earlier click.
        tag.notify(LINK_LOSS, ALERT_LEVEL, new byte[] {0x01});
        idle(5000);
        assertFalse(honey.getIsShortClicked());
        // Exactly one click event and one release are logged, and the connection stays up
        // throughout.
        assertEquals(List.of("battery 75%", "temperature 21", "click true", "click false"), log);
        assertEquals(PbBleDevice.PbBleDeviceConnectionState.ServicesDiscovered, honey.getConnectionState());
    }

    @Test
    public void connectedHoneyBeepsAndFlashesThroughTheAlertLevels() {
        assertTrue(honey.connect());
        idle(0);
        // The listener is added after the connect has settled, so the battery event from
        // connecting is not logged.
        listen();
        // Beep: broadcast level High (0xAD) on the link loss alert level, then 2 on the immediate alert level.
        assertTrue(honey.requestBeep(true));
        idle(0);
        assertTrue(honey.getIsBeeping());
        assertTrue(honey.requestBeep(false));
        idle(0);
        // Flash: 1 on the immediate alert level, and off (0) by itself after 7 s.
        assertTrue(honey.requestFlash(true));
        idle(0);
        assertTrue(honey.getIsFlashing());
        idle(7000);
        // Setting the broadcast level to Low writes 0xAB on the link loss alert level.
        assertTrue(honey.setBroadcastLevel(PbBleDevice.BroadcastLevel.Low));
        idle(0);

        assertEquals(List.of("beep true", "beep false", "flash true", "flash false"), log);
        // In order: the 0xAA handshake, the 0x0B temperature request, beep on (AD 02), beep off
        // (AD 00), flash on 01, the automatic flash off 00, and Low, AB.
        assertEquals("AA 0B AD 02 AD 00 01 00 AB", hex(tag.getWrites()));
        assertEquals("AA AD AD AB", hex(tag.getWrites(LINK_LOSS, ALERT_LEVEL)));
        assertEquals(PbBleDevice.PbBleDeviceConnectionState.ServicesDiscovered, honey.getConnectionState());
    }

    @Test
    public void disconnectedHoneyConnectsToBeepAndDisconnects() {
        // While disconnected, the request still returns true and reports beeping at once; the
        // idle(0) that follows connects, writes and disconnects.
        assertTrue(honey.requestBeep(true));
        assertTrue(honey.getIsBeeping());
        idle(0);
        assertEquals("AA AD", hex(tag.getWrites(LINK_LOSS, ALERT_LEVEL)));
        assertEquals("0B 02", hex(tag.getWrites(IMMEDIATE_ALERT, ALERT_LEVEL)));
        assertEquals(PbBleDevice.PbBleDeviceConnectionState.Disconnected, honey.getConnectionState());
        assertEquals(1, shadowOf(tag.getDevice()).getBluetoothGatts().size());
        assertTrue(shadowOf(shadowOf(tag.getDevice()).getBluetoothGatts().get(0)).isClosed());
        // Once that connection has closed, the device no longer reports beeping.
        assertFalse(honey.getIsBeeping());
    }
}
