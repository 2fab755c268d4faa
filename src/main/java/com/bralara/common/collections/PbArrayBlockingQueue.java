package com.bralara.common.collections;

import android.support.annotation.NonNull;

import java.util.ArrayDeque;

/**
 * An unbounded, thread-safe first-in first-out queue whose {@link #take()} waits for an item.
 */
public class PbArrayBlockingQueue<E> {

    private final ArrayDeque<E> items = new ArrayDeque<E>();

    public PbArrayBlockingQueue(@NonNull String name) {
    }

    /**
     * Adds {@code item} and wakes a thread waiting in {@link #take()}.
     */
    public synchronized void add(@NonNull E item) {
        items.add(item);
        notifyAll();
    }

    /**
     * @return the oldest item, taken off the queue, waiting until there is one.
     *
     * @throws InterruptedException if the calling thread is interrupted while it waits.
     */
    @NonNull
    public synchronized E take() throws InterruptedException {
        while (items.isEmpty()) {
            wait();
        }
        return items.remove();
    }
}
