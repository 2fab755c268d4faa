/*
 * Tests the device scanner manager by calling its onDeviceScanned directly, as its scanner would,
 * and watching what comes back. DeviceScannerCallbacks record added and removed devices, a device
 * listener records feature changes, and scanning callbacks record pause and resume times. The work
 * runs partly on a worker thread and partly on the main looper, so each check waits with runUntil,
 * which alternates real sleeps with advancing the looper's clock. One test covers each model's
 * parse, updates of a known device and removal after the scan timeout. The other covers a Stone's
 * feature changes and how its interrupt advertisement changes the scan timing.
 */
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
import android.os.SystemClock;

import com.bralara.bluetooth.devices.PbBleDevice;
import com.bralara.bluetooth.devices.PbBleDeviceBuzzer2;
import com.bralara.bluetooth.devices.PbBleDeviceFactory;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures;
import com.bralara.bluetooth.devices.PbBleDeviceParserTest;
import com.bralara.bluetooth.devices.PbBleDeviceStone;
import com.bralara.common.math.Quaternion;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.bluetooth.PbGattUuids;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Advertisements handed to the manager as its scanner hands them: each model's is parsed and its
 * device added, a later one updates it, and its timeout removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PbDeviceScannerManagerTest
{
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * events holds the added and removed strings in arrival order. A fresh instance per test keeps
     * it empty at the start.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Builds a manager with Bluetooth enabled and the needed permissions, using scans of the given
     * length, the default pause and an RSSI floor of -100. It then starts the manager and idles
     * the main looper once so the startup tasks run.
     */
    private PbDeviceScannerManager startedManager(final int scanDurationMillis)
    {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                                               Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final PbBluetoothManager bluetoothManager = new PbBluetoothManager(new PbBluetoothManagerCallbacks()
        {
            @Override public Context getApplicationContext() { return application; }
            @Override public boolean getDebugScanSoundsEnabled() { return false; }
            @Override public int getBleSdkVersion() { return Build.VERSION.SDK_INT; }
            @Override public int getBleScanDurationMillis() { return scanDurationMillis; }
            @Override public int getBleScanPauseMillis() { return PbBleScanner.DEFAULT_SCAN_PAUSE_MILLIS; }
            @Override public int getBleScanMode() { return ScanSettings.SCAN_MODE_LOW_LATENCY; }
            @Override public int getBleScanRssiMin() { return -100; }
        });
        // The factory creates the device model objects, with speech turned off.
        final PbBleDeviceFactory factory = new PbBleDeviceFactory(new PbBleDevice.PbBleDeviceCallbacks()
        {
            @Override public boolean isDebugSpeakEnabled() { return false; }
            @Override public Context getApplicationContext() { return application; }
        });
        final PbDeviceScannerManager manager = new PbDeviceScannerManager(application, bluetoothManager, factory);
        // These callbacks record added and removed devices. The Stone test calls attach again
        // later, for scanning callbacks.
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
        runUntil(condition, 100);
    }

    /**
     * Runs at most 500 rounds. Each round sleeps 10 ms of real time for the worker thread, then
     * advances the main looper by stepMillis and runs what falls due. With the default 100 ms that
     * allows up to 50 s of looper time. With 0, only tasks already due run and the clock stays
     * put. The final assert fails the test if the condition never held.
     */
    private static void runUntil(BooleanSupplier condition, long stepMillis) throws InterruptedException
    {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
        }
        assertTrue(condition.getAsBoolean());
    }

    private void scan(PbDeviceScannerManager manager, String address, String name, PbBleScanRecord record) throws InterruptedException
    {
        // The method returns only once at least one new event is recorded, which in every call
        // here is the added device.
        final int before = events.size();
        // The RSSI of -60 is above the -100 floor set in startedManager.
        manager.onDeviceScanned(PbBleDeviceParserTest.device(address, name), -60, record);
        runUntil(() -> events.size() > before);
    }

    @Test
    public void scannedDevicesAreAddedUpdatedAndRemoved() throws InterruptedException
    {
        final PbDeviceScannerManager manager = startedManager(PbBleScanner.DEFAULT_SCAN_DURATION_MILLIS);

        scan(manager, "0E:0A:00:00:00:01", "honey", PbBleDeviceParserTest.record("honey", null, -1));
        scan(manager, "0E:0A:00:00:00:02", "dragon", PbBleDeviceParserTest.record("dragon", null, -1));
        // In the layout stone() describes below, this frame is button 0x01, motion 0, 21 °C, and
        // 0xF0, 0x0A read little endian as 0x0AF0 = 2800 mV.
        scan(manager, "0E:0C:00:00:00:03", null, PbBleDeviceParserTest.record(null, PbGattUuids.BRALARA_STONE_SERVICE, 0x0C0E,
                0, 0, 0, 0, 0x01, 0, 21, 0, 0xF0, 0x0A, 0, 0, 0, 0, 0, 0, 0, 0));
        scan(manager, "0E:0E:00:00:00:04", "fndr", PbBleDeviceParserTest.record("fndr", PbGattUuids.BRALARA_FINDER_SERVICE, 0x0E0E, 0, 0, 0, 4, 0));
        scan(manager, "0E:0F:00:00:00:05", "snck", PbBleDeviceParserTest.record("snck", null, 0x0F0E, 0, 0, 0, 5, 0));
        final String bcmk = "0E:10:A1:B2:C3:D4";
        scan(manager, bcmk, "BCMK", PbBleDeviceParserTest.record("BCMK", PbGattUuids.BRALARA_BUZZER2_SERVICE, 0x100E, PbBleDeviceParserTest.BUZZER_PAYLOAD));
        // Each scan adds one device of a different model, in call order, and the address is
        // printed as given.
        assertEquals("[added PbBleDeviceHoney 0E:0A:00:00:00:01, added PbBleDeviceDragon 0E:0A:00:00:00:02, added PbBleDeviceStone 0E:0C:00:00:00:03, "
                     + "added PbBleDeviceFinder 0E:0E:00:00:00:04, added PbBleDeviceBuzzer1 0E:0F:00:00:00:05, added PbBleDeviceBuzzer2 0E:10:A1:B2:C3:D4]", events.toString());

        // A name or prefix no parser accepts adds nothing.
        manager.onDeviceScanned(PbBleDeviceParserTest.device("0E:10:00:00:00:09", "other"), -60,
                                PbBleDeviceParserTest.record("other", PbGattUuids.BRALARA_BUZZER2_SERVICE, 0x100E, 0, 0, 0, 9, 0));
        // The known name on an address with another prefix is rejected too. Neither call is
        // awaited; the count of six events below shows that nothing was added.
        manager.onDeviceScanned(PbBleDeviceParserTest.device("00:11:22:33:44:55", "BCMK"), -60, PbBleDeviceParserTest.record("BCMK", null, -1));

        // The same Buzzer2 seen again at 2500 mV: the known device is updated.
        final PbBleDeviceBuzzer2 buzzer2 = (PbBleDeviceBuzzer2) manager.getScannedDevice(PbBluetoothUtils.macAddressStringToLong(bcmk));
        // This battery reading comes from BUZZER_PAYLOAD.
        assertEquals(3000, buzzer2.getBatteryLevelMilliVolts());
        final int[] update = PbBleDeviceParserTest.BUZZER_PAYLOAD.clone();
        // Bytes 10 and 11 hold the millivolts little endian: 0xC4 then 0x09 is 0x09C4 = 2500.
        update[10] = 0xC4;
        update[11] = 0x09;
        manager.onDeviceScanned(PbBleDeviceParserTest.device(bcmk, "BCMK"), -60,
                                PbBleDeviceParserTest.record("BCMK", PbGattUuids.BRALARA_BUZZER2_SERVICE, 0x100E, update));
        // The update is applied to the instance already held, not to a new device.
        runUntil(() -> buzzer2.getBatteryLevelMilliVolts() == 2500);
        assertSame(buzzer2, manager.getScannedDevice(PbBluetoothUtils.macAddressStringToLong(bcmk)));
        // The count is still six events, because an update adds nothing.
        assertEquals(6, events.size());
        // A copy of a known device, such as the worker makes, is the same device in a hashed set.
        assertEquals(1, new HashSet<>(List.of(buzzer2, new PbBleDeviceFactory(null).copyDevice(buzzer2))).size());

        // Not seen again within their scan timeout, all six are removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PbBleDevice.DEVICE_SCAN_TIMEOUT_MILLIS_DEFAULT + 1000));
        // One removal for each device brings the count to twelve. The reported time is the timeout
        // itself, not the 1000 ms more that was idled.
        assertEquals(12, events.size());
        assertTrue(events.contains("removed PbBleDeviceBuzzer2 after " + PbBleDevice.DEVICE_SCAN_TIMEOUT_MILLIS_DEFAULT));
        // A removed device is no longer returned for its address.
        assertEquals(null, manager.getScannedDevice(PbBluetoothUtils.macAddressStringToLong(bcmk)));
        manager.stopScanning();
    }

    /** A Stone's frame: 4 skipped bytes, button (action << 4 | click), motion, °C and mV (little endian), 8 skipped. */
    private static PbBleScanRecord stone(int button, int motion, int celsius, int milliVolts)
    {
        // Builds the Stone advertisement in that layout. milliVolts is split low byte first: 2900
        // is 0x0B54, giving 0x54 then 0x0B. The byte after celsius is 0.
        return PbBleDeviceParserTest.record(null, PbGattUuids.BRALARA_STONE_SERVICE, 0x0C0E,
                0, 0, 0, 0, button, motion, celsius, 0, milliVolts & 0xFF, milliVolts >> 8, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Test
    public void stoneAdvertisementsReachItsListenersAndItsInterruptScansContinuously() throws InterruptedException
    {
        // Scans of 1 s, so that the 2 s the interrupt asks for stand out.
        final PbDeviceScannerManager manager = startedManager(1000);
        final String address = "0E:0C:00:00:00:07";
        // This first frame has no click, no motion, 20 °C and 2900 mV, and only adds the device.
        scan(manager, address, null, stone(0x00, 0, 20, 2900));
        final PbBleDeviceStone stone = (PbBleDeviceStone) manager.getScannedDevice(PbBluetoothUtils.macAddressStringToLong(address));
        final List<String> heard = new ArrayList<>();
        // The listener logs the five kinds of change the test checks as short strings. Every
        // handler returns false.
        stone.addListener(new PbBleDeviceStone.IPbBleDeviceStoneListener()
        {
            @Override public boolean onFeatureChanged(PbBleDeviceFeatures.IFeatureShortClick f) { heard.add("short " + f.getIsShortClicked()); return false; }
            @Override public boolean onFeatureChanged(PbBleDeviceFeatures.IFeatureLongClick f) { heard.add("long " + f.getIsLongClicked()); return false; }
            @Override public boolean onFeatureMotionIsMovedChanged(PbBleDeviceFeatures.IFeatureMotion f, boolean isMoved) { heard.add("moved " + isMoved); return false; }
            @Override public boolean onFeatureChanged(PbBleDeviceFeatures.IFeatureTemperatureCelsius f) { heard.add(f.getTemperatureCelsius() + " C"); return false; }
            @Override public boolean onBatteryLevelMilliVoltsChanged(PbBleDeviceFeatures.IFeatureBatteryLevel f) { heard.add(f.getBatteryLevelMilliVolts() + " mV"); return false; }
            @Override public boolean onBatteryChargingChanged(PbBleDeviceFeatures.IFeatureBatteryLevel f) { return false; }
            @Override public boolean onFeatureMotionOrientationChanged(PbBleDeviceFeatures.IFeatureMotion f, Quaternion orientation) { return false; }
            @Override public boolean onMotionEventDiscovered(PbBleDeviceFeatures.IFeatureMotion f, Set<Byte> eventTypes) { return false; }
            @Override public boolean onFeatureChanged(PbBleDeviceFeatures.IFeatureSignalLevelRssi f) { return false; }
        });

        // A short click (button action 2) while moving at 22 °C and 2700 mV, then a long click.
        manager.onDeviceScanned(PbBleDeviceParserTest.device(address, null), -60, stone(0x21, 1, 22, 2700));
        // 0x21 is action 2 with click 1, a short click. Motion, temperature and voltage all differ
        // from the first frame, so four changes are heard. The 10 ms step keeps the looper's clock
        // close to real progress.
        runUntil(() -> heard.size() == 4, 10);
        // 0x02 is click 2 with action 0, so the short click ends and a long click begins. Motion,
        // temperature and voltage repeat and are not heard again, so only two more changes arrive.
        manager.onDeviceScanned(PbBleDeviceParserTest.device(address, null), -60, stone(0x02, 1, 22, 2700));
        runUntil(() -> heard.size() == 6, 10);
        assertEquals(List.of("short true", "moved true", "22 C", "2700 mV", "short false", "long true"), heard);

        // The Stone's interrupt region, handed over by the worker once the scan has paused, resumes
        // scanning at once for the 2 s it asks; heard again within them, it doesn't extend them.
        // The next scan is 1 s again.
        final List<String> scanning = new ArrayList<>();
        // Each pause and resume is stamped with the looper's uptime, so the timing can be compared
        // exactly.
        manager.attach(new PbDeviceScannerManager.DeviceScannerCallbacks()
        {
            @Override public void onScanningPaused(long durationMillis, boolean enabled) { scanning.add("paused " + SystemClock.uptimeMillis()); }
            @Override public void onScanningResumed(long pausedMillis) { scanning.add("resumed " + SystemClock.uptimeMillis()); }
        });
        // Waits, in 10 ms steps, until the latest scanning event is a pause, so the interrupt
        // below arrives while scanning is paused.
        runUntil(() -> scanning.size() > 0 && scanning.get(scanning.size() - 1).startsWith("paused"), 10);
        scanning.clear();
        final int[] interrupt = { 0x02, 0x15, 0xd1, 0x49, 0xcb, 0x95, 0xf2, 0x12, 0x4a, 0x20, 0x8a, 0x17, 0xe3, 0xa2, 0xf5, 0x08, 0xc1, 0xcc, 0, 1, 0, 2, 0xC5 };
        // This uptime is taken at the hand-over. The step of 0 below leaves the clock where it is,
        // so the resume is stamped with exactly this time.
        final long heardAt = SystemClock.uptimeMillis();
        manager.onDeviceScanned(PbBleDeviceParserTest.device(address, null), -60, PbBleDeviceParserTest.record(null, null, 0x004C, interrupt));
        runUntil(() -> scanning.size() > 0, 0);
        // One second into the 2 s window, the interrupt is heard a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        manager.onDeviceScanned(PbBleDeviceParserTest.device(address, null), -60, PbBleDeviceParserTest.record(null, null, 0x004C, interrupt));
        // Real time for the worker to handle the second hearing before the clock moves on.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        // Scanning resumed at once, then paused 2000 ms later despite the second hearing. It
        // resumed at +4000 after a 2000 ms pause, then paused again at +5000 after a normal 1000
        // ms scan.
        assertEquals(List.of("resumed " + heardAt, "paused " + (heardAt + 2000), "resumed " + (heardAt + 4000), "paused " + (heardAt + 5000)), scanning);
        manager.stopScanning();
    }
}
