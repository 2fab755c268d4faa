/*
 * Runs a Bluetooth LE scan through the pre-Lollipop adapter API, wrapping each raw result in a
 * PbBleScanResult with its advertisement parsed and passing it to the ScanResultCallback. The
 * isScanning flag makes start and stop idempotent: start asks the adapter only when no scan is
 * running, and stop stops only a scan that start began.
 */
package com.bralara.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

import com.bralara.common.logging.PbLog;

/**
 * Scans through BluetoothAdapter.startLeScan (API 18 to 20).
 */
@SuppressWarnings("deprecation")
public class PreLollipopBleScanner implements BleScannerApi {
    private static final String TAG = PbLog.TAG(PreLollipopBleScanner.class);

    private final BluetoothAdapter bluetoothAdapter;
    @NonNull private final ScanResultCallback scanResultCallback;
    private boolean isScanning;

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The record may be null here, since parseFromBytes returns null when the adapter
            // passes no record bytes.
            scanResultCallback.onScanResult(new PbBleScanResult(device, rssi, PbBleScanRecord.parseFromBytes(scanRecord)));
        }
    };

    public PreLollipopBleScanner(BluetoothAdapter bluetoothAdapter, @NonNull ScanResultCallback scanResultCallback) {
        this.bluetoothAdapter = bluetoothAdapter;
        this.scanResultCallback = scanResultCallback;
    }

    @Override
    public boolean start() {
        if (!isScanning) {
            // A null adapter counts as a failed start and leaves isScanning false, so a later stop
            // does not reach the adapter.
            isScanning = bluetoothAdapter != null && bluetoothAdapter.startLeScan(leScanCallback);
            if (!isScanning) {
                PbLog.w(TAG, "start: startLeScan failed");
            }
        }
        return isScanning;
    }

    @Override
    public void stop() {
        if (isScanning) {
            bluetoothAdapter.stopLeScan(leScanCallback);
            isScanning = false;
        }
    }
}
