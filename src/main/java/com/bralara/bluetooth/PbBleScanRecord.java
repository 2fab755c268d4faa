package com.bralara.bluetooth;

import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The fields of a raw Bluetooth LE advertisement (and scan response) that the parsers use: the
 * local name, the service UUIDs and the manufacturer specific data.
 */
public class PbBleScanRecord {
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /** 16- and 32-bit UUIDs go in the top 32 bits of the Bluetooth base UUID. */
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;
    private static final long BASE_UUID_MSB_LOW = 0x00001000L;

    @Nullable private final String deviceName;
    @NonNull private final List<ParcelUuid> serviceUuids;
    @NonNull private final SparseArray<byte[]> manufacturerSpecificData;

    private PbBleScanRecord(@Nullable String deviceName, @NonNull List<ParcelUuid> serviceUuids,
                            @NonNull SparseArray<byte[]> manufacturerSpecificData) {
        this.deviceName = deviceName;
        this.serviceUuids = serviceUuids;
        this.manufacturerSpecificData = manufacturerSpecificData;
    }

    /**
     * Parses the length-type-value structures of an advertisement. Parsing ends at a zero length
     * (the padding after the last structure) or at a structure running past the end, keeping what
     * was read before it.
     *
     * @return the record, or null for null bytes
     */
    @Nullable
    public static PbBleScanRecord parseFromBytes(@Nullable byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        String deviceName = null;
        List<ParcelUuid> serviceUuids = new ArrayList<ParcelUuid>();
        SparseArray<byte[]> manufacturerData = new SparseArray<byte[]>();

        int pos = 0;
        while (pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            if (length == 0 || pos + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xFF;
            int start = pos + 2;
            int end = pos + 1 + length;
            switch (type) {
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                    addServiceUuids(scanRecord, start, end, 2, serviceUuids);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                    addServiceUuids(scanRecord, start, end, 4, serviceUuids);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                    addServiceUuids(scanRecord, start, end, 16, serviceUuids);
                    break;
                case DATA_TYPE_LOCAL_NAME_SHORT:
                case DATA_TYPE_LOCAL_NAME_COMPLETE:
                    deviceName = new String(scanRecord, start, end - start, StandardCharsets.UTF_8);
                    break;
                case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                    if (end - start >= 2) {
                        // The company identifier is little endian.
                        int companyId = ((scanRecord[start + 1] & 0xFF) << 8) | (scanRecord[start] & 0xFF);
                        manufacturerData.put(companyId, Arrays.copyOfRange(scanRecord, start + 2, end));
                    }
                    break;
                default:
                    break;
            }
            pos = end;
        }
        return new PbBleScanRecord(deviceName, serviceUuids, manufacturerData);
    }

    /** Reads little-endian UUIDs of uuidLength bytes from [start, end). */
    private static void addServiceUuids(byte[] data, int start, int end, int uuidLength, List<ParcelUuid> out) {
        for (int pos = start; pos + uuidLength <= end; pos += uuidLength) {
            UUID uuid;
            if (uuidLength == 16) {
                long lsb = 0;
                long msb = 0;
                for (int i = 0; i < 8; i++) {
                    lsb |= (data[pos + i] & 0xFFL) << (8 * i);
                    msb |= (data[pos + 8 + i] & 0xFFL) << (8 * i);
                }
                uuid = new UUID(msb, lsb);
            } else {
                long value = 0;
                for (int i = 0; i < uuidLength; i++) {
                    value |= (data[pos + i] & 0xFFL) << (8 * i);
                }
                uuid = new UUID((value << 32) | BASE_UUID_MSB_LOW, BASE_UUID_LSB);
            }
            out.add(new ParcelUuid(uuid));
        }
    }

    /**
     * @return the complete or shortened local name, or null if the advertisement has none
     */
    @Nullable
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * @return the advertised service UUIDs (16-, 32- and 128-bit ones as full UUIDs); empty if none
     */
    @NonNull
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    /**
     * @return the manufacturer specific data by company identifier, each without its two
     * identifier bytes; empty if none
     */
    @NonNull
    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }
}
