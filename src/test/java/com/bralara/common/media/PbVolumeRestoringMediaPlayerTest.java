/*
 * Robolectric tests of how PbVolumeRestoringMediaPlayer handles the alarm stream's volume. Playing
 * with a fraction is expected to set the stream volume, and stop puts back the level seen before
 * play. A negative fraction leaves the volume untouched, and a play whose data source throws
 * returns false with the volume back where it was. Each URI is first registered with
 * ShadowMediaPlayer so that the shadow player has media info or an exception for it.
 */
package com.bralara.common.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PbVolumeRestoringMediaPlayerTest {
    /**
     * Both tests set this stream to 2 first, so a restored level can be told apart from the
     * maximum.
     */
    private static final int STREAM = AudioManager.STREAM_ALARM;

    @Test
    public void playSetsTheVolumeFractionAndStopRestoresIt() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(STREAM, 2, 0);
        int max = audioManager.getStreamMaxVolume(STREAM);
        Uri playable = Uri.parse("content://media/alarm/1");
        // MediaInfo(1000, 0) gives the shadow player a 1000 ms duration and no preparation delay,
        // so playing this URI can succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, playable), new ShadowMediaPlayer.MediaInfo(1000, 0));

        PbVolumeRestoringMediaPlayer player = new PbVolumeRestoringMediaPlayer(context);
        // A fraction of 1.0 should raise the stream to the max read above, and stop should bring
        // it back to 2.
        assertTrue(player.play(playable, STREAM, 1.0, true));
        assertEquals(max, audioManager.getStreamVolume(STREAM));
        player.stop();
        assertEquals(2, audioManager.getStreamVolume(STREAM));

        // -1 leaves the volume alone, and stop then has nothing to restore.
        assertTrue(player.play(playable, STREAM, -1, true));
        // The volume is changed during play, so the 3 surviving stop shows that nothing is written
        // back.
        audioManager.setStreamVolume(STREAM, 3, 0);
        player.stop();
        assertEquals(3, audioManager.getStreamVolume(STREAM));
    }

    @Test
    public void failedPlayPutsTheVolumeBack() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(STREAM, 2, 0);
        Uri unplayable = Uri.parse("content://media/alarm/2");
        // The shadow player throws this IOException when the source is set, which sends play down
        // its failure path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, unplayable), new java.io.IOException("no such sound"));

        assertFalse(new PbVolumeRestoringMediaPlayer(context).play(unplayable, STREAM, 1.0, true));
        assertEquals(2, audioManager.getStreamVolume(STREAM));
    }
}
