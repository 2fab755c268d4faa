/*
 * Models one Bluetooth LE device as a connection state machine whose states are Disconnected,
 * Connecting, Connected, ServicesDiscovered and Disconnecting. The machine moves on connect() and
 * disconnect() calls and on GattHandler events forwarded by an inner listener. Every transition
 * goes through setConnectionState, in this order: the before hook (which may veto and which owns
 * all timer changes), then active and then passive connection listeners, then the after hook
 * (which runs the GATT connect or disconnect, or schedules a reconnect with a growing delay).
 * Active listeners keep the link alive: the first one added starts a connect, and removing the
 * last one schedules a disconnect two minutes later. Passive listeners are only notified. Delayed
 * connect, delayed disconnect, RSSI polling and the connected-duration timer are all runnables
 * posted to one PbHandler on the given looper, and device identity comes from the MAC address as a
 * long.
 */
package com.bralara.bluetooth.devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.bralara.bluetooth.gatt.GattHandler;
import com.bralara.common.PbRuntime;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.bluetooth.PbGattUuids;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbHandler;
import com.bralara.common.util.PbStringUtils;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Base class for Bluetooth LE devices
 */
public abstract class PbBleDevice implements PbBleDeviceFeatures.IFeatureSignalLevelRssi, Comparable<PbBleDevice> {
    // ------------------------------------------------------------------------
    // Public interfaces
    // ------------------------------------------------------------------------
    public enum PbBleDeviceConnectionState {
        /**
         * Initial value of connectionState. getIsConnectingOrConnected counts every state except
         * Disconnecting and this one as connecting or connected.
         */
        Disconnected,
        Disconnecting,
        Connecting,
        Connected,
        ServicesDiscovered
    }

    public enum BroadcastLevel {
        /**
         * Each level carries a fixed int code exposed through getValue.
         */
        Low(0xab), Medium(0xac), High(0xad);

        private final int value;

        BroadcastLevel(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }
    }

    /**
     * Adding one of these through addListener registers it with the RSSI feature object.
     */
    public static interface IPbBleDeviceListener extends PbBleDeviceFeatures.IFeatureSignalLevelRssiListener {
    }

    /**
     * Supplied by the owner: isDebugSpeakEnabled gates every PbLog.s spoken message here, and
     * getApplicationContext is used to format durations.
     */
    public static interface PbBleDeviceCallbacks {
        boolean isDebugSpeakEnabled();

        public Context getApplicationContext();
    }

    /**
     * Called for every accepted state change, on both active and passive listeners, while
     * connectionListenersLock is held.
     */
    public static interface PbBleDeviceConnectionCallbacks {
        public void onDeviceConnectionStateChanged(PbBleDevice device, PbBleDeviceConnectionState connectionState);
    }

    // ------------------------------------------------------------------------
    // Protected Constants
    // ------------------------------------------------------------------------
    protected static final int DEFAULT_GATT_OPERATION_RETRY_COUNT = 0;
    protected static final int DEFAULT_GATT_OPERATION_TIMEOUT_MILLIS = 15000;
    protected static final boolean VERBOSE_LOG = false;

    // ------------------------------------------------------------------------
    // Private/local Constants
    // ------------------------------------------------------------------------
    private static final int DELAYED_DISCONNECT_MILLIS = 1000 * 60 * 2; // 2 minutes
    /**
     * 330000 ms is five and a half minutes.
     */
    public static final int DEVICE_SCAN_TIMEOUT_MILLIS_DEFAULT = 330000;
    /**
     * Mutable and static, so changing it changes getScanTimeoutMillis for every device instance at
     * once.
     */
    public static int DEVICE_SCAN_TIMEOUT_MILLIS = DEVICE_SCAN_TIMEOUT_MILLIS_DEFAULT;

    // ------------------------------------------------------------------------
    // Protected instance fields (non-volatile)
    // ------------------------------------------------------------------------
    protected final String TAG;
    protected final PbBleDeviceCallbacks mCallbacks;
    protected final GattHandler mGattHandler;
    protected final PbHandler mHandler;
    protected final Looper mLooper;
    /**
     * Sole basis of equals, hashCode and compareTo; both string forms are derived from it in the
     * constructor.
     */
    protected final long mMacAddressLong;
    protected final String mMacAddressString;
    protected final String mMacAddressStringPretty;

    // ------------------------------------------------------------------------
    // Private instance fields (non-volatile)
    // ------------------------------------------------------------------------
    private final int modelNumber;

