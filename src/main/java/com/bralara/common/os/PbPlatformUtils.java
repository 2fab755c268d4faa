/*
 * Stateless static helpers over a Context: long toasts from a string resource or from text, the
 * package name and versionName, and one-line text for a Bundle, for use in logs. The private
 * constructor keeps the class from being instantiated. getVersionName logs a warning and returns
 * the caller's default instead of throwing.
 */
package com.bralara.common.os;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.widget.Toast;

import com.bralara.common.logging.PbLog;
import com.bralara.common.util.PbStringUtils;

/**
 * Small platform helpers: toasts, package facts and Bundle text.
 */
public class PbPlatformUtils {
    private static final String TAG = PbLog.TAG(PbPlatformUtils.class);

    private PbPlatformUtils() {
    }

    public static void toastLong(@NonNull Context context, @StringRes int resId) {
        // Resolves the resource first and then delegates, so both overloads show the same
        // LENGTH_LONG toast.
        toastLong(context, context.getString(resId));
    }

    public static void toastLong(@NonNull Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static String getPackageName(@NonNull Context context) {
        return context.getPackageName();
    }

    /**
     * @return the package's versionName, or defaultValue when the package manager has none.
     */
    public static String getVersionName(@NonNull Context context, String defaultValue) {
        try {
            // Flags 0 asks for no extra PackageInfo data, since only versionName is read.
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : defaultValue;
        } catch (PackageManager.NameNotFoundException e) {
            PbLog.w(TAG, "getVersionName: EXCEPTION", e);
            return defaultValue;
        }
    }

    /**
     * e.g. {"a"=1, "b"="x"}; null gives "null".
     */
    public static String toString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        // Pairs come in keySet order, which is not sorted; first keeps the separator off the first
        // pair.
        for (String key : bundle.keySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            Object value = bundle.get(key);
            sb.append(PbStringUtils.quote(key)).append('=');
            // Only String values are quoted, so the string "1" prints as "1" in quotes while an
            // Integer 1 prints bare; any other value prints through String.valueOf, which gives
            // "null" for null.
            if (value instanceof String) {
                sb.append(PbStringUtils.quote((String) value));
            } else {
                sb.append(value);
            }
        }
        return sb.append('}').toString();
    }
}
