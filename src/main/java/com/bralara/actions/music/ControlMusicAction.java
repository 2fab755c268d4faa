/*
 * Toggles play and pause in whichever app receives media buttons, by dispatching a play/pause key
 * press to the system when triggered. No configuration or trigger permission is involved.
 */
package com.bralara.actions.music;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;

import com.bralara.actions.Action;
import com.bralara.actions.R;
import com.bralara.common.os.PbPlatformManager;

/**
 * Plays or pauses the music player, as a headset's play/pause key does.
 */
public class ControlMusicAction extends Action {
    public static final String ID = "ControlMusicAction";

    public ControlMusicAction(PbPlatformManager platformManager) {
        super(platformManager, ID, R.string.action_control_music_title, R.string.action_control_music_subtitle, R.drawable.button_action_control_music,
                R.string.action_control_music_information);
    }

    @NonNull
    @Override
    protected ActionTriggerResult triggerInternal(@NonNull ActionTriggerCallbacks triggerCallbacks, Bundle extras) {
        AudioManager audioManager = (AudioManager) triggerCallbacks.getContext().getSystemService(Context.AUDIO_SERVICE);
        // A full key press takes both events in this order, down then up, just as a headset button
        // sends them.
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        return new ActionTriggerResult(this, extras, null, true, getString(R.string.action_control_music_toast));
    }
}
