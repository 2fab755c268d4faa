package com.bralara.bluetooth;

/**
 * One of the platform's Bluetooth LE scanning APIs.
 */
public interface BleScannerApi {
    /**
     * Starts scanning; results go to the scanner's {@link ScanResultCallback}.
     *
     * @return whether scanning started
     */
    boolean start();

    /**
     * Stops scanning; does nothing if not scanning.
     */
    void stop();
}
