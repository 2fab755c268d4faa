/*
 * Drives the BLE scanner through its cycle against the shadow adapter and LE scanner, advancing
 * the main looper's clock by hand. Each callback is written to events as a short string so a test
 * can compare the whole sequence; onDeviceScanned also keeps the parsed record. The first test
 * follows start while the adapter is off, the scan once it turns on, the 2 s scan and 1 s pause
 * cycle, a pause when the adapter turns off, and stop. The second test shows that a scan which
 * fails to start is never started later by the adapter.
 */
package com.bralara.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PbBleScannerTest {
    /**
     * This is the address of the one device the shadow LE scanner reports.
     */
    private static final String ADDRESS = "0E:10:00:00:00:01";
    /** Flags, the name "BCMK", 16-bit service 0x180F, manufacturer data of company 0x100E, then padding. */
    private static final byte[] ADVERTISEMENT = {
            0x02, 0x01, 0x06,
            0x05, 0x09, 'B', 'C', 'M', 'K',
            0x03, 0x03, 0x0F, 0x18,
            0x05, (byte) 0xFF, 0x0E, 0x10, 0x01, 0x02,
            0x00, 0x00};

    /**
     * JUnit makes a new instance for each test, so events and records start empty every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<PbBleScanRecord> records = new ArrayList<>();

    private final PbBleScanner.PbBleScannerCallbacks callbacks = new PbBleScanner.PbBleScannerCallbacks() {
        @Override
        public void onScanningStarted(boolean isBluetoothAdapterEnabled) {
            events.add("started " + isBluetoothAdapterEnabled);
        }

        @Override
        public void onScanningResumed(long elapsedSincePausedMillis) {
            events.add("resumed");
        }

        @Override
        public void onScanningPaused(long elapsedSinceResumedMillis, boolean isBluetoothAdapterEnabled) {
            events.add("paused " + isBluetoothAdapterEnabled);
        }

        @Override
        public void onScanningStopped(long elapsedSinceStartedMillis) {
            events.add("stopped");
        }

        @Override
        public void onBluetoothAdapterEnabledChanged(boolean enabled) {
            events.add("adapter " + enabled);
        }

        @Override
        public void onDeviceScanned(BluetoothDevice device, int rssi, PbBleScanRecord scanRecord) {
            events.add("scanned " + device.getAddress() + " " + rssi);
            records.add(scanRecord);
        }
    };

    /**
     * Sets the manager's values: 2000 ms scans, 1000 ms pauses, low-latency mode and -127 as the
     * lowest RSSI, with scan sounds off and the running SDK level.
     */
    private static PbBluetoothManager newBluetoothManager(final Context context) {
        return new PbBluetoothManager(new PbBluetoothManagerCallbacks() {
            public Context getApplicationContext() { return context; }
            public boolean getDebugScanSoundsEnabled() { return false; }
            public int getBleSdkVersion() { return Build.VERSION.SDK_INT; }
            public int getBleScanDurationMillis() { return 2000; }
            public int getBleScanPauseMillis() { return 1000; }
            public int getBleScanMode() { return ScanSettings.SCAN_MODE_LOW_LATENCY; }
            public int getBleScanRssiMin() { return -127; }
        });
    }

    private void setAdapterState(BluetoothAdapter adapter, boolean on) {
        // Changing the shadow's flag sends no broadcast, so the matching state-change intent is
        // sent here. Idling the main looper then delivers it to registered receivers.
        shadowOf(adapter).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due, which is
        // how the scan and pause timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void scansPeriodicallyWaitingWhileTheAdapterIsOff() {
        shadowOf(app).grantPermissions(PbBleScanner.PERMISSIONS);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        PbBluetoothManager bluetoothManager = newBluetoothManager(app);
        PbBleScanner scanner = new PbBleScanner(app, bluetoothManager, Build.VERSION.SDK_INT, ScanSettings.SCAN_MODE_LOW_LATENCY, callbacks);

        // Started with the adapter off: counts as started and waits. The stop that start() begins
        // with reports nothing for a scanner that never started.
        assertTrue(scanner.start(2000, 1000));
        // Only one callback has come so far, and no scan is registered with the LE scanner yet.
        assertEquals(List.of("started false"), events);

        // The adapter turns on: the scan starts and delivers what the scanner hears.
        events.clear();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        ShadowBluetoothLeScanner leScanner = shadowOf(adapter.getBluetoothLeScanner());
        // The result is queued before the adapter turns on, so the scan reports it as soon as it
        // registers. Its RSSI of -60 is above the -127 floor.
        leScanner.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(ADVERTISEMENT), -60, 0));
        setAdapterState(adapter, true);
        // The scanned device is reported before the adapter change, and exactly one scan callback
        // is registered.
        assertEquals(List.of("scanned " + ADDRESS + " -60", "adapter true"), events);
        assertEquals(1, leScanner.getScanCallbacks().size());
        PbBleScanRecord record = records.get(0);
        assertEquals("BCMK", record.getDeviceName());
        // The 16-bit service is expanded onto the Bluetooth base UUID.
        assertEquals(List.of(ParcelUuid.fromString("0000180F-0000-1000-8000-00805F9B34FB")), record.getServiceUuids());
        // Manufacturer data is keyed by company id and holds the bytes after it.
        assertArrayEquals(new byte[] {0x01, 0x02}, record.getManufacturerSpecificData().get(0x100E));

        // Scans for 2 s, pauses for 1 s, and scans again.
        events.clear();
        idleFor(2000);
        assertEquals(List.of("paused true"), events);
        // While the scanner is paused, no scan callback is registered.
        assertTrue(leScanner.getScanCallbacks().isEmpty());
        idleFor(1000);
        // events wasn't cleared after the pause, so it still holds "paused true". On resuming, the
        // queued result is delivered again before the resume callback.
        assertEquals(List.of("paused true", "scanned " + ADDRESS + " -60", "resumed"), events);

        // The adapter turns off while scanning: paused, and nothing scans until it turns on again.
        events.clear();
        setAdapterState(adapter, false);
        idleFor(5000);
        // 5000 ms is well past the 1000 ms pause, yet nothing resumes while the adapter is off,
        // and the pause reports the adapter as off.
        assertEquals(List.of("paused false", "adapter false"), events);

        events.clear();
        scanner.stop();
        setAdapterState(adapter, true);
        // After stop, only "stopped" is reported, and turning the adapter on registers no scan.
        assertEquals(List.of("stopped"), events);
        assertTrue(leScanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void aScanThatFailsToStartIsNotStartedByTheAdapterLater() {
        shadowOf(app).grantPermissions(PbBleScanner.PERMISSIONS);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Enabled, but in airplane mode there is no LE scanner: the scan can't start.
        shadowOf(adapter).setEnabled(true);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        PbBleScanner scanner = new PbBleScanner(app, newBluetoothManager(app), Build.VERSION.SDK_INT, ScanSettings.SCAN_MODE_LOW_LATENCY, callbacks);
        // The failed start returns false and reports no callback, not even "started".
        assertFalse(scanner.start(2000, 1000));

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        setAdapterState(adapter, true);
        idleFor(5000);
        // Neither the later adapter-on broadcast nor 5000 ms of timers produces any callback or
        // scan.
        assertEquals(List.of(), events);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
