/*
 * Adds battery level, temperature, short click, beep and flash features to a Bluetooth LE tag
 * device, each backed by a feature object. GATT discovery and value callbacks check each
 * characteristic against the battery, temperature and link loss alert level characteristics and
 * route it to the matching handler. Battery and temperature readings run as self-renewing timers
 * on mHandler: discovery starts a timer at 0 ms, and each received value schedules the next
 * request. Beep and flash write to the immediate alert level characteristic. When the link is down
 * they open a temporary connection and disconnect after the write, and delayed runnables on the
 * same handler end the alert. Button notifications on the link loss alert level become short click
 * triggers, released 5000 ms later, and moving to Disconnecting or Disconnected cancels the read,
 * beep and flash timers.
 */
package com.bralara.bluetooth.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.bralara.bluetooth.gatt.GattHandler;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.bluetooth.PbGattUuids;
import com.bralara.common.logging.PbLog;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * An implementation of {@link PbBleDevice} that adds Honey-specific characteristics and functions.
 */
public class PbBleDeviceHoney extends PbBleDevice implements PbBleDeviceFeatures.IFeatureBatteryLevel,
                                                             PbBleDeviceFeatures.IFeatureBeep,
                                                             PbBleDeviceFeatures.IFeatureFlash,
                                                             PbBleDeviceFeatures.IFeatureShortClick,
                                                             PbBleDeviceFeatures.IFeatureTemperatureCelsius {
    /**
     * Lower battery bounds in millivolts: getBatteryLevelMilliVoltsMin returns 1800 for HONEY_0
     * and 2000 for every other model number.
     */
    public static final int   HONEY_0_BATTERY_LEVEL_MILLIVOLTS_MIN  = 1800;
    public static final int   HONEY_1_BATTERY_LEVEL_MILLIVOLTS_MIN  = 2000;

    /**
     * Upper battery bounds in millivolts, chosen by model the same way: 3000 for HONEY_0, 3200
     * otherwise.
     */
    public static final int   HONEY_0_BATTERY_LEVEL_MILLIVOLTS_MAX  = 3000;
    public static final int   HONEY_1_BATTERY_LEVEL_MILLIVOLTS_MAX  = 3200;

    /**
     * Battery thresholds in millivolts in ascending order, shared by all models and returned as
     * this same array by getBatteryLevelsLowToHigh.
     */
    public static final int[] BATTERY_LEVELS_LOW_TO_HIGH = new int[] { 2400, 2600 };

    /**
     * Operating range reported by getTemperatureCelsiusMin and getTemperatureCelsiusMax,
     * independent of the model number.
     */
    public static final int   HONEY_OPERATING_TEMPERATURE_CELSIUS_MIN  = -30;
    public static final int   HONEY_OPERATING_TEMPERATURE_CELSIUS_MAX  = 85;

    private static final String logTag = PbLog.TAG(PbBleDeviceHoney.class);

    // Interval between periodic battery level reads.
    private static final int    readBatteryDelayMillis = 900000;

    // Interval between periodic temperature reads.
    private static final int    readTemperatureDelayMillis = 60000;

    // Periodically reads the battery level.
    private final Runnable      readBatteryRunnable;

    /**
     * Compared by UUID equality in isTemperatureCharacteristic, whereas the battery and button
     * checks go through PbGattUuids.equals.
     */
    private static final UUID temperatureServiceUuid = PbGattUuids.BRALARA_HONEY_TEMPERATURE_SERVICE.getUuid();
    private static final UUID temperatureCharacteristicUuid = PbGattUuids.BRALARA_HONEY_TEMPERATURE_CHARACTERISTIC.getUuid();
    /**
     * Only stored and returned through the offset getter and setter; it starts at 0 and no reading
     * in this class applies it.
     */
    private int                 temperatureOffset;

    // Periodically check the temperature.
    private final Runnable      readTemperatureRunnable;

    // Clears the beeping state after a given delay.
    private final Runnable      beepOffRunnable = new Runnable() {
        // Only clears the beeping flag in mFeatureBeep; unlike flashOffRunnable it writes nothing
        // to the device.
        @Override
        public final void run() {
            PbLog.v(logTag, "+mRunnableDelayedBeepOff.run()");
            mFeatureBeep.setIsBeeping(false);
            PbLog.v(logTag, "-mRunnableDelayedBeepOff.run()");
        }
    };

    // Stop the flashing after a given delay.
    private final Runnable      flashOffRunnable = new Runnable() {
        // Ends a flash through requestFlash(false), which writes the off value and connects
        // temporarily if the link is down.
        @Override public final void run() {
            PbLog.v(logTag, "+mRunnableDelayedFlashOff.run()");
            requestFlash(false);
            PbLog.v(logTag, "-mRunnableDelayedFlashOff.run()");
        }
    };

    // Reports the button as released after a given delay.
    private final Runnable      buttonReleaseRunnable = new Runnable() {
        // Posted by delayedButtonReleaseStart. Disconnecting does not cancel it, so it checks for
        // discovered services before reporting the release.
        @Override public final void run() {
            try {
                PbLog.v(logTag, "+mRunnableButtonRelease.run()");
                // Without discovered services the release is only logged and no trigger is sent.
                if (getAreServicesDiscovered()) {
                    if (mCallbacks.isDebugSpeakEnabled()) {
                        PbLog.s(null, "Button Released");
                    }
                    // Goes through update, so the base class sees the trigger first before
                    // mFeatureShortClick is set to not clicked.
                    update(new PbBleDeviceTriggers.TriggerShortClick(false/*isShortClicked*/));
                } else {
                    PbLog.w(logTag, "mRunnableButtonRelease: getAreServicesDiscovered() == false; ignoring");
                }
            } finally {
                PbLog.v(logTag, "-mRunnableButtonRelease.run()");
            }
        }
    };

    /**
     * Field initializers run after the super constructor returns, so mHandler, used by
     * mFeatureShortClick, is already set when these features are built.
     */
    protected final PbBleDeviceFeatures.FeatureBatteryLevel        mFeatureBatteryLevel = new PbBleDeviceFeatures.FeatureBatteryLevel(this, this);
    protected final PbBleDeviceFeatures.FeatureTemperatureCelsius  mFeatureTemperatureCelsius = new PbBleDeviceFeatures.FeatureTemperatureCelsius(this, this);
    protected final PbBleDeviceFeatures.FeatureShortClick          mFeatureShortClick = new PbBleDeviceFeatures.FeatureShortClick(mHandler, this, 5500L);
    protected final PbBleDeviceFeatures.FeatureBeep                mFeatureBeep = new PbBleDeviceFeatures.FeatureBeep(this, this);
    protected final PbBleDeviceFeatures.FeatureFlash               mFeatureFlash = new PbBleDeviceFeatures.FeatureFlash(this, this);

    /**
     * Button values that count as a press in onButtonPress; membership is tested with the
     * autoboxed int, so only these three exact values match.
     */
    private static final Set<Integer>  buttonValues = new LinkedHashSet<Integer>();

    static {
        buttonValues.add(0x00000055);
        buttonValues.add(0xFFFFFFAB);
        buttonValues.add(0x000000AB);
    }

    /**
     * Package-level entry point that uses this class's log tag.
     */
    PbBleDeviceHoney(int modelNumber, GattHandler gattHandler, PbBleDeviceCallbacks callbacks, Looper looper) {
        this(logTag, modelNumber, gattHandler, callbacks, looper);
    }
    
    /**
     * Lets subclasses pass their own log tag. The read runnables are built only after super
     * returns, because they capture this instance's handler and GATT handler.
     */
    protected PbBleDeviceHoney(String logTag, int modelNumber, GattHandler gattHandler, PbBleDeviceCallbacks callbacks, Looper looper) {
        super(logTag, modelNumber, gattHandler, callbacks, looper);
        readBatteryRunnable = initBatteryReadOperation();
        readTemperatureRunnable = initTemperatureReadOperation();
    }
    
    /**
     * Copy constructor: it builds new read runnables bound to this instance rather than reusing
     * those of from, then copies the state of each of the five features.
     */
    PbBleDeviceHoney(PbBleDeviceHoney from) {
        super(from);
        readBatteryRunnable = initBatteryReadOperation();
        readTemperatureRunnable = initTemperatureReadOperation();
        mFeatureBatteryLevel.copy(from.mFeatureBatteryLevel);
        mFeatureTemperatureCelsius.copy(from.mFeatureTemperatureCelsius);
        mFeatureShortClick.copy(from.mFeatureShortClick);
        mFeatureBeep.copy(from.mFeatureBeep);
        mFeatureFlash.copy(from.mFeatureFlash);
    }

    /**
     * Appends the state of each feature to the base description.
     */
    @Override
    public String toString() {
        return super.toString() +
            "{mFeatureBatteryLevel=" + mFeatureBatteryLevel +
            ", mFeatureTemperatureCelsius=" + mFeatureTemperatureCelsius +
            ", mFeatureShortClick=" + mFeatureShortClick +
            ", mFeatureBeep=" + mFeatureBeep +
            ", mFeatureFlash=" + mFeatureFlash +
            '}';
    }

    /**
     * Registers one listener with the base device and with all five features; each cast picks the
     * matching overload below. Keep this list in step with removeListener.
     */
    public void addListener(IPbBleDeviceHoneyListener listener) {
        super.addListener(listener);
        addListener((PbBleDeviceFeatures.IFeatureBatteryLevelListener) listener);
        addListener((PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener) listener);
        addListener((PbBleDeviceFeatures.IFeatureShortClickListener) listener);
        addListener((PbBleDeviceFeatures.IFeatureBeepListener) listener);
        addListener((PbBleDeviceFeatures.IFeatureFlashListener) listener);
    }

    /**
     * Mirrors addListener, removing the listener from the base device and from each feature.
     */
    public void removeListener(IPbBleDeviceHoneyListener listener) {
        super.removeListener(listener);
        removeListener((PbBleDeviceFeatures.IFeatureBatteryLevelListener) listener);
        removeListener((PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener) listener);
        removeListener((PbBleDeviceFeatures.IFeatureShortClickListener) listener);
        removeListener((PbBleDeviceFeatures.IFeatureBeepListener) listener);
        removeListener((PbBleDeviceFeatures.IFeatureFlashListener) listener);
    }

    /**
     * Each overload below forwards to the single feature that owns that listener type.
     */
    @Override
    public void addListener(PbBleDeviceFeatures.IFeatureBatteryLevelListener listener) {
        mFeatureBatteryLevel.addListener(listener);
    }

    @Override
    public void removeListener(PbBleDeviceFeatures.IFeatureBatteryLevelListener listener) {
        mFeatureBatteryLevel.removeListener(listener);
    }

    @Override
    public void addListener(PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener listener) {
        mFeatureTemperatureCelsius.addListener(listener);
    }

    @Override
    public void removeListener(PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener listener) {
        mFeatureTemperatureCelsius.removeListener(listener);
    }

    @Override
    public void addListener(PbBleDeviceFeatures.IFeatureShortClickListener listener) {
        mFeatureShortClick.addListener(listener);
    }

    @Override
    public void removeListener(PbBleDeviceFeatures.IFeatureShortClickListener listener) {
        mFeatureShortClick.removeListener(listener);
    }

    @Override
    public void addListener(PbBleDeviceFeatures.IFeatureBeepListener listener) {
        mFeatureBeep.addListener(listener);
    }

    @Override
    public void removeListener(PbBleDeviceFeatures.IFeatureBeepListener listener) {
        mFeatureBeep.removeListener(listener);
    }

    @Override
    public void addListener(PbBleDeviceFeatures.IFeatureFlashListener listener) {
        mFeatureFlash.addListener(listener);
    }

    @Override
    public void removeListener(PbBleDeviceFeatures.IFeatureFlashListener listener) {
        mFeatureFlash.removeListener(listener);
    }

    /**
     * Resets the device state and all of its features.
     */
    @Override
    public void reset(boolean forceReset) {
        // Base state is reset first, then each feature. Pending timers on mHandler are not touched
        // here.
        super.reset(forceReset);

        mFeatureBatteryLevel.reset();
        mFeatureTemperatureCelsius.reset();
        mFeatureShortClick.reset();
        mFeatureBeep.reset();
        mFeatureFlash.reset();
    }

    /**********************************************************************************************/
    //region Triggers
    /**********************************************************************************************/

    /**
     * Passes the given trigger to the matching feature.
     *
     * @return {@code true} if the trigger was handled, {@code false} otherwise.
     */
    @Override
    protected boolean update(PbBleDeviceTriggers.Trigger<?> trigger) {
        // The base class gets the first chance, so any trigger it handles never reaches these
        // features.
        if (super.update(trigger)) {
            return true;
        } else if (trigger instanceof PbBleDeviceTriggers.TriggerBatteryLevelPercent) {
            mFeatureBatteryLevel.setBatteryLevelPercent((PbBleDeviceTriggers.TriggerBatteryLevelPercent)trigger);
            return true;
        } else if (trigger instanceof PbBleDeviceTriggers.TriggerTemperatureCelsius) {
            mFeatureTemperatureCelsius.setTemperatureCelsiusRaw((PbBleDeviceTriggers.TriggerTemperatureCelsius)trigger);
            return true;
        } else if (trigger instanceof PbBleDeviceTriggers.TriggerShortClick) {
            mFeatureShortClick.setIsShortClicked((PbBleDeviceTriggers.TriggerShortClick)trigger);
            return true;
        } else {
            return false;
        }
    }

    /**********************************************************************************************/
    //endregion

    /**********************************************************************************************/
    //region GATT Handler Bindings
    /**********************************************************************************************/

    /**
     * Stops all timers when the device is disconnecting or disconnected.
     */
    @Override
    protected boolean onBeforeDeviceConnectionStateChanged(PbBleDeviceConnectionState newState) {
        // On Disconnecting or Disconnected, removes the pending battery read, temperature read,
        // beep-off and flash-off runnables before the base class handles the change. The button
        // release runnable is not removed.
        switch (newState) {
            case Disconnecting:
            case Disconnected:
                stopReadBatteryTimer();
                stopReadTemperatureTimer();

                stopBeepTimer();
                stopFlashTimer();
                break;
            default:
                break;
        }
        return super.onBeforeDeviceConnectionStateChanged(newState);
    }

    /**
     * Removes any pending battery read. The null check allows a call before the constructor body
     * has assigned the runnable, since a final field reads as null until then.
     */
    private void stopReadBatteryTimer() {
        PbLog.v(logTag, mMacAddressStringPretty + " +readBatteryTimerStop()");
        if (readBatteryRunnable != null) {
            mHandler.removeCallbacks(readBatteryRunnable);
        }
        PbLog.v(logTag, mMacAddressStringPretty + " -readBatteryTimerStop()");
    }

    /**
     * Cancels any pending read first, so at most one battery read is queued. Negative delays are
     * clamped to 0, meaning run as soon as the handler gets to it.
     */
    private void startReadBatteryTimer(int delayMillis) {
        PbLog.v(logTag, mMacAddressStringPretty + " +readBatteryTimerStart(delayMillis=" + delayMillis + ")");
        stopReadBatteryTimer();
        if (readBatteryRunnable != null) {
            if (delayMillis <= 0) {
                delayMillis = 0;
            }
            mHandler.postDelayed(readBatteryRunnable, delayMillis);
        }
        PbLog.v(logTag, mMacAddressStringPretty + " -readBatteryTimerStart(delayMillis=" + delayMillis + ")");
    }

    /**
     * Called for each battery value received; it stores the raw value as the percent and then
     * schedules the next read.
     */
    protected void onBatteryLevel(int batteryLevelRaw) {
        PbLog.d(logTag, mMacAddressStringPretty + " onBatteryLevel(batteryLevelRaw=" + batteryLevelRaw + ")");
        String logMessage = "batteryLevelRaw=" + batteryLevelRaw + "%";
        PbLog.i(logTag, mMacAddressStringPretty + " onBatteryLevel: " + logMessage);
        if (
                mCallbacks.isDebugSpeakEnabled()) {
            PbLog.s(null, "red battery Level Raw = " + batteryLevelRaw);

        }
        // The raw UINT8 value is passed on unchanged as the battery percent.
        mFeatureBatteryLevel.setBatteryLevelPercent(batteryLevelRaw);

        // Schedule the next battery read.
        startReadBatteryTimer(readBatteryDelayMillis);
    }

    /**
     * Builds the periodic battery request, which reads the battery level characteristic. It is
     * skipped while services are not discovered, and the next run is scheduled only when
     * onBatteryLevel receives a value.
     */
    private Runnable initBatteryReadOperation() {
        return new Runnable() {
            @Override
            public final void run() {
                PbLog.v(logTag, mMacAddressStringPretty + " +mRunnableReadBattery.run()");
                if (getAreServicesDiscovered()) {
                    // This starts a read and does not reschedule; if no value comes back, no
                    // further battery reads are queued until requestBatteryLevel is called again.
                    mGattHandler.characteristicRead(PbGattUuids.BATTERY_SERVICE.getUuid(), PbGattUuids.BATTERY_LEVEL.getUuid());
                }
                PbLog.v(logTag, mMacAddressStringPretty + " -mRunnableReadBattery.run()");
            }
        };
    }

    /**
     * Handles discovery of the battery level, temperature and button characteristics.
     *
     * @param gattCharacteristic The discovered {@link BluetoothGattCharacteristic}.
     * @return {@code true} if the {@link BluetoothGattCharacteristic} was handled, {@code false} otherwise.
     */
    @Override
    public boolean onCharacteristicDiscovered(BluetoothGattCharacteristic gattCharacteristic) {
        try {
            // The base handler runs first, but its result is ignored, so every characteristic is
            // still checked against the battery, temperature and button cases below.
            PbLog.v(logTag, "+onCharacteristicDiscovered(characteristic=" + PbBluetoothUtils.getDescription(gattCharacteristic) + ")");
            super.onCharacteristicDiscovered(gattCharacteristic);
            final BluetoothGattService gattService = gattCharacteristic.getService();

            if (mFeatureBatteryLevel.isBatteryLevelCharacteristic(gattService, gattCharacteristic)) {
                mFeatureBatteryLevel.onBatteryLevelCharacteristicDiscovered(gattService, gattCharacteristic);
                return true;
            } else if (mFeatureTemperatureCelsius.isTemperatureCharacteristic(gattService, gattCharacteristic)) {
                mFeatureTemperatureCelsius.onTemperatureCharacteristicDiscovered(gattService, gattCharacteristic);
                return true;
            } else if (PbGattUuids.LINK_LOSS_SERVICE.equals(gattService) && PbGattUuids.ALERT_LEVEL.equals(gattCharacteristic)) {
                // For HONEY_0 only, the byte 0xAA is written as UINT8 at offset 0 before
                // notifications are enabled; every other model number skips this write.
                if (getModelNumber() == PbBleDeviceModelNumbers.HONEY_0) {
                    PbLog.i(logTag, "onCharacteristicDiscovered: " + "Legacy device; Sending legacy security handshake");
                    if (mCallbacks.isDebugSpeakEnabled()) {
                        PbLog.s(null, "Legacy device; Sending legacy security handshake");
                    }
                    mGattHandler.characteristicWrite(gattService.getUuid(), gattCharacteristic.getUuid(), 0xAA, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                } else {
                    PbLog.i(logTag, "onCharacteristicDiscovered: " + "Non-Legacy device; NOT sending legacy security handshake");
                    if (mCallbacks.isDebugSpeakEnabled()) {
                        PbLog.s(null, "Non-Legacy device; NOT sending legacy security handshake");
                    }
                }

                PbLog.i(logTag, "onCharacteristicDiscovered: " + "Setting notification for button press");
                if (mCallbacks.isDebugSpeakEnabled()) {
                    PbLog.s(null, "Setting notification for button press");
                }
                // Enables notifications on this characteristic for every model; the values then
                // arrive in onCharacteristicValue and go to onButtonCharacteristicValue.
                mGattHandler.characteristicSetNotification(gattService.getUuid(), gattCharacteristic.getUuid(), GattHandler.CharacteristicNotificationDescriptorType.EnableWithoutResponse, false);
                return true;
            } else {
                return false;
            }
        } finally {
            PbLog.v(logTag, "-onCharacteristicDiscovered(characteristic=" + PbBluetoothUtils.getDescription(gattCharacteristic) + ")");
        }
    }

    /**
     * Handles values of the battery level, temperature and button characteristics.
     *
     * @param gattCharacteristic The {@link BluetoothGattCharacteristic} whose value was received.
     * @return {@code true} if the {@link BluetoothGattCharacteristic} was handled, {@code false} otherwise.
     */
    @Override
    public boolean onCharacteristicValue(BluetoothGattCharacteristic gattCharacteristic) {
        // Unlike discovery, a value the base class handles stops here and does not reach the
        // features.
        if (super.onCharacteristicValue(gattCharacteristic)) {
            return true;
        } else {
            final BluetoothGattService gattService = gattCharacteristic.getService();

            if (mFeatureBatteryLevel.isBatteryLevelCharacteristic(gattService, gattCharacteristic)) {
                mFeatureBatteryLevel.onBatteryLevelCharacteristicValue(gattService, gattCharacteristic);
                return true;
            } else if (mFeatureTemperatureCelsius.isTemperatureCharacteristic(gattService, gattCharacteristic)) {
                mFeatureTemperatureCelsius.onTemperatureCharacteristicValue(gattService, gattCharacteristic);
                return true;
            } else if (PbGattUuids.LINK_LOSS_SERVICE.equals(gattService) && PbGattUuids.ALERT_LEVEL.equals(gattCharacteristic)) {
                onButtonCharacteristicValue(gattCharacteristic);
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the given broadcast level to the link loss alert level characteristic.
     */
    public boolean setBroadcastLevel(BroadcastLevel broadcastLevel) {
        // Same as the two-argument form, with no completion runnable.
        return setBroadcastLevel(broadcastLevel, null/*onComplete*/);
    }

    /**
     * Writes the given broadcast level to the link loss alert level characteristic, running {@code onComplete} afterwards.
     */
    public boolean setBroadcastLevel(BroadcastLevel broadcastLevel, Runnable onComplete) {
        // Writes the level's value as one UINT8 at offset 0 and returns the result of
        // characteristicWrite. doBeep relies on onComplete to chain its alert level write.
        final int value = broadcastLevel.getValue();
        return mGattHandler.characteristicWrite(PbGattUuids.LINK_LOSS_SERVICE.getUuid(), PbGattUuids.ALERT_LEVEL.getUuid(), value, BluetoothGattCharacteristic.FORMAT_UINT8, 0, onComplete);
    }

    /**********************************************************************************************/
    //endregion

    /**********************************************************************************************/
    //region FeatureBatteryLevel
    /**********************************************************************************************/

    public boolean isAlertAllowed() {
        // False while beeping or flashing, matching the "on" requests that doBeep and doFlash
        // ignore in that state.
        return getAreServicesDiscovered() && !isBeepingOrFlashing();
    }

    /**
     * Shared guard for doBeep and doFlash: while either alert is active, a new "on" request is not
     * written.
     */
    private boolean isBeepingOrFlashing() {
        return (mFeatureBeep.getIsBeeping() || mFeatureFlash.getIsFlashing());
    }

    @Override
    public boolean isBatteryLevelRequestSupported() {
        return true;
    }

    @Override
    public boolean isBatteryLevelCharacteristic(BluetoothGattService batteryLevelService, BluetoothGattCharacteristic batteryLevelCharacteristic) {
        // Matches only when both the service and the characteristic match the battery service and
        // battery level entries.
        return PbGattUuids.BATTERY_SERVICE.equals(batteryLevelService) && PbGattUuids.BATTERY_LEVEL.equals(batteryLevelCharacteristic);
    }

    @Override
    public void onBatteryLevelCharacteristicDiscovered(BluetoothGattService batteryLevelService, BluetoothGattCharacteristic batteryLevelCharacteristic) {
        // Discovery starts the periodic cycle with an immediate read.
        requestBatteryLevel();
    }

    @Override
    public void onBatteryLevelCharacteristicValue(BluetoothGattService batteryLevelService, BluetoothGattCharacteristic batteryLevelCharacteristic) {
        // A UINT8 value lies in 0..255 and is forwarded as is; for example, a byte 0x4B gives 75.
        final int batteryLevelRaw = batteryLevelCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0/*offset*/);
        onBatteryLevel(batteryLevelRaw);
    }

    /**
     * Posts a read at 0 ms and reports true without checking whether services are discovered; the
     * runnable itself makes that check when it runs.
     */
    @Override
    public boolean requestBatteryLevel() {
        PbLog.i(logTag, mMacAddressStringPretty + " requestBatteryLevel: Starting battery read timer");
        if (
                mCallbacks.isDebugSpeakEnabled()) {
            PbLog.s(null, "Starting battery read timer");
        }
        startReadBatteryTimer(0);
        return true;
    }

    @Override
    public int getBatteryLevelMilliVolts() {
        return mFeatureBatteryLevel.getBatteryLevelMilliVolts();
    }

    @Override
    public int getBatteryLevelMilliVoltsMin() {
       // Any model number other than HONEY_0 gets the HONEY_1 bound.
       if (getModelNumber() != PbBleDeviceModelNumbers.HONEY_0) {
        return HONEY_1_BATTERY_LEVEL_MILLIVOLTS_MIN;
       } else {
           return HONEY_0_BATTERY_LEVEL_MILLIVOLTS_MIN;
       }
    }

    @Override
    public int getBatteryLevelMilliVoltsMax() {
        if (getModelNumber() != PbBleDeviceModelNumbers.HONEY_0) {
            return HONEY_1_BATTERY_LEVEL_MILLIVOLTS_MAX;
        } else {
            return HONEY_0_BATTERY_LEVEL_MILLIVOLTS_MAX;
        }
    }

    @Override
    public int[] getBatteryLevelsLowToHigh() {
        return BATTERY_LEVELS_LOW_TO_HIGH;
    }

    @Override
    public int getBatteryLevelPercent() {
        return mFeatureBatteryLevel.getBatteryLevelPercent();
    }

    @Override
    public boolean getIsBatteryCharging() {
        return mFeatureBatteryLevel.getIsBatteryCharging();
    }

    /**********************************************************************************************/
    //endregion

    /**********************************************************************************************/
    //region FeatureTemperatureCelsius
    /**********************************************************************************************/

    private void stopReadTemperatureTimer() {
        PbLog.v(logTag, mMacAddressStringPretty + " +readTemperatureTimerStop()");
        if (readTemperatureRunnable != null) {
            mHandler.removeCallbacks(readTemperatureRunnable);
        }
        PbLog.v(logTag, mMacAddressStringPretty + " -readTemperatureInitialize()");
    }

    /**
     * Like startReadBatteryTimer: it keeps at most one pending request and clamps negative delays
     * to 0.
     */
    private void startReadTemperatureTimer(int delayMillis) {
        PbLog.v(logTag, mMacAddressStringPretty + " +readTemperatureTimerStart(delayMillis=" + delayMillis + ")");
        stopReadTemperatureTimer();
        if (readTemperatureRunnable != null) {
            if (delayMillis <= 0) {
                delayMillis = 0;
            }
            mHandler.postDelayed(readTemperatureRunnable, delayMillis);
        }
        PbLog.v(logTag, mMacAddressStringPretty + " -readTemperatureTimerStart(delayMillis=" + delayMillis + ")");
    }

    /**
     * Called for each temperature value received; it stores the raw value and schedules the next
     * request 60000 ms later.
     */
    protected void onTemperatureLevel(int temperatureCelsiusRaw) {
        PbLog.d(logTag, mMacAddressStringPretty + " onTemperatureLevel(temperatureCelsiusRaw=" + temperatureCelsiusRaw + ")");
        String logMessage = "temperatureCelsiusRaw=" + temperatureCelsiusRaw;
        PbLog.i(logTag, mMacAddressStringPretty + " onTemperatureLevel: " + logMessage);
        if (
                mCallbacks.isDebugSpeakEnabled()) {
            PbLog.s(null, "red temperature Celsius Raw  = " + temperatureCelsiusRaw);

        }
        mFeatureTemperatureCelsius.setTemperatureCelsiusRaw(temperatureCelsiusRaw);

        // Schedule the next temperature read.
        startReadTemperatureTimer(readTemperatureDelayMillis);
    }

    /**
     * The runnable issues no GATT read. It writes 0x0b as UINT8 to the immediate alert level, and
     * the following value reaches onTemperatureCharacteristicValue through the notification
     * enabled at discovery.
     */
    protected Runnable initTemperatureReadOperation() {
        // Creates the Runnable that is executed when the timer fires to request a temperature reading.
        return new Runnable() {

            @Override
            public void run() {
                PbLog.v(logTag, mMacAddressStringPretty + " +mRunnableReadTemperature.run()");
                // Skipped while services are not discovered; then no value arrives and the cycle
                // stops until requestTemperature runs again.
                if (getAreServicesDiscovered()) {
                    mGattHandler.characteristicWrite(PbGattUuids.IMMEDIATE_ALERT_SERVICE.getUuid(), PbGattUuids.ALERT_LEVEL.getUuid(), 0x0b, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                }
                PbLog.v(logTag, mMacAddressStringPretty + " -mRunnableReadTemperature.run()");
            }
        };
    }

    @Override
    public boolean isTemperatureCharacteristic(BluetoothGattService temperatureService, BluetoothGattCharacteristic temperatureCharacteristic) {
        // Both the service UUID and the characteristic UUID must match.
        return temperatureServiceUuid.equals(temperatureService.getUuid()) && temperatureCharacteristicUuid.equals(temperatureCharacteristic.getUuid());
    }

    @Override
    public void onTemperatureCharacteristicDiscovered(BluetoothGattService temperatureService, BluetoothGattCharacteristic temperatureCharacteristic) {
        // Notifications are enabled before the first request is posted, so the value that answers
        // the request can be delivered.
        mGattHandler.characteristicSetNotification(temperatureService.getUuid(), temperatureCharacteristic.getUuid(), GattHandler.CharacteristicNotificationDescriptorType.EnableWithoutResponse, false);
        // Start a timer to periodically read the temperature.
        requestTemperature();
    }

    @Override
    public void onTemperatureCharacteristicValue(BluetoothGattService temperatureService, BluetoothGattCharacteristic temperatureCharacteristic) {
        // getIntValue reads SINT16 in little-endian order, and the byte reversal turns that into
        // big-endian order. For bytes 0x01,0x19 it reads 0x1901, which becomes 0x0119 = 281; for
        // bytes 0xFF,0xF6 it reads 0xF6FF, which becomes 0xFFF6 = -10.
        final int rawValue = (int) Short.reverseBytes((short) temperatureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0/*offset*/).intValue());
        onTemperatureLevel(rawValue);
    }

    @Override
    public boolean isTemperatureRequestSupported() {
        return true;
    }

    @Override
    public boolean requestTemperature() {
        PbLog.i(logTag, mMacAddressStringPretty + " requestTemperature: Starting temperature read timer");
        if (
                mCallbacks.isDebugSpeakEnabled()) {
            PbLog.s(null, "Starting temperature read timer");
        }
        startReadTemperatureTimer(0);
        return true;
    }

    @Override
    public int getTemperatureCelsiusOffset() {
        return temperatureOffset;
    }

    @Override
    public void setTemperatureCelsiusOffset(int temperatureCelsiusOffset) {
        this.temperatureOffset = temperatureCelsiusOffset;
    }

    @Override
    public int getTemperatureCelsius() {
        return mFeatureTemperatureCelsius.getTemperatureCelsius();
    }

    @Override
    public int getTemperatureCelsiusRaw() {
        return mFeatureTemperatureCelsius.getTemperatureCelsiusRaw();
    }

    @Override
    public int getTemperatureCelsiusMin() {
        return HONEY_OPERATING_TEMPERATURE_CELSIUS_MIN;
    }

    @Override
    public int getTemperatureCelsiusMax() {
        return HONEY_OPERATING_TEMPERATURE_CELSIUS_MAX;
    }

    /**********************************************************************************************/
    //endregion

    /**********************************************************************************************/
    //region FeatureShortClick
    /**********************************************************************************************/

    @Override
    public boolean getIsShortClicked() {
        return mFeatureShortClick.getIsShortClicked();
    }

    /**********************************************************************************************/
    //endregion

    /**********************************************************************************************/
    //region FeatureBeep
    /**********************************************************************************************/

    /**
     * Turns the beeper of the {@link PbBleDeviceHoney} on or off, connecting first if currently disconnected.
     *
     * @param newAlerting {@code true} to turn the beeper on, {@code false} to turn it off.
     * @return {@code true} if the request was handled or queued, {@code false} otherwise.
     */
    @Override
    public boolean requestBeep(boolean newAlerting) {
        // The result of doBeep decides the state. A failed request leaves beeping false, and a
        // successful "on" starts the off timer. When an alert is already active, doBeep returns
        // true without writing, so beeping is still set and the timer restarts.
        final boolean result = doBeep(newAlerting);
        newAlerting = newAlerting && result;
        if (newAlerting) {
            startBeepTimer();
        }
        mFeatureBeep.setIsBeeping(newAlerting);
        return result;
    }

    private void stopBeepTimer() {
        mHandler.removeCallbacks(beepOffRunnable);
    }

    /**
     * While services are not discovered, the timer covers the connect timeout; writeAlertLevel in
     * doBeep restarts it with the 7000 ms beep duration once the device is ready.
     */
    final void startBeepTimer() {
        stopBeepTimer();
        final long durationMillis = (getAreServicesDiscovered() ? getBeepDurationMillis() : getConnectTimeoutMillis());
        // When this fires, beepOffRunnable only clears the beeping flag.
        mHandler.postDelayed(beepOffRunnable, durationMillis);
    }

    @Override
    public int getBeepDurationMillis() {
        return 7000;
    }

    @Override
    public boolean getIsBeeping() {
        return mFeatureBeep.getIsBeeping();
    }

    /**
     * Returns true when the write was started or queued behind a connect. It returns false when
     * the device is connected but services are not discovered, or when connect fails.
     */
    private boolean doBeep(final boolean on) {
        boolean result = false;
        try {
            PbLog.v(logTag, "+doBeep(on=" + on + ")");
            // An "on" request during an active beep or flash writes nothing and still reports
            // success.
            if (on && isBeepingOrFlashing()) {
                PbLog.w(logTag, "doBeep: on && isAlerting(); ignoring");
                return true;
            } else {
                // When the link is down, the request opens a connection just for this alert, and
                // runDisconnect closes it once the write finishes or fails.
                final boolean useTemporaryConnection = mGattHandler.isDisconnected();
                final Runnable runDisconnect;
                if (useTemporaryConnection) {
                    runDisconnect = new Runnable() {
                        @Override
                        public final void run() {
                            PbLog.v(logTag, "doBeep: +runDisconnect.run()");
                            mGattHandler.disconnect();
                            PbLog.v(logTag, "doBeep: -runDisconnect.run()");
                        }
                    };
                } else {
                    runDisconnect = null;
                }
                // Raises the broadcast level, then writes the alert level.
                final Runnable writeAlertLevel = new Runnable() {
                    @Override
                    public final void run() {
                        // This runs after services are ready, so the restart now uses the 7000 ms
                        // beep duration instead of the connect timeout.
                        if (on) {
                            startBeepTimer();
                        }
                        // The broadcast level is raised to High first, and the alert level write
                        // is chained to its completion.
                        if (!setBroadcastLevel(BroadcastLevel.High, new Runnable() {
                            @Override
                            public final void run() {
                                // The timer restarts once more, so the beep lasts 7000 ms counted
                                // from the end of the broadcast level write.
                                if (on) {
                                    startBeepTimer();
                                }
                                // The beep writes 2 to turn on and 0 to turn off, whereas doFlash
                                // uses 1 for on.
                                final int value = (on ? 2 : 0);
                                // runDisconnect is passed as the write's completion, so a
                                // temporary connection closes after the write. If the write is not
                                // accepted it closes at once; on an existing connection
                                // runDisconnect is null and nothing disconnects.
                                if (!mGattHandler.characteristicWrite(PbGattUuids.IMMEDIATE_ALERT_SERVICE.getUuid(), PbGattUuids.ALERT_LEVEL.getUuid(), value, BluetoothGattCharacteristic.FORMAT_UINT8, 0, runDisconnect)
                                        && runDisconnect != null) {
                                    runDisconnect.run();
                                }
                            }
                        })) {
                            // If the broadcast level write is not accepted, the alert level is
                            // never written and a temporary connection is closed right away.
                            if (runDisconnect != null) {
                                runDisconnect.run();
                            }
                        }
                    }
                };

                // With a temporary connection, the write waits for connect to complete and the
                // result is whether connect accepted the request.
                if (useTemporaryConnection) {
                    result = connect(writeAlertLevel/*onComplete*/);
                } else if (getAreServicesDiscovered()) {
                    writeAlertLevel.run();
                    result = true;
                } else {
                    PbLog.w(logTag, "doBeep: getAreServicesDiscovered() == false; ignoring");
                }
            }
        } finally {
            PbLog.v(logTag, "-doBeep(on=" + on + ")");
        }
        return result;
    }
    /**********************************************************************************************/
    //endregion

    /**********************************************************************************************/
    //region FeatureFlash
    /**********************************************************************************************/

    /**
     * Turns the flasher of the {@link PbBleDeviceHoney} on or off, connecting first if currently disconnected.
     *
     * @param newAlerting {@code true} to turn the flasher on, {@code false} to turn it off.
     * @return {@code true} if the request was handled or queued, {@code false} otherwise.
     */
    @Override
    public boolean requestFlash(boolean newAlerting) {
        // Same pattern as requestBeep, with the timer inlined. The flash-off runnable sends an off
        // write, unlike the beep timer, which only clears the flag.
        final boolean result = doFlash(newAlerting);
        newAlerting = newAlerting && result;
        if (newAlerting) {
            // Removing the pending runnable first keeps a single flash-off timer.
            stopFlashTimer();
            // As with the beep, the timeout covers the connect time when services are not yet
            // discovered. The write restarts this timer once the connection completes.
            final long durationMillis = (getAreServicesDiscovered() ? getFlashDurationMillis() : getConnectTimeoutMillis());
            mHandler.postDelayed(flashOffRunnable, durationMillis);
        }
        mFeatureFlash.setIsFlashing(newAlerting);
        return result;
    }

    /**
     * Cancels a pending flash-off, for example when the link goes down.
     */
    private void stopFlashTimer() {
        mHandler.removeCallbacks(flashOffRunnable);
    }

    @Override
    public int getFlashDurationMillis() {
        return 7000;
    }

    /**
     * Mirrors doBeep without the broadcast level step: the same guard, the same temporary
     * connection handling and the same return rules.
     */
    private boolean doFlash(final boolean on) {
        boolean result = false;
        try {
            PbLog.v(logTag, "+doFlash(on=" + on + ")");
            if (on && isBeepingOrFlashing()) {
                PbLog.w(logTag, "doFlash: on && isAlerting(); ignoring");
                return true;
            } else {
                final boolean useTemporaryConnection = mGattHandler.isDisconnected();
                final Runnable runDisconnect;
                if (useTemporaryConnection) {
                    runDisconnect = new Runnable() {
                        @Override
                        public final void run() {
                            PbLog.v(logTag, "doFlash: +runDisconnect.run()");
                            mGattHandler.disconnect();
                            PbLog.v(logTag, "doFlash: -runDisconnect.run()");
                        }
                    };
                } else {
                    runDisconnect = null;
                }
                // Writes the alert level once the device is ready.
                final Runnable writeAlertLevel = new Runnable() {
                    @Override
                    public final void run() {
                        if (on) {
                            // The flash duration counts from when the device is ready.
                            stopFlashTimer();
                            // The flash-off runnable is posted again with 7000 ms, replacing the
                            // connect timeout set by requestFlash.
                            mHandler.postDelayed(flashOffRunnable, getFlashDurationMillis());
                        }
                        // The flash writes 1 to turn on and 0 to turn off.
                        final int value = (on ? 1 : 0);
                        // A write that is not accepted closes a temporary connection immediately;
                        // otherwise runDisconnect runs as the write's completion.
                        if (!mGattHandler.characteristicWrite(PbGattUuids.IMMEDIATE_ALERT_SERVICE.getUuid(), PbGattUuids.ALERT_LEVEL.getUuid(), value, BluetoothGattCharacteristic.FORMAT_UINT8, 0, runDisconnect)) {
                            if (runDisconnect != null) {
                                runDisconnect.run();
                            }
                        }
                    }
                };

                // A temporary connection defers the write until connect completes. A connection
                // without discovered services returns false and writes nothing.
                if (useTemporaryConnection) {
                    result = connect(writeAlertLevel/*onComplete*/);
                } else if (getAreServicesDiscovered()) {
                    writeAlertLevel.run();
                    result = true;
                } else {
                    PbLog.w(logTag, "doFlash: getAreServicesDiscovered() == false; ignoring");
                }
            }
        } finally {
            PbLog.v(logTag, "-doFlash(on=" + on + ")");
        }
        return result;
    }

    @Override
    public boolean getIsFlashing() {
        return mFeatureFlash.getIsFlashing();
    }


    /**********************************************************************************************/
    //endregion

    /**********************************************************************************************/
    //region Button presses
    /**********************************************************************************************/
    /**
     * Reads the button value from the given characteristic and passes it to {@link #onButtonPress(int)}.
     */
    protected void onButtonCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        // Reads one unsigned byte, so this path can only pass values from 0 to 255 to
        // onButtonPress.
        final int buttonValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0/*offset*/);
        onButtonPress(buttonValue);
    }

    /**
     * Processes a button value; known values report a short click that is released after a delay,
     * unknown values are logged and ignored.
     *
     * @param buttonValue The value received from the button characteristic.
     */
    protected void onButtonPress(int buttonValue) {
        PbLog.i(logTag, mMacAddressStringPretty + " onButtonPress(buttonValue=" + buttonValue + ")");
        // A value outside buttonValues is logged and produces no trigger.
        if (!buttonValues.contains(buttonValue)) {
            PbLog.w(logTag, mMacAddressStringPretty + " onButtonPress: unhandled buttonValue=" + buttonValue);
        } else {
            if (mCallbacks.isDebugSpeakEnabled()) {
                PbLog.s(null, "Button Pressed");
            }
            // Reports the press through update, which sets mFeatureShortClick to clicked.
            update(new PbBleDeviceTriggers.TriggerShortClick(true/*isShortClicked*/));

            // Each recognized press restarts the release countdown.
            delayedButtonReleaseStart();
        }
    }

    /**
     * Schedules the button release after a fixed delay, replacing any pending release.
     */
    protected void delayedButtonReleaseStart() {
        // Repeated presses extend the click: presses at 0 ms and 3000 ms give a single release at
        // 8000 ms, because the earlier release is removed before the new one is posted.
        final int durationMillis = 5000;
        mHandler.removeCallbacks(buttonReleaseRunnable);
        mHandler.postDelayed(buttonReleaseRunnable, durationMillis);
    }

    /**********************************************************************************************/
    //endregion

    @Override
    public boolean isConnectable() {
        // Both flags are constant true for this device type.
        return true;
    }

    @Override
    public boolean showConnectionState() {
        return true;
    }

    /**********************************************************************************************/
    //region IPbBleDeviceHoneyListener
    /**********************************************************************************************/
    /**
     * Listener for all updates of a {@link PbBleDeviceHoney} and its features.
     */
    public interface IPbBleDeviceHoneyListener extends IPbBleDeviceListener,
                                                       PbBleDeviceFeatures.IFeatureBatteryLevelListener,
                                                       PbBleDeviceFeatures.IFeatureBeepListener,
                                                       PbBleDeviceFeatures.IFeatureFlashListener,
                                                       PbBleDeviceFeatures.IFeatureShortClickListener,
                                                       PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener {}

    /**********************************************************************************************/
    //endregion
}
