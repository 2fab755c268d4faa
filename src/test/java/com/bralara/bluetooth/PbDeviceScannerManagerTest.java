package com.bralara.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.bralara.bluetooth.devices.PbBleDevice;
import com.bralara.bluetooth.devices.PbBleDeviceBuzzer2;
import com.bralara.bluetooth.devices.PbBleDeviceFactory;
import com.bralara.bluetooth.devices.PbBleDeviceParserTest;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.bluetooth.PbGattUuids;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Advertisements handed to the manager as its scanner hands them: each model's is parsed and its
 * device added, a later one updates it, and its timeout removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PbDeviceScannerManagerTest
{
    private final Application application = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    private PbDeviceScannerManager startedManager()
    {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                                               Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final PbBluetoothManager bluetoothManager = new PbBluetoothManager(new PbBluetoothManagerCallbacks()
        {
            @Override public Context getApplicationContext() { return application; }
            @Override public boolean getDebugScanSoundsEnabled() { return false; }
            @Override public int getBleSdkVersion() { return Build.VERSION.SDK_INT; }
            @Override public int getBleScanDurationMillis() { return PbBleScanner.DEFAULT_SCAN_DURATION_MILLIS; }
            @Override public int getBleScanPauseMillis() { return PbBleScanner.DEFAULT_SCAN_PAUSE_MILLIS; }
            @Override public int getBleScanMode() { return ScanSettings.SCAN_MODE_LOW_LATENCY; }
            @Override public int getBleScanRssiMin() { return -100; }
        });
        final PbBleDeviceFactory factory = new PbBleDeviceFactory(new PbBleDevice.PbBleDeviceCallbacks()
        {
            @Override public boolean isDebugSpeakEnabled() { return false; }
            @Override public Context getApplicationContext() { return application; }
        });
        final PbDeviceScannerManager manager = new PbDeviceScannerManager(application, bluetoothManager, factory);
        manager.attach(new PbDeviceScannerManager.DeviceScannerCallbacks()
        {
            @Override
            public void onDeviceAdded(PbBleDevice device)
            {
                events.add("added " + device.getClass().getSimpleName() + " " + device.getMacAddressStringPretty());
            }

            @Override
            public void onDeviceRemoved(PbBleDevice device, long timeoutSinceLastSeenMillis)
            {
                events.add("removed " + device.getClass().getSimpleName() + " after " + timeoutSinceLastSeenMillis);
            }
        });
        assertTrue(manager.startScanning());
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    /** Lets the manager's worker thread and its handler's periodic pass run until the condition holds. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    private void scan(PbDeviceScannerManager manager, String address, String name, PbBleScanRecord record) throws InterruptedException
    {
        final int before = events.size();
        manager.onDeviceScanned(PbBleDeviceParserTest.device(address, name), -60, record);
        runUntil(() -> events.size() > before);
    }

    @Test
    public void scannedDevicesAreAddedUpdatedAndRemoved() throws InterruptedException
    {
        final PbDeviceScannerManager manager = startedManager();

        scan(manager, "0E:0A:00:00:00:01", "honey", PbBleDeviceParserTest.record("honey", null, -1));
        scan(manager, "0E:0A:00:00:00:02", "dragon", PbBleDeviceParserTest.record("dragon", null, -1));
        scan(manager, "0E:0C:00:00:00:03", null, PbBleDeviceParserTest.record(null, PbGattUuids.BRALARA_STONE_SERVICE, 0x0C0E,
                0, 0, 0, 0, 0x01, 0, 21, 0, 0xF0, 0x0A, 0, 0, 0, 0, 0, 0, 0, 0));
        scan(manager, "0E:0E:00:00:00:04", "fndr", PbBleDeviceParserTest.record("fndr", PbGattUuids.BRALARA_FINDER_SERVICE, 0x0E0E, 0, 0, 0, 4, 0));
        scan(manager, "0E:0F:00:00:00:05", "snck", PbBleDeviceParserTest.record("snck", null, 0x0F0E, 0, 0, 0, 5, 0));
        final String bcmk = "0E:10:A1:B2:C3:D4";
        scan(manager, bcmk, "BCMK", PbBleDeviceParserTest.record("BCMK", PbGattUuids.BRALARA_BUZZER2_SERVICE, 0x100E, PbBleDeviceParserTest.BUZZER_PAYLOAD));
        assertEquals("[added PbBleDeviceHoney 0E:0A:00:00:00:01, added PbBleDeviceDragon 0E:0A:00:00:00:02, added PbBleDeviceStone 0E:0C:00:00:00:03, "
                     + "added PbBleDeviceFinder 0E:0E:00:00:00:04, added PbBleDeviceBuzzer1 0E:0F:00:00:00:05, added PbBleDeviceBuzzer2 0E:10:A1:B2:C3:D4]", events.toString());

        // A name or prefix no parser accepts adds nothing.
        manager.onDeviceScanned(PbBleDeviceParserTest.device("0E:10:00:00:00:09", "other"), -60,
                                PbBleDeviceParserTest.record("other", PbGattUuids.BRALARA_BUZZER2_SERVICE, 0x100E, 0, 0, 0, 9, 0));
        manager.onDeviceScanned(PbBleDeviceParserTest.device("00:11:22:33:44:55", "BCMK"), -60, PbBleDeviceParserTest.record("BCMK", null, -1));

        // The same Buzzer2 seen again at 2500 mV: the known device is updated.
        final PbBleDeviceBuzzer2 buzzer2 = (PbBleDeviceBuzzer2) manager.getScannedDevice(PbBluetoothUtils.macAddressStringToLong(bcmk));
        assertEquals(3000, buzzer2.getBatteryLevelMilliVolts());
        final int[] update = PbBleDeviceParserTest.BUZZER_PAYLOAD.clone();
        update[10] = 0xC4;
        update[11] = 0x09;
        manager.onDeviceScanned(PbBleDeviceParserTest.device(bcmk, "BCMK"), -60,
                                PbBleDeviceParserTest.record("BCMK", PbGattUuids.BRALARA_BUZZER2_SERVICE, 0x100E, update));
        runUntil(() -> buzzer2.getBatteryLevelMilliVolts() == 2500);
        assertSame(buzzer2, manager.getScannedDevice(PbBluetoothUtils.macAddressStringToLong(bcmk)));
        assertEquals(6, events.size());

        // Not seen again within their scan timeout, all six are removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PbBleDevice.DEVICE_SCAN_TIMEOUT_MILLIS_DEFAULT + 1000));
        assertEquals(12, events.size());
        assertTrue(events.contains("removed PbBleDeviceBuzzer2 after " + PbBleDevice.DEVICE_SCAN_TIMEOUT_MILLIS_DEFAULT));
        assertEquals(null, manager.getScannedDevice(PbBluetoothUtils.macAddressStringToLong(bcmk)));
        manager.stopScanning();
    }
}
