/*
 * Bridges Bluetooth LE tag scanning to a Cordova web page and uploads the phone's location while
 * the activity is paused. onCreate prepares the WebView, the device factory and the JavaScript
 * interface. onStart builds two scanner managers. The foreground one pushes each matching
 * advertisement to the page through callRegisteredHandler, and the background one only records the
 * last matched serial number. onPause stops the foreground scan, starts the background scan and a
 * network-location listener that starts a LocationNetworkTask per fix once a serial is known, and
 * onResume reverses this and cancels those tasks. Device feature callbacks mostly log, and
 * connection changes also push a payload to the page.
 */
package com.velderix.app;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.WebView;

import com.bralara.bluetooth.PbBleScanRecord;
import com.bralara.bluetooth.PbBluetoothManager;
import com.bralara.bluetooth.PbBluetoothManagerCallbacks;
import com.bralara.bluetooth.PbDeviceScannerManager;
import com.bralara.bluetooth.content.PbBluetoothPreferences;
import com.bralara.bluetooth.devices.PbBleDevice;
import com.bralara.bluetooth.devices.PbBleDeviceBuzzer1;
import com.bralara.bluetooth.devices.PbBleDeviceBuzzer2;
import com.bralara.bluetooth.devices.PbBleDeviceFactory;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures;
import com.bralara.bluetooth.devices.PbBleDeviceHoney;
import com.bralara.bluetooth.devices.PbBleDeviceModelNumbers;
import com.bralara.common.content.PbCommonPreferences;
import com.bralara.common.os.PbPlatformManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is added as both passive and active listener on every device either scanner
 * matches, so the feature and connection callbacks below come from those tags.
 */
