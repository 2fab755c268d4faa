/*
 * Bundles a service UUID, a characteristic UUID and the bytes to write there. The three final
 * fields are set once by the constructor and only read afterwards.
 */
package com.bralara.bluetooth.devices;

import android.support.annotation.NonNull;

import com.bralara.common.bluetooth.PbGattUuid;

/**
 * A value to write to a characteristic of a service.
 */
public class PbGattRequest {
    @NonNull private final PbGattUuid service;
    @NonNull private final PbGattUuid characteristic;
    /**
     * The array is stored and returned as the same reference, so changes made to it after
     * construction show up in getData.
     */
    @NonNull private final byte[] data;

    public PbGattRequest(@NonNull PbGattUuid service, @NonNull PbGattUuid characteristic, @NonNull byte[] data) {
        this.service = service;
        this.characteristic = characteristic;
        this.data = data;
    }

    @NonNull
    public PbGattUuid getService() {
        return service;
    }

    @NonNull
    public PbGattUuid getCharacteristic() {
        return characteristic;
    }

    @NonNull
    public byte[] getData() {
        return data;
    }
}
