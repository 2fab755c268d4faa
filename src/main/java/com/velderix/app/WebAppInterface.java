/*
 * Bridges JavaScript in a WebView to Bluetooth devices: each exposed method takes a JSON string,
 * gets a device from the factory using the MAC address in "id", and then flashes it, beeps it,
 * stops either, or connects briefly. The light and sound methods share the same lookup, where
 * "deviceType" equal to "nock" selects one model number and anything else selects the other. After
 * a state request, MainActivity is told through its change callbacks. syncDevice instead registers
 * MainActivity as a listener before connecting. Malformed JSON or a missing key surfaces as a
 * RuntimeException wrapping the JSONException.
 */
package com.velderix.app;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.bralara.bluetooth.devices.PbBleDevice;
import com.bralara.bluetooth.devices.PbBleDeviceFactory;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures;
import com.bralara.bluetooth.devices.PbBleDeviceModelNumbers;
import com.bralara.common.bluetooth.PbBluetoothUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods marked JavascriptInterface become callable from page script once this object is added to
 * the WebView, and Android runs them on a WebView background thread rather than the main thread.
 */
class WebAppInterface {

    private Context context;
    private WebView webView;
    private PbBleDeviceFactory deviceFactory;
    /**
     * Receives the change notification after each request and, in syncDevice, the device's passive
     * events.
     */
    private MainActivity mainActivity;

    /** Instantiate the interface and set the context. */
    WebAppInterface(Context c, PbBleDeviceFactory factory, WebView v, MainActivity activity) {
        this.context = c;
        this.deviceFactory = factory;
        this.webView = v;
        this.mainActivity = activity;

    }

    /** Triggers the light from the web. */
    @JavascriptInterface
    public void triggerLight(String engageReq) {
        // Parse the engageReq string for details about the devices, light, sound etc
        try {

            // get throws JSONException when "deviceType" or "id" is absent, and the catch below
            // rethrows it unchecked.
            JSONObject engageRequest = new JSONObject(engageReq);
            // Device type 7 for "nock", 8 otherwise
            Integer devType = PbBleDeviceModelNumbers.BUZZER1;
            // String.valueOf lets a non-string JSON value compare by its text, and the match is
            // exact and case-sensitive, so "Nock" selects BUZZER2.
            if(!String.valueOf(engageRequest.get("deviceType")).equals("nock")) {
                devType = PbBleDeviceModelNumbers.BUZZER2;
            }
            // The "id" text is converted from MAC address form to a long, and that long together
            // with the model number is what the factory receives.
            PbBleDevice bleDevice = deviceFactory.createDevice(PbBluetoothUtils.macAddressStringToLong(String.valueOf(engageRequest.get("id"))), devType);

            // A device without the flash feature is skipped without logging or any callback.
            if (bleDevice instanceof PbBleDeviceFeatures.IFeatureFlash) {
                PbBleDeviceFeatures.IFeatureFlash device = (PbBleDeviceFeatures.IFeatureFlash) bleDevice;
                 Boolean isFlashing = device.getIsFlashing();

                // The flash is requested only when it is not already running, but the callback
                // below runs in both cases.
                if (!isFlashing) {
                    device.requestFlash(true);
                    // Logs the value read before the request, so inside this branch it is always
                    // false.
                    Log.d("DeviceLight", String.valueOf(isFlashing));
                }
                // Only this method passes the WebView along, through onFlashChanged rather than
                // onFeatureChanged.
                mainActivity.onFlashChanged(device, webView);
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);

        }
    }


