/*
 * Drives MainActivity end to end inside Robolectric and prints what happens, rather than
 * asserting. It points the app at a local DeviceApiServer through a system property, grants the
 * permissions, and enables Bluetooth and the network location provider. It then builds TagStandIn
 * tags whose write listeners print every write they receive. After each step, idle runs the
 * main-looper work that was posted, so the printed output keeps the order of the steps. page()
 * prints only the PageRecorder calls not printed before, using the static printed counter as its
 * cursor.
 */
package com.velderix.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.bralara.bluetooth.devices.PbBleDevice;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.bluetooth.PbGattUuids;
import com.velderix.app.standins.DeviceApiServer;
import com.velderix.app.standins.PageRecorder;
import com.velderix.app.standins.TagStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start in its host, Robolectric: MainActivity through create, start and resume with
 * Bluetooth on and the permissions granted, two tag stand-ins advertising (a BCMK location marker
 * and a snck nock; a Honey the activity listens to), the bridge called as the page's controls call it, then pause with a network
 * location fix, and resume. Prints each page call, each write a tag receives and each upload the
 * device API stand-in receives. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class AppStart {

    static final String MARKER = "0E:10:A1:B2:C3:D4";
    static final String NOCK = "0E:0F:11:22:33:44";
    static final String HONEY = "0E:0A:55:66:77:88";

    @Test
    public void start() throws Exception {
        try (DeviceApiServer server = new DeviceApiServer()) {
            // Set before MainActivity is built; the try-with-resources closes the server when the
            // run ends, also when a step throws.
            System.setProperty("velderix.api.url", server.apiUrl());
            Application application = RuntimeEnvironment.getApplication();
            shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

            TagStandIn marker = tag(MARKER, "BCMK");
            TagStandIn nock = tag(NOCK, "snck");

            // setup() takes the activity through create, start, post-create, resume and visible,
            // so the loaded URL and the JavaScript interface can be read right after.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            System.out.println("started: page " + shadowOf(activity.webView).getLastLoadedUrl());
            // The cast expects a WebAppInterface registered under the name "Android"; any other
            // object there throws ClassCastException.
            WebAppInterface bridge = (WebAppInterface) shadowOf(activity.webView).getJavascriptInterface("Android");

            // Both tags advertise before the looper is idled, so a single idle(1) delivers both
            // before page() prints.
            marker.advertise(-60, 0x100E, payload(MARKER));
            nock.advertise(-72, 0x0F0E, payload(NOCK));
            idle(1);
            page();

            // Each bridge call takes the JSON built by request() and is followed by idle(1), so
            // the tag writes print between the calls, in call order.
            bridge.triggerLight(request(MARKER, "location_marker"));
            idle(1);
            bridge.stopLight(request(MARKER, "location_marker"));
            idle(1);
            bridge.triggerSound(request(NOCK, "nock"));
            idle(1);
            bridge.stopSound(request(NOCK, "nock"));
            idle(1);
            // syncDevice registers the activity on a Honey tag, connects and disconnects it, and each
            // connection state reaches the page as signalStrength.
            TagStandIn honey = tag(HONEY, "honey");
            bridge.syncDevice(request(HONEY, "honey"));
            idle(1);
            // The Honey MAC is converted to the long form the device factory takes, so the
            // connection state of that device can be read after syncDevice.
            PbBleDevice honeyDevice = activity.getDeviceFactory().createDevice(PbBluetoothUtils.macAddressStringToLong(HONEY), 0);
            // The number of GATT objects Robolectric recorded on the tag's BluetoothDevice counts
            // the connections that syncDevice opened.
            System.out.println("tag " + HONEY + " (honey) connections opened: " + shadowOf(honey.getDevice()).getBluetoothGatts().size()
                    + ", now " + honeyDevice.getConnectionState());
            page();

            // Pausing first means the advertisement and the location fix below arrive while the
            // activity is paused.
            controller.pause();
            System.out.println("paused");
            marker.advertise(-65, 0x100E, payload(MARKER));
            idle(1);
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(52.52);
            fix.setLongitude(13.405);
            fix.setTime(System.currentTimeMillis());
            // simulateLocation hands the fix, stamped with the current time, to the listeners
            // registered on the network provider that was enabled at the start.
            shadowOf(locationManager).simulateLocation(fix);
            idle(1);
            // Waits for at least one upload, with 10000 passed as the limit, before listing every
            // upload the server received.
            server.awaitUploads(1, 10000);
            for (DeviceApiServer.Upload upload : server.getUploads()) {
                System.out.println("upload: " + upload);
            }

            controller.resume();
            System.out.println("resumed");
            nock.advertise(-70, 0x0F0E, payload(NOCK));
            idle(1);
            page();
            // The lifecycle is finished inside the try block, so the activity is destroyed before
            // the server closes.
            controller.pause().stop().destroy();
        }
    }

    private static int printed;

    private static void page() {
        // Starts from the static cursor, so each call prints only the entries added since the
        // previous call and then leaves printed at the list size.
        for (; printed < PageRecorder.calls.size(); printed++) {
            System.out.println("page: " + PageRecorder.calls.get(printed));
        }
    }

    static TagStandIn tag(String mac, String name) {
        // Each tag offers one service and one characteristic taken from PbGattUuids; the listener
        // prints each written value as space-separated upper case hex, e.g. {0x01, (byte) 0xAB}
        // prints "01 AB".
        TagStandIn tag = new TagStandIn(mac, name, PbGattUuids.BRALARA_BUZZER2_SERVICE.getUuid(),
                PbGattUuids.BRALARA_FINDER_CHARACTERISTIC1.getUuid());
        tag.setWriteListener((t, characteristic, value) -> {
            StringBuilder hex = new StringBuilder();
            for (byte b : value) {
                hex.append(String.format("%02X ", b));
            }
            System.out.println("tag " + mac + " (" + name + ") written: " + characteristic + " = " + hex.toString().trim());
        });
        return tag;
    }

    /** Manufacturer data after the company code: the last four MAC bytes, then the tag's state. */
    static byte[] payload(String mac) {
        // split(":") yields six parts, and parts 2 to 5 are parsed as hex and cast to byte, so a
        // part "C3" becomes (byte) 0xC3; the ten bytes after them are fixed.
        String[] parts = mac.split(":");
        return new byte[] {(byte) Integer.parseInt(parts[2], 16), (byte) Integer.parseInt(parts[3], 16),
                (byte) Integer.parseInt(parts[4], 16), (byte) Integer.parseInt(parts[5], 16),
                0, 0x04, 0, 0, 26, 0, (byte) 0xB8, 0x0B, 0, 0};
    }

    static String request(String mac, String deviceType) {
        // E.g. a MAC m with "nock" gives {"id": "m", "deviceType": "nock"}, the JSON that every
        // bridge method above is given.
        return "{\"id\": \"" + mac + "\", \"deviceType\": \"" + deviceType + "\"}";
    }

    static void idle(int seconds) {
        // Advances the main looper's clock by the given seconds and runs every task due by then,
        // delayed ones included.
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
    }
}
