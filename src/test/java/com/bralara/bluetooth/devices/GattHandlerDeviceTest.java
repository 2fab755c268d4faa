/*
 * Drives a GattHandler through a PbBleDevice subclass, with Robolectric's shadow GATT objects
 * playing the peripheral and the main looper run by hand. Each test starts with the handler built
 * in setUp. It asks a device to connect and then shapes the GATT the handler just opened: its
 * services, notification permission and connection event. Finally it idles the looper so the
 * queued callbacks run. A shared log gathers connection states, values, timeouts and write
 * completions, and the assertions check their order.
 */
package com.bralara.bluetooth.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.bralara.bluetooth.gatt.GattHandler;
import com.bralara.common.bluetooth.PbGattUuids;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * GattHandler under a PbBleDevice, against Robolectric's GATT shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class GattHandlerDeviceTest {
    /**
     * The same address builds the shadow device and is passed to notifyConnection.
     */
    private static final String ADDRESS = "0E:0E:00:00:00:02";
    private static final UUID SERVICE = UUID.fromString("0000aaa0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000aaa1-0000-1000-8000-00805f9b34fb");
    /**
     * The test reads this descriptor's value after discovery to prove that notifications were
     * switched on.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by TestDevice, the passive listener and the connect and write runnables; tests clear
     * it between phases so each assertion sees only its own phase.
     */
    private final List<String> log = new ArrayList<>();
    private final PbBleDevice.PbBleDeviceCallbacks callbacks = new PbBleDevice.PbBleDeviceCallbacks() {
        public boolean isDebugSpeakEnabled() { return false; }
        public Context getApplicationContext() { return app; }
    };
    private BluetoothDevice bluetoothDevice;
    /**
     * Must be set before any TestDevice is built, because the TestDevice constructor reads this
     * field; a device built earlier would get null.
     */
    private GattHandler gattHandler;

    /** Enables notifications of CHARACTERISTIC when discovered, and logs values and timeouts. */
    private class TestDevice extends PbBleDevice {
        TestDevice() {
            super("TestDevice", PbBleDeviceModelNumbers.FINDER, gattHandler, callbacks, null);
        }

        @Override
        public boolean isConnectable() { return true; }

        @Override
        public boolean showConnectionState() { return true; }

        @Override
        protected boolean onCharacteristicDiscovered(BluetoothGattCharacteristic characteristic) {
            // The && short-circuits, so only CHARACTERISTIC asks for notifications, and it counts
            // as handled only if the handler accepted that request.
            return CHARACTERISTIC.equals(characteristic.getUuid())
                    && mGattHandler.characteristicSetNotification(SERVICE, CHARACTERISTIC, GattHandler.CharacteristicNotificationDescriptorType.EnableWithoutResponse);
        }

        @Override
        protected boolean onCharacteristicValue(BluetoothGattCharacteristic characteristic) {
            // Reads the first byte as unsigned 8-bit, so a value of {7} logs "value 7".
            log.add("value " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
            return true;
        }

        @Override
        protected boolean onOperationTimeout(GattHandler gatt, GattHandler.GattHandlerListener.GattOperation operation, long timeoutMillis, long elapsedMillis) {
            // Logs first, then lets the superclass decide; the timeout test expects "timeout
            // Connect" followed by Disconnecting and Disconnected.
            log.add("timeout " + operation);
            return super.onOperationTimeout(gatt, operation, timeoutMillis, elapsedMillis);
        }
    }

    @Before
    public void setUp() {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The handler's callbacks run on the main looper, which idle() drains; nothing runs until
        // a test idles.
        shadowOf(adapter).setEnabled(true);
        bluetoothDevice = ShadowBluetoothDevice.newInstance(ADDRESS);
        gattHandler = new GattHandler(app, bluetoothDevice, Looper.getMainLooper());
    }

    private PbBleDevice newLoggedDevice() {
        PbBleDevice device = new TestDevice();
        // Logs each state's toString, which gives entries such as "Connecting" and
        // "ServicesDiscovered".
        device.addPassiveListener(new PbBleDevice.PbBleDeviceConnectionCallbacks() {
            public void onDeviceConnectionStateChanged(PbBleDevice d, PbBleDevice.PbBleDeviceConnectionState state) {
                log.add(state.toString());
            }
        });
        return device;
    }

    /** The GATT the handler opened, offering a service with a characteristic that can be written. */
    private static ShadowBluetoothGatt gattOffering(BluetoothDevice device, UUID service, BluetoothGattCharacteristic characteristic) {
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(characteristic);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Takes the most recently opened GATT, so this must be called after the connect that
        // opened it.
        ShadowBluetoothGatt shadowGatt = shadowOf(gatts.get(gatts.size() - 1));
        shadowGatt.addDiscoverableService(gattService);
        // Lets the shadow accept enabling notifications on this characteristic.
        shadowGatt.allowCharacteristicNotification(characteristic);
        return shadowGatt;
    }

    private static void idle() {
        // Runs the tasks that are due now without moving the clock, so delayed tasks such as
        // timeouts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceConnectsDiscoversWritesIsNotifiedAndDisconnects() {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE);
        characteristic.addDescriptor(cccd);
        final byte[] request = {0x01, 0x02, 0x03};

        final PbBleDevice device = newLoggedDevice();
        // The expected log shows this runnable running only after ServicesDiscovered;
        // characteristicWrite returns true there, and its own runnable logs "write complete" once
        // the write finishes.
        assertTrue(device.connect(new Runnable() {
            public void run() {
                log.add("connected, write accepted " + gattHandler.characteristicWrite(SERVICE, CHARACTERISTIC, request,
                        GattHandler.CharacteristicWriteType.DefaultWithResponse, new Runnable() {
                            public void run() { log.add("write complete"); }
                        }));
            }
        }));
        ShadowBluetoothGatt shadowGatt = gattOffering(bluetoothDevice, SERVICE, characteristic);
        // Nothing reaches the device until this event and the idle after it, which run discovery,
        // the notification setup and the write.
        shadowGatt.notifyConnection(ADDRESS);
        idle();

        assertEquals(List.of("Connecting", "Connected", "ServicesDiscovered", "connected, write accepted true", "write complete"), log);
        assertArrayEquals(request, shadowGatt.getLatestWrittenBytes());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());

        log.clear();
        characteristic.setValue(new byte[] {7});
        // Delivers the change straight through the handler's GATT callback; get(0) is the only
        // GATT this test opens.
        shadowGatt.getGattCallback().onCharacteristicChanged(shadowOf(bluetoothDevice).getBluetoothGatts().get(0), characteristic);
        idle();
        device.disconnect();
        idle();
        // Only this phase's entries remain, because the log was cleared after the connect phase.
        assertEquals(List.of("value 7", "Disconnecting", "Disconnected"), log);
        assertTrue(gattHandler.isDisconnected());
        assertTrue(shadowGatt.isClosed());
    }

    @Test
    public void connectThatNeverCompletesTimesOutAndDisconnects() {
        PbBleDevice device = newLoggedDevice();
        assertTrue(device.connect());
        idle();
        assertEquals(List.of("Connecting"), log);

        // No connection event is ever sent, so moving the clock by the default connect timeout
        // fires the Connect timeout, and the handler then disconnects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GattHandler.getDefaultConnectTimeoutMillis()));
        assertEquals(List.of("Connecting", "timeout Connect", "Disconnecting", "Disconnected"), log);
        assertTrue(gattHandler.isDisconnected());
    }

    @Test
    public void finderConfigureButtonConnectsWritesAndDisconnects() {
        // The Finder shares the handler, and configureButton returns true while still disconnected
        // and opens the connection itself, so gattOffering still finds the newest GATT.
        PbBleDeviceFinder finder = new PbBleDeviceFinder(PbBleDeviceModelNumbers.FINDER, gattHandler, callbacks, null);
        assertTrue(finder.configureButton(PbBleDeviceFinder.ButtonConfiguration.Sound, true));
        ShadowBluetoothGatt shadowGatt = gattOffering(bluetoothDevice, PbGattUuids.BRALARA_FINDER_SERVICE.getUuid(),
                new BluetoothGattCharacteristic(PbGattUuids.BRALARA_FINDER_CHARACTERISTIC_INTENSITY.getUuid(),
                        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowGatt.notifyConnection(ADDRESS);
        idle();

        // Sound on sets the sound flag, 0x04, that sound off clears.
        assertArrayEquals(new byte[] {0x02, 0, 0, 0, 0, 0, 0, 0x04}, shadowGatt.getLatestWrittenBytes());
        // The handler ends up disconnected with its GATT closed, so configureButton keeps the
        // connection only for the write.
        assertTrue(gattHandler.isDisconnected());
        assertTrue(shadowGatt.isClosed());
    }
}
