/*
 * Wraps the device's Bluetooth adapter and hands out the scan settings that the owner's callbacks
 * supply. The constructor looks the adapter up once through the system BluetoothManager and makes
 * an adapter state listener on the same context; callers use that listener to learn when an enable
 * or disable request takes effect. The scan getters ask the callbacks on each call instead of
 * caching, so a changed setting counts from its next read.
 */
package com.bralara.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.support.annotation.NonNull;

import com.bralara.common.logging.PbLog;

/**
 * The Bluetooth adapter, its on/off state and the scan settings given by the callbacks.
 */
public class PbBluetoothManager {
    private static final String TAG = PbLog.TAG(PbBluetoothManager.class);

    @NonNull private final PbBluetoothManagerCallbacks callbacks;
    /**
     * Null when the system gives no BluetoothManager or no adapter; getBluetoothAdapter passes
     * that null on to callers.
     */
    private final BluetoothAdapter bluetoothAdapter;
    @NonNull private final PbBluetoothAdapterStateListener bluetoothAdapterStateListener;

    public PbBluetoothManager(@NonNull PbBluetoothManagerCallbacks callbacks) {
        this.callbacks = callbacks;
        Context context = callbacks.getApplicationContext();
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // null on a device without Bluetooth
        this.bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        this.bluetoothAdapterStateListener = new PbBluetoothAdapterStateListener(context);
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    @NonNull
    public PbBluetoothAdapterStateListener getBluetoothAdapterStateListener() {
        return bluetoothAdapterStateListener;
    }

    public boolean isBluetoothAdapterEnabled() {
        // Gives false instead of failing when there is no adapter.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Asks the adapter to turn on or off; the change is announced later through the
     * {@link PbBluetoothAdapterStateListener}.
     *
     * @return whether the request was accepted
     */
    @SuppressWarnings("deprecation")
    public boolean bluetoothAdapterEnable(boolean enable) {
        if (bluetoothAdapter == null) {
            PbLog.w(TAG, "bluetoothAdapterEnable: no Bluetooth adapter");
            return false;
        }
        // Already in the wanted state: reports success without asking the adapter for anything.
        if (bluetoothAdapter.isEnabled() == enable) {
            return true;
        }
        // The result says only whether the request was accepted; for example enabling an adapter
        // that is off can return true here while STATE_ON arrives later through the state
        // listener.
        boolean result = enable ? bluetoothAdapter.enable() : bluetoothAdapter.disable();
        PbLog.i(TAG, "bluetoothAdapterEnable(" + enable + ") == " + result);
        return result;
    }

    /**
     * This and the getters below forward to the callbacks on every call.
     */
    public int getBleSdkVersion() {
        return callbacks.getBleSdkVersion();
    }

    public int getBleScanDurationMillis() {
        return callbacks.getBleScanDurationMillis();
    }

    public int getBleScanPauseMillis() {
        return callbacks.getBleScanPauseMillis();
    }

    public int getBleScanMode() {
        return callbacks.getBleScanMode();
    }

    public int getBleScanRssiMin() {
        return callbacks.getBleScanRssiMin();
    }
}
