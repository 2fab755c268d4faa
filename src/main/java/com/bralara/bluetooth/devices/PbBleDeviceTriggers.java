package com.bralara.bluetooth.devices;

import java.util.Iterator;
import java.util.Set;

/**
 * <p>Defines triggers for basic PbBleDevice and PbBleDeviceStone properties and features.</p>
 */
public class PbBleDeviceTriggers {
	/**
	 * <p>Defines and manages a trigger to be implemented on a PbBleDevice.</p>
	 * 
	 * @param <T> Value object type
	 */
	public static class Trigger<T> {
		protected T				mValue;
		protected final boolean	mIsImmediate;
		protected boolean		mIsChanged;
		
		/**
		 * A null set prints "null" and an empty set prints "[]". The order follows the set's
		 * iterator.
		 */
		public static String toString(final Set<Trigger<?>> triggers) {
			if (triggers == null) return("null");
			
			StringBuilder s = new StringBuilder();
			s.append('[');
			final Iterator<Trigger<?>> iter = triggers.iterator();
			while (iter.hasNext()) {
				s.append(iter.next());
				if (iter.hasNext()) s.append(", ");
			}
			s.append(']');
			return(s.toString());
						
		}
		
		/**
		 * @param isImmediate Whether the trigger is immediate rather than scheduled.
		 * @param value Initial value, must not be null.
		 */
		protected Trigger(final boolean isImmediate, final T value) {
			// Subclasses pass autoboxed primitives, so this check only matters for direct
			// subclasses that pass object values.
			if (value == null) throw new IllegalArgumentException("value must not be null");
			
			mIsImmediate = isImmediate;
			mValue = value;
		}
		
		@Override
		public String toString() {
			StringBuilder s = new StringBuilder();
			// hashCode() depends only on the class, so every trigger of one type prints the same
			// hex id.
			s.append(getClass().getSimpleName()).append('@').append(Integer.toHexString(hashCode()));
			s.append("{mValue=" + mValue + 
					", mIsImmediate=" + mIsImmediate +
					", mIsChanged=" + mIsChanged + "}");
			return(s.toString());
		}
		
        /**
         * Equality is by concrete class only; mValue, mIsImmediate and mIsChanged are ignored. A
         * HashSet therefore holds at most one trigger per type. For example, adding
         * TriggerAlertLevel(1) and then TriggerAlertLevel(2) keeps only the first.
         */
        @Override
        public boolean equals(final Object object) {
        	if (object == null) return(false);
        	return(getClass() == object.getClass());
        }
        
        /**
         * Kept consistent with equals(): equal triggers share a class, and therefore share a hash.
         */
        @Override
        public int hashCode() {
        	return(getClass().hashCode());
        }
		
		public T getValue() { return mValue; };
		
		/* Whether the trigger is immediate (true) or scheduled (false). */
		public boolean isImmediate() { return mIsImmediate; }
		
		/* Sets whether the trigger value has changed and returns the new state. */
		final boolean setIsChanged(final boolean isChanged) { mIsChanged = isChanged; return(getIsChanged()); }
		/**
		 * False until setIsChanged is called, because the constructor does not set it.
		 */
		public boolean getIsChanged() { return(mIsChanged); }
	}
	
	/** 
	 * <p>Indicates whether the remote device is physically moving. Immediate trigger.</p>
	 */
	public static class TriggerMotion extends Trigger<Boolean> {
		/**
		 * @param isMoved Whether the device is moving.
		 */
		protected TriggerMotion(final boolean isMoved) { super(true, isMoved); }
	}

	/** 
	 * <p>Sets the advertisement speed of the remote device. Immediate trigger.</p>
	 */
	public static class TriggerAdvertisementSpeed extends Trigger<Integer> {
		/**
		 * @param advertisementSpeed Advertisement speed value to be set.
		 */
		protected TriggerAdvertisementSpeed(final int advertisementSpeed) { super(true, advertisementSpeed); }
	}
	
	/** 
	 * <p>Sets the beeping and flashing indicator state of the remote device. Immediate trigger.</p>
	 */
	public static class TriggerBeepingAndFlashing extends Trigger<Boolean> { 
		/**
		 * @param isOn Indicates whether the supported beeping and flashing functions should be activated.
		 */
		public TriggerBeepingAndFlashing(final boolean isOn) { super(true, isOn); }
	}
	
	/** 
	 * <p>Sets the alert level of the remote device. Immediate trigger.</p>
	 */
	public static class TriggerAlertLevel extends Trigger<Integer> { 
		/**
		 * @param alertLevel The level of alert to be set.
		 */
		public TriggerAlertLevel(final int alertLevel) { super(true, alertLevel); }
	}
	
	/** 
	 * <p>Continuous scan mode of the remote device. Immediate trigger.</p> 
	 */
	public static class TriggerContinuousScan extends Trigger<Integer> {
		/**
		 * An immediate trigger whose value is the delay in milliseconds.
		 */
		public TriggerContinuousScan(final int msDelay) { super(true, msDelay); }
	}
	/** Sets the signal level (RSSI) of this device. */
	public static class TriggerSignalLevelRssi extends Trigger<Integer> {
		/**
		 * A scheduled trigger, unlike the immediate charging trigger.
		 */
		public TriggerSignalLevelRssi(final int rssi) { super(false, rssi); }
	}
	
	/** 
	 * <p>Carries the temperature of the remote device in degrees Celsius.</p>
	 */
	public static class TriggerTemperatureCelsius extends Trigger<Integer> {
		public TriggerTemperatureCelsius(final int temperatureCelsius) { super(false, temperatureCelsius); }
	}
	
	/** Sets whether this device is charging. */
	public static class TriggerBatteryCharging extends Trigger<Boolean> {
		public TriggerBatteryCharging(final boolean isCharging) { super(true, isCharging); }
	}
	/**
	 * <p>Carries the battery level of the remote device as a percent value. Scheduled trigger.</p>
	 */
	public static class TriggerBatteryLevelPercent extends Trigger<Integer> {
		public TriggerBatteryLevelPercent(final int batteryLevelPercent) { super(false, batteryLevelPercent); }
	}
	
	/** 
	 * <p>Carries the battery level of the remote device in millivolts. Scheduled trigger.</p>
	 */
	public static class TriggerBatteryLevelMilliVolts extends Trigger<Integer> {
		public TriggerBatteryLevelMilliVolts(final int batteryLevelMilliVolts) { super(false, batteryLevelMilliVolts); }
	}
	
	/**
	 * <p>Long click, immediate trigger.</p>
	 */
	public static class TriggerLongClick extends Trigger<Boolean> {	
		/**
		 * Not part of equals(), so two long clicks with different sequences still count as the
		 * same trigger.
		 */
		private int sequence;
		
		/**
		 * Delegates with sequence 0.
		 */
		public TriggerLongClick(final boolean isClicked) { this(isClicked, 0); }
		public TriggerLongClick(final boolean isClicked, final int sequence) { super(true, isClicked); this.sequence = sequence; }
	
		public int getSequence() { return sequence; }
	}
	
	/**
	 * <p>Short click, immediate trigger.</p>
	 */
	public static class TriggerShortClick extends Trigger<Boolean> {	
		/**
		 * Not part of equals(), just as for the long click.
		 */
		private int sequence;
		
		public TriggerShortClick(final boolean isClicked) { this(isClicked, 0); }
		public TriggerShortClick(final boolean isClicked, final int sequence) { super(true, isClicked); this.sequence = sequence; }
	
		public int getSequence() { return sequence; }
	}
}
