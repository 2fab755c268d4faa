/*
 * Talks to a beeper device only through short GATT connections: beep, flash and fast-advertising
 * requests each connect only when the handler is disconnected, do their work in a post-connect
 * action, and disconnect again. Battery, temperature, beep, flash and advertisement-speed state
 * live in five feature objects, which also hold listeners and are filled from triggers passed to
 * update() rather than from characteristic reads. Beep and flash flags are set locally when a
 * request is accepted and cleared by runnables posted on mHandler 26 seconds later. While
 * foregrounded, a self-reposting runnable and slow-speed triggers keep asking the device for fast
 * advertising.
 */
package com.bralara.bluetooth.devices;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bralara.bluetooth.gatt.GattHandler;
import com.bralara.common.bluetooth.PbGattUuid;
import com.bralara.common.bluetooth.PbGattUuids;
import com.bralara.common.logging.PbLog;

public class PbBleDeviceBuzzer2 extends PbBleDevice implements PbBleDeviceFeatures.IFeatureAdvertisementSpeed, PbBleDeviceFeatures.IFeatureBatteryLevel, PbBleDeviceFeatures.IFeatureBeep, PbBleDeviceFeatures.IFeatureFlash, PbBleDeviceFeatures.IFeatureTemperatureCelsius
{
    static final String LOG_TAG = PbLog.TAG(PbBleDeviceBuzzer2.class);

    public interface IPbBleDeviceBuzzer2Listener extends PbBleDevice.IPbBleDeviceListener, PbBleDeviceFeatures.IFeatureAdvertisementSpeedListener, PbBleDeviceFeatures.IFeatureBatteryLevelListener, PbBleDeviceFeatures.IFeatureBeepListener, PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener
    {
    }

    /**
     * Returned unchanged by getTemperatureCelsiusMin() and getTemperatureCelsiusMax().
     */
    public static final int OPERATING_TEMPERATURE_CELSIUS_MIN = -30;
    public static final int OPERATING_TEMPERATURE_CELSIUS_MAX = 85;
    /**
     * Millivolt bounds and ascending thresholds handed out through the battery-level getters; this
     * class does no conversion with them itself.
     */
    public static final int BATTERY_LEVEL_MILLIVOLTS_MIN = 2000;
    public static final int BATTERY_LEVEL_MILLIVOLTS_MAX = 3200;
    /**
     * The same public array is returned by getBatteryLevelsLowToHigh() for every instance, so
     * callers must treat it as read-only.
     */
    public static final int[] BATTERY_LEVELS_LOW_TO_HIGH =
    { 2400, 2600,
    };

    /**
     * Each feature is built with this device in both constructor arguments and owns its own state
     * and listener list; the add/remove overloads below forward to them.
     */
    private final PbBleDeviceFeatures.FeatureBatteryLevel batteryLevelFeature;
    private final PbBleDeviceFeatures.FeatureTemperatureCelsius temperatureCelsiusFeature;
    private final PbBleDeviceFeatures.FeatureBeep beepFeature;
    private final PbBleDeviceFeatures.FeatureFlash flashFeature;
    private final PbBleDeviceFeatures.FeatureAdvertisementSpeed advertisementSpeedFeature;

    /**
     * Printed after the MAC address in every log line of this class and both alert action classes.
     * It is set once per constructor and copied from the prototype.
     */
    final protected
    @NonNull
    String mHashtag;

    /**
     * Stored here rather than in the temperature feature; in this class only its getter, setter
     * and the copy constructor touch it.
     */
    private int temperatureCelsiusOffset;

    /**
     * Gates the fast-advertising keep-alive. It changes through setIsForegrounded() or the copy
     * constructor, and update() reads it when a speed trigger arrives.
     */
    private boolean isForegrounded;

    /**
     * AlertLevelConnectAction writes the alert payload under this service, so a subclass
     * overriding it redirects every alert write.
     */
    @NonNull
    protected PbGattUuid getServiceUuid()
    {
        return PbGattUuids.BRALARA_BUZZER2_SERVICE;
    }

    /**
     * No characteristic is ever claimed as battery level and both battery callbacks do nothing, so
     * battery values reach the feature only through update() triggers.
     */
    @Override
    public boolean isBatteryLevelCharacteristic(BluetoothGattService service, BluetoothGattCharacteristic c)
    {
        return false;
    }

