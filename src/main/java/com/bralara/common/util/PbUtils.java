package com.bralara.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Device capability helpers.
 */
public final class PbUtils {

    private PbUtils() {
    }

    /**
     * @return {@code true} if the device has telephony (it can ring).
     */
    public static boolean isTelephonyCapable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
