package com.bralara.bluetooth.devices;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.bralara.bluetooth.PbBleScanRecord;
import com.bralara.common.bluetooth.PbGattUuid;
import com.bralara.common.logging.PbLog;
import com.bralara.common.util.PbStringUtils;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;

/**
 * Base of the advertisement parsers: each subclass turns the advertisements of one model into
 * triggers, or returns null for anything that is not that model's.
 */
public abstract class PbBleDeviceParser
{
    /**
     * The first two bytes of the MAC address of each product line. The Finder, Buzzer and Stone
     * send them as their company identifier, low byte first: 0x0E0E gives 0E:0E, 0x0F0E 0E:0F,
     * 0x100E 0E:10 and 0x0C0E 0E:0C.
     */
    public interface BralaraMacAddressPrefix
    {
        byte[] BRALARA_HONEY_DRAGON_HORNET = { 0x0E, 0x0A };
        byte[] PETHUB_SIGNAL = { 0x0E, 0x0B };
        byte[] BRALARA_STONE = { 0x0E, 0x0C };
        byte[] BRALARA_FINDER = { 0x0E, 0x0E };
        byte[] BRALARA_BUZZER1 = { 0x0E, 0x0F };
        byte[] BRALARA_BUZZER2 = { 0x0E, 0x10 };
    }

    /**
     * What an advertisement must carry to be one of the parser's model. A value left unset is not
     * checked.
     */
    public static class Configuration
    {
        private byte[] macAddressPrefix;
        private String deviceName;
        private PbGattUuid serviceUuid;

        public Configuration setMacAddressPrefix(byte[] macAddressPrefix)
        {
            this.macAddressPrefix = macAddressPrefix;
            return this;
        }

        /** Compared without case. */
        public Configuration setDeviceName(String deviceName)
        {
            this.deviceName = deviceName;
            return this;
        }

        public Configuration setServiceUuid(PbGattUuid serviceUuid)
        {
            this.serviceUuid = serviceUuid;
            return this;
        }
    }

    public interface PbBleDeviceParserCallbacks
    {
        boolean isSupportedDeviceModelNumber(int deviceModelNumber);

        /** @param bluetoothDeviceName the advertised name in lower case, or null. */
        boolean isWhitelisted(String bluetoothDeviceName, String bluetoothMacAddress);

        boolean isInForeground();
    }

    protected final String TAG;
    private final Configuration configuration;
    private int modelNumber = PbBleDeviceModelNumbers.UNKNOWN;

    protected PbBleDeviceParser(@NonNull String logTag, @NonNull Configuration configuration)
    {
        this.TAG = logTag;
        this.configuration = configuration;
    }

    /**
     * @return the manufacturer part of a MAC address, its first two bytes, e.g. "0E:10" for
     * "0E:10:A1:B2:C3:D4".
     */
    public static String getMacAddressManufacturer(@NonNull String macAddress)
    {
        return macAddress.substring(0, 5);
    }

    /**
     * Hands each manufacturer data entry of the record (company identifier, then the bytes after
     * it) with the service UUIDs to {@link #parse(BluetoothDevice, List, short, ByteBuffer,
     * PbBleDeviceParserCallbacks)}, and returns the first result that is not null. A record
     * without manufacturer data is handed over once, with company identifier 0 and no bytes.
     */
    public Set<PbBleDeviceTriggers.Trigger<?>> parse(
            @NonNull BluetoothDevice bluetoothDevice,
            @NonNull PbBleScanRecord scanRecord,
            PbBleDeviceParserCallbacks callbacks)
    {
        final List<ParcelUuid> serviceUUIDs = scanRecord.getServiceUuids();
        final SparseArray<byte[]> manufacturerData = scanRecord.getManufacturerSpecificData();
        if (manufacturerData.size() == 0) {
            return parse(bluetoothDevice, serviceUUIDs, (short) 0, ByteBuffer.allocate(0), callbacks);
        }
        for (int i = 0; i < manufacturerData.size(); i++) {
            final Set<PbBleDeviceTriggers.Trigger<?>> triggers = parse(bluetoothDevice, serviceUUIDs,
                    (short) manufacturerData.keyAt(i), ByteBuffer.wrap(manufacturerData.valueAt(i)), callbacks);
            if (triggers != null) {
                return triggers;
            }
        }
        return null;
    }

    /**
     * Overridden by each model. This base only logs and returns null.
     *
     * @param data the manufacturer data after the company identifier, in big endian order.
     * @return the triggers the advertisement carries, or null if it is not this model's.
     */
    protected Set<PbBleDeviceTriggers.Trigger<?>> parse(
            @NonNull BluetoothDevice bluetoothDevice,
            List<ParcelUuid> serviceUUIDs,
            short companyIdentifierCode,
            @NonNull ByteBuffer data,
            PbBleDeviceParserCallbacks callbacks)
    {
        PbLog.v(TAG, bluetoothDevice.getAddress() + " parse(companyIdentifierCode=0x" + Integer.toHexString(companyIdentifierCode & 0xFFFF) + ", " + data.remaining() + " bytes)");
        return null;
    }

    /** True if the device's MAC address starts with the configured prefix. */
    protected boolean matchesMacAddressPrefix(@NonNull BluetoothDevice bluetoothDevice)
    {
        final byte[] prefix = configuration.macAddressPrefix;
        return prefix == null
                || bluetoothDevice.getAddress().toLowerCase().startsWith(PbStringUtils.bytesToHexString(prefix, prefix.length, true));
    }

    /** True if the device's name is the configured one, compared without case. */
    protected boolean matchesDeviceName(@NonNull BluetoothDevice bluetoothDevice)
    {
        return configuration.deviceName == null || configuration.deviceName.equalsIgnoreCase(bluetoothDevice.getName());
    }

    /** True if the advertised service UUIDs include the configured one. */
    protected boolean matchesServiceUuids(List<ParcelUuid> serviceUUIDs)
    {
        if (configuration.serviceUuid == null) {
            return true;
        }
        for (ParcelUuid serviceUUID : serviceUUIDs) {
            if (configuration.serviceUuid.getUuid().equals(serviceUUID.getUuid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The model number of the devices this parser accepts; for a parser that reads it from the
     * advertisement, that of the last one it read.
     */
    public int getModelNumber()
    {
        return modelNumber;
    }

    protected void setModelNumber(int modelNumber)
    {
        this.modelNumber = modelNumber;
    }
}
