package com.bralara.common.collections;

import android.support.annotation.NonNull;

import java.util.ArrayDeque;

/**
 * A first-in first-out queue over an {@link ArrayDeque}, used as a pool of reusable objects.
 * Not synchronized.
 */
public class PbArrayQueue<E> {

    private final ArrayDeque<E> items = new ArrayDeque<E>();

    public PbArrayQueue(@NonNull String name) {
    }

    public void add(@NonNull E item) {
        items.add(item);
    }

    /**
     * @return the oldest item, taken off the queue.
     *
     * @throws java.util.NoSuchElementException if the queue is empty.
     */
    @NonNull
    public E remove() {
        return items.remove();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }

    /**
     * With {@code force}, drops all the items; otherwise keeps them.
     */
    public void maintenance(boolean force) {
        if (force) {
            items.clear();
        }
    }
}
