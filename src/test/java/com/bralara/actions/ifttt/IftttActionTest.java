/*
 * Checks the webhook action in two steps. First, buildUri turns the loaded event name and key into
 * the webhook path and the trigger extras into value1 to value3. Then the request that trigger
 * makes is caught by a local proxy, which shows that it heads for the webhook host over HTTPS
 * without going further.
 */
package com.bralara.actions.ifttt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

import com.bralara.actions.RecordingCallbacks;
import com.bralara.actions.TriggerTypes;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IftttActionTest {
    @Test
    public void triggerFiresTheWebhookWithDeviceTriggerAndLocation() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        IftttAction action = new IftttAction(RecordingCallbacks.platformManager(context));
        Bundle configuration = new Bundle();
        configuration.putString("Event", "tag_clicked");
        configuration.putString("Key", "k3y");
        // The configuration's "Event" and "Key" become path segments of the webhook address.
        action.loadConfiguration(configuration);
        Bundle extras = new Bundle();
        extras.putLong("Action.EXTRA_DEVICE_ID", 0x0E0E11223344L);
        extras.putInt("Action.EXTRA_TRIGGER_TYPE", TriggerTypes.ShortClick);
        extras.putString("Action.EXTRA_LATITUDE_LONGITUDE", "51.5,-0.12");

        Uri uri = action.buildUri(extras);
        assertEquals("https://maker.ifttt.com/trigger/tag_clicked/with/key/k3y", uri.buildUpon().clearQuery().build().toString());
        assertEquals("Short click", uri.getQueryParameter("value2"));
        assertEquals("51.5,-0.12", uri.getQueryParameter("value3"));
        // The device id is written as six colon-separated hex bytes. The pattern ignores letter
        // case, so either case passes.
        assertTrue(uri.getQueryParameter("value1"), uri.getQueryParameter("value1").matches("(?i)0E:0E:11:22:33:44"));

        // The request is sent through a proxy on this machine, which sees where it goes.
        ProxySelector previous = ProxySelector.getDefault();
        // Port 0 picks a free port, and a backlog of one is enough for the single connection.
        // Accept waits at most 20 s.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            proxy.setSoTimeout(20000);
            ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", proxy.getLocalPort())));
            // The message is checked before the proxy has accepted or answered anything, so it
            // doesn't depend on the request getting through.
            assertEquals("IFTTT event tag_clicked fired", action.trigger(new RecordingCallbacks(context, null), extras).getMessage());
            try (Socket socket = proxy.accept()) {
                // An HTTPS request through a proxy begins with a CONNECT line naming the host and
                // port 443. The proxy never answers, so nothing goes further.
                assertEquals("CONNECT maker.ifttt.com:443 HTTP/1.1", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
            }
        } finally {
            // Restoring the previous selector keeps later tests in the same JVM from being routed
            // to a closed port.
            ProxySelector.setDefault(previous);
        }
    }
}
