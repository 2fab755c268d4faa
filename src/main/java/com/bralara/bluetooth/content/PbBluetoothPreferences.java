/*
 * Reads the Bluetooth scan settings from a private SharedPreferences file, with a default for each
 * key that holds no value. Each getter reads the file when called, so a value stored under one of
 * these keys in this file replaces its default from the next read on. The getters mirror the
 * settings methods of PbBluetoothManagerCallbacks, so an owner can answer those callbacks from
 * here.
 */
package com.bralara.bluetooth.content;

import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;

import com.bralara.bluetooth.PbBleScanner;

/**
 * The Bluetooth scan settings, kept in SharedPreferences.
 */
public class PbBluetoothPreferences {
    /**
     * The file name and keys identify values already stored on the device; renaming any of them
     * leaves the stored values unread and the defaults in use.
     */
    private static final String PREFERENCES_NAME = "PbBluetoothPreferences";

    private static final String KEY_DEBUG_SCAN_SOUNDS_ENABLED = "KEY_DEBUG_SCAN_SOUNDS_ENABLED";
    private static final String KEY_BLE_SDK_VERSION = "KEY_BLE_SDK_VERSION";
    private static final String KEY_BLE_SCAN_DURATION_MILLIS = "KEY_BLE_SCAN_DURATION_MILLIS";
    private static final String KEY_BLE_SCAN_PAUSE_MILLIS = "KEY_BLE_SCAN_PAUSE_MILLIS";
    private static final String KEY_BLE_SCAN_MODE = "KEY_BLE_SCAN_MODE";
    private static final String KEY_BLE_SCAN_RSSI_MIN = "KEY_BLE_SCAN_RSSI_MIN";

    private static final boolean DEFAULT_DEBUG_SCAN_SOUNDS_ENABLED = false;
    /** The foreground mode MainActivity sets up. */
    private static final int DEFAULT_BLE_SCAN_MODE = ScanSettings.SCAN_MODE_LOW_LATENCY;
    /** The weakest RSSI a scan reports, so nothing is dropped. */
    private static final int DEFAULT_BLE_SCAN_RSSI_MIN = -127;

    private final SharedPreferences preferences;

    public PbBluetoothPreferences(@NonNull Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean getDebugScanSoundsEnabled() {
        return preferences.getBoolean(KEY_DEBUG_SCAN_SOUNDS_ENABLED, DEFAULT_DEBUG_SCAN_SOUNDS_ENABLED);
    }

    /**
     * @return the SDK version whose scanner API is used; the running one unless set
     */
    public int getBleSdkVersion() {
        // Defaulting to SDK_INT picks the scanner API of the running system until a version is
        // stored.
        return preferences.getInt(KEY_BLE_SDK_VERSION, Build.VERSION.SDK_INT);
    }

    public int getBleScanDurationMillis() {
        // The duration and pause defaults are taken from PbBleScanner, so the scanner and these
        // preferences share one value for each.
        return preferences.getInt(KEY_BLE_SCAN_DURATION_MILLIS, PbBleScanner.DEFAULT_SCAN_DURATION_MILLIS);
    }

    public int getBleScanPauseMillis() {
        return preferences.getInt(KEY_BLE_SCAN_PAUSE_MILLIS, PbBleScanner.DEFAULT_SCAN_PAUSE_MILLIS);
    }

    public int getBleScanMode() {
        // The default is SCAN_MODE_LOW_LATENCY, as set above, until a mode is stored.
        return preferences.getInt(KEY_BLE_SCAN_MODE, DEFAULT_BLE_SCAN_MODE);
    }

    public int getBleScanRssiMin() {
        return preferences.getInt(KEY_BLE_SCAN_RSSI_MIN, DEFAULT_BLE_SCAN_RSSI_MIN);
    }
}
