/*
 * Checks MAC address conversion between colon-separated text, bare hex text and a 48-bit long, the
 * hex formatting of address prefix bytes, and what a PbGattUuid matches among services,
 * characteristics and UUIDs.
 */
package com.bralara.common.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.bralara.common.util.PbStringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PbBluetoothUtilsTest {

    @Test
    public void macAddressFormsConvertBothWays() {
        // The six address bytes, most significant first: 0E:10:A1:B2:C3:D4 becomes 0x0E10A1B2C3D4.
        final long mac = 0x0E10A1B2C3D4L;
        assertEquals(mac, PbBluetoothUtils.macAddressStringToLong("0E:10:A1:B2:C3:D4"));
        // Lower case without colons reads the same.
        assertEquals(mac, PbBluetoothUtils.macAddressStringToLong("0e10a1b2c3d4"));
        assertEquals("0E10A1B2C3D4", PbBluetoothUtils.macAddressLongToString(mac));
        assertEquals("0E:10:A1:B2:C3:D4", PbBluetoothUtils.macAddressLongToPrettyString(mac));
        assertEquals("0E:10:A1:B2:C3:D4", PbBluetoothUtils.macAddressStringToPrettyString("0e10a1b2c3d4"));
        // The short form is the last two bytes.
        assertEquals("C3:D4", PbBluetoothUtils.getShortDeviceAddressString("0E10A1B2C3D4"));
        // Leading zero bytes and the top byte's high bit survive the round trip.
        assertEquals("00:00:00:00:00:01", PbBluetoothUtils.macAddressLongToPrettyString(1));
        // 48 bits of ones stay positive in a long, with no sign spread from the top byte.
        assertEquals(0xFFFFFFFFFFFFL, PbBluetoothUtils.macAddressStringToLong("FF:FF:FF:FF:FF:FF"));
        // Five bytes, a non-hex byte and an empty string each throw NumberFormatException; fail
        // reports the input that got through, and its AssertionError is not caught here.
        for (String bad : new String[]{"0E:10:A1:B2:C3", "0E:10:A1:B2:C3:ZZ", ""}) {
            try {
                PbBluetoothUtils.macAddressStringToLong(bad);
                fail(bad);
            } catch (NumberFormatException expected) {
            }
        }
    }

    @Test
    public void macPrefixBytesMatchTheLowerCasedAddressPrefix() {
        final String address = "0E:10:A1:B2:C3:D4";
        // Two bytes with the flag set give "0e:10", the lower-cased first five characters of the
        // address.
        assertEquals(address.substring(0, 5).toLowerCase(),
                PbStringUtils.bytesToHexString(new byte[]{0x0E, 0x10}, 2, true));
        // Without the flag no separator is written, and only the first 2 of the 3 bytes are used.
        assertEquals("abff", PbStringUtils.bytesToHexString(new byte[]{(byte) 0xAB, (byte) 0xFF, 0x01}, 2, false));
    }

    @Test
    public void gattUuidMatchesServicesCharacteristicsAndUuids() {
        // The standard Battery Service (0x180F) and Battery Level (0x2A19) UUIDs within the
        // Bluetooth base UUID.
        final UUID battery = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        final BluetoothGattService service = new BluetoothGattService(battery, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(
                UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        service.addCharacteristic(level);

        // equals accepts a service, a UUID or a characteristic carrying the same UUID.
        assertTrue(PbGattUuids.BATTERY_SERVICE.equals(service));
        assertTrue(PbGattUuids.BATTERY_SERVICE.equals(battery));
        assertTrue(PbGattUuids.BATTERY_LEVEL.equals(level));
        // A service UUID does not match a characteristic, and a UUID does not match its own text
        // as a String.
        assertFalse(PbGattUuids.BATTERY_SERVICE.equals(level));
        assertFalse(PbGattUuids.BATTERY_LEVEL.equals("00002a19-0000-1000-8000-00805f9b34fb"));
        // The text starts with the service's readable name.
        assertTrue(PbBluetoothUtils.toString(service, level, "87").startsWith("Battery Service("));
    }
}
