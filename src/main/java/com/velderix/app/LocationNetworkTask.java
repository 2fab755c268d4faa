/*
 * Sends one location update for a device over HTTPS off the main thread. The caller passes
 * latitude, longitude and serial number as three strings. doInBackground builds the device's
 * update_last_seen address and a JSON body from them, then PUTs the body. Any error is only
 * logged, and the task always ends with the same fixed string, which onPostExecute logs.
 */
package com.velderix.app;

import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class LocationNetworkTask extends AsyncTask<String, Integer, String> {
    private Exception exception;
    /** The device API's address: the system property velderix.api.url, or the service's own. */
    private String apiUrl = System.getProperty("velderix.api.url", "https://device-api.example/api/v1/devices/");
    protected String doInBackground(String... urls) {
        try {
            // Argument order is fixed: index 0 is latitude, 1 is longitude and 2 is the serial
            // number. Fewer than three strings throws here, and the catch below logs it.
            String serialNumber = urls[2];

            String finalUrl = this.apiUrl + serialNumber + "/update_last_seen";

            URL url = new URL(finalUrl);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

            urlConnection.setRequestMethod("PUT");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // The values are joined in as given, and the coordinates go in as quoted strings, e.g.
            // {"device": { "serial_number": "S", "last_seen": { "lat": "52.1", "lng": "4.3" } } }.
            String urlParameters = "{\"device\": { \"serial_number\": \"" + serialNumber + "\", \"last_seen\": { \"lat\": \"" + urls[0] + "\", \"lng\": \"" + urls[1] + "\" } } }";
            try (OutputStream os = urlConnection.getOutputStream()) {
                os.write(urlParameters.getBytes("UTF-8"));
            }
            urlConnection.connect();
            // Reading the response is what completes the PUT exchange. The body stream must be
            // closed before this call, and the connection is released after it.
            urlConnection.getContent();
            urlConnection.disconnect();
        } catch (Exception e) {
            Log.d("AsyncTask Error", String.valueOf(e.getMessage()));
        }
        // Returned whatever happened above, so this result never tells success from failure.
        return "Hello World";
    }

    protected void onPreExecute() {
        Log.d("AsyncTask", "Starting to do something");
    }

    protected void onProgressUpdate(Integer... progress) {
        Log.d("AsyncTask", String.valueOf(progress));
    }

    protected void onPostExecute(String response) {
        Log.d("AsyncTask Finished", response);
    }
}
