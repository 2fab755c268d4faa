package com.bralara.common.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.bralara.common.logging.PbLog;

import java.io.IOException;

/**
 * Plays one Uri on an audio stream, optionally at a set stream volume that {@link #stop()} puts
 * back as it was.
 */
public class PbVolumeRestoringMediaPlayer {
    private static final String TAG = PbLog.TAG(PbVolumeRestoringMediaPlayer.class);

    @NonNull private final Context context;
    @NonNull private final AudioManager audioManager;
    private MediaPlayer player;
    private int streamType;
    /**
     * The stream's volume before play changed it, or -1 when play left it alone.
     */
    private int originalVolume = -1;

    public PbVolumeRestoringMediaPlayer(@NonNull Context context) {
        this.context = context;
        this.audioManager = PbMediaPlayer.getAudioManager(context);
    }

    /**
     * Stops anything this player was playing, then plays uri.
     *
     * @param streamType an AudioManager.STREAM_* type.
     * @param volume     the stream volume as a fraction of its maximum (0.0 to 1.0), or -1 to
     *                   leave it unchanged.
     * @return whether playback started; when not, the volume is as it was.
     */
    public boolean play(Uri uri, int streamType, double volume, boolean loop) {
        stop();
        if (uri == null) {
            PbLog.w(TAG, "play: uri == null; not playing");
            return false;
        }
        this.streamType = streamType;
        if (volume >= 0) {
            originalVolume = audioManager.getStreamVolume(streamType);
            int index = (int) Math.round(volume * audioManager.getStreamMaxVolume(streamType));
            audioManager.setStreamVolume(streamType, index, 0);
        }
        AudioAttributes attributes = new AudioAttributes.Builder().setLegacyStreamType(streamType).build();
        MediaPlayer mediaPlayer = PbMediaPlayer.newUnpreparedAudioOnlyMediaPlayer(context, attributes);
        try {
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.setLooping(loop);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            PbLog.e(TAG, "play: EXCEPTION playing " + uri, e);
            mediaPlayer.release();
            restoreVolume();
            return false;
        }
        player = mediaPlayer;
        return true;
    }

    /**
     * Stops playback and restores the volume play changed. Harmless when not playing.
     */
    public void stop() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        restoreVolume();
    }

    private void restoreVolume() {
        if (originalVolume != -1) {
            audioManager.setStreamVolume(streamType, originalVolume, 0);
            originalVolume = -1;
        }
    }
}
