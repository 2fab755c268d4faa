/*
 * Checks the URL action in two parts. Its static buildUri turns an address and the device id,
 * trigger type and location into a query. Its trigger posts the chosen values as a JSON object to
 * the configured address. A local HTTP server records each request it gets and answers 500 on
 * /fail, which shows the static urlRequest reporting a failure to its callback.
 */
package com.bralara.actions.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.bralara.actions.RecordingCallbacks;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlActionTest {
    @Test
    public void buildUriAddsTheSwitchedOnExtrasAndTriggerPostsThemAsJson() throws Exception {
        // A missing scheme becomes http and the host is lowercased. 255 is written as hex "ff",
        // and the location's comma is percent-encoded.
        assertEquals(Uri.parse("http://example.com/hook?d=ff&t=2&ll=51.5%2C-0.12"), UrlAction.buildUri("Example.com/hook", 255, 2, "51.5,-0.12"));
        // An id and type of -1 and a null location add no query, and an empty path becomes "/".
        assertEquals(Uri.parse("https://example.com/"), UrlAction.buildUri("https://example.com", -1, -1, null));

        // There is room for two recorded requests; a third would make add throw inside the
        // handler.
        BlockingQueue<String[]> requests = new ArrayBlockingQueue<String[]>(2);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                requests.add(new String[] { exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        new String(in.readAllBytes(), StandardCharsets.UTF_8), exchange.getRequestHeaders().getFirst("User-Agent"),
                        exchange.getRequestHeaders().getFirst("Content-Type") });
            }
            if (exchange.getRequestURI().getPath().equals("/fail")) {
                // The reply is 500 with the two-byte body "no". The -1 below means a 200 with no
                // body.
                exchange.sendResponseHeaders(500, 2);
                exchange.getResponseBody().write("no".getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.sendResponseHeaders(200, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            Application context = RuntimeEnvironment.getApplication();
            UrlAction action = new UrlAction(RecordingCallbacks.platformManager(context));
            Bundle configuration = new Bundle();
            configuration.putString("RequestUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/hook");
            // With SendLocation off, the location extra is left out, so the body holds only d and
            // t.
            configuration.putBoolean("SendLocation", false);
            action.loadConfiguration(configuration);
            Bundle extras = new Bundle();
            extras.putLong("Action.EXTRA_DEVICE_ID", 255);
            extras.putInt("Action.EXTRA_TRIGGER_TYPE", 2);
            extras.putString("Action.EXTRA_LATITUDE_LONGITUDE", "51.5,-0.12");

            assertTrue(action.trigger(new RecordingCallbacks(context, null), extras).isSuccess());
            String[] request = requests.poll(20, TimeUnit.SECONDS);
            assertEquals("POST", request[0]);
            assertEquals("/hook", request[1]);
            JSONObject body = new JSONObject(request[2]);
            assertEquals("ff", body.getString("d"));
            assertEquals("2", body.getString("t"));
            // There are exactly two keys, and both values arrive as strings: "ff" for device 255
            // and "2" for the trigger type.
            assertEquals(2, body.length());
            // The User-Agent carries the app's package name, and the body is sent as JSON.
            assertTrue(request[3], request[3].contains(context.getPackageName()));
            assertTrue(request[4], request[4].startsWith("application/json"));

            // A caller's callback hears a failed request too, with its status.
            BlockingQueue<String> results = new ArrayBlockingQueue<String>(1);
            UrlAction.urlRequest(context, Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/fail?t=2"),
                    (isSuccess, httpResponseStatus) -> results.add(isSuccess + " " + httpResponseStatus));
            // Runs up to 2000 rounds of 10 ms, about 20 s. Each round gives the request real time
            // to finish and idles the main looper, so a callback posted there can run.
            for (int i = 0; i < 2000 && results.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The callback gets false for success along with the 500 status.
            assertEquals("false 500", results.poll());
        } finally {
            // Stopping with no delay frees the port even when an assertion above has failed.
            server.stop(0);
        }
    }
}
