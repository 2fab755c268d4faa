package com.bralara.common.logging;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * Logging through {@link android.util.Log}.
 */
public final class PbLog {

    /**
     * The tag of {@link #isEnabled()} and of the {@link #s(Context, String)} lines.
     */
    private static final String TAG_PB = "Pb";

    private PbLog() {
    }

    /**
     * @return the log tag for the given name.
     */
    @NonNull
    public static String TAG(@NonNull String name) {
        return name;
    }

    /**
     * @return the log tag for the given class: its simple name.
     */
    @NonNull
    public static String TAG(@NonNull Class<?> cls) {
        return TAG(cls.getSimpleName());
    }

    /**
     * @return {@code true} when debug logging is on, as {@link Log#isLoggable(String, int)} says for tag "Pb" at DEBUG.
     */
    public static boolean isEnabled() {
        return Log.isLoggable(TAG_PB, Log.DEBUG);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * The debug "speak" line. Callers pass no {@link Context} to speak with, so the text is logged.
     *
     * @param context unused; there is no speech output here.
     * @param text    the text to speak.
     */
    public static void s(@Nullable Context context, String text) {
        Log.i(TAG_PB, "speak: " + text);
    }
}
