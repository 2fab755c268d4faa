package com.bralara.bluetooth.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.bralara.bluetooth.gatt.GattHandler;
import com.bralara.common.bluetooth.PbBluetoothUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the {@link PbBleDevice} of each model number, each with its own {@link GattHandler},
 * its callbacks delivered on the main Looper. An application with its own device subclasses
 * subclasses this factory.
 */
public class PbBleDeviceFactory
{
    @NonNull
    private final PbBleDevice.PbBleDeviceCallbacks callbacks;
    /**
     * The device made for each MAC address and model number, handed back on each later request, so
     * that callers that ask again (such as each bridge call) see the state earlier requests left.
     */
    private final Map<String, PbBleDevice> devices = new HashMap<>();

    public PbBleDeviceFactory(@NonNull PbBleDevice.PbBleDeviceCallbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    /**
     * The device for this tag and model number, made on the first request.
     *
     * @throws IllegalArgumentException for a model number that is not one of
     * {@link PbBleDeviceModelNumbers}.
     */
    @NonNull
    public PbBleDevice createDevice(@NonNull BluetoothDevice bluetoothDevice, int modelNumber)
    {
        final String key = bluetoothDevice.getAddress() + "/" + modelNumber;
        synchronized (devices) {
            PbBleDevice device = devices.get(key);
            if (device == null) {
                device = newDevice(bluetoothDevice, modelNumber);
                devices.put(key, device);
            }
            return device;
        }
    }

    @NonNull
    private PbBleDevice newDevice(@NonNull BluetoothDevice bluetoothDevice, int modelNumber)
    {
        final Looper looper = Looper.getMainLooper();
        final GattHandler gattHandler = new GattHandler(callbacks.getApplicationContext(), bluetoothDevice, looper);
        switch (modelNumber) {
            case PbBleDeviceModelNumbers.HONEY_0:
            case PbBleDeviceModelNumbers.HONEY_1:
                return new PbBleDeviceHoney(modelNumber, gattHandler, callbacks, looper);
            case PbBleDeviceModelNumbers.DRAGON:
                return new PbBleDeviceDragon(modelNumber, gattHandler, callbacks, looper);
            case PbBleDeviceModelNumbers.STONE_0:
            case PbBleDeviceModelNumbers.STONE_1:
                return new PbBleDeviceStone(modelNumber, gattHandler, callbacks, looper);
            case PbBleDeviceModelNumbers.FINDER:
                return new PbBleDeviceFinder(modelNumber, gattHandler, callbacks, looper);
            case PbBleDeviceModelNumbers.BUZZER1:
                return new PbBleDeviceBuzzer1(modelNumber, gattHandler, callbacks, looper);
            case PbBleDeviceModelNumbers.BUZZER2:
                return new PbBleDeviceBuzzer2(modelNumber, gattHandler, callbacks, looper);
            default:
                throw new IllegalArgumentException("deviceModelNumber must be one of PbBleDeviceModels.*");
        }
    }

    /**
     * Creates the device with the given MAC address, taken from the Bluetooth adapter.
     */
    @NonNull
    public PbBleDevice createDevice(long macAddress, int modelNumber)
    {
        final BluetoothManager bluetoothManager = (BluetoothManager) callbacks.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothDevice bluetoothDevice = bluetoothManager.getAdapter().getRemoteDevice(PbBluetoothUtils.macAddressLongToPrettyString(macAddress));
        return createDevice(bluetoothDevice, modelNumber);
    }

    /**
     * A copy of the device through its model's copy constructor: the same GattHandler and feature
     * state, fresh listeners and connection state.
     */
    @NonNull
    public PbBleDevice copyDevice(@NonNull PbBleDevice device)
    {
        if (device instanceof PbBleDeviceDragon) {
            return new PbBleDeviceDragon((PbBleDeviceDragon) device);
        } else if (device instanceof PbBleDeviceHoney) {
            return new PbBleDeviceHoney((PbBleDeviceHoney) device);
        } else if (device instanceof PbBleDeviceStone) {
            return new PbBleDeviceStone((PbBleDeviceStone) device);
        } else if (device instanceof PbBleDeviceFinder) {
            return new PbBleDeviceFinder((PbBleDeviceFinder) device);
        } else if (device instanceof PbBleDeviceBuzzer1) {
            return new PbBleDeviceBuzzer1((PbBleDeviceBuzzer1) device);
        } else if (device instanceof PbBleDeviceBuzzer2) {
            return new PbBleDeviceBuzzer2((PbBleDeviceBuzzer2) device);
        }
        throw new IllegalArgumentException("Unknown device class " + device.getClass().getName());
    }
}
