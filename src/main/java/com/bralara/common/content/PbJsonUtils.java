package com.bralara.common.content;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bralara.common.logging.PbLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * JSONObject helpers that never throw, and Bundle &lt;-&gt; JSONObject conversion.
 */
public class PbJsonUtils {
    private static final String TAG = PbLog.TAG(PbJsonUtils.class);

    private PbJsonUtils() {
    }

    /**
     * @return the object parsed from json, or an empty object when json is null or not a JSON
     * object.
     */
    @NonNull
    public static JSONObject newJsonObject(@Nullable String json) {
        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                PbLog.w(TAG, "newJsonObject: EXCEPTION parsing " + json, e);
            }
        }
        return new JSONObject();
    }

    /**
     * @return the object's JSON text, or null for a null object.
     */
    @Nullable
    public static String toString(@Nullable JSONObject jsonObject) {
        return jsonObject != null ? jsonObject.toString() : null;
    }

    /**
     * @return the object under name, or a new empty object (not put into jsonObject) when there is
     * none.
     */
    @NonNull
    public static JSONObject optJSONObject(@NonNull JSONObject jsonObject, String name) {
        JSONObject value = jsonObject.optJSONObject(name);
        return value != null ? value : new JSONObject();
    }

    /**
     * Null values become JSON null, and other values what JSONObject.wrap gives for them.
     */
    @NonNull
    public static JSONObject bundleToJsonObject(@NonNull Bundle bundle) {
        JSONObject jsonObject = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                jsonObject.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                PbLog.w(TAG, "bundleToJsonObject: EXCEPTION putting " + key, e);
            }
        }
        return jsonObject;
    }

    /**
     * Booleans and ints come back as those types, JSON null as a null String, and anything else
     * (the strings) as its text; the action configurations hold no other types.
     */
    @NonNull
    public static Bundle jsonObjectToBundle(@NonNull JSONObject jsonObject) {
        Bundle bundle = new Bundle();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.opt(key);
            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value == JSONObject.NULL) {
                bundle.putString(key, null);
            } else {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }
}
