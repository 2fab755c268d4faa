package com.bralara.bluetooth.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;

import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerAdvertisementSpeed;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerBatteryCharging;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerBatteryLevelMilliVolts;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerBatteryLevelPercent;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerLongClick;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerMotion;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerShortClick;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerSignalLevelRssi;
import com.bralara.bluetooth.devices.PbBleDeviceTriggers.TriggerTemperatureCelsius;
import com.bralara.common.PbRuntime;
import com.bralara.common.annotations.NonNullNonEmpty;
import com.bralara.common.logging.PbLog;
import com.bralara.common.math.PbLowPassFilter;
import com.bralara.common.math.Quaternion;
import com.bralara.common.os.PbHandler;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Nested classes for MDL features.
 */
public class PbBleDeviceFeatures {

	/**
	 * Feature type: All Features share this common base interface.
	 */
	public static interface IFeature {
		/**
		 * Returns the {@link PbBleDevice} which has this feature.
		 */
		@NonNull
		public PbBleDevice getDevice();
	}

	/**
	 * Feature listener: All Feature-specific listeners share this base interface.
	 */
	public static interface IFeatureListener {
		// empty
	}

	/**
	 * Feature base class: implements {@link IFeature} and has internal reference to {@link PbBleDevice} device.
	 */
	public static abstract class Feature implements IFeature {

		@NonNull
		private final PbBleDevice device;

		public Feature(@NonNull PbBleDevice device) {
			this.device = PbRuntime.toNonNull(device, "device");
		}

		@Override
		public String toString() {
			// Only the device's class name and hash code are shown, so this output never calls the
			// device's own toString.
			String deviceClassName = device.getClass().getSimpleName() + "@" + Integer.toHexString(device.hashCode());
			return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) //
					+ "{mDevice=" + deviceClassName + "{...}"
					+ "}";
		}

		@NonNull
		@Override
		public PbBleDevice getDevice() {
			return device;
		}

