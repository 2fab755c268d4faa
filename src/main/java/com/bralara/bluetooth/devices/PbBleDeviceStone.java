/*
 * Models a Stone device whose battery level, temperature, short click, long click and motion state
 * live in five feature objects that are fed by triggers. Triggers enter through update, which lets
 * the base class try each one first and then sends each Stone-specific trigger type to its
 * matching feature; any other type returns false. Listeners given through the combined interface
 * are registered on the base device and on each of the five features. Reset and the copy
 * constructor visit the same five features in the same order. Every request method and GATT
 * characteristic hook here reports no support or does nothing, so the feature values change only
 * through update.
 */
package com.bralara.bluetooth.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.bralara.bluetooth.gatt.GattHandler;
import com.bralara.common.logging.PbLog;
import com.bralara.common.math.Quaternion;

/**
 * Represents a BralaRa Stone device.
 * 
 */
public class PbBleDeviceStone extends PbBleDevice	implements PbBleDeviceFeatures.IFeatureBatteryLevel, PbBleDeviceFeatures.IFeatureLongClick, PbBleDeviceFeatures.IFeatureMotion, PbBleDeviceFeatures.IFeatureShortClick, PbBleDeviceFeatures.IFeatureTemperatureCelsius {
	/**
	 * Tag built from this class and handed to the base constructor, so the base class logs under
	 * the Stone's name.
	 */
	private static final String logTag = PbLog.TAG(PbBleDeviceStone.class);
	
	/**
	 * Minimum recommended operating temperature in degrees Celsius.
	 */
	public static final int STONE_OPERATING_TEMPERATURE_CELSIUS_MIN = -30;
	
	/**
	 * Maximum recommended operating temperature in degrees Celsius.
	 */
	public static final int STONE_OPERATING_TEMPERATURE_CELSIUS_MAX = 85;
		
	/**
	 * Minimum battery level in millivolts.
	 */
	public static final int BATTERY_LEVEL_MILLIVOLTS_MIN = 2000;
	
	/**
	 * Maximum battery level in millivolts.
	 */
	public static final int BATTERY_LEVEL_MILLIVOLTS_MAX = 3200;
	
	/**
	 * Battery level(s) in millivolts that trigger warnings, lowest to highest.
	 */
	public static final int[] BATTERY_LEVELS_LOW_TO_HIGH = { 2400, 2600 };
	
	/**
	 * Package-private constructor.
	 */
	PbBleDeviceStone(final int modelNumber, final GattHandler gattHandler, final PbBleDevice.PbBleDeviceCallbacks callbacks, final Looper looper) {
		super(logTag, modelNumber, gattHandler, callbacks, looper);	
	}
	
	/**
	 * Copy constructor.
	 */
	PbBleDeviceStone(final PbBleDeviceStone device) {
		// Field initializers run after this super call returns and before the next line, so each
		// mFeature field is already a new object owned by this copy when its state is copied in.
		super(device);
		
		// Copies state feature by feature rather than sharing the source's feature objects, so
		// later changes to one device do not show in the other.
		mFeatureBatteryLevel.copy(device.mFeatureBatteryLevel);
		mFeatureTemperatureCelsius.copy(device.mFeatureTemperatureCelsius);
		mFeatureShortClick.copy(device.mFeatureShortClick);
		mFeatureLongClick.copy(device.mFeatureLongClick);
		mFeatureMotion.copy(device.mFeatureMotion);
	}
	
	@Override
	public String toString() {
		// Starts with the base device text, then appends the state of each feature in braces.
		StringBuilder s = new StringBuilder();
		s.append(super.toString());
		s.append("{" +
				"mFeatureBatteryLevel=" + mFeatureBatteryLevel +
				", mFeatureTemperatureCelsius=" + mFeatureTemperatureCelsius +
				", mFeatureShortClick=" + mFeatureShortClick +
				", mFeatureLongClick=" + mFeatureLongClick +
				", mFeatureMotion=" + mFeatureMotion +
				"}");
		return s.toString();
	}