    @Override
    public void onBatteryLevelCharacteristicDiscovered(BluetoothGattService service, BluetoothGattCharacteristic c)
    {
    }

    @Override
    public void onBatteryLevelCharacteristicValue(BluetoothGattService service, BluetoothGattCharacteristic c)
    {
    }

    @Override
    public int[] getBatteryLevelsLowToHigh()
    {
        return BATTERY_LEVELS_LOW_TO_HIGH;
    }

    @Override
    public int getBatteryLevelMilliVoltsMax()
    {
        return BATTERY_LEVEL_MILLIVOLTS_MAX;
    }

    @Override
    public int getBatteryLevelMilliVoltsMin()
    {
        return BATTERY_LEVEL_MILLIVOLTS_MIN;
    }

    @Override
    public int getBatteryLevelMilliVolts()
    {
        return batteryLevelFeature.getBatteryLevelMilliVolts();
    }

    @Override
    public int getBatteryLevelPercent()
    {
        return batteryLevelFeature.getBatteryLevelPercent();
    }

    /**
     * Battery requests are unsupported: requestBatteryLevel() returns false without touching GATT.
     */
    @Override
    public boolean isBatteryLevelRequestSupported()
    {
        return false;
    }

    @Override
    public boolean requestBatteryLevel()
    {
        return false;
    }

    @Override
    public boolean getIsBatteryCharging()
    {
        return batteryLevelFeature.getIsBatteryCharging();
    }

    /**
     * Temperature follows the same pattern as battery: no characteristic is claimed and the
     * callbacks are empty, so readings arrive only as TriggerTemperatureCelsius in update().
     */
    @Override
    public boolean isTemperatureCharacteristic(BluetoothGattService service, BluetoothGattCharacteristic c)
    {
        return false;
    }

    @Override
    public void onTemperatureCharacteristicDiscovered(BluetoothGattService service, BluetoothGattCharacteristic c)
    {
    }

    @Override
    public void onTemperatureCharacteristicValue(BluetoothGattService service, BluetoothGattCharacteristic c)
    {
    }

    @Override
    public int getTemperatureCelsiusMin()
    {
        return OPERATING_TEMPERATURE_CELSIUS_MIN;
    }

    @Override
    public int getTemperatureCelsiusMax()
    {
        return OPERATING_TEMPERATURE_CELSIUS_MAX;
    }

    /**
     * Temperature requests are unsupported and requestTemperature() returns false without any GATT
     * activity.
     */
    @Override
    public boolean isTemperatureRequestSupported()
    {
        return false;
    }

    @Override
    public boolean requestTemperature()
    {
        return false;
    }

    @Override
    public boolean showConnectionState()
    {
        return false;
    }

    @Override
    public int getTemperatureCelsiusOffset()
    {
        return temperatureCelsiusOffset;
    }

    @Override
    public void setTemperatureCelsiusOffset(int offset)
    {
        temperatureCelsiusOffset = offset;
    }

    /**
     * Both readings are answered by the feature from the raw value stored by update().
     */
    @Override
    public int getTemperatureCelsius()
    {
        return temperatureCelsiusFeature.getTemperatureCelsius();
    }

    @Override
    public int getTemperatureCelsiusRaw()
    {
        return temperatureCelsiusFeature.getTemperatureCelsiusRaw();
    }

    @Override
    public boolean getIsBeeping()
    {
        return beepFeature.getIsBeeping();
    }

    /**
     * Turns the device's buzzer on or off.
     *
     */
    @Override
    public boolean requestBeep(boolean isBeeping)
    {
        // The result only says whether a connect carrying the alert write was accepted. The local
        // beep and flash flags follow that result, not any confirmation from the device.
        PbLog.i(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " requestBeep(on=" + isBeeping + ")");

        // Only a repeated "on" is refused. An "off" is always sent, even when nothing is beeping.
        if (isBeeping && getIsBeeping())
        {
            // Already beeping, just return.
            return false;
        }

        RequestBeepMode requestBeepMode = null;
        AlertLevel alertLevel = isBeeping ? AlertLevel.BeepAndFlash : AlertLevel.Off;
        // This path reaches requestAlertLevel(), which connects only while the handler is
        // disconnected, so a call made during any open connection returns false.
        boolean requestResult = requestBeepWithMode(requestBeepMode, alertLevel);
        
        // Example: requestBeep(true) with the connect accepted gives true and marks beeping.
        // requestBeep(false) gives false here whatever the result, so the flags clear immediately.
        boolean didRequestBeepOccur = (isBeeping && requestResult);
        
        // Any accepted request, on or off, restarts the clear timer. Removing the pending runnable
        // first leaves at most one queued, so a second beep extends the window instead of stacking
        // clears.
        if (requestResult)
        {
            // Schedule beep off in 26 seconds.
            mHandler.removeCallbacks(delayedBeepOffRunnable);
            mHandler.postDelayed(delayedBeepOffRunnable, 26 * 1000);

        }
        
        beepFeature.setIsBeeping(didRequestBeepOccur);
        // The beep payload is the BeepAndFlash level, so the flash flag mirrors the beep flag.
        flashFeature.setIsFlashing(didRequestBeepOccur);
        return requestResult;
    }
    
