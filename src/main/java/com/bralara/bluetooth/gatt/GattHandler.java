/*
 * Serialises the work of one BluetoothGatt client behind a lock that guards gatt, state, queue,
 * current and the timing fields. Public calls check the state, queue an Operation and post
 * processNext. processNext issues one operation at a time and arms a single shared timeout.
 * Framework callbacks are reposted to the handler, where onResult matches each one to the current
 * operation by gatt instance and type, reports it, runs any completion callback and issues the
 * next operation. On connect, onConnectionStateChanged queues service discovery first; on any drop
 * it calls closeLocked, which clears the queue and closes the gatt.
 */
package com.bralara.bluetooth.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bralara.common.PbListenerManager;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.logging.PbLog;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

/**
 * The GATT connection to one remote device. Operations (service discovery, reads, writes,
 * notification set-up, RSSI reads) run one at a time in the order asked; each ends in its result
 * or in a timeout. Every result, timeout and connection change reaches the
 * {@link GattHandlerListener}s on the Looper given to the constructor, in order of attachment; a
 * listener returning true consumes the event and the listeners after it don't see it.
 */
@SuppressWarnings("deprecation")
public class GattHandler {
    private static final String TAG = PbLog.TAG(GattHandler.class);

    /**
     * Connecting gets 30 s, twice the 15 s allowed for each queued GATT operation.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 30000;
    private static final int DEFAULT_OPERATION_TIMEOUT_MILLIS = 15000;
    /**
     * The client configuration descriptor. onDescriptorWrite reports only writes to this UUID, and
     * issue writes the notification value into it.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Every callback except onDeviceDisconnected returns whether it consumed the event.
     * onDeviceDisconnected returns nothing, so every attached listener hears every disconnection.
     */
    public interface GattHandlerListener {
        /**
         * Connect is only ever set directly as the current operation by connect() and is never
         * queued. It can reach a listener only through onDeviceOperationTimeout.
         */
        enum GattOperation {
            Connect,
            DiscoverServices,
            ReadRemoteRssi,
            CharacteristicRead,
            CharacteristicWrite,
            CharacteristicSetNotification
        }

        enum DisconnectReason {
            /** The connection never came up. */
            ConnectFailed,
            /** {@link GattHandler#disconnect()} was called. */
            Requested,
            /** The remote device or the adapter dropped the connection. */
            Lost
        }

        /**
         * @return true if consumed; if no listener consumes it the handler disconnects
         */
        boolean onDeviceOperationTimeout(GattHandler gatt, GattOperation operation, long timeoutMillis, long elapsedMillis);

        /**
         * Posted once by each connect() call that starts a connection, so it runs after connect
         * returns. It is skipped if that gatt has already been closed or replaced.
         */
        boolean onDeviceConnecting(GattHandler gatt);

        /**
         * connectElapsedMillis runs from connect() to the connected callback. Service discovery is
         * already queued when this is called and is issued right after the listeners return.
         */
        boolean onDeviceConnected(GattHandler gatt, long connectElapsedMillis);

        /**
         * connectedDurationElapsedMillis is 0 when the link never reached Connected. status is the
         * framework's status for a drop and GATT_SUCCESS for a requested disconnect.
         */
        void onDeviceDisconnected(GattHandler gatt, int status, DisconnectReason reason, long connectedDurationElapsedMillis);

        /**
         * discoveredServices is taken from gatt.getServices() whether or not discovery succeeded.
         */
        boolean onDeviceServicesDiscovered(GattHandler gatt, List<BluetoothGattService> discoveredServices, boolean success, long elapsedMillis);

        boolean onDeviceCharacteristicRead(GattHandler gatt, BluetoothGattCharacteristic characteristic, boolean success, long elapsedMillis);

        boolean onDeviceCharacteristicWrite(GattHandler gatt, BluetoothGattCharacteristic characteristic, boolean success, long elapsedMillis);

        boolean onDeviceCharacteristicSetNotification(GattHandler gatt, BluetoothGattCharacteristic characteristic, boolean enabled, long elapsedMillis);

        /** A notification or indication arrived; the value is in the characteristic. */
        boolean onDeviceCharacteristicChanged(GattHandler gatt, BluetoothGattCharacteristic characteristic);

        /**
         * rssi is the value from the framework callback and is passed on even when success is
         * false.
         */
        boolean onDeviceReadRemoteRssi(GattHandler gatt, int rssi, boolean success, long elapsedMillis);
    }