	/**
	 * Represents the motion data returned by the Stone.
	 */
	public static class StoneMotion {
		/**
		 * Immutable value holder: all five fields are set once in the constructor and only read
		 * through the getters.
		 */
		private final int mMotion;
		private final int mMinutes, mSmall, mMedium, mLarge;
		
		public StoneMotion(final int motion, final int minutes, final int small, final int medium, final int large) {
			mMotion = motion;
			mMinutes = minutes;
			mSmall = small;
			mMedium = medium;
			mLarge = large;
		}
		
		@Override
		public String toString() {
			StringBuilder s = new StringBuilder();
			// Object.toString here, so the output begins with the class name and identity hash
			// before the field values.
			s.append(super.toString());
			s.append("{" +
					"mMotion=" + mMotion +
					", mMinutes=" + mMinutes +
					", mSmall=" + mSmall +
					", mMedium=" + mMedium +
					", mLarge=" + mLarge +
					"}");
			return s.toString();
		}

		public int getMotion() {
			return mMotion;
		}

		public int getMotionMinutes() {
			return mMinutes;
		}

		public int getMotionSmall() {
			return mSmall;
		}

		public int getMotionMedium() {
			return mMedium;
		}

		public int getMotionLarge() {
			return mLarge;
		}
	}
	
	/** 
	 * Interface which combines all of the listener interfaces that are possible for this class. 
	 */
	public static interface IPbBleDeviceStoneListener extends PbBleDevice.IPbBleDeviceListener, PbBleDeviceFeatures.IFeatureBatteryLevelListener, PbBleDeviceFeatures.IFeatureLongClickListener, PbBleDeviceFeatures.IFeatureMotionListener, PbBleDeviceFeatures.IFeatureShortClickListener, PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener {
	}
	
	/** Adds the listener to the device and to all of its features. */
	public void addListener(final IPbBleDeviceStoneListener listener) {
		// The casts are needed because an uncast call would resolve to this same most-specific
		// overload and recurse forever; each cast picks the overload that adds the listener to one
		// feature.
		super.addListener(listener);
		addListener((PbBleDeviceFeatures.IFeatureBatteryLevelListener) listener);
		addListener((PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener) listener);
		addListener((PbBleDeviceFeatures.IFeatureShortClickListener) listener);
		addListener((PbBleDeviceFeatures.IFeatureLongClickListener) listener);
		addListener((PbBleDeviceFeatures.IFeatureMotionListener) listener);
	}
	
	/** Removes the listener from the device and from all of its features. */
	public void removeListener(final IPbBleDeviceStoneListener listener) {
		// Mirrors addListener in the same order; the casts again steer each call to a single
		// feature instead of back into this method.
		super.removeListener(listener);
		removeListener((PbBleDeviceFeatures.IFeatureBatteryLevelListener) listener);
		removeListener((PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener) listener);
		removeListener((PbBleDeviceFeatures.IFeatureShortClickListener) listener);
		removeListener((PbBleDeviceFeatures.IFeatureLongClickListener) listener);
		removeListener((PbBleDeviceFeatures.IFeatureMotionListener) listener);
	}
	
	/**
	 * Each typed add or remove below forwards to just one feature object and does not touch the
	 * base device's listener list.
	 */
	@Override
	public void addListener(final PbBleDeviceFeatures.IFeatureBatteryLevelListener listener) {
		mFeatureBatteryLevel.addListener(listener);
	}
	
	@Override
	public void removeListener(final PbBleDeviceFeatures.IFeatureBatteryLevelListener listener) {
		mFeatureBatteryLevel.removeListener(listener);
	}
	
	@Override
	public void addListener(final PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener listener) {
		mFeatureTemperatureCelsius.addListener(listener);
	}
	
	@Override
	public void removeListener(final PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener listener) {
		mFeatureTemperatureCelsius.removeListener(listener);
	}
	