    // ------------------------------------------------------------------------
    // Private instance fields (volatile)
    // ------------------------------------------------------------------------
    private final GattHandler.GattHandlerListener gattHandlerListener = new GattHandler.GattHandlerListener() {
        // Adapter from GattHandler events to this class's protected hooks. It is registered on
        // entering Connecting and removed on entering Disconnected. The timeout handler passes
        // through the hook's result; the other handlers that return a value return false.
        @Override
        public final boolean onDeviceOperationTimeout(GattHandler gatt, GattOperation operation, long timeoutMillis, long elapsedMillis) {
            return PbBleDevice.this.onOperationTimeout(gatt, operation, timeoutMillis, elapsedMillis);
        }

        @Override
        public final boolean onDeviceConnecting(GattHandler gatt) {
            PbBleDevice.this.onConnecting(gatt);
            return false;   // Not consumed
        }

        @Override
        public final boolean onDeviceConnected(GattHandler gatt, long connectElapsedMillis) {
            PbBleDevice.this.onConnected(gatt, connectElapsedMillis);
            return false;   // Not consumed
        }

        @Override
        public final void onDeviceDisconnected(GattHandler gatt, int status, DisconnectReason reason, long connectedDurationElapsedMillis) {
            // Only the status and the connected duration reach onDisconnected; the
            // DisconnectReason is not passed on.
            PbBleDevice.this.onDisconnected(gatt, status, connectedDurationElapsedMillis);
        }

        @Override
        public final boolean onDeviceServicesDiscovered(GattHandler gatt, List<BluetoothGattService> discoveredServices, boolean success, long elapsedMillis) {
            PbBleDevice.this.onServicesDiscovered(gatt, discoveredServices, success, elapsedMillis);
            return false;   // Not consumed
        }

        @Override
        public final boolean onDeviceCharacteristicRead(GattHandler gatt, BluetoothGattCharacteristic characteristic, boolean success, long elapsedMillis) {
            // Failed reads are logged and dropped. Successful values take the same path as
            // notifications, onCharacteristicValue.
            if (!success) {
                PbLog.w(TAG, mMacAddressStringPretty + " onCharacteristicRead: success == false; ignoring");
            } else {
                PbBleDevice.this.onCharacteristicValue(characteristic);
            }
            return false;   // Not consumed
        }

        @Override
        public final boolean onDeviceCharacteristicWrite(GattHandler gatt, BluetoothGattCharacteristic characteristic, boolean success, long elapsedMillis) {
            if (!success) {
                PbLog.w(TAG, mMacAddressStringPretty + " onDeviceCharacteristicWrite: success == false");
            }
            return false;   // Not consumed
        }

        @Override
        public final boolean onDeviceCharacteristicSetNotification(GattHandler gatt, BluetoothGattCharacteristic characteristic, boolean enabled, long elapsedMillis) {
            // Here enabled == false is treated as a failed subscription and is only logged.
            if (!enabled) {
                PbLog.w(TAG, mMacAddressStringPretty + " onDeviceCharacteristicSetNotification: success == false");
            }
            return false;   // Not consumed
        }

        @Override
        public final boolean onDeviceCharacteristicChanged(GattHandler gatt, BluetoothGattCharacteristic characteristic) {
            PbBleDevice.this.onCharacteristicValue(characteristic);
            return false;   // Not consumed
        }

        @Override
        public final boolean onDeviceReadRemoteRssi(GattHandler gatt, int rssi, boolean success, long elapsedMillis) {
            if (!success) {
                PbLog.w(TAG, mMacAddressStringPretty + " onReadRemoteRssi: success == false; ignoring");
            } else {
                PbLog.d(TAG, mMacAddressStringPretty + " onReadRemoteRssi(operation, rssi=" + rssi + ")");

                final String action = "onReadRemoteRssi";
                final String reason = "rssi=" + rssi;
                PbLog.i(TAG, mMacAddressStringPretty + " " + action + ": " + reason);

                // Stores the reading and schedules the next read 2500 ms later, so each successful
                // read keeps the polling loop going. A failed read schedules nothing, and polling
                // stays stopped until readRssiTimerStart is called again.
                PbBleDevice.this.featureSignalLevelRssi.setSignalLevelRssi(rssi);
                PbBleDevice.this.readRssiTimerStart(2500);
            }
            return false;   // Not consumed
        }
    };

    // ListenersLock
    private final Object connectionListenersLock = new Object();

    /**
     * Holds the realtime and smoothed RSSI values and the RSSI listeners; it is created in the
     * constructor with this device as owner.
     */
    private final PbBleDeviceFeatures.FeatureSignalLevelRssi featureSignalLevelRssi;

    // ActiveListeners
    private final Set<PbBleDeviceConnectionCallbacks> activeListeners = new LinkedHashSet<PbBleDeviceConnectionCallbacks>();

    // PassiveListeners
    private final Set<PbBleDeviceConnectionCallbacks> passiveListeners = new LinkedHashSet<PbBleDeviceConnectionCallbacks>();

    // State flags
    private Runnable pendingConnectCallback;
    /**
     * Changed only inside setConnectionState. Active and passive connection listeners live in
     * LinkedHashSets, so a duplicate add is ignored and notification follows insertion order.
     */
    private PbBleDeviceConnectionState connectionState = PbBleDeviceConnectionState.Disconnected;

    /**
     * Last reconnect delay. Each Disconnected entry with active listeners adds 500 ms, capped at
     * 15000 ms, and reaching ServicesDiscovered resets it to 0.
     */
    private long connectDelayMillis = 0;
    /**
     * -1 means "not connected"; otherwise the wall-clock time at which Connected was entered.
     */
    private long connectedTimeMillis = -1;

    /**
     * Serializes update(Set) calls so that two trigger sets are never filtered against this device
     * at the same time.
     */
    private final Object triggerLock = new Object();

    /**
     * Self-reposting 60-second tick while connected. Connected at time T, it fires at T+60000 with
     * an elapsed time of 60000 ms, then reposts for T+120000, and so on until a state hook removes
     * it.
     */
    private final Runnable connectedDurationRunnable = new Runnable() {
        @Override
        public final void run() {
            PbLog.d(TAG, mMacAddressStringPretty + " mRunnableSpeakConnectedDuration" + ".run: timer elapsed");
            // Once connectedTimeMillis is -1 the chain ends, because this branch does not repost.
            if (connectedTimeMillis != -1) {
                final long connectedElapsedMillis = System.currentTimeMillis() - connectedTimeMillis;

                if (mCallbacks.isDebugSpeakEnabled()) {
                    String speakText = mMacAddressStringPretty + " Connected for " + PbStringUtils.getTimeDurationString(getApplicationContext(), connectedElapsedMillis, TimeUnit.MILLISECONDS);
                    PbLog.s(null, speakText);
                }
                final int connectedTimerInterval = 60 * 1000;
                mHandler.postDelayed(PbBleDevice.this.connectedDurationRunnable, connectedTimerInterval);
            } else {
                if (mCallbacks.isDebugSpeakEnabled()) {
                    PbLog.s(null, "m Time Connected Millis == -1");
                }
            }
        }
    };

