package com.bralara.common.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;

import java.util.Locale;
import java.util.UUID;

/**
 * Bluetooth MAC address conversions and GATT descriptions.
 * <p>
 * A MAC address as a {@code long} holds its six bytes, the first in bits 47..40. Its string forms are:
 * <ul>
 * <li>the plain form, {@link #macAddressLongToString(long)}: twelve upper case hex digits, "0E10A1B2C3D4";</li>
 * <li>the pretty form, {@link #macAddressLongToPrettyString(long)}: the colon form Android uses, "0E:10:A1:B2:C3:D4";</li>
 * <li>the short form, {@link #getShortDeviceAddressString(String)}: the last two bytes, "C3:D4".</li>
 * </ul>
 * {@link #macAddressStringToLong(String)} reads the plain and the pretty form.
 */
public final class PbBluetoothUtils {

    private PbBluetoothUtils() {
    }

    /**
     * @param macAddress a MAC address with or without ':' separators, e.g. "0E:10:A1:B2:C3:D4" or "0E10A1B2C3D4".
     *
     * @return the address as a {@code long}.
     *
     * @throws IllegalArgumentException (a {@link NumberFormatException}) if it is not twelve hex digits.
     */
    public static long macAddressStringToLong(@NonNull String macAddress) {
        final String digits = macAddress.replace(":", "");
        if (digits.length() != 12) {
            throw new NumberFormatException("Not a MAC address: \"" + macAddress + "\"");
        }
        return Long.parseLong(digits, 16);
    }

    /**
     * @return the plain form, twelve upper case hex digits, e.g. "0E10A1B2C3D4".
     */
    @NonNull
    public static String macAddressLongToString(long macAddress) {
        return String.format(Locale.US, "%012X", macAddress & 0xFFFFFFFFFFFFL);
    }

    /**
     * @return the pretty form, upper case hex bytes separated by ':', e.g. "0E:10:A1:B2:C3:D4".
     */
    @NonNull
    public static String macAddressLongToPrettyString(long macAddress) {
        final String digits = macAddressLongToString(macAddress);
        final StringBuilder sb = new StringBuilder(17);
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(digits, i, i + 2);
        }
        return sb.toString();
    }

    /**
     * @return the pretty form of a MAC address given in either form.
     */
    @NonNull
    public static String macAddressStringToPrettyString(@NonNull String macAddress) {
        return macAddressLongToPrettyString(macAddressStringToLong(macAddress));
    }

    /**
     * @return the short form of a MAC address given in either form: its last two bytes, e.g. "C3:D4".
     */
    @NonNull
    public static String getShortDeviceAddressString(@NonNull String macAddress) {
        return macAddressStringToPrettyString(macAddress).substring(12);
    }

    /**
     * @return the service's name, if it is one of {@link PbGattUuids}, and its UUID.
     */
    @NonNull
    public static String getDescription(BluetoothGattService service) {
        return service == null ? "null" : getDescription(service.getUuid());
    }

    /**
     * @return the characteristic's name, if it is one of {@link PbGattUuids}, and its UUID.
     */
    @NonNull
    public static String getDescription(BluetoothGattCharacteristic characteristic) {
        return characteristic == null ? "null" : getDescription(characteristic.getUuid());
    }

    /**
     * @return "service.characteristic=\"value\"", each named by {@link #getDescription}.
     */
    @NonNull
    public static String toString(BluetoothGattService service, BluetoothGattCharacteristic characteristic, String value) {
        return getDescription(service) + '.' + getDescription(characteristic) + '=' + (value == null ? "null" : '"' + value + '"');
    }

    private static String getDescription(UUID uuid) {
        final PbGattUuid known = PbGattUuids.find(uuid);
        return known != null ? known.toString() : "Unknown(" + uuid + ")";
    }
}