	@Override
	public void addListener(final PbBleDeviceFeatures.IFeatureShortClickListener listener) {
		mFeatureShortClick.addListener(listener);
	}
	
	@Override
	public void removeListener(final PbBleDeviceFeatures.IFeatureShortClickListener listener) {
		mFeatureShortClick.removeListener(listener);
	}
	
	@Override
	public void addListener(final PbBleDeviceFeatures.IFeatureLongClickListener listener) {
		mFeatureLongClick.addListener(listener);
	}
	
	@Override
	public void removeListener(final PbBleDeviceFeatures.IFeatureLongClickListener listener) {
		mFeatureLongClick.removeListener(listener);
	}
	
	@Override
	public void addListener(final PbBleDeviceFeatures.IFeatureMotionListener listener) {
		mFeatureMotion.addListener(listener);
	}
	
	@Override
	public void removeListener(final PbBleDeviceFeatures.IFeatureMotionListener listener) {
		mFeatureMotion.removeListener(listener);
	}
	
	@Override
	public void reset(final boolean fullReset) {
		// The base reset gets the fullReset flag, but the feature resets take no argument, so all
		// five features reset whether fullReset is true or false.
		super.reset(fullReset);
		
		mFeatureBatteryLevel.reset();
		mFeatureTemperatureCelsius.reset();
		mFeatureShortClick.reset();
		mFeatureLongClick.reset();
		mFeatureMotion.reset();
	}
	
	@Override
	protected boolean update(final PbBleDeviceTriggers.Trigger<?> trigger) {
		// The base class gets first refusal: a trigger it handles returns here and never reaches
		// the Stone features.
		if (super.update(trigger)) return true;
		
		// The trigger classes are separate siblings, so at most one branch matches and the order
		// of the checks does not change the result.
		if (trigger instanceof PbBleDeviceTriggers.TriggerBatteryLevelMilliVolts) {
			mFeatureBatteryLevel.setBatteryLevelMilliVolts((PbBleDeviceTriggers.TriggerBatteryLevelMilliVolts) trigger);
			
		} else if (trigger instanceof PbBleDeviceTriggers.TriggerBatteryLevelPercent) {
			mFeatureBatteryLevel.setBatteryLevelPercent((PbBleDeviceTriggers.TriggerBatteryLevelPercent) trigger);
			
		} else if (trigger instanceof PbBleDeviceTriggers.TriggerTemperatureCelsius) {
			// Passes the trigger through as a raw temperature; getTemperatureCelsius and
			// getTemperatureCelsiusRaw below both read back from this feature.
			mFeatureTemperatureCelsius.setTemperatureCelsiusRaw((PbBleDeviceTriggers.TriggerTemperatureCelsius) trigger);
			
		} else if (trigger instanceof PbBleDeviceTriggers.TriggerShortClick) {
			mFeatureShortClick.setIsShortClicked((PbBleDeviceTriggers.TriggerShortClick) trigger);
			
		} else if (trigger instanceof PbBleDeviceTriggers.TriggerLongClick) {
			mFeatureLongClick.setIsLongClicked((PbBleDeviceTriggers.TriggerLongClick) trigger);
			
		} else if (trigger instanceof PbBleDeviceTriggers.TriggerMotion) {
			// This branch returns true from inside, which gives the same result as the battery,
			// temperature and click branches that fall through to the final return.
			mFeatureMotion.setIsMoved((PbBleDeviceTriggers.TriggerMotion) trigger);
			/* The motion trigger is applied and reported as handled. */
			return true;
			
		} else {
			// False tells the caller that neither the base class nor any Stone feature used this
			// trigger.
			return false;
		}
		
		// Reached by the battery, temperature and click branches.
		return true; /* Handled; change had relevance to this device instance. */
	}
	
	@Override
	public boolean isConnectable() {
		// This device and its connection state both report false.
		return(false);
	}
	
	@Override
	public boolean showConnectionState() {
		return(false);
	}
	
