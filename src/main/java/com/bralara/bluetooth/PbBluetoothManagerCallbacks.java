package com.bralara.bluetooth;

import android.content.Context;

/**
 * What a {@link PbBluetoothManager} asks of its owner: a Context and the scan settings.
 */
public interface PbBluetoothManagerCallbacks {
    Context getApplicationContext();

    boolean getDebugScanSoundsEnabled();

    /**
     * The SDK version whose scanner API {@link PbBleScanner} uses.
     */
    int getBleSdkVersion();

    int getBleScanDurationMillis();

    int getBleScanPauseMillis();

    /**
     * One of the ScanSettings.SCAN_MODE_* values.
     */
    int getBleScanMode();

    /**
     * Scan results weaker than this are ignored.
     */
    int getBleScanRssiMin();
}
