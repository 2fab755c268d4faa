package com.bralara.actions.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;

import com.bralara.actions.Action;
import com.bralara.actions.RecordingCallbacks;
import com.bralara.actions.TriggerTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundAlarmActionTest {
    @Test
    public void triggerTogglesPlaybackOnceItsPermissionsAreGranted() {
        Application context = RuntimeEnvironment.getApplication();
        Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, ringtone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        SoundAlarmAction action = new SoundAlarmAction(RecordingCallbacks.platformManager(context));
        Bundle configuration = new Bundle();
        configuration.putString("KEY_RINGTONE_URI", ringtone.toString());
        action.loadConfiguration(configuration);
        RecordingCallbacks callbacks = new RecordingCallbacks(context, null);
        Bundle extras = new Bundle();
        extras.putLong("Action.EXTRA_DEVICE_ID", 0x0E0E11223344L);
        extras.putInt("Action.EXTRA_TRIGGER_TYPE", TriggerTypes.FindMyPhone);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Without storage permissions nothing plays, and the result says why.
        Action.ActionTriggerResult refused = action.trigger(callbacks, extras);
        assertFalse(refused.isSuccess());
        assertArrayEquals(SoundAlarmAction.PERMISSIONS, refused.getMissingPermissions());
        assertEquals("Reading storage is needed to play your sounds.", refused.getMessage());

        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Action.ActionTriggerResult started = action.trigger(callbacks, extras);
        assertTrue(started.isSuccess());
        assertTrue(started.isPlaying());
        assertEquals("Alarm playing", started.getMessage());
        assertTrue(shadowOf(vibrator).isVibrating());

        Action.ActionTriggerResult stopped = action.trigger(callbacks, extras);
        assertTrue(stopped.isSuccess());
        assertFalse(stopped.isPlaying());
        assertEquals("Alarm canceled", stopped.getMessage());
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