    /**
     * connect() cancels any other pending delayed connect or disconnect itself, so running this
     * leaves no scheduled action behind.
     */
    private final Runnable delayedConnectRunnable = new Runnable() {
        @Override
        public final void run() {
            PbLog.v(TAG, "+mRunnableDelayedConnect.run()");
            PbBleDevice.this.connect();
            PbLog.v(TAG, "-mRunnableDelayedConnect.run()");
        }
    };

    private final Runnable delayedDisconnectRunnable = new Runnable() {
        @Override
        public final void run() {
            PbLog.v(TAG, "+mRunnableDelayedDisconnect.run()");
            PbBleDevice.this.disconnect();
            PbLog.v(TAG, "-mRunnableDelayedDisconnect.run()");
        }
    };

    /**
     * Only issues the read. The value arrives in onDeviceReadRemoteRssi, which schedules the next
     * run.
     */
    private final Runnable readRssiRunnable = new Runnable() {
        @Override
        public final void run() {
            PbLog.v(TAG, mMacAddressStringPretty + " +mRunnableReadRssi.run()");
            PbBleDevice.this.mGattHandler.readRemoteRssi();
            PbLog.v(TAG, mMacAddressStringPretty + " -mRunnableReadRssi.run()");
        }
    };

    // ------------------------------------------------------------------------
    // Constructor and Core Implementation
    // ------------------------------------------------------------------------
    PbBleDevice(String tag, int modelNumber, @NonNull GattHandler gattHandler, @NonNull PbBleDeviceCallbacks callbacks, Looper looper) {
        // Arguments are checked in order (tag, model number, gatt handler, callbacks), and the
        // first bad one throws IllegalArgumentException; only the looper may be null.
        PbRuntime.throwIllegalArgumentExceptionIfNull(tag, "tag");

        if (!PbBleDeviceModelNumbers.isKnown(modelNumber)) {
            throw new IllegalArgumentException("deviceModelNumber must be one of PbBleDeviceModels.*");
        }
        PbRuntime.throwIllegalArgumentExceptionIfNull(gattHandler, "gattHandler");
        PbRuntime.throwIllegalArgumentExceptionIfNull(callbacks, "callbacks");


        // If somebody passes null as Looper, we let them have it
        // (callbacks will be delivered on main looper)
        if (looper == null) {
            looper = Looper.getMainLooper();
        }

        this.TAG = tag;
        this.modelNumber = modelNumber;
        this.mGattHandler = gattHandler;
        this.mCallbacks = callbacks;
        this.mLooper = looper;

        // NOTE: Listeners and listener lists are initialized
        // at class initialization above.
        //
        // Don't override them with new instances here, or you'll experience
        // sad "ghost" listeners never actually being removed, because the
        // instances you remove don't match the instances you added.

        // Create a PbHandler, and have it's callback delegate to our public method
        this.mHandler = new PbHandler(this.mLooper, new Handler.Callback() {
            // Every message on mHandler goes to the overridable handleMessage, which in this class
            // handles nothing.
            @Override
            public final boolean handleMessage(Message msg) {
                return PbBleDevice.this.handleMessage(msg);
            }
        });

        // Compute our macAddress
        this.mMacAddressLong = this.mGattHandler.getDeviceAddressLong();
        // Both string forms are computed once from the long and never change.
        this.mMacAddressString = PbBluetoothUtils.macAddressLongToString(this.mMacAddressLong);

        // Pretty version is easier to read
        this.mMacAddressStringPretty = PbBluetoothUtils.macAddressLongToPrettyString(this.mMacAddressLong);

        // Created last because it receives this, after the other final fields are set.
        this.featureSignalLevelRssi = new PbBleDeviceFeatures.FeatureSignalLevelRssi(this);
    }

    /**
     * Builds a fresh instance sharing the gatt handler, callbacks and looper, and copies only the
     * RSSI feature state. Connection state, listener sets and timers start anew, so the copy is
     * Disconnected with no listeners.
     */
    PbBleDevice(PbBleDevice copy) {
        this(copy.TAG, copy.getModelNumber(), copy.mGattHandler, copy.mCallbacks, copy.mLooper);

        this.featureSignalLevelRssi.copy(copy.featureSignalLevelRssi);
    }

    /**
     * Returns the static value shared by all devices, not a per-instance setting.
     */
    public int getScanTimeoutMillis() {
        return DEVICE_SCAN_TIMEOUT_MILLIS;
    }

    public int getConnectTimeoutMillis() {
        return GattHandler.getDefaultConnectTimeoutMillis();
    }

    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * The concise form omits the RSSI feature and the connection state, keeping only class,
     * identity hash, MAC forms and model name.
     */
    public String toString(boolean concise) {
        StringBuilder sb = new StringBuilder();

        sb.append(getClass().getSimpleName());
        sb.append('@');
        sb.append(Integer.toHexString(hashCode()));

        sb.append('{');
        sb.append("mMacAddressStringPretty=").append(mMacAddressStringPretty);
        sb.append(", mMacAddressLong=").append(mMacAddressLong);
        sb.append(", mModelNumber=").append(PbBleDeviceModelNumbers.toString(modelNumber));

        if (!concise) {
            sb.append(", mFeatureSignalLevelRssi=").append(featureSignalLevelRssi);
            sb.append(", mState=").append(connectionState);
        }

        sb.append('}');

        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Any PbBleDevice with the same MAC address is equal, whatever its subclass or state.
        return (obj instanceof PbBleDevice) && equals((PbBleDevice) obj);
    }

