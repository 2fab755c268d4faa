package com.bralara.common.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.velderix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PbMediaPlayerTest {
    @Test
    public void playsTheJingleToItsEndAndBuildsPreparedAudioOnlyPlayers() {
        Context context = RuntimeEnvironment.getApplication();
        // MediaPlayer.create(context, resId) opens the raw resource by its android.resource URI.
        Uri jingle = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.bralara_jingle);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, jingle), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> created = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));

        // The jingle plays; once it has played, the player is released and the caller told.
        List<String> ran = new ArrayList<>();
        new PbMediaPlayer(context).play(R.raw.bralara_jingle, () -> ran.add("after"));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(created.get(0)).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("after"), ran);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(created.get(0)).getState());

        // A resource with no sound in it plays nothing, and the caller is told at once.
        new PbMediaPlayer(context).play(R.string.app_name, () -> ran.add("nothing to play"));
        assertEquals(List.of("after", "nothing to play"), ran);

        // An audio-only player comes prepared, with the default audio attributes.
        MediaPlayer audioOnly = PbMediaPlayer.createAudioOnlyMediaPlayer(context, jingle);
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(audioOnly).getState());
        assertEquals(new AudioAttributes.Builder().build(), shadowOf(audioOnly).getAudioAttributes());

        // Built from the raw resource, matched by its offset in the resource file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "resources.ap_@" + offset);
        AssetFileDescriptor raw = context.getResources().openRawResourceFd(R.raw.bralara_jingle);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(raw.getFileDescriptor(), raw.getStartOffset(), raw.getLength()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(PbMediaPlayer.createAudioOnlyMediaPlayer(context, R.raw.bralara_jingle)).getState());
    }
}