	@Override
	public boolean isBatteryLevelRequestSupported() {
		// Battery and temperature cannot be requested on demand; both requests return false, and
		// new values arrive only as triggers through update.
		return(false);
	}
	
	@Override
	public boolean requestBatteryLevel() {
		return(false);
	}
	
	@Override
	public boolean isTemperatureRequestSupported() {
		return(false);
	}
	
	@Override
	public boolean requestTemperature() {
		return(false);
	}
	
	@Override
	public boolean isMotionEventRequestSupported() {
		// Motion events cannot be requested either, and requestMotionEvent below ignores
		// sensitivity and isOn and returns false.
		return false;
	}
	
	@Override
	public Quaternion getOrientation() {
		// No orientation is available, so any caller of getOrientation must handle a null result.
		return(null);
	}
	
	@Override
	public boolean requestMotionEvent(final byte sensitivity, final boolean isOn) {
		return false;
	}
	
	@Override
	public boolean isTemperatureCharacteristic(final BluetoothGattService service, final BluetoothGattCharacteristic characteristic) {
		// No characteristic is ever matched as temperature, battery, motion data or motion event;
		// each paired discovered and value callback has an empty body.
		return(false);
	}
	
	@Override
	public void onTemperatureCharacteristicDiscovered(final BluetoothGattService service, final BluetoothGattCharacteristic characteristic) {
	}
	
	@Override
	public void onTemperatureCharacteristicValue(final BluetoothGattService service, final BluetoothGattCharacteristic characteristic) {
	}
	
	@Override
	public boolean isBatteryLevelCharacteristic(final BluetoothGattService service, final BluetoothGattCharacteristic characteristic) {
		return(false);
	}
	
	@Override
	public void onBatteryLevelCharacteristicDiscovered(final BluetoothGattService service, final BluetoothGattCharacteristic characteristic) {
	}
	
	@Override
	public void onBatteryLevelCharacteristicValue(final BluetoothGattService service, final BluetoothGattCharacteristic characteristic) {
	}

	@Override
	public boolean isMotionDataCharacteristic(final BluetoothGattService service, final BluetoothGattCharacteristic characteristic) {
		return(false);
	}
	
	@Override
	public void onMotionDataCharacteristicDiscovered(final BluetoothGattService service, final BluetoothGattCharacteristic characteristic) {
	}
	
	@Override
	public void onMotionDataCharacteristicValue(final BluetoothGattService service, final BluetoothGattCharacteristic characteristic) {
	}

	@Override
	public boolean isMotionEventCharacteristic(final BluetoothGattService service, final BluetoothGattCharacteristic characteristic) {
		return(false);
	}
	
	@Override
	public void onMotionEventCharacteristicDiscovered(final BluetoothGattService service, final BluetoothGattCharacteristic characteristic) {
	}
	
	@Override
	public void onMotionEventCharacteristicValue(final BluetoothGattService service, final BluetoothGattCharacteristic characteristic) {
	}
	
	/**
	 * Field initializers run in the order they are written, and all of them run before any
	 * constructor body, so each feature exists before the copy constructor reads it.
	 */
	private final PbBleDeviceFeatures.FeatureBatteryLevel		mFeatureBatteryLevel		= new PbBleDeviceFeatures.FeatureBatteryLevel(this, this);
	/** @see IFeatureBatteryLevel#getBatteryLevelsLowToHigh() */
	@Override
	public int[] getBatteryLevelsLowToHigh() { return(BATTERY_LEVELS_LOW_TO_HIGH); }
	/** @see IFeatureBatteryLevel#getBatteryLevelMilliVolts() */
	@Override
	public int getBatteryLevelMilliVolts() { return(mFeatureBatteryLevel.getBatteryLevelMilliVolts()); }
	/** @see IFeatureBatteryLevel#getBatteryLevelMilliVoltsMin() */
	@Override
	public int getBatteryLevelMilliVoltsMin() { return(BATTERY_LEVEL_MILLIVOLTS_MIN); };
	/** @see IFeatureBatteryLevel#getBatteryLevelMilliVoltsMax() */
	@Override
	public int getBatteryLevelMilliVoltsMax() { return(BATTERY_LEVEL_MILLIVOLTS_MAX); };
	/** @see IFeatureBatteryLevel#getBatteryLevelPercent() */
	@Override
	public int getBatteryLevelPercent() { return(mFeatureBatteryLevel.getBatteryLevelPercent()); }
	/** @see IFeatureBatteryLevel#getIsBatteryCharging() */
	@Override
	public boolean getIsBatteryCharging() { return(mFeatureBatteryLevel.getIsBatteryCharging()); }
	