    /**
     * DirectConnectOnly is the only mode, and requestBeepWithMode() substitutes it for null.
     */
    private enum RequestBeepMode
    {
        DirectConnectOnly(0);

        RequestBeepMode(int value)
        {
        }
    }

    /**
     * requestBeep() and requestFlash() both pass null, so this resolves to DirectConnectOnly and
     * returns requestAlertLevel()'s result. The default branch throws for any mode given no case.
     */
    private boolean requestBeepWithMode(@Nullable RequestBeepMode requestBeepMode, @NonNull AlertLevel alertLevel)
    {
        final boolean requestResult;
        PbLog.w(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " requestBeep(requestBeepMode=" + requestBeepMode + ", alertLevel=" + alertLevel + ")");

        RequestBeepMode requestBeepModeActual;
        if (requestBeepMode == null)
        {
            requestBeepModeActual = RequestBeepMode.DirectConnectOnly;
        }
        else
        {
            requestBeepModeActual = requestBeepMode;
        }

        switch (requestBeepModeActual)
        {
            case DirectConnectOnly:
                PbLog.i(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " requestBeep: connecting to beep");
                requestResult = requestAlertLevel(alertLevel);
                break;

            default:
                throw new IllegalArgumentException("Unsupported requestBeepMode=" + requestBeepModeActual);
        }
        return requestResult;
    }

