/*
 * Stand-in for the device API server behind LocationNetworkTask, which can't be had here: a small
 * HTTPS server on this machine (127.0.0.1, a free port) that records each PUT it receives and
 * answers 200. Its certificate is made by the JDK's keytool for 127.0.0.1 and trusted by this JVM's
 * HttpsURLConnection once the server starts.
 */
package com.velderix.app.standins;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class DeviceApiServer implements AutoCloseable {

    /** One request as received: "PUT /api/v1/devices/<serial>/update_last_seen" and its body. */
    public static final class Upload {
        public final String request;
        public final String body;

        Upload(String request, String body) {
            this.request = request;
            this.body = body;
        }

        @Override
        public String toString() {
            return request + " " + body;
        }
    }

    private final HttpsServer server;
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();

    public DeviceApiServer() throws Exception {
        char[] password = "standin".toCharArray();
        File keyStoreFile = File.createTempFile("device-api", ".p12");
        Files.delete(keyStoreFile.toPath());
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", "standin")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (!keytool.waitFor(60, TimeUnit.SECONDS) || keytool.exitValue() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        Files.delete(keyStoreFile.toPath());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("PUT".equals(exchange.getRequestMethod())) {
                uploads.add(new Upload("PUT " + exchange.getRequestURI().getPath(), body));
            }
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** The API address that LocationNetworkTask's setting takes, ending in "/devices/". */
    public String apiUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/devices/";
    }

    public List<Upload> getUploads() {
        return uploads;
    }

    /** Waits up to the given time for at least count uploads; returns whether they came. */
    public boolean awaitUploads(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (uploads.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return uploads.size() >= count;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
