/*
 * Stand-in for a Bluetooth LE tag, which is a device and is not rebuilt: it plays one tag through
 * Robolectric's Bluetooth shadows. It advertises (a scan result with its name, first service UUID and
 * manufacturer data, heard by the LE scans running), accepts the GATT connection the app opens, offers
 * the services and characteristics the device code looks for, answers reads with the values given,
 * notifies the characteristics the app subscribed to, and records each characteristic write.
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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

public final class TagStandIn {

    /** Called with each write the tag receives. */
    public interface WriteListener {
        void onWrite(TagStandIn tag, UUID characteristic, byte[] value);
    }

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final String name;
    private final UUID serviceUuid;
    private final Map<UUID, UUID[]> services = new LinkedHashMap<>();
    private final Map<List<UUID>, byte[]> readValues = new ConcurrentHashMap<>();
    private final List<byte[]> writes = new CopyOnWriteArrayList<>();
    private final Map<List<UUID>, List<byte[]>> writesTo = new ConcurrentHashMap<>();
    private WriteListener writeListener;
    private BluetoothGatt gatt;

    /** A tag at the given MAC address offering one service with the given characteristics. */
    public TagStandIn(String macAddress, String name, UUID serviceUuid, UUID... characteristicUuids) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        this.name = name;
        this.serviceUuid = serviceUuid;
        services.put(serviceUuid, characteristicUuids);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Offers one more service with the given characteristics on the next connections. */
    public TagStandIn addService(UUID service, UUID... characteristicUuids) {
        services.put(service, characteristicUuids);
        return this;
    }

    /** The value a read of this characteristic answers with, on the next connections. */
    public void setReadValue(UUID service, UUID characteristic, byte[] value) {
        readValues.put(List.of(service, characteristic), value);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public List<byte[]> getWrites() {
        return writes;
    }

    /** The writes this characteristic of this service received, in order. */
    public List<byte[]> getWrites(UUID service, UUID characteristic) {
        return writesTo.getOrDefault(List.of(service, characteristic), List.of());
    }

    /**
     * Sends a notification of the characteristic with this value over the open connection, if the app
     * enabled the characteristic's notifications.
     *
     * @return whether it was sent
     */
    public boolean notify(UUID service, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic notified = gatt.getService(service).getCharacteristic(characteristic);
        if (!Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notified.getDescriptor(CCCD).getValue())) {
            return false;
        }
        notified.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notified);
        return true;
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

    /** The app opened a GATT connection: offer the services, record writes, and connect. */
    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        new Handler(Looper.getMainLooper()).post(() -> {
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            for (Map.Entry<UUID, UUID[]> offered : services.entrySet()) {
                BluetoothGattService service = new BluetoothGattService(offered.getKey(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                for (UUID uuid : offered.getValue()) {
                    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                    characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                    characteristic.setValue(readValues.get(List.of(offered.getKey(), uuid)));
                    service.addCharacteristic(characteristic);
                    shadowGatt.allowCharacteristicNotification(characteristic);
                }
                shadowGatt.addDiscoverableService(service);
            }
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
            writesTo.computeIfAbsent(List.of(characteristic.getService().getUuid(), characteristic.getUuid()),
                    key -> new CopyOnWriteArrayList<>()).add(value);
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