    public boolean equals(PbBleDevice other) {
        return other != null && this.mMacAddressLong == other.mMacAddressLong;
    }

    @Override
    public int hashCode() {
        // Equal devices share their MAC address, and so their hash code.
        return Long.hashCode(mMacAddressLong);
    }

    /**
     * An explicit three-way comparison instead of subtracting the longs, which could overflow. It
     * orders by MAC address and gives 0 exactly when equals is true.
     */
    @Override
    public int compareTo(@NonNull PbBleDevice other) {
        int result;
        if (this.mMacAddressLong < other.mMacAddressLong) {
            result = -1;
        } else if (this.mMacAddressLong == other.mMacAddressLong) {
            result = 0;
        } else {
            result = 1;
        }
        return result;
    }

    public Context getApplicationContext() {
        return this.mCallbacks.getApplicationContext();
    }

    public long getMacAddressLong() {
        return this.mMacAddressLong;
    }

    public String getMacAddressString() {
        return this.mMacAddressString;
    }

    public String getMacAddressStringPretty() {
        return this.mMacAddressStringPretty;
    }

    /**
     * Null-safe for logging: a null device gives the text "null" rather than an exception.
     */
    public static String getMacAddressPretty(PbBleDevice device, boolean quoted) {
        String result;
        if (device == null) {
            result = "null";
        } else if (quoted) {
            result = PbStringUtils.quote(device.mMacAddressStringPretty);
        } else {
            result = device.mMacAddressStringPretty;
        }
        return result;
    }

    /**
     * When false, addActiveListener, removeActiveListener, connect and delayedConnectStart all do
     * nothing.
     */
    public abstract boolean isConnectable();
    public abstract boolean showConnectionState();

    /**
     * The cast is required. Without it the call would resolve to this more specific overload and
     * recurse without end.
     */
    public void addListener(IPbBleDeviceListener listener) {
        addListener((PbBleDeviceFeatures.IFeatureSignalLevelRssiListener) listener);
    }

    public void removeListener(IPbBleDeviceListener listener) {
        removeListener((PbBleDeviceFeatures.IFeatureSignalLevelRssiListener) listener);
    }

    @Override
    public void addListener(PbBleDeviceFeatures.IFeatureSignalLevelRssiListener listener) {
        this.featureSignalLevelRssi.addListener(listener);
    }

    @Override
    public void removeListener(PbBleDeviceFeatures.IFeatureSignalLevelRssiListener listener) {
        this.featureSignalLevelRssi.removeListener(listener);
    }

    /**
     * The base class ignores the flag and reports false.
     */
    public boolean setIsForegrounded(boolean isForegrounded) {
        return false;
    }

    public boolean hasActiveConnectionListeners() {
        synchronized (this.connectionListenersLock) {
            return this.activeListeners.size() > 0;
        }
    }

    /**
     * Returns true only when this call added a new listener that is now the sole active one. A
     * duplicate or non-connectable add returns false. A listener moving from passive to active is
     * also removed from the passive set. The connect is posted with a zero delay, so it runs later
     * on the handler's looper instead of inside this lock.
     */
    public boolean addActiveListener(PbBleDeviceConnectionCallbacks listener) {
        if (!isConnectable()) {
            return false;
        }
        boolean needsToConnect = false;
        synchronized (this.connectionListenersLock) {
            if (this.activeListeners.add(listener)) {
                needsToConnect = this.activeListeners.size() == 1;
                // Re-entering connectionListenersLock is allowed because Java monitors are
                // reentrant.
                removePassiveListener(listener);
                if (needsToConnect) {
                    PbLog.i(TAG, mMacAddressStringPretty + " addActiveListener: first listener added; connecting in " + 0 + "ms");
                    delayedConnectStart(0);
                }
            }
        }
        return needsToConnect;
    }

    /**
     * Moves the listener into the passive set. If it was the last active listener,
     * removeActiveListener schedules the two-minute disconnect.
     */
    public void addPassiveListener(PbBleDeviceConnectionCallbacks listener) {
        synchronized (this.connectionListenersLock) {
            this.passiveListeners.add(listener);
            removeActiveListener(listener);
        }
    }

    /**
     * Returns true only when this call emptied the active set. Adding an active listener within
     * the 120000 ms window runs delayedConnectStart, which first cancels the pending disconnect.
     */
    public boolean removeActiveListener(PbBleDeviceConnectionCallbacks listener) {
        if (!isConnectable()) {
            return false;
        }
        boolean needsToDisconnect = false;
        synchronized (this.connectionListenersLock) {
            if (this.activeListeners.remove(listener)) {
                needsToDisconnect = this.activeListeners.size() == 0;
            }
            if (needsToDisconnect) {
                PbLog.i(TAG, mMacAddressStringPretty + " removeActiveListener: last listener removed; disconnecting in " + DELAYED_DISCONNECT_MILLIS + "ms");
                delayedDisconnectStart(DELAYED_DISCONNECT_MILLIS);
            }
        }
        return needsToDisconnect;
    }

    public void removePassiveListener(PbBleDeviceConnectionCallbacks listener) {
        synchronized (this.connectionListenersLock) {
            this.passiveListeners.remove(listener);
        }
    }