    /**
     * This enum has one value, so every write through this class uses WRITE_TYPE_DEFAULT. The int
     * is what issue hands to setWriteType.
     */
    public enum CharacteristicWriteType {
        /** BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT: the device acknowledges the write. */
        DefaultWithResponse(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        private final int value;

        CharacteristicWriteType(int value) {
            this.value = value;
        }
    }

    /**
     * The value written to the characteristic's client configuration descriptor (0x2902).
     */
    public enum CharacteristicNotificationDescriptorType {
        /** Notifications, which the device sends unacknowledged. */
        EnableWithoutResponse(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE),
        /** Indications, which the phone acknowledges. */
        EnableWithResponse(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

        /**
         * The arrays come from the BluetoothGattDescriptor constants. They are handed as-is to
         * every Operation that enables notifications or indications.
         */
        private final byte[] value;

        CharacteristicNotificationDescriptorType(byte[] value) {
            this.value = value;
        }
    }

    /**
     * connect() alone moves Disconnected to Connecting. A successful connected callback alone
     * moves Connecting to Connected. closeLocked is the only way back to Disconnected.
     */
    private enum ConnectionState {
        Disconnected,
        Connecting,
        /** Connected; services are being discovered or have been. */
        Connected
    }

    /**
     * One requested GATT action. All fields except startMillis are fixed at construction;
     * startCurrent stamps startMillis when the action becomes current.
     */
    private static final class Operation {
        final GattHandlerListener.GattOperation type;
        final BluetoothGattCharacteristic characteristic;
        final byte[] value;
        final int writeType;
        final Runnable onComplete;
        final int timeoutMillis;
        /**
         * When false, a timeout skips the listeners and counts as consumed, so the queue moves on
         * instead of disconnecting.
         */
        final boolean reportTimeout;
        long startMillis;

        Operation(GattHandlerListener.GattOperation type, BluetoothGattCharacteristic characteristic, byte[] value,
                  int writeType, Runnable onComplete, int timeoutMillis, boolean reportTimeout) {
            this.type = type;
            this.characteristic = characteristic;
            this.value = value;
            this.writeType = writeType;
            this.onComplete = onComplete;
            this.timeoutMillis = timeoutMillis;
            this.reportTimeout = reportTimeout;
        }

        /**
         * For operations without a characteristic, such as connect, discovery and RSSI reads.
         * These always report their timeouts.
         */
        Operation(GattHandlerListener.GattOperation type, int timeoutMillis) {
            this(type, null, null, 0, null, timeoutMillis, true);
        }
    }

    @NonNull private final Context context;
    @NonNull private final BluetoothDevice device;
    @NonNull private final Handler handler;
    @NonNull private final PbListenerManager<GattHandlerListener> listenerManager;
    /**
     * The pretty-printed device address plus a space, put in front of every log line so lines from
     * different handlers can be told apart.
     */
    private final String logPrefix;

    /**
     * Guards gatt, state, queue, current, connectRunnable and the time fields. Public methods may
     * run on any thread, while results are handled on the handler's Looper.
     */
    private final Object lock = new Object();
    private final ArrayDeque<Operation> queue = new ArrayDeque<Operation>();
    /**
     * The gatt of the current attempt or connection, or null when disconnected. A callback that
     * carries any other instance is stale and is ignored.
     */
    private BluetoothGatt gatt;
    private ConnectionState state = ConnectionState.Disconnected;
    /**
     * The operation waiting for its callback or timeout. While it is non-null, processNext issues
     * nothing; this is what keeps operations one at a time.
     */
    private Operation current;
    /**
     * Runs at most once: onResult takes it and nulls it on a successful discovery, and closeLocked
     * drops it.
     */
    private Runnable connectRunnable;
    private long connectStartMillis;
    /**
     * -1 means the link has not reached Connected since the last close, so disconnection reports a
     * duration of 0.
     */
    private long connectedMillis = -1;

    /**
     * A single shared timeout runnable. startCurrent posts it, and onResult, the connected
     * transition and closeLocked remove it. This is sound only because at most one operation is
     * current.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };

    /**
     * A single shared instance, posted by every enqueue. Extra runs return at once while an
     * operation is current.
     */
    private final Runnable processNextRunnable = new Runnable() {
        @Override
        public void run() {
            processNext();
        }
    };

