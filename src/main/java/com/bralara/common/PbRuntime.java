package com.bralara.common;

import com.bralara.common.util.PbStringUtils;

/**
 * Argument checks.
 */
public final class PbRuntime {

    private PbRuntime() {
    }

    /**
     * @throws IllegalArgumentException if {@code value} is null.
     */
    public static void throwIllegalArgumentExceptionIfNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    /**
     * @return {@code value}
     * @throws IllegalArgumentException if {@code value} is null.
     */
    public static <T> T toNonNull(T value, String name) {
        throwIllegalArgumentExceptionIfNull(value, name);
        return value;
    }

    /**
     * @return {@code value}
     * @throws IllegalArgumentException if {@code value} is null or empty.
     */
    public static String toNonNullNonEmpty(String value, String name) {
        if (PbStringUtils.isNullOrEmpty(value)) {
            throw new IllegalArgumentException(name + " must not be null or empty");
        }
        return value;
    }
}
