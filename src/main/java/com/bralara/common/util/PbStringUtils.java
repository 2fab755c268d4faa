package com.bralara.common.util;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.concurrent.TimeUnit;

/**
 * String helpers.
 */
public final class PbStringUtils {

    private static final TimeUnit[] DURATION_UNITS = {
            TimeUnit.DAYS, TimeUnit.HOURS, TimeUnit.MINUTES, TimeUnit.SECONDS, TimeUnit.MILLISECONDS};
    private static final String[] DURATION_NAMES = {"day", "hour", "minute", "second", "millisecond"};
    private static final String[] DURATION_NAMES_SHORT = {"day", "hr", "min", "sec", "ms"};

    private PbStringUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * @return "null" for null, otherwise the value's string in double quotes.
     */
    @NonNull
    public static String quote(Object value) {
        return value == null ? "null" : "\"" + value + "\"";
    }

    /**
     * @return {@code value} in upper case hex, zero-padded to at least {@code digits} digits, e.g. (0x2A, 4) gives "002A".
     */
    @NonNull
    public static String toHexString(int value, int digits) {
        final String hex = Integer.toHexString(value).toUpperCase();
        final StringBuilder sb = new StringBuilder(Math.max(digits, hex.length()));
        for (int i = hex.length(); i < digits; i++) {
            sb.append('0');
        }
        return sb.append(hex).toString();
    }

    /**
     * @return the first {@code length} bytes in lower case hex, separated by ':' when {@code colonSeparated},
     * e.g. ({0x0E, 0x10}, 2, true) gives "0e:10", the lower cased form of the first two bytes of a MAC address string.
     */
    @NonNull
    public static String bytesToHexString(@NonNull byte[] bytes, int length, boolean colonSeparated) {
        final StringBuilder sb = new StringBuilder(length * 3);
        for (int i = 0; i < length; i++) {
            if (colonSeparated && i > 0) {
                sb.append(':');
            }
            sb.append(Character.forDigit((bytes[i] >> 4) & 0x0F, 16));
            sb.append(Character.forDigit(bytes[i] & 0x0F, 16));
        }
        return sb.toString();
    }

    /**
     * The duration in whole units down to {@code smallestUnit}, full names, e.g. "1 minute 5 seconds".
     *
     * @see #getTimeDurationString(Context, long, boolean, TimeUnit)
     */
    @NonNull
    public static String getTimeDurationString(Context context, long durationMillis, @NonNull TimeUnit smallestUnit) {
        return getTimeDurationString(context, durationMillis, false, smallestUnit);
    }

    /**
     * The duration in days, hours, minutes, seconds and milliseconds down to {@code smallestUnit} (the rest is dropped),
     * leaving out units that are zero, e.g. 2 h 5 s with MINUTES gives "2 hours" or, {@code abbreviated}, "2 hrs";
     * a duration of no whole smallest unit gives "0" and that unit. English; {@code context} is not used.
     *
     * @param durationMillis the duration in milliseconds.
     * @param abbreviated    "hr", "min", "sec", "ms" for "hour", "minute", "second", "millisecond".
     * @param smallestUnit   the smallest unit shown.
     */
    @NonNull
    public static String getTimeDurationString(Context context, long durationMillis, boolean abbreviated, @NonNull TimeUnit smallestUnit) {
        final String[] names = abbreviated ? DURATION_NAMES_SHORT : DURATION_NAMES;
        final StringBuilder sb = new StringBuilder();
        long rest = durationMillis;
        int last = 0;
        for (int i = 0; i < DURATION_UNITS.length; i++) {
            final TimeUnit unit = DURATION_UNITS[i];
            final long count = unit.convert(rest, TimeUnit.MILLISECONDS);
            rest -= unit.toMillis(count);
            last = i;
            if (count != 0) {
                appendCount(sb, count, names[i], abbreviated);
            }
            if (unit == smallestUnit) {
                break;
            }
        }
        if (sb.length() == 0) {
            appendCount(sb, 0, names[last], abbreviated);
        }
        return sb.toString();
    }

    private static void appendCount(StringBuilder sb, long count, String name, boolean abbreviated) {
        if (sb.length() > 0) {
            sb.append(' ');
        }
        sb.append(count).append(' ').append(name);
        if (count != 1 && !(abbreviated && name.equals("ms"))) {
            sb.append('s');
        }
    }
}
