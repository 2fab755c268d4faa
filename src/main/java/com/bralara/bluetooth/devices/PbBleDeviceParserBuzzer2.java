/*
 * Turns one manufacturer-specific BLE advertisement into a set of device-state triggers for the
 * Buzzer2 model, or returns null when it does not accept the advertisement. Parse first checks the
 * frame's address prefix, company code, device name or whitelist, and service UUIDs. It then
 * rebuilds a MAC address from the company code plus four payload bytes and requires it to equal
 * the advertising device's address. Only after that does it decode a config byte, temperature and
 * battery voltage, with multi-byte fields read little-endian, and it restores the buffer's
 * original byte order on every exit.
 */
package com.bralara.bluetooth.devices;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;

import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.bluetooth.PbGattUuids;
import com.bralara.common.logging.PbLog;
import com.bralara.common.util.PbStringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PbBleDeviceParserBuzzer2 extends PbBleDeviceParser
{
    private static final String logTag = PbLog.TAG(PbBleDeviceParserBuzzer2.class);

    /** The company code of the advertisements parsed further: 0x100E, or a subclass's. */
    private final int companyCode;

    /**
     * Default parser: fills the shared Configuration with the Buzzer2 prefix, name and service,
     * and passes 0x100E as the company code through the protected constructor.
     */
    public PbBleDeviceParserBuzzer2()
    {
        this(logTag,
              new PbBleDeviceParser.Configuration()
                  .setMacAddressPrefix(BralaraMacAddressPrefix.BRALARA_BUZZER2)
                  .setDeviceName("bcmk")
                  .setServiceUuid(PbGattUuids.BRALARA_BUZZER2_SERVICE), 0x100E);
    }

    /**
     * Lets a subclass reuse the Buzzer2 payload layout with its own tag, matching configuration
     * and company code; the code cannot change after construction.
     */
    protected PbBleDeviceParserBuzzer2(String tag, PbBleDeviceParser.Configuration configuration, int companyCode)
    {
        super(tag, configuration);
        this.companyCode = companyCode;
    }

    @Override
    protected Set<PbBleDeviceTriggers.Trigger<?>> parse(
            @NonNull BluetoothDevice bluetoothDevice,
            List<ParcelUuid> serviceUUIDs,
            short companyIdentifierCode,
            @NonNull ByteBuffer data,
            PbBleDeviceParserCallbacks callbacks)
    {
        //
        // Early out on invalid data.
        //

        super.parse(bluetoothDevice, serviceUUIDs, companyIdentifierCode, data, callbacks);
        final String bluetoothDeviceAddress = bluetoothDevice.getAddress();

        // The prefix check runs before the company code is looked at, so frames from other address
        // ranges are dropped before this method reads the buffer.
        if (!matchesMacAddressPrefix(bluetoothDevice)) {
            return null;
        }

        // Only the parser's company code is parsed further. iBeacon frames are logged and dropped.
        switch (companyIdentifierCode) {
            // iBeacon advertisement
            case 0x004C:
                PbLog.w(logTag, bluetoothDeviceAddress + " parse: #BUZZER2 IBEACON -- UNHANDLED --------");
                return null;

            default:
                if (companyIdentifierCode != companyCode) {
                    return null;
                }
                final String advertisementName = bluetoothDevice.getName();
                // A missing advertised name stays null and is passed to the whitelist check as
                // null; otherwise the lowercased name is used.
                final String name = advertisementName != null ? advertisementName.toLowerCase() : advertisementName;

                // Either a configured name match or a whitelist hit is enough, but the service
                // UUIDs must match in both cases.
                if (!matchesDeviceName(bluetoothDevice) && !callbacks.isWhitelisted(name, bluetoothDeviceAddress)) {
                    return null;
                }
                if (!matchesServiceUuids(serviceUUIDs)) {
                    return null;
                }
                break;
        }

        //
        // Parse data.
        //

        // all subsequent parsing, multi-byte fields must be little endian
        final ByteOrder oldOrder = data.order();

        try {
            // Single-byte get calls do not depend on byte order; this switch matters for the two
            // getShort reads of temperature and battery.
            data.order(ByteOrder.LITTLE_ENDIAN);

            // The MAC address is formed from the company identifier code and the next four bytes
            final String macAddress = String.format(
                    Locale.US,
                    "%02X:%02X:%02X:%02X:%02X:%02X",
                    (byte) companyIdentifierCode, (byte) (companyIdentifierCode >> 8), data.get(), data.get(), data.get(), data.get()
            );

            if (macAddress.equals("00:00:00:00:00:00")) {
                PbLog.w(logTag, bluetoothDeviceAddress + " parse: #BUZZER2 DATA Unexpected macAddress is zero; ignoring");
                return null;
            }

            // The rebuilt string must equal the device address character for character: with
            // company code 0x100E and payload bytes 01 02 03 04 it is "0E:10:01:02:03:04", low
            // byte of the code first.
            if (!bluetoothDeviceAddress.equals(macAddress)) {
                PbLog.w(logTag, bluetoothDeviceAddress + " parse: #BUZZER2 DATA Unexpected bluetoothDeviceAddress(" + PbStringUtils.quote(bluetoothDeviceAddress) + ") != " +
                                "macAddress(" + PbStringUtils.quote(PbBluetoothUtils.macAddressStringToPrettyString(macAddress)) + "); ignoring");
                return null;
            }

            // One byte after the address bytes is consumed and not used.
            data.get();

            // Gather parsed values into a set
            Set<PbBleDeviceTriggers.Trigger<?>> triggers = new LinkedHashSet<>();

            // A payload that ends here only yields the advertisement speed.
            if (data.remaining() == 0) {
                // The speed here is the fixed value 1, not one read from the payload.
                triggers.add(new PbBleDeviceTriggers.TriggerAdvertisementSpeed(1));
                return triggers;
            }

            // Bit 2 of config gives the advertisement speed and bit 3 the beeping flag: config
            // 0x0C yields speed 1 and beeping true, while 0x04 yields speed 1 and beeping false.
            final byte config = data.get();
            final byte advertisementSpeed = (byte) ((config & 0x04) >> 2);

            data.get();
            data.get();

            // Both readings are signed 16-bit little-endian values, so the bytes 1E 00 read as 30.
            final short temperatureCelsius = data.getShort();
            final short batteryLevelMilliVolts = data.getShort();

            // Two trailing bytes are consumed and not reported. A payload that ends anywhere in
            // this layout makes ByteBuffer throw BufferUnderflowException, which reaches the
            // caller after the finally block restores the order.
            data.get();

            final byte beeping = (byte) ((config & 0x08) >> 3);
            data.get();

            // LinkedHashSet keeps the triggers in this insertion order for whoever iterates them.
            triggers.add(new PbBleDeviceTriggers.TriggerBeepingAndFlashing(beeping == 1));
            triggers.add(new PbBleDeviceTriggers.TriggerTemperatureCelsius(temperatureCelsius));
            triggers.add(new PbBleDeviceTriggers.TriggerBatteryLevelMilliVolts(batteryLevelMilliVolts));
            triggers.add(new PbBleDeviceTriggers.TriggerAdvertisementSpeed(advertisementSpeed));
            return triggers;
        }
        finally {
            // Only the byte order is restored; the buffer position stays advanced past every byte
            // read.
            data.order(oldOrder);
        }
    }

    @Override
    public int getModelNumber()
    {
        return PbBleDeviceModelNumbers.BUZZER2;
    }

    /**
     * Click codes with the same values as the Actions interfaces of the Finder and Stone parsers.
     */
    public interface Actions
    {
        int NONE = 0x00;
        int CLICK_SHORT = 0x01;
        int CLICK_LONG = 0x02;
    }
}
