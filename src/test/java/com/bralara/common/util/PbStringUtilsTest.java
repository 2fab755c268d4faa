/*
 * Tests PbStringUtils.getTimeDurationString. It is expected to print each non-zero unit from the
 * largest down to the given smallest, with full or short names, and to drop what lies below that
 * smallest unit.
 */
package com.bralara.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

public class PbStringUtilsTest {

    @Test
    public void timeDurationShowsNonZeroUnitsDownToTheSmallest() {
        final long millis = TimeUnit.HOURS.toMillis(1) + TimeUnit.MINUTES.toMillis(45) + 30500;
        assertEquals("1 hour 45 minutes 30 seconds 500 milliseconds",
                PbStringUtils.getTimeDurationString(null, millis, TimeUnit.MILLISECONDS));
        assertEquals("1 hr 45 mins", PbStringUtils.getTimeDurationString(null, millis, true, TimeUnit.MINUTES));
        // Two days plus 1999 ms: the 999 ms below a second is dropped, and the zero hours and
        // minutes are left out.
        assertEquals("2 days 1 sec", PbStringUtils.getTimeDurationString(null, TimeUnit.DAYS.toMillis(2) + 1999, true, TimeUnit.SECONDS));
        // Less than one smallest unit reads as zero of it.
        assertEquals("0 mins", PbStringUtils.getTimeDurationString(null, 59999, true, TimeUnit.MINUTES));
    }
}
