/*
 * Stand-in for the page's side of the bridge in the Robolectric host, whose WebView runs no
 * JavaScript: a WebView shadow that records each "javascript:" URL the activity loads with headers, such as
 * callRegisteredHandler("dashboardSignalStrength", "..."), so that runs and tests can read what the
 * page receives.
 */
package com.velderix.app.standins;

import android.webkit.WebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageRecorder extends ShadowWebView {

    /** The scripts the page received, oldest first. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url.startsWith("javascript:")) {
            calls.add(url.substring("javascript:".length()));
        }
        super.loadUrl(url, additionalHttpHeaders);
    }
}
