/*
 * Plays short sounds, builds audio-only MediaPlayer instances, and wraps the AudioManager
 * ringer-mode and stream-volume calls. An instance holds at most one playing MediaPlayer in
 * player. play releases any earlier player, creates a new one from a raw resource, and on
 * completion releases it and runs an optional callback. The static factories all build their
 * player through newUnpreparedAudioOnlyMediaPlayer, which sets up subtitles by reflection, applies
 * audio attributes on newer API levels and assigns a session id. The create methods then set a
 * data source and prepare synchronously; on failure they release the player and return null.
 */
package com.bralara.common.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Simple media sound player.
 * Uses the system AudioManager to get and set the ringer mode and stream volumes.
 */
public class PbMediaPlayer {
   /**
    * Tag passed to every PbLog call in this class.
    */
   private static final String logTag = PbLog.TAG("PbMediaPlayer");

   /**
    * Get the AudioManager system service using the specified context.
    *
    * @param context any Context to use to get the system service.
    * @return the AudioManager
    */
   public static AudioManager getAudioManager(Context context) {
      return (AudioManager)(context.getSystemService(Context.AUDIO_SERVICE));
   }

   /**
    * Fetched once in the constructor; the ringer and volume methods below delegate to it.
    */
   private final AudioManager audioManager;
   private final Context context;
   /**
    * The player that is currently playing, or null when idle; stop() and play() are the only
    * writers.
    */
   private MediaPlayer player;

   @SuppressWarnings("WeakerAccess")
   public PbMediaPlayer(Context context) {
      this.context = context;
      audioManager = PbMediaPlayer.getAudioManager(context);
   }

   public int getRingerMode() {
      return audioManager.getRingerMode();
   }

   public void setRingerMode(int ringerMode) {
      audioManager.setRingerMode(ringerMode);
   }

   public int getStreamMaxVolume(int streamType) {
      return audioManager.getStreamMaxVolume(streamType);
   }

   public int getStreamVolume(int streamType) {
      return audioManager.getStreamVolume(streamType);
   }

   public void setStreamVolume(int streamType, int volume) {
      // A flags value of 0 changes the volume without showing the system volume UI or playing a
      // feedback sound.
      audioManager.setStreamVolume(streamType, volume, 0);
   }

   public void stop() {
      if (player != null) {
         player.stop();
         // Teardown runs stop, detach display, reset, then release; nulling the field afterwards
         // makes a second stop() call a no-op.
         player.setDisplay(null);
         player.reset();
         player.release();
         player = null;
      }
   }

   public void play(int resId) { play(resId, null); }