public class MainActivity extends CordovaActivity
        implements PbBleDevice.PbBleDeviceConnectionCallbacks, PbBleDevice.IPbBleDeviceListener, PbBleDeviceBuzzer1.IPbBleDeviceBuzzer1Listener, PbBleDeviceBuzzer2.IPbBleDeviceBuzzer2Listener, PbBleDeviceHoney.IPbBleDeviceHoneyListener
{
    private LocationManager locationManager;
    private PbBluetoothManager mBluetoothManager;
    private PbBluetoothPreferences mBluetoothPreferences;
    private PbPlatformManager mPlatformManager;
    private PbBleDeviceFactory mDeviceFactory;
    /**
     * Runs while the activity is in the foreground and feeds the page; it is started in onStart
     * and onResume and stopped in onPause.
     */
    PbDeviceScannerManager mDeviceScannerManager;
    /**
     * Runs only between onPause and the next onResume or onDestroy, and its only effect is setting
     * deviceSerialNumber.
     */
    PbDeviceScannerManager mDeviceBackgroundScannerManager;
    PbDeviceScannerManager.DeviceScannerCallbacks mDeviceScannerCallbacks;
    private PbCommonPreferences mCommonPreferences;
    /**
     * Holds each upload task started while paused so that onResume can cancel them; the list is
     * only ever appended to.
     */
    List<LocationNetworkTask> networkTasks = new ArrayList<>();
    ScanSettings.Builder btSettings = new ScanSettings.Builder();
    Boolean mIsScanning;
    LocationManager lm;
    LocationListener mLocationListener;
    WebView webView;
    /**
     * Last serial number the background scanner matched. It is null until its first match, and
     * location fixes are not uploaded while it is null.
     */
    private String deviceSerialNumber;
    /**
     * Request code for the location permission; it is never assigned, so it keeps the int default
     * 0.
     */
    int MY_PERMISSIONS_ACCESS_FINE_LOCATION;



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // init must run before appView is read on the next line.
        super.init();

        this.webView = this.findViewById(appView.getView().getId());
        this.webView.getSettings().setJavaScriptEnabled(true);
        // isDebugSpeakEnabled reads mCommonPreferences, which is only assigned in onStart, so the
        // factory must not ask for it before then.
        this.mDeviceFactory = new PbBleDeviceFactory(new PbBleDevice.PbBleDeviceCallbacks() {
            @Override
            public Context getApplicationContext() {
                return MainActivity.this;
            }
            @Override
            public boolean isDebugSpeakEnabled() {
                return mCommonPreferences.getDebugSpeakEnabled();
            }
        });
        // Exposed to page script under the name Android. It is added before loadUrl so that the
        // first page load already sees it.
        this.webView.addJavascriptInterface(new WebAppInterface(this, this.mDeviceFactory, this.webView, this), "Android");
        this.webView.loadUrl(launchUrl);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        btSettings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        btSettings.setReportDelay(0);

        // Recreated on every onStart. The manager callbacks below read these fields at call time,
        // so they always use the current instances.
        mCommonPreferences = new PbCommonPreferences(this);
        mBluetoothPreferences = new PbBluetoothPreferences(this);
        mPlatformManager = new PbPlatformManager(this, mCommonPreferences);

        mBluetoothManager = new PbBluetoothManager(new PbBluetoothManagerCallbacks() {
            @Override
            public Context getApplicationContext() {
                return MainActivity.this;
            }
            @Override
            public boolean getDebugScanSoundsEnabled() {
                return mBluetoothPreferences.getDebugScanSoundsEnabled();
            }
            @Override
            public int getBleSdkVersion() {
                return mBluetoothPreferences.getBleSdkVersion();
            }
            @Override
            public int getBleScanDurationMillis() {
                return mBluetoothPreferences.getBleScanDurationMillis();
            }
            @Override
            public int getBleScanPauseMillis() {
                return mBluetoothPreferences.getBleScanPauseMillis();
            }
            @Override
            public int getBleScanMode() {
                return mBluetoothPreferences.getBleScanMode();
            }
            @Override
            public int getBleScanRssiMin() {
                return mBluetoothPreferences.getBleScanRssiMin();
            }
        });

        mBluetoothManager.bluetoothAdapterEnable(true);

        // Instantiate and hook up mDeviceScannerCallbacks...
        mDeviceScannerCallbacks = new PbDeviceScannerManager.DeviceScannerCallbacks() {

                // This one callback object is attached to both scanner managers, so these logs can
                // come from either scan.
                @Override
                public void onScanningStarted(boolean isBluetoothAdapterEnabled) {
                    Log.d("DeviceScanned", "Starting to scan!");
                }

                @Override
                public void onDeviceAdded(PbBleDevice pbBleDevice) {
                    Log.d("Device", String.valueOf(pbBleDevice.getMacAddressLong()));
                    // Called when a device is added to the scanner's result set.
                }

                @Override
                public void onScanningStopped(long elapsedSinceStartedMillis) {
                    Log.d("DeviceScanned", "Stopped!");
                }

                @Override
                public void onDeviceRemoved(PbBleDevice pbBleDevice, long l) {

                }


            };

        // Overrides the per-advertisement hook. Only names exactly equal to one of the two
        // literals are handled, and anything else is ignored, including a missing name that
        // String.valueOf turns into "null".
        mDeviceScannerManager = new PbDeviceScannerManager(this, mBluetoothManager, mDeviceFactory) {
            @Override
            public void onDeviceScanned(BluetoothDevice btleDevice, int rssi, PbBleScanRecord scanRecord) {
                String bluetoothDeviceName = String.valueOf(scanRecord.getDeviceName());

                if (bluetoothDeviceName.equals("BCMK") || bluetoothDeviceName.equals("snck")) {
                    Log.d("DeviceScanned", bluetoothDeviceName);

                    // modelNumber picks the device class the factory builds: one literal name maps
                    // to BUZZER2 and the other to BUZZER1.
                    Integer modelNumber = 0;

                    if (bluetoothDeviceName.equals("BCMK")) {
                        modelNumber = PbBleDeviceModelNumbers.BUZZER2;
                    } else {
                        modelNumber = PbBleDeviceModelNumbers.BUZZER1;
                    }

                    // Each matching scan result takes the tag's device from the factory and
                    // registers this activity on it again.
                    PbBleDevice pbBleDevice = mDeviceFactory.createDevice(btleDevice, modelNumber);

                    pbBleDevice.addPassiveListener(MainActivity.this);

                    pbBleDevice.addActiveListener(MainActivity.this);
                    // Every field is a string. A device without the battery feature gets "10" for
                    // both volts and percent, so that parseData always finds all five keys it
                    // reads.
                    JSONObject object = new JSONObject();
                    try {
                        object.put("serial_number", pbBleDevice.getMacAddressString());
                        object.put("signal", String.valueOf(rssi));
                        object.put("type", String.valueOf(pbBleDevice.getModelNumber()));
                        Log.d("DeviceScanned", String.valueOf(pbBleDevice.getModelNumber()));

                        if (pbBleDevice instanceof PbBleDeviceFeatures.IFeatureBatteryLevel) {
                            String volts = String.valueOf(((PbBleDeviceFeatures.IFeatureBatteryLevel) pbBleDevice).getBatteryLevelMilliVolts());
                            String percent = String.valueOf(((PbBleDeviceFeatures.IFeatureBatteryLevel) pbBleDevice).getBatteryLevelPercent());

                            object.put("volts", volts);
                            object.put("percent", percent);
                        } else {
                            object.put("volts", "10");
                            object.put("percent", "10");
                        }
                        String parsedData = parseData(object);

                        // parsedData already has its quotes backslash-escaped, so it fits inside
                        // the double-quoted JavaScript string literal, and the page handler
                        // receives plain JSON text.
                        webView.loadUrl("javascript:callRegisteredHandler(\"dashboardSignalStrength\", \"" + parsedData + "\")", null);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        };

        // Background scanner used while paused. It builds the same payload but adds no
        // volts/percent fallback; only the serial number is kept, for the location uploads.
        // One that a pause started before a stop is stopped before it is replaced.
        if (mDeviceBackgroundScannerManager != null) {
            mDeviceBackgroundScannerManager.stopScanning();
        }
        mDeviceBackgroundScannerManager = new PbDeviceScannerManager(this, mBluetoothManager, mDeviceFactory) {
            @Override
            public void onDeviceScanned(BluetoothDevice btleDevice, int rssi, PbBleScanRecord scanRecord) {
                String bluetoothDeviceName = String.valueOf(scanRecord.getDeviceName());

                if (bluetoothDeviceName.equals("snck") || bluetoothDeviceName.equals("BCMK")) {

                    Integer modelNumber = 0;

                    if (bluetoothDeviceName.equals("BCMK")) {
                        modelNumber = PbBleDeviceModelNumbers.BUZZER2;
                    } else {
                        modelNumber = PbBleDeviceModelNumbers.BUZZER1;
                    }

                    // Built the same way as in the foreground scanner, so the device also gets
                    // this activity as a listener while paused.
                    PbBleDevice pbBleDevice = mDeviceFactory.createDevice(btleDevice, modelNumber);

                    pbBleDevice.addPassiveListener(MainActivity.this);

                    pbBleDevice.addActiveListener(MainActivity.this);

                    JSONObject object = new JSONObject();
                    try {
                        object.put("serial_number", pbBleDevice.getMacAddressString());
                        object.put("signal", String.valueOf(rssi));
                        object.put("type", String.valueOf(pbBleDevice.getModelNumber()));

                        if (pbBleDevice instanceof PbBleDeviceFeatures.IFeatureBatteryLevel) {
                            String volts = String.valueOf(((PbBleDeviceFeatures.IFeatureBatteryLevel) pbBleDevice).getBatteryLevelMilliVolts());
                            String percent = String.valueOf(((PbBleDeviceFeatures.IFeatureBatteryLevel) pbBleDevice).getBatteryLevelPercent());
                            object.put("volts", volts);
                            object.put("percent", percent);
                        }
                        // Overwritten on every match, so with several tags in range the uploads
                        // use whichever one was seen last.
                        MainActivity.this.deviceSerialNumber = object.getString("serial_number");
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        };

        // The request is asynchronous, and scanning below starts without waiting for the answer.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, MY_PERMISSIONS_ACCESS_FINE_LOCATION);
        }

        // Add the callbacks, and start scanning.
        mDeviceBackgroundScannerManager.attach(mDeviceScannerCallbacks);
        // The background manager is attached above but only starts scanning in onPause; only the
        // foreground manager scans now.
        mDeviceScannerManager.attach(mDeviceScannerCallbacks);
        mIsScanning = true;
        mDeviceScannerManager.scan(true);

        Log.d("DeviceScanned", "Start!");

        Log.d("DeviceLight", this.webView.getTitle());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        btSettings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        btSettings.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
        btSettings.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        btSettings.setReportDelay(0);

        // lm stays null until the first onPause with the permission granted, so the resume that
        // follows onStart skips the removal.
        if(this.lm != null) {
            lm.removeUpdates(mLocationListener);
        }

        // Cancels every task started while paused. cancel(true) also asks to interrupt an upload
        // already running, whose failure the task only logs.
        for (int x = 0; x < this.networkTasks.size(); x++) {
            this.networkTasks.get(x).cancel(true);
        }

        // Switches back to foreground scanning: the background manager is detached and stopped,
        // and the foreground one, detached in onPause, is attached again and restarted.
        this.mDeviceBackgroundScannerManager.detach(this.mDeviceScannerCallbacks);
        this.mDeviceBackgroundScannerManager.stopScanning();

        this.mDeviceScannerManager.attach(this.mDeviceScannerCallbacks);
        this.mDeviceScannerManager.scan(true);

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        btSettings.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);

        // Detached and stopped here and attached again in onResume, so the two methods must stay
        // paired.
        mDeviceScannerManager.detach(this.mDeviceScannerCallbacks);
        mDeviceScannerManager.stopScanning();

        // Not denied means granted. Without the permission, no location listener is registered.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_DENIED) {
            lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // A new listener replaces mLocationListener on each pause, and onResume removes
            // whichever one is stored here.
            mLocationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    if (location != null) {
                        double longitude = location.getLongitude();
                        double latitude = location.getLatitude();
                        // Fixes that arrive before the background scanner has matched a tag are
                        // dropped.
                        if (MainActivity.this.deviceSerialNumber != null) {
                            LocationNetworkTask networkTask = new LocationNetworkTask();
                            // The order must match what LocationNetworkTask reads: latitude,
                            // longitude, then serial number.
                            networkTask.execute(String.valueOf(latitude), String.valueOf(longitude), MainActivity.this.deviceSerialNumber);
                            MainActivity.this.networkTasks.add(networkTask);
                        }
                    }
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };

            // Only the network provider is used. If it is off, no fixes arrive but the background
            // scan still starts. A minimum time of 0 and distance of 0 ask for every fix, and each
            // fix starts its own upload.
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
            }
        }

        this.mDeviceBackgroundScannerManager.attach(this.mDeviceScannerCallbacks);
        this.mDeviceBackgroundScannerManager.scan(true);
    }

    @Override
    public void onDestroy()
    {
        // Finished while paused: the location updates and the background scan end here.
        if (this.lm != null) {
            lm.removeUpdates(mLocationListener);
        }
        if (this.mDeviceBackgroundScannerManager != null) {
            this.mDeviceBackgroundScannerManager.stopScanning();
        }
        super.onDestroy();
    }

    /**
     * Like the other feature callbacks here, it only logs (or does nothing) and returns false.
     */
    @Override
    public boolean onFeatureChanged(PbBleDeviceFeatures.IFeatureSignalLevelRssi feature) {
        Log.d("Device", "Signal!");
        return false;
    }

    /**
     * When the flash feature reports flashing, builds an action description, logs it and tells the
     * page triggerActionSuccess with an empty object. When it is not flashing, it only logs the
     * MAC address. It takes the WebView as a parameter, unlike the flash override further down.
     */
    public boolean onFlashChanged(PbBleDeviceFeatures.IFeatureFlash feature, WebView webView) {
        PbBleDevice device = feature.getDevice();
        Boolean isFlashing = feature.getIsFlashing();
        Log.d("DeviceLight", "Mac Address=" + device.getMacAddressString());

        if (isFlashing) {
            Log.d("DeviceLight", String.valueOf(feature.getIsFlashing()));

            String pattern = "lm_large";
            String type = "light";
            String action = "stop";
            // Quotes are written as backslash-quote, as in parseData, but this text is only logged
            // and never sent to the page.
            String actionJson = "{ \\\"deviceType\\\": \\\"" + pattern + "\\\", \\\"type\\\": \\\"" + type + "\\\", \\\"action\\\": \\\"" + action + "\\\" }";

            webView.requestFocus();
            Log.d("DeviceLight", webView.getTitle());
            Log.d("DeviceLight", actionJson);
            webView.loadUrl("javascript:callRegisteredHandler(\"triggerActionSuccess\", \"{}\")", null);
        }
        return false;
    }

    @Override
    public boolean onFeatureChanged(PbBleDeviceFeatures.IFeatureBeep feature) {
        Log.d("DeviceSound", "Mac Address=" + feature.getDevice().getMacAddressString());
        Log.d("DeviceSound", String.valueOf(feature.getIsBeeping()));
        return false;
    }

    @Override
    public boolean onFeatureChanged(PbBleDeviceFeatures.IFeatureShortClick feature) {
        Log.d("Device Click", "Mac Address=" + feature.getDevice().getMacAddressString());
        return false;
    }

    @Override
    public boolean onBatteryLevelMilliVoltsChanged(PbBleDeviceFeatures.IFeatureBatteryLevel pbBleDeviceFeatureBatteryLevel) {
        Log.d("Device Batt", "Mac Address=" + pbBleDeviceFeatureBatteryLevel.getDevice().getMacAddressString());
        return false;
    }

    @Override
    public boolean onBatteryChargingChanged(PbBleDeviceFeatures.IFeatureBatteryLevel pbBleDeviceFeatureBatteryLevel) {
        Log.d("Device Batt Level", "Mac Address=" + pbBleDeviceFeatureBatteryLevel.getDevice().getMacAddressString());
        return false;
    }

    @Override
    public boolean onFeatureChanged(PbBleDeviceFeatures.IFeatureAdvertisementSpeed feature) {
        return false;
    }

    /**
     * Sends the same payload shape as the foreground scan, but with the device's realtime RSSI and
     * to the page's signalStrength handler instead of dashboardSignalStrength. It does this for
     * every state change before the state is looked at, and the switch then does nothing even for
     * ServicesDiscovered.
     */
    @Override
    public void onDeviceConnectionStateChanged(PbBleDevice pbBleDevice, PbBleDevice.PbBleDeviceConnectionState newConnectionState) {
        Log.d("DeviceConnection", "onDeviceConnectionStateChanged: newState=" + pbBleDevice.getModelNumber());

        JSONObject object = new JSONObject();

        try {
            object.put("serial_number", pbBleDevice.getMacAddressString());
            object.put("signal", String.valueOf(pbBleDevice.getSignalLevelRssiRealtime()));
            object.put("type", String.valueOf(pbBleDevice.getModelNumber()));
            boolean hasBattery = pbBleDevice instanceof PbBleDeviceFeatures.IFeatureBatteryLevel;
            object.put("volts", hasBattery ? String.valueOf(((PbBleDeviceFeatures.IFeatureBatteryLevel) pbBleDevice).getBatteryLevelMilliVolts()) : "10");
            object.put("percent", hasBattery ? String.valueOf(((PbBleDeviceFeatures.IFeatureBatteryLevel) pbBleDevice).getBatteryLevelPercent()) : "10");

            String parsedData = parseData(object);
            webView.loadUrl("javascript:callRegisteredHandler(\"signalStrength\", \"" + parsedData + "\")", null);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        switch(newConnectionState) {
            case ServicesDiscovered:
                break;
        }
    }

    /**
     * Empty hook; the scanner callbacks in onStart log instead of calling it or onScanningStopped.
     */
    protected void onScanningStarted() {
        // Subclasses can override this method.
    }

    protected void onScanningStopped() {
        // Subclasses can override this method.
    }

    /**
     * Turns a raw payload into escaped JSON text for a JavaScript string literal. The type is read
     * as a string and mapped: "0" becomes honey, "7" becomes nock with product nock_gt, and "8"
     * becomes location_marker with product lm_large. Any other value gives type "0" and product
     * default. The three checks test distinct values, so at most one of them applies.
     */
    public String parseData(JSONObject object) {
        String deviceType;
        String productName = "default";

        try {
            String type = String.valueOf(object.get("type"));

            deviceType = "0";

            if (type.equals("0")) {
                deviceType = "honey";
            }

            if (type.equals("7")) {
                Log.d("DeviceType", "nock");
                Log.d("DeviceType", String.valueOf(object.get("serial_number")));
                deviceType = "nock";
                productName = "nock_gt";
            }

            if (type.equals("8")) {
                deviceType = "location_marker";
                productName = "lm_large";
            }

            Log.d("DeviceID", String.valueOf(object.get("serial_number")));
            Log.d("DeviceID", productName);

            // Example: type "8", serial "AA:BB", signal "-60", volts "3000", percent "90" gives {
            // \"productName\": \"lm_large\", \"serial_number\": \"AA:BB\", \"signal\": \"-60\",
            // \"type\": \"location_marker\", ... }. A missing key makes get throw a JSONException,
            // which is rethrown unchecked.
            return "{ \\\"productName\\\": \\\"" + productName + "\\\", \\\"serial_number\\\": \\\"" + object.get("serial_number") + "\\\", \\\"signal\\\": \\\"" + object.get("signal") + "\\\", \\\"type\\\": \\\"" + deviceType + "\\\", \\\"volts\\\": \\\"" + object.get("volts") + "\\\" , \\\"percent\\\": \\\"" + object.get("percent") + "\\\" }";
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean onFeatureChanged(PbBleDeviceFeatures.IFeatureTemperatureCelsius pbBleDeviceFeatureTemperatureCelsius) {
        return false;
    }

    /**
     * The flash callback the interface requires. It does nothing; the logging method above with
     * the extra WebView parameter is separate.
     */
    @Override
    public boolean onFeatureChanged(PbBleDeviceFeatures.IFeatureFlash pbBleDeviceFeatureFlash) {
        return false;
    }

    /**
     * These getters return null before the first onStart, except getDeviceFactory, whose value is
     * set in onCreate.
     */
    public PbCommonPreferences getCommonPreferences() { return mCommonPreferences; }

    public PbBluetoothPreferences getBluetoothPreferences() { return mBluetoothPreferences; }

    public PbPlatformManager getPlatformManager() { return mPlatformManager; }

    public PbBleDeviceFactory getDeviceFactory() { return mDeviceFactory; }

    public PbBluetoothManager getBluetoothManager() { return mBluetoothManager; }

}