    @JavascriptInterface
    public void triggerSound(String engageReq) {
        // Parse the engageReq string for details about the devices, light, sound etc
        try {

            // Same parse and model selection as triggerLight, so a missing key throws here too.
            JSONObject engageRequest = new JSONObject(engageReq);
            Integer devType = PbBleDeviceModelNumbers.BUZZER1;
            if(!String.valueOf(engageRequest.get("deviceType")).equals("nock")) {
                devType = PbBleDeviceModelNumbers.BUZZER2;
            }
            PbBleDevice bleDevice = deviceFactory.createDevice(PbBluetoothUtils.macAddressStringToLong(String.valueOf(engageRequest.get("id"))), devType);

            if (bleDevice instanceof PbBleDeviceFeatures.IFeatureBeep) {
                PbBleDeviceFeatures.IFeatureBeep device = (PbBleDeviceFeatures.IFeatureBeep) bleDevice;
                Boolean isBeeping = device.getIsBeeping();

                // A beep is requested only when the device is silent, but onFeatureChanged still
                // fires if it was already beeping.
                if (!isBeeping) {
                    device.requestBeep(true);
                }
                mainActivity.onFeatureChanged(device);
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);

        }


    }

    @JavascriptInterface
    public void stopLight(String engageReq) {
        // Parse the engageReq string for details about the devices, light, sound etc

        try {

            // Stop requests use the same JSON shape as the trigger calls, with "id" and
            // "deviceType".
            JSONObject pauseRequest = new JSONObject(engageReq);
            Integer devType = PbBleDeviceModelNumbers.BUZZER1;
            if(!String.valueOf(pauseRequest.get("deviceType")).equals("nock")) {
                devType = PbBleDeviceModelNumbers.BUZZER2;
            }
            PbBleDevice bleDevice = deviceFactory.createDevice(PbBluetoothUtils.macAddressStringToLong(String.valueOf(pauseRequest.get("id"))), devType);

            if (bleDevice instanceof PbBleDeviceFeatures.IFeatureFlash) {
                PbBleDeviceFeatures.IFeatureFlash device = (PbBleDeviceFeatures.IFeatureFlash) bleDevice;
                Boolean isFlashing = device.getIsFlashing();

                // On a device that is not flashing, no request is sent, though MainActivity is
                // still notified.
                if (isFlashing) {
                    // Now turn off the light beacon
                    device.requestFlash(false);

                }

                Log.d("DeviceLightStop", engageReq);
                mainActivity.onFeatureChanged(device);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);

        }


    }

    @JavascriptInterface
    public void stopSound(String engageReq) {
        // Parse the engageReq string for details about the devices, light, sound etc

        try {

            JSONObject pauseRequest = new JSONObject(engageReq);
            Integer devType = PbBleDeviceModelNumbers.BUZZER1;
            if(!String.valueOf(pauseRequest.get("deviceType")).equals("nock")) {
                devType = PbBleDeviceModelNumbers.BUZZER2;
            }
            PbBleDevice bleDevice = deviceFactory.createDevice(PbBluetoothUtils.macAddressStringToLong(String.valueOf(pauseRequest.get("id"))), devType);
            // This is logged before the feature check, so it appears even when the device cannot
            // beep.
            Log.d("DeviceSilence", "Quiet!");
            if (bleDevice instanceof PbBleDeviceFeatures.IFeatureBeep) {
                PbBleDeviceFeatures.IFeatureBeep device = (PbBleDeviceFeatures.IFeatureBeep) bleDevice;
                Boolean isBeeping = device.getIsBeeping();

                if (isBeeping) {
                    // Now turn off the beeping beacon
                    device.requestBeep(false);
                }
                mainActivity.onFeatureChanged(device);

            }

              }
            catch (JSONException e) {
            throw new RuntimeException(e);

        }


    }


    @JavascriptInterface
    public void syncDevice(String syncReq) {
        // Parse the syncReq string for details about the devices
        try {
            JSONObject syncRequest = new JSONObject(syncReq);
            // Sync reads only "id" and always uses HONEY_0, ignoring any "deviceType".
            Integer devType = PbBleDeviceModelNumbers.HONEY_0;
            PbBleDevice bleDevice = deviceFactory.createDevice(PbBluetoothUtils.macAddressStringToLong(String.valueOf(syncRequest.get("id"))), devType);
            // The listener is registered before connect so MainActivity can receive events raised
            // by the connection.
            bleDevice.addPassiveListener(mainActivity);
            bleDevice.connect();
            Log.d("DeviceSync", "synced!");
            // Now disconnect
            bleDevice.disconnect();

        } catch (JSONException e) {
            throw new RuntimeException(e);

        }


    }



}
