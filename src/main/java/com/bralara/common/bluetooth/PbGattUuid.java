package com.bralara.common.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;

import java.util.UUID;

/**
 * A named GATT service or characteristic UUID.
 * <p>
 * {@link #equals(Object)} is true for a {@link UUID}, a {@link BluetoothGattService} or a
 * {@link BluetoothGattCharacteristic} with the same UUID.
 */
public class PbGattUuid {

    @NonNull
    private final String name;
    @NonNull
    private final UUID uuid;

    public PbGattUuid(@NonNull String name, @NonNull UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    @NonNull
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object o) {
        final UUID other;
        if (o instanceof UUID) {
            other = (UUID) o;
        } else if (o instanceof BluetoothGattService) {
            other = ((BluetoothGattService) o).getUuid();
        } else if (o instanceof BluetoothGattCharacteristic) {
            other = ((BluetoothGattCharacteristic) o).getUuid();
        } else {
            return false;
        }
        return uuid.equals(other);
    }

    @Override
    public String toString() {
        return name + "(" + uuid + ")";
    }
}
