/*
 * Turns one BLE advertisement into click, motion, temperature and battery triggers for the Stone
 * models, or returns null when it does not accept the advertisement. After the address-prefix
 * check, iBeacon frames (company code 0x004C) are mapped by region UUID to fixed trigger sets.
 * Frames with company code 0x0C0E are decoded only when one of the advertised service UUIDs equals
 * the Stone service. The decoded payload may carry a model number, which must be one of the two
 * Stone numbers and is handed to setModelNumber before the triggers are built. This parse does no
 * name or whitelist check, and the Finder parser also reads its Regions constants.
 */
package com.bralara.bluetooth.devices;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;

import com.bralara.common.bluetooth.PbGattUuids;
import com.bralara.common.logging.PbLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PbBleDeviceParserStone extends PbBleDeviceParser
{
    private static final String logTag = PbLog.TAG(PbBleDeviceParserStone.class);

    /**
     * No device name is configured, and this parse does not itself check a name or the whitelist
     * callbacks.
     */
    public PbBleDeviceParserStone()
    {
        super(logTag,
              new PbBleDeviceParser.Configuration()
                  .setMacAddressPrefix(BralaraMacAddressPrefix.BRALARA_STONE)
                  .setServiceUuid(PbGattUuids.BRALARA_STONE_SERVICE));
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

        // The prefix check runs first, so iBeacon frames must also come from a Stone-prefixed
        // address.
        if (!matchesMacAddressPrefix(bluetoothDevice)) {
            return null;
        }

        switch (companyIdentifierCode) {
            // iBeacon advertisement
            case 0x004C:
            {
                data.get(); // 2 byte magic for iBeacon advertisement
                data.get();

                // The region UUID is read in the caller's current byte order, since this branch
                // never switches to little endian.
                final long mostSigBits = data.getLong();
                final long leastSigBits = data.getLong();
                final UUID uuid = new UUID(mostSigBits, leastSigBits);

                data.getShort(); // major
                data.getShort(); // minor

                data.get(); // tx power

                // UUID.toString gives lowercase hex, so the Regions constants must stay lowercase
                // to match.
                switch (uuid.toString()) {
                    case Regions.TRACKING_STONE:
                    {
                        final Set<PbBleDeviceTriggers.Trigger<?>> triggers = new LinkedHashSet<>();
                        triggers.add(new PbBleDeviceTriggers.TriggerShortClick(false));
                        triggers.add(new PbBleDeviceTriggers.TriggerLongClick(false));
                        triggers.add(new PbBleDeviceTriggers.TriggerMotion(false));
                        return triggers;
                    }
                    case Regions.INTERRUPT:
                    {
                        final Set<PbBleDeviceTriggers.Trigger<?>> triggers = new LinkedHashSet<>();
                        triggers.add(new PbBleDeviceTriggers.TriggerContinuousScan(2000));
                        triggers.add(new PbBleDeviceTriggers.TriggerShortClick(false));
                        triggers.add(new PbBleDeviceTriggers.TriggerLongClick(false));
                        return triggers;
                    }
                    // Only the motion region reports motion as true; tracking reports it false,
                    // and interrupt sends no motion trigger.
                    case Regions.MOTION:
                    {
                        final Set<PbBleDeviceTriggers.Trigger<?>> triggers = new LinkedHashSet<>();
                        triggers.add(new PbBleDeviceTriggers.TriggerMotion(true));
                        triggers.add(new PbBleDeviceTriggers.TriggerShortClick(false));
                        triggers.add(new PbBleDeviceTriggers.TriggerLongClick(false));
                        return triggers;
                    }
                    default:
                    {
                        // Any other iBeacon UUID is rejected.
                        return null;
                    }
                }
            }

            case 0x0C0E:
            {
                // The loop stops at the first advertised UUID equal to the Stone service. If none
                // matches, the loop ends and control falls through to the default case, which
                // returns null.
                for (ParcelUuid serviceUUID : serviceUUIDs) {
                    // Early out on first matching Uuid.
                    if (PbGattUuids.BRALARA_STONE_SERVICE.equals(serviceUUID.getUuid())) {
                        // Two 16-bit fields are skipped before the order switch; their values are
                        // not used, so their byte order does not matter.
                        data.getShort();
                        data.getShort();

                        final ByteOrder oldOrder = data.order();
                        data.order(ByteOrder.LITTLE_ENDIAN);
                        try {
                            final byte buttonActionCompressed = data.get();
                            // The shift comes before the mask, so the sign-extended high bits are
                            // cut off: 0x21 gives buttonAction 2 and buttonChange 1, a short
                            // click.
                            final byte buttonAction = (byte) ((buttonActionCompressed >> 4) & 0x0F);
                            final byte buttonChange = (byte) (buttonActionCompressed & 0x0F);

                            // Motion is a signed byte tested with > 0 below, so 0x01 to 0x7F mean
                            // motion and 0x00 or 0x80 to 0xFF do not.
                            final byte motion = data.get();
                            final short temperatureCelsius = data.getShort();
                            final short batteryLevelMilliVolts = data.getShort();

                            // Four more 16-bit fields are skipped. A payload shorter than this
                            // layout throws BufferUnderflowException, which reaches the caller
                            // after the order is restored.
                            data.getShort();
                            data.getShort();

                            data.getShort();
                            data.getShort();

                            // This byte is skipped only when present, so payloads that end right
                            // after the skipped fields still parse.
                            if (data.remaining() > 0) {
                                data.get();
                            }

                            // The model number is optional; it defaults to 4.
                            final byte modelNumber;
                            if (data.remaining() > 0) {
                                modelNumber = data.get();
                            }
                            else {
                                modelNumber = PbBleDeviceModelNumbers.STONE_0;
                            }

                            // An explicit model byte other than the two Stone numbers rejects the
                            // frame; when the byte is absent, the fallback to STONE_0 always
                            // passes.
                            if (modelNumber != PbBleDeviceModelNumbers.STONE_0 && modelNumber != PbBleDeviceModelNumbers.STONE_1) {
                                PbLog.w(logTag, "parse: Unknown Stone modelNumber=" + (int) modelNumber + "; ignoring");
                                return null;
                            }

                            // Reached only for an accepted model and after all reads have
                            // succeeded.
                            setModelNumber(modelNumber);

                            final Set<PbBleDeviceTriggers.Trigger<?>> triggers = new LinkedHashSet<>();
                            // buttonChange picks the click kind (1 is short, 2 is long, any other
                            // value is neither), and buttonAction goes along with the short-click
                            // trigger. Unlike the Finder parser, no beeping or advertisement-speed
                            // trigger is produced.
                            triggers.add(new PbBleDeviceTriggers.TriggerShortClick(buttonChange == Actions.CLICK_SHORT, buttonAction));
                            triggers.add(new PbBleDeviceTriggers.TriggerLongClick(buttonChange == Actions.CLICK_LONG));
                            triggers.add(new PbBleDeviceTriggers.TriggerMotion(motion > 0));
                            triggers.add(new PbBleDeviceTriggers.TriggerTemperatureCelsius(temperatureCelsius));
                            triggers.add(new PbBleDeviceTriggers.TriggerBatteryLevelMilliVolts(batteryLevelMilliVolts));
                            return triggers;
                        }
                        finally {
                            // Only the byte order is restored; the position stays past the bytes
                            // read.
                            data.order(oldOrder);
                        }
                    }
                }
            }
            default:
                return null;
        }
    }

    /**
     * Codes compared against the low nibble buttonChange; the short and long values match the
     * other parsers' Actions.
     */
    public interface Actions
    {
        int NONE = 0x00;
        int CLICK_SHORT = 0x01;
        int CLICK_LONG = 0x02;
        int PERIODIC_UPDATE = 0x04;
    }

    /**
     * Compared against UUID.toString output, which is lowercase. Only the Finder parser matches
     * TRACKING_FINDER.
     */
    public interface Regions
    {
        String TRACKING_STONE = "d149cb95-f212-4a20-8a17-e3a2f508c1ff";
        String TRACKING_FINDER = "d149cb95-f212-4a20-8a17-e3a2f508c1aa";
        String INTERRUPT = "d149cb95-f212-4a20-8a17-e3a2f508c1cc";
        String MOTION = "d149cb95-f212-4a20-8a17-e3a2f508c1ee";
    }
}
