package com.bralara.common.util;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Date formatting.
 */
public final class PbDateUtils {

    private PbDateUtils() {
    }

    /**
     * @return the time formatted in the user's locale and time zone as {@link DateUtils#formatDateTime(Context, long, int)}
     * does with the given {@code DateUtils.FORMAT_*} flags.
     */
    public static String formatDateTime(Context context, long millis, int flags) {
        return DateUtils.formatDateTime(context, millis, flags);
    }
}
