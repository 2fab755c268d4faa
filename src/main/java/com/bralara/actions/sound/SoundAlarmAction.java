/*
 * Plays a looping ringtone, with optional vibration, when the action is triggered, and stops it on
 * the next trigger for the same device and trigger type. Settings are read from and written to a
 * Bundle. On load, the ringtone URI is checked and, if it can't be played, replaced by a bundled
 * jingle copied into the Alarms directory, then by the system default alarm, and it may end up
 * null. Active players are kept in a sparse array keyed by request code. The nested view holder
 * fills the config controls from the action, writes them back on save, and offers a test playback
 * that locks the controls while it plays.
 */
package com.bralara.actions.sound;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bralara.actions.Action;
import com.bralara.actions.ActionFactory;
import com.bralara.actions.ActionsAdapter;
import com.bralara.actions.R;
import com.bralara.common.collections.PbLongSparseArray;
import com.bralara.common.logging.PbLog;
import com.bralara.common.media.PbAudioUtils;
import com.bralara.common.media.PbVolumeRestoringMediaPlayer;
import com.bralara.common.os.PbPlatformManager;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.common.util.PbStringUtils;
import com.bralara.common.util.PbUtils;

/**
 * Sound Alarm Action.
 */
public class SoundAlarmAction extends Action {
	@SuppressWarnings("unused")
    private static final String TAG = PbLog.TAG("SoundAlarmAction");

    /**
     * Simple class name, passed to the base constructor as this action's identifier.
     */
    public static final String ID = SoundAlarmAction.class.getSimpleName();

    /**
     * Read by triggerInternal; when true, the configured volume is ignored and -1.0 is passed to
     * the player instead of a level.
     */
    public static final String EXTRA_IS_HEADSET_CONNECTED = "EXTRA_IS_HEADSET_CONNECTED";

    /**
     * The raw jingle is copied into the Alarms directory under this filename, and the title below
     * is then compared against the ringtone list's title column to find the copy.
     */
    private static final int DEFAULT_BRALARA_RINGTONE_RESOURCE_ID = R.raw.bralara_jingle;
    private static final String DEFAULT_BRALARA_RINGTONE_FILENAME = "Bralara Jingle.mp3";
    private static final String DEFAULT_BRALARA_RINGTONE_TITLE = "Bralara Jingle";

    /**
     * Bundle keys used by loadConfiguration and saveConfiguration; renaming one stops previously
     * saved values from being read, so the defaults apply instead.
     */
    private static final String KEY_RINGTONE_URI = "KEY_RINGTONE_URI";
    private static final String KEY_STREAM_TYPE = "KEY_STREAM_TYPE";
    private static final String KEY_VOLUME_IS_SET = "KEY_VOLUME_IS_SET";
    private static final String KEY_VOLUME_PERCENTAGE = "KEY_VOLUME_PERCENTAGE";
    private static final String KEY_VIBRATE = "KEY_VIBRATE";

    /**
     * Returned by getTriggerPermissions; only READ_EXTERNAL_STORAGE has an explanation text in
     * getTriggerPermissionRequiredToText.
     */
    public static final String [] PERMISSIONS = new String [] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    
    /**
     * Maps a permission to the text shown when asking for it; any permission other than
     * READ_EXTERNAL_STORAGE, including WRITE_EXTERNAL_STORAGE, yields null.
     */
    public static String getTriggerPermissionRequiredToText(Context context, String permission) {
        switch (permission) {
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return context.getString(R.string.read_ringtones_permission_required_to_text);
            default:
                return null;
        }
    }
    
    @Override
    public String getTriggerPermissionRequiredToText(String permission) {
        return getTriggerPermissionRequiredToText(mApplicationContext, permission);
    }

    /**
     * External selects the bundled jingle by its fixed title; Internal selects whatever ringtone
     * has the name of the system's current default alarm.
     */
    public static enum DefaultRingtoneType {
        External,
        Internal
    }

    private static final int DEFAULT_RINGTONE_TYPE = RingtoneManager.TYPE_ALARM;

