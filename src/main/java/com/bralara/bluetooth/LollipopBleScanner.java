/*
 * Runs a Bluetooth LE scan through the platform BluetoothLeScanner, with the scan mode given at
 * construction and no filters. Each result's raw advertising bytes are parsed by PbBleScanRecord,
 * wrapped in a PbBleScanResult with the device and RSSI, and passed to the ScanResultCallback. The
 * scanner field doubles as the running flag: start sets it and stop clears it, so repeated start
 * or stop calls do nothing extra.
 */
package com.bralara.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.support.annotation.NonNull;

import com.bralara.common.logging.PbLog;

/**
 * Scans through the BluetoothLeScanner (API 21+) at the given scan mode.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopBleScanner implements BleScannerApi {
    private static final String TAG = PbLog.TAG(LollipopBleScanner.class);

    private final BluetoothAdapter bluetoothAdapter;
    @NonNull private final ScanSettings scanSettings;
    @NonNull private final ScanResultCallback scanResultCallback;
    /**
     * Non-null exactly while a scan started here is running. stop must use this same scanner with
     * the same scanCallback.
     */
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A result without a scan record is passed on with a null record rather than dropped.
            PbBleScanRecord scanRecord = result.getScanRecord() != null ? PbBleScanRecord.parseFromBytes(result.getScanRecord().getBytes()) : null;
            scanResultCallback.onScanResult(new PbBleScanResult(result.getDevice(), result.getRssi(), scanRecord));
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Failures are only logged and are not passed to the ScanResultCallback.
            PbLog.w(TAG, "onScanFailed(errorCode=" + errorCode + ")");
        }
    };

    public LollipopBleScanner(BluetoothAdapter bluetoothAdapter, int scanMode, @NonNull ScanResultCallback scanResultCallback) {
        this.bluetoothAdapter = bluetoothAdapter;
        this.scanSettings = new ScanSettings.Builder().setScanMode(scanMode).build();
        this.scanResultCallback = scanResultCallback;
    }

    @Override
    public boolean start() {
        if (scanner != null) {
            return true;
        }
        // getBluetoothLeScanner gives null while Bluetooth is off, and a device without an adapter
        // passes null here; either way start returns false.
        BluetoothLeScanner leScanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (leScanner == null) {
            PbLog.w(TAG, "start: no BluetoothLeScanner (adapter off?)");
            return false;
        }
        // A null filter list reports every advertising device in range.
        leScanner.startScan(null, scanSettings, scanCallback);
        scanner = leScanner;
        return true;
    }

    @Override
    public void stop() {
        if (scanner == null) {
            return;
        }
        try {
            scanner.stopScan(scanCallback);
        } catch (IllegalStateException e) {
            // The adapter is off, which has ended the scan already.
            PbLog.d(TAG, "stop: " + e.getMessage());
        }
        // Cleared even after the exception, so the next start opens a fresh scan.
        scanner = null;
    }
}