    /**
     * Default for messages on mHandler; returning false means not handled.
     */
    protected boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * Filters the caller's set in place. Each trigger is applied to this device and kept only if
     * it reports a change, or if it is an RSSI trigger and the flag is true. The result is true if
     * any kept trigger is immediate. Example: with the flag false, an unchanged RSSI trigger is
     * removed and a changed immediate trigger is kept, so the call returns true.
     */
    public boolean update(@NonNull Set<PbBleDeviceTriggers.Trigger<?>> triggers, boolean includeSignalLevelTriggersIfBelowThreshold) {
        boolean immediateTriggerPending = false;
        synchronized (triggerLock) {
            final Iterator<PbBleDeviceTriggers.Trigger<?>> it = triggers.iterator();
            while (it.hasNext()) {
                final PbBleDeviceTriggers.Trigger<?> trigger = it.next();
                // The trigger is applied before its changed flag is read.
                update(trigger);

                boolean foundValidTrigger = false;
                if (trigger.getIsChanged()) {
                    // We found a trigger which has signaled for a change
                    foundValidTrigger = true;
                } else if (includeSignalLevelTriggersIfBelowThreshold && trigger instanceof PbBleDeviceTriggers.TriggerSignalLevelRssi) {
                    // Signal level triggers are kept when requested, even if unchanged
                    foundValidTrigger = true;
                }

                if (!foundValidTrigger) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the set.
                    it.remove();
                } else if (trigger.isImmediate()) {
                    immediateTriggerPending = true;
                }
            }
        }
        return immediateTriggerPending;
    }

    /**
     * Handles only RSSI triggers here and returns true when it took one; other trigger types
     * return false.
     */
    protected boolean update(PbBleDeviceTriggers.Trigger<?> trigger) {
        if (trigger instanceof PbBleDeviceTriggers.TriggerSignalLevelRssi) {
            final PbBleDeviceTriggers.TriggerSignalLevelRssi readSignalLevelRssiTrigger = (PbBleDeviceTriggers.TriggerSignalLevelRssi) trigger;
            this.featureSignalLevelRssi.setSignalLevelRssi(readSignalLevelRssiTrigger);
            return true;
        }
        return false;
    }

    /**
     * The state hooks call reset(false), which does nothing in this class; only a forced reset
     * clears the RSSI feature.
     */
    public void reset(boolean forced) {
        if (forced) {
            this.featureSignalLevelRssi.reset();
        }
    }

    /**
     * Uses the smoothed RSSI, not the realtime one.
     */
    public boolean isNearby() {
        return isNearby(getSignalLevelRssiSmoothed());
    }

    public boolean isClicked() {
        return isShortClicked() || isLongClicked();
    }

    /**
     * A device supports clicks only by implementing the click feature interface; otherwise this
     * and isLongClicked report false.
     */
    public boolean isShortClicked() {
        boolean isShortClicked = false;
        if (this instanceof PbBleDeviceFeatures.IFeatureShortClick) {
            isShortClicked = ((PbBleDeviceFeatures.IFeatureShortClick) this).getIsShortClicked();
        }
        return isShortClicked;
    }

    public boolean isLongClicked() {
        boolean isLongClicked = false;
        if (this instanceof PbBleDeviceFeatures.IFeatureLongClick) {
            isLongClicked = ((PbBleDeviceFeatures.IFeatureLongClick) this).getIsLongClicked();
        }
        return isLongClicked;
    }

    @Override
    public int getSignalLevelRssiRealtime() {
        return this.featureSignalLevelRssi.getSignalLevelRssiRealtime();
    }

    @Override
    public int getSignalLevelRssiSmoothed() {
        return this.featureSignalLevelRssi.getSignalLevelRssiSmoothed();
    }

    /**
     * Removes the pending 60-second tick; the state hooks call it before starting or ending a
     * connection.
     */
    private void stopConnectedDurationTimer() {
        mHandler.removeCallbacks(this.connectedDurationRunnable);
    }

    public int getModelNumber() {
        return modelNumber;
    }

    public PbBleDeviceConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Returns false when the state is unchanged or the before hook vetoes; otherwise the after
     * hook's result. The state is assigned before the after hook runs, so a disconnect() from
     * inside it sees the new state. Example: a failed GATT connect leaves the state at Connecting;
     * disconnect() then moves it to Disconnecting and the original call returns false.
     */
    private boolean setConnectionState(PbBleDeviceConnectionState newConnectionState) {
        PbLog.v(TAG, mMacAddressStringPretty + " setConnectionState(newState=" + newConnectionState + ")");
        boolean result = true;
        final PbBleDeviceConnectionState oldConnectionState = this.connectionState;
        if (oldConnectionState == newConnectionState) {
            PbLog.v(TAG, mMacAddressStringPretty + " setConnectionState: oldState == newState && !force); ignoring");
            result = false;
        } else if (!onBeforeDeviceConnectionStateChanged(newConnectionState)) {
            PbLog.v(TAG, mMacAddressStringPretty + " setConnectionState: newState aborted by onBeforeDeviceConnectionStateChanged; ignoring");
            result = false;
        } else {
            PbLog.v(TAG, mMacAddressStringPretty + " setConnectionState: " + oldConnectionState + " -> " + newConnectionState);
            this.connectionState = newConnectionState;

            // Listeners run while this lock is held and the sets are being iterated, so a callback
            // must not add or remove connection listeners.
            synchronized (this.connectionListenersLock) {
                // Notify all Active listeners of our state change
                for (final PbBleDeviceConnectionCallbacks listener : this.activeListeners) {
                    listener.onDeviceConnectionStateChanged(this, newConnectionState);
                }

                // Notify all Passive listeners of our state change
                for (final PbBleDeviceConnectionCallbacks listener : this.passiveListeners) {
                    listener.onDeviceConnectionStateChanged(this, newConnectionState);
                }
            }

            result = onAfterDeviceConnectionStateChanged(newConnectionState);
        }
        return result;
    }

    /**
     * This is the SINGLE place to stop timers, clear out state
     * and what-not as we enter some new state.
     * <p/>
     * Do NOT create callbacks like onStateConnected() and do the
     * timer- or state-related work individually from any other
     * method -- that's an invitation to concurrency errors.
     * <p/>
     * Instead, put ALL code which changes state -- in particular
     * if it affects timers, queued signaling, etc -- HERE.
     * <p/>
     * Return FALSE to prevent the state change from occurring,
     * or return TRUE to allow the state change.
     */
    protected boolean onBeforeDeviceConnectionStateChanged(@NonNull PbBleDeviceConnectionState newConnectionState) {
        // Connecting cancels the duration timer and any pending disconnect, and clears
        // connectedTimeMillis. It vetoes the change when the adapter is off. The GATT listener is
        // registered here, before the after hook calls connect, so the connect callbacks can reach
        // this device.
        boolean result = true;
        switch (newConnectionState) {
            case Connecting:
                stopConnectedDurationTimer();
                delayedDisconnectStop();
                // ...keep reads running during Connecting / pre-Connected process

                this.connectedTimeMillis = -1;

                this.reset(false);

                if (!this.mGattHandler.isBluetoothAdapterEnabled("onBeforeDeviceConnectionStateChanged")) {
                    result = false;
                } else {
                    this.mGattHandler.addListener(this.gattHandlerListener);
                }
                break;
            // Starts the 60-second connected-duration tick from a fresh timestamp.
            case Connected:
                connectedTimeMillis = System.currentTimeMillis();
                stopConnectedDurationTimer();
                final int connectedTimerInterval = 60 * 1000;
                mHandler.postDelayed(this.connectedDurationRunnable, connectedTimerInterval);
                break;
            // A full connection clears the reconnect delay and starts RSSI polling at once.
            case ServicesDiscovered:
                this.connectDelayMillis = 0;
                readRssiTimerStart(0);
                break;
            // The GATT listener stays registered here, so the disconnect callback can still arrive
            // and move the state to Disconnected.
            case Disconnecting:
                stopConnectedDurationTimer();
                delayedDisconnectStop();
                stopReadRssiTimer();

                this.reset(false);
                break;
            // The only place the GATT listener is removed, after every timer is stopped.
            case Disconnected:
                stopConnectedDurationTimer();
                delayedDisconnectStop();
                stopReadRssiTimer();

                this.mGattHandler.removeListener(this.gattHandlerListener);

                this.connectedTimeMillis = -1;

                this.reset(false);
                break;
        }
        return result;
    }

    /**
     * Use for final housekeeping once you KNOW that the
     * change has been accepted (e.g. notifying listeners,
     * rebroadcasts and the like.)
     */
    protected boolean onAfterDeviceConnectionStateChanged(PbBleDeviceConnectionState newConnectionState) {
        // Connected and ServicesDiscovered need no follow-up and return true.
        boolean result = true;
        switch (newConnectionState) {
            case Connecting:
                PbLog.d(TAG, mMacAddressStringPretty + " onAfterDeviceConnectionStateChanged: readRssiTimerStart(0)");
                result = this.mGattHandler.connect();
                if (!result) {
                    // Failed to connect :(
                    disconnect();
                }
                break;
            case Disconnecting:
                PbLog.d(TAG, mMacAddressStringPretty + " onAfterDeviceConnectionStateChanged: mGattManager.disconnect()");
                this.mGattHandler.disconnect();
                break;
            case Disconnected:
                synchronized (this.connectionListenersLock) {
                    final int numActiveListeners = this.activeListeners.size();
                    if (numActiveListeners > 0) {
                        // Growing reconnect delay: starting from 0, successive reconnects wait
                        // 500, 1000, 1500 ms and so on, reaching the 15000 ms cap on the thirtieth
                        // try.
                        long increaseIntervalMillis = 500;
                        long maxIntervalMillis = 15000;
                        long newDelayMillis = Math.min(this.connectDelayMillis + increaseIntervalMillis, maxIntervalMillis);
                        PbLog.d(TAG, mMacAddressStringPretty + " onAfterDeviceConnectionStateChanged: numActiveListeners(" + numActiveListeners + ") > 0; reconnecting in " + newDelayMillis + "ms");
                        delayedConnectStart(newDelayMillis);
                    } else {
                        PbLog.w(TAG, mMacAddressStringPretty + " onAfterDeviceConnectionStateChanged: numActiveListeners == 0; not reconnecting");
                    }
                }
                break;
        }
        return result;
    }

    /**
     * True for Connecting, Connected and ServicesDiscovered.
     */
    public boolean getIsConnectingOrConnected() {
        return this.connectionState != PbBleDeviceConnectionState.Disconnecting && this.connectionState != PbBleDeviceConnectionState.Disconnected;
    }

    public boolean getAreServicesDiscovered() {
        return this.connectionState == PbBleDeviceConnectionState.ServicesDiscovered;
    }

    protected void delayedConnectStop() {
        PbLog.v(TAG, mMacAddressStringPretty + " +delayedConnectStop()");
        mHandler.removeCallbacks(this.delayedConnectRunnable);
        PbLog.v(TAG, mMacAddressStringPretty + " -delayedConnectStop()");
    }

    /**
     * Cancels both pending runnables so at most one scheduled action remains. The delay is
     * recorded only when a connect is actually posted, and the next Disconnected step adds to it.
     */
    protected void delayedConnectStart(long delayMillis) {
        PbLog.v(TAG, mMacAddressStringPretty + " +delayedConnectStart(delayMillis=" + delayMillis + ")");
        delayedDisconnectStop();
        delayedConnectStop();

        if (isConnectable() && !getIsConnectingOrConnected()) {
            this.connectDelayMillis = delayMillis;
            mHandler.postDelayed(this.delayedConnectRunnable, delayMillis);
        }
        PbLog.v(TAG, mMacAddressStringPretty + " -delayedConnectStart(delayMillis=" + delayMillis + ")");
    }

    public boolean connect() {
        return connect(null);
    }

    /**
     * Returns true at once if already connecting or connected; in that case the callback is
     * neither stored nor run. Otherwise it replaces any earlier pending callback and returns false
     * if the adapter is off or the GATT connect fails.
     */
    public boolean connect(Runnable callback) {
        try {
            PbLog.v(TAG, mMacAddressStringPretty + " +connect(" + callback + ")");
            delayedDisconnectStop();
            delayedConnectStop();

            if (!isConnectable()) {
                PbLog.v(TAG, mMacAddressStringPretty + " connect: isConnectable() == false; ignoring");
            } else if (getIsConnectingOrConnected()) {
                return true;
            } else {
                // Wait for onServicesDiscovered to execute connect callback (if any)
                this.pendingConnectCallback = callback;
                if (mCallbacks.isDebugSpeakEnabled()) {
                    PbLog.s(null, "connect");
                }

                // The finally block still logs the exit when returning from here.
                return setConnectionState(PbBleDeviceConnectionState.Connecting);
            }
        } finally {
            PbLog.v(TAG, mMacAddressStringPretty + " -connect(" + callback + ")");
        }
        return false;
    }

    protected void delayedDisconnectStop() {
        PbLog.v(TAG, mMacAddressStringPretty + " +delayedDisconnectStop()");
        mHandler.removeCallbacks(this.delayedDisconnectRunnable);
        PbLog.v(TAG, mMacAddressStringPretty + " -delayedDisconnectStop()");
    }

    /**
     * Also cancels a pending connect, so a disconnect scheduled after a connect request wins.
     */
    protected void delayedDisconnectStart(long delayMillis) {
        PbLog.v(TAG, mMacAddressStringPretty + " +delayedDisconnectStart(delayMillis=" + delayMillis + ")");
        delayedDisconnectStop();
        delayedConnectStop();
        mHandler.postDelayed(this.delayedDisconnectRunnable, delayMillis);
        PbLog.v(TAG, mMacAddressStringPretty + " -delayedDisconnectStart(delayMillis=" + delayMillis + ")");
    }

    /**
     * Active listeners are kept, so once the Disconnected callback arrives a reconnect is
     * scheduled if any remain. A call while Disconnecting jumps straight to Disconnected; a call
     * while Disconnected does nothing.
     */
    public void disconnect() {
        PbLog.v(TAG, mMacAddressStringPretty + " +disconnect()");
        delayedDisconnectStop();
        delayedConnectStop();
        if (mCallbacks.isDebugSpeakEnabled()) {
            PbLog.s(null, "disconnect");
        }

        if (this.getIsConnectingOrConnected()) {
            setConnectionState(PbBleDeviceConnectionState.Disconnecting);
        } else {
            setConnectionState(PbBleDeviceConnectionState.Disconnected);
        }
        PbLog.v(TAG, mMacAddressStringPretty + " -disconnect()");
    }


    // ------------------------------------------------------------------------
    // GattHandler.GattHandlerListener implementation
    // ------------------------------------------------------------------------
    protected boolean onOperationTimeout(GattHandler gatt, GattHandler.GattHandlerListener.GattOperation operation, long timeoutMillis, long elapsedMillis) {
        PbLog.w(TAG, mMacAddressStringPretty + " +onOperationTimeout(..., operation=" + operation + ", timeoutMillis=" + timeoutMillis + ", elapsedMillis=" + elapsedMillis + ")");
        disconnect();
        PbLog.w(TAG, mMacAddressStringPretty + " -onOperationTimeout(..., operation=" + operation + ", timeoutMillis=" + timeoutMillis + ", elapsedMillis=" + elapsedMillis + ")");
        return false;
    }

    /**
     * The state becomes Disconnected whatever the status; the status only chooses between an info
     * log (GATT_SUCCESS) and a warning.
     */
    protected void onDisconnected(GattHandler gatt, int status, long elapsedMillis) {
        PbLog.i(TAG, mMacAddressStringPretty + " onDisconnected(deviceAddress=" + mMacAddressStringPretty + ", status=" + status + ", elapsedMs=" + elapsedMillis + ")");
        if (mCallbacks.isDebugSpeakEnabled()) {
            PbLog.s(null, PbBluetoothUtils.getShortDeviceAddressString(mMacAddressString) + " disconnected after " + PbStringUtils.getTimeDurationString(getApplicationContext(), elapsedMillis, TimeUnit.MILLISECONDS));
        }

        String logMessage;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            logMessage = mMacAddressStringPretty + " disconnected after " + elapsedMillis + "ms";
            PbLog.i(TAG, logMessage);
        } else {
            logMessage = mMacAddressStringPretty + " disconnected with status=" + status;
            PbLog.w(TAG, logMessage);
        }
        setConnectionState(PbBleDeviceConnectionState.Disconnected);
    }

    /**
     * Usually already Connecting from connect(), in which case the equality check in
     * setConnectionState makes this a no-op.
     */
    protected void onConnecting(GattHandler gatt) {
        PbLog.i(TAG, mMacAddressStringPretty + " onConnecting(...)");
        if (mCallbacks.isDebugSpeakEnabled()) {
            PbLog.s(null, PbBluetoothUtils.getShortDeviceAddressString(mMacAddressString) + " connecting");
        }
        setConnectionState(PbBleDeviceConnectionState.Connecting);
    }

    /**
     * The timestamp is set here and again by the Connected before hook.
     */
    protected void onConnected(GattHandler gatt, long elapsedMillis) {
        PbLog.i(TAG, mMacAddressStringPretty + " onConnected(..., elapsedMs=" + elapsedMillis + ")");
        if (mCallbacks.isDebugSpeakEnabled()) {
            PbLog.s(null, PbBluetoothUtils.getShortDeviceAddressString(mMacAddressString) + " connected: took " + PbStringUtils.getTimeDurationString(getApplicationContext(), elapsedMillis, TimeUnit.MILLISECONDS));
        }
        connectedTimeMillis = System.currentTimeMillis();
        setConnectionState(PbBleDeviceConnectionState.Connected);
    }

    /**
     * A failed discovery leaves the state at Connected and runs no callback. The state is set
     * before services are walked, so subclass hooks see ServicesDiscovered.
     */
    protected void onServicesDiscovered(GattHandler gatt, List<BluetoothGattService> discoveredServices, boolean success, long elapsedMillis) {
        if (!success) {
            PbLog.w(TAG, mMacAddressStringPretty + " onServicesDiscovered: success == false; ignoring");
            return;
        }
        try {
            PbLog.v(TAG, mMacAddressStringPretty + " +onServicesDiscovered(..., services, elapsedMs=" + elapsedMillis + ")");
            if (mCallbacks.isDebugSpeakEnabled()) {
                PbLog.s(null, PbBluetoothUtils.getShortDeviceAddressString(mMacAddressString) + " services discovered: took " + PbStringUtils.getTimeDurationString(getApplicationContext(), elapsedMillis, TimeUnit.MILLISECONDS));
            }
            setConnectionState(PbBleDeviceConnectionState.ServicesDiscovered);

            for (final BluetoothGattService service : discoveredServices) {
                onServiceDiscovered(service);
            }

            // Execute any pending callback from the connect call
            final Runnable callback = this.pendingConnectCallback;
            // The field is cleared before run(), so the callback runs once even if it throws or
            // calls connect again.
            if (callback != null) {
                this.pendingConnectCallback = null;
                callback.run();
            }
        } finally {
            PbLog.v(TAG, mMacAddressStringPretty + " -onServicesDiscovered(..., services, elapsedMs=" + elapsedMillis + ")");
        }
    }

    /**
     * Visits every characteristic of the service, in the order the platform lists them.
     */
    protected void onServiceDiscovered(BluetoothGattService service) {
        PbLog.v(TAG, mMacAddressStringPretty + " onServiceDiscovered(service=" + PbBluetoothUtils.getDescription(service) + ")");

        for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            onCharacteristicDiscovered(characteristic);
        }
    }

    /**
     * Queues a read for each of the five Device Information characteristics and returns true when
     * it did. An override can call super first and skip characteristics it has already handled.
     */
    protected boolean onCharacteristicDiscovered(BluetoothGattCharacteristic characteristic) {
        PbLog.v(TAG, mMacAddressStringPretty + " onCharacteristicDiscovered(characteristic=" + PbBluetoothUtils.getDescription(characteristic) + ")");
        BluetoothGattService service = characteristic.getService();
        if (PbGattUuids.DEVICE_INFORMATION_SERVICE.equals(service)) {
            if (PbGattUuids.MANUFACTURER_NAME.equals(characteristic)
                    || PbGattUuids.SERIAL_NUMBER.equals(characteristic)
                    || PbGattUuids.HARDWARE_REVISION.equals(characteristic)
                    || PbGattUuids.FIRMWARE_REVISION.equals(characteristic)
                    || PbGattUuids.SOFTWARE_REVISION.equals(characteristic)) {
                this.mGattHandler.characteristicRead(service.getUuid(), characteristic.getUuid());
                return true;
            }
        }
        return false;
    }

    /**
     * The five Device Information values are decoded as strings from offset 0 and only logged;
     * returning true marks them as handled.
     */
    protected boolean onCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        BluetoothGattService service = characteristic.getService();
        if (PbGattUuids.DEVICE_INFORMATION_SERVICE.equals(service)) {
            if (PbGattUuids.MANUFACTURER_NAME.equals(characteristic)
                    || PbGattUuids.SERIAL_NUMBER.equals(characteristic)
                    || PbGattUuids.HARDWARE_REVISION.equals(characteristic)
                    || PbGattUuids.FIRMWARE_REVISION.equals(characteristic)
                    || PbGattUuids.SOFTWARE_REVISION.equals(characteristic)) {
                final String strValue = characteristic.getStringValue(0);
                final String logValue = PbBluetoothUtils.toString(service, characteristic, strValue);
                PbLog.d(TAG, "onCharacteristicValue: " + logValue);
                return true;
            }
        }
        return false;
    }

    private void stopReadRssiTimer() {
        PbLog.v(TAG, mMacAddressStringPretty + " +readRssiTimerStop()");
        mHandler.removeCallbacks(this.readRssiRunnable);
        PbLog.v(TAG, mMacAddressStringPretty + " -readRssiTimerStop()");
    }

    /**
     * Always cancels a pending read first, so only one read is ever queued; a delay of 0 or less
     * posts it for immediate running.
     */
    protected void readRssiTimerStart(int delayMillis) {
        PbLog.v(TAG, mMacAddressStringPretty + " +readRssiTimerStart(delayMillis=" + delayMillis + ")");
        stopReadRssiTimer();
        if (delayMillis <= 0) {
            mHandler.post(this.readRssiRunnable);
        } else {
            mHandler.postDelayed(this.readRssiRunnable, delayMillis);
        }
        PbLog.v(TAG, mMacAddressStringPretty + " -readRssiTimerStart(delayMillis=" + delayMillis + ")");
    }

    /**
     * Nearby means -65 up to, but not including, -1. For example -60 is nearby, while -70, -1, 0
     * and positive values are not.
     */
    public static boolean isNearby(int signalLevel) {
        return (signalLevel >= -65) && (signalLevel < -1);
    }

    /**
     * Lets the RSSI feature interface reach this device.
     */
    @Override
    public @NonNull PbBleDevice getDevice() {
        return this;
    }
}