		public abstract void reset();

	}

	/**
	 * Feature base class with support for a default timeout which will call {@link Feature#reset()} upon timeout.
	 */
	public static abstract class TimeoutFeature extends Feature {

		/*-********************************************************************************
		 * @section INSTANCE FIELDS
		 **********************************************************************************/
		@NonNullNonEmpty
		private final String logTag;
		@NonNull
		private final PbHandler handler;
		@NonNull
		private final Runnable timeoutRunnable;
		/**
		 * Not range-checked; passed unchanged to postDelayed on every timerStart.
		 */
		private final long timeoutMillis;
		private long lastStartMillis;

		/*-********************************************************************************
		 * @section CONSTANTS
		 **********************************************************************************/

		/**
		 * Default timeout, in milliseconds.
		 */
		public static final int DEFAULT_TIMEOUT_MILLIS = 5500;

		/*-********************************************************************************
		 * @section FUNCTIONS
		 **********************************************************************************/

		/**
		 * Constructor.
		 * 
		 * @param logTag
		 *            the TAG string used for logging; must be not-null and not-empty.
		 * @param handler
		 *            the {@link PbHandler} on which the timeout is posted.
		 * @param device
		 *            the device to which this feature belongs.
		 * @param timeoutMillis
		 *            the amount of time before the feature's state will be reset.
		 */
		public TimeoutFeature(
				@NonNull String logTag,
				@NonNull PbHandler handler,
				@NonNull PbBleDevice device,
				long timeoutMillis) {
			super(device);

			this.logTag = PbRuntime.toNonNullNonEmpty(logTag, "TAG");
			this.handler = PbRuntime.toNonNull(handler, "handler");
			this.timeoutMillis = timeoutMillis;
			// One runnable instance is created per feature and reused, so removeCallbacks in
			// timerStop matches every earlier post of it.
			this.timeoutRunnable = new Runnable() {
				@Override
				public void run() {
					// Measured from the latest timerStart, because every restart overwrites
					// lastStartMillis.
					final long elapsedMillis = (System.currentTimeMillis() - lastStartMillis);
					PbLog.w(TimeoutFeature.this.logTag, //
							"mTimeoutRunnable: TIMEOUT" //
									+ " elapsedMillis=" + elapsedMillis //
									+ "; reset();");
					// The timeout clears the whole feature through the subclass's reset().
					// Listeners are therefore notified from within the handler's callback, not
					// from the code that last set the state.
					reset();
				}
			};
		}

		/**
		 * Removes any pending callbacks to the timeout runnable.
		 */
		protected void timerStop() {
			handler.removeCallbacks(timeoutRunnable);
		}

		/**
		 * Defers any pending callbacks to the timeout runnable.
		 */
		protected void timerStart() {
			// Removing first keeps at most one pending post of the runnable. Calling this again
			// pushes the timeout back to timeoutMillis from now instead of stacking a second one.
			timerStop();
			// Used only for the elapsed time in the timeout log line.
			lastStartMillis = System.currentTimeMillis();
			handler.postDelayed(timeoutRunnable, timeoutMillis);
		}

	}

	// ===================================================================================
	//
	// AdvertisementSpeed Feature
	//
	// ===================================================================================

	/**
	 * Configuration callbacks for the advertisement speed feature.
	 */
	public static interface IFeatureAdvertisementConfiguration {
		/**
		 * Manually set or clear if this device should automatically advertise in a special mode to avoid throttling by Android
		 * when the app is foregrounded.
		 * 
		 * @param isForegrounded
		 *            true if the app associated with this feature is currently foregrounded.
		 * @return true if the request was successful, false if the app should assume the request failed.
		 */
		public boolean setIsForegrounded(boolean isForegrounded);

		/**
		 * Request or clear to automatically advertise in a special fast connect mode.
		 * 
		 * @param request
		 *            true to request the device advertise in fast connect mode, false to clear that request.
		 * @return true if the request was successful, false if the app should assume the request failed.
		 */
		public boolean requestFastAdvertisementSpeed(boolean request);
	}

	/**
	 * Defines values for advertisement speed events.
	 */
	public static interface IFeatureAdvertisementSpeed extends IFeature, IFeatureAdvertisementConfiguration {
		/**
		 * Adds a {@link IFeatureAdvertisementSpeedListener} for this feature.
		 * 
		 * @param listener
		 *            the listener to be added.
		 * @see #removeListener(IFeatureAdvertisementSpeedListener)
		 * @see #getAdvertisementSpeed()
		 */
		public void addListener(IFeatureAdvertisementSpeedListener listener);

		/**
		 * Gets the current state of the advertisement speed
		 * 
		 * @return One of {@link FeatureAdvertisementSpeed.AdvertisementSpeed#SLOW} or
		 *         {@link FeatureAdvertisementSpeed.AdvertisementSpeed#FAST}
		 * @see FeatureAdvertisementSpeed.AdvertisementSpeed
		 */
		public int getAdvertisementSpeed();

		/**
		 * Removes a {@link IFeatureAdvertisementSpeedListener} for this feature.
		 * 
		 * @param listener
		 *            the listener to be removed.
		 * @see #addListener(IFeatureAdvertisementSpeedListener)
		 */
		public void removeListener(IFeatureAdvertisementSpeedListener listener);
	}

	/**
	 * Defines callbacks for advertisement speed events.
	 */
	public static interface IFeatureAdvertisementSpeedListener extends IFeatureListener {

		/**
		 * Called when the advertisement speed changes.
		 * 
		 * @param featureAdvertisementSpeed
		 *            the feature which includes the new advertisement speed state.
		 * @return true to skip remaining listeners, false to pass the broadcast event to all remaining listeners.
		 */
		public boolean onFeatureChanged(IFeatureAdvertisementSpeed featureAdvertisementSpeed);
	}

	/**
	 * {@link IFeatureAdvertisementSpeed} support for devices supporting a special advertisement speed feature.
	 */
	public static class FeatureAdvertisementSpeed extends Feature implements IFeatureAdvertisementSpeed {

		private final IFeatureAdvertisementConfiguration configuration;
		/**
		 * LinkedHashSet keeps registration order for delivery and ignores a listener that is
		 * already present, so each listener is called at most once per event.
		 */
		private final Set<IFeatureAdvertisementSpeedListener> listeners = new LinkedHashSet<IFeatureAdvertisementSpeedListener>();

		private int advertisementSpeed;

		// -------------------------------------------------------------------------------
		// @section Static Functions
		// -------------------------------------------------------------------------------

		static {
			PbLog.TAG(FeatureAdvertisementSpeed.class);
		}

		/**
		 * Test the model number and/or name to determine support for the {@link IFeatureAdvertisementSpeed} feature.
		 * 
		 * @param name
		 *            the device name, which can be used to estimate the MDL model number when the model number is not known.
		 * @param modelNumberMdl
		 *            the MDL model number of the device. See {@link PbBleDeviceModelNumbers}.
		 * @return {@code true} if the specified name or model number indicates a supported configuration for this feature.
		 */
		public static boolean isSupported(String name, int modelNumberMdl) {
			// An unknown model number is replaced by the default the name gives, so a device whose
			// model number is not yet known can still be matched by its name.
			if (!PbBleDeviceModelNumbers.isKnown(modelNumberMdl)) {
				modelNumberMdl = PbBleDeviceModelNumbers.getDefaultModelNumber(name);
			}
			// Only the Finder and Buzzer2 model numbers support this feature.
			switch (modelNumberMdl) {
			case PbBleDeviceModelNumbers.FINDER:
			case PbBleDeviceModelNumbers.BUZZER2:
				return true;
			default:
				return false;
			}
		}

		/**
		 * Test if a dynamic device instance supports the {@link IFeatureAdvertisementSpeed} feature.
		 * 
		 * @param mdlDevice
		 *            the {@link PbBleDevice} to test for support.
		 * @return {@code true} if the specified device instance implements this feature.
		 */
		public static boolean isSupported(PbBleDevice mdlDevice) {
			// Tests the device instance's type, independent of the model number check above.
			return (mdlDevice instanceof IFeatureAdvertisementSpeed);
		}

		// -------------------------------------------------------------------------------
		// @section Instance Functions
		// -------------------------------------------------------------------------------

		protected void onFeatureChanged() {
			// Listeners run in registration order while the set's lock is held, and one returning
			// true stops delivery to the rest. Listeners on other threads that add or remove wait
			// until delivery ends. A listener must not add or remove listeners from inside the
			// callback: the lock is reentrant, so the change would go through and the running
			// iteration would then throw ConcurrentModificationException.
			synchronized (listeners) {
				for (IFeatureAdvertisementSpeedListener listener : listeners) {
					if (listener.onFeatureChanged(this)) {
						break;
					}
				}
			}
		}

		public FeatureAdvertisementSpeed(PbBleDevice device, IFeatureAdvertisementConfiguration callbacks) {
			super(device);
			this.configuration = PbRuntime.toNonNull(callbacks, "configuration");
			// reset() is called here and not from the base Feature constructor. The listeners set
			// and the configuration are assigned only after super() returns, so a call from the
			// base constructor would still see them as null.
			reset();
		}

		@Override
		public String toString() {
			return super.toString()//
					+ "{mAdvertisementSpeed=" + AdvertisementSpeed.toString(advertisementSpeed) + "}";
		}

		@Override
		public void addListener(IFeatureAdvertisementSpeedListener listener) {
			synchronized (listeners) {
				this.listeners.add(listener);
			}
		}

		@Override
		public void removeListener(IFeatureAdvertisementSpeedListener listener) {
			synchronized (listeners) {
				this.listeners.remove(listener);
			}
		}

		/**
		 * Enumerates Advertisement Speed constant values
		 */
		public static final class AdvertisementSpeed {
			public static final int FAST = 0;
			public static final int SLOW = 1;

			public static String toString(int value) {
				String ret = null;

				// Example: toString(1) gives SLOW(1) and toString(7) gives UNKNOWN(7).
				switch (value) {
				case FAST:
					ret = "FAST(";
					break;
				case SLOW:
					ret = "SLOW(";
					break;
				default:
					ret = "UNKNOWN(";
					break;
				}
				ret += (value);
				ret += (")");
				return ret;
			}
		}

		@Override
		public void reset() {
			// The field starts at 0, which is FAST, so the reset in the constructor always changes
			// it to SLOW.
			setAdvertisementSpeed(AdvertisementSpeed.SLOW);
		}

		/**
		 * Copies state only; listeners are not notified.
		 */
		public void copy(FeatureAdvertisementSpeed feature) {
			this.advertisementSpeed = feature.advertisementSpeed;
		}

		public boolean setAdvertisementSpeed(int state) {
			return setAdvertisementSpeed(new TriggerAdvertisementSpeed(state));
		}

		/**
		 * Sets a new advertisement speed
		 * 
		 * @param trigger
		 *            the trigger carrying the new advertisement speed.
		 * @return true if the advertisement speed changed.
		 */
		public boolean setAdvertisementSpeed(TriggerAdvertisementSpeed trigger) {
			// Any int is accepted. Values other than FAST and SLOW are stored and print as
			// UNKNOWN.
			final int newValue = trigger.getValue();
			final boolean isChanged = trigger.setIsChanged(advertisementSpeed != newValue);
			if (isChanged) {
				advertisementSpeed = newValue;
				onFeatureChanged();
			}
			return isChanged;
		}

		@Override
		public int getAdvertisementSpeed() {
			return advertisementSpeed;
		}

		// -------------------------------------------------------------------------------
		// @section IFeatureAdvertisementConfiguration
		// -------------------------------------------------------------------------------

		@Override
		public boolean setIsForegrounded(boolean isForegrounded) {
			// Forwarded unchanged. advertisementSpeed is not touched by this request; it changes
			// only through setAdvertisementSpeed.
			return configuration.setIsForegrounded(isForegrounded);
		}

		@Override
		public boolean requestFastAdvertisementSpeed(boolean request) {
			return configuration.requestFastAdvertisementSpeed(request);
		}
	}

	// ===================================================================================
	//
	// Motion Feature
	//
	// ===================================================================================

	public static interface IFeatureMotionConfiguration {
		/**
		 * Tests if the characteristic is used for receiving motion data events.
		 * 
		 * @param service
		 *            the service which contains the UUID of the characteristic object.
		 * @param characteristic
		 *            the characteristic object.
		 * @return {@code true} if the characteristic is a specific motion data characteristic.
		 */
		public boolean isMotionDataCharacteristic(BluetoothGattService service, BluetoothGattCharacteristic characteristic);

		/**
		 * Called when the characteristic is discovered as being a specific type of motion data characteristic.
		 * 
		 * @param service
		 *            the service which contains the UUID of the characteristic.
		 * @param characteristic
		 *            the characteristic object, not yet updated with the initial value, but will be soon. This object may be
		 *            cached by the calling class, so the implementing class should not retain a handle to this object instance,
		 *            in order to avoid ghost-object threading race conditions.
		 */
		public void onMotionDataCharacteristicDiscovered(BluetoothGattService service, BluetoothGattCharacteristic characteristic);

		/**
		 * Called when the characteristic has been discovered and its initial value has been updated, or when it considered
		 * updated.
		 * 
		 * @param service
		 *            the service which contains the UUID of the characteristic.
		 * @param characteristic
		 *            the characteristic object with an up-to-date latest value. This object may be cached by the calling class,
		 *            so the implementing class should not retain a handle to this object instance, in order to avoid
		 *            ghost-object threading race conditions.
		 */
		public void onMotionDataCharacteristicValue(BluetoothGattService service, BluetoothGattCharacteristic characteristic);

		/**
		 * Tests if the characteristic is used for receiving motion event events.
		 * 
		 * @param service
		 *            the service which contains the UUID of the characteristic object.
		 * @param characteristic
		 *            the characteristic object.
		 * @return {@code true} if the characteristic is a specific motion event characteristic.
		 */
		public boolean isMotionEventCharacteristic(BluetoothGattService service, BluetoothGattCharacteristic characteristic);

		/**
		 * Called when the characteristic is discovered as being a specific type of motion event characteristic.
		 * 
		 * @param service
		 *            the service which contains the UUID of the characteristic.
		 * @param characteristic
		 *            the characteristic object, not yet updated with the initial value, but will be soon. This object may be
		 *            cached by the calling class, so the implementing class should not retain a handle to this object instance,
		 *            in order to avoid ghost-object threading race conditions.
		 */
		public void onMotionEventCharacteristicDiscovered(BluetoothGattService service, BluetoothGattCharacteristic characteristic);

		/**
		 * Called when the characteristic has been discovered and its initial value has been updated, or when it considered
		 * updated.
		 * 
		 * @param service
		 *            the service which contains the UUID of the characteristic.
		 * @param characteristic
		 *            the characteristic object with an up-to-date latest value. This object may be cached by the calling class,
		 *            so the implementing class should not retain a handle to this object instance, in order to avoid
		 *            ghost-object threading race conditions.
		 */
		public void onMotionEventCharacteristicValue(final BluetoothGattService service, BluetoothGattCharacteristic characteristic);

		/**
		 * Test if the device being connected supports the the Motion Event Request feature.
		 * 
		 * @return {@code true} if the feature is supported by the device.
		 */
		public boolean isMotionEventRequestSupported();

		/**
		 * Request the device to clear or send motion event types of interest.
		 * 
		 * @param state
		 *            the motion event state value.
		 * @param isNotification
		 *            true if this should be a notification to the app that the event occurred, false if this should be an event
		 *            of interest.
		 * @return {@code true} if the request was successfully submitted.
		 */
		public boolean requestMotionEvent(byte state, boolean isNotification);

	}

	/**
	 * Defines values for motion events.
	 */
	public static interface IFeatureMotion extends IFeature, IFeatureMotionConfiguration {
		/**
		 * Adds a {@link IFeatureMotionListener} for this feature.
		 * 
		 * @param listener
		 *            the listener to be added.
		 * @see #removeListener(IFeatureMotionListener)
		 * @see #getIsMoved()
		 * @see #getOrientation()
		 */
		public void addListener(IFeatureMotionListener listener);

		/**
		 * Gets the current internally cached motion detected state.
		 * 
		 * @return the current value of motion detected state.
		 * @see #addListener(IFeatureMotionListener)
		 * @see #removeListener(IFeatureMotionListener)
		 */
		public boolean getIsMoved();

		/**
		 * Gets a copy of the current internally cached orientation value.
		 * 
		 * @return the current orientation value.
		 * @see #addListener(IFeatureMotionListener)
		 * @see #removeListener(IFeatureMotionListener)
		 */
		public Quaternion getOrientation();

		/**
		 * Removes a {@link IFeatureMotionListener} for this feature.
		 * 
		 * @param listener
		 *            the listener to be removed.
		 * @see #addListener(IFeatureMotionListener)
		 */
		public void removeListener(IFeatureMotionListener listener);
	}

	/**
	 * Defines callbacks for motion events.
	 */
	public static interface IFeatureMotionListener extends IFeatureListener {

		/**
		 * Called when the accelerometer motion detected state changes.
		 * 
		 * @param featureMotion
		 *            the feature which includes the new state.
		 * @param isMoved
		 *            true if the device is moving, false if it's stopped.
		 * @return true to skip remaining listeners, false to pass the broadcast event to all remaining listeners.
		 */
		public boolean onFeatureMotionIsMovedChanged(IFeatureMotion featureMotion, boolean isMoved);

		/**
		 * Called when the accelerometer orientation changes.
		 * 
		 * @param featureMotion
		 *            the feature which includes the new state.
		 * @param orientation
		 *            the new orientation value.
		 * @return true to skip remaining listeners, false to pass the broadcast event to all remaining listeners.
		 */
		public boolean onFeatureMotionOrientationChanged(IFeatureMotion featureMotion, Quaternion orientation);

		/**
		 * Called with a set value which collects the accelerometer event types of interest. This callback can be used to
		 * modify the set of event types.
		 * 
		 * @param featureMotion
		 *            the feature which includes the new state.
		 * @param eventTypes
		 *            the set of discovered event types which can be manipulated directly by the listener.
		 * @return true to skip remaining listeners, false to pass the broadcast event to all remaining listeners.
		 */
		public boolean onMotionEventDiscovered(IFeatureMotion featureMotion, Set<Byte> eventTypes);
	}

	/**
	 * {@link IFeatureMotion} support for devices supporting accelerometer motion detection and orientation tracking.
	 */
	public static class FeatureMotion extends TimeoutFeature implements IFeatureMotion {

		/**
		 * Static so that it can be passed to super(...), where instance fields cannot yet be
		 * referenced.
		 */
		private static final String logTag = PbLog.TAG("FeatureMotion");

		private final Set<IFeatureMotionListener> listeners = new LinkedHashSet<IFeatureMotionListener>();
		private final IFeatureMotionConfiguration configuration;

		private boolean isMoved = false;
		private final Quaternion orientation = new Quaternion();

		public FeatureMotion(@NonNull PbHandler handler, @NonNull PbBleDevice device, @NonNull IFeatureMotionConfiguration callbacks, long timeoutMillis) {
			super(logTag, handler, device, timeoutMillis);
			this.configuration = PbRuntime.toNonNull(callbacks, "configuration");
			reset();
		}

		@Override
		public String toString() {
			return super.toString()//
					+ "{mIsMoved=" + isMoved
					+ ", mOrientation=" + orientation
					+ "}";
		}

		@Override
		public void addListener(IFeatureMotionListener listener) {
			synchronized (this.listeners) {
				this.listeners.add(listener);
			}
		}

		@Override
		public void removeListener(IFeatureMotionListener listener) {
			synchronized (this.listeners) {
				this.listeners.remove(listener);
			}
		}

		@Override
		public void reset() {
			// When this runs from the timeout, moved is still true, so listeners get the change to
			// false.
			setIsMoved(false);
			// The orientation goes back to the value of a new Quaternion. Listeners are notified
			// only if the old value differed beyond the tolerance.
			setOrientation(null);
		}

		/**
		 * Copies state only. Listeners are not notified and the timeout is neither started nor
		 * stopped, so a copied moved state has no pending reset from this instance.
		 */
		public void copy(FeatureMotion feature) {
			this.isMoved = feature.isMoved;
			this.orientation.setAll(feature.orientation);
		}

		/**
		 * Sets motion detection status
		 * 
		 * @param isMoved
		 *            The motion detection status
		 * @return true if the motion detection status changed.
		 */
		public boolean setIsMoved(boolean isMoved) {
			TriggerMotion motionTrigger = new TriggerMotion(isMoved);
			setIsMoved(motionTrigger);
			return motionTrigger.getIsChanged();
		}

		/**
		 * Sets motion detection status
		 * 
		 * @param trigger
		 *            the trigger carrying the motion detection status
		 */
		public void setIsMoved(TriggerMotion trigger) {
			final boolean isMoved = trigger.getValue();
			final boolean isChanged = trigger.setIsChanged(this.isMoved != isMoved);
			// The timer starts only on a change to moved. A repeated moved report while already
			// moved does not extend the timeout, so the feature resets timeoutMillis after the
			// first report unless a not-moved report comes first.
			if (isChanged) {
				this.isMoved = isMoved;
				if (isMoved) {
					// Start the timeout, which resets this feature once it elapses.
					timerStart();
				} else {
					// A change to not-moved cancels the pending timeout, so the orientation is
					// then kept until the next update or reset.
					timerStop();
				}
				synchronized (listeners) {
					for (IFeatureMotionListener listener : listeners) {
						if (listener.onFeatureMotionIsMovedChanged(this, this.isMoved)) {
							break;
						}
					}
				}
			}
		}

		/*-********************************************************************************
		 * @section IFeatureMotion
		 **********************************************************************************/

		@Override
		public boolean getIsMoved() {
			return isMoved;
		}

		@Override
		public Quaternion getOrientation() {
			// Returns a new instance built from the cached value rather than the field, unlike the
			// value passed to listeners in setOrientation.
			return new Quaternion(orientation);
		}

		public void setOrientation(Quaternion newOrientation) {
			// null stands for the value a newly constructed Quaternion holds; reset() relies on
			// this.
			if (newOrientation == null) {
				newOrientation = new Quaternion();
			}
			// Updates within the equals tolerance of 1e-5 are dropped without being stored. The
			// comparison is always against the last stored orientation, so slow drift still gets
			// through once it adds up past the tolerance.
			if (!newOrientation.equals(orientation, 1e-5))
			{
				orientation.setAll(newOrientation);
				synchronized (listeners) {
					for (IFeatureMotionListener listener : listeners) {
						// Listeners receive the cached orientation field itself, not the new
						// instance that getOrientation returns. Later updates overwrite it in
						// place, so a listener that needs the value afterwards must keep its own
						// copy.
						if (listener.onFeatureMotionOrientationChanged(this, orientation)) {
							break;
						}
					}
				}
			}
		}

		@Override
		public boolean isMotionDataCharacteristic(BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
			return configuration.isMotionDataCharacteristic(service, characteristic);
		}

		@Override
		public void onMotionDataCharacteristicDiscovered(BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
			configuration.onMotionDataCharacteristicDiscovered(service, characteristic);
		}

		@Override
		public void onMotionDataCharacteristicValue(BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
			configuration.onMotionDataCharacteristicValue(service, characteristic);
		}

		@Override
		public boolean isMotionEventCharacteristic(BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
			return configuration.isMotionEventCharacteristic(service, characteristic);
		}

		@Override
		public void onMotionEventCharacteristicDiscovered(BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
			configuration.onMotionEventCharacteristicDiscovered(service, characteristic);
		}

		@Override
		public void onMotionEventCharacteristicValue(final BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
			configuration.onMotionEventCharacteristicValue(service, characteristic);
		}

		@Override
		public boolean isMotionEventRequestSupported() {
			return configuration.isMotionEventRequestSupported();
		}

		public Set<Byte> getMotionEventRequestTypes() {
			final Set<Byte> motionEventRequestTypes = new LinkedHashSet<Byte>();
			synchronized (listeners) {
				for (IFeatureMotionListener listener : listeners) {
					// Each call starts from an empty set that listeners fill or trim in turn. A
					// listener returning true keeps later listeners from seeing or changing the
					// set. With no listeners the result is empty. Insertion order is kept.
					if (listener.onMotionEventDiscovered(this, motionEventRequestTypes)) {
						break;
					}
				}
			}
			return motionEventRequestTypes;
		}

		@Override
		public boolean requestMotionEvent(byte newState, boolean isNotification) {
			// Returns false without contacting the configuration when requests are not supported.
			if (!isMotionEventRequestSupported()) {
				return false;
			}
			return configuration.requestMotionEvent(newState, isNotification);
		}
	}

	// ===================================================================================
	//
	// Flash Feature
	//
	// ===================================================================================

	/**
	 * Configuration callbacks for the flash feature.
	 */
	public static interface IFeatureFlashConfiguration {
		/**
		 * Returns the a timeout period after which a flash request should be considered to be 'timed' out, and no longer in a
		 * requested in-process state.
		 * 
		 * @return the timeout period in milliseconds.
		 */
		public int getFlashDurationMillis();

		/**
		 * Request or clear a request to flash-on or flash-off the device.
		 * 
		 * @param isFlashRequested
		 *            {@code true} if a flash-on command should be sent, {@code false} if flash-off (cancel) command should be
		 *            sent.
		 * @return {@code true} if the command was successfully accepted for processing, {@code false} otherwise.
		 */
		public boolean requestFlash(boolean isFlashRequested);
	}

	/**
	 * Defines values for flash events.
	 */
	public static interface IFeatureFlash extends IFeature, IFeatureFlashConfiguration {
		/**
		 * Adds a {@link IFeatureFlashListener} for this feature.
		 * 
		 * @param listener
		 *            the listener to be added.
		 * @see #removeListener(IFeatureFlashListener)
		 */
		public void addListener(IFeatureFlashListener listener);

		/**
		 * Gets the current flash state of the device.
		 * 
		 * @return {@code true} if the device is currently flashing, {@code false} if it's not currently flashing.
		 * @see #requestFlash(boolean)
		 * @see IFeatureFlash#getFlashDurationMillis()
		 */
		public boolean getIsFlashing();

		/**
		 * Removes a {@link IFeatureFlashListener} for this feature.
		 * 
		 * @param listener
		 *            the listener to be removed.
		 * @see #addListener(IFeatureFlashListener)
		 */
		public void removeListener(IFeatureFlashListener listener);
	}

	/**
	 * Defines callbacks for flash events.
	 */
	public static interface IFeatureFlashListener extends IFeatureListener {

		/**
		 * Called when the flash state for the device changes.
		 * 
		 * @param featureFlash
		 *            the feature which includes the new state.
		 * @return true to skip remaining listeners, false to pass the broadcast event to all remaining listeners.
		 */
		public boolean onFeatureChanged(IFeatureFlash featureFlash);
	}

	/**
	 * {@link IFeatureFlash} support for devices supporting a common flash feature.
	 */
	public static class FeatureFlash extends Feature implements IFeatureFlash {

		private final IFeatureFlashConfiguration configuration;

		private final Set<IFeatureFlashListener> listeners = new LinkedHashSet<IFeatureFlashListener>();

		private boolean isFlashing;

		// -------------------------------------------------------------------------------
		// @section Static Functions
		// -------------------------------------------------------------------------------

		static {
			PbLog.TAG("FeatureFlash");
		}

		// -------------------------------------------------------------------------------
		// @section Instance Functions
		// -------------------------------------------------------------------------------
		//
		public FeatureFlash(PbBleDevice mdlDevice, IFeatureFlashConfiguration callbacks) {
			super(mdlDevice);
			this.configuration = PbRuntime.toNonNull(callbacks, "configuration");
			reset();
		}

		@Override
		public String toString() {
			return super.toString()//
					+ "{ mIsFlashing == " + isFlashing + " }";
		}

		@Override
		public void addListener(IFeatureFlashListener listener) {
			synchronized (listeners) {
				this.listeners.add(listener);
			}
		}

		@Override
		public void removeListener(IFeatureFlashListener listener) {
			synchronized (listeners) {
				this.listeners.remove(listener);
			}
		}

		protected void onFeatureChanged() {
			synchronized (listeners) {
				for (IFeatureFlashListener listener : listeners) {
					if (listener.onFeatureChanged(this)) {
						break;
					}
				}
			}
		}

		@Override
		public void reset() {
			setIsFlashing(false);
		}

		public void copy(FeatureFlash feature) {
			this.isFlashing = feature.isFlashing;
		}

		/**
		 * Sets the isFlashing state property for the device, notifying listeners if it changed.
		 * 
		 * @param isFlashing
		 *            {@code true} if the device is currently flashing, {@code false} otherwise.
		 */
		public void setIsFlashing(boolean isFlashing) {
			// There is no timer here. getFlashDurationMillis is only forwarded, so isFlashing
			// stays true until a caller sets it false or calls reset().
			if (this.isFlashing != isFlashing) {
				this.isFlashing = isFlashing;
				onFeatureChanged();
			}
		}

		@Override
		public boolean getIsFlashing() {
			return this.isFlashing;
		}

		@Override
		public int getFlashDurationMillis() {
			return configuration.getFlashDurationMillis();
		}

		@Override
		public boolean requestFlash(boolean isFlashRequested) {
			return configuration.requestFlash(isFlashRequested);
		}
	}

	// ===================================================================================
	//
	// Beep Feature
	//
	// ===================================================================================

	/**
	 * Configuration callbacks for the beep feature.
	 */
	public static interface IFeatureBeepConfiguration {
		/**
		 * Returns the a timeout period after which a beep request should be considered to be 'timed' out, and no longer in a
		 * requested in-process state.
		 * 
		 * @return the timeout period in milliseconds.
		 */
		public int getBeepDurationMillis();

		/**
		 * Request or clear a request to beep-on or beep-off the device.
		 * 
		 * @param isBeepRequested
		 *            {@code true} if a beep-on command should be sent, {@code false} if beep-off (cancel) command should be
		 *            sent.
		 * @return {@code true} if the command was successfully accepted for processing, {@code false} otherwise.
		 */
		public boolean requestBeep(boolean isBeepRequested);
	}

	/**
	 * Defines values for beep events.
	 */
	public static interface IFeatureBeep extends IFeature, IFeatureBeepConfiguration {
		/**
		 * Adds a {@link IFeatureBeepListener} for this feature.
		 * 
		 * @param listener
		 *            the listener to be added.
		 * @see #removeListener(IFeatureBeepListener)
		 */
		public void addListener(IFeatureBeepListener listener);

		/**
		 * Gets the current beep state of the device.
		 * 
		 * @return {@code true} if the device is currently beeping, {@code false} if it's not currently beeping.
		 * @see #requestBeep(boolean)
		 * @see #getBeepDurationMillis()
		 */
		public boolean getIsBeeping();

		/**
		 * Removes a {@link IFeatureBeepListener} for this feature.
		 * 
		 * @param listener
		 *            the listener to be removed.
		 * @see #addListener(IFeatureBeepListener)
		 */
		public void removeListener(IFeatureBeepListener listener);
	}

	/**
	 * Defines callbacks for beep events.
	 */
	public static interface IFeatureBeepListener extends IFeatureListener {

		/**
		 * Called when the beep state for the device changes.
		 * 
		 * @param featureBeep
		 *            the feature which includes the new state.
		 * @return true to skip remaining listeners, false to pass the broadcast event to all remaining listeners.
		 */
		public boolean onFeatureChanged(IFeatureBeep featureBeep);
	}

	/**
	 * {@link IFeatureBeep} support for devices supporting a common beep feature.
	 */
	public static class FeatureBeep extends Feature implements IFeatureBeep {

		private final IFeatureBeepConfiguration configuration;

		private final Set<IFeatureBeepListener> listeners = new LinkedHashSet<IFeatureBeepListener>();

		private boolean isBeeping;

		// -------------------------------------------------------------------------------
		// @section Static Functions
		// -------------------------------------------------------------------------------

		static {
			PbLog.TAG("FeatureBeep");
		}

		// -------------------------------------------------------------------------------
		// @section Instance Functions
		// -------------------------------------------------------------------------------
		//
		public FeatureBeep(PbBleDevice mdlDevice, IFeatureBeepConfiguration callbacks) {
			super(mdlDevice);
			this.configuration = PbRuntime.toNonNull(callbacks, "configuration");
			reset();
		}

		@Override
		public String toString() {
			return super.toString()//
					+ "{ mIsBeeping == " + isBeeping + " }";
		}

		@Override
		public void addListener(IFeatureBeepListener listener) {
			synchronized (listeners) {
				this.listeners.add(listener);
			}
		}

		@Override
		public void removeListener(IFeatureBeepListener listener) {
			synchronized (listeners) {
				this.listeners.remove(listener);
			}
		}

		protected void onFeatureChanged() {
			synchronized (listeners) {
				for (IFeatureBeepListener listener : listeners) {
					if (listener.onFeatureChanged(this)) {
						break;
					}
				}
			}
		}

		@Override
		public void reset() {
			setIsBeeping(false);
		}

		public void copy(FeatureBeep feature) {
			this.isBeeping = feature.isBeeping;
		}

		/**
		 * Sets the isBeeping state property for the device, notifying listeners if it changed.
		 * 
		 * @param isBeeping
		 *            {@code true} if the device is currently beeping, {@code false} otherwise.
		 */
		public void setIsBeeping(boolean isBeeping) {
			// There is no timer here. getBeepDurationMillis is only forwarded, so isBeeping stays
			// true until a caller sets it false or calls reset().
			if (this.isBeeping != isBeeping) {
				this.isBeeping = isBeeping;
				onFeatureChanged();
			}
		}

		@Override
		public boolean getIsBeeping() {
			return this.isBeeping;
		}

		@Override
		public int getBeepDurationMillis() {
			return configuration.getBeepDurationMillis();
		}

		@Override
		public boolean requestBeep(boolean isBeepRequested) {
			return configuration.requestBeep(isBeepRequested);
		}
	}

	// ===================================================================================
	//
	// TemperatureCelsius Feature
	//
	// ===================================================================================

	/**
	 * Configuration callbacks for the temperature feature.
	 */
	public static interface IFeatureTemperatureCelsiusConfiguration {
		/**
		 * Returns the minimum temperature, in degrees Celsius.
		 */
		public int getTemperatureCelsiusMin();

		/**
		 * Returns the maximum temperature, in degrees Celsius.
		 */
		public int getTemperatureCelsiusMax();

		/**
		 * Returns user's temperature offset
		 */
		public int getTemperatureCelsiusOffset();

		/**
		 * Sets user's temperature offset
		 * 
		 * @param offset
		 *            The temperature offset to set
		 */
		public void setTemperatureCelsiusOffset(int offset);

		/**
		 * Tests if the characteristic is used for temperature data events.
		 * 
		 * @param service
		 *            the service which contains the UUID of the characteristic.
		 * @param characteristic
		 *            the characteristic object with an empty value field.
		 * @return {@code true} if the characteristic is a specific type (UUID).
		 */
		public boolean isTemperatureCharacteristic(BluetoothGattService service, BluetoothGattCharacteristic characteristic);

		/**
		 * Called when the temperature characteristic is discovered.
		 * 
		 * @param service
		 *            the service which contains the UUID of the characteristic.
		 * @param characteristic
		 *            the characteristic object with a potentially empty value field.
		 */
		public void onTemperatureCharacteristicDiscovered(BluetoothGattService service, BluetoothGattCharacteristic characteristic);

		/**
		 * Gets the initial value or updated value in response to a notification.
		 * 
		 * @param service
		 *            the service which contains the UUID of the characteristic.
		 * @param characteristic
		 *            the characteristic.
		 */
		public void onTemperatureCharacteristicValue(BluetoothGattService service, BluetoothGattCharacteristic characteristic);

		/**
		 * Returns whether temperature data requests are supported by this device.
		 * 
		 * @return true if supported, false if not supported.
		 */
		public boolean isTemperatureRequestSupported();

		/**
		 * Requests an update of the device's temperature.
		 * 
		 * @return {@code true} if the command was successfully accepted for processing, {@code false} otherwise.
		 */
		public boolean requestTemperature();
		
	}

	/**
	 * Defines values for temperature events.
	 */
	public static interface IFeatureTemperatureCelsius extends IFeature, IFeatureTemperatureCelsiusConfiguration {
		/**
		 * Adds a {@link IFeatureTemperatureCelsiusListener} for this feature.
		 * 
		 * @param listener
		 *            the listener to be added.
		 * @see #removeListener(IFeatureTemperatureCelsiusListener)
		 */
		public void addListener(IFeatureTemperatureCelsiusListener listener);

		/**
		 * Gets the device's temperature value with the offset applied.
		 */
		public int getTemperatureCelsius();

		/**
		 * Gets the device's raw temperature value, without the offset.
		 */
		public int getTemperatureCelsiusRaw();


		/**
		 * Removes a {@link IFeatureTemperatureCelsiusListener} for this feature.
		 * 
		 * @param listener
		 *            the listener to be removed.
		 * @see #addListener(IFeatureTemperatureCelsiusListener)
		 */
		public void removeListener(IFeatureTemperatureCelsiusListener listener);
	}

	/**
	 * Defines callbacks for temperature events.
	 */
	public static interface IFeatureTemperatureCelsiusListener extends IFeatureListener {

		/**
		 * Called when the temperature for the device changes.
		 * 
		 * @param featureTemperatureCelsius
		 *            the feature which includes the new state.
		 * @return true to skip remaining listeners, false to pass the broadcast event to all remaining listeners.
		 */
		public boolean onFeatureChanged(IFeatureTemperatureCelsius featureTemperatureCelsius);
	}

	/**
	 * {@link IFeatureTemperatureCelsius} support for devices supporting a common Temperature feature.
	 */
	public static class FeatureTemperatureCelsius extends Feature implements IFeatureTemperatureCelsius {

		/**
		 * Sentinel value for an undefined temperature.
		 */
		public static final int TEMPERATURE_CELSIUS_UNDEFINED = Integer.MIN_VALUE;

		// -------------------------------------------------------------------------------
		// @section Instance Fields
		// -------------------------------------------------------------------------------

		private final IFeatureTemperatureCelsiusConfiguration configuration;
		private final Set<IFeatureTemperatureCelsiusListener> listeners = new LinkedHashSet<IFeatureTemperatureCelsiusListener>();

		/**
		 * This is the device value; the configuration's offset is applied only on read.
		 */
		private int temperatureCelsiusRaw;

		// -------------------------------------------------------------------------------
		// @section Static Functions
		// -------------------------------------------------------------------------------

		static {
			PbLog.TAG("FeatureTemperatureCelsius");
		}

		public static boolean isUndefined(Integer temperatureCelsius) {
			// The null test must stay first. The second test unboxes the Integer, which would
			// throw NullPointerException for null.
			return ((temperatureCelsius == null)
					|| (temperatureCelsius == TEMPERATURE_CELSIUS_UNDEFINED));
		}

		// -------------------------------------------------------------------------------
		// @section Instance Functions
		// -------------------------------------------------------------------------------
		//
		public FeatureTemperatureCelsius(PbBleDevice mdlDevice, IFeatureTemperatureCelsiusConfiguration callbacks) {
			super(mdlDevice);
			this.configuration = PbRuntime.toNonNull(callbacks, "configuration");
			reset();
		}

		@Override
		public String toString() {
			return super.toString()//
					+ "{mTemperatureCelsiusRaw=" + temperatureCelsiusRaw
					+ ", getTemperatureCelsiusOffset()=" + getTemperatureCelsiusOffset()
					+ ", getTemperatureCelsius()=" + getTemperatureCelsius()
					+ "}";
		}

		@Override
		public void addListener(IFeatureTemperatureCelsiusListener listener) {
			synchronized (listeners) {
				this.listeners.add(listener);
			}
		}

		@Override
		public void removeListener(IFeatureTemperatureCelsiusListener listener) {
			synchronized (listeners) {
				this.listeners.remove(listener);
			}
		}

		protected void onFeatureChanged() {
			synchronized (listeners) {
				for (IFeatureTemperatureCelsiusListener listener : listeners) {
					if (listener.onFeatureChanged(this)) {
						break;
					}
				}
			}
		}

		@Override
		public void reset() {
			// Integer.MIN_VALUE marks undefined. The field starts at 0, so the reset in the
			// constructor always changes it and runs the still empty listener loop.
			setTemperatureCelsiusRaw(FeatureTemperatureCelsius.TEMPERATURE_CELSIUS_UNDEFINED);
		}

		public void copy(FeatureTemperatureCelsius feature) {
			this.temperatureCelsiusRaw = feature.temperatureCelsiusRaw;
		}

		public boolean setTemperatureCelsiusRaw(int temperatureCelsiusRaw) {
			TriggerTemperatureCelsius temperatureCelsiusTrigger = new TriggerTemperatureCelsius(temperatureCelsiusRaw);
			setTemperatureCelsiusRaw(temperatureCelsiusTrigger);
			return temperatureCelsiusTrigger.getIsChanged();
		}
		
		public void setTemperatureCelsiusRaw(TriggerTemperatureCelsius trigger) {
			final int temperatureCelsiusRaw = trigger.getValue();
			// The raw value is compared, so a change of offset alone never notifies listeners.
			final boolean isChanged = trigger.setIsChanged(this.temperatureCelsiusRaw != temperatureCelsiusRaw);
			if (isChanged) {
				this.temperatureCelsiusRaw = temperatureCelsiusRaw;
				onFeatureChanged();
			}
		}

		// -------------------------------------------------------------------------------
		// @section IFeatureTemperatureCelsiusConfiguration
		// -------------------------------------------------------------------------------

		@Override
		public int getTemperatureCelsiusMin() {
			return configuration.getTemperatureCelsiusMin();
		}

		@Override
		public int getTemperatureCelsiusMax() {
			return configuration.getTemperatureCelsiusMax();
		}

		@Override
		public boolean isTemperatureCharacteristic(BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
			return configuration.isTemperatureCharacteristic(service, characteristic);
		}

		@Override
		public void onTemperatureCharacteristicDiscovered(BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
			configuration.onTemperatureCharacteristicDiscovered(service, characteristic);
		}

		@Override
		public void onTemperatureCharacteristicValue(BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
			configuration.onTemperatureCharacteristicValue(service, characteristic);
		}

		@Override
		public boolean isTemperatureRequestSupported() {
			return configuration.isTemperatureRequestSupported();
		}

		@Override
		public boolean requestTemperature() {
			return configuration.requestTemperature();
		}

		@Override
		public int getTemperatureCelsiusOffset() {
			return configuration.getTemperatureCelsiusOffset();
		}

		@Override
		public void setTemperatureCelsiusOffset(int offset) {
			// Only the configuration is updated here. Listeners are not notified, even though
			// getTemperatureCelsius now returns a different value.
			configuration.setTemperatureCelsiusOffset(offset);
		}

		// -------------------------------------------------------------------------------
		// @section IFeatureTemperatureCelsius
		// -------------------------------------------------------------------------------

		@Override
		public int getTemperatureCelsius() {
			// Example: raw 21 with offset -2 gives 19. Raw Integer.MIN_VALUE is returned
			// unchanged, without the offset.
			final int temperature = this.temperatureCelsiusRaw;
			// In the case of an already undefined temperature, don't do math on it and then tell the UI thinking that it's
			// "defined", mostly overwriting the correct undefined sentinel value with a non-undefined value. Just test it first
			// here and return it, and it should be retested when it gets to the UI.
			if (temperature == FeatureTemperatureCelsius.TEMPERATURE_CELSIUS_UNDEFINED) {
				return temperature;
			}
			// In every other case, apply the offset, even in the unlikely event of it already being an "edge" value which looks
			// identical to the undefined value, but isn't really.
			return (temperature
					+ getTemperatureCelsiusOffset());
		}

		@Override
		public int getTemperatureCelsiusRaw() {
			return this.temperatureCelsiusRaw;
		}
		
	}

	// ===================================================================================
	//
	// BatteryLevel Feature
	//
	// ===================================================================================

	/**
	 * Configuration callbacks for the battery level feature.
	 */
	public static interface IFeatureBatteryLevelConfiguration {
		/**
		 * Returns the battery voltage minimum.
		 * 
		 * @return the voltage level, as a raw value in millivolts.
		 */
		public int getBatteryLevelMilliVoltsMin();

		/**
		 * Returns the battery voltage maximum.
		 * 
		 * @return the voltage level, as a raw value in millivolts.
		 */
		public int getBatteryLevelMilliVoltsMax();

		/**
		 * Returns the battery planned descretized notification levels.
		 * <p>
		 * Best practice is to keep the first entry the lowest and the last entry the highest when returning an array.
		 * 
		 * @return the notification levels, lowest first.
		 */
		public int[] getBatteryLevelsLowToHigh();

		/**
		 * Tests if the characteristic is used for receiving battery level events.
		 * 
		 * @param service
		 *            the service which contains the UUID of the characteristic object.
		 * @param characteristic
		 *            the characteristic object.
		 * @return {@code true} if the characteristic is a specific battery level characteristic.
		 */
		public boolean isBatteryLevelCharacteristic(BluetoothGattService service, BluetoothGattCharacteristic characteristic);

		/**
		 * Called when the characteristic is discovered as being a specific type of battery level characteristic.
		 * 
		 * @param service
		 *            the service which contains the UUID of the characteristic.
		 * @param characteristic
		 *            the characteristic object, not yet updated with the initial value, but will be soon. This object may be
		 *            cached by the calling class, so the implementing class should not retain a handle to this object instance,
		 *            in order to avoid ghost-object threading race conditions.
		 */
		public void onBatteryLevelCharacteristicDiscovered(BluetoothGattService service, BluetoothGattCharacteristic characteristic);

		/**
		 * Called when the characteristic has been discovered and its initial value has been updated, or when it considered
		 * updated.
		 * 
		 * @param service
		 *            the service which contains the UUID of the characteristic.
		 * @param characteristic
		 *            the characteristic object with an up-to-date latest value. This object may be cached by the calling class,
		 *            so the implementing class should not retain a handle to this object instance, in order to avoid
		 *            ghost-object threading race conditions.
		 */
		public void onBatteryLevelCharacteristicValue(BluetoothGattService service, BluetoothGattCharacteristic characteristic);

		/**
		 * Returns whether battery level data requests are supported by this device.
		 * 
		 * @return true if supported, false if not supported.
		 */
		public boolean isBatteryLevelRequestSupported();

		/**
		 * Request an update on the battery level.
		 * 
		 * @return true if update success was successfully initiated.
		 */
		public boolean requestBatteryLevel();
	}

	/**
	 * Defines values for battery level events.
	 */
	public static interface IFeatureBatteryLevel extends IFeature, IFeatureBatteryLevelConfiguration {
		/**
		 * Adds a {@link IFeatureBatteryLevelListener} for this feature.
		 * 
		 * @param listener
		 *            the listener to be added.
		 * @see #removeListener(IFeatureBatteryLevelListener)
		 */
		public void addListener(IFeatureBatteryLevelListener listener);

		/**
		 * Gets the latest reported battery level, in millivolts. This can be used for general battery indicator update
		 * purposes, but should never be used as the data source for historical logging purposes or general analytics. The
		 * output of this method will potentially be fluctuating wildly and should be filtered or stabilized for accurate use.
		 * 
		 * @return the voltage level, as a raw value in millivolts.
		 */
		public int getBatteryLevelMilliVolts();

		/**
		 * Gets the latest reported battery level, in percent of max.
		 * 
		 * @return the voltage level, as a percentage of the max in millivolts.
		 */
		public int getBatteryLevelPercent();

		/**
		 * Gets whether the battery is charging.
		 * 
		 * @return {@code true} if the battery is charging, {@code false} otherwise
		 */
		public boolean getIsBatteryCharging();

		/**
		 * Removes a {@link IFeatureBatteryLevelListener} for this feature.
		 * 
		 * @param listener
		 *            the listener to be removed.
		 * @see #addListener(IFeatureBatteryLevelListener)
		 */
		public void removeListener(IFeatureBatteryLevelListener listener);
	}

	/**
	 * Defines callbacks for battery level events.
	 */
	public static interface IFeatureBatteryLevelListener extends IFeatureListener {

		/**
		 * Called when the battery level voltage changes.
		 * 
		 * @param featureBatteryLevel
		 *            the feature which includes the new state.
		 * @return true to skip remaining listeners, false to pass the broadcast event to all remaining listeners.
		 */
		public boolean onBatteryLevelMilliVoltsChanged(IFeatureBatteryLevel featureBatteryLevel);

		/**
		 * Called when the battery charging state changes.
		 * 
		 * @param featureBatteryLevel
		 *            the feature which includes the new state.
		 * @return true to skip remaining listeners, false to pass the broadcast event to all remaining listeners.
		 */
		public boolean onBatteryChargingChanged(IFeatureBatteryLevel featureBatteryLevel);
	}

	/**
	 * {@link IFeatureBatteryLevel} support for devices supporting a common battery level feature.
	 */
	public static class FeatureBatteryLevel extends Feature implements IFeatureBatteryLevel {

		/**
		 * Sentinel value for an undefined battery level.
		 */
		public static final int BATTERY_LEVEL_UNDEFINED = -1;

		private final IFeatureBatteryLevelConfiguration configuration;
		private final Set<IFeatureBatteryLevelListener> listeners = new LinkedHashSet<IFeatureBatteryLevelListener>();

		/**
		 * Holds -1 when undefined. The percent is derived from this field on every read and is
		 * never stored.
		 */
		private int batteryLevelMilliVolts;
		private boolean isBatteryCharging;

		// -------------------------------------------------------------------------------
		// @section Static Functions
		// -------------------------------------------------------------------------------

		static {
			PbLog.TAG("FeatureBatteryLevel");
		}

		// -------------------------------------------------------------------------------
		// @section Instance Functions
		// -------------------------------------------------------------------------------
		//
		public FeatureBatteryLevel(PbBleDevice mdlDevice, IFeatureBatteryLevelConfiguration callbacks) {
			super(mdlDevice);
			this.configuration = PbRuntime.toNonNull(callbacks, "configuration");
			reset();
		}

		@Override
		public boolean isBatteryLevelCharacteristic(BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
			return configuration.isBatteryLevelCharacteristic(service, characteristic);
		}

		@Override
		public void onBatteryLevelCharacteristicDiscovered(BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
			configuration.onBatteryLevelCharacteristicDiscovered(service, characteristic);
		}

		@Override
		public void onBatteryLevelCharacteristicValue(BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
			configuration.onBatteryLevelCharacteristicValue(service, characteristic);
		}

		@Override
		public boolean isBatteryLevelRequestSupported() {
			return configuration.isBatteryLevelRequestSupported();
		}

		@Override
		public boolean requestBatteryLevel() {
			return configuration.requestBatteryLevel();
		}

		@Override
		public int getBatteryLevelMilliVoltsMin() {
			return configuration.getBatteryLevelMilliVoltsMin();
		}

		@Override
		public int getBatteryLevelMilliVoltsMax() {
			return configuration.getBatteryLevelMilliVoltsMax();
		}

		@Override
		public int[] getBatteryLevelsLowToHigh() {
			return configuration.getBatteryLevelsLowToHigh();
		}

		@Override
		public String toString() {
			return super.toString()//
					+ "{mBatteryLevelMilliVolts=" + batteryLevelMilliVolts
					+ ", getBatteryLevelMilliVoltsMin()=" + getBatteryLevelMilliVoltsMin()
					+ ", getBatteryLevelMilliVoltsMax()=" + getBatteryLevelMilliVoltsMax()
					+ ", getBatteryLevelPercent()=" + getBatteryLevelPercent()
					+ ", mIsBatteryCharging=" + isBatteryCharging
					+ "}";
		}

		@Override
		public void addListener(IFeatureBatteryLevelListener listener) {
			synchronized (listeners) {
				this.listeners.add(listener);
			}
		}

		@Override
		public void removeListener(IFeatureBatteryLevelListener listener) {
			synchronized (listeners) {
				this.listeners.remove(listener);
			}
		}

		@Override
		public void reset() {
			// These are two separate setters, so one reset can produce a millivolts callback
			// followed by a charging callback.
			setBatteryLevelMilliVolts(BATTERY_LEVEL_UNDEFINED);
			setIsBatteryCharging(false);
		}

		public void copy(FeatureBatteryLevel feature) {
			this.batteryLevelMilliVolts = feature.batteryLevelMilliVolts;
			this.isBatteryCharging = feature.isBatteryCharging;
		}

		/**
		 * Wraps the value in a trigger and returns whether it counted as a change. The other
		 * single-value setters follow the same pattern.
		 */
		public boolean setBatteryLevelMilliVolts(int batteryLevelMilliVolts) {
			TriggerBatteryLevelMilliVolts milliVoltsTrigger = new TriggerBatteryLevelMilliVolts(batteryLevelMilliVolts);
			setBatteryLevelMilliVolts(milliVoltsTrigger);
			return milliVoltsTrigger.getIsChanged();
		}
		
		public void setBatteryLevelMilliVolts(TriggerBatteryLevelMilliVolts trigger) {
			final int batteryLevelMilliVolts = trigger.getValue();
			final boolean isChanged = trigger.setIsChanged(this.batteryLevelMilliVolts != batteryLevelMilliVolts);
			if (isChanged) {
				this.batteryLevelMilliVolts = batteryLevelMilliVolts;
				synchronized (listeners) {
					for (IFeatureBatteryLevelListener listener : listeners) {
						if (listener.onBatteryLevelMilliVoltsChanged(this)) {
							break;
						}
					}
				}
			}
		}

		@Override
		public int getBatteryLevelMilliVolts() {
			return batteryLevelMilliVolts;
		}

		/**
		 * Sets the battery level (in terms of percent of max) based on the linear relationship defined by the interface
		 * implementer returns for {@link #getBatteryLevelMilliVoltsMax()} and {@link #getBatteryLevelMilliVoltsMin()}.
		 */
		public boolean setBatteryLevelPercent(int batteryLevelPercent) {
			TriggerBatteryLevelPercent percentTrigger = new TriggerBatteryLevelPercent(batteryLevelPercent);
			setBatteryLevelPercent(percentTrigger);
			return percentTrigger.getIsChanged();
		}
		
		/**
		 * Sets the battery level (in terms of percent of max) based on the linear relationship defined by the interface
		 * implementer returns for {@link #getBatteryLevelMilliVoltsMax()} and {@link #getBatteryLevelMilliVoltsMin()}.
		 */
		public void setBatteryLevelPercent(TriggerBatteryLevelPercent trigger) {
			final int batteryLevelPercent = trigger.getValue();
			int batteryLevelMilliVolts;
			// An undefined percent maps to an undefined voltage instead of going through the
			// linear map.
			if (batteryLevelPercent == BATTERY_LEVEL_UNDEFINED) {
				batteryLevelMilliVolts = BATTERY_LEVEL_UNDEFINED;
			} else {
				final int milliVoltsMin = getBatteryLevelMilliVoltsMin();
				final int milliVoltsMax = getBatteryLevelMilliVoltsMax();
				// Linear map from percent to millivolts. Example: min 2000, max 3000, 50 percent
				// gives 2000 + round(1000 * 0.5) = 2500 mV. Percents outside 0 to 100 are not
				// clamped, so 110 percent gives 3100 mV.
				batteryLevelMilliVolts = milliVoltsMin + (int)Math.round((((double)(milliVoltsMax - milliVoltsMin))
						* (((double)batteryLevelPercent) / 100d)));
			}
			// The percent trigger reports whatever the millivolt setter reported. Two percents
			// that round to the same voltage therefore count as no change.
			trigger.setIsChanged(setBatteryLevelMilliVolts(batteryLevelMilliVolts));
		}

		@Override
		public int getBatteryLevelPercent() {
			final int milliVolts = batteryLevelMilliVolts;
			// The BATTERY_LEVEL_UNDEFINED sentinel is returned unchanged, without the min and max
			// being read.
			if (milliVolts == BATTERY_LEVEL_UNDEFINED) {
				return BATTERY_LEVEL_UNDEFINED;
			} else {
				final int milliVoltsMin = getBatteryLevelMilliVoltsMin();
				final int milliVoltsMax = getBatteryLevelMilliVoltsMax();
				// Inverse of the map in setBatteryLevelPercent. Example: min 2000, max 3000, 2750
				// mV gives round(750 / 1000 * 100) = 75. Voltages outside min to max give results
				// below 0 or above 100. The round trip can shift a percent: with min 2000 and max
				// 2010, 33 percent stores 2003 mV and reads back as 30.
				return (int)Math.round(((double)(milliVolts - milliVoltsMin)) / ((double)(milliVoltsMax - milliVoltsMin)) * 100d);
			}
		}

		public boolean setIsBatteryCharging(boolean isBatteryCharging) {
			TriggerBatteryCharging chargingTrigger = new TriggerBatteryCharging(isBatteryCharging);
			setIsBatteryCharging(chargingTrigger);
			return chargingTrigger.getIsChanged();
		}
		
		public void setIsBatteryCharging(TriggerBatteryCharging trigger) {
			final boolean isBatteryCharging = trigger.getValue(); 
			final boolean isChanged = trigger.setIsChanged(this.isBatteryCharging != isBatteryCharging);
			if (isChanged) {
				this.isBatteryCharging = isBatteryCharging;
				synchronized (listeners) {
					for (IFeatureBatteryLevelListener listener : listeners) {
						if (listener.onBatteryChargingChanged(this)) {
							break;
						}
					}
				}
			}
		}

		@Override
		public boolean getIsBatteryCharging() {
			return isBatteryCharging;
		}
	}

	// ===================================================================================
	//
	// SignalLevelRssi Feature
	//
	// ===================================================================================

	/**
	 * Defines values for RSSI signal level events.
	 */
	public static interface IFeatureSignalLevelRssi extends IFeature {
		/**
		 * Adds a {@link IFeatureSignalLevelRssiListener} for this feature.
		 * 
		 * @param listener
		 *            the listener to be added.
		 * @see #removeListener(IFeatureSignalLevelRssiListener)
		 */
		public void addListener(IFeatureSignalLevelRssiListener listener);

		/**
		 * Gets the latest reported RSSI signal strength. This can be used for "proximity" filtering of devices for general
		 * user interface purposes, but should never be used as the data source for general analytics. Proximity-based user
		 * actions based on changes in signal strength should be put through other forms of filtering or state awareness
		 * stabilization for accurate use.
		 * 
		 * @return the latest unfiltered RSSI value.
		 * @see #getSignalLevelRssiSmoothed()
		 */
		public int getSignalLevelRssiRealtime();

		/**
		 * Gets the latest RSSI signal level filtered-and-smoothed for long-term observations of proximity.
		 * 
		 * @return the smoothed RSSI value.
		 * @see #getSignalLevelRssiRealtime()
		 */
		public int getSignalLevelRssiSmoothed();

		/**
		 * Removes a {@link IFeatureSignalLevelRssiListener} for this feature.
		 * 
		 * @param listener
		 *            the listener to be removed.
		 * @see #addListener(IFeatureSignalLevelRssiListener)
		 */
		public void removeListener(IFeatureSignalLevelRssiListener listener);
	}

	/**
	 * Defines callbacks for RSSI signal level events.
	 */
	public static interface IFeatureSignalLevelRssiListener extends IFeatureListener {

		/**
		 * Called when the RSSI signal level changes.
		 * 
		 * @param featureSignalLevelRssi
		 *            the feature which includes the new state.
		 * @return true to skip remaining listeners, false to pass the broadcast event to all remaining listeners.
		 */
		public boolean onFeatureChanged(IFeatureSignalLevelRssi featureSignalLevelRssi);
	}

	/**
	 * {@link IFeatureSignalLevelRssi} support for devices supporting the Android "radio strength" indicator integer.
	 */
	public static class FeatureSignalLevelRssi extends Feature implements IFeatureSignalLevelRssi {

		/**
		 * -1 marks "no reading" and is also the value the filter bypass in setSignalLevelRssi
		 * tests for.
		 */
		public static final int SIGNAL_LEVEL_RSSI_UNDEFINED = -1;

		private final PbLowPassFilter smoothingFilter;
		private final Set<IFeatureSignalLevelRssiListener> listeners = new LinkedHashSet<IFeatureSignalLevelRssiListener>();

		private int realtimeCurrent;
		private int realtimePrevious;
		private int smoothedCurrent;
		private int smoothedPrevious;

		// -------------------------------------------------------------------------------
		// @section Static Functions
		// -------------------------------------------------------------------------------

		static {
			PbLog.TAG("FeatureSignalLevelRssi");
		}

		// -------------------------------------------------------------------------------
		// @section Instance Functions
		// -------------------------------------------------------------------------------
		public FeatureSignalLevelRssi(PbBleDevice mdlDevice) {
			super(mdlDevice);
			// The filter is built with a factor of 1 / 2.0 = 0.5.
			this.smoothingFilter = new PbLowPassFilter(1d //
					/ 2.0d //
					);
			reset();
		}

		@Override
		public String toString() {
			return super.toString()//
					+ "{mSignalLevelRssiRealtimeCurrent=" + realtimeCurrent
					+ ", mSignalLevelRssiRealtimePrevious=" + realtimePrevious
					+ ", mSignalLevelRssiSmoothedCurrent=" + smoothedCurrent
					+ ", mSignalLevelRssiSmoothedPrevious=" + smoothedPrevious
					+ "}";
		}

		@Override
		public void addListener(IFeatureSignalLevelRssiListener listener) {
			synchronized (listeners) {
				this.listeners.add(listener);
			}
		}

		@Override
		public void removeListener(IFeatureSignalLevelRssiListener listener) {
			synchronized (listeners) {
				this.listeners.remove(listener);
			}
		}

		protected void onFeatureChanged() {
			synchronized (listeners) {
				for (IFeatureSignalLevelRssiListener listener : listeners) {
					if (listener.onFeatureChanged(this)) {
						break;
					}
				}
			}
		}

		@Override
		public void reset() {
			setSignalLevelRssi(SIGNAL_LEVEL_RSSI_UNDEFINED);
			// setSignalLevelRssi above moved the pre-reset values into the previous fields. These
			// two lines overwrite them so that no pre-reset sample survives a reset.
			this.realtimePrevious = SIGNAL_LEVEL_RSSI_UNDEFINED;
			this.smoothedPrevious = SIGNAL_LEVEL_RSSI_UNDEFINED;
		}

		public void copy(FeatureSignalLevelRssi feature) {
			this.realtimeCurrent = feature.realtimeCurrent;
			this.realtimePrevious = feature.realtimePrevious;
			this.smoothedCurrent = feature.smoothedCurrent;
			this.smoothedPrevious = feature.smoothedPrevious;
		}

		public boolean setSignalLevelRssi(int realtimeCurrent) {
			TriggerSignalLevelRssi signalLevelTrigger = new TriggerSignalLevelRssi(realtimeCurrent);
			setSignalLevelRssi(signalLevelTrigger);
			return signalLevelTrigger.getIsChanged();
		}
		
		/**
		 * Updates the realtime and smoothed RSSI values. Listeners are notified when the smoothed value changes; when logging
		 * is enabled, also when the realtime value changes.
		 * 
		 * @param trigger
		 *            the trigger carrying the new realtime RSSI value.
		 */
		public void setSignalLevelRssi(TriggerSignalLevelRssi trigger) {
			final int realtimeCurrent = trigger.getValue();
			boolean isChanged = false;
			// realtimePrevious is overwritten on every call, even when the sample repeats, so it
			// always holds the sample from the call before this one.
			this.realtimePrevious = this.realtimeCurrent;
			final boolean isRealtimeChanged = (this.realtimePrevious != realtimeCurrent);
			this.realtimeCurrent = realtimeCurrent;
			// Use the realtime value as filter input
			final int realtimeFiltered;
			// The filter is skipped while either the new sample or the last smoothed value is the
			// -1 sentinel. After a reset, the first real sample becomes the smoothed value
			// directly instead of being blended with -1. An undefined sample passes straight
			// through, so the smoothed value also reads as undefined.
			if ((realtimeCurrent == SIGNAL_LEVEL_RSSI_UNDEFINED)
					|| (smoothedCurrent == SIGNAL_LEVEL_RSSI_UNDEFINED)) {
				realtimeFiltered = realtimeCurrent;
			} else {
				// The previous smoothed value and the new sample go into the filter. The double
				// result is cast to int, which truncates toward zero, so a result of -60.7 is
				// stored as -60.
				realtimeFiltered = (int)smoothingFilter.update(smoothedCurrent, realtimeCurrent);
			}
			this.smoothedPrevious = smoothedCurrent;
			// Listeners are notified when the smoothed value moves. A realtime change that leaves
			// the smoothed value the same is not reported unless logging is enabled below.
			isChanged |= (this.smoothedPrevious != realtimeFiltered);
			// With logging enabled, realtime-only changes also notify listeners and mark the
			// trigger changed. Listener call counts therefore differ between runs with logging on
			// and off.
			if (PbLog.isEnabled()) {
				isChanged |= isRealtimeChanged;
			}
			this.smoothedCurrent = realtimeFiltered;
			
			trigger.setIsChanged(isChanged);
			if (isChanged) {
				onFeatureChanged();
			}
		}

		@Override
		public int getSignalLevelRssiRealtime() {
			return this.realtimeCurrent;
		}

		@Override
		public int getSignalLevelRssiSmoothed() {
			return this.smoothedCurrent;
		}
	}

	// ===================================================================================
	//
	// ShortClick Feature
	//
	// ===================================================================================

	/**
	 * Defines values for short click events.
	 */
	public static interface IFeatureShortClick extends IFeature {
		/**
		 * Adds a {@link IFeatureShortClickListener} for this feature.
		 * 
		 * @param listener
		 *            the listener to be added.
		 * @see #removeListener(IFeatureShortClickListener)
		 * @see #getIsShortClicked()
		 */
		public void addListener(IFeatureShortClickListener listener);

		/**
		 * Gets the current shortClick state of the device, which may be externally changed by the device user.
		 * 
		 * @return {@code true} if the shortClick is clicked, {@code false} if it's not currently shortClicked.
		 * @see #addListener(IFeatureShortClickListener)
		 * @see #removeListener(IFeatureShortClickListener)
		 */
		public boolean getIsShortClicked();

		/**
		 * Removes a {@link IFeatureShortClickListener} for this feature.
		 * 
		 * @param listener
		 *            the listener to be removed.
		 * @see #addListener(IFeatureShortClickListener)
		 */
		public void removeListener(IFeatureShortClickListener listener);
	}

	/**
	 * Defines callbacks for short click events.
	 */
	public static interface IFeatureShortClickListener extends IFeatureListener {

		/**
		 * Called when the shortClick feature state for the device changes, typically as the result of the button being clicked
		 * (or most recently released) by the device user.
		 * 
		 * @param featureShortClick
		 *            the feature which includes the new state.
		 * @return true to skip remaining listeners, false to pass the broadcast event to all remaining listeners.
		 */
		public boolean onFeatureChanged(IFeatureShortClick featureShortClick);
	}

	/**
	 * {@link IFeatureShortClick} support for devices supporting a button shortClick feature.
	 */
	public static class FeatureShortClick extends TimeoutFeature implements IFeatureShortClick {

		private static final String logTag = PbLog.TAG("FeatureShortClick");

		private final Set<IFeatureShortClickListener> listeners = new LinkedHashSet<IFeatureShortClickListener>();

		private boolean isShortClicked;
		private int sequence;

		public FeatureShortClick(@NonNull PbHandler handler, @NonNull PbBleDevice device, long timeoutMillis) {
			super(logTag, handler, device, timeoutMillis);
			reset();
		}

		@Override
		public String toString() {
			return super.toString()//
					+ "{mIsShortClicked=" + isShortClicked
					+ ", mSequence=" + sequence
					+ "}";
		}

		@Override
		public void addListener(IFeatureShortClickListener listener) {
			synchronized (listeners) {
				this.listeners.add(listener);
			}
		}

		@Override
		public void removeListener(IFeatureShortClickListener listener) {
			synchronized (listeners) {
				this.listeners.remove(listener);
			}
		}

		protected void onFeatureChanged() {
			synchronized (listeners) {
				for (IFeatureShortClickListener listener : listeners) {
					if (listener.onFeatureChanged(this)) {
						break;
					}
				}
			}
		}

		@Override
		public void reset() {
			setIsShortClicked(false);
		}

		/**
		 * Copies state without notifying listeners or touching the timeout.
		 */
		public void copy(FeatureShortClick feature) {
			this.isShortClicked = feature.isShortClicked;
			this.sequence = feature.sequence;
		}

		public boolean setIsShortClicked(boolean isShortClicked) {
			TriggerShortClick shortClickTrigger = new TriggerShortClick(isShortClicked);
			setIsShortClicked(shortClickTrigger);
			return shortClickTrigger.getIsChanged();
		}
		
		public void setIsShortClicked(TriggerShortClick trigger) {
			final boolean isShortClicked = trigger.getValue();
			final int newSequence = trigger.getSequence();
			// Only the clicked state is compared here, unlike the long click. A new sequence with
			// the same state neither notifies listeners nor restarts the timeout.
			final boolean isChanged = trigger.setIsChanged(this.isShortClicked != isShortClicked);
			if (isChanged) {
				this.isShortClicked = isShortClicked;
				if (this.isShortClicked) {
					// A click starts the timeout, so the clicked state returns to unclicked after
					// timeoutMillis unless a release comes first. A release cancels the timeout.
					timerStart();
				} else {
					timerStop();
				}
				onFeatureChanged();
			}
			// The sequence is stored on every call, changed or not, so it always reflects the
			// latest trigger.
			this.sequence = newSequence;
		}

		@Override
		public boolean getIsShortClicked() {
			return this.isShortClicked;
		}
	}

	// ===================================================================================
	//
	// LongClick Feature
	//
	// ===================================================================================

	/**
	 * Defines values for long click events.
	 */
	public static interface IFeatureLongClick extends IFeature {
		/**
		 * Adds a {@link IFeatureLongClickListener} for this feature.
		 * 
		 * @param listener
		 *            the listener to be added.
		 * @see #removeListener(IFeatureLongClickListener)
		 * @see #getIsLongClicked()
		 */
		public void addListener(IFeatureLongClickListener listener);

		/**
		 * Gets the current longClick state of the device, which may be externally changed by the device user.
		 * 
		 * @return {@code true} if the longClick is clicked, {@code false} if it's not currently longClicked.
		 * @see #addListener(IFeatureLongClickListener)
		 * @see #removeListener(IFeatureLongClickListener)
		 */
		public boolean getIsLongClicked();

		/**
		 * Removes a {@link IFeatureLongClickListener} for this feature.
		 * 
		 * @param listener
		 *            the listener to be removed.
		 * @see #addListener(IFeatureLongClickListener)
		 */
		public void removeListener(IFeatureLongClickListener listener);
	}

	/**
	 * Defines callbacks for long click events.
	 */
	public static interface IFeatureLongClickListener extends IFeatureListener {

		/**
		 * Called when the longClick feature state for the device changes, typically as the result of the button being clicked
		 * (or most recently released) by the device user.
		 * 
		 * @param featureLongClick
		 *            the feature which includes the new state.
		 * @return true to skip remaining listeners, false to pass the broadcast event to all remaining listeners.
		 */
		public boolean onFeatureChanged(IFeatureLongClick featureLongClick);
	}

	/**
	 * {@link IFeatureLongClick} support for devices supporting a button longClick feature.
	 */
	public static class FeatureLongClick extends TimeoutFeature implements IFeatureLongClick {

		private static final String logTag = PbLog.TAG("FeatureLongClick");

		private final Set<IFeatureLongClickListener> listeners = new LinkedHashSet<IFeatureLongClickListener>();

		private boolean isLongClicked;
		private int sequence;

		public FeatureLongClick(@NonNull PbHandler handler, @NonNull PbBleDevice device, long timeoutMillis) {
			super(logTag, handler, device, timeoutMillis);
			reset();
		}

		@Override
		public String toString() {
			return super.toString()//
					+ "{mIsLongClicked=" + isLongClicked
					+ ", mSequence=" + sequence
					+ "}";
		}

		@Override
		public void addListener(IFeatureLongClickListener listener) {
			synchronized (listeners) {
				this.listeners.add(listener);
			}
		}

		@Override
		public void removeListener(IFeatureLongClickListener listener) {
			synchronized (listeners) {
				this.listeners.remove(listener);
			}
		}

		protected void onFeatureChanged() {
			synchronized (listeners) {
				for (IFeatureLongClickListener listener : listeners) {
					if (listener.onFeatureChanged(this)) {
						break;
					}
				}
			}
		}

		@Override
		public void reset() {
			setIsLongClicked(false);
		}

		public void copy(FeatureLongClick feature) {
			this.isLongClicked = feature.isLongClicked;
			this.sequence = feature.sequence;
		}

		public boolean setIsLongClicked(boolean isLongClicked) {
			TriggerLongClick longClickTrigger = new TriggerLongClick(isLongClicked);
			setIsLongClicked(longClickTrigger);
			return longClickTrigger.getIsChanged();
		}
		
		public void setIsLongClicked(TriggerLongClick trigger) {
			final boolean isLongClicked = trigger.getValue();
			final int newSequence = trigger.getSequence();
			// A new sequence number counts as a change even when the clicked state is the same.
			// Each repeated long click with a new sequence therefore restarts the timeout and
			// notifies listeners again. Example: clicked with sequence 3, then clicked with
			// sequence 4, gives isChanged true.
			final boolean isChanged = trigger.setIsChanged((this.isLongClicked != isLongClicked) || (this.sequence != newSequence));
			if (isChanged) {
				this.isLongClicked = isLongClicked;
				if (this.isLongClicked) {
					timerStart();
				} else {
					timerStop();
				}
				onFeatureChanged();
			}
			// The sequence is stored on every call, so the next comparison in this method is
			// against the latest trigger's sequence.
			this.sequence = newSequence;
		}

		@Override
		public boolean getIsLongClicked() {
			return this.isLongClicked;
		}
	}

}
