/*
 * Turns one BLE advertisement into device-state triggers for the Finder model, or returns null
 * when it does not accept the advertisement. After the address-prefix check, two kinds of frame
 * are handled. iBeacon frames (company code 0x004C) select a fixed set of cleared click and motion
 * triggers by their region UUID. Frames with company code 0x0E0E must also match the device name
 * or whitelist and the service UUIDs, and a MAC address rebuilt from the company code and four
 * payload bytes must equal the device address. Only then are the action byte, temperature and
 * battery decoded little-endian. Region strings come from PbBleDeviceParserStone.Regions.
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
import java.util.UUID;

public class PbBleDeviceParserFinder extends PbBleDeviceParser
{
    private static final String logTag = PbLog.TAG(PbBleDeviceParserFinder.class);

    /**
     * There is no company-code field here; the accepted code 0x0E0E is fixed in the switch in
     * parse.
     */
    public PbBleDeviceParserFinder()
    {
        super(logTag,
              new PbBleDeviceParser.Configuration()
                  .setMacAddressPrefix(BralaraMacAddressPrefix.BRALARA_FINDER)
                  .setDeviceName("fndr")
                  .setServiceUuid(PbGattUuids.BRALARA_FINDER_SERVICE));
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

        // This check runs before either branch, so iBeacon frames must also come from an address
        // with the Finder prefix.
        if (!matchesMacAddressPrefix(bluetoothDevice)) {
            return null;
        }

        switch (companyIdentifierCode) {
            // iBeacon advertisement
            case 0x004C:
            {
                data.get(); // 2 byte magic for iBeacon advertisement
                data.get();

                // The region UUID is read in whatever byte order the caller left on the buffer,
                // because the switch to little endian happens only further down. This branch
                // consumes 23 bytes in all: magic, UUID, major, minor and tx power.
                final long mostSigBits = data.getLong();
                final long leastSigBits = data.getLong();
                final UUID uuid = new UUID(mostSigBits, leastSigBits);

                data.getShort(); // major
                data.getShort(); // minor
                data.get(); // tx power

                // UUID.toString gives lowercase hex, so the Regions constants must stay lowercase
                // to match. The Finder and Stone tracking regions give the same result here.
                switch (uuid.toString()) {
                    case PbBleDeviceParserStone.Regions.TRACKING_FINDER:
                    case PbBleDeviceParserStone.Regions.TRACKING_STONE:
                    {
                        final Set<PbBleDeviceTriggers.Trigger<?>> triggers = new LinkedHashSet<>();
                        triggers.add(new PbBleDeviceTriggers.TriggerShortClick(false));
                        triggers.add(new PbBleDeviceTriggers.TriggerLongClick(false));
                        triggers.add(new PbBleDeviceTriggers.TriggerMotion(false));
                        return triggers;
                    }
                    case PbBleDeviceParserStone.Regions.INTERRUPT:
                    {
                        final Set<PbBleDeviceTriggers.Trigger<?>> triggers = new LinkedHashSet<>();
                        // The interrupt region yields a continuous-scan trigger built with 2000
                        // plus cleared clicks, but, unlike the tracking case, no motion trigger.
                        triggers.add(new PbBleDeviceTriggers.TriggerContinuousScan(2000));
                        triggers.add(new PbBleDeviceTriggers.TriggerShortClick(false));
                        triggers.add(new PbBleDeviceTriggers.TriggerLongClick(false));
                        return triggers;
                    }
                    default:
                    {
                        // Any other iBeacon UUID is rejected; the iBeacon branch never reaches the
                        // payload parsing below.
                        return null;
                    }
                }
            }

            case 0x0E0E:
            {
                final String advertisementName = bluetoothDevice.getName();
                // A missing name stays null for the whitelist check; otherwise the lowercased name
                // is passed.
                final String name = advertisementName != null ? advertisementName.toLowerCase() : advertisementName;

                // Either a name match or a whitelist hit is enough, but the service UUIDs must
                // still match.
                if (!matchesDeviceName(bluetoothDevice) && !callbacks.isWhitelisted(name, bluetoothDeviceAddress)) {
                    return null;
                }
                if (!matchesServiceUuids(serviceUUIDs)) {
                    return null;
                }
                break;
            }
            default:
                // Any company code other than 0x004C and 0x0E0E is rejected.
                return null;
        }

        //
        // Parse data.
        //

        // all subsequent parsing, multi-byte fields must be little endian
        final ByteOrder oldOrder = data.order();

        try {
            // Single-byte reads ignore the order; the two getShort reads below depend on it.
            data.order(ByteOrder.LITTLE_ENDIAN);

            // The MAC address is formed from the company identifier code and the next four bytes
            final String macAddress = String.format(
                    Locale.US,
                    "%02X:%02X:%02X:%02X:%02X:%02X",
                    (byte) companyIdentifierCode, (byte) (companyIdentifierCode >> 8), data.get(), data.get(), data.get(), data.get()
            );

            if (macAddress.equals("00:00:00:00:00:00")) {
                PbLog.w(logTag, bluetoothDeviceAddress + " parse: #FINDER DATA Unexpected macAddress is zero; ignoring");
                return null;
            }

            // With company code 0x0E0E the rebuilt address starts "0E:0E", so payload bytes A1 B2
            // C3 D4 must meet a device address of exactly "0E:0E:A1:B2:C3:D4".
            if (!bluetoothDeviceAddress.equals(macAddress)) {
                PbLog.w(logTag, bluetoothDeviceAddress + " parse: #FINDER DATA Unexpected bluetoothDeviceAddress(" + PbStringUtils.quote(bluetoothDeviceAddress) + ") != " +
                                "macAddress(" + PbStringUtils.quote(PbBluetoothUtils.macAddressStringToPrettyString(macAddress)) + "); ignoring");
                return null;
            }

            // One byte after the address is consumed and not used.
            data.get();

            // Gather parsed values into a set
            Set<PbBleDeviceTriggers.Trigger<?>> triggers = new LinkedHashSet<>();

            // A payload that ends here only yields the advertisement speed.
            if (data.remaining() == 0) {
                // The speed here is the fixed value 1, not a payload value.
                triggers.add(new PbBleDeviceTriggers.TriggerAdvertisementSpeed(1));
                return triggers;
            }

            // The high nibble of the action byte is the last button action, which is passed with
            // the short-click trigger. The low nibble holds the config bits: bits 0 and 1 give the
            // click number, bit 2 the advertisement speed and bit 3 beeping. For example, 0x35
            // gives lastButtonAction 3 and config 5, which means click number 1 (a short click),
            // speed 1 and no beeping.
            final byte action = data.get();
            // Masking with 0xf0 before the shift drops the sign extension, so a byte of 0xF5 still
            // gives 15, not a negative value.
            final byte lastButtonAction = (byte) ((action & 0xf0) >> 4);
            final byte config = (byte) (action & 0x0f);
            final byte advertisementSpeed = (byte) ((config & 0x04) >> 2);

            // Two bytes between the action byte and the temperature are skipped.
            data.get();
            data.get();

            // Signed 16-bit little-endian values; the bytes 1E 00 read as 30.
            final short temperatureCelsius = data.getShort();
            final short batteryLevelMilliVolts = data.getShort();

            // Two trailing bytes are consumed and not reported. A shorter payload throws
            // BufferUnderflowException, which reaches the caller after the order is restored.
            data.get();
            data.get();

            final byte clickNumber = (byte) (config & 0x03);
            final byte beeping = (byte) ((config & 0x08) >> 3);

            triggers.add(new PbBleDeviceTriggers.TriggerBeepingAndFlashing((beeping == 1)));
            // Only click numbers 1 and 2 set the short or long flag; 0 and 3 clear both.
            triggers.add(new PbBleDeviceTriggers.TriggerShortClick((clickNumber == Actions.CLICK_SHORT), lastButtonAction));
            triggers.add(new PbBleDeviceTriggers.TriggerLongClick((clickNumber == Actions.CLICK_LONG)));
            triggers.add(new PbBleDeviceTriggers.TriggerTemperatureCelsius(temperatureCelsius));
            triggers.add(new PbBleDeviceTriggers.TriggerBatteryLevelMilliVolts(batteryLevelMilliVolts));
            triggers.add(new PbBleDeviceTriggers.TriggerAdvertisementSpeed(advertisementSpeed));
            return triggers;
        }
        finally {
            // Only the byte order is restored; the buffer position stays past the bytes read.
            data.order(oldOrder);
        }
    }

    @Override
    public int getModelNumber()
    {
        return PbBleDeviceModelNumbers.FINDER;
    }

    /**
     * Values compared against the two-bit click number from the action byte.
     */
    public interface Actions
    {
        int NONE = 0x00;
        int CLICK_SHORT = 0x01;
        int CLICK_LONG = 0x02;
    }
}
