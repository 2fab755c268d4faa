/*
 * Robolectric tests of MainActivity covering its WebView page, the JavaScript bridge named
 * "Android", BLE scanning, GATT writes to tags, and location uploads while paused. Before each
 * test, start() clears the recorded page calls, grants location and Bluetooth permissions, and
 * enables the adapter and the network provider. It then creates the MARKER and NOCK tags, sets up
 * the activity and keeps its bridge. TagStandIn plays each tag through Robolectric's Bluetooth
 * shadows, and PageRecorder, registered as the WebView shadow, collects each script the page
 * receives. Tests call AppStart.idle after each action before checking results.
 */
package com.velderix.app;

import static com.velderix.app.AppStart.HONEY;
import static com.velderix.app.AppStart.MARKER;
import static com.velderix.app.AppStart.NOCK;
import static com.velderix.app.AppStart.idle;
import static com.velderix.app.AppStart.payload;
import static com.velderix.app.AppStart.request;
import static com.velderix.app.AppStart.tag;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.bralara.bluetooth.PbDeviceScannerManager;
import com.bralara.bluetooth.devices.PbBleDevice;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.bluetooth.PbGattUuids;
import com.velderix.app.standins.DeviceApiServer;
import com.velderix.app.standins.PageRecorder;
import com.velderix.app.standins.TagStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class MainActivityTest {

    /**
     * Expected write bytes, compared with assertArrayEquals: FLASH for triggerLight on the marker,
     * BEEP_AND_FLASH for triggerSound on the nock, and OFF for either stop.
     */
    private static final byte[] FLASH = {1};
    private static final byte[] BEEP_AND_FLASH = {1, 1, 1};
    private static final byte[] OFF = {2, 1, 1, 1, 1, 1, 1, 1};

    private LocationManager locationManager;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebAppInterface bridge;
    private TagStandIn marker;
    private TagStandIn nock;

    @Before
    public void start() {
        PageRecorder.calls.clear();
        // Granted before the activity is built, so its setup already finds location and Bluetooth
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The pause test simulates its location fix from this provider.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Created before setup(). Each tag sets a GATT connection interceptor on its device, so
        // any connection the app opens to it is answered by the tag.
        marker = tag(MARKER, "BCMK");
        nock = tag(NOCK, "snck");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The object the activity added to its WebView under "Android", read back from the shadow
        // so that tests call it as the page would.
        bridge = (WebAppInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    @Test
    public void startLoadsThePageWithTheBridge() {
        assertEquals("file:///android_asset/www/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertNotNull(bridge);
    }

    @Test
    public void scannedTagsReachThePageAndOtherNamesDoNot() {
        // Three advertisements: marker, nock, and a third named "find" with the finder service
        // UUID. Only the first two are expected on the page, in that order.
        marker.advertise(-60, 0x100E, payload(MARKER));
        nock.advertise(-72, 0x0F0E, payload(NOCK));
        new TagStandIn("0E:0E:01:02:03:04", "find", PbGattUuids.BRALARA_FINDER_SERVICE.getUuid()).advertise(-50, 0x0E0E, payload("0E:0E:01:02:03:04"));
        idle(1);
        assertEquals(2, PageRecorder.calls.size());
        // The full JSON for the marker, escaped twice: once as a Java string and once as a JS
        // string. The signal is the advertised RSSI of -60, and volts and percent read -1.
        assertEquals("callRegisteredHandler(\"dashboardSignalStrength\", \"{ \\\"productName\\\": \\\"lm_large\\\", \\\"serial_number\\\": \\\"0E10A1B2C3D4\\\", "
                + "\\\"signal\\\": \\\"-60\\\", \\\"type\\\": \\\"location_marker\\\", \\\"volts\\\": \\\"-1\\\" , \\\"percent\\\": \\\"-1\\\" }\")", PageRecorder.calls.get(0));
        assertTrue(PageRecorder.calls.get(1).contains("\\\"productName\\\": \\\"nock_gt\\\", \\\"serial_number\\\": \\\"0E0F11223344\\\""));
    }

    @Test
    public void triggerAndStopReachTheTag() {
        bridge.triggerLight(request(MARKER, "location_marker"));
        idle(1);
        // The first trigger is answered with triggerActionSuccess as the newest page call.
        assertEquals("callRegisteredHandler(\"triggerActionSuccess\", \"{}\")", PageRecorder.calls.get(PageRecorder.calls.size() - 1));
        // A second trigger before the stop. The marker still records only two writes, FLASH then
        // OFF, so the repeat adds none.
        bridge.triggerLight(request(MARKER, "location_marker"));
        idle(1);
        bridge.stopLight(request(MARKER, "location_marker"));
        idle(1);
        bridge.triggerSound(request(NOCK, "nock"));
        idle(1);
        bridge.stopSound(request(NOCK, "nock"));
        idle(1);
        assertEquals(2, marker.getWrites().size());
        assertArrayEquals(FLASH, marker.getWrites().get(0));
        assertArrayEquals(OFF, marker.getWrites().get(1));
        assertEquals(2, nock.getWrites().size());
        assertArrayEquals(BEEP_AND_FLASH, nock.getWrites().get(0));
        assertArrayEquals(OFF, nock.getWrites().get(1));
    }

    @Test
    public void malformedBridgeRequestsFail() {
        // A request carrying only an id, and a string that is not JSON, must each throw from the
        // bridge call.
        assertThrows(RuntimeException.class, () -> bridge.triggerLight("{\"id\": \"" + MARKER + "\"}"));
        assertThrows(RuntimeException.class, () -> bridge.stopSound("not json"));
    }

    @Test
    public void syncConnectsAndDisconnectsAHoneyAndTheListeningPageHearsIt() {
        // Unlike MARKER and NOCK, the HONEY tag is made here, after setup.
        TagStandIn tag = tag(HONEY, "honey");
        bridge.syncDevice(request(HONEY, "honey"));
        idle(1);
        // Gets the device for HONEY from the activity's factory, so its connection state can be
        // read after the sync.
        PbBleDevice honey = activity.getDeviceFactory().createDevice(PbBluetoothUtils.macAddressStringToLong(HONEY), 0);
        // Exactly one GATT connection was opened to the tag, and the device is Disconnected again
        // afterwards.
        assertEquals(1, shadowOf(tag.getDevice()).getBluetoothGatts().size());
        assertEquals(PbBleDevice.PbBleDeviceConnectionState.Disconnected, honey.getConnectionState());
        assertTrue(PageRecorder.calls.size() >= 2);
        // The first page call is a signalStrength report whose product name is default.
        assertTrue(PageRecorder.calls.get(0).startsWith("callRegisteredHandler(\"signalStrength\", \"{ \\\"productName\\\": \\\"default\\\", \\\"serial_number\\\": \\\"0E0A55667788\\\""));
    }

    @Test
    public void pauseUploadsLocationFixesForTheSeenTagAndResumeScansAgain() throws Exception {
        try (DeviceApiServer server = new DeviceApiServer()) {
            // Points the upload expected below at this server. The finally block clears the
            // property so later tests don't see a closed server's port.
            System.setProperty("velderix.api.url", server.apiUrl());
            controller.pause();
            marker.advertise(-65, 0x100E, payload(MARKER));
            idle(1);
            // While paused, a scan result doesn't reach the page, but the seen marker is expected
            // to be uploaded once a fix arrives.
            assertEquals(0, PageRecorder.calls.size());
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(52.5);
            fix.setLongitude(13.25);
            shadowOf(locationManager).simulateLocation(fix);
            idle(1);
            // Waits up to 10 s for the server to receive one upload. Its path carries the marker's
            // serial, and its body the fix's coordinates.
            assertTrue(server.awaitUploads(1, 10000));
            assertEquals("PUT /api/v1/devices/0E10A1B2C3D4/update_last_seen", server.getUploads().get(0).request);
            assertTrue(server.getUploads().get(0).body.contains("\"lat\": \"52.5\", \"lng\": \"13.25\""));
            controller.resume();
            // After resume, a new advertisement reaches the page again, carrying its RSSI of -58.
            marker.advertise(-58, 0x100E, payload(MARKER));
            idle(1);
            assertEquals(1, PageRecorder.calls.size());
            assertTrue(PageRecorder.calls.get(0).contains("\\\"signal\\\": \\\"-58\\\""));
        } finally {
            System.clearProperty("velderix.api.url");
        }
    }

    @Test
    public void aStoppedOrFinishedActivityLeavesNoBackgroundScanOrLocationListener() {
        // Paused, stopped and started again: the scanner that the pause started is stopped.
        controller.pause();
        PbDeviceScannerManager background = activity.mDeviceBackgroundScannerManager;
        assertTrue(background.isScanning());
        controller.stop().start();
        assertFalse(background.isScanning());

        // Paused and finished: the location listener and the background scan go.
        controller.resume().pause();
        // Exactly one location listener is registered after the second pause, and destroy must
        // remove it.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        controller.stop().destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertFalse(activity.mDeviceBackgroundScannerManager.isScanning());
    }
}
