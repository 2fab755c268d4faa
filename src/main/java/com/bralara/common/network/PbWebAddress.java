package com.bralara.common.network;

import android.support.annotation.NonNull;

import com.bralara.common.util.PbStringUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A web address as a user types it, normalised: the scheme defaults to http, scheme and host are
 * lower case, the path defaults to "/", and a port that is the scheme's default is dropped.
 * e.g. "Example.COM:80?q=1" gives "http://example.com/?q=1".
 */
public class PbWebAddress {
    /**
     * scheme://, user info@, host, :port, then the rest (path, query, fragment).
     */
    private static final Pattern ADDRESS = Pattern.compile(
            "^(?:([a-zA-Z][a-zA-Z0-9+.-]*)://)?(?:([^@/?#]*)@)?([^:/?#]*)(?::(\\d*))?(.*)$", Pattern.DOTALL);

    private final String scheme;
    private final String authInfo;
    private final String host;
    private final int port;
    private final String path;

    /**
     * @throws IllegalArgumentException when the address has no host or a port out of range.
     */
    public PbWebAddress(@NonNull String address) {
        Matcher m = ADDRESS.matcher(address.trim());
        if (!m.matches() || m.group(3).isEmpty()) {
            throw new IllegalArgumentException("not a web address: " + address);
        }
        scheme = m.group(1) != null ? m.group(1).toLowerCase(Locale.ROOT) : "http";
        authInfo = m.group(2);
        host = m.group(3).toLowerCase(Locale.ROOT);
        String portString = m.group(4);
        if (PbStringUtils.isNullOrEmpty(portString)) {
            port = defaultPort(scheme);
        } else {
            try {
                port = Integer.parseInt(portString);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad port in web address: " + address, e);
            }
            if (port > 65535) {
                throw new IllegalArgumentException("bad port in web address: " + address);
            }
        }
        String rest = m.group(5);
        path = rest.startsWith("/") ? rest : "/" + rest;
    }

    private static int defaultPort(String scheme) {
        return "https".equals(scheme) ? 443 : 80;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(scheme).append("://");
        if (authInfo != null) {
            sb.append(authInfo).append('@');
        }
        sb.append(host);
        if (port != defaultPort(scheme)) {
            sb.append(':').append(port);
        }
        return sb.append(path).toString();
    }
}
