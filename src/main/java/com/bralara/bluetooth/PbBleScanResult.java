/*
 * Holds one scan result as a scanner hands it over: the device, its RSSI and the parsed
 * advertisement, all fixed when it is built and read through plain getters.
 */
package com.bralara.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.Nullable;

/**
 * One scan result as a {@link BleScannerApi} reports it.
 */
public class PbBleScanResult {
    @Nullable private final BluetoothDevice device;
    private final int rssi;
    /**
     * Null when the scanner got no record bytes, since PbBleScanRecord.parseFromBytes returns null
     * for null input.
     */
    @Nullable private final PbBleScanRecord scanRecord;

    public PbBleScanResult(@Nullable BluetoothDevice device, int rssi, @Nullable PbBleScanRecord scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    @Nullable
    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    @Nullable
    public PbBleScanRecord getScanRecord() {
        return scanRecord;
    }
}
