package com.bralara.bluetooth.devices;

import android.os.Looper;
import android.support.annotation.NonNull;

import com.bralara.bluetooth.gatt.GattHandler;
import com.bralara.common.PbRuntime;
import com.bralara.common.bluetooth.PbGattUuid;
import com.bralara.common.bluetooth.PbGattUuids;
import com.bralara.common.logging.PbLog;

/** For the Finder device. */
public class PbBleDeviceFinder
    extends PbBleDeviceBuzzer2
    implements PbBleDeviceFeatures.IFeatureLongClick, PbBleDeviceFeatures.IFeatureShortClick
{
    /**
     * Shared with the base class through the constructor, so base-class log lines carry this
     * class's tag.
     */
    static final String logTag = PbLog.TAG(PbBleDeviceFinder.class);

    /**
     * Used only for BeepAndFlash requests. Off and FlashOnly produce no alert payload at all.
     */
    private final byte[] beepAlertData = { (byte) 0x80, 0x01 };

    /**
     * configureButton writes these payloads to the Finder intensity characteristic. The sound and
     * light on/off arrays are sent as they are.
     */
    private final byte[] soundOnData = { 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04 };
    private final byte[] lightOnData = { 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08 };
    private final byte[] soundOffData = { 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04 };
    private final byte[] lightOffData = { 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08 };
    /**
     * For the two timeout entries, configureButton stores the caller's value in byte 1 of the
     * array before sending it.
     */
    private final byte[] timeoutDoublePressData = { 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x10 };
    private final byte[] timeoutHoldPressData = { 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x20 };

    /**
     * Click state lives in these two feature objects. The copy constructor, reset(), update(),
     * toString() and the listener methods all delegate to them.
     */
    private final PbBleDeviceFeatures.FeatureShortClick featureShortClick = new PbBleDeviceFeatures.FeatureShortClick(mHandler, this, 8800L);
    private final PbBleDeviceFeatures.FeatureLongClick featureLongClick = new PbBleDeviceFeatures.FeatureLongClick(mHandler, this, 8800L);

    /**
     * Keys for configureButton. The comment on each value gives the type configurationValue must
     * have. The value is cast without a check, so a null or wrong type throws.
     */
    public enum ButtonConfiguration
    {
        /** Holds Boolean value */
        Sound,

        /** Holds Boolean value */
        Light,

        /** Holds ByteValue */
        TimeoutDoublePress,

        /** Holds ByteValue */
        TimeoutHoldPress
    }

    /**
     * Combines the buzzer, long-click and short-click callbacks, so one object can be registered
     * for all three through addListener.
     */
    public interface IPbBleDeviceFinderListener
        extends IPbBleDeviceBuzzer2Listener,
                PbBleDeviceFeatures.IFeatureLongClickListener,
                PbBleDeviceFeatures.IFeatureShortClickListener
    {
    }

    /** @see com.bralara.bluetooth.devices.PbBleDeviceFinder.IPbBleDeviceFinderListener */
    public PbBleDeviceFinder(
            int modelNumber,
            @NonNull GattHandler gattHandler, @NonNull PbBleDeviceCallbacks callbacks,
            Looper mainLooper)
    {
        super(logTag, "#FINDER", modelNumber, gattHandler, callbacks, mainLooper);
    }

    /**
     * Internal use deep-copy constructor.
     *
     * @param src The {@link PbBleDevice} copy source.
     */
    PbBleDeviceFinder(PbBleDeviceFinder src)
    {
        // The click features are fields of this class, so the base copy cannot reach them. They
        // are copied here after super(src).
        super(src);

        featureShortClick.copy(src.featureShortClick);
        featureLongClick.copy(src.featureLongClick);
    }



    @NonNull
    @Override
    protected PbGattUuid getServiceUuid()
    {
        // configureButton writes to this same service directly.
        return PbGattUuids.BRALARA_FINDER_SERVICE;
    }


    /**
     * This method returns buzzer alert data for the given {@link AlertLevel} for Finder.
     */
    @Override
    protected byte[] getRequestAlertLevelData(@NonNull AlertLevel alertLevel)
    {
        // Only BeepAndFlash yields data. A null return means there is nothing to write, which
        // matches requestFlash always returning false. Any other level throws.
        switch (alertLevel) {
            case Off:
                return null;
            case FlashOnly:
                return null;
            case BeepAndFlash:
                return beepAlertData;
            default:
                throw new IllegalArgumentException("Unexpected alertLevel == " + alertLevel);
        }
    }

    @Override
    public String toString()
    {
        return super.toString() //
            + "{" //
            + ", mFeatureShortClick=" + featureShortClick //
            + ", mFeatureLongClick=" + featureLongClick //
            + "}";
    }

    /**
     * The casts select the short- and long-click overloads, so one call registers the object three
     * times. Use removeListener(IPbBleDeviceFinderListener) to undo all three.
     */
    public void addListener(IPbBleDeviceFinderListener listener)
    {
        super.addListener(listener);
        addListener((PbBleDeviceFeatures.IFeatureShortClickListener) listener);
        addListener((PbBleDeviceFeatures.IFeatureLongClickListener) listener);
    }

    public void removeListener(IPbBleDeviceFinderListener listener)
    {
        super.removeListener(listener);
        removeListener((PbBleDeviceFeatures.IFeatureShortClickListener) listener);
        removeListener((PbBleDeviceFeatures.IFeatureLongClickListener) listener);
    }


    /**
     * Adds a listener for {@link com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureShortClickListener}.
     * Observability is available if the device implements {@link PbBleDeviceFeatures.IFeatureShortClick}.
     *
     * @param listener The {@link com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureShortClickListener} to add.
     */
    @Override
    public void addListener(PbBleDeviceFeatures.IFeatureShortClickListener listener)
    {
        featureShortClick.addListener(listener);
    }

    /**
     * Removes a listener for {@link com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureShortClickListener}.
     * Observability is available if the device implements {@link PbBleDeviceFeatures.IFeatureShortClick}.
     *
     * @param listener The {@link com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureShortClickListener} to remove.
     */
    @Override
    public void removeListener(PbBleDeviceFeatures.IFeatureShortClickListener listener)
    {
        featureShortClick.removeListener(listener);
    }

    /**
     * Adds a listener for {@link com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureLongClickListener}.
     * Observability is available if the device implements {@link com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureLongClick}.
     *
     * @param listener The {@link com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureLongClickListener} to add.
     */
    @Override
    public void addListener(PbBleDeviceFeatures.IFeatureLongClickListener listener)
    {
        featureLongClick.addListener(listener);
    }

    /**
     * Removes a listener for {@link com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureLongClickListener}.
     * Observability is available if the device implements {@link com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureLongClick}.
     *
     * @param listener The {@link com.bralara.bluetooth.devices.PbBleDeviceFeatures.IFeatureLongClickListener} to remove.
     */
    @Override
    public void removeListener(PbBleDeviceFeatures.IFeatureLongClickListener listener)
    {
        featureLongClick.removeListener(listener);
    }


    /**
     * Both click features are cleared on every reset, whatever the deep flag is.
     */
    @Override
    public void reset(boolean deep)
    {
        super.reset(deep);
        featureShortClick.reset();
        featureLongClick.reset();
    }

    /**
     * Updates the device state and device Gatt characteristic values with the given Trigger value.
     *
     * @param trigger The {@link com.bralara.bluetooth.devices.PbBleDeviceTriggers.Trigger} with the update value.
     * @return True if this device process the given Trigger, otherwise false.
     */
    @Override
    protected boolean update(PbBleDeviceTriggers.Trigger<?> trigger)
    {
        //
        // Skip child implementation Triggers if super handles it.
        //
        if (super.update(trigger)) {
            // The base class gets first claim on a trigger. Only triggers it declines are checked
            // against the click types here.
            return true;
        }
        //
        // Process this class's Triggers.
        //
        else if (trigger instanceof PbBleDeviceTriggers.TriggerShortClick) {
            featureShortClick.setIsShortClicked((PbBleDeviceTriggers.TriggerShortClick) trigger);
            return true;
        }
        else if (trigger instanceof PbBleDeviceTriggers.TriggerLongClick) {
            featureLongClick.setIsLongClicked((PbBleDeviceTriggers.TriggerLongClick) trigger);
            return true;
        }
        // False tells the caller this device did not consume the trigger.
        return false;
    }

    @Override
    public boolean getIsShortClicked()
    {
        return featureShortClick.getIsShortClicked();
    }

    @Override
    public boolean getIsLongClicked()
    {
        return featureLongClick.getIsLongClicked();
    }

    /**
     * Flash requests are always refused here, and the isFlashing flag is ignored.
     */
    @Override
    public boolean requestFlash(boolean isFlashing)
    {
        return false;
    }

    /**
     * 20000 ms, that is 20 seconds. The flash duration below uses the same value.
     */
    @Override
    public int getBeepDurationMillis()
    {
        return 20000;
    }

    @Override
    public int getFlashDurationMillis()
    {
        return 20000;
    }

    /**
     * @param configuration The {@link PbBleDeviceFinder.ButtonConfiguration}.
     * @param configurationValue The configuration value to set to the configuration.
     */
    @SuppressWarnings("unused")
    public boolean configureButton(@NonNull ButtonConfiguration configuration, Object configurationValue)
    {
        // The finally block pairs the "+configureButton" log with a "-configureButton" log on
        // every exit, including thrown exceptions.
        try {
            PbLog.i(logTag,
                    mMacAddressStringPretty
                        + " " + mHashtag + " +configureButton(configuration=" + configuration + ", configurationValue=" + configurationValue + ")");

            // A null configuration throws IllegalArgumentException here instead of a
            // NullPointerException from the switch.
            PbRuntime.throwIllegalArgumentExceptionIfNull(configuration, "configuration");
            final byte[] data;
            switch (configuration) {
                case Sound:
                    // The cast unboxes a Boolean. A null or non-Boolean value throws here.
                    if ((boolean) configurationValue)
                        data = soundOnData;
                    else
                        data = soundOffData;
                    break;
                case Light:
                    if ((boolean) configurationValue)
                        data = lightOnData;
                    else
                        data = lightOffData;
                    break;
                case TimeoutDoublePress:
                    data = timeoutDoublePressData;
                    // The cast needs a Byte. An Integer argument throws ClassCastException.
                    data[1] = (byte) configurationValue;
                    break;
                case TimeoutHoldPress:
                    data = timeoutHoldPressData;
                    data[1] = (byte) configurationValue;
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled configuration:" + configuration);
            }

            // The payload is sent only from the connect callback, after the connection comes up.
            if (mGattHandler.isDisconnected()) {
                return mGattHandler.connect(new GattSupport(mGattHandler)
                {
                    @Override
                    public void onGattConnected()
                    {
                        // Base connection handling runs before the write is queued.
                        super.onGattConnected();

                        pbWriteCharacteristic(new PbGattRequest(PbGattUuids.BRALARA_FINDER_SERVICE, PbGattUuids.BRALARA_FINDER_CHARACTERISTIC_INTENSITY, data));
                    }
                });
            }

            else {
                return false;
            }
        }
        finally {
            PbLog.i(logTag,
                    mMacAddressStringPretty
                        + " " + mHashtag + " -configureButton(configuration=" + configuration + ", configurationValue=" + configurationValue + ")");
        }
    }

}
