package com.bralara.common.util;

/**
 * Boolean conversions.
 */
public final class PbBoolean {

    private PbBoolean() {
    }

    /**
     * @return 1 for {@code true}, 0 for {@code false}.
     */
    public static byte toByte(boolean value) {
        return (byte) (value ? 1 : 0);
    }
}
