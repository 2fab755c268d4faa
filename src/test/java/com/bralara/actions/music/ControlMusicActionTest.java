/*
 * Checks that the music action, triggered with no extras, sends the media play/pause key to the
 * audio service as a single press: one key-down event followed by one key-up event, and nothing
 * more.
 */
package com.bralara.actions.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.bralara.actions.RecordingCallbacks;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlMusicActionTest {
    @Test
    public void triggerPressesPlayPause() {
        Application context = RuntimeEnvironment.getApplication();
        new ControlMusicAction(RecordingCallbacks.platformManager(context)).trigger(new RecordingCallbacks(context, null), null);

        // The shadow audio manager keeps every media key event dispatched to it, in order, and
        // exactly two are expected.
        List<KeyEvent> events = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getDispatchedMediaKeyEvents();
        assertEquals(2, events.size());
        assertEquals(KeyEvent.ACTION_DOWN, events.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, events.get(1).getAction());
        // Only the release is checked for its key code; the press is checked only for its action.
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, events.get(1).getKeyCode());
    }
}
