package com.bralara.bluetooth;

/**
 * Receives the results of a {@link BleScannerApi}.
 */
public interface ScanResultCallback {
    void onScanResult(PbBleScanResult scanResult);
}
