/*
 * Builds named GATT UUID constants from short numbers and keeps each in a static map, so that find
 * can turn a UUID read from a device back into its named constant. The assigned numbers sit on the
 * Bluetooth base UUID, and the Bralara numbers on this library's own base, through the same add
 * step.
 */
package com.bralara.common.bluetooth;

import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The GATT services and characteristics the devices use: the Bluetooth SIG assigned ones, and Bralara's own.
 */
public final class PbGattUuids {

    /**
     * Static fields initialise in textual order, so this map must stay above the constants: each
     * constant's initialiser calls add, which would throw a NullPointerException on a map not yet
     * created.
     */
    private static final Map<UUID, PbGattUuid> BY_UUID = new HashMap<UUID, PbGattUuid>();

    /*
     * Bluetooth SIG assigned numbers, on the Bluetooth base UUID.
     */
    public static final PbGattUuid IMMEDIATE_ALERT_SERVICE = sig("Immediate Alert", 0x1802);
    public static final PbGattUuid LINK_LOSS_SERVICE = sig("Link Loss", 0x1803);
    public static final PbGattUuid DEVICE_INFORMATION_SERVICE = sig("Device Information", 0x180A);
    public static final PbGattUuid BATTERY_SERVICE = sig("Battery Service", 0x180F);
    public static final PbGattUuid ENVIROMENTAL_SENSING_SERVICE = sig("Environmental Sensing", 0x181A);

    public static final PbGattUuid ALERT_LEVEL = sig("Alert Level", 0x2A06);
    public static final PbGattUuid BATTERY_LEVEL = sig("Battery Level", 0x2A19);
    public static final PbGattUuid SERIAL_NUMBER = sig("Serial Number String", 0x2A25);
    public static final PbGattUuid FIRMWARE_REVISION = sig("Firmware Revision String", 0x2A26);
    public static final PbGattUuid HARDWARE_REVISION = sig("Hardware Revision String", 0x2A27);
    public static final PbGattUuid SOFTWARE_REVISION = sig("Software Revision String", 0x2A28);
    public static final PbGattUuid MANUFACTURER_NAME = sig("Manufacturer Name String", 0x2A29);
    public static final PbGattUuid TEMPERATURE_CHARACTERISTIC = sig("Temperature", 0x2A6E);

    /*
     * Bralara's own services and characteristics, on a 128-bit base of this library's choosing.
     */
    public static final PbGattUuid BRALARA_HONEY_TEMPERATURE_SERVICE = bralara("Bralara Honey Temperature Service", 0x0100);
    public static final PbGattUuid BRALARA_HONEY_TEMPERATURE_CHARACTERISTIC = bralara("Bralara Honey Temperature", 0x0101);
    public static final PbGattUuid BRALARA_MOTION_DATA_SERVICE = bralara("Bralara Motion Data Service", 0x0200);
    public static final PbGattUuid BRALARA_MOTION_DATA_CHARACTERISTIC = bralara("Bralara Motion Data", 0x0201);
    public static final PbGattUuid BRALARA_MOTION_EVENT_SERVICE = bralara("Bralara Motion Event Service", 0x0300);
    public static final PbGattUuid BRALARA_MOTION_EVENT_CHARACTERISTIC = bralara("Bralara Motion Event", 0x0301);
    public static final PbGattUuid BRALARA_STONE_SERVICE = bralara("Bralara Stone Service", 0x0400);
    public static final PbGattUuid BRALARA_FINDER_SERVICE = bralara("Bralara Finder Service", 0x0500);
    public static final PbGattUuid BRALARA_FINDER_CHARACTERISTIC1 = bralara("Bralara Finder Characteristic 1", 0x0501);
    public static final PbGattUuid BRALARA_FINDER_CHARACTERISTIC_INTENSITY = bralara("Bralara Finder Intensity", 0x0502);
    public static final PbGattUuid BRALARA_BUZZER2_SERVICE = bralara("Bralara Buzzer2 Service", 0x0800);

    private PbGattUuids() {
    }

    private static PbGattUuid sig(String name, int assignedNumber) {
        // %08x pads the number to eight lower-case hex digits for the first group, e.g. 0x180F
        // gives "0000180f-0000-1000-8000-00805f9b34fb".
        return add(name, String.format(Locale.US, "%08x-0000-1000-8000-00805f9b34fb", assignedNumber));
    }

    private static PbGattUuid bralara(String name, int number) {
        // %04x fills the last four hex digits of the first group, e.g. 0x0101 gives "b7a10101-…";
        // the group stays eight digits only for numbers up to 0xFFFF.
        return add(name, String.format(Locale.US, "b7a1%04x-4c2d-4e5f-8a6b-0c1d2e3f4a5b", number));
    }

    private static PbGattUuid add(String name, String uuidString) {
        final PbGattUuid gattUuid = new PbGattUuid(name, UUID.fromString(uuidString));
        // A second constant with the same UUID replaces the first in the map, so find returns the
        // one declared later.
        BY_UUID.put(gattUuid.getUuid(), gattUuid);
        return gattUuid;
    }

    /**
     * @return the constant with the given UUID, or null if there is none.
     */
    @Nullable
    static PbGattUuid find(UUID uuid) {
        // Returns null for any UUID that no constant here was built with, such as another vendor's
        // characteristic.
        return BY_UUID.get(uuid);
    }
}