    /**
     * Runs on mHandler 26000 ms after an accepted requestBeep(). It clears only the local flags
     * and sends nothing to the device.
     */
    private final Runnable delayedBeepOffRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            PbLog.v(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " +mRunnableDelayedBeepOff.run()");
            beepFeature.setIsBeeping(false);
            flashFeature.setIsFlashing(false);
            PbLog.v(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " -mRunnableDelayedBeepOff.run()");
        }
    };

    /**
     * This equals the 26 * 1000 ms delay requestBeep() posts. Changing only one makes the reported
     * duration and the local clear disagree.
     */
    @Override
    public int getBeepDurationMillis()
    {
        return 26 * 1000;
    }

    /**
     * Each level maps to a fixed payload in getRequestAlertLevelData(). Off serves both
     * requestBeep(false) and requestFlash(false).
     */
    protected enum AlertLevel
    {
        Off, FlashOnly, BeepAndFlash,
    }
    /**
     * Payloads written unchanged to the alert characteristic, one per AlertLevel. The chosen array
     * itself is passed to AlertLevelConnectAction.
     */
    private final byte[] alertDataOff = { 2, 1, 1, 1, 1, 1, 1, 1 };
    private final byte[] alertDataFlashOnly = { 1 };
    private final byte[] alertDataBeepAndFlash = { 1, 1, 1 };
    /**
     * A null result from an override makes requestAlertLevel() skip the connect and return false.
     */
    protected byte[] getRequestAlertLevelData(final @NonNull AlertLevel alertLevel)
    {
        final byte[] data;
        // The switch covers all three AlertLevel values. A level added later without a case
        // reaches the default and throws IllegalArgumentException.
        switch (alertLevel)
        {
            case Off:
                data = alertDataOff;
                break;

            case FlashOnly:
                data = alertDataFlashOnly;
                break;

            case BeepAndFlash:
                data = alertDataBeepAndFlash;
                break;

            default:
                throw new IllegalArgumentException("Unexpected alertLevel == " + alertLevel);
        }
        return data;
    }

    /**
     * Returns true only when the handler was disconnected, a payload exists and connect() accepted
     * the action. The write itself happens later, inside AlertLevelConnectAction, once the link is
     * up.
     */
    private boolean requestAlertLevel(@NonNull AlertLevel alertLevel)
    {
        boolean isHandlingRequest = false;
        try
        {
            PbLog.i(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " +requestAlertLevel(alertLevel=" + alertLevel + ")");

            // A request made while the handler is not disconnected is dropped rather than queued,
            // because the write is attached to a fresh connect.
            if (mGattHandler.isDisconnected())
            {
                final byte[] alertLevelData = getRequestAlertLevelData(alertLevel);
                if (alertLevelData != null)
                {
                    Runnable connectAction = new AlertLevelConnectAction(this, alertLevelData);
                    isHandlingRequest = mGattHandler.connect(connectAction);
                }
            }
        }
        finally
        {
            // The exit log runs even if getRequestAlertLevelData() throws.
            PbLog.i(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " -requestAlertLevel(alertLevel=" + alertLevel + ")");
        }
        return isHandlingRequest;
    }

    /**
     * This matches the 26000 ms delay requestFlash() posts for delayedFlashOffRunnable.
     */
    @Override
    public int getFlashDurationMillis()
    {
        return 26 * 1000;
    } // Assume 26 seconds

    @Override
    public boolean getIsFlashing()
    {
        return flashFeature.getIsFlashing();
    }

    /**
     * Turns the device's flash on or off.
     *
     */
    @Override
    public boolean requestFlash(boolean isFlashing)
    {
        // Mirrors requestBeep() with FlashOnly and only the flash flag. A flash accepted while
        // beeping leaves the beep flag as it was.
        PbLog.i(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " requestFlash(on=" + isFlashing + ")");

        if (isFlashing && getIsFlashing())
        {
            // Already flashing, just return.
            return false;
        }

        RequestBeepMode requestBeepMode = null;
        AlertLevel alertLevel = isFlashing ? AlertLevel.FlashOnly : AlertLevel.Off;
        boolean requestResult = requestBeepWithMode(requestBeepMode, alertLevel);
        
        // Example: requestFlash(true) accepted gives flashing true with a 26000 ms clear.
        // requestFlash(false) sets flashing false at once, since isFlashing is false.
        boolean didRequestFlashOccur = (isFlashing && requestResult);
        
        // This uses its own runnable, so rescheduling the flash clear never cancels a pending beep
        // clear.
        if (requestResult)
        {
            // Schedule flash off in 26 seconds.
            mHandler.removeCallbacks(delayedFlashOffRunnable);
            mHandler.postDelayed(delayedFlashOffRunnable, 26 * 1000);
        }
        
        flashFeature.setIsFlashing(didRequestFlashOccur);
        return requestResult;
    }

    /**
     * Clears only the flash flag. A beep that also flashes is cleared by delayedBeepOffRunnable
     * instead.
     */
    private final Runnable delayedFlashOffRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            PbLog.v(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " +mRunnableDelayedFlashOff.run()");
            flashFeature.setIsFlashing(false);
            PbLog.v(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " -mRunnableDelayedFlashOff.run()");
        }
    };

    @Override
    public boolean isConnectable()
    {
        return false;
    }

    /**
     * Overridden to do nothing, so this class starts no RSSI timer.
     */
    @Override
    protected void readRssiTimerStart(int delayMillis)
    {
    }

    /**
     * Returns false when nothing changes. Turning on returns whether the first fast-speed connect
     * was accepted; turning off only cancels the queued repeat and returns false.
     */
    @Override
    public boolean setIsForegrounded(boolean isForegrounded)
    {
        if (this.isForegrounded == isForegrounded)
        {
            return false;
        }
        else
        {
            this.isForegrounded = isForegrounded;
            boolean requestResult = false;
            if (this.isForegrounded)
            {
                // If the app was just foregrounded, then specifically request
                // fast speeds. While foregrounded, update() requests them again
                // whenever the Device reports slow speeds.
                requestResult = requestFastAdvertisementSpeed(true);
            }
            else
            {
                // Removes the queued 4-minute repeat. A connect already started by an earlier
                // request is not undone here.
                mHandler.removeCallbacks(requestFastSpeedRunnable);
            }
            return requestResult;
        }
    }

    /**
     * Calls requestFastAdvertisementSpeed(true), which posts this runnable again when its connect
     * is accepted, forming the repeat loop. A refused connect ends the loop until update() or
     * setIsForegrounded(true) starts it again.
     */
    private final Runnable requestFastSpeedRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            PbLog.i(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " #FAST +mRunnableRequestFastAdvertisementSpeed.run()");
            requestFastAdvertisementSpeed(true);
            PbLog.i(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " #FAST -mRunnableRequestFastAdvertisementSpeed.run()");
        }
    };

    /**
     * Request that the Device adjust to fast advertisements. The request is made
     * by connecting to the Device, and disconnecting as soon as the connection
     * is established.
     *
     * @param repeat
     *            - true, repeat every 4 minutes until either told otherwise (by
     *            calling PbBleDeviceBuzzer2.setIsForegrounded(false)) or until
     *            this method is called again with repeat == false.
     * @return true, if request was initiated; otherwise, false, if it was
     *         ignored.
     */
    @Override
    public boolean requestFastAdvertisementSpeed(boolean repeat)
    {
        boolean isHandlingRequest = false;
        try
        {
            PbLog.i(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " #FAST +requestFastAdvertisementSpeed(repeat=" + repeat + ")");

            // Always remove the callback, if issued earlier.
            mHandler.removeCallbacks(requestFastSpeedRunnable);

            // Connecting is the request itself: the post-connect action writes nothing and
            // disconnects at once.
            if (mGattHandler.isDisconnected())
            {
                Runnable connectAction = new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        PbLog.v(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " #FAST requestFastAdvertisementSpeed: +runAfterConnect.run()");
                        mGattHandler.disconnect();
                        PbLog.v(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " #FAST requestFastAdvertisementSpeed: -runAfterConnect.run()");
                    }
                };
                isHandlingRequest = mGattHandler.connect(connectAction);
            }

            // If we are going to repeat the command, schedule the next
            // request in 4 minutes.
            if (isHandlingRequest && repeat)
            {
                mHandler.postDelayed(requestFastSpeedRunnable, 4 * 60 * 1000);
            }
        }
        finally
        {
            PbLog.i(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " #FAST -requestFastAdvertisementSpeed(repeat=" + repeat + ")");
        }
        return isHandlingRequest;
    }

    @Override
    public int getAdvertisementSpeed()
    {
        return advertisementSpeedFeature.getAdvertisementSpeed();
    }

    /**
     * Builds the five features around this instance and stores the hashtag. Feature state starts
     * from each feature's own defaults.
     */
    @SuppressLint("NewApi")
    PbBleDeviceBuzzer2(final String logTag, final @NonNull String hashtag, final int deviceType, final @NonNull GattHandler gattHandler, final @NonNull PbBleDevice.PbBleDeviceCallbacks deviceCallbacks, final Looper looper)
    {
        super(logTag, deviceType, gattHandler, deviceCallbacks, looper);

        batteryLevelFeature = new PbBleDeviceFeatures.FeatureBatteryLevel(this, this);
        temperatureCelsiusFeature = new PbBleDeviceFeatures.FeatureTemperatureCelsius(this, this);
        beepFeature = new PbBleDeviceFeatures.FeatureBeep(this, this);
        flashFeature = new PbBleDeviceFeatures.FeatureFlash(this, this);
        advertisementSpeedFeature = new PbBleDeviceFeatures.FeatureAdvertisementSpeed(this, this);

        mHashtag = hashtag;
    }

    PbBleDeviceBuzzer2(final int deviceType, final @NonNull GattHandler gattHandler, final @NonNull PbBleDevice.PbBleDeviceCallbacks deviceCallbacks, final Looper looper)
    {
        // The log tag is LOG_TAG and the hashtag is "#BUZZER2".
        this(LOG_TAG, "#BUZZER2", deviceType, gattHandler, deviceCallbacks, looper);
    }

    /**
     * Registers one listener with the base device and each feature, and the casts pick the
     * overloads below. Flash is added only when the object also implements IFeatureFlashListener,
     * since IPbBleDeviceBuzzer2Listener does not extend it.
     */
    public void addListener(@NonNull IPbBleDeviceBuzzer2Listener listener)
    {
        super.addListener(listener);
        addListener((PbBleDeviceFeatures.IFeatureBatteryLevelListener) listener);
        addListener((PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener) listener);
        addListener((PbBleDeviceFeatures.IFeatureBeepListener) listener);
        if (listener instanceof PbBleDeviceFeatures.IFeatureFlashListener)
            addListener((PbBleDeviceFeatures.IFeatureFlashListener) listener);
        addListener((PbBleDeviceFeatures.IFeatureAdvertisementSpeedListener) listener);
    }

    /**
     * Undoes addListener() with the same casts and the same flash check.
     */
    public void removeListener(@NonNull IPbBleDeviceBuzzer2Listener listener)
    {
        super.removeListener(listener);
        removeListener((PbBleDeviceFeatures.IFeatureBatteryLevelListener) listener);
        removeListener((PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener) listener);
        removeListener((PbBleDeviceFeatures.IFeatureBeepListener) listener);
        if (listener instanceof PbBleDeviceFeatures.IFeatureFlashListener)
            removeListener((PbBleDeviceFeatures.IFeatureFlashListener) listener);
        removeListener((PbBleDeviceFeatures.IFeatureAdvertisementSpeedListener) listener);
    }

    /**
     * Each overload forwards to the one feature that owns that listener type.
     */
    @Override
    public void addListener(@NonNull PbBleDeviceFeatures.IFeatureAdvertisementSpeedListener listener)
    {
        advertisementSpeedFeature.addListener(listener);
    }

    @Override
    public void removeListener(@NonNull PbBleDeviceFeatures.IFeatureAdvertisementSpeedListener listener)
    {
        advertisementSpeedFeature.removeListener(listener);
    }

    @Override
    public void addListener(@NonNull PbBleDeviceFeatures.IFeatureBatteryLevelListener listener)
    {
        batteryLevelFeature.addListener(listener);
    }

    @Override
    public void removeListener(@NonNull PbBleDeviceFeatures.IFeatureBatteryLevelListener listener)
    {
        batteryLevelFeature.removeListener(listener);
    }

    @Override
    public void addListener(@NonNull PbBleDeviceFeatures.IFeatureBeepListener listener)
    {
        beepFeature.addListener(listener);
    }

    @Override
    public void removeListener(@NonNull PbBleDeviceFeatures.IFeatureBeepListener listener)
    {
        beepFeature.removeListener(listener);
    }

    @Override
    public void addListener(@NonNull PbBleDeviceFeatures.IFeatureFlashListener listener)
    {
        flashFeature.addListener(listener);
    }

    @Override
    public void removeListener(@NonNull PbBleDeviceFeatures.IFeatureFlashListener listener)
    {
        flashFeature.removeListener(listener);
    }

    @Override
    public void addListener(@NonNull PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener listener)
    {
        temperatureCelsiusFeature.addListener(listener);
    }

    @Override
    public void removeListener(@NonNull PbBleDeviceFeatures.IFeatureTemperatureCelsiusListener listener)
    {
        temperatureCelsiusFeature.removeListener(listener);
    }

    /**
     * Creates fresh features for the new instance before copy() pulls state from the prototype's
     * features. isForegrounded is copied, but no fast-speed repeat is posted for the copy until a
     * request or a slow-speed trigger starts one.
     */
    PbBleDeviceBuzzer2(final @NonNull PbBleDeviceBuzzer2 initFromPrototype)
    {
        super(initFromPrototype);

        batteryLevelFeature = new PbBleDeviceFeatures.FeatureBatteryLevel(this, this);
        temperatureCelsiusFeature = new PbBleDeviceFeatures.FeatureTemperatureCelsius(this, this);
        beepFeature = new PbBleDeviceFeatures.FeatureBeep(this, this);
        flashFeature = new PbBleDeviceFeatures.FeatureFlash(this, this);
        advertisementSpeedFeature = new PbBleDeviceFeatures.FeatureAdvertisementSpeed(this, this);

        mHashtag = initFromPrototype.mHashtag;

        batteryLevelFeature.copy(initFromPrototype.batteryLevelFeature);
        temperatureCelsiusFeature.copy(initFromPrototype.temperatureCelsiusFeature);
        beepFeature.copy(initFromPrototype.beepFeature);
        flashFeature.copy(initFromPrototype.flashFeature);
        advertisementSpeedFeature.copy(initFromPrototype.advertisementSpeedFeature);

        temperatureCelsiusOffset = initFromPrototype.temperatureCelsiusOffset;
        isForegrounded = initFromPrototype.isForegrounded;
    }

    /**
     * Appends each feature and the foreground flag inside braces after the base class's text.
     */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append(super.toString());
        result.append('{');
        result.append("mFeatureBatteryLevel=");
        result.append(batteryLevelFeature);
        result.append(", mFeatureTemperatureCelsius=");
        result.append(temperatureCelsiusFeature);
        result.append(", mFeatureBeep=");
        result.append(beepFeature);
        result.append(", mFeatureFlash=");
        result.append(flashFeature);
        result.append(", mFeatureAdvertisementSpeed=");
        result.append(advertisementSpeedFeature);
        result.append(", mIsForegrounded=");
        result.append(isForegrounded);
        result.append('}');
        return result.toString();
    }

    /**
     * A shallow reset clears battery, temperature and speed but keeps the beep, flash and
     * foreground flags, so pending clears and the fast-speed loop carry on. A deep reset also
     * calls setIsForegrounded(false), cancelling the repeat, and resets beep and flash.
     */
    @Override
    public void reset(boolean deep)
    {
        super.reset(deep);
        
        if (deep)
        {
            setIsForegrounded(false);

            beepFeature.reset();
            flashFeature.reset();
        }
        batteryLevelFeature.reset();
        temperatureCelsiusFeature.reset();
        advertisementSpeedFeature.reset();
    }

    /**
     * The base class gets first claim on each trigger, and one it handles is not seen here.
     * Returns true when any branch consumed the trigger and false for unrelated ones.
     */
    @Override
    protected boolean update(PbBleDeviceTriggers.Trigger<?> trigger)
    {
        if (super.update(trigger))
        {
            return true;
        }
        else if (trigger instanceof PbBleDeviceTriggers.TriggerBatteryLevelMilliVolts)
        {
            batteryLevelFeature.setBatteryLevelMilliVolts((PbBleDeviceTriggers.TriggerBatteryLevelMilliVolts) trigger);
            return true;
        }
        else if (trigger instanceof PbBleDeviceTriggers.TriggerBatteryLevelPercent)
        {
            batteryLevelFeature.setBatteryLevelPercent((PbBleDeviceTriggers.TriggerBatteryLevelPercent) trigger);
            return true;
        }
        else if (trigger instanceof PbBleDeviceTriggers.TriggerTemperatureCelsius)
        {
            temperatureCelsiusFeature.setTemperatureCelsiusRaw((PbBleDeviceTriggers.TriggerTemperatureCelsius) trigger);
            return true;
        }
        else if (trigger instanceof PbBleDeviceTriggers.TriggerBeepingAndFlashing) {
            // One trigger value sets both flags, matching the BeepAndFlash alert.
            final PbBleDeviceTriggers.TriggerBeepingAndFlashing t = (PbBleDeviceTriggers.TriggerBeepingAndFlashing) trigger;
            final boolean isBeeping = t.getValue();
            beepFeature.setIsBeeping(isBeeping);
            flashFeature.setIsFlashing(isBeeping);
            return true;
        }
		else if (trigger instanceof PbBleDeviceTriggers.TriggerAdvertisementSpeed)
        {
            // The speed is stored before the check, so the SLOW test below reads the new value.
            advertisementSpeedFeature.setAdvertisementSpeed((PbBleDeviceTriggers.TriggerAdvertisementSpeed) trigger);

            // If app has been foregrounded, then request fast speeds again
            // whenever the Device reports slow speeds.
            if (isForegrounded)
            {
                int advertisementSpeed = advertisementSpeedFeature.getAdvertisementSpeed();
                // Example: foregrounded with SLOW reported calls
                // requestFastAdvertisementSpeed(true), which restarts the 240000 ms repeat if the
                // connect is accepted. A non-SLOW report only updates the stored speed.
                if (advertisementSpeed == PbBleDeviceFeatures.FeatureAdvertisementSpeed.AdvertisementSpeed.SLOW)
                {
                    PbLog.i(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " #FAST update: mIsForegrounded == true && mFeatureAdvertisementSpeed == SLOW; calling requestFastAdvertisementSpeed()");
                    requestFastAdvertisementSpeed(true);
                }
            } else {
                PbLog.v(LOG_TAG, mMacAddressStringPretty + " " + mHashtag + " #FAST update: mIsForegrounded == false; ignoring");
            }
            return true;
        } else
        {
            return false;
        }
    }

}
