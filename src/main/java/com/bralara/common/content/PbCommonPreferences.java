package com.bralara.common.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * The library's common settings, kept in SharedPreferences.
 */
public class PbCommonPreferences {
    private static final String PREFERENCES_NAME = "PbCommonPreferences";

    private static final String KEY_DEBUG_SPEAK_ENABLED = "KEY_DEBUG_SPEAK_ENABLED";
    private static final boolean DEFAULT_DEBUG_SPEAK_ENABLED = false;

    private final SharedPreferences preferences;

    public PbCommonPreferences(@NonNull Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return whether debug lines are also spoken; off unless set.
     */
    public boolean getDebugSpeakEnabled() {
        return preferences.getBoolean(KEY_DEBUG_SPEAK_ENABLED, DEFAULT_DEBUG_SPEAK_ENABLED);
    }
}
