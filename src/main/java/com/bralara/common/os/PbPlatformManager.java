package com.bralara.common.os;

import android.content.Context;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.bralara.common.content.PbCommonPreferences;
import com.bralara.common.logging.PbLog;

/**
 * The platform services the library's features share: the application Context, its strings and
 * the Vibrator.
 */
public class PbPlatformManager {
    private static final String TAG = PbLog.TAG(PbPlatformManager.class);

    /**
     * Off and on times in milliseconds: two long pulses, then a pause before any repeat.
     */
    private static final long[] VIBRATE_ERROR_PATTERN = {0, 500, 250, 500, 1000};

    @NonNull private final Context applicationContext;
    /**
     * The common settings this manager was made with, held for the features built on it.
     */
    @NonNull private final PbCommonPreferences commonPreferences;
    private final Vibrator vibrator;

    public PbPlatformManager(@NonNull Context context, @NonNull PbCommonPreferences commonPreferences) {
        this.applicationContext = context.getApplicationContext();
        this.commonPreferences = commonPreferences;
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
        if (vibrator == null || !vibrator.hasVibrator()) {
            PbLog.w(TAG, "vibrateError: no vibrator; ignoring");
            return;
        }
        vibrator.vibrate(VIBRATE_ERROR_PATTERN, repeat ? 0 : -1);
    }

    public void vibrateCancel() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }
}