    /**
     * Each callback is reposted to the handler rather than acted on in place, so results, timeouts
     * and listener calls are all handled on the listeners' Looper in posting order.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onConnectionStateChanged(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            postResult(g, GattHandlerListener.GattOperation.DiscoverServices, status, 0);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            postResult(g, GattHandlerListener.GattOperation.CharacteristicRead, status, 0);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            postResult(g, GattHandlerListener.GattOperation.CharacteristicWrite, status, 0);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Only a write to the configuration descriptor ends a set-notification operation;
            // other descriptor writes are ignored.
            if (CLIENT_CHARACTERISTIC_CONFIGURATION.equals(descriptor.getUuid())) {
                postResult(g, GattHandlerListener.GattOperation.CharacteristicSetNotification, status, 0);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            // RSSI rides along the common result path; every other result type passes 0.
            postResult(g, GattHandlerListener.GattOperation.ReadRemoteRssi, status, rssi);
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic) {
            // The next notification overwrites the characteristic's value, maybe before this
            // runs, so each one hands on the value it came with.
            final byte[] value = characteristic.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        // A notification from a closed or replaced connection is dropped before
                        // any listener sees it.
                        if (g != gatt) {
                            return;
                        }
                    }
                    // Puts the captured value back into the characteristic just before the
                    // listeners read it from there.
                    characteristic.setValue(value);
                    for (GattHandlerListener listener : listenerManager.beginTraversing()) {
                        if (listener.onDeviceCharacteristicChanged(GattHandler.this, characteristic)) {
                            break;
                        }
                    }
                    listenerManager.endTraversing();
                }
            });
        }
    };

    /**
     * @param context used to connect; its application context is kept
     * @param device  the remote device
     * @param looper  the Looper the listeners are called on
     */
    public GattHandler(@NonNull Context context, @NonNull BluetoothDevice device, @NonNull Looper looper) {
        // Only the application context is kept, so the handler does not hold on to whatever
        // shorter-lived context was passed in.
        this.context = context.getApplicationContext();
        this.device = device;
        // Every post, timeouts included, goes through this Handler, so callbacks and timeouts run
        // in posting order on that Looper.
        this.handler = new Handler(looper);
        this.listenerManager = new PbListenerManager<GattHandlerListener>(this);
        this.logPrefix = PbBluetoothUtils.macAddressStringToPrettyString(device.getAddress()) + " ";
    }

    public static int getDefaultConnectTimeoutMillis() {
        return DEFAULT_CONNECT_TIMEOUT_MILLIS;
    }

    public long getDeviceAddressLong() {
        return PbBluetoothUtils.macAddressStringToLong(device.getAddress());
    }

    public void addListener(@NonNull GattHandlerListener listener) {
        listenerManager.attach(listener);
    }

    public void removeListener(@NonNull GattHandlerListener listener) {
        listenerManager.detach(listener);
    }

    /**
     * @param caller named in the log when the adapter is off
     */
    public boolean isBluetoothAdapterEnabled(String caller) {
        // A missing manager or adapter counts as disabled.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        boolean enabled = adapter != null && adapter.isEnabled();
        if (!enabled) {
            PbLog.w(TAG, logPrefix + caller + ": Bluetooth adapter is disabled");
        }
        return enabled;
    }

    public boolean isDisconnected() {
        synchronized (lock) {
            return state == ConnectionState.Disconnected;
        }
    }

    public boolean connect() {
        return connect(null);
    }

