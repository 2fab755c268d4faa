/*
 * Stand-in for a Bluetooth LE tag, which is a device and is not rebuilt: it plays one tag through
 * Robolectric's Bluetooth shadows. It advertises (a scan result with its name, service UUID and
 * manufacturer data, heard by the LE scans running), accepts the GATT connection the app opens, offers
 * the service and characteristics the device code looks for, and records each characteristic write.
 */
package com.velderix.app.standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

public final class TagStandIn {

    /** Called with each write the tag receives. */
    public interface WriteListener {
        void onWrite(TagStandIn tag, UUID characteristic, byte[] value);
    }

    private final BluetoothDevice device;
    private final String name;
    private final UUID serviceUuid;
    private final UUID[] characteristicUuids;
    private final List<byte[]> writes = new CopyOnWriteArrayList<>();
    private WriteListener writeListener;

    /** A tag at the given MAC address offering one service with the given characteristics. */
    public TagStandIn(String macAddress, String name, UUID serviceUuid, UUID... characteristicUuids) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        this.name = name;
        this.serviceUuid = serviceUuid;
        this.characteristicUuids = characteristicUuids;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public List<byte[]> getWrites() {
        return writes;
    }

    public void setWriteListener(WriteListener writeListener) {
        this.writeListener = writeListener;
    }

    /**
     * Sends one advertisement to the LE scans running now: flags, the complete local name, the 128-bit
     * service UUID and the manufacturer data (company identifier, little endian, then the payload).
     */
    public void advertise(int rssi, int companyIdentifier, byte[] manufacturerData) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2);
        record.write(0x01);
        record.write(0x06);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.writeBytes(nameBytes);
        record.write(17);
        record.write(0x07);
        long[] halves = {serviceUuid.getLeastSignificantBits(), serviceUuid.getMostSignificantBits()};
        for (long half : halves) {
            for (int i = 0; i < 8; i++) {
                record.write((int) (half >>> (8 * i)));
            }
        }
        record.write(manufacturerData.length + 3);
        record.write(0xFF);
        record.write(companyIdentifier);
        record.write(companyIdentifier >> 8);
        record.writeBytes(manufacturerData);
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, record.toByteArray()));
        ScanResult result = new ScanResult(device, scanRecord, rssi, System.nanoTime());
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The app opened a GATT connection: offer the service, record writes, and connect. */
    private void accept(BluetoothGatt gatt) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID uuid : characteristicUuids) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                characteristic.addDescriptor(new BluetoothGattDescriptor(
                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(characteristic);
            }
            shadowGatt.addDiscoverableService(service);
            BluetoothGattCallback app = shadowGatt.getGattCallback();
            shadowGatt.setGattCallback(new Recorder(app, shadowGatt));
            shadowGatt.notifyConnection(device.getAddress());
        });
    }

    /** Passes every callback on to the app's, recording the bytes of each write first. */
    private final class Recorder extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final ShadowBluetoothGatt shadowGatt;

        Recorder(BluetoothGattCallback app, ShadowBluetoothGatt shadowGatt) {
            this.app = app;
            this.shadowGatt = shadowGatt;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = shadowGatt.getLatestWrittenBytes();
            writes.add(value);
            if (writeListener != null) {
                writeListener.onWrite(TagStandIn.this, characteristic.getUuid(), value);
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }
    }
}
