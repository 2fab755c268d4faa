package com.bralara.common.os;

import android.content.Context;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.bralara.common.content.PbCommonPreferences;

/**
 * The platform services the library's features share: the application Context, its strings and
 * the Vibrator.
 */
public class PbPlatformManager {
    /**
     * Off and on times in milliseconds: two long pulses, then a pause before any repeat.
     */
    private static final long[] VIBRATE_ERROR_PATTERN = {0, 500, 250, 500, 1000};

    @NonNull private final Context applicationContext;
    private final Vibrator vibrator;

    public PbPlatformManager(@NonNull Context context, @NonNull PbCommonPreferences commonPreferences) {
        this.applicationContext = context.getApplicationContext();
        this.vibrator = (Vibrator) applicationContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @NonNull
    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getString(@StringRes int resId) {
        return applicationContext.getString(resId);
    }

    public String getString(@StringRes int resId, Object... formatArgs) {
        return applicationContext.getString(resId, formatArgs);
    }

    /**
     * Vibrates the error pattern once, or over and over until {@link #vibrateCancel()}.
     */
    @SuppressWarnings("deprecation")
    public void vibrateError(boolean repeat) {
        vibrator.vibrate(VIBRATE_ERROR_PATTERN, repeat ? 0 : -1);
    }

    public void vibrateCancel() {
        vibrator.cancel();
    }
}