    /**
     * Picks a target title, scans every ringtone of all types and builds a content URI from the
     * first row whose title matches. For example, a matching row with id 42 gives the URI column's
     * value with "/42" appended. The result still goes through verifyRingtone, so null comes back
     * when nothing matches or the match can't be loaded.
     */
    public static Uri getDefaultRingtoneUri(@NonNull Context context, DefaultRingtoneType defaultRingtoneType) {
        String title;

        switch (defaultRingtoneType) {
            case External:
                title = DEFAULT_BRALARA_RINGTONE_TITLE;
                break;
            case Internal:
                Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, DEFAULT_RINGTONE_TYPE);
                title = PbAudioUtils.getRingtoneName(context, uri);
                break;
            default:
                throw new IllegalStateException("unhandled defaultRingtoneType=" + defaultRingtoneType);
        }

        Uri pbRingtoneUri = null;
        RingtoneManager ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(RingtoneManager.TYPE_ALL);

        Cursor cursor = ringtoneManager.getCursor();
        // An empty cursor skips the scan, leaving the URI null, which verifyRingtone then turns
        // into a null result.
        if (cursor.moveToFirst()) {
            int count = cursor.getCount();
            // Rows are walked with move(1) and the loop breaks on the first match, so when several
            // ringtones share a title the earliest row wins.
            for (int i = 0; i < count; ++i) {
                String ringtoneTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                // With no default alarm set the title is null, and no ringtone matches.
                if (title != null && title.equals(ringtoneTitle)) {
                    String uriString = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
                    long id = cursor.getLong(RingtoneManager.ID_COLUMN_INDEX);
                    Uri ringtoneUri = Uri.parse(uriString);
                    pbRingtoneUri = ContentUris.withAppendedId(ringtoneUri, id);
                    break;
                }
                cursor.move(1);
            }
        }
        // Reached after both a break and a full scan, so the cursor is closed in both cases.
        cursor.close();

