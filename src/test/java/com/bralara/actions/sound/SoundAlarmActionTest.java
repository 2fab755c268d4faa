/*
 * Tests two parts of the alarm action: trigger as a toggle that needs storage permissions, and the
 * fallback lookup of a default ringtone. The same action instance is triggered three times with
 * the same configuration and extras, so whether the alarm is playing is kept inside the action
 * between calls. The first call is refused for lack of permissions. Once they are granted, each
 * call flips between playing with vibration and canceled without it.
 */
package com.bralara.actions.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;

import com.bralara.actions.Action;
import com.bralara.actions.RecordingCallbacks;
import com.bralara.actions.TriggerTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        // Telling the shadow media player that the ringtone's source lasts 1000 ms, with no
        // preparation delay, lets the player accept that address.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, ringtone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        SoundAlarmAction action = new SoundAlarmAction(RecordingCallbacks.platformManager(context));
        Bundle configuration = new Bundle();
        configuration.putString("KEY_RINGTONE_URI", ringtone.toString());
        action.loadConfiguration(configuration);
        RecordingCallbacks callbacks = new RecordingCallbacks(context, null);
        Bundle extras = new Bundle();
        extras.putLong("Action.EXTRA_DEVICE_ID", 0x0E0E11223344L);
        // FindMyPhone is the trigger type passed, and the extras stay the same for all three
        // calls.
        extras.putInt("Action.EXTRA_TRIGGER_TYPE", TriggerTypes.FindMyPhone);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Without storage permissions nothing plays, and the result says why.
        Action.ActionTriggerResult refused = action.trigger(callbacks, extras);
        assertFalse(refused.isSuccess());
        // The refusal lists exactly the action's PERMISSIONS, in order, so a caller can request
        // them.
        assertArrayEquals(SoundAlarmAction.PERMISSIONS, refused.getMissingPermissions());
        assertEquals("Reading storage is needed to play your sounds.", refused.getMessage());

        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Action.ActionTriggerResult started = action.trigger(callbacks, extras);
        assertTrue(started.isSuccess());
        assertTrue(started.isPlaying());
        assertEquals("Alarm playing", started.getMessage());
        assertTrue(shadowOf(vibrator).isVibrating());

        // Triggering again while playing stops the sound and the vibration instead of starting a
        // second alarm.
        Action.ActionTriggerResult stopped = action.trigger(callbacks, extras);
        assertTrue(stopped.isSuccess());
        assertFalse(stopped.isPlaying());
        assertEquals("Alarm canceled", stopped.getMessage());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    /** The media store's ringtones: one named "Beep" in each list it is asked for. */
    public static class OneRingtoneProvider extends ContentProvider {
        /**
         * onCreate returns true so the provider counts as loaded. Inserts return null, and deletes
         * and updates report zero rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // MatrixCursor.addRow needs one value per projected column, so any query must project
            // exactly four columns. Each query gets the single row 7, "Beep", the queried address,
            // "beep".
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { 7, "Beep", uri.toString(), "beep" });
            return cursor;
        }
    }

    @Test
    public void withNoDefaultAlarmSetTheSystemFallbackFindsNoRingtone() {
        Application context = RuntimeEnvironment.getApplication();
        // Registering the provider under the media store authority makes every media store query
        // on this context answer with that one row.
        Robolectric.setupContentProvider(OneRingtoneProvider.class, MediaStore.AUTHORITY);
        // Even though the media store offers a ringtone, the Internal fallback returns null when
        // no default alarm is set.
        assertNull(SoundAlarmAction.getDefaultRingtoneUri(context, SoundAlarmAction.DefaultRingtoneType.Internal));
    }
}
