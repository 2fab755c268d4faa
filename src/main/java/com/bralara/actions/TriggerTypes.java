/*
 * Defines the integer trigger kinds and turns them into text. The text is either a fixed debug
 * name with the number appended, or a localized label from string resources. ActionFactory stores
 * these numbers in its TRIGGER_<n> keys and categories, so changing a value moves where that
 * trigger's saved settings are read from.
 */
package com.bralara.actions;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bralara.common.PbRuntime;

/**
 * Has only static members; being abstract, it cannot be instantiated itself.
 */
public abstract class TriggerTypes {
    public static final int None = 0;
    /**
     * Of these values, only ShortClick, Found and FindMyPhone have a default action in
     * ActionFactory.
     */
    public static final int ShortClick = 1;
    public static final int LongClick = 2;
    public static final int LeftBehind = 3;
    public static final int Motion = 4;
    public static final int TemperatureBelow = 5;
    public static final int TemperatureAbove = 6;
    public static final int Found = 7;
    public static final int FindMyPhone = 8;

    /**
     * Debug name for logs: toString(7) gives "Found(7)", and an unlisted value such as 42 gives
     * "UNKNOWN(42)".
     */
    public static String toString(int triggerType) {
        String stringValue;
        switch(triggerType) {
            case None:
                stringValue = "None";
                break;
            case ShortClick:
                stringValue = "ShortClick";
                break;
            case LongClick:
                stringValue = "LongClick";
                break;
            case LeftBehind:
                stringValue = "LeftBehind";
                break;
            case Motion:
                stringValue = "Motion";
                break;
            case TemperatureBelow:
                stringValue = "TemperatureBelow";
                break;
            case TemperatureAbove:
                stringValue = "TemperatureAbove";
                break;
            case Found:
                stringValue = "Found";
                break;
            case FindMyPhone:
                stringValue = "FindMyPhone";
                break;
            default:
                stringValue = "UNKNOWN";
                break;
        }

        return stringValue + "(" + triggerType + ")";
    }

    /**
     * Localized label. Unlike the debug form it adds no number, except for unknown values, where
     * triggerType is passed as the format argument of trigger_unknown.
     */
    public static String toString(@NonNull Context context, int triggerType) {
        PbRuntime.throwIllegalArgumentExceptionIfNull(context, "context");
        String stringValue;
        switch(triggerType) {
            case None:
                stringValue = context.getString(R.string.trigger_none);
                break;
            case ShortClick:
                stringValue = context.getString(R.string.trigger_short_click);
                break;
            case LongClick:
                stringValue = context.getString(R.string.trigger_long_click);
                break;
            case LeftBehind:
                stringValue = context.getString(R.string.trigger_left_behind);
                break;
            case Motion:
                stringValue = context.getString(R.string.trigger_motion);
                break;
            case TemperatureBelow:
                stringValue = context.getString(R.string.trigger_temperature_below);
                break;
            case TemperatureAbove:
                stringValue = context.getString(R.string.trigger_temperature_above);
                break;
            case Found:
                stringValue = context.getString(R.string.trigger_found);
                break;
            case FindMyPhone:
                stringValue = context.getString(R.string.trigger_find_my_phone);
                break;
            default:
                stringValue = context.getString(R.string.trigger_unknown, triggerType);
                break;
        }
        return stringValue;
    }
}