        return verifyRingtone(context, pbRingtoneUri);
    }

    /**
     * Returns the given URI unchanged when a Ringtone can be built for it, otherwise null; a null
     * URI input also yields null here.
     */
    public static Uri verifyRingtone(@NonNull Context context, Uri ringtoneUri) {
        // RingtoneManager.getRingtone() returns null when the ringtone can't be loaded
        Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
        return ringtone == null ? null: ringtoneUri;
    }

    /**
     * A null or empty stored string becomes a null URI, which fails verification and so goes
     * straight to the default fallback.
     */
    private static Uri verifyRingtoneOrSetDefault(@NonNull Context context, String uriString) {
        Uri defaultUri = !PbStringUtils.isNullOrEmpty(uriString) ? Uri.parse(uriString) : null;
        return verifyRingtoneOrSetDefault(context, defaultUri);
    }

    /**
     * Fallback chain: the given URI if playable, else the bundled jingle in Alarms, else the
     * system default alarm. The copy is attempted every time verification fails, not just once.
     */
    private static Uri verifyRingtoneOrSetDefault(@NonNull Context context, Uri ringtoneUri) {
        Uri alarmUri = verifyRingtone(context, ringtoneUri);
        if (alarmUri != null) {
            // Ringtone verified
            return alarmUri;
        }

        // Try to copy the default ringtone to the Alarms directory
        PbAudioUtils.CopyMediaFileToResult copyResult = copyDefaultRingtoneToAlarms(context);

        // Copied and Exists both mean the jingle file is in place, so it is looked up by title;
        // Failed switches to the system default alarm's name. Any new result value throws here
        // until it is handled.
        DefaultRingtoneType defaultRingtoneType;
        switch (copyResult) {
            case Copied:
            case Exists:
                // Default Bralara Ringtone exists in Alarms directory
                defaultRingtoneType = DefaultRingtoneType.External;
                break;
            case Failed:
                // Copy failed, so instead try to use the system default alarm
                defaultRingtoneType = DefaultRingtoneType.Internal;
                break;
            default:
                throw new IllegalStateException("unhandled copyResult=" + copyResult);
        }

        return getDefaultRingtoneUri(context, defaultRingtoneType);
    }

    /**
     * Copies the raw jingle resource into the public Alarms directory and reports whether it was
     * copied, already existed or failed.
     */
    public static PbAudioUtils.CopyMediaFileToResult copyDefaultRingtoneToAlarms(Context context) {
        return PbAudioUtils.copyMediaFileTo(context, DEFAULT_BRALARA_RINGTONE_RESOURCE_ID, DEFAULT_BRALARA_RINGTONE_FILENAME, null, Environment.DIRECTORY_ALARMS);
    }

    /**
     * Registers with the base class using the ID plus the title, subtitle, icon and information
     * resources.
     */
    public SoundAlarmAction(PbPlatformManager platformManager) {
    	super(platformManager, ID, R.string.action_alarm_title, R.string.action_alarm_subtitle, R.drawable.button_action_sound_alarm, R.string.action_alarm_information, true);
    }

    /**
     * Configuration state, set by loadConfiguration, written back by the view holder's actionSave
     * and by onSelectRingtoneActivityResult, and persisted by saveConfiguration. mRingtoneUri may
     * be null when no ringtone could be resolved.
     */
    private Uri mRingtoneUri;
    private int mStreamType;
    private boolean mVolumeIsSet;
    private int mVolumePercentage;
    private boolean mVibrate;

    /**
     * Players currently sounding, keyed by request code. An entry under a key means the next
     * trigger with that key stops the alarm instead of starting a new one.
     */
    private final PbLongSparseArray<PbVolumeRestoringMediaPlayer> mDeviceMediaPlayers = new PbLongSparseArray<PbVolumeRestoringMediaPlayer>();

    @Override
    public String[] getTriggerPermissions() {
        return PERMISSIONS;
    }
    
    /**
     * Missing keys default to volume set, 100 percent and vibration on. The ringtone is
     * re-resolved through the fallback chain on every load, so a stored URI that no longer plays
     * is replaced.
     */
    @Override
    @NonNull
    protected Bundle loadConfiguration(@NonNull Bundle configuration) {
        super.loadConfiguration(configuration);

        // A missing key yields an empty string, which verifyRingtoneOrSetDefault treats as no
        // ringtone.
        String ringtoneUriString = configuration.getString(KEY_RINGTONE_URI, "");
        mRingtoneUri = verifyRingtoneOrSetDefault(mApplicationContext, ringtoneUriString);

        // The default is the value of RingtoneManager.TYPE_ALARM; onBind compares this field
        // against the AudioManager stream constants in the spinner.
        mStreamType = configuration.getInt(KEY_STREAM_TYPE, RingtoneManager.TYPE_ALARM);
        mVolumeIsSet = configuration.getBoolean(KEY_VOLUME_IS_SET, true);
        mVolumePercentage = configuration.getInt(KEY_VOLUME_PERCENTAGE, 100);
        mVibrate = configuration.getBoolean(KEY_VIBRATE, true);

        return configuration;
    }

    /**
     * A null ringtone URI is saved as an empty string, which loadConfiguration later reads as
     * unset and replaces through the fallback chain.
     */
    @Override
    @NonNull
    protected Bundle saveConfiguration(@NonNull Bundle configuration) {
        super.saveConfiguration(configuration);

        String uriString = mRingtoneUri != null ? mRingtoneUri.toString() : "";
        configuration.putString(KEY_RINGTONE_URI, uriString);

        configuration.putInt(KEY_STREAM_TYPE, mStreamType);
        configuration.putBoolean(KEY_VOLUME_IS_SET, mVolumeIsSet);
        configuration.putInt(KEY_VOLUME_PERCENTAGE, mVolumePercentage);
        configuration.putBoolean(KEY_VIBRATE, mVibrate);

        return configuration;
    }

    /**
     * Works as a toggle per request code: the first trigger starts playback and vibration, and the
     * next trigger with the same device id and trigger type stops them. Without extras the request
     * code stays -1, so all such triggers share one slot.
     */
    @Override
    @NonNull
    protected ActionTriggerResult triggerInternal(@NonNull ActionTriggerCallbacks triggerCallbacks, Bundle extras) {
        Context context = triggerCallbacks.getContext();

        int requestCode = -1;

        if (extras != null) {
            // Missing values default to -1 before being combined into the request code.
            long deviceId = extras.getLong("Action.EXTRA_DEVICE_ID", -1);
            int triggerType = extras.getInt("Action.EXTRA_TRIGGER_TYPE", -1);

            requestCode = ActionFactory.getRequestCode(deviceId, triggerType);
        }

        String message;
        boolean success;
        boolean playing;
        
        // The entry is removed before the branch, so after a stop the slot is empty and the
        // following trigger starts a fresh player; null is treated as nothing playing under this
        // key.
        PbVolumeRestoringMediaPlayer mediaPlayer = mDeviceMediaPlayers.remove(requestCode);

        // If the alarm is already playing then stop and remove it
        if (mediaPlayer != null) {
        	mediaPlayer.stop();
        	playing = false;

        	mIsVibrating = false;
        	// Vibration is cancelled on stop even when mVibrate is off, matching the start path,
        	// which only vibrates when it is on.
        	mPlatformManager.vibrateCancel();
        	
        	success = true;
        	message = mPlatformManager.getString(R.string.action_alarm_toast_alarm_canceled);
        } else {
            // Treated as no headset when extras or the key are missing.
            boolean headsetConnected = extras != null ? extras.getBoolean(EXTRA_IS_HEADSET_CONNECTED, false) : false; 
            
        	// Play the alarm and add it to the mDeviceMediaPlayers array using the requestCode for the identifier
        	Uri ringtoneUri = mRingtoneUri;
        	int streamType = mStreamType;
            // With volume set, 75 percent and no headset, this gives 0.75; with a headset
            // connected it gives -1.0 whatever the percentage.
            double volume = getVolumePercentage((mVolumeIsSet && !headsetConnected), mVolumePercentage);
            boolean loop = true;
        	
        	PbVolumeRestoringMediaPlayer player = new PbVolumeRestoringMediaPlayer(context);
        	// The player is stored only when play succeeds, so a failed start leaves the slot
        	// empty and the next trigger tries to play again.
        	success = player.play(ringtoneUri, streamType, volume, loop);
        	if (success) {
        		if (mVibrate) {
                    mIsVibrating = true;
                    mPlatformManager.vibrateError(true);
                }
        		mDeviceMediaPlayers.put(requestCode, player);
            	playing = true;
        	    message = mPlatformManager.getString(R.string.action_alarm_toast_alarm_playing);
        	} else {
                playing = false;
        	    message = mPlatformManager.getString(R.string.action_alarm_toast_could_not_play_alarm);
        	}
        }
        	
        // Reports success, the toast message and whether the alarm is now playing to the caller.
        return new ActionTriggerResult(this, extras, null, success, message, playing);
    }   
    
    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent) {
        return new SoundAlarmActionViewHolder(parent);
    }
	
	/**
	 * Binds the configuration controls to a SoundAlarmAction. mMediaPlayer is non-null only while
	 * a test playback runs, and that state drives the test button's play/stop toggle.
	 */
	public static class SoundAlarmActionViewHolder extends ActionViewHolder {
		private ImageButton mButtonSoundTest;
		private SeekBar mSeekbarSoundVolumePercentage;
		private SwitchCompat mSwitchVibrate;
        private CheckBox mCheckboxSoundVolumeIsSet;
		private Spinner mSpinnerSoundStreamType;
		private TextView mTextSoundName;
		private PbVolumeRestoringMediaPlayer mMediaPlayer;

		public SoundAlarmActionViewHolder(ViewGroup parent) {
		    super(parent);
		}
		
        @NonNull
        @Override
		protected SoundAlarmAction getAction()
		{
			return (SoundAlarmAction)super.getAction();
		}
		
        /**
         * Inflates the layout, copies the action's current values into the controls and wires the
         * listeners. The ringtone itself is not changed through these controls but through the
         * picker launched by selectRingtone.
         */
        @Override
		public void onBind(@NonNull ActionsAdapter adapter, @NonNull LayoutInflater inflater, @NonNull Action action, @NonNull ActionUiCallbacks actionUiCallbacks) {
			// Set the callbacks
			super.onBind(adapter, inflater, action, actionUiCallbacks);

            // Get the action
    		SoundAlarmAction soundAlarmAction = getAction();

			// Inflate and insert the layout for this action
			View contentView = inflateContent(inflater, R.layout.action_config_alarm);
			
			// Get all the controls
			ImageButton buttonSoundSelect = contentView.findViewById(R.id.buttonSoundSelect);
			mTextSoundName = contentView.findViewById(R.id.textSoundName);
			
			mSpinnerSoundStreamType = contentView.findViewById(R.id.spinnerSoundStreamType);
			
			mCheckboxSoundVolumeIsSet = contentView.findViewById(R.id.checkboxSoundVolumeIsSet);
			mSeekbarSoundVolumePercentage = contentView.findViewById(R.id.seekbarSoundVolumePercentage);
			
			mSwitchVibrate = contentView.findViewById(R.id.switchVibrate);
			
			mButtonSoundTest = contentView.findViewById(R.id.buttonSoundTest);
			
			// Set the click listeners
			buttonSoundSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectRingtone();
				}
			});

			mTextSoundName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectRingtone();
				}
			});
			
            Activity activity = mActionUiCallbacks.getActivity();
			
			// Update the ringtone info text view
            String ringtoneName = PbAudioUtils.getRingtoneName(activity, soundAlarmAction.mRingtoneUri);
            if (ringtoneName == null) {
            	mButtonSoundTest.setEnabled(false);
                ringtoneName = activity.getString(R.string.action_alarm_no_sound_selected);
            }
            mTextSoundName.setText(ringtoneName);
			
			// Initialize the stream type spinner
			String ringtoneVolumeTitle = getPackageContextResourceString(activity, "com.android.settings", "incoming_call_volume_title", R.string.action_alarm_volume_type_ringtone);
			String notificationVolumeTitle = getPackageContextResourceString(activity, "com.android.settings", "notification_volume_title", R.string.action_alarm_volume_type_notification);
			String mediaVolumeTitle = getPackageContextResourceString(activity, "com.android.settings", "media_volume_title", R.string.action_alarm_volume_type_media);
			String alarmVolumeTitle = getPackageContextResourceString(activity, "com.android.settings", "alarm_volume_title", R.string.action_alarm_volume_type_alarm);
			
			// Stays 0, the alarm entry, when the stored stream type isn't in the list, for example
			// a stored ring stream on a device without telephony.
			int selectionPosition = 0;
			// The spinner shows each wrapper's toString, which is its title.
			ArrayAdapter<AudioStreamTypeWrapper> spinnerAdapter = new ArrayAdapter<AudioStreamTypeWrapper>(activity, android.R.layout.simple_spinner_dropdown_item);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Add alarm first because it is the default
			spinnerAdapter.add(new AudioStreamTypeWrapper(alarmVolumeTitle, AudioManager.STREAM_ALARM));
			spinnerAdapter.add(new AudioStreamTypeWrapper(mediaVolumeTitle, AudioManager.STREAM_MUSIC));
			
			// Telephony is supported
			if (PbUtils.isTelephonyCapable(activity)) {
				spinnerAdapter.add(new AudioStreamTypeWrapper(ringtoneVolumeTitle, AudioManager.STREAM_RING));
			} else {
				spinnerAdapter.add(new AudioStreamTypeWrapper(notificationVolumeTitle, AudioManager.STREAM_NOTIFICATION));
			}
			
			// Select the stream type if it is found
			AudioStreamTypeWrapper audioStreamTypeWrapper;
			int spinnerAdapterCount = spinnerAdapter.getCount();
			for (int i = 0; i < spinnerAdapterCount; i++) {
				audioStreamTypeWrapper = spinnerAdapter.getItem(i);
				if (audioStreamTypeWrapper.getAudioStreamType() == soundAlarmAction.mStreamType) {
					selectionPosition = i;
					break;
				}
			}
			// The adapter is set before the selection so that the position refers to its items.
			mSpinnerSoundStreamType.setAdapter(spinnerAdapter);
			mSpinnerSoundStreamType.setSelection(selectionPosition);
				
			// Initialize the volume seek bar
			mCheckboxSoundVolumeIsSet.setChecked(soundAlarmAction.mVolumeIsSet);
			// The stored percentage is used directly as the progress value, and actionSave reads
			// progress back the same way.
			mSeekbarSoundVolumePercentage.setProgress(soundAlarmAction.mVolumePercentage);
			mSwitchVibrate.setChecked(soundAlarmAction.mVibrate);

            // Starts a test when none is playing and stops it otherwise, using mMediaPlayer as the
            // flag.
            mButtonSoundTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mMediaPlayer != null) {
                        testRingtoneStop();
                    } else {
                        testRingtoneStart();
                    }
                }
            });
		}

        /**
         * Resolves the fallback resource id to a string, then delegates to the overload that opens
         * the other package's context.
         */
        private static String getPackageContextResourceString(Context context, String packageName, String resourceString, int defaultResourceId) {
            return getPackageContextResourceString(context, packageName, resourceString, context.getString(defaultResourceId));
        }

        /**
         * A missing package throws NameNotFoundException, which falls back to the default string.
         */
        private static String getPackageContextResourceString(Context context, String packageName, String resourceString, String defaultString) {
            try {
                return getPackageContextResourceString(context.createPackageContext(packageName, Context.CONTEXT_RESTRICTED), resourceString, defaultString);
            } catch (PackageManager.NameNotFoundException e) {
                return defaultString;
            }
        }

		/**
		 * getIdentifier returns 0 when the package has no string of that name; that case and a
		 * NotFoundException both return the default.
		 */
		private static String getPackageContextResourceString(@NonNull Context packageContext, @NonNull String resourceString, String defaultString) {
            Resources resources = packageContext.getResources();
            int resourceId = resources.getIdentifier(resourceString, "string", packageContext.getPackageName());
            if (resourceId != 0) {
                try {
                    return resources.getString(resourceId);
                } catch (Resources.NotFoundException e) {
                }
            }
            return defaultString;
        }

		/**
		 * Stops any test first so playback doesn't outlast editing, then copies the control values
		 * into the action before the base save runs. The ringtone URI is not copied here because
		 * only the picker result changes it.
		 */
		@Override
		protected boolean actionSave() {
		    testRingtoneStop();
		    
		    // Get the action
            SoundAlarmAction soundAlarmAction = getAction();
            
            soundAlarmAction.mStreamType = getStreamType();
            soundAlarmAction.mVolumeIsSet = mCheckboxSoundVolumeIsSet.isChecked();
            soundAlarmAction.mVolumePercentage = mSeekbarSoundVolumePercentage.getProgress();
            soundAlarmAction.mVibrate = mSwitchVibrate.isChecked();
			return super.actionSave();
		}
		
		@Override
		protected boolean actionEnable(boolean enable) {
		    // A test playback is stopped whenever the action is enabled or disabled from the UI.
		    testRingtoneStop();
			return super.actionEnable(enable);
		}
		
		/**
		 * Stops any test and saves the control values into the action before starting the picker,
		 * passing the current URI; the picked value arrives later in
		 * onSelectRingtoneActivityResult.
		 */
		private void selectRingtone() {
            testRingtoneStop();
            
            actionSave();
            
            SoundAlarmAction soundAlarmAction = getAction();
            soundAlarmAction.startSelectRingtoneActivityForResult(soundAlarmAction.mRingtoneUri);
		}
		
		/**
		 * The adapter always holds three items after onBind, so a selected item exists for the
		 * cast and the call.
		 */
		private int getStreamType() {
			AudioStreamTypeWrapper audioStreamTypeWrapper = (AudioStreamTypeWrapper)mSpinnerSoundStreamType.getSelectedItem();
			return audioStreamTypeWrapper.getAudioStreamType();
		}
		
		/**
		 * Plays the action's saved ringtone but with the current, unsaved control values for
		 * stream, volume and vibration. Returns false with a toast if a test is already running or
		 * playback fails, and on success locks the controls until testRingtoneStop.
		 */
		private boolean testRingtoneStart() {
		    PbLog.v(TAG, "testRingtoneStart()");
		    
            Activity activity = mActionUiCallbacks.getActivity();
		    if (mMediaPlayer != null) {
		        PbPlatformUtils.toastLong(activity, R.string.action_alarm_toast_ringtone_is_already_playing);
		        return false;
		    }
		    
		    SoundAlarmAction soundAlarmAction = getAction();
		    
		    boolean headsetConnected = mActionUiCallbacks.isHeadsetConnected();
		    
		    Uri ringtoneUri = soundAlarmAction.mRingtoneUri;
		    int streamType = getStreamType();
		    // Same volume rule as triggerInternal: a connected headset or an unchecked box gives
		    // -1.0 instead of the seek bar level.
		    double volume = getVolumePercentage((mCheckboxSoundVolumeIsSet.isChecked() && !headsetConnected), mSeekbarSoundVolumePercentage.getProgress());
            boolean loop = true;
            
		    PbVolumeRestoringMediaPlayer mediaPlayer = new PbVolumeRestoringMediaPlayer(activity);
		    boolean success = mediaPlayer.play(ringtoneUri, streamType, volume, loop);
		    if (!success) {
                PbPlatformUtils.toastLong(activity, R.string.action_alarm_toast_could_not_play_ringtone);
	            return false;
	        }

	        PbLog.v(TAG, "testRingtoneStart: started");
            // Disable UI elements that should not be changed while the ringtone is playing
            mTextSoundName.setEnabled(false);
            mSpinnerSoundStreamType.setEnabled(false);
            mCheckboxSoundVolumeIsSet.setEnabled(false);
            mSeekbarSoundVolumePercentage.setEnabled(false);
            mSwitchVibrate.setEnabled(false);

	        // Stored only after a successful start; this is what makes the next button click stop
	        // the test and what lets testRingtoneStop proceed.
	        mMediaPlayer = mediaPlayer;
	        mButtonSoundTest.setImageResource(R.drawable.ic_stop_white_36dp);
	        
            // Uses the action's platform manager; testRingtoneStop cancels the vibration.
            if (mSwitchVibrate.isChecked()) {
                soundAlarmAction.mPlatformManager.vibrateError(true);
            }
	        
	        return true;
		}

		/**
		 * Returns at once when nothing is playing, so save, enable and ringtone selection call it
		 * unconditionally. Otherwise it stops playback, cancels vibration, restores the play icon
		 * and re-enables the controls.
		 */
		private void testRingtoneStop() {
	        PbLog.v(TAG, "testRingtoneStop()");
		    if (mMediaPlayer == null) {
	            return;
	        }

	        PbLog.v(TAG, "testRingtoneStop: stopping");
	        
	        mMediaPlayer.stop();
	        
            SoundAlarmAction soundAlarmAction = getAction();
            soundAlarmAction.mPlatformManager.vibrateCancel();
	        
	        mButtonSoundTest.setImageResource(R.drawable.ic_play_arrow_white_36dp);
	        // Clearing the player lets the next button click start a new test.
	        mMediaPlayer = null;

	        mTextSoundName.setEnabled(true);
            mSpinnerSoundStreamType.setEnabled(true);
            mCheckboxSoundVolumeIsSet.setEnabled(true);
            mSeekbarSoundVolumePercentage.setEnabled(true);
            mSwitchVibrate.setEnabled(true);
	        
	        PbLog.v(TAG, "testRingtoneStop: stopped");
		}
		
		/**
		 * Pairs a display title with an AudioManager stream constant; toString supplies the
		 * spinner label and getAudioStreamType the value saved into the action.
		 */
		private static class AudioStreamTypeWrapper {
			private final String mName;
			private final int mAudioStreamType;

			public AudioStreamTypeWrapper(String name, int audioStreamType) {
				mName = name;
				mAudioStreamType = audioStreamType;
			}
			
			@Override
			public String toString() {
				return mName;
			}
			
			public int getAudioStreamType() {
				return mAudioStreamType;
			}
		}
	}

    /**
     * Reads the picked URI from the bundle, logs it, then runs it through the fallback chain. A
     * null URI, as the picker returns when no sound is chosen, fails verification and is replaced
     * by the jingle or the system default alarm.
     */
    @Override
    public void onSelectRingtoneActivityResult(Intent data, Bundle bundle) {
        super.onSelectRingtoneActivityResult(data, bundle);

        Context context = mPlatformManager.getApplicationContext();
        mRingtoneUri = bundle.getParcelable(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        PbLog.i(TAG, "onSelectRingtoneActivityResult: mRingtoneUri=" + mRingtoneUri);
        mRingtoneUri = verifyRingtoneOrSetDefault(context, mRingtoneUri);
    }

    /**
     * Converts a 0 to 100 percentage to a fraction, so 75 gives 0.75 and 0 gives 0.0; when the
     * volume isn't set the result is -1.0 whatever the percentage.
     */
    private static double getVolumePercentage(boolean volumeIsSet, int volumePercentage) {
    	return volumeIsSet ? ((double)volumePercentage) / 100.0 : -1.0;
    }
}
