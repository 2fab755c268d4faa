package com.bralara.bluetooth.devices;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;

import com.bralara.common.logging.PbLog;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Accepts the advertisements of a Honey: its MAC address prefix and name. A Honey reports its
 * state over GATT, so an accepted advertisement carries no triggers; it only makes the device
 * known.
 */
public class PbBleDeviceParserHoney extends PbBleDeviceParser
{
    private static final String logTag = PbLog.TAG(PbBleDeviceParserHoney.class);

    static final String DEVICE_NAME = "honey";

    public PbBleDeviceParserHoney()
    {
        this(logTag, DEVICE_NAME, PbBleDeviceModelNumbers.HONEY_0);
    }

    protected PbBleDeviceParserHoney(String logTag, String deviceName, int modelNumber)
    {
        super(logTag,
              new PbBleDeviceParser.Configuration()
                  .setMacAddressPrefix(BralaraMacAddressPrefix.BRALARA_HONEY_DRAGON_HORNET)
                  .setDeviceName(deviceName));
        setModelNumber(modelNumber);
    }

    @Override
    protected Set<PbBleDeviceTriggers.Trigger<?>> parse(
            @NonNull BluetoothDevice bluetoothDevice,
            List<ParcelUuid> serviceUUIDs,
            short companyIdentifierCode,
            @NonNull ByteBuffer data,
            PbBleDeviceParserCallbacks callbacks)
    {
        super.parse(bluetoothDevice, serviceUUIDs, companyIdentifierCode, data, callbacks);

        if (!matchesMacAddressPrefix(bluetoothDevice) || !matchesDeviceName(bluetoothDevice)) {
            return null;
        }
        return new LinkedHashSet<>();
    }
}
