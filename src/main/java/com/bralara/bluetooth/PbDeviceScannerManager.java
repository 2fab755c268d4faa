package com.bralara.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.bralara.bluetooth.devices.PbBleDevice;
import com.bralara.bluetooth.devices.PbBleDeviceFactory;
import com.bralara.bluetooth.devices.PbBleDeviceParser;
import com.bralara.bluetooth.devices.PbBleDeviceParserBuzzer1;
import com.bralara.bluetooth.devices.PbBleDeviceParserBuzzer2;
import com.bralara.bluetooth.devices.PbBleDeviceParserDragon;
import com.bralara.bluetooth.devices.PbBleDeviceParserFinder;
import com.bralara.bluetooth.devices.PbBleDeviceParserHoney;
import com.bralara.bluetooth.devices.PbBleDeviceParserStone;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers;
import com.bralara.common.PbListenerManager;
import com.bralara.common.PbThreadUtils;
import com.bralara.common.app.PbPermiso;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.collections.ExpiringIterableLongSparseArray;
import com.bralara.common.collections.PbArrayBlockingQueue;
import com.bralara.common.collections.PbArrayQueue;
import com.bralara.common.collections.PbLongSparseArray;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbHandler;
import com.bralara.common.util.PbStringUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A helper class that facilitates Bralara device scanning by:
 * <ol>
 * <li>Scanning for valid Bralara products based on the Bluetooth MAC address and scan record content</li>
 * <li>Creating {@link com.bralara.bluetooth.devices.PbBleDevice} objects for scanned Bralara products</li>
 * <li>Updating existing devices</li>
 * <li>Notifying callbacks whenever a device is scanned (if it's the first time it has been scanned) and removed (after a scan timeout interval elapses)</li>
 * </ol>
 */
public class PbDeviceScannerManager extends PbBleScanner.PbBleScannerCallbacks {

    /**
     * Default expiry in milliseconds, 30 seconds, for scannedDevices. Each put overrides it with
     * the device's own scan timeout.
     */
    public static final int DEFAULT_DEVICE_TIMEOUT_MILLIS = 30000;
    /**
     * The {@code String} tag to use for all {@link PbLog} logging by this class.
     */
    @NonNull
    private static final String TAG = PbLog.TAG("PbDeviceScannerManager");
    /**
     * If not null, only devices whose MAC address is in this set are handled.
     */
    private static final Set<String> macAddressFilter;
    private static final boolean verbose = false;
    private static final Set<String> supportedMacPrefixes;
    private static final Set<PbBleDeviceParser> parsers;
    /**
     * All {@link DeviceScannerCallbacks} that are listening for device scanner events are notified using {@link PbListenerManager}.<br>
     * Use {@link #attach(DeviceScannerCallbacks)} to register a listener, and {@link #detach(DeviceScannerCallbacks)} to unregister a listener.
     */
    @NonNull
    private final PbListenerManager<DeviceScannerCallbacks> listenerManager;
    /**
     * Callbacks handed to the parsers; they forward to {@link #parserCallbacks} when it is set.
     *
     * @see #processScannedDevice(BluetoothDevice, int, PbBleScanRecord)
     */
    private final PbBleDeviceParser.PbBleDeviceParserCallbacks parserCallbacksDelegate;
    /**
     * Whether or not the scanner should automatically resume scanning when Bluetooth is enabled.
     */
    private boolean autoResumeWhenBluetoothEnabled;
    /**
     * The {@link Context} used to create the {@link PbBleScanner}.
     */
    @NonNull
    private final Context context;
    /**
     * The {@link PbBluetoothManager} that supplies the scan settings.
     */
    @NonNull
    private final PbBluetoothManager bluetoothManager;
    /**
     * A device factory for creating {@link PbBleDevice} instances.  If the application has subclassed the {@link PbBleDevice} class, they should provide their own
     * implementation of {@link PbBleDeviceFactory} to have this object return subclassed {@link PbBleDevice} instances instead of normal ones.
     */
    @NonNull
    private final PbBleDeviceFactory deviceFactory;
    /**
     * The {@link PbHandler} that runs on the looper given to the constructor (the main looper by default).
     */
    @NonNull
    private final PbHandler handler;
    /**
     * Runs maintenance on {@link #deviceInfoPool} and reschedules itself every minute while {@link #workerActive}.
     */
    private final Runnable maintenanceRunnable = new Runnable() {
        @Override
        public final void run() {
            // Maintenance reschedules itself only while workerActive. Clearing the flag before
            // removeCallbacks ensures no further run is queued.
            deviceInfoPool.maintenance(true);
            if (workerActive) {
                handler.postDelayed(this, 60000);
            }
        }
    };
    /**
     * Scanned device infos waiting to be processed on the {@link #handler} thread, keyed by the Bluetooth MAC address as a {@code long}.
     */
    @NonNull
    private final PbLongSparseArray<UnprocessedDeviceInfo> unprocessedDeviceInfos;
    /**
     * The pool of reusable {@link UnprocessedDeviceInfo} instances.
     */
    @NonNull
    private final DeviceInfoPool deviceInfoPool;
    /**
     * The {@link PbBleScanner} that does the actual low-level BLE scanning work.
     */
    private PbBleScanner scanner;
    /**
     * The minimum RSSI needed for the scanner callback to consider a device being scanned.
     * Initialized in {@link #startScanning} using {@link PbBluetoothManager#getBleScanRssiMin()} from the associated class {@link #bluetoothManager}.
     */
    private int minRssi;
    /**
     * The {@code Thread} that uses {@link PbArrayBlockingQueue} to process scanned devices outside the {@link #handler} thread.
     */
    private ThreadWorker threadWorker;
    /**
     * Whether {@link #threadWorker} and the periodic {@link #handler} work are running.<br>
     * They are started when scanning is running and Bluetooth is enabled, and stopped when Bluetooth is disabled.
     */
    private boolean workerActive;
    /**
     * The scanned devices keyed by the Bluetooth MAC address as a {@code long}; each entry expires after its scan timeout.
     */
    @NonNull
    private final ExpiringIterableLongSparseArray<PbBleDevice> scannedDevices;
    /**
     * Optional parser callbacks, consulted by {@link #parserCallbacksDelegate}.
     */
    private PbBleDeviceParser.PbBleDeviceParserCallbacks parserCallbacks;
    /**
     * Whether or not scanning has been started and not yet stopped.<br>
     * <p/>
     * If you want to check the current state of scanning, please use {@link #isScanning()}.
     */
    private boolean scanning;
    /**
     * Whether or not a continuous scan duration is in effect; while set, continuous scan triggers from devices are ignored.
     */
    private boolean continuousScan;

    /**
     * The following static initializations are performed:
     * <ol>
     * <li>{@link #supportedMacPrefixes} is filled with {@code String} prefixes of {@code Bluetooth Mac Addresses} that Bralara supports.</li>
     * <li>{@link #parsers} is filled with {@link PbBleDeviceParser} instances for parsing most Bralara products.</li>
     * </ol>
     */
    static {
        macAddressFilter = null;
        final Set<String> prefixes = new LinkedHashSet<String>();
        prefixes.add(PbStringUtils.bytesToHexString(PbBleDeviceParser.BralaraMacAddressPrefix.BRALARA_HONEY_DRAGON_HORNET, 2, true));
        prefixes.add(PbStringUtils.bytesToHexString(PbBleDeviceParser.BralaraMacAddressPrefix.PETHUB_SIGNAL, 2, true));
        prefixes.add(PbStringUtils.bytesToHexString(PbBleDeviceParser.BralaraMacAddressPrefix.BRALARA_STONE, 2, true));
        prefixes.add(PbStringUtils.bytesToHexString(PbBleDeviceParser.BralaraMacAddressPrefix.BRALARA_FINDER, 2, true));
        prefixes.add(PbStringUtils.bytesToHexString(PbBleDeviceParser.BralaraMacAddressPrefix.BRALARA_BUZZER1, 2, true));
        prefixes.add(PbStringUtils.bytesToHexString(PbBleDeviceParser.BralaraMacAddressPrefix.BRALARA_BUZZER2, 2, true));
        supportedMacPrefixes = Collections.unmodifiableSet(prefixes);
        final Set<PbBleDeviceParser> parserSet = new LinkedHashSet<PbBleDeviceParser>();
        parserSet.add(new PbBleDeviceParserHoney());
        parserSet.add(new PbBleDeviceParserStone());
        parserSet.add(new PbBleDeviceParserDragon());
        parserSet.add(new PbBleDeviceParserFinder());
        parserSet.add(new PbBleDeviceParserBuzzer1());
        parserSet.add(new PbBleDeviceParserBuzzer2());
        parsers = Collections.unmodifiableSet(parserSet);
    }

    /**
     * Creates a manager whose handler runs on the main looper.
     */
    public PbDeviceScannerManager(@NonNull Context context, @NonNull PbBluetoothManager bluetoothManager, @NonNull PbBleDeviceFactory deviceFactory) {
        this(context, bluetoothManager, deviceFactory, null);
    }

    /**
     * Creates a manager whose handler runs on the given looper, or on the main looper if it is null.
     */
    public PbDeviceScannerManager(@NonNull Context context, @NonNull PbBluetoothManager bluetoothManager, @NonNull PbBleDeviceFactory deviceFactory, Looper looper) {
        super();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        this.context = context;
        this.bluetoothManager = bluetoothManager;
        this.deviceFactory = deviceFactory;
        this.handler = new PbHandler(looper, new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message msg) {
                return processMessage(msg);
            }
        });
        this.deviceInfoPool = new DeviceInfoPool();
        this.unprocessedDeviceInfos = new PbLongSparseArray<UnprocessedDeviceInfo>();
        this.syncLock = new Object();
        // syncLock is assigned on the line above because the array takes it here. This order must
        // stay, or the array would receive null.
        this.scannedDevices = new ExpiringIterableLongSparseArray<PbBleDevice>("mDevicesProcessed", this.syncLock, DEFAULT_DEVICE_TIMEOUT_MILLIS, looper);
        this.scannedDevices.addListener(new ExpiringIterableLongSparseArray.ExpiringIterableLongSparseArrayListener() {
            @Override
            public final boolean onItemExpiring(long macId, int index, Object device, long timeoutMilliseconds) {
                return shouldKeepExpiringDevice(macId, (PbBleDevice) device);
            }

            @Override
            public final void onItemRemoved(long macId, int index, Object device, long timeoutMilliseconds) {
                onDeviceItemRemoved(macId, index, (PbBleDevice) device, timeoutMilliseconds);
            }
        });
        this.listenerManager = new PbListenerManager<DeviceScannerCallbacks>(this);
        this.parserCallbacksDelegate = new PbBleDeviceParser.PbBleDeviceParserCallbacks() {
            @Override
            public final boolean isSupportedDeviceModelNumber(int deviceModelNumber) {
                // With no parserCallbacks set, every model is supported, nothing is whitelisted
                // and the app counts as not in the foreground.
                return parserCallbacks == null || parserCallbacks.isSupportedDeviceModelNumber(deviceModelNumber);
            }

            @Override
            public final boolean isWhitelisted(String bluetoothDeviceName, String bluetoothMacAddress) {
                return parserCallbacks != null && parserCallbacks.isWhitelisted(bluetoothDeviceName, bluetoothMacAddress);
            }

            @Override
            public final boolean isInForeground() {
                return parserCallbacks != null && parserCallbacks.isInForeground();
            }
        };
    }

    /**
     * The thread synchronization lock for accessing {@link #scannedDevices} thread-safely.
     */
    private final Object syncLock;

    /**
     * Callers iterating the array from getScannedDevices should hold this lock, as
     * getScannedDevicesCopy does.
     */
    public Object getDevicesNearbySyncLock() {
        return syncLock;
    }

    /**
     * Clear all cached devices and recycle associated objects
     */
    public void clear() {
        // Locks are nested in the order pool object, unprocessedDeviceInfos, syncLock. Any new
        // code that nests these locks should take them in the same order.
        synchronized (this.deviceInfoPool) {
            synchronized (this.unprocessedDeviceInfos) {
                synchronized (this.syncLock) {
                    this.deviceInfoPool.maintenance(true);
                    this.unprocessedDeviceInfos.clear();
                    this.scannedDevices.clear();
                }
            }
        }
    }

    /**
     * Gets the {@link #scannedDevices} collection of {@link PbBleDevice} objects keyed by Bluetooth MAC address as a {@code long}.
     *
     * @return the {@link #scannedDevices} collection.
     */
    @NonNull
    public ExpiringIterableLongSparseArray<PbBleDevice> getScannedDevices() {
        return this.scannedDevices;
    }

    /**
     * Gets a copy of all of the currently scanned devices, taken while holding {@link #syncLock}.
     * <p/>
     *
     * @return a {@link Set} of all of the currently scanned devices.
     */
    @NonNull
    public Set<PbBleDevice> getScannedDevicesCopy() {
        final Set<PbBleDevice> devices = new LinkedHashSet<PbBleDevice>();
        synchronized (this.syncLock) {
            // Iteration happens under syncLock so expiry and puts cannot change the array
            // mid-copy; the returned set is not affected by later changes.
            Iterator<PbBleDevice> iterator = this.scannedDevices.iterateValues();
            while (iterator.hasNext()) {
                devices.add(iterator.next());
            }
        }
        return devices;
    }

    /**
     * Gets the currently scanned {@link PbBleDevice} instance by matching the specified {@code bluetoothMacAddress}.
     * See {@link #getScannedDevice(long)} for the notes.
     *
     * @param bluetoothMacAddress The Bluetooth MAC address for which to get the currently scanned {@link PbBleDevice} instance.
     *
     * @return The currently scanned {@link PbBleDevice} instance, or null if the address is null or empty or no device matches.
     */
    public PbBleDevice getScannedDevice(String bluetoothMacAddress) {
        // A null or empty address returns null without converting it.
        if (PbStringUtils.isNullOrEmpty(bluetoothMacAddress)) {
            return null;
        }
        return getScannedDevice(PbBluetoothUtils.macAddressStringToLong(bluetoothMacAddress));
    }

    /**
     * Gets the currently scanned {@link PbBleDevice} instance by matching the specified {@code bluetoothMacAddressLong}.<br>
     * <p/>
     * Note: Bluetooth MAC addresses are converted to a {@code long} by using {@link PbBluetoothUtils#macAddressStringToLong(String)} so that they can
     * be used as the keys in {@link #scannedDevices}.
     *
     * @param bluetoothMacAddressLong The Bluetooth MAC address (as a {@code long}) for which to get the currently scanned {@link PbBleDevice} instance.
     *
     * @return The currently scanned {@link PbBleDevice} instance found by matching the specified {@code bluetoothMacAddressLong}.
     */
    public PbBleDevice getScannedDevice(long bluetoothMacAddressLong) {
        synchronized (this.syncLock) {
            return this.scannedDevices.get(bluetoothMacAddressLong);
        }
    }

    /**
     * Sets the parser callbacks.
     *
     * @param parserCallbacks The {@link PbBleDeviceParser.PbBleDeviceParserCallbacks} for the parsers.
     */
    public void setParserCallbacks(PbBleDeviceParser.PbBleDeviceParserCallbacks parserCallbacks) {
        this.parserCallbacks = parserCallbacks;
    }

    /**
     * Attach a {@link DeviceScannerCallbacks} listener.
     * <p/>
     * The following callbacks are available:
     * <ol>
     * <li>{@link DeviceScannerCallbacks#onScanningStartFailed() onScanningStartFailed()}</li>
     * <li>{@link DeviceScannerCallbacks#onScanningPermissionsDenied(PbPermiso.ResultSet) onScanningPermissionsDenied()}</li>
     * <li>{@link DeviceScannerCallbacks#onScanningStarted(boolean) onScanningStarted()}</li>
     * <li>{@link DeviceScannerCallbacks#onScanningPaused(long, boolean) onScanningPaused()}</li>
     * <li>{@link DeviceScannerCallbacks#onScanningResumed(long) onScanningResumed()}</li>
     * <li>{@link DeviceScannerCallbacks#onScanningStopped(long) onScanningStopped()}</li>
     * <li>{@link DeviceScannerCallbacks#onDeviceAdded(PbBleDevice) onDeviceAdded}</li>
     * <li>{@link DeviceScannerCallbacks#onDeviceRemoved(PbBleDevice, long) onDeviceRemoved}</li>
     * </ol>
     *
     * @param listener A new {@link DeviceScannerCallbacks} listener.
     */
    public void attach(DeviceScannerCallbacks listener) {
        this.listenerManager.attach(listener);
    }

    /**
     * Detach a {@link DeviceScannerCallbacks} listener.
     *
     * @param listener The {@link DeviceScannerCallbacks} listener to detach.
     */
    public void detach(DeviceScannerCallbacks listener) {
        this.listenerManager.detach(listener);
    }

    @Override
    public void onScanningPermissionsDenied(PbPermiso.ResultSet permissionResultSet) {
        // Send callbacks.
        for (DeviceScannerCallbacks listener : this.listenerManager.beginTraversing()) {
            listener.onScanningPermissionsDenied(permissionResultSet);
        }
        this.listenerManager.endTraversing();
    }

    /**
     * Enable or disable auto-resume of scanning when Bluetooth is enabled.<br>
     * The value is passed to the {@link PbBleScanner} created by {@link #startScanning(int)}.
     *
     * @param autoResume true to auto-resume scanning after Bluetooth is turned on; false to not auto-resume.
     */
    public void setAutoResumeWhenBluetoothEnabled(boolean autoResume) {
        this.autoResumeWhenBluetoothEnabled = autoResume;
    }

    @Override
    public void onBluetoothAdapterEnabledChanged(boolean enabled) {
        super.onBluetoothAdapterEnabledChanged(enabled);
        if (this.scanning) {
            if (enabled) {
                // If we're already active then just exit because the handler is already set to do its work.
                if (!this.workerActive) {
                    // Stop any previous worker, then start up a new ThreadWorker
                    this.stopThreadWorker(false);
                    // The flag is set before the worker starts, because maintenanceRunnable reads
                    // it to decide whether to reschedule.
                    this.workerActive = true;
                    // Re-starting the thread requires creating a new object.
                    this.threadWorker = new ThreadWorker("ThreadWorker", Thread.NORM_PRIORITY, new ThreadWorker.ThreadWorkerCallbacks() {
                        @Override
                        public final void onThreadWorkerProcessScannedDevice(BluetoothDevice bluetoothDevice, int rssi, PbBleScanRecord scanRecord) {
                            processScannedDevice(bluetoothDevice, rssi, scanRecord);
                        }
                    });
                    this.threadWorker.start();
                    // The first periodic pass runs after 1250 ms; processMessage then resends the
                    // message every 1250 ms.
                    this.handler.sendEmptyMessageDelayed(HANDLER_MESSAGE_PROCESS_UNPROCESSED_INFOS, 1250);
                    this.handler.postDelayed(this.maintenanceRunnable, 60000);
                }
            } else {
                // Disabling Bluetooth stops the worker but leaves scanning set, so re-enabling
                // starts a new worker.
                this.stopThreadWorker(true);
            }
        }
    }

    private void stopThreadWorker(boolean stopHandlerCallbacks) {
        this.workerActive = false;
        // Interrupt thread and work items.
        PbThreadUtils.interrupt(this.threadWorker, false);
        // Now stop the handler callbacks.
        this.handler.removeMessages(HANDLER_MESSAGE_PROCESS_UNPROCESSED_INFOS);
        this.handler.removeCallbacks(this.maintenanceRunnable);
        // Pool maintenance runs once more only when stopping for a disabled adapter. At this point
        // workerActive is false, so the runnable does not reschedule itself.
        if (stopHandlerCallbacks) {
            // Run the pool maintenance one last time.
            this.maintenanceRunnable.run();
        }
    }

    @Override
    public void onScanningStarted(boolean isBluetoothAdapterEnabled) {
        PbLog.v(TAG, "onScanningStarted(" + isBluetoothAdapterEnabled + ")");
        // A worker that still exists means this start was already handled. stopScanning sets it to
        // null, so only the first start after a stop proceeds.
        if (this.threadWorker != null) {
            return;
        }
        this.scanning = true;
        this.workerActive = false;
        // Worker startup is routed through the adapter handler, so a start with Bluetooth off
        // defers the worker until the adapter is enabled.
        this.onBluetoothAdapterEnabledChanged(this.scanner.isBluetoothAdapterEnabled());
        // Send callbacks.
        for (DeviceScannerCallbacks listener : this.listenerManager.beginTraversing()) {
            listener.onScanningStarted(isBluetoothAdapterEnabled);
        }
        this.listenerManager.endTraversing();
    }

    /**
     * Called when scanning pauses; clears {@link #continuousScan} and notifies listeners.
     *
     * @param durationMillis         The duration in milliseconds reported by the scanner.
     * @param isBluetoothAdapterEnabled Whether the Bluetooth adapter is enabled, passed on to listeners.
     */
    @Override
    public void onScanningPaused(long durationMillis, boolean isBluetoothAdapterEnabled) {
        // A pause ends any continuous duration, so the next continuous trigger from a device is
        // honored again.
        this.continuousScan = false;
        // Send callbacks.
        for (DeviceScannerCallbacks listener : this.listenerManager.beginTraversing()) {
            listener.onScanningPaused(durationMillis, isBluetoothAdapterEnabled);
        }
        this.listenerManager.endTraversing();
    }

    @Override
    public void onScanningResumed(long pausedDurationMillis) {
        // Send callbacks.
        for (DeviceScannerCallbacks listener : this.listenerManager.beginTraversing()) {
            listener.onScanningResumed(pausedDurationMillis);
        }
        this.listenerManager.endTraversing();
    }

    /**
     * Nothing is forwarded here; listeners hear of a failed start from startScanning when start
     * returns false.
     */
    @Override
    public void onScanningStartFailed() {
    }

    @Override
    public void onScanningStopped(long elapsedSinceStartedMillis) {
        // Send callbacks.
        for (DeviceScannerCallbacks listener : this.listenerManager.beginTraversing()) {
            listener.onScanningStopped(elapsedSinceStartedMillis);
        }
        this.listenerManager.endTraversing();
    }

    /**
     * Invoked by the {@link #scannedDevices} listener to determine if an expiring device should be kept.
     *
     * @param bluetoothMacAddressLong The Bluetooth MAC address (as a {@code long}) of the expiring device.<br>
     * @param device                  The expiring device.<br>
     *
     * @return {@code true} if the device should remain in {@link #scannedDevices} (its timeout is reset) or {@code false} if the device should be removed.
     */
    private boolean shouldKeepExpiringDevice(long bluetoothMacAddressLong, @NonNull PbBleDevice device) {
        boolean result;
        synchronized (this.unprocessedDeviceInfos) {
            // A pending info means newer scan data has not yet been applied, so the entry is kept
            // and its timeout restarts instead of the device being reported removed.
            result = (this.unprocessedDeviceInfos.indexOfKey(bluetoothMacAddressLong) >= 0);
        }
        if (result) {
            PbLog.i(TAG, "onItemExpiring: key=" + bluetoothMacAddressLong + " exists in mDeviceInfosUnprocessed; resetting the item timeout");
        } else if (device.getIsConnectingOrConnected()) {
            // A connecting or connected device is kept even when it has not been scanned within
            // its timeout.
            result = true;
            PbLog.i(TAG, "onItemExpiring: key=" + bluetoothMacAddressLong + " is connecting or connected; resetting the item timeout");
        } else if (device.hasActiveConnectionListeners()) {
            result = true;
            PbLog.i(TAG, "onItemExpiring: key=" + bluetoothMacAddressLong + " has active listeners; resetting the item timeout");
        }
        return result;
    }

    /**
     * @return {@code true} if scanning has been started and not yet stopped.
     */
    public boolean isScanning() {
        return scanning;
    }

    /**
     * Starts or stops scanning.
     *
     * @param start {@code true} to call {@link #startScanning()}, {@code false} to call {@link #stopScanning()}.
     *
     * @return the result of {@link #startScanning()} when starting, otherwise {@code true}.
     */
    public boolean scan(boolean start) {
        if (start) {
            return startScanning();
        } else {
            stopScanning();
            return true;
        }
    }

    /**
     * Stop device scanning if {@link #isScanning()} currently returns {@code true}.
     */
    public void stopScanning() {
        try {
            PbLog.i(TAG, "+stopScanning()");
            if (this.scanning) {
                // The flag is cleared first so onDeviceScanned drops any results still arriving
                // while the rest of the teardown runs.
                this.scanning = false;
                this.continuousScan = false;
                this.scannedDevices.stop();
                PbThreadUtils.interrupt(this.threadWorker, false);
                this.threadWorker = null;
                if (this.scanner != null) {
                    try {
                        // An IllegalStateException from stop is ignored; the scanner is dropped
                        // either way.
                        this.scanner.stop();
                    } catch (IllegalStateException e) {
                    }
                    this.scanner = null;
                }
                // This drops every pending message and runnable on this handler, including
                // immediate infos and continuous-duration requests.
                this.handler.removeCallbacksAndMessages(null);
            }
        } finally {
            PbLog.i(TAG, "-stopScanning()");
        }
    }

    /**
     * Stops any current scanning and starts device scanning without a continuous duration.
     *
     * @return {@code true} if Bluetooth scanning was started or {@code false} if it was not able to start.
     */
    public boolean startScanning() {
        return startScanning(-1);
    }

    /**
     * Stops any current scanning, clears all cached devices and starts device scanning.
     *
     * @param continuousDurationMillis The number of milliseconds for which to scan continuously.<br>
     *                                 If this value is less than or equal to 0 then no continuous scanning is requested.
     *
     * @return {@code true} if Bluetooth scanning was started or {@code false} if it was not able to start.
     */
    public boolean startScanning(int continuousDurationMillis) {
        try {
            PbLog.i(TAG, "+startScanning(initialContinuousDurationMillis=" + continuousDurationMillis + ")");
            // Stopping comes before clear so the old worker and handler messages no longer feed
            // infos into the collections being cleared.
            this.stopScanning();
            this.clear();
            this.minRssi = this.bluetoothManager.getBleScanRssiMin();
            int sdkVersion = this.bluetoothManager.getBleSdkVersion();
            int bleScanMode = this.bluetoothManager.getBleScanMode();
            this.scanner = new PbBleScanner(this.context, this.bluetoothManager, sdkVersion, bleScanMode, this);
            this.scanner.setAutoResumeWhenBluetoothEnabled(autoResumeWhenBluetoothEnabled);
            int scanDurationMillis = this.bluetoothManager.getBleScanDurationMillis();
            int scanPauseMillis = this.bluetoothManager.getBleScanPauseMillis();
            // The flag is set before the scanner starts so continuous triggers from the first
            // results are already ignored. For example, startScanning() passes -1, which gives
            // false.
            this.continuousScan = continuousDurationMillis > 0;
            this.scanner.setContinuousDuration(continuousDurationMillis);
            this.scanning = this.scanner.start(scanDurationMillis, scanPauseMillis);
            PbLog.v(TAG, "startScanning: mIsScanning=" + this.scanning);
            if (!this.scanning) {
                // A failed start leaves no continuous duration in effect.
                this.continuousScan = false;
                // Send callbacks.
                for (DeviceScannerCallbacks listener : this.listenerManager.beginTraversing()) {
                    listener.onScanningStartFailed();
                }
                this.listenerManager.endTraversing();
            }
            return this.scanning;
        } finally {
            PbLog.i(TAG, "-startScanning(initialContinuousDurationMillis=" + continuousDurationMillis + ")");
        }
    }

    @Override
    public void onDeviceScanned(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull PbBleScanRecord pbBleScanRecord) {
        // These checks throw despite the NonNull annotations, so a null from the scanner fails
        // loudly instead of being queued.
        if (bluetoothDevice == null) {
            throw new IllegalArgumentException("bluetoothDevice must not be null");
        }
        if (pbBleScanRecord == null) {
            throw new IllegalArgumentException("scanRecord must not be null");
        }
        String bluetoothMacAddress = bluetoothDevice.getAddress();
        // macAddressFilter is always null here, so this check never filters.
        if (macAddressFilter != null && !macAddressFilter.contains(bluetoothMacAddress)) {
            return;
        }
        // Results that arrive after stopScanning cleared the flag are dropped before any parsing.
        if (!this.scanning) {
            PbLog.w(TAG, "onDeviceScanned: mIsScanning == false; ignoring");
            return;
        }
        String prefix = PbBleDeviceParser.getMacAddressManufacturer(bluetoothMacAddress);
        // Entries in supportedMacPrefixes only match if they are lowercase, because the scanned
        // prefix is lowercased before the lookup.
        if (!supportedMacPrefixes.contains(prefix.toLowerCase())) {
            // Skip over non-Bralara products early
            return;
        }
        // For example, with minRssi at -90 a reading of -95 is dropped and -90 is kept.
        if (rssi < this.minRssi) {
            PbLog.w(TAG, "onDeviceScanned: rssi < " + this.minRssi + "; ignoring");
            return;
        }
        // The field is read once into a local because stopScanning may set it to null between the
        // check and the call.
        ThreadWorker threadWorker = this.threadWorker;
        if (threadWorker != null) {
            threadWorker.enqueueScannedDevice(bluetoothDevice, rssi, pbBleScanRecord);
        }
    }

    private void processUnprocessedDeviceInfos() {
        // Called on the handler's thread
        while (true) {
            UnprocessedDeviceInfo unprocessedInfo;
            synchronized (this.unprocessedDeviceInfos) {
                if (this.unprocessedDeviceInfos.size() == 0) {
                    break;
                }
                // One entry is taken per pass under the lock, and it is processed outside the
                // lock, so listener callbacks never run while unprocessedDeviceInfos is held.
                unprocessedInfo = this.unprocessedDeviceInfos.removeAt(0);
            }
            processUnprocessedDeviceInfo(unprocessedInfo);
        }
    }

    /**
     * Adds or refreshes the {@link PbBleDevice} in {@link #scannedDevices} for the given info, applies its triggers,
     * notifies listeners if the device is new and recycles the info.
     *
     * @param unprocessedInfo An {@link UnprocessedDeviceInfo} with the scanned device, its model number and its triggers.
     */
    private void processUnprocessedDeviceInfo(UnprocessedDeviceInfo unprocessedInfo) {
        if (unprocessedInfo == null) {
            PbLog.w(TAG, "processUnprocessedDeviceInfo: unprocessedInfo == null; ignoring");
            return;
        }
        final BluetoothDevice bluetoothDevice = unprocessedInfo.bluetoothDevice;
        final long bluetoothDeviceMacAddressLong = unprocessedInfo.bluetoothDeviceMacAddressLong;
        final int deviceModelNumber = unprocessedInfo.deviceModelNumber;
        final Set<PbBleDeviceTriggers.Trigger<?>> triggers = unprocessedInfo.triggers;
        PbBleDevice device;
        final boolean firstTimeSeen;
        // The lookup, creation and put happen under one lock, so two infos for the same address
        // cannot both create a device.
        synchronized (this.syncLock) {
            device = this.scannedDevices.get(bluetoothDeviceMacAddressLong);
            firstTimeSeen = device == null;
            if (firstTimeSeen) {
                // Create a new device.
                device = this.deviceFactory.createDevice(bluetoothDevice, deviceModelNumber);
            }
            // Always (either reset or set) the timeout value on the device.
            final long timeoutMillis = device.getScanTimeoutMillis();
            // Each put restarts the expiry for this key. With the default of 30000 ms, a device
            // heard every 10 seconds never expires.
            this.scannedDevices.put(bluetoothDeviceMacAddressLong, device, timeoutMillis);
            device.update(triggers, false);
        }
        // Listeners are notified outside syncLock and only for the first info that created the
        // device.
        if (firstTimeSeen) {
            // Send callbacks.
            for (DeviceScannerCallbacks listener : this.listenerManager.beginTraversing()) {
                listener.onDeviceAdded(device);
            }
            this.listenerManager.endTraversing();
        }
        // The info goes back to the pool here and is refilled by a later obtain, so it must not be
        // used after this call.
        this.deviceInfoPool.recycle(unprocessedInfo);
    }

    private static final int HANDLER_MESSAGE_SCANNING_CONTINUOUS_DURATION = 100;
    /**
     * Message code sent by {@link #processScannedDevice} with an {@link UnprocessedDeviceInfo} that must be processed immediately.
     */
    private static final int HANDLER_MESSAGE_DEVICE_INFO_UNPROCESSED = 101;
    /**
     * Message code that makes the {@link #handler} run {@link #processUnprocessedDeviceInfos()}; it is resent every 1250 milliseconds.
     *
     * @see #processUnprocessedDeviceInfos()
     */
    private static final int HANDLER_MESSAGE_PROCESS_UNPROCESSED_INFOS = 102;

    /**
     * Handles the messages sent to {@link #handler}.
     */
    private boolean processMessage(@NonNull Message msg) {
        switch (msg.what) {
            case HANDLER_MESSAGE_DEVICE_INFO_UNPROCESSED:
                processUnprocessedDeviceInfo((UnprocessedDeviceInfo) msg.obj);
                break;

            case HANDLER_MESSAGE_PROCESS_UNPROCESSED_INFOS:
                this.processUnprocessedDeviceInfos();
                // The message resends itself, so the periodic pass runs until stopThreadWorker or
                // stopScanning removes it.
                this.handler.sendEmptyMessageDelayed(HANDLER_MESSAGE_PROCESS_UNPROCESSED_INFOS, 1250);
                break;

            case HANDLER_MESSAGE_SCANNING_CONTINUOUS_DURATION:
                final int continuousScanDurationMillis = msg.arg1;
                PbLog.d(TAG, "handleMessage: MESSAGE_SCANNING_CONTINUOUS_DURATION continuousScanDurationMillis=" + continuousScanDurationMillis);
                // With a live scanner only its duration changes; otherwise scanning is fully
                // restarted, which also clears all cached devices.
                if (this.scanner != null) {
                    this.continuousScan = continuousScanDurationMillis > 0;
                    this.scanner.setContinuousDuration(continuousScanDurationMillis);
                } else {
                    // Attempt a full restart of scanning with the new continuous duration.
                    this.startScanning(continuousScanDurationMillis);
                }
                break;
        }
        // Returns false for every message code.
        return false;
    }

    /**
     * Invoked by the {@link #scannedDevices} listener after a device has been removed; resets the device and notifies listeners.
     *
     * @param bluetoothMacAddressLong The Bluetooth MAC address (as a {@code long}) of the removed device.<br>
     * @param device                  The removed device.<br>
     */
    private void onDeviceItemRemoved(long bluetoothMacAddressLong, int arrayIndex, PbBleDevice device, long scanTimeoutMillis) {
        PbLog.i(TAG, "onItemRemoved(key=" + bluetoothMacAddressLong + ", ...)");
        // The device is reset before listeners are told, so they receive it already reset.
        device.reset(true);
        // Send callbacks.
        for (DeviceScannerCallbacks listener : this.listenerManager.beginTraversing()) {
            listener.onDeviceRemoved(device, scanTimeoutMillis);
        }
        this.listenerManager.endTraversing();
    }

    /**
     * Processes a scanned device on the {@link ThreadWorker} thread: parses its triggers and queues or sends them for processing on the {@link #handler} thread.
     *
     * @param bluetoothDevice The scanned {@link BluetoothDevice}.<br>
     * @param rssi            The RSSI of the scan.<br>
     * @param scanRecord      The scan record of the {@link BluetoothDevice} scanned.<br>
     */
    private void processScannedDevice(BluetoothDevice bluetoothDevice, int rssi, PbBleScanRecord scanRecord) {
        if (bluetoothDevice == null) {
            PbLog.w(TAG, "onThreadWorkerProcessScannedDevice: bluetoothDevice == null; ignoring");
            return;
        }
        if (scanRecord == null) {
            PbLog.w(TAG, "onThreadWorkerProcessScannedDevice: scanRecord == null; ignoring");
            return;
        }
        PbBleDeviceParser parser = null;
        // Try the parsers in order until one returns triggers.
        Set<PbBleDeviceTriggers.Trigger<?>> triggers = null;
        // Parsers are tried in insertion order: Honey, Stone, Dragon, Finder, Buzzer1, Buzzer2.
        // The first non-null result wins, so a record matching two parsers is handled by the
        // earlier one.
        for (PbBleDeviceParser p : parsers) {
            triggers = p.parse(bluetoothDevice, scanRecord, this.parserCallbacksDelegate);
            if (triggers != null) {
                parser = p;
                break;
            }
        }
        if (parser == null) {
            return;
        }
        final String bluetoothMacAddress = bluetoothDevice.getAddress();
        final int deviceModelNumber = parser.getModelNumber();
        // With no parserCallbacks set, every model number is accepted.
        if (!this.parserCallbacksDelegate.isSupportedDeviceModelNumber(deviceModelNumber)) {
            return;
        }
        // Append Trigger.
        triggers.add(new PbBleDeviceTriggers.TriggerSignalLevelRssi(rssi));
        final long bluetoothMacAddressLong = PbBluetoothUtils.macAddressStringToLong(bluetoothMacAddress);
        UnprocessedDeviceInfo unprocessedInfo;
        synchronized (this.unprocessedDeviceInfos) {
            // Taken out of the queue, so that the handler can't process and recycle it while it
            // is used here; it is queued again below.
            unprocessedInfo = this.unprocessedDeviceInfos.remove(bluetoothMacAddressLong);
        }
        // Obtain a new device info since one doesn't already exist.
        if (unprocessedInfo == null) {
            unprocessedInfo = this.deviceInfoPool.obtain(bluetoothDevice, bluetoothMacAddressLong, deviceModelNumber);
        }
        // A reused info keeps the model number of the latest parse, even if an earlier scan set a
        // different one.
        unprocessedInfo.deviceModelNumber = deviceModelNumber;
        PbBleDevice device = unprocessedInfo.device;
        // Need to create a device?
        if (device == null) {
            // Use a copy of an already scanned device, if any, rather than the instance in scannedDevices.
            PbBleDevice existingDevice;
            synchronized (this.syncLock) {
                existingDevice = this.scannedDevices.get(bluetoothMacAddressLong);
            }
            if (existingDevice == null) {
                device = this.deviceFactory.createDevice(bluetoothDevice, deviceModelNumber);
            } else {
                device = this.deviceFactory.copyDevice(existingDevice);
            }
            unprocessedInfo.device = device;
        }
        // Extract the continuous trigger; its duration is only used if continuous scanning isn't already set.
        int continuousScanDurationMillis = -1;
        // Only the first continuous-scan trigger is taken out; the loop breaks after it, so any
        // later one stays in the set.
        for (Iterator<PbBleDeviceTriggers.Trigger<?>> it = triggers.iterator(); it.hasNext(); ) {
            PbBleDeviceTriggers.Trigger<?> trigger = it.next();
            if (!(trigger instanceof PbBleDeviceTriggers.TriggerContinuousScan)) {
                continue;
            }
            // Don't forward the trigger on since this class handles the continuous scanning period.
            it.remove();
            // While a continuous duration is in effect the trigger is still removed, but its
            // duration is dropped and no message is sent.
            if (!this.continuousScan) {
                continuousScanDurationMillis = ((PbBleDeviceTriggers.TriggerContinuousScan) trigger).getValue();
                PbLog.d(TAG, "onThreadWorkerProcessScannedDevice: TriggerContinuousScan continuousScanDurationMillis=" + continuousScanDurationMillis);
            }
            break;
        }
        // The returned flag decides the route below: true sends the info to the handler at once,
        // false leaves it for the periodic pass.
        final boolean immediate = device.update(triggers, true);
        // If no triggers are left to process, recycle the info unless it holds queued triggers
        if (triggers.size() == 0) {
            synchronized (this.unprocessedDeviceInfos) {
                if (unprocessedInfo.triggers.isEmpty()) {
                    // Nothing queued; recycle it.
                    this.deviceInfoPool.recycle(unprocessedInfo);
                } else {
                    this.unprocessedDeviceInfos.put(bluetoothMacAddressLong, unprocessedInfo);
                }
            }
        } else {
            synchronized (this.syncLock) {
                unprocessedInfo.triggers.addAll(triggers);
            }
            // Send a message for an immediate update, or queue the info for processing later by HANDLER_MESSAGE_PROCESS_UNPROCESSED_INFOS
            if (immediate) {
                // The info, taken out of the queue above, is handed to the handler directly.
                PbLog.i(TAG, "onThreadWorkerProcessScannedDevice: immediate == true; sending immediate MESSAGE_DEVICE_TRIGGER_CHANGED");
                this.handler.obtainAndSendMessage(HANDLER_MESSAGE_DEVICE_INFO_UNPROCESSED, unprocessedInfo);
            } else {
                synchronized (this.unprocessedDeviceInfos) {
                    this.unprocessedDeviceInfos.put(bluetoothMacAddressLong, unprocessedInfo);
                }
            }
        }
        // The new duration goes through the handler so the scanner is only touched on the handler
        // thread. A value of -1 or 0 sends nothing.
        if (continuousScanDurationMillis > 0) {
            this.handler.obtainAndSendMessage(HANDLER_MESSAGE_SCANNING_CONTINUOUS_DURATION, continuousScanDurationMillis, 0);
        }
    }

    /**
     * Optional callback listener class for the {@link PbDeviceScannerManager} scanning and device events.
     *
     * @see #attach(DeviceScannerCallbacks)
     * @see #detach(DeviceScannerCallbacks)
     */
    public static class DeviceScannerCallbacks extends PbBleScanner.PbBleScannerCallbacks {

        /**
         * A new device has been added to the scanned devices.
         */
        public void onDeviceAdded(PbBleDevice device) {
        }

        /**
         * Called when a device is removed from the scanned devices because it was not scanned within its timeout.
         *
         * @param device                     the {@link PbBleDevice} instance that has exceeded its timeout period.
         * @param timeoutSinceLastSeenMillis The timeout value reported for the removed entry, in milliseconds.
         */
        public void onDeviceRemoved(PbBleDevice device, long timeoutSinceLastSeenMillis) {
        }
    }

    private static final class ThreadWorker extends Thread {

        private static boolean verbose = false;
        @NonNull
        private final String name;
        @NonNull
        private final PbArrayBlockingQueue<WorkItem> workItemQueue;
        @NonNull
        private final WorkItemPool workItemPool;
        @NonNull
        private final ThreadWorkerCallbacks callbacks;

        public ThreadWorker(@NonNull String name, int priority, @NonNull ThreadWorkerCallbacks callbacks) {
            super(name);
            this.setPriority(Thread.NORM_PRIORITY);
            this.callbacks = callbacks;
            this.name = name;
            // The name must be non-empty, or substring throws. For example, "threadWorker" becomes
            // "ThreadWorker" and the pool is named "WorkItemPoolThreadWorker".
            name = name.substring(0, 1).toUpperCase() + name.substring(1);
            this.workItemPool = new WorkItemPool("WorkItemPool" + name);
            this.workItemQueue = new PbArrayBlockingQueue<WorkItem>("WorkItemQueue" + name);
        }

        public final void enqueueScannedDevice(BluetoothDevice device, int rssi, PbBleScanRecord scanRecord) {
            WorkItem workItem = this.workItemPool.obtain(device, rssi, scanRecord);
            this.workItemQueue.add(workItem);
        }

        @Override
        public final void run() {
            try {
                PbLog.i(this.name, "+run()");
                // notifyAll must be called while holding this thread's monitor, or it throws
                // IllegalMonitorStateException.
                synchronized (this) {
                    // Notify any thread waiting on this one that it has launched
                    this.notifyAll();
                }
                // Run until interrupted
                while (!this.isInterrupted()) {
                    Thread.yield();
                    // take blocks until an item arrives; interrupting the thread ends the wait
                    // with InterruptedException and leaves the loop.
                    WorkItem workItem = this.workItemQueue.take();
                    final BluetoothDevice device = workItem.device;
                    final int rssi = workItem.rssi;
                    final PbBleScanRecord scanRecord = workItem.record;
                    try {
                        this.callbacks.onThreadWorkerProcessScannedDevice(device, rssi, scanRecord);
                    } catch (Exception e) {
                        PbLog.e(this.name, "run(): Exception; continuing", e);
                    }
                    // Return the workItem to the pool.
                    this.workItemPool.recycle(workItem);
                }
            } catch (InterruptedException e) {
                PbLog.w(this.name, "run(): InterruptedException; gracefully closing thread");
            } catch (Exception e) {
                PbLog.e(this.name, "run(): Exception; closing thread", e);
            } finally {
                PbLog.i(this.name, "-run()");
            }
        }

        /**
         * Client callback for processing scanned devices in a separate thread.
         */
        public interface ThreadWorkerCallbacks {
            /**
             * Called on the worker thread for each {@link BluetoothDevice} that has been queued.
             */
            void onThreadWorkerProcessScannedDevice(BluetoothDevice bluetoothDevice, int rssi, PbBleScanRecord scanRecord);
        }
    }

    private static final class WorkItemPool {
        @SuppressWarnings("unused")
        private static boolean verbose = false;
        @NonNull
        private final String name;
        @NonNull
        private final PbArrayQueue<WorkItem> items;

        public WorkItemPool(@NonNull String name) {
            this.name = name;
            this.items = new PbArrayQueue<WorkItem>(name);
        }

        public final void recycle(WorkItem workItem) {
            synchronized (this.items) {
                this.items.add(workItem);
            }
        }

        public final WorkItem obtain(BluetoothDevice bluetoothDevice, int rssi, PbBleScanRecord scanRecord) {
            WorkItem workItem;
            synchronized (this.items) {
                // A new item is created when the pool is empty, so the pool grows to the peak
                // number of items in flight.
                if (this.items.isEmpty()) {
                    workItem = new WorkItem();
                } else {
                    workItem = this.items.remove();
                }
            }
            // The item is filled outside the lock because only this caller holds it at this point.
            workItem.populate(bluetoothDevice, rssi, scanRecord);
            return workItem;
        }
    }

    private static final class WorkItem {
        /**
         * The {@link BluetoothDevice device} that was scanned nearby.
         */
        private BluetoothDevice device;
        private int rssi;
        private PbBleScanRecord record;

        private WorkItem() {
            super();
        }

        public final void populate(BluetoothDevice device, final int rssi, PbBleScanRecord record) {
            this.device = device;
            this.rssi = rssi;
            this.record = record;
        }
    }

    private static final class DeviceInfoPool {
        @NonNull
        private static final String TAG = PbLog.TAG(DeviceInfoPool.class);
        private static boolean debugLogging = false;
        @NonNull
        private final PbArrayQueue<UnprocessedDeviceInfo> pool;

        private DeviceInfoPool() {
            this.pool = new PbArrayQueue<UnprocessedDeviceInfo>("QueuePbDevicesUnprocessedInfoPool");
        }

        /**
         * Runs the maintenance of the {@link #pool} queue; the argument is not used.
         */
        public final void maintenance(boolean force) {
            synchronized (this.pool) {
                // The force argument is ignored; maintenance is always run with true.
                this.pool.maintenance(true);
            }
        }

        /**
         * Returns the specified {@link UnprocessedDeviceInfo unprocessedDeviceInfo} to the {@link #pool}.
         */
        public final void recycle(UnprocessedDeviceInfo unprocessedDeviceInfo) {
            synchronized (this.pool) {
                this.pool.add(unprocessedDeviceInfo);
            }
        }

        /**
         * Takes an {@link UnprocessedDeviceInfo unprocessedDeviceInfo} from the {@link #pool}, or creates a new one if the pool is empty,
         * and fills it with the given values, empty triggers and no device.
         */
        public final UnprocessedDeviceInfo obtain(BluetoothDevice bluetoothDevice, long deviceMacAddressLong, int deviceModelNumber) {
            // Reuse and reset happen under the pool lock, so two threads cannot take the same
            // instance.
            synchronized (this.pool) {
                UnprocessedDeviceInfo unprocessedDeviceInfo;
                if (this.pool.size() == 0) {
                    unprocessedDeviceInfo = new UnprocessedDeviceInfo();
                } else {
                    unprocessedDeviceInfo = this.pool.remove();
                }
                // Reset the object for use.
                unprocessedDeviceInfo.bluetoothDevice = bluetoothDevice;
                unprocessedDeviceInfo.bluetoothDeviceMacAddressLong = deviceMacAddressLong;
                unprocessedDeviceInfo.deviceModelNumber = deviceModelNumber;
                // Every field is reset on reuse, so nothing from the previous address leaks into
                // the new info.
                unprocessedDeviceInfo.triggers.clear();
                unprocessedDeviceInfo.device = null;
                return unprocessedDeviceInfo;
            }
        }
    }

    private static final class UnprocessedDeviceInfo {

        public BluetoothDevice bluetoothDevice;
        public long bluetoothDeviceMacAddressLong;
        public int deviceModelNumber;
        /**
         * The set is final and reused across pool cycles; obtain clears it rather than replacing
         * it.
         */
        public final Set<PbBleDeviceTriggers.Trigger<?>> triggers = new LinkedHashSet<>();
        public PbBleDevice device;

        private UnprocessedDeviceInfo() {
            super();
        }

        @Override
        public final String toString() {
            return new StringBuilder()
                    .append(this.getClass().getSimpleName())
                    .append('@')
                    .append(Integer.toHexString(this.hashCode()))
                    .append('{')
                    .append("mBluetoothDevice=")
                    .append(this.bluetoothDevice)
                    .append(", mBluetoothDeviceMacAddressLong=")
                    .append(this.bluetoothDeviceMacAddressLong)
                    .append(", mDeviceModelNumber=")
                    .append(this.deviceModelNumber)
                    .append(", mTriggers(")
                    .append(this.triggers.size())
                    .append(")=")
                    .append(PbBleDeviceTriggers.Trigger.toString(this.triggers))
                    .append(", mDevice=")
                    .append(this.device != null ? this.device.toString(true) : null)
                    .append('}')
                    .toString();
        }
    }
}
