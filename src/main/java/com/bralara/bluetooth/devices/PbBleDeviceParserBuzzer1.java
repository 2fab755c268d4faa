package com.bralara.bluetooth.devices;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;

import com.bralara.common.logging.PbLog;
import com.bralara.common.util.PbStringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Turns Buzzer1 ("snck") advertisements into triggers: company code 0x0F0E with the same payload
 * as the Buzzer2's. Anything that does not match returns null.
 */
public class PbBleDeviceParserBuzzer1 extends PbBleDeviceParser
{
    private static final String logTag = PbLog.TAG(PbBleDeviceParserBuzzer1.class);

    static final String DEVICE_NAME = "snck";

    public PbBleDeviceParserBuzzer1()
    {
        super(logTag,
              new PbBleDeviceParser.Configuration()
                  .setMacAddressPrefix(BralaraMacAddressPrefix.BRALARA_BUZZER1)
                  .setDeviceName(DEVICE_NAME));
        setModelNumber(PbBleDeviceModelNumbers.BUZZER1);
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
        final String bluetoothDeviceAddress = bluetoothDevice.getAddress();

        if (!matchesMacAddressPrefix(bluetoothDevice) || companyIdentifierCode != 0x0F0E) {
            return null;
        }
        final String advertisementName = bluetoothDevice.getName();
        final String name = advertisementName != null ? advertisementName.toLowerCase() : null;
        if (!matchesDeviceName(bluetoothDevice) && !callbacks.isWhitelisted(name, bluetoothDeviceAddress)) {
            return null;
        }

        final ByteOrder oldOrder = data.order();
        try {
            data.order(ByteOrder.LITTLE_ENDIAN);

            // The company code and the next four bytes are the sender's MAC address: 0x0F0E gives
            // "0E:0F:xx:xx:xx:xx".
            final String macAddress = String.format(
                    Locale.US,
                    "%02X:%02X:%02X:%02X:%02X:%02X",
                    (byte) companyIdentifierCode, (byte) (companyIdentifierCode >> 8), data.get(), data.get(), data.get(), data.get()
            );
            if (!bluetoothDeviceAddress.equals(macAddress)) {
                PbLog.w(logTag, bluetoothDeviceAddress + " parse: #BUZZER1 DATA Unexpected bluetoothDeviceAddress(" + PbStringUtils.quote(bluetoothDeviceAddress) + ") != " +
                                "macAddress(" + PbStringUtils.quote(macAddress) + "); ignoring");
                return null;
            }

            data.get();

            final Set<PbBleDeviceTriggers.Trigger<?>> triggers = new LinkedHashSet<>();
            if (data.remaining() == 0) {
                triggers.add(new PbBleDeviceTriggers.TriggerAdvertisementSpeed(1));
                return triggers;
            }

            // config (bit 2 advertisement speed, bit 3 beeping), 2 skipped, temperature, battery,
            // 2 skipped. A shorter payload throws BufferUnderflowException.
            final byte config = data.get();
            data.get();
            data.get();
            final short temperatureCelsius = data.getShort();
            final short batteryLevelMilliVolts = data.getShort();
            data.get();
            data.get();

            triggers.add(new PbBleDeviceTriggers.TriggerBeepingAndFlashing((config & 0x08) != 0));
            triggers.add(new PbBleDeviceTriggers.TriggerTemperatureCelsius(temperatureCelsius));
            triggers.add(new PbBleDeviceTriggers.TriggerBatteryLevelMilliVolts(batteryLevelMilliVolts));
            triggers.add(new PbBleDeviceTriggers.TriggerAdvertisementSpeed((config & 0x04) >> 2));
            return triggers;
        }
        finally {
            data.order(oldOrder);
        }
    }
}