    /**
     * Connects and then discovers the services.
     *
     * @param onServicesDiscovered run once, after the listeners have seen the services discovered;
     *                             dropped if the connection ends first
     * @return false if not disconnected, if the adapter is off or if the connection could not be started
     */
    public boolean connect(@Nullable Runnable onServicesDiscovered) {
        final BluetoothGatt newGatt;
        // The state check, connectGatt and the state change happen in one lock hold, so two
        // concurrent connect calls cannot both start a connection.
        synchronized (lock) {
            if (state != ConnectionState.Disconnected) {
                PbLog.w(TAG, logPrefix + "connect: state == " + state + "; ignoring");
                return false;
            }
            if (!isBluetoothAdapterEnabled("connect")) {
                return false;
            }
            PbLog.i(TAG, logPrefix + "connect()");
            // autoConnect false makes a direct attempt; the Connect operation's timeout below
            // bounds how long it may take.
            newGatt = device.connectGatt(context, false, gattCallback);
            if (newGatt == null) {
                PbLog.w(TAG, logPrefix + "connect: connectGatt failed");
                return false;
            }
            // State changes only after connectGatt has returned a gatt, so a failed start leaves
            // the handler Disconnected with nothing to clean up.
            gatt = newGatt;
            state = ConnectionState.Connecting;
            connectRunnable = onServicesDiscovered;
            connectStartMillis = SystemClock.elapsedRealtime();
            // The attempt itself becomes the current operation, so its 30 s timeout goes through
            // onTimeout like any other. enqueue refuses work until the state is Connected.
            startCurrent(new Operation(GattHandlerListener.GattOperation.Connect, DEFAULT_CONNECT_TIMEOUT_MILLIS));
        }
        // Posted rather than called, so listeners run on the handler's Looper and only after the
        // lock has been released.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // A connection ended before this runs is not announced.
                    if (gatt != newGatt) {
                        return;
                    }
                }
                for (GattHandlerListener listener : listenerManager.beginTraversing()) {
                    if (listener.onDeviceConnecting(GattHandler.this)) {
                        break;
                    }
                }
                listenerManager.endTraversing();
            }
        });
        return true;
    }

    /**
     * Ends the connection (or the attempt) at once, dropping the queued operations. The listeners
     * are then told of the disconnection with {@link GattHandlerListener.DisconnectReason#Requested},
     * also when there was no connection.
     */
    public void disconnect() {
        final long connectedDurationMillis;
        synchronized (lock) {
            PbLog.i(TAG, logPrefix + "disconnect(): state == " + state);
            // Computed before closeLocked resets connectedMillis to -1. For example, a link up
            // since 5000 ms and closed at 12000 ms reports 7000.
            connectedDurationMillis = connectedMillis != -1 ? SystemClock.elapsedRealtime() - connectedMillis : 0;
            if (gatt != null) {
                // closeLocked then closes the gatt and nulls it, so the framework's later
                // disconnect callback fails the gatt check. Listeners hear of the disconnection
                // only through the Requested notice posted below.
                gatt.disconnect();
            }
            closeLocked();
        }
        // Posted unconditionally, so a call while already disconnected still reports Requested,
        // and two calls report twice.
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDisconnected(BluetoothGatt.GATT_SUCCESS, GattHandlerListener.DisconnectReason.Requested, connectedDurationMillis);
            }
        });
    }

    public boolean readRemoteRssi() {
        return enqueue(new Operation(GattHandlerListener.GattOperation.ReadRemoteRssi, DEFAULT_OPERATION_TIMEOUT_MILLIS));
    }

    public boolean characteristicRead(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        // If the characteristic is not found, nothing is queued. findCharacteristic also returns
        // null in any state other than Connected.
        return characteristic != null && enqueue(new Operation(GattHandlerListener.GattOperation.CharacteristicRead,
                characteristic, null, 0, null, DEFAULT_OPERATION_TIMEOUT_MILLIS, true));
    }

    public boolean characteristicWrite(UUID serviceUuid, UUID characteristicUuid, int value, int formatType, int offset) {
        return characteristicWrite(serviceUuid, characteristicUuid, value, formatType, offset, null);
    }

    /**
     * Writes an integer in one of the BluetoothGattCharacteristic.FORMAT_* types (little endian)
     * at the given offset.
     */
    public boolean characteristicWrite(UUID serviceUuid, UUID characteristicUuid, int value, int formatType, int offset, @Nullable Runnable onComplete) {
        // The low nibble of a format type is its length in bytes.
        byte[] bytes = new byte[offset + (formatType & 0xF)];
        // The array holds offset + length bytes; the bytes before offset stay zero and are sent
        // too. Example: FORMAT_UINT16 is 0x12, so offset 1 with value 0x1234 gives 3 bytes: 0x00,
        // 0x34, 0x12.
        for (int i = offset; i < bytes.length; i++) {
            // Byte i - offset of value, lowest first. The cast keeps the low 8 bits, so -1 in a
            // 16-bit format becomes 0xFF 0xFF.
            bytes[i] = (byte) (value >> (8 * (i - offset)));
        }
        return characteristicWrite(serviceUuid, characteristicUuid, bytes, CharacteristicWriteType.DefaultWithResponse, onComplete);
    }

    public boolean characteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] value, CharacteristicWriteType writeType) {
        return characteristicWrite(serviceUuid, characteristicUuid, value, writeType, null);
    }

    /**
     * @param onComplete run once the write has ended, whether it succeeded or failed (not after a
     *                   timeout or a disconnection)
     * @return false if not connected or the characteristic is not among the discovered services
     */
    public boolean characteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] value, CharacteristicWriteType writeType, @Nullable Runnable onComplete) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        return characteristic != null && enqueue(new Operation(GattHandlerListener.GattOperation.CharacteristicWrite,
                characteristic, value, writeType.value, onComplete, DEFAULT_OPERATION_TIMEOUT_MILLIS, true));
    }

    public boolean characteristicSetNotification(UUID serviceUuid, UUID characteristicUuid, CharacteristicNotificationDescriptorType descriptorType) {
        return characteristicSetNotification(serviceUuid, characteristicUuid, descriptorType, true);
    }

    /**
     * Enables notifications or indications of a characteristic, locally and by writing its client
     * configuration descriptor.
     *
     * @param reportTimeout false: if the device never acknowledges the descriptor write, the
     *                      operation is dropped and the next one runs, without
     *                      {@link GattHandlerListener#onDeviceOperationTimeout}
     */
    public boolean characteristicSetNotification(UUID serviceUuid, UUID characteristicUuid, CharacteristicNotificationDescriptorType descriptorType, boolean reportTimeout) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        return characteristic != null && enqueue(new Operation(GattHandlerListener.GattOperation.CharacteristicSetNotification,
                characteristic, descriptorType.value, 0, null, DEFAULT_OPERATION_TIMEOUT_MILLIS, reportTimeout));
    }

    // ------------------------------------------------------------------------
    // Internals; everything below runs on the handler's Looper except where called from the
    // public methods above.
    // ------------------------------------------------------------------------

    @Nullable
    private BluetoothGattCharacteristic findCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        synchronized (lock) {
            // A lookup happens only on a live gatt in the Connected state; otherwise the result is
            // null and the failure is logged with the state.
            BluetoothGattService service = (gatt != null && state == ConnectionState.Connected) ? gatt.getService(serviceUuid) : null;
            BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(characteristicUuid) : null;
            if (characteristic == null) {
                PbLog.w(TAG, logPrefix + "characteristic " + characteristicUuid + " of service " + serviceUuid + " not available (state == " + state + ")");
            }
            return characteristic;
        }
    }

    private boolean enqueue(Operation operation) {
        synchronized (lock) {
            // Work is accepted only while Connected. A request made while Connecting or
            // Disconnected is refused, not held for later.
            if (state != ConnectionState.Connected) {
                PbLog.w(TAG, logPrefix + operation.type + ": not connected; ignoring");
                return false;
            }
            queue.add(operation);
        }
        // Posted even when an operation is running; processNext then returns at once and the new
        // operation waits its turn.
        handler.post(processNextRunnable);
        return true;
    }

    /** Makes the operation current and starts its timeout; with the lock held. */
    private void startCurrent(Operation operation) {
        // This elapsed-realtime stamp is the base of every elapsedMillis that listeners receive
        // for this operation.
        operation.startMillis = SystemClock.elapsedRealtime();
        current = operation;
        handler.postDelayed(timeoutRunnable, operation.timeoutMillis);
    }

    /** Drops the connection state; with the lock held. */
    private void closeLocked() {
        // The pending timeout is removed first. The queued operations are then dropped without any
        // listener call or onComplete.
        handler.removeCallbacks(timeoutRunnable);
        queue.clear();
        current = null;
        connectRunnable = null;
        connectedMillis = -1;
        if (gatt != null) {
            // Closing and nulling gatt makes every later framework callback from this instance
            // fail the g != gatt checks.
            gatt.close();
            gatt = null;
        }
        state = ConnectionState.Disconnected;
    }

    /** Issues the next queued operation if none is running; one that cannot be issued fails at once. */
    private void processNext() {
        while (true) {
            Operation operation;
            synchronized (lock) {
                // Nothing is issued while another operation is current or once the state has left
                // Connected.
                if (current != null || state != ConnectionState.Connected) {
                    return;
                }
                operation = queue.poll();
                if (operation == null) {
                    return;
                }
                // issue runs under the lock, so the framework call and marking the operation
                // current happen together.
                if (issue(operation)) {
                    startCurrent(operation);
                    return;
                }
            }
            PbLog.w(TAG, logPrefix + operation.type + " could not be issued");
            // An operation that could not be issued is reported as failed, with 0 ms elapsed, and
            // its onComplete still runs. The loop then tries the next one.
            notifyResult(operation, false, 0, 0, null);
        }
    }

    private boolean issue(Operation operation) {
        BluetoothGattCharacteristic characteristic = operation.characteristic;
        switch (operation.type) {
            case DiscoverServices:
                // gatt is non-null here because processNext calls issue only while Connected, with
                // the lock held.
                return gatt.discoverServices();
            case ReadRemoteRssi:
                return gatt.readRemoteRssi();
            case CharacteristicRead:
                return gatt.readCharacteristic(characteristic);
            case CharacteristicWrite:
                // The value and write type are set on the shared characteristic object just before
                // writing. Because only one operation runs at a time, two queued writes to the
                // same characteristic cannot overwrite each other's value.
                characteristic.setValue(operation.value);
                characteristic.setWriteType(operation.writeType);
                return gatt.writeCharacteristic(characteristic);
            case CharacteristicSetNotification:
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);
                // Three steps in order: enable locally, set the descriptor value, then write it.
                // Any false stops the chain, and the operation fails at once. On success, the
                // descriptor write's callback ends the operation.
                return descriptor != null
                        && gatt.setCharacteristicNotification(characteristic, true)
                        && descriptor.setValue(operation.value)
                        && gatt.writeDescriptor(descriptor);
            default:
                // Connect ends up here only if it were queued, which never happens.
                return false;
        }
    }

    private void postResult(final BluetoothGatt g, final GattHandlerListener.GattOperation type, final int status, final int rssi) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The status is reduced to success or failure here. Listeners never see the
                // framework's status code.
                onResult(g, type, status == BluetoothGatt.GATT_SUCCESS, rssi);
            }
        });
    }

    private void onResult(BluetoothGatt g, GattHandlerListener.GattOperation type, boolean success, int rssi) {
        Operation operation;
        long elapsedMillis;
        List<BluetoothGattService> services = null;
        Runnable runAfter = null;
        synchronized (lock) {
            // A result counts only if it comes from the live gatt and matches the current
            // operation's type. A late result, after a timeout or a close, is logged and dropped.
            if (g != gatt || current == null || current.type != type) {
                PbLog.w(TAG, logPrefix + "onResult: unexpected " + type + "; ignoring");
                return;
            }
            operation = current;
            current = null;
            handler.removeCallbacks(timeoutRunnable);
            elapsedMillis = SystemClock.elapsedRealtime() - operation.startMillis;
            if (type == GattHandlerListener.GattOperation.DiscoverServices) {
                // Services are read even after a failed discovery, so listeners get whatever the
                // gatt holds.
                services = gatt.getServices();
                if (success) {
                    // connectRunnable is taken only on success. After a failed discovery it stays
                    // until closeLocked drops it, and discovery is not queued again.
                    runAfter = connectRunnable;
                    connectRunnable = null;
                }
            }
        }
        PbLog.d(TAG, logPrefix + type + " success == " + success + " after " + elapsedMillis + "ms");
        // Order: listeners, then the operation's onComplete, then connectRunnable, then the next
        // operation. This order is what connect's promise to run after the listeners rests on.
        notifyResult(operation, success, elapsedMillis, rssi, services);
        if (runAfter != null) {
            runAfter.run();
        }
        processNext();
    }

    /**
     * The default branch covers CharacteristicSetNotification. onComplete runs after the loop even
     * if a listener consumed the result or the operation failed.
     */
    private void notifyResult(Operation operation, boolean success, long elapsedMillis, int rssi, List<BluetoothGattService> services) {
        for (GattHandlerListener listener : listenerManager.beginTraversing()) {
            boolean consumed;
            switch (operation.type) {
                case DiscoverServices:
                    consumed = listener.onDeviceServicesDiscovered(this, services, success, elapsedMillis);
                    break;
                case ReadRemoteRssi:
                    consumed = listener.onDeviceReadRemoteRssi(this, rssi, success, elapsedMillis);
                    break;
                case CharacteristicRead:
                    consumed = listener.onDeviceCharacteristicRead(this, operation.characteristic, success, elapsedMillis);
                    break;
                case CharacteristicWrite:
                    consumed = listener.onDeviceCharacteristicWrite(this, operation.characteristic, success, elapsedMillis);
                    break;
                default:
                    consumed = listener.onDeviceCharacteristicSetNotification(this, operation.characteristic, success, elapsedMillis);
                    break;
            }
            if (consumed) {
                break;
            }
        }
        listenerManager.endTraversing();
        if (operation.onComplete != null) {
            operation.onComplete.run();
        }
    }

    private void onConnectionStateChanged(BluetoothGatt g, int status, int newState) {
        PbLog.i(TAG, logPrefix + "onConnectionStateChange(status=" + status + ", newState=" + newState + ")");
        final long elapsedMillis;
        GattHandlerListener.DisconnectReason reason = null;
        long connectedDurationMillis = 0;
        synchronized (lock) {
            if (g != gatt) {
                return;
            }
            // Only a successful STATE_CONNECTED counts as the link coming up. Any other status or
            // state is handled as a drop.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // A connected report while already Connected, or after a consumed connect timeout
                // has left nothing current, is handled as follows: only Connecting proceeds.
                if (state != ConnectionState.Connecting) {
                    return;
                }
                handler.removeCallbacks(timeoutRunnable);
                // The Connect operation is cleared directly; its timeout was removed on the line
                // above.
                current = null;
                state = ConnectionState.Connected;
                connectedMillis = SystemClock.elapsedRealtime();
                elapsedMillis = connectedMillis - connectStartMillis;
                // enqueue refuses work before Connected and closeLocked empties the queue, so
                // discovery is always first in line.
                queue.add(new Operation(GattHandlerListener.GattOperation.DiscoverServices, DEFAULT_OPERATION_TIMEOUT_MILLIS));
            } else {
                // A drop while still Connecting means the link never came up.
                reason = state == ConnectionState.Connecting
                        ? GattHandlerListener.DisconnectReason.ConnectFailed : GattHandlerListener.DisconnectReason.Lost;
                // Computed before closeLocked resets connectedMillis.
                connectedDurationMillis = connectedMillis != -1 ? SystemClock.elapsedRealtime() - connectedMillis : 0;
                elapsedMillis = 0;
                closeLocked();
            }
        }
        if (reason != null) {
            notifyDisconnected(status, reason, connectedDurationMillis);
            return;
        }
        for (GattHandlerListener listener : listenerManager.beginTraversing()) {
            if (listener.onDeviceConnected(this, elapsedMillis)) {
                break;
            }
        }
        listenerManager.endTraversing();
        // Issues the queued discovery, together with anything the listeners queued, once all of
        // them have seen onDeviceConnected.
        processNext();
    }

    private void notifyDisconnected(int status, GattHandlerListener.DisconnectReason reason, long connectedDurationMillis) {
        PbLog.i(TAG, logPrefix + "disconnected: status == " + status + ", reason == " + reason);
        for (GattHandlerListener listener : listenerManager.beginTraversing()) {
            // No break: a disconnection cannot be consumed, so every listener is told.
            listener.onDeviceDisconnected(this, status, reason, connectedDurationMillis);
        }
        listenerManager.endTraversing();
    }

    private void onTimeout() {
        Operation operation;
        long elapsedMillis;
        synchronized (lock) {
            operation = current;
            if (operation == null) {
                return;
            }
            // Clearing current makes onResult drop any real result that arrives later for this
            // operation.
            current = null;
            elapsedMillis = SystemClock.elapsedRealtime() - operation.startMillis;
        }
        PbLog.w(TAG, logPrefix + operation.type + " timed out after " + elapsedMillis + "ms");
        boolean consumed = false;
        if (operation.reportTimeout) {
            for (GattHandlerListener listener : listenerManager.beginTraversing()) {
                if (listener.onDeviceOperationTimeout(this, operation.type, operation.timeoutMillis, elapsedMillis)) {
                    consumed = true;
                    break;
                }
            }
            listenerManager.endTraversing();
        } else {
            // With reportTimeout false, the timeout counts as consumed without asking any
            // listener.
            consumed = true;
        }
        if (!consumed) {
            if (!isDisconnected()) {
                // An unconsumed timeout ends the connection through disconnect(). A connect
                // attempt that times out this way is therefore reported as Requested, not
                // ConnectFailed.
                disconnect();
            }
        } else {
            // The connection stays and the next queued operation is tried. After a consumed
            // connect timeout the state stays Connecting, with no current operation and no timeout
            // armed.
            processNext();
        }
    }
}