	/**
	 * Both click features and the motion feature get the base class mHandler plus the same 4400L
	 * value. mHandler is read only after the base constructor has returned, because field
	 * initializers run after super.
	 */
	private final PbBleDeviceFeatures.FeatureShortClick		mFeatureShortClick = new PbBleDeviceFeatures.FeatureShortClick(mHandler, this, 4400L);
	/** @see IFeatureShortClick#getIsShortClicked() */
	@Override public boolean getIsShortClicked() { return(mFeatureShortClick.getIsShortClicked()); }
	private final PbBleDeviceFeatures.FeatureLongClick		mFeatureLongClick = new PbBleDeviceFeatures.FeatureLongClick(mHandler, this, 4400L);
	/** @see IFeatureLongClick#getIsLongClicked() */
	@Override public boolean getIsLongClicked() { return(mFeatureLongClick.getIsLongClicked()); }

	/** A temperature offset in degrees Celsius that can be set to calibrate the reported temperature. */ 
	private int mTemperatureCelsiusOffset;
	/**
	 * The offset starts at 0 as an int field default and is stored exactly as given; neither reset
	 * nor the copy constructor writes it.
	 */
	@Override
	public int getTemperatureCelsiusOffset() { return (mTemperatureCelsiusOffset); }
	@Override
	public void setTemperatureCelsiusOffset(final int offsetCelsius) { mTemperatureCelsiusOffset = offsetCelsius; }
	
	/**
	 * The temperature feature receives this device twice, like the battery feature, while the min
	 * and max getters return the fixed range of -30 to 85 degrees Celsius.
	 */
	private final PbBleDeviceFeatures.FeatureTemperatureCelsius	mFeatureTemperatureCelsius = new PbBleDeviceFeatures.FeatureTemperatureCelsius(this, this);
	/** @see IFeatureTemperatureCelsius#getTemperatureCelsius() */
	@Override
	public int getTemperatureCelsius() { return(mFeatureTemperatureCelsius.getTemperatureCelsius()); }	
	/** @see IFeatureTemperatureCelsius#getTemperatureCelsiusRaw() */
	@Override
	public int getTemperatureCelsiusRaw() { return(mFeatureTemperatureCelsius.getTemperatureCelsiusRaw()); }	
	/** @see IFeatureTemperatureCelsius#getTemperatureCelsiusMin() */
	@Override
	public int getTemperatureCelsiusMin() { return(STONE_OPERATING_TEMPERATURE_CELSIUS_MIN); }
	/** @see IFeatureTemperatureCelsius#getTemperatureCelsiusMax() */
	@Override
	public int getTemperatureCelsiusMax() { return(STONE_OPERATING_TEMPERATURE_CELSIUS_MAX); }
	
	/**
	 * Declared last, so the motion feature is the final field built when a device is created.
	 */
	private final PbBleDeviceFeatures.FeatureMotion				mFeatureMotion = new PbBleDeviceFeatures.FeatureMotion(mHandler, this, this, 4400L);
	/** @see IFeatureMotion#getIsMoved() */
	@Override
	public boolean getIsMoved() {
		// Reads the motion state held by the feature, which update sets when a motion trigger
		// arrives.
		return mFeatureMotion.getIsMoved();
	}
}
