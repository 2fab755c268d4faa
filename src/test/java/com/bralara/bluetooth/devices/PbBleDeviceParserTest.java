/*
 * Builds raw advertising data byte by byte, reads it with PbBleScanRecord.parseFromBytes, runs one
 * parser on it with a device of chosen address and name, and compares the trigger set written as a
 * "Type=value" string. The shared callbacks accept every model number and report the foreground,
 * and only the name "whitelisted" passes the whitelist, so a refusal that the whitelist lifts can
 * be shown. describe keeps null as null, so assertNull marks a refused advertisement and "" an
 * accepted one with no triggers. Payloads cut short show that parse throws
 * BufferUnderflowException rather than returning null.
 */
package com.bralara.bluetooth.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.bralara.bluetooth.PbBleScanRecord;
import com.bralara.common.bluetooth.PbGattUuid;
import com.bralara.common.bluetooth.PbGattUuids;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.UUID;

/**
 * Each parser on advertisements built here: raw advertising data, as a tag sends it, read by
 * PbBleScanRecord and split by PbBleDeviceParser.parse.
 */
@RunWith(RobolectricTestRunner.class)
public class PbBleDeviceParserTest
{
    /**
     * Shared by every parse call here; only isWhitelisted depends on its input.
     */
    private static final PbBleDeviceParser.PbBleDeviceParserCallbacks CALLBACKS = new PbBleDeviceParser.PbBleDeviceParserCallbacks()
    {
        @Override
        public boolean isSupportedDeviceModelNumber(int deviceModelNumber)
        {
            // With every model number accepted, none of the null results here comes from the model
            // check.
            return true;
        }

        @Override
        public boolean isWhitelisted(String bluetoothDeviceName, String bluetoothMacAddress)
        {
            // Exact match only: a null name is never whitelisted, as the literal's equals returns
            // false for null.
            return "whitelisted".equals(bluetoothDeviceName);
        }

        @Override
        public boolean isInForeground()
        {
            return true;
        }
    };

    /**
     * getRemoteDevice gives a device for the colon-separated address, and the Robolectric shadow
     * sets its name, so one address can be tried under several names.
     */
    public static BluetoothDevice device(String address, String name)
    {
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Advertising data: flags, the name, a 128-bit service UUID and manufacturer data, each if given. */
    public static PbBleScanRecord record(String name, PbGattUuid service, int companyIdentifier, int... data)
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each AD structure is a length byte, counting the type byte and the data, then the type:
        // here length 2, type 0x01 (flags), value 0x06 (general discoverable, no classic
        // Bluetooth).
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        if (name != null) {
            // Type 0x09 is the complete local name; the length byte counts characters, so a name
            // must encode to one byte per character, as the ASCII names here do.
            out.write(1 + name.length());
            out.write(0x09);
            out.write(name.getBytes(), 0, name.length());
        }
        if (service != null) {
            final UUID uuid = service.getUuid();
            // ByteBuffer writes big-endian by default, so index 0 holds the UUID's most
            // significant byte.
            final ByteBuffer bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
            // 17 is the type byte plus 16 UUID bytes; type 0x07 is the complete list of 128-bit
            // service UUIDs.
            out.write(17);
            out.write(0x07);
            // Advertising data carries 128-bit UUIDs least significant byte first, hence the walk
            // from index 15 down to 0.
            for (int i = 15; i >= 0; i--) {
                out.write(bytes.get(i));
            }
        }
        // A negative company identifier leaves out the manufacturer data altogether, as the Honey
        // case does with -1.
        if (companyIdentifier >= 0) {
            // 3 counts the type byte 0xFF (manufacturer data) and the two company identifier
            // bytes.
            out.write(3 + data.length);
            out.write(0xFF);
            // Low byte first: 0x100E is written 0x0E, 0x10, the first two bytes of the address
            // 0E:10:A1:B2:C3:D4; write keeps only the low 8 bits of its argument.
            out.write(companyIdentifier & 0xFF);
            out.write(companyIdentifier >> 8);
            for (int b : data) {
                out.write(b);
            }
        }
        return PbBleScanRecord.parseFromBytes(out.toByteArray());
    }

