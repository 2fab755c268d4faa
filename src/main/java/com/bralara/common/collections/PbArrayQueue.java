package com.bralara.common.collections;

import android.support.annotation.NonNull;

import java.util.ArrayDeque;

/**
 * A named first-in first-out queue over an {@link ArrayDeque}, used as a pool of reusable objects.
 * Not synchronized.
 */
public class PbArrayQueue<E> {

    @NonNull
    private final String name;
    private final ArrayDeque<E> items = new ArrayDeque<E>();
    /**
     * The fewest items queued since the last {@link #maintenance(boolean)}: that many were never needed.
     */
    private int fewestSinceMaintenance;

    public PbArrayQueue(@NonNull String name) {
        this.name = name;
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
        final E item = items.remove();
        fewestSinceMaintenance = Math.min(fewestSinceMaintenance, items.size());
        return item;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }

    /**
     * Drops the items that no one took since the last maintenance, or with {@code force} all of them.
     */
    public void maintenance(boolean force) {
        int drop = force ? items.size() : Math.min(fewestSinceMaintenance, items.size());
        while (drop-- > 0) {
            items.remove();
        }
        fewestSinceMaintenance = items.size();
    }

    @Override
    public String toString() {
        return name + "(" + items.size() + ")";
    }
}
