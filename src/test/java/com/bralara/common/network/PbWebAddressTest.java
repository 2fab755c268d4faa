/*
 * Checks the address PbWebAddress prints. It is trimmed, with a lower-case scheme and host, and
 * http is added when no scheme is given. Ports 80 and 443 are dropped while user info, other
 * ports, path and query are kept. An address with no host throws IllegalArgumentException.
 */
package com.bralara.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class PbWebAddressTest {

    @Test
    public void addressIsNormalisedAsUrlsAreBuiltFromIt() {
        assertEquals("http://example.com/", new PbWebAddress(" Example.COM ").toString());
        assertEquals("http://example.com/hook?q=1", new PbWebAddress("example.com:80/hook?q=1").toString());
        assertEquals("https://user@example.com:8443/a", new PbWebAddress("HTTPS://user@Example.com:8443/a").toString());
        assertEquals("https://example.com/", new PbWebAddress("https://example.com:443").toString());
        assertThrows(IllegalArgumentException.class, () -> new PbWebAddress("http:///path"));
    }
}