   public void play(int resId, final Runnable runAfterStop) {
      // Releases any sound still playing, so a new play() call cuts off the previous sound instead
      // of overlapping it.
      stop();
      MediaPlayer player = null;
      // MediaPlayer.create can return null or throw. A thrown exception is shown as a toast and
      // leaves player null, so both cases reach the null branch below.
      try {player = MediaPlayer.create(context, resId);}
      catch (Exception ex) {
         PbPlatformUtils.toastLong(context, "Error creating MediaPlayer: " + ex);
      }

      if (player == null) {
         // The callback still runs when creation fails, so callers waiting for the sound to finish
         // are not left hanging.
         if (runAfterStop != null) {
            PbLog.e(logTag, "MediaPlayer.create(context, " + resId + ") returned null; not playing sound; running runAfterStop.run()");
            runAfterStop.run();
         }
         else PbLog.e(logTag, "MediaPlayer.create(context, " + resId + ") returned null; not playing sound; runAfterStop == null");
         return;
      }
      // The field is assigned only after creation succeeds, so it never holds a failed or null
      // player.
      this.player = player;

      this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
         @Override
         public final void onCompletion(MediaPlayer mp) {
            PbLog.v(logTag, "+onCompletion(...)");
            // Releases this player before running the callback, so the callback may safely call
            // play() again.
            stop();
            if (runAfterStop != null)
               runAfterStop.run();
            PbLog.v(logTag, "-onCompletion(...)");
         }
      });
      this.player.start();
   }

   @SuppressLint("NewApi")
   public static int newAudioSessionId(Context context) {
      AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
      // Before Lollipop no session id can be generated, and 0 is returned instead.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? audioManager.generateAudioSessionId() : 0;
   }

   public static MediaPlayer createAudioOnlyMediaPlayer(@NonNull Context context, @NonNull Uri uri) {
      return createPreparedAudioOnlyMediaPlayer(context, uri, null, newAudioSessionId(context));
   }

   private static MediaPlayer createPreparedAudioOnlyMediaPlayer(@NonNull final Context context,
                                                                 final Uri uri,
                                                                 final AudioAttributes attributes,
                                                                 final int newAudioSessionId) {
      MediaPlayer mediaPlayer = null;
      try {
         // Attributes passed as null here get the default AudioAttributes on API levels where they
         // are applied.
         mediaPlayer = newUnpreparedAudioOnlyMediaPlayer(context, null, newAudioSessionId);
         mediaPlayer.setDataSource(context, uri);
         mediaPlayer.prepare();
         return mediaPlayer;
      }
      catch (IOException | IllegalArgumentException | SecurityException ex) {
         PbLog.e(logTag, "create failed:", ex);
         // If setDataSource or prepare throws, the half-built player is released, so callers only
         // ever receive a prepared player or null.
         if (mediaPlayer != null) mediaPlayer.release();
         return null;
      }
   }

   @SuppressLint("NewApi")
   public static MediaPlayer createAudioOnlyMediaPlayer(@NonNull Context context, int resId) {
      return createAudioOnlyMediaPlayer(context, resId, null, newAudioSessionId(context));
   }

   public static MediaPlayer createAudioOnlyMediaPlayer(@NonNull final Context context,
                                                        final int resId,
                                                        final AudioAttributes attributes,
                                                        final int newAudioSessionId) {
      MediaPlayer mediaPlayer = null;
      try {
         AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
         // A resource that cannot be opened as a file descriptor gives null without creating a
         // player.
         if (afd == null) return null;
         mediaPlayer = newUnpreparedAudioOnlyMediaPlayer(context, attributes, newAudioSessionId);
         // The offset and length pick the resource's bytes out of the APK file that the descriptor
         // points into.
         mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
         // The descriptor is closed before prepare(), once the data source has been set.
         afd.close();
         mediaPlayer.prepare();
         return mediaPlayer;
      }
      catch (IOException | IllegalArgumentException | SecurityException ex) {
         PbLog.e(logTag, "create failed:", ex);
         if (mediaPlayer != null) mediaPlayer.release();
         return null;
      }
   }

   @NonNull
   public static MediaPlayer newUnpreparedAudioOnlyMediaPlayer(@NonNull final Context context) {
      return newUnpreparedAudioOnlyMediaPlayer(context, null, newAudioSessionId(context));
   }

   /**
    * Creates a new MediaPlayer, optimized for providing an audio stream.<br><br>
    * <p>In API &gt; 21 the AudioAttributes are set on the MediaPlayer; default AudioAttributes are used
    * if the attributes parameter is null.
    *
    * @param context the Context to use to get the AudioManager.
    * @return a new MediaPlayer
    */
   @NonNull
   public static MediaPlayer newUnpreparedAudioOnlyMediaPlayer(@NonNull final Context context, final AudioAttributes attributes) {
      return newUnpreparedAudioOnlyMediaPlayer(context, attributes, newAudioSessionId(context));
   }

   @NonNull
   public static MediaPlayer newUnpreparedAudioOnlyMediaPlayer(@NonNull final Context context, @SuppressWarnings("NullableProblems") AudioAttributes attributes, final int newAudioSessionId) {
      MediaPlayer mediaPlayer = newSubtitleAwareMediaPlayer(context);
      // Attributes are applied only above API 21 (Lollipop); at exactly 21 the player keeps its
      // default attributes.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
         mediaPlayer.setAudioAttributes((attributes != null) ? attributes : new AudioAttributes.Builder().build());
      // Receives the value from newAudioSessionId, which is 0 below Lollipop.
      mediaPlayer.setAudioSessionId(newAudioSessionId);
      return mediaPlayer;
   }

   /**
    * Creates a new MediaPlayer and, on KitKat and later, gives it a SubtitleController with a null
    * SubtitleAnchor.
    *
    * @param context the Context passed to the SubtitleController.
    * @return a new MediaPlayer with the SubtitleAnchor set to null where supported.
    */
   @NonNull
   private static MediaPlayer newSubtitleAwareMediaPlayer(@NonNull final Context context) {
      MediaPlayer mediaPlayer = new MediaPlayer();
      // Before KitKat the plain MediaPlayer is returned.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
         return mediaPlayer;
      // The subtitle classes and setSubtitleAnchor are hidden APIs, so reflection is used.
      try {
         // Loads the hidden classes by name, because SubtitleController and setSubtitleAnchor
         // cannot be referenced directly.
         Class<?> subtitleControllerClass = Class.forName("android.media.SubtitleController");
         Class<?> mediaTimeProviderClass = Class.forName("android.media.MediaTimeProvider");
         Class<?> listenerClass = Class.forName("android.media.SubtitleController$Listener");
         Constructor<?> subtitleControllerConstructor = subtitleControllerClass.getConstructor(Context.class, mediaTimeProviderClass, listenerClass);
         // Builds the controller with null time provider and listener arguments, using the
         // caller's Context.
         Object subtitleController = subtitleControllerConstructor.newInstance(context, null, null);
         Field handlerField = subtitleControllerClass.getDeclaredField("mHandler");
         // mHandler is a private field, so access is opened only for the assignment, and the
         // finally block closes it again even if set() throws.
         handlerField.setAccessible(true);
         try {
            // new Handler() binds to the calling thread's Looper, so this method must run on a
            // thread that has one.
            handlerField.set(subtitleController, new Handler());
         }
         finally {
            handlerField.setAccessible(false);
         }
         Class<?> anchorClass = Class.forName("android.media.SubtitleController$Anchor");
         Method setSubtitleAnchor = mediaPlayer.getClass().getMethod("setSubtitleAnchor", subtitleControllerClass, anchorClass);
         // Installs the controller with a null anchor, so no view is attached for rendering
         // subtitles.
         setSubtitleAnchor.invoke(mediaPlayer, subtitleController, null);
      }
      catch (ClassNotFoundException e) {
         // Every reflective failure is only logged, and control falls through to return the plain
         // player without subtitle setup.
         PbLog.e(logTag, "makeAudioOnlyMediaPlayer: EXCEPTION", e);
      }
      catch (NoSuchMethodException e) {
         PbLog.e(logTag, "makeAudioOnlyMediaPlayer: EXCEPTION", e);
      }
      catch (InstantiationException e) {
         PbLog.e(logTag, "makeAudioOnlyMediaPlayer: EXCEPTION", e);
      }
      catch (IllegalAccessException e) {
         PbLog.e(logTag, "makeAudioOnlyMediaPlayer: EXCEPTION", e);
      }
      catch (IllegalArgumentException e) {
         PbLog.e(logTag, "makeAudioOnlyMediaPlayer: EXCEPTION", e);
      }
      catch (InvocationTargetException e) {
         PbLog.e(logTag, "makeAudioOnlyMediaPlayer: EXCEPTION", e);
      }
      catch (NoSuchFieldException e) {
         PbLog.e(logTag, "makeAudioOnlyMediaPlayer: EXCEPTION", e);
      }
      // Always returns a usable player, whether or not the subtitle setup succeeded.
      return mediaPlayer;
   }

}
