package com.bralara.common.collections;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A {@code long}-keyed array whose entries expire: each {@link #put(long, Object, long)} (re)starts the entry's
 * timeout, run on the given {@link Looper}. When it runs out, the listeners' {@code onItemExpiring} decides: if any
 * returns {@code true} the entry stays and its timeout starts again, otherwise the entry is removed and
 * {@code onItemRemoved} follows.
 * <p>
 * The entries are guarded by the lock given to the constructor: callers of {@link #iterateValues()} hold it while they
 * iterate. Listeners are called without it.
 */
public class ExpiringIterableLongSparseArray<T> {

    /**
     * Told of expiring and removed entries, on the array's {@link Looper}.
     */
    public interface ExpiringIterableLongSparseArrayListener {
        /**
         * @return {@code true} to keep the entry and restart its timeout, {@code false} to let it be removed.
         */
        boolean onItemExpiring(long key, int index, Object value, long timeoutMilliseconds);

        /**
         * Called after the expired entry, which was at {@code index}, has been removed.
         */
        void onItemRemoved(long key, int index, Object value, long timeoutMilliseconds);
    }

    private final class Entry implements Runnable {
        final long key;
        T value;
        long timeoutMillis;
        /**
         * Changes with every put, so an expiry that a put overtook is ignored.
         */
        int version;

        Entry(long key) {
            this.key = key;
        }

        @Override
        public void run() {
            onTimeout(this);
        }
    }

    @NonNull
    private final Object lock;
    private final long defaultTimeoutMillis;
    @NonNull
    private final Handler handler;
    private final PbLongSparseArray<Entry> entries = new PbLongSparseArray<Entry>();
    private final List<ExpiringIterableLongSparseArrayListener> listeners = new ArrayList<ExpiringIterableLongSparseArrayListener>();

    /**
     * @param lock                 the lock that guards the entries.
     * @param defaultTimeoutMillis the timeout of a put whose own timeout is not above 0.
     * @param looper               the looper the timeouts and listeners run on.
     */
    public ExpiringIterableLongSparseArray(@NonNull String name, @NonNull Object lock, long defaultTimeoutMillis, @NonNull Looper looper) {
        this.lock = lock;
        this.defaultTimeoutMillis = defaultTimeoutMillis;
        this.handler = new Handler(looper);
    }

    public void addListener(@NonNull ExpiringIterableLongSparseArrayListener listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    /**
     * @return the value of {@code key}, or null if it is absent.
     */
    public T get(long key) {
        synchronized (lock) {
            final Entry entry = entries.get(key);
            return entry != null ? entry.value : null;
        }
    }

    /**
     * Sets the value of {@code key} and (re)starts its timeout.
     *
     * @param timeoutMillis the time until it expires; not above 0 means the default.
     */
    public void put(long key, T value, long timeoutMillis) {
        synchronized (lock) {
            Entry entry = entries.get(key);
            if (entry == null) {
                entry = new Entry(key);
                entries.put(key, entry);
            } else {
                handler.removeCallbacks(entry);
            }
            entry.value = value;
            entry.timeoutMillis = timeoutMillis > 0 ? timeoutMillis : defaultTimeoutMillis;
            entry.version++;
            handler.postDelayed(entry, entry.timeoutMillis);
        }
    }

    /**
     * Stops all timeouts; the entries stay until they are put again (which restarts theirs) or cleared.
     */
    public void stop() {
        synchronized (lock) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Removes all entries and their timeouts, without telling the listeners.
     */
    public void clear() {
        synchronized (lock) {
            handler.removeCallbacksAndMessages(null);
            entries.clear();
        }
    }

    /**
     * @return the values in key order; iterate while holding the lock.
     */
    @NonNull
    public Iterator<T> iterateValues() {
        return new Iterator<T>() {
            private int index;

            @Override
            public boolean hasNext() {
                return index < entries.size();
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return entries.valueAt(index++).value;
            }
        };
    }

    private void onTimeout(Entry entry) {
        final int version;
        final T value;
        final long timeoutMillis;
        final ExpiringIterableLongSparseArrayListener[] listenersNow;
        int index;
        synchronized (lock) {
            index = entries.indexOfKey(entry.key);
            if (index < 0 || entries.valueAt(index) != entry) {
                return;
            }
            version = entry.version;
            value = entry.value;
            timeoutMillis = entry.timeoutMillis;
            listenersNow = listeners.toArray(new ExpiringIterableLongSparseArrayListener[0]);
        }
        boolean keep = false;
        for (ExpiringIterableLongSparseArrayListener listener : listenersNow) {
            keep |= listener.onItemExpiring(entry.key, index, value, timeoutMillis);
        }
        synchronized (lock) {
            index = entries.indexOfKey(entry.key);
            if (index < 0 || entries.valueAt(index) != entry || entry.version != version) {
                // Cleared or put again meanwhile.
                return;
            }
            if (keep) {
                handler.postDelayed(entry, timeoutMillis);
                return;
            }
            entries.removeAt(index);
        }
        for (ExpiringIterableLongSparseArrayListener listener : listenersNow) {
            listener.onItemRemoved(entry.key, index, value, timeoutMillis);
        }
    }
}
