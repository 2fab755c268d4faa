package com.bralara.common.collections;

import java.util.Arrays;

/**
 * A map from {@code long} keys to values, kept in key order in two arrays (binary search), like Android's
 * LongSparseArray but with {@link #remove(long)} and {@link #removeAt(int)} returning the removed value.
 * Not synchronized.
 */
public class PbLongSparseArray<E> {

    private long[] keys = new long[8];
    private Object[] values = new Object[8];
    private int size;

    /**
     * @return the index of {@code key}, or a negative number if it is absent.
     */
    public int indexOfKey(long key) {
        return Arrays.binarySearch(keys, 0, size, key);
    }

    /**
     * @return the value of {@code key}, or null if it is absent.
     */
    public E get(long key) {
        final int i = indexOfKey(key);
        return i >= 0 ? valueAt(i) : null;
    }

    /**
     * Sets the value of {@code key}, replacing any value it had.
     */
    public void put(long key, E value) {
        int i = indexOfKey(key);
        if (i >= 0) {
            values[i] = value;
            return;
        }
        i = ~i;
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        System.arraycopy(keys, i, keys, i + 1, size - i);
        System.arraycopy(values, i, values, i + 1, size - i);
        keys[i] = key;
        values[i] = value;
        size++;
    }

    /**
     * @return the value {@code key} had, or null if it was absent.
     */
    public E remove(long key) {
        final int i = indexOfKey(key);
        return i >= 0 ? removeAt(i) : null;
    }

    /**
     * Removes the entry at {@code index} (0 to {@link #size()} - 1, in key order).
     *
     * @return its value.
     */
    public E removeAt(int index) {
        final E value = valueAt(index);
        System.arraycopy(keys, index + 1, keys, index, size - index - 1);
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        size--;
        values[size] = null;
        return value;
    }

    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        return (E) values[index];
    }

    public int size() {
        return size;
    }

    public void clear() {
        Arrays.fill(values, 0, size, null);
        size = 0;
    }
}
