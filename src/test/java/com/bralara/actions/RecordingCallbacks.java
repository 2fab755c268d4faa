/*
 * Plays the library caller in tests, implementing both action callback interfaces by recording
 * requests instead of acting on them. Started intents, request codes and saved actions go into
 * public lists that tests read afterwards. The headset is reported as not connected, extras are
 * null, and saves and enables always succeed.
 */
package com.bralara.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.bralara.common.content.PbCommonPreferences;
import com.bralara.common.os.PbPlatformManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The library caller's side in tests: records what the actions ask of it.
 */
public class RecordingCallbacks implements Action.ActionUiCallbacks, Action.ActionTriggerCallbacks {
    private final Context context;
    private final Activity activity;
    /**
     * Both start methods add to this list, while requestCodes grows only on
     * startActivityForResult, so the two lists can differ in length.
     */
    public final List<Intent> started = new ArrayList<Intent>();
    public final List<Integer> requestCodes = new ArrayList<Integer>();
    public final List<Action> saved = new ArrayList<Action>();

    public RecordingCallbacks(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    public static PbPlatformManager platformManager(Context context) {
        // Gives tests a PbPlatformManager built over a new PbCommonPreferences for the same
        // Context.
        return new PbPlatformManager(context, new PbCommonPreferences(context));
    }

    @Override public Context getContext() { return context; }
    @Override public Activity getActivity() { return activity; }
    @Override public boolean isHeadsetConnected() { return false; }
    @Override public Bundle getActionExtras() { return null; }
    @Override public void startActivity(Intent intent) { started.add(intent); }

    @Override
    public void startActivityForResult(@NonNull Action action, @NonNull Intent intent, int requestCode) {
        started.add(intent);
        requestCodes.add(requestCode);
    }

    @Override
    public boolean onActionSave(@NonNull Action action) {
        saved.add(action);
        return true;
    }

    @Override
    public boolean onActionEnable(@NonNull Action action, boolean enable) {
        // Always agrees and records nothing, so a refused enable seen in a test comes from the
        // action itself.
        return true;
    }
}
