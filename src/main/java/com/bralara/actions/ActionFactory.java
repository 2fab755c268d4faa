/*
 * Creates, caches and persists the actions bound to each device and trigger. newAction builds
 * action instances on demand, and they are kept in a nested map from device id to trigger type to
 * action id, so repeated lookups return the same object until clearDeviceTriggerActions empties
 * the cache. Settings are stored as one JSON string per device in the DEVICES shared preferences
 * file, keyed by the device id as formatted by PbBluetoothUtils. Inside that string, each
 * TRIGGER_<n> object holds the selected action id under ACTION, plus one saved configuration
 * object per action id. Writers load the device JSON once, pass that same object through the
 * private helpers, and store the whole object back.
 */
package com.bralara.actions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.bralara.actions.call.MakeCallAction;
import com.bralara.actions.camera.TakePictureAction;
import com.bralara.actions.ifttt.IftttAction;
import com.bralara.actions.music.ControlMusicAction;
import com.bralara.actions.sms.SendTextAction;
import com.bralara.actions.sound.SoundAlarmAction;
import com.bralara.actions.url.UrlAction;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.content.PbJsonUtils;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformManager;
import com.bralara.common.util.PbStringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionFactory {
    private static final String TAG = PbLog.TAG("ActionFactory");
    private static final boolean VERBOSE_LOG_DEVICE_SETTINGS = false;

    static final String KEY_ENABLED = "ENABLED";

    private final Context mApplicationContext;
    private final PbPlatformManager mPlatformManager;

    /**
     * Cache of live actions. getDeviceTriggerAction(long, int, String) creates an entry on first
     * lookup and reuses the same instance for later lookups of that device, trigger and action id.
     */
    private final Map<Long, Map<Integer, Map<String, Action>>> mDeviceToTriggerToActionIdToAction;

    /**
     * Known action ids, each with a matching case in newAction. Their order here is the order of
     * the lists that getActions returns.
     */
    private final List<String> mActionIds;

    /**
     * Fallback action id for a trigger whose settings have no ACTION entry. Only ShortClick, Found
     * and FindMyPhone have one, all SoundAlarmAction, so any other trigger without ACTION resolves
     * to no action.
     */
    private final Map<Integer, String> mTriggerTypeToDefaultAction;

    public ActionFactory(@NonNull PbPlatformManager platformManager) {
        mPlatformManager = platformManager;
        mApplicationContext = platformManager.getApplicationContext();

        mActionIds = new LinkedList<String>();
        mTriggerTypeToDefaultAction = new HashMap<Integer, String>();
        mDeviceToTriggerToActionIdToAction = new HashMap<Long, Map<Integer, Map<String, Action>>>();

        mActionIds.add("SoundAlarmAction");
        mActionIds.add("TakePictureAction");
        mActionIds.add("SendTextAction");
        mActionIds.add("MakeCallAction");
        mActionIds.add("ControlMusicAction");
        mActionIds.add("IftttAction");
        mActionIds.add("UrlAction");

        mTriggerTypeToDefaultAction.put(TriggerTypes.ShortClick, "SoundAlarmAction");
        mTriggerTypeToDefaultAction.put(TriggerTypes.Found, "SoundAlarmAction");
        mTriggerTypeToDefaultAction.put(TriggerTypes.FindMyPhone, "SoundAlarmAction");
    }

    /**
     * Empties every inner map and removes every entry, so the next lookup for any device builds
     * fresh Action objects through newAction. Configuration already written to preferences is left
     * as it is.
     */
    public void clearDeviceTriggerActions() {
        for (Iterator<Map<Integer, Map<String, Action>>> itTriggers = mDeviceToTriggerToActionIdToAction.values().iterator(); itTriggers.hasNext();) {
            Map<Integer, Map<String, Action>> mapTriggerToActions = itTriggers.next();
            for (Iterator<Map<String, Action>> itMapsActions = mapTriggerToActions.values().iterator(); itMapsActions.hasNext();) {
                Map<String, Action> mapActions = itMapsActions.next();
                mapActions.clear();
                itMapsActions.remove();
            }
            itTriggers.remove();
        }
    }

    @NonNull
    private Action getDeviceTriggerAction(long deviceId, int triggerType, String actionId) {
        Map<Integer, Map<String, Action>> mapTriggerToActionIdToAction = mDeviceToTriggerToActionIdToAction.get(deviceId);
        if (mapTriggerToActionIdToAction == null) {
            mapTriggerToActionIdToAction = new HashMap<Integer, Map<String, Action>>();
            mDeviceToTriggerToActionIdToAction.put(deviceId, mapTriggerToActionIdToAction);
        }
        Map<String, Action> mapActionIdToAction = mapTriggerToActionIdToAction.get(triggerType);
        if (mapActionIdToAction == null) {
            mapActionIdToAction = new HashMap<String, Action>();
            mapTriggerToActionIdToAction.put(triggerType, mapActionIdToAction);
        }

        Action action = mapActionIdToAction.get(actionId);
        if (action == null) {
            action = newAction(actionId);
            mapActionIdToAction.put(actionId, action);
        }
        return action;
    }

    /**
     * Builds a new instance for a known id, passing it the platform manager. An id not listed in
     * the switch yields null.
     */
    private Action newAction(@NonNull String actionId) {
        Action action;
        switch (actionId) {
            case "SoundAlarmAction": {
                action = new SoundAlarmAction(mPlatformManager);
                break;
            }
            case "TakePictureAction": {
                action = new TakePictureAction(mPlatformManager);
                break;
            }
            case "SendTextAction": {
                action = new SendTextAction(mPlatformManager);
                break;
            }
            case "MakeCallAction": {
                action = new MakeCallAction(mPlatformManager);
                break;
            }
            case "ControlMusicAction": {
                action = new ControlMusicAction(mPlatformManager);
                break;
            }
            case "IftttAction": {
                action = new IftttAction(mPlatformManager);
                break;
            }
            case "UrlAction": {
                action = new UrlAction(mPlatformManager);
                break;
            }
            default: {
                action = null;
                break;
            }
        }
        return action;
    }

    @NonNull
    List<Action> getActions(long deviceId, int triggerType) {
        return getActions(deviceId, triggerType, null, null);
    }

    @NonNull
    List<Action> getActions(long deviceId, int triggerType, List<String> listAllowedActionIds, List<String> listExcludedActionIds) {
        // Construct list of actions we can use for the specified trigger.
        final List<Action> listSupportedActions = new LinkedList<Action>();
        for (String actionId : mActionIds) {
            if (listAllowedActionIds != null) {
                if (!listAllowedActionIds.contains(actionId) || listExcludedActionIds != null && listExcludedActionIds.contains(actionId)) {
                    continue;
                }
            }
            listSupportedActions.add(getDeviceTriggerAction(deviceId, triggerType, actionId));
        }
        return listSupportedActions;
    }

    @NonNull
    private SharedPreferences getSharedPreferences(@NonNull String name) {
        return mApplicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static final String KEY_TRIGGER_PREFIX = "TRIGGER_";
    private static final String KEY_ACTION = "ACTION";
    private static final String KEY_DEVICES = "DEVICES";

    /**
     * For a device whose formatted id is D and trigger ShortClick, the result is "D/1".
     */
    public static String getCategory(long deviceId, int triggerType) {
        // Returning a unique String for each device+trigger combo.
        return getDeviceIdKey(deviceId) + "/" + triggerType;
    }

    /**
     * Uses String.hashCode of the category, so the same device and trigger give the same code on
     * every run.
     */
    public static int getRequestCode(long deviceId, int triggerType) {
        // Distinct request code for each device+trigger combo.
        return getCategory(deviceId, triggerType).hashCode();
    }

    /**
     * The string form of the long device id keys both the preferences entry and the category.
     */
    private static String getDeviceIdKey(long deviceId) {
        return PbBluetoothUtils.macAddressLongToString(deviceId);
    }

    /**
     * Get the key of the trigger settings within the device settings
     */
    private static String getTriggerTypeKey(int triggerType) {
        // ShortClick (1) gives "TRIGGER_1"; isDeviceAnyTriggerActionIdSetTo reverses this by
        // stripping the prefix.
        return KEY_TRIGGER_PREFIX + String.valueOf(triggerType);
    }

    @NonNull
    private JSONObject getDeviceSettings(long deviceId) {
        String keyDeviceId = getDeviceIdKey(deviceId);

        // Use the KEY_DEVICES shared preference for all our devices in aggregate.
        SharedPreferences prefs = getSharedPreferences(KEY_DEVICES);
        String strDeviceSettings = prefs.getString(keyDeviceId, null);
        JSONObject jsonDeviceSettings = PbJsonUtils.newJsonObject(strDeviceSettings);
        return jsonDeviceSettings;
    }

    @SuppressLint("CommitPrefEdits")
    private void putDeviceSettings(long deviceId, JSONObject jsonDeviceSettings) {
        String keyDeviceId = getDeviceIdKey(deviceId);

        // Use the KEY_DEVICES shared preference for all our devices in aggregate.
        SharedPreferences prefs = getSharedPreferences(KEY_DEVICES);
        SharedPreferences.Editor editor = prefs.edit();

        String strDeviceSettings = PbJsonUtils.toString(jsonDeviceSettings);
        if (strDeviceSettings == null) {
            editor.remove(keyDeviceId);
        } else {
            editor.putString(keyDeviceId, strDeviceSettings);
        }

        editor.commit();
    }

    /**
     * Persists one action's configuration for a trigger without changing which action the trigger
     * has selected.
     */
    public boolean saveAction(long deviceId, int triggerType, @NonNull Action action) {
        JSONObject jsonDeviceSettings = getDeviceSettings(deviceId);
        return saveAction(deviceId, triggerType, action, jsonDeviceSettings);
    }

    /**
     * Converts the action's Bundle to JSON, puts it under the action id inside TRIGGER_<n>, then
     * puts the trigger object back into the device object and stores the device.
     * jsonDeviceSettings is changed in place, so when setAction calls this several times on one
     * object, each later write still carries the earlier changes. If either JSON put fails, the
     * method returns false before anything is stored.
     */
    private boolean saveAction(long deviceId, int triggerType, @NonNull Action action, JSONObject jsonDeviceSettings) {
        final String keyTriggerSettings = getTriggerTypeKey(triggerType);

        JSONObject jsonTriggerSettings = PbJsonUtils.optJSONObject(jsonDeviceSettings, keyTriggerSettings);
        JSONObject jsonActionSettings = PbJsonUtils.bundleToJsonObject(action.saveConfiguration(new Bundle()));
        String actionId = action.getId();
        try {
            jsonTriggerSettings.put(actionId, jsonActionSettings);
        } catch (JSONException e) {
            PbLog.w(TAG, "saveAction: EXCEPTION saving device trigger action settings", e);
            return false;
        }
        try {
            jsonDeviceSettings.put(keyTriggerSettings, jsonTriggerSettings);
        } catch (JSONException e) {
            PbLog.w(TAG, "saveAction: EXCEPTION saving device trigger settings", e);
            return false;
        }

        putDeviceSettings(deviceId, jsonDeviceSettings);
        return true;
    }

    /**
     * Selects action for the trigger, or clears the selection when action is null. forceEnabled
     * sets the new action's enabled state before it is saved.
     */
    public boolean setAction(long deviceId, int triggerType, Action action, boolean forceEnabled) {
        JSONObject jsonDeviceSettings = getDeviceSettings(deviceId);
        return setAction(deviceId, triggerType, action, forceEnabled, jsonDeviceSettings);
    }

    /**
     * The order matters, and all steps work on one shared device object. First, a previously
     * selected action with a different id is loaded with its stored configuration, disabled and
     * saved. Next, the new action is enabled or not and saved, and only then is ACTION rewritten.
     * A null action stores ACTION as the empty string; that is not null, so
     * getTriggerActionIdOrDefault returns it rather than the default, and
     * getDeviceTriggerAction(long, int) then returns null.
     */
    private boolean setAction(long deviceId, int triggerType, Action action, boolean forceEnabled, JSONObject jsonDeviceSettings) {
        final String keyTriggerSettings = getTriggerTypeKey(triggerType);
        JSONObject jsonTriggerSettings = PbJsonUtils.optJSONObject(jsonDeviceSettings, keyTriggerSettings);
        String actionId = action != null ? action.getId() : "";

        String currentActionId = getTriggerActionId(jsonTriggerSettings);
        // Skips the disable step when nothing was selected or the same id is chosen again. In the
        // second case, the new action's own save below overwrites that entry.
        if (!PbStringUtils.isNullOrEmpty(currentActionId) && !currentActionId.equals(actionId)) {
            PbLog.v(TAG, "setAction: action == null; disabling current device trigger action " + currentActionId);
            Action currentAction = getDeviceTriggerAction(deviceId, triggerType, currentActionId);
            // Passes the already loaded device object, so the configuration comes from the JSON
            // about to be rewritten rather than from a second preferences read.
            currentAction.loadConfiguration(getActionConfiguration(deviceId, triggerType, currentActionId, jsonDeviceSettings));
            currentAction.enable(false);
            saveAction(deviceId, triggerType, currentAction, jsonDeviceSettings);
        }

        if (action != null) {
            action.enable(forceEnabled);
            saveAction(deviceId, triggerType, action, jsonDeviceSettings);
        }

        // The saves above may have put a new trigger object in place of jsonTriggerSettings.
        jsonTriggerSettings = PbJsonUtils.optJSONObject(jsonDeviceSettings, keyTriggerSettings);
        try {
            // Written after both saves, so the selection lands in the same trigger object that
            // holds the saved configurations.
            jsonTriggerSettings.put(KEY_ACTION, actionId);
        } catch (JSONException e) {
            PbLog.w(TAG, "setAction: EXCEPTION setting device trigger action", e);
            return false;
        }
        try {
            jsonDeviceSettings.put(keyTriggerSettings, jsonTriggerSettings);
        } catch (JSONException e) {
            PbLog.w(TAG, "setAction: EXCEPTION setting device trigger settings", e);
            return false;
        }

        putDeviceSettings(deviceId, jsonDeviceSettings);
        return true;
    }

    @NonNull
    public Bundle getActionConfiguration(long deviceId, int triggerType, String actionId) {
        return getActionConfiguration(deviceId, triggerType, actionId, null);
    }

    @NonNull
    private Bundle getActionConfiguration(long deviceId, int triggerType, String actionId, JSONObject jsonDeviceSettings) {
        final String keyTriggerSettings = getTriggerTypeKey(triggerType);
        if (jsonDeviceSettings == null) {
            jsonDeviceSettings = getDeviceSettings(deviceId);
        }
        JSONObject jsonTriggerSettings = PbJsonUtils.optJSONObject(jsonDeviceSettings, keyTriggerSettings);
        JSONObject jsonActionSettings = PbJsonUtils.optJSONObject(jsonTriggerSettings, actionId);
        Bundle configuration = PbJsonUtils.jsonObjectToBundle(jsonActionSettings);
        return configuration;
    }

    /**
     * Returns null when ACTION is absent, but returns the stored string, possibly empty, when it
     * is present. Callers rely on that difference.
     */
    private static String getTriggerActionId(JSONObject jsonTriggerSettings) {
        String actionId = jsonTriggerSettings.optString(KEY_ACTION, null);
        return actionId;
    }

    /**
     * Only a missing ACTION falls back to the default; an empty ACTION, written when a trigger is
     * cleared, is kept. For example, LongClick with no ACTION yields null because it has no
     * default, while ShortClick yields SoundAlarmAction.
     */
    private String getTriggerActionIdOrDefault(JSONObject jsonTriggerSettings, int triggerType) {
        String actionId = getTriggerActionId(jsonTriggerSettings);
        if (actionId == null) {
            actionId = mTriggerTypeToDefaultAction.get(triggerType);
        }
        return actionId;
    }

    /**
     * Resolves the trigger's selected or default action and loads its stored configuration into
     * the cached instance before returning it; a null or empty id returns null. Because the
     * instance is shared, this load replaces whatever configuration that object held before.
     */
    public Action getDeviceTriggerAction(long deviceId, int triggerType) {
        String keyDeviceId = getDeviceIdKey(deviceId);
        JSONObject jsonDeviceSettings = getDeviceSettings(deviceId);
        final String keyTriggerSettings = getTriggerTypeKey(triggerType);
        JSONObject jsonTriggerSettings = PbJsonUtils.optJSONObject(jsonDeviceSettings, keyTriggerSettings);
        String actionId = getTriggerActionIdOrDefault(jsonTriggerSettings, triggerType);
        if (PbStringUtils.isNullOrEmpty(actionId)) {
            PbLog.v(TAG, "newTriggerAction: No action configured for deviceIdKey=" + PbStringUtils.quote(keyDeviceId) + " triggerType=" + TriggerTypes.toString(triggerType) + "; returning null");
            return null;
        }
        Action action = getDeviceTriggerAction(deviceId, triggerType, actionId);
        action.loadConfiguration(getActionConfiguration(deviceId, triggerType, actionId, jsonDeviceSettings));
        return action;
    }

    /**
     * Checks each stored TRIGGER_<n> entry, using the trigger's default when ACTION is absent, and
     * skips keys without the prefix. Only triggers with a stored entry are visited, so a trigger
     * never written is not counted, even though it would fall back to its default.
     */
    public boolean isDeviceAnyTriggerActionIdSetTo(long deviceId, String actionId) {
        JSONObject jsonDeviceSettings = getDeviceSettings(deviceId);
        Iterator<String> itTriggerTypes = jsonDeviceSettings.keys();
        while (itTriggerTypes.hasNext()) {
            String keyTriggerSettings = itTriggerTypes.next();
            if (!keyTriggerSettings.startsWith(KEY_TRIGGER_PREFIX)) {
                continue;
            }
            // Recovers the trigger number, e.g. "TRIGGER_8" gives 8, so that trigger's default can
            // be looked up.
            int triggerType = Integer.parseInt(keyTriggerSettings.replace(KEY_TRIGGER_PREFIX, ""));
            JSONObject jsonTriggerSettings = PbJsonUtils.optJSONObject(jsonDeviceSettings, keyTriggerSettings);
            String configuredActionId = getTriggerActionIdOrDefault(jsonTriggerSettings, triggerType);
            if (PbStringUtils.isNullOrEmpty(configuredActionId)) {
                continue;
            }
            if (configuredActionId.equals(actionId)) {
                return true;
            }
        }
        return false;
    }
}