    /** The triggers as "Type=value" in their order. */
    static String describe(Set<PbBleDeviceTriggers.Trigger<?>> triggers)
    {
        // Null stays null so a refused advertisement is asserted with assertNull; an empty set
        // gives "".
        if (triggers == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (PbBleDeviceTriggers.Trigger<?> trigger : triggers) {
            // The type is the class's simple name with every "Trigger" removed; the separator goes
            // before every entry but the first, and expected strings follow the set's iteration
            // order.
            sb.append(sb.length() == 0 ? "" : ", ").append(trigger.getClass().getSimpleName().replace("Trigger", "")).append('=').append(trigger.getValue());
        }
        return sb.toString();
    }

    private static String parse(PbBleDeviceParser parser, BluetoothDevice device, PbBleScanRecord record)
    {
        return describe(parser.parse(device, record, CALLBACKS));
    }

    /** MAC bytes 3-6, a skipped byte, config 0x0C (beeping, slow), 2 skipped, 26 °C, 3000 mV, 2 skipped. */
    public static final int[] BUZZER_PAYLOAD = { 0xA1, 0xB2, 0xC3, 0xD4, 0, 0x0C, 0, 0, 26, 0, 0xB8, 0x0B, 0, 0 };
    /**
     * 3000 comes from the little-endian pair 0xB8, 0x0B, that is 0x0BB8, and 26 is the temperature
     * byte as it stands.
     */
    static final String BUZZER_TRIGGERS = "BeepingAndFlashing=true, TemperatureCelsius=26, BatteryLevelMilliVolts=3000, AdvertisementSpeed=1";

    @Test
    public void buzzersRebuildTheirAddressFromTheCompanyCode()
    {
        final PbBleDeviceParser buzzer2 = new PbBleDeviceParserBuzzer2();
        final BluetoothDevice bcmk = device("0E:10:A1:B2:C3:D4", "BCMK");
        // Company code 0x100E gives 0E:10 and the payload's first four bytes A1 B2 C3 D4, together
        // matching the device address, so the advertisement is accepted.
        assertEquals(BUZZER_TRIGGERS, parse(buzzer2, bcmk, record("BCMK", PbGattUuids.BRALARA_BUZZER2_SERVICE, 0x100E, BUZZER_PAYLOAD)));
        assertEquals(8, buzzer2.getModelNumber());
        // Without its service, under another address, or with another name (not whitelisted): not a Buzzer2.
        assertNull(parse(buzzer2, bcmk, record("BCMK", null, 0x100E, BUZZER_PAYLOAD)));
        // Only the device's last byte differs (D5 against the payload's D4), and that alone gets
        // the refusal.
        assertNull(parse(buzzer2, device("0E:10:A1:B2:C3:D5", "BCMK"), record("BCMK", PbGattUuids.BRALARA_BUZZER2_SERVICE, 0x100E, BUZZER_PAYLOAD)));
        assertNull(parse(buzzer2, device("0E:10:A1:B2:C3:D4", "other"), record("other", PbGattUuids.BRALARA_BUZZER2_SERVICE, 0x100E, BUZZER_PAYLOAD)));
        // The same record under the name "whitelisted" is accepted, the callback lifting the name
        // check.
        assertEquals(BUZZER_TRIGGERS, parse(buzzer2, device("0E:10:A1:B2:C3:D4", "whitelisted"), record("whitelisted", PbGattUuids.BRALARA_BUZZER2_SERVICE, 0x100E, BUZZER_PAYLOAD)));
        // A payload ending after the address only gives the speed; one ending inside the state is refused.
        assertEquals("AdvertisementSpeed=1", parse(buzzer2, bcmk, record("BCMK", PbGattUuids.BRALARA_BUZZER2_SERVICE, 0x100E, 0xA1, 0xB2, 0xC3, 0xD4, 0)));
        // Seven bytes stop after the configuration byte and one skipped byte; the underflow
        // propagates out of parse instead of turning into null.
        assertThrows(BufferUnderflowException.class, () -> buzzer2.parse(bcmk, record("BCMK", PbGattUuids.BRALARA_BUZZER2_SERVICE, 0x100E, 0xA1, 0xB2, 0xC3, 0xD4, 0, 0x0C, 0), CALLBACKS));

        final PbBleDeviceParser buzzer1 = new PbBleDeviceParserBuzzer1();
        final BluetoothDevice snck = device("0E:0F:A1:B2:C3:D4", "snck");
        // Buzzer1 goes by company code 0x0F0E, giving prefix 0E:0F, and needs no service UUID.
        assertEquals(BUZZER_TRIGGERS, parse(buzzer1, snck, record("snck", null, 0x0F0E, BUZZER_PAYLOAD)));
        assertEquals(7, buzzer1.getModelNumber());
        // With 0x100E the rebuilt address starts 0E:10 and no longer matches 0E:0F.
        assertNull(parse(buzzer1, snck, record("snck", null, 0x100E, BUZZER_PAYLOAD)));
        assertNull(parse(buzzer1, bcmk, record("BCMK", PbGattUuids.BRALARA_BUZZER2_SERVICE, 0x100E, BUZZER_PAYLOAD)));
        assertNull(parse(buzzer1, device("0E:0F:A1:B2:C3:D5", "snck"), record("snck", null, 0x0F0E, BUZZER_PAYLOAD)));
        // Three payload bytes fall short of the four address bytes, and the read fails with an
        // underflow.
        assertThrows(BufferUnderflowException.class, () -> buzzer1.parse(snck, record("snck", null, 0x0F0E, 0xA1, 0xB2, 0xC3), CALLBACKS));
    }

    @Test
    public void finderAndStoneReadClicksAndRegions()
    {
        final PbBleDeviceParser finder = new PbBleDeviceParserFinder();
        final BluetoothDevice fndr = device("0E:0E:01:02:03:04", "fndr");
        // 0x29: last button action 2, config 9: short click, beeping.
        assertEquals("BeepingAndFlashing=true, ShortClick=true, LongClick=false, TemperatureCelsius=20, BatteryLevelMilliVolts=2900, AdvertisementSpeed=0",
                     parse(finder, fndr, record("fndr", PbGattUuids.BRALARA_FINDER_SERVICE, 0x0E0E, 1, 2, 3, 4, 0, 0x29, 0, 0, 20, 0, 0x54, 0x0B, 0, 0)));
        // Prefix 0E:0C does not match the 0E:0E from company code 0x0E0E, so the finder refuses
        // it.
        assertNull(parse(finder, device("0E:0C:01:02:03:04", "fndr"), record("fndr", PbGattUuids.BRALARA_FINDER_SERVICE, 0x0E0E, 1, 2, 3, 4, 0)));
        // The iBeacon interrupt region asks for a continuous scan.
        final int[] interrupt = { 0x02, 0x15, 0xd1, 0x49, 0xcb, 0x95, 0xf2, 0x12, 0x4a, 0x20, 0x8a, 0x17, 0xe3, 0xa2, 0xf5, 0x08, 0xc1, 0xcc, 0, 1, 0, 2, 0xC5 };
        // With no name and no service the finder still accepts this manufacturer data, giving a
        // continuous scan of 2000, neither click, and no temperature, battery or speed.
        assertEquals("ContinuousScan=2000, ShortClick=false, LongClick=false", parse(finder, fndr, record(null, null, 0x004C, interrupt)));

        final PbBleDeviceParser stone = new PbBleDeviceParserStone();
        final BluetoothDevice stoneDevice = device("0E:0C:01:02:03:04", null);
        // 4 skipped, 0x22: long click, moved, 21 °C, 2800 mV, 8 skipped, 1 skipped, model 6.
        final int[] stoneData = { 0, 0, 0, 0, 0x22, 1, 21, 0, 0xF0, 0x0A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6 };
        // 0xF0, 0x0A read little-endian give 0x0AF0, that is 2800 mV; unlike the finder, no
        // beeping or speed trigger appears.
        assertEquals("ShortClick=false, LongClick=true, Motion=true, TemperatureCelsius=21, BatteryLevelMilliVolts=2800",
                     parse(stone, stoneDevice, record(null, PbGattUuids.BRALARA_STONE_SERVICE, 0x0C0E, stoneData)));
        assertEquals(6, stone.getModelNumber());
        // Without the stone service UUID the same data is refused.
        assertNull(parse(stone, stoneDevice, record(null, null, 0x0C0E, stoneData)));
        // The finder's device has prefix 0E:0E, which company code 0x0C0E does not match.
        assertNull(parse(stone, fndr, record(null, PbGattUuids.BRALARA_STONE_SERVICE, 0x0C0E, stoneData)));
        // Five bytes end at the click byte, short of the temperature and battery fields.
        assertThrows(BufferUnderflowException.class, () -> stone.parse(stoneDevice, record(null, PbGattUuids.BRALARA_STONE_SERVICE, 0x0C0E, 0, 0, 0, 0, 0x22), CALLBACKS));
    }

    @Test
    public void honeyAndDragonAreKnownByPrefixAndName()
    {
        final PbBleDeviceParser honey = new PbBleDeviceParserHoney();
        final PbBleDeviceParser dragon = new PbBleDeviceParserDragon();
        // They report over GATT: an accepted advertisement, with or without manufacturer data, has no triggers.
        assertEquals("", parse(honey, device("0E:0A:01:02:03:04", "Honey"), record("Honey", null, -1)));
        // Manufacturer data under an unrelated company code leaves the set empty.
        assertEquals("", parse(dragon, device("0E:0A:01:02:03:05", "dragon"), record("dragon", null, 0x1234, 1, 2)));
        assertEquals(0, honey.getModelNumber());
        assertEquals(2, dragon.getModelNumber());
        // Honey refuses the name "dragon" even on the same 0E:0A prefix.
        assertNull(parse(honey, device("0E:0A:01:02:03:05", "dragon"), record("dragon", null, -1)));
        // Dragon refuses its own name under prefix 0E:0B.
        assertNull(parse(dragon, device("0E:0B:01:02:03:05", "dragon"), record("dragon", null, -1)));
    }
}
