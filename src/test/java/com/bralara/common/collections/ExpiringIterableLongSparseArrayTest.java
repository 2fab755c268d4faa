/*
 * Runs the array's expiry timers on the main looper, which Robolectric advances only when the test
 * idles it, so each deadline is checked at an exact millisecond. The listener logs each expiry and
 * removal; onItemExpiring returning true, for keys in keep, keeps the entry and starts its timeout
 * again. The array is named, guarded by the shared lock and given 1000 ms as its default timeout.
 */
package com.bralara.common.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExpiringIterableLongSparseArrayTest {

    /**
     * The same lock guards iteration, which the tests do inside synchronized blocks.
     */
    private final Object lock = new Object();
    private final ExpiringIterableLongSparseArray<String> array =
            new ExpiringIterableLongSparseArray<String>("test", lock, 1000, Looper.getMainLooper());
    private final Set<Long> keep = new HashSet<Long>();
    private final List<String> events = new ArrayList<String>();

    {
        array.addListener(new ExpiringIterableLongSparseArray.ExpiringIterableLongSparseArrayListener() {
            @Override
            public boolean onItemExpiring(long key, int index, Object value, long timeoutMilliseconds) {
                events.add("expiring " + key + " " + value + " " + timeoutMilliseconds);
                return keep.contains(key);
            }

            @Override
            public void onItemRemoved(long key, int index, Object value, long timeoutMilliseconds) {
                events.add("removed " + key + " at " + index + " " + value);
            }
        });
    }

    private void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void expiringEntriesAreKeptOrDropped() {
        keep.add(2L);
        array.put(1, "one", 100);
        array.put(2, "two", 300);
        array.put(3, "three", 0); // default timeout, 1000 ms

        idle(99);
        assertEquals(0, events.size());
        // A put restarts the timeout.
        array.put(1, "one'", 100);
        idle(99);
        assertEquals(0, events.size());
        idle(1);
        // At 199 ms key 1 expires, at index 0 as the smallest key.
        assertEquals(List.of("expiring 1 one' 100", "removed 1 at 0 one'"), events);
        assertNull(array.get(1));

        // Kept entries stay and expire again after their own timeout.
        events.clear();
        // At 399 ms key 2 has expired once, at 300, and been kept, now due at 600.
        idle(200);
        assertEquals(List.of("expiring 2 two 300"), events);
        // At 699 ms it expired again at 600 and was kept, now due at 900.
        idle(300);
        assertEquals(List.of("expiring 2 two 300", "expiring 2 two 300"), events);
        assertEquals("two", array.get(2));

        events.clear();
        keep.clear();
        // At 1099 ms key 2 goes at 900 and key 3 at 1000, each at index 0 as the smallest key
        // left.
        idle(400);
        assertEquals(List.of("expiring 2 two 300", "removed 2 at 0 two",
                "expiring 3 three 1000", "removed 3 at 0 three"), events);
        synchronized (lock) {
            assertFalse(array.iterateValues().hasNext());
        }
    }

    @Test
    public void stopAndClearEndTheTimeouts() {
        array.put(5, "five", 100);
        array.put(4, "four", 100);
        synchronized (lock) {
            final List<String> values = new ArrayList<String>();
            for (Iterator<String> it = array.iterateValues(); it.hasNext(); ) {
                values.add(it.next());
            }
            // Values come in key order, 4 before 5, not in put order.
            assertEquals(List.of("four", "five"), values);
        }
        // stop ends the timeouts but keeps the entries.
        array.stop();
        idle(1000);
        assertEquals(0, events.size());
        assertEquals("four", array.get(4));

        // After stop, a put starts that entry's timeout again.
        array.put(4, "four", 100);
        idle(100);
        assertEquals(List.of("expiring 4 four 100", "removed 4 at 0 four"), events);
        events.clear();

        array.put(6, "six", 100);
        // clear removes every entry, key 5 included, and 6's pending timeout with it.
        array.clear();
        idle(1000);
        assertEquals(0, events.size());
        assertNull(array.get(5));
    }
}
