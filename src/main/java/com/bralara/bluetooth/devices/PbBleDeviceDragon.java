/*
 * Handles one BLE device model on top of PbBleDeviceHoney. Each discovered GATT characteristic is
 * sent to the battery, temperature, device information, button, motion data or motion event
 * handling, which then reads it or subscribes to it. Each motion data notification stores its raw
 * bytes in trackingRaw under a lock. The first such notification starts a single-thread scheduled
 * executor that runs OrientationUpdater every 8800 µs and pushes the resulting quaternion into
 * featureMotion. A motion event notification with the GeneralMotion bit set marks the device as
 * moved and arms a 5000 ms handler timeout that clears it, and reset stops the executor.
 */
package com.bralara.bluetooth.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.os.Message;

import com.bralara.bluetooth.devices.motion.Orientation;
import com.bralara.bluetooth.devices.motion.OrientationTracking;
import com.bralara.bluetooth.devices.motion.OrientationTrackingRange;
import com.bralara.bluetooth.devices.motion.OrientationTrackingRaw;
import com.bralara.bluetooth.gatt.GattHandler;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.bluetooth.PbGattUuids;
import com.bralara.common.logging.PbLog;
import com.bralara.common.math.Quaternion;
import com.bralara.common.os.PbHandler;
import com.bralara.common.util.PbBoolean;
import com.bralara.common.util.PbStringUtils;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements the motion feature interface by forwarding listener, moved-state and orientation
 * calls to featureMotion, while handling the GATT side itself.
 */
public class PbBleDeviceDragon extends PbBleDeviceHoney implements
        PbBleDeviceFeatures.IFeatureMotion {
    private static final String logTag = PbLog.TAG(PbBleDeviceDragon.class);

    /**
     * Combines the motion and Honey listener interfaces, so one object can register for both
     * through addListener(IPbBleDeviceDragonListener).
     */
    public static interface IPbBleDeviceDragonListener extends
            PbBleDeviceFeatures.IFeatureMotionListener,
            PbBleDeviceHoney.IPbBleDeviceHoneyListener {
    }

    /**
     * Returned by getBatteryLevelMilliVoltsMin; the MAX constant below is returned by
     * getBatteryLevelMilliVoltsMax, and both thresholds in the array lie between the two.
     */
    public static final int BATTERY_LEVEL_MILLIVOLTS_MIN = 3000;
    public static final int BATTERY_LEVEL_MILLIVOLTS_MAX = 4200;
    public static final int[] BATTERY_LEVELS_LOW_TO_HIGH = new int[] {3300, 3600};

    /*
     * CLASS _ MOTION EVENT REQUEST TYPES
     */
    public static abstract class MotionEventRequestType {
        /**
         * Sequential codes written as the first byte of the two-byte request in
         * requestMotionEvent. They differ from the notification values below: FreeFall is
         * requested as 0x0A but reported as bit 0x200.
         */
        public static final byte SingleTap = 0x01;
        public static final byte DoubleTap = 0x02;
        public static final byte SignificantMotion = 0x03;
        public static final byte TiltMotion = 0x04;
        public static final byte PedometerStep = 0x05;
        public static final byte GoToSleep = 0x06;
        public static final byte SixDMotion = 0x07;
        public static final byte FourDMotion = 0x08;
        public static final byte GeneralMotion = 0x09;
        public static final byte FreeFall = 0x0A;
        public static final byte WakeUpFromSleep = 0x0B;
    }

    /*
     * CLASS _ MOTION EVENT NOTIFICATION TYPES
     */
    public static abstract class MotionEventNotificationType {
        /**
         * Each value is a single bit of the UINT16 read in onMotionEventCharacteristicValue, so
         * one notification can report several events at once.
         */
        public static final int SingleTap = 0x01;
        public static final int DoubleTap = 0x02;
        public static final int SignificantMotion = 0x04;
        public static final int TiltMotion = 0x08;
        public static final int PedometerStep = 0x10;
        public static final int GoToSleep = 0x20;
        public static final int SixDMotion = 0x40;
        public static final int FourDMotion = 0x80;
        public static final int GeneralMotion = 0x100;
        public static final int FreeFall = 0x200;
        public static final int WakeUpFromSleep = 0x400;

        /**
         * Builds a readable list of set bits, each name followed by its hex value, joined by '|'
         * inside parentheses. Example: 0x101 yields the SingleTap entry and then the GeneralMotion
         * entry, leaving 0. A value of 0 gives a single None entry.
         */
        public static String flagsToString(int flags) {
            final List<String> flagNames = new LinkedList<String>();

            if (flags == 0)
                flagNames.add(flagName(0));
            else {
                flags = consumeFlag(flags, SingleTap, flagNames);
                flags = consumeFlag(flags, DoubleTap, flagNames);
                flags = consumeFlag(flags, SignificantMotion, flagNames);
                flags = consumeFlag(flags, TiltMotion, flagNames);
                flags = consumeFlag(flags, PedometerStep, flagNames);
                flags = consumeFlag(flags, GoToSleep, flagNames);
                flags = consumeFlag(flags, SixDMotion, flagNames);
                flags = consumeFlag(flags, FourDMotion, flagNames);
                flags = consumeFlag(flags, GeneralMotion, flagNames);
                flags = consumeFlag(flags, FreeFall, flagNames);
                flags = consumeFlag(flags, WakeUpFromSleep, flagNames);

                // Any bits outside the eleven known flags are still set here and are reported
                // together as one entry; for example, 0x800 falls to the default case and is named
                // UNKNOWN.
                if (flags != 0)
                    flagNames.add(flagName(flags));
            }

            final StringBuilder sb = new StringBuilder();
            sb.append('(');
            for (int i = 0; i < flagNames.size(); ++i) {
                final String flagName = flagNames.get(i);
                if (i != 0)
                    sb.append('|');
                sb.append(flagName);
            }
            sb.append(')');

            return sb.toString();
        }

        /**
         * Appends the name only when every bit of flag is set, and returns flags with those bits
         * cleared. This way each known bit is listed once and only unrecognised bits remain at the
         * end.
         */
        private static int consumeFlag(int flags, int flag,
                List<String> flagNames) {
            if ((flags & flag) == flag)
                flagNames.add(flagName(flag));
            return flags & ~flag;
        }

        /**
         * Matches exact values only, so a combination of flags or an unrecognised bit reaches the
         * default case; 0 is named None for the empty set.
         */
        private static String flagName(int flag) {
            String name;
            switch (flag) {
            case 0:
                name = "None";
                break;
            case SingleTap:
                name = "SingleTap";
                break;
            case DoubleTap:
                name = "DoubleTap";
                break;
            case SignificantMotion:
                name = "SignificantMotion";
                break;
            case TiltMotion:
                name = "TiltMotion";
                break;
            case PedometerStep:
                name = "PedometerStep";
                break;
            case GoToSleep:
                name = "GoToSleep";
                break;
            case SixDMotion:
                name = "SixDMotion";
                break;
            case FourDMotion:
                name = "FourDMotion";
                break;
            case GeneralMotion:
                name = "GeneralMotion";
                break;
            case FreeFall:
                name = "FreeFall";
                break;
            case WakeUpFromSleep:
                name = "WakeUpFromSleep";
                break;
            default:
                name = "UNKNOWN";
                break;
            }
            name += "(0x" + PbStringUtils.toHexString(flag, 2) + ")";
            return name;
        }
    }

    /**
     * Button values checked by onButtonPress; a value found in neither this set nor the release
     * set is logged and ignored.
     */
    private static final Set<Integer> buttonPressValues = new LinkedHashSet<Integer>();
    static {
        buttonPressValues.add(0xAC);
    }
    private static final Set<Integer> buttonReleaseValues = new LinkedHashSet<Integer>();
    static {
        buttonReleaseValues.add(0xAD);
    }

    /*
     * Device Temperature Service
     */
    private static final UUID temperatureServiceUuid = PbGattUuids.ENVIROMENTAL_SENSING_SERVICE.getUuid();
    /**
     * The same UUID pair is used both to match discoveries in isTemperatureCharacteristic and to
     * issue reads in the read runnable, so the two always target one characteristic.
     */
    private static final UUID temperatureCharacteristicUuid = PbGattUuids.TEMPERATURE_CHARACTERISTIC.getUuid();

    /*
     * Motion Event Service
     */
    private static final UUID motionEventServiceUuid = PbGattUuids.BRALARA_MOTION_EVENT_SERVICE.getUuid();
    /**
     * Used to match events, to enable notifications and to write event requests.
     */
    private static final UUID motionEventCharacteristicUuid = PbGattUuids.BRALARA_MOTION_EVENT_CHARACTERISTIC.getUuid();
    /**
     * Set in onMotionEventCharacteristicDiscovered, cleared by reset, and reported by
     * isMotionEventRequestSupported.
     */
    private boolean motionEventSupported;

    /**
     * Passed both to the OrientationTracking constructor and to each Restart, so every tracking
     * run uses the same range.
     */
    private final OrientationTrackingRange trackingRange = new OrientationTrackingRange(
            500, 500, 500, 2, 2, 2,
            4, 4, 4);
    /**
     * Latest raw motion sample. It is written on the GATT callback path and read on the executor
     * thread, and both accesses hold its monitor.
     */
    private final OrientationTrackingRaw trackingRaw = new OrientationTrackingRaw();
    /**
     * Passed to the tracker constructor and to Restart together with trackingRange and
     * trackingTimeStep.
     */
    private double trackingScale = 16;
    /**
     * Executor period: 1e6 / 8800 gives about 113.6 orientation updates per second.
     */
    private long motionPeriodMicros = 8800;
    /**
     * Computed once at field initialisation from the 8800 µs period: 8800 / 1e6 = 0.0088 seconds
     * between updates. Changing motionPeriodMicros later does not update this value or the tracker
     * built from it, so keep these fields declared in this order.
     */
    private double trackingTimeStep = motionPeriodMicros / 1e6;
    /**
     * Built with the initial range, scale and time step, and restarted with the same values each
     * time onMotionDataCharacteristicValue creates a new executor.
     */
    private final OrientationTracking orientationTracking = new OrientationTracking(
            trackingRange, trackingScale, trackingTimeStep);
    /**
     * Scratch objects that are overwritten on every updater tick; in this class they are used only
     * inside OrientationUpdater.run.
     */
    private final Orientation trackedOrientation = new Orientation();
    private final Quaternion orientationQuaternion = new Quaternion();
    /**
     * Null while tracking is stopped. The first motion data value creates it, and reset shuts it
     * down and sets it back to null.
     */
    private ScheduledExecutorService motionExecutor;
    /**
     * Each tick copies the latest raw sample into the tracker, computes the orientation, and
     * publishes a quaternion to featureMotion only when isOne() is true.
     */
    private class OrientationUpdater implements Runnable {
        @Override
        public final void run() {
            if (motionExecutor != null) {
                // Uses the same monitor as the write in onMotionDataCharacteristicValue, so setRaw
                // never reads trackingRaw while a new notification is being stored into it.
                synchronized (trackingRaw) {
                    orientationTracking.setRaw(trackingRaw);
                }
                orientationTracking.getOrientation(trackedOrientation);
                // When isOne() is false, this tick publishes nothing and featureMotion keeps its
                // previous orientation.
                if (trackedOrientation.isOne()) {
                    // The orientation is transformed in place, then scaled by 1.0 into the reused
                    // quaternion before being handed on.
                    Orientation.transform(trackedOrientation, trackedOrientation);
                    Orientation.scale(trackedOrientation, 1.0, orientationQuaternion);
                    featureMotion.setOrientation(orientationQuaternion);
                }
            }
        }
    }
    /**
     * One instance is reused for every executor schedule.
     */
    private OrientationUpdater orientationUpdater = new OrientationUpdater();

    /**
     * Each GeneralMotion notification re-arms this timeout. Example: notifications at 0 s and 3 s
     * clear the moved state at 8 s, unless another one arrives first.
     */
    private static final int MOTION_TIMEOUT_MILLISECONDS = 5000;
    /**
     * Takes a code from the handler's getNextMessageCode at construction, so handleMessage can
     * recognise the timeout by msg.what.
     */
    private static final class MessageCode {
        public final int messageCode;
        public MessageCode(final PbHandler handler) {
            messageCode = handler.getNextMessageCode();
        }
    }
    /**
     * Field initialisers run after the superclass constructor returns, so this depends on mHandler
     * already being assigned there.
     */
    private final MessageCode motionTimeoutCode = new MessageCode(mHandler);

    /**
     * Holds the moved flag, orientation, listeners and event request types; this class feeds it
     * from GATT data.
     */
    private final PbBleDeviceFeatures.FeatureMotion featureMotion;

    PbBleDeviceDragon(int modelNumber, GattHandler gattHandler, PbBleDevice.PbBleDeviceCallbacks callbacks,
            Looper looper) {
        super(logTag, modelNumber, gattHandler, callbacks, looper);
        featureMotion = new PbBleDeviceFeatures.FeatureMotion(mHandler, this, this,
                5500L);
    }

    /**
     * Builds a new FeatureMotion bound to this copy's handler and then copies the other object's
     * motion state. motionEventSupported, the executor and the tracking objects start fresh in the
     * copy.
     */
    PbBleDeviceDragon(PbBleDeviceDragon other) {
        super(other);
        this.featureMotion = new PbBleDeviceFeatures.FeatureMotion(mHandler, this, this,
                5500L);
        featureMotion.copy(other.featureMotion);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(super.toString());

        sb.append('{');
        sb.append("mFeatureMotion=");
        sb.append(featureMotion);

        sb.append('}');

        return sb.toString();
    }

    // //////////////////////////////////////////////////////////////////////////
    // CHILD HANDLER
    @Override
    protected boolean handleMessage(Message msg) {
        // The superclass gets the first chance at every message.
        boolean handled = super.handleMessage(msg);
        if (handled)
            return handled;

        // Only the motion timeout code is handled here, and reported as handled; messages the
        // superclass handled have already returned above.
        if (msg.what == motionTimeoutCode.messageCode) {
            PbLog.w(logTag, "#MOTION onMotionEventGeneralMotionTimeout()");
            featureMotion.setIsMoved(false);
            return true;
        }

        return false;
    }

    // //////////////////////////////////////////////////////////////////////////
    // CALLBACK LISTENER
    public void addListener(IPbBleDeviceDragonListener listener) {
        super.addListener(listener);

        addListener((PbBleDeviceFeatures.IFeatureMotionListener) listener);
    }

    /**
     * Mirrors addListener: the cast avoids calling this same overload again.
     */
    public void removeListener(IPbBleDeviceDragonListener listener) {
        super.removeListener(listener);

        removeListener((PbBleDeviceFeatures.IFeatureMotionListener) listener);
    }

    @Override
    public void addListener(PbBleDeviceFeatures.IFeatureMotionListener listener) {
        featureMotion.addListener(listener);
    }

    @Override
    public void removeListener(PbBleDeviceFeatures.IFeatureMotionListener listener) {
        featureMotion.removeListener(listener);
    }

    // //////////////////////////////////////////////////////////////////////////
    // BleDevice
    @Override
    public void reset(boolean hardReset) {
        super.reset(hardReset);

        motionEventSupported = false;
        featureMotion.reset();

        if (motionExecutor != null) {
            motionExecutor.shutdownNow();
            motionExecutor = null;
        }
    }

    @Override
    public boolean onCharacteristicDiscovered(BluetoothGattCharacteristic gattCharacteristic) {
        PbLog.v(logTag, mMacAddressStringPretty
                + " +onCharacteristicDiscovered(characteristic="
                + PbBluetoothUtils.getDescription(gattCharacteristic) + ")");
        try {
            BluetoothGattService gattService = gattCharacteristic.getService();

            if (mFeatureBatteryLevel.isBatteryLevelCharacteristic(gattService,
                    gattCharacteristic)) {
                mFeatureBatteryLevel
                        .onBatteryLevelCharacteristicDiscovered(gattService, gattCharacteristic);
                return true;
            } else if (mFeatureTemperatureCelsius.isTemperatureCharacteristic(gattService,
                    gattCharacteristic)) {
                mFeatureTemperatureCelsius.onTemperatureCharacteristicDiscovered(gattService,
                        gattCharacteristic);
                return true;
            }

            else if (PbGattUuids.DEVICE_INFORMATION_SERVICE.equals(gattService)
                    && (PbGattUuids.MANUFACTURER_NAME.equals(gattCharacteristic)
                    || PbGattUuids.SERIAL_NUMBER.equals(gattCharacteristic)
                    || PbGattUuids.HARDWARE_REVISION.equals(gattCharacteristic)
                    || PbGattUuids.FIRMWARE_REVISION.equals(gattCharacteristic)
                    || PbGattUuids.SOFTWARE_REVISION.equals(gattCharacteristic))) {
                // Device information characteristics are only read once on discovery; they are not
                // subscribed to.
                mGattHandler.characteristicRead(gattService.getUuid(),
                        gattCharacteristic.getUuid());
                return true;
            }
            else if (PbGattUuids.LINK_LOSS_SERVICE.equals(gattService)
                    && PbGattUuids.ALERT_LEVEL.equals(gattCharacteristic)) {
                // The link loss alert level characteristic is subscribed to with response; the log
                // text labels it as the button press notification.
                final String msg = "Setting notification for button press";
                PbLog.i(logTag, "onCharacteristicDiscovered: " + msg);
                if (mCallbacks.isDebugSpeakEnabled())
                    PbLog.s(null, msg);
                mGattHandler.characteristicSetNotification(gattService.getUuid(), gattCharacteristic.getUuid(),
                        GattHandler.CharacteristicNotificationDescriptorType.EnableWithResponse);
                return true;
            }

            else if (featureMotion.isMotionDataCharacteristic(gattService, gattCharacteristic)) {
                featureMotion.onMotionDataCharacteristicDiscovered(gattService, gattCharacteristic);
                return true;
            }

            else if (featureMotion.isMotionEventCharacteristic(gattService, gattCharacteristic)) {
                featureMotion.onMotionEventCharacteristicDiscovered(gattService, gattCharacteristic);
                return true;
            }
        } finally {
            PbLog.v(logTag, mMacAddressStringPretty
                    + " -onCharacteristicDiscovered(characteristic="
                    + PbBluetoothUtils.getDescription(gattCharacteristic) + ")");
        }
        return false;
    }

    @Override
    public boolean onCharacteristicValue(BluetoothGattCharacteristic gattCharacteristic) {
        BluetoothGattService gattService = gattCharacteristic.getService();

        if (featureMotion.isMotionDataCharacteristic(gattService, gattCharacteristic)) {
            featureMotion.onMotionDataCharacteristicValue(gattService, gattCharacteristic);
            return true;
        }

        else if (featureMotion.isMotionEventCharacteristic(gattService, gattCharacteristic)) {
            featureMotion.onMotionEventCharacteristicValue(gattService, gattCharacteristic);
            return true;
        }
        else if (super.onCharacteristicValue(gattCharacteristic))
            return true;
        return false;
    }

    @Override
    protected void onButtonPress(final int buttonValue) {
        PbLog.i(logTag, mMacAddressStringPretty + " onButtonPress(buttonValue=" + buttonValue + ")");

        boolean isPressed = false;
        String msg = null;
        if (buttonPressValues.contains(buttonValue)) {
            isPressed = true;
            msg = "Button Pressed";
        } else if (buttonReleaseValues.contains(buttonValue)) {
            isPressed = false;
            msg = "Button Release";
        } else {
            PbLog.w(logTag, mMacAddressStringPretty
                    + " onButtonPress: unhandled buttonValue=" + buttonValue);
            return;
        }

        if (mCallbacks.isDebugSpeakEnabled())
            PbLog.s(null, msg);
        update(new PbBleDeviceTriggers.TriggerShortClick(isPressed));
        if (isPressed)
            delayedButtonReleaseStart();
    }

    // //////////////////////////////////////////////////////////////////////////
    // BATTERY LEVEL FEATURE OVERRIDES

    @Override
    public int[] getBatteryLevelsLowToHigh() {
        return BATTERY_LEVELS_LOW_TO_HIGH;
    }

    @Override
    public void onBatteryLevelCharacteristicDiscovered(BluetoothGattService gattService,
            BluetoothGattCharacteristic gattCharacteristic) {
        super.onBatteryLevelCharacteristicDiscovered(gattService, gattCharacteristic);
        final String msg = "Setting notification for battery level";
        PbLog.i(logTag, "onCharacteristicDiscovered: " + msg);
        if (mCallbacks.isDebugSpeakEnabled())
            PbLog.s(null, msg);
        mGattHandler.characteristicSetNotification(gattService.getUuid(), gattCharacteristic.getUuid(),
                GattHandler.CharacteristicNotificationDescriptorType.EnableWithResponse);
    }

    @Override
    public void onBatteryLevelCharacteristicValue(BluetoothGattService gattService,
            BluetoothGattCharacteristic gattCharacteristic) {
        // Reads the first byte as unsigned, giving 0 to 255, and passes it on unchanged.
        int batteryLevel = gattCharacteristic.getIntValue(
                BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        onBatteryLevel(batteryLevel);
    }

    // //////////////////////////////////////////////////////////////////////////
    // TEMPERATURE FEATURE OVERRIDES

    @Override
    protected Runnable initTemperatureReadOperation() {
        // The read is skipped until services have been discovered, so a run scheduled before
        // discovery does nothing.
        return new Runnable() {
            @Override
            public final void run() {
                PbLog.v(logTag, "+mRunnableReadTemperature.run()");
                if (getAreServicesDiscovered()) {
                    mGattHandler.characteristicRead(
                            temperatureServiceUuid,
                            temperatureCharacteristicUuid);
                }
                PbLog.v(logTag, "-mRunnableReadTemperature.run()");
            }
        };
    }

    @Override
    public boolean isTemperatureCharacteristic(BluetoothGattService gattService,
            BluetoothGattCharacteristic gattCharacteristic) {
        // Matches on the service UUID and the characteristic UUID together.
        return temperatureServiceUuid.equals(gattService.getUuid())
                && temperatureCharacteristicUuid.equals(gattCharacteristic.getUuid());
    }

    @Override
    public void onTemperatureCharacteristicDiscovered(BluetoothGattService gattService,
            BluetoothGattCharacteristic gattCharacteristic) {
        // Discovery triggers one temperature request straight away.
        requestTemperature();
    }

    @Override
    public void onTemperatureCharacteristicValue(BluetoothGattService gattService,
            BluetoothGattCharacteristic gattCharacteristic) {
        // Android reads this little-endian and signed: bytes 0x19 0x00 give 25, and 0xFF 0xFF
        // gives -1.
        int temperatureCelsius = gattCharacteristic.getIntValue(
                BluetoothGattCharacteristic.FORMAT_SINT16, 0);

        onTemperatureLevel(temperatureCelsius);
    }

    // //////////////////////////////////////////////////////////////////////////
    // MOTION FEATURE

    @Override
    public boolean getIsMoved() {
        return featureMotion.getIsMoved();
    }

    @Override
    public Quaternion getOrientation() {
        return featureMotion.getOrientation();
    }

    @Override
    public boolean isMotionDataCharacteristic(BluetoothGattService gattService,
            BluetoothGattCharacteristic gattCharacteristic) {
        // Compares through PbGattUuids equals on the service and characteristic objects, unlike
        // the motion event check, which compares raw UUIDs.
        return PbGattUuids.BRALARA_MOTION_DATA_SERVICE.equals(gattService)
                && PbGattUuids.BRALARA_MOTION_DATA_CHARACTERISTIC.equals(gattCharacteristic);
    }

    @Override
    public void onMotionDataCharacteristicDiscovered(BluetoothGattService gattService,
            BluetoothGattCharacteristic gattCharacteristic) {
        final String msg = "Setting notification for motion data";
        PbLog.i(logTag, "onMotionDataCharacteristicDiscovered: #MOTION DATA " + msg);
        if (mCallbacks.isDebugSpeakEnabled())
            PbLog.s(null, msg);
        // Motion data is subscribed to without response, unlike battery, button and motion events.
        mGattHandler.characteristicSetNotification(gattService.getUuid(), gattCharacteristic.getUuid(),
                GattHandler.CharacteristicNotificationDescriptorType.EnableWithoutResponse);
    }

    @Override
    public void onMotionDataCharacteristicValue(BluetoothGattService gattService,
            BluetoothGattCharacteristic gattCharacteristic) {
        final byte[] gattCharacteristicValue = gattCharacteristic.getValue();
        synchronized (trackingRaw) {
            trackingRaw.setByteArray(gattCharacteristicValue);
        }
        if (motionExecutor != null) // Already enabled
            return;
        // The restart comes before the executor starts, so the first tick works on a freshly
        // restarted tracker.
        orientationTracking.Restart(trackingRange, trackingScale, trackingTimeStep);
        motionExecutor = Executors.newScheduledThreadPool(1);
        motionExecutor.scheduleAtFixedRate(orientationUpdater, 0, motionPeriodMicros,
                TimeUnit.MICROSECONDS);
    }

    @Override
    public boolean isMotionEventCharacteristic(BluetoothGattService gattService,
            BluetoothGattCharacteristic gattCharacteristic) {
        return motionEventServiceUuid.equals(gattService.getUuid())
                && motionEventCharacteristicUuid.equals(gattCharacteristic.getUuid());
    }

    @Override
    public void onMotionEventCharacteristicDiscovered(BluetoothGattService gattService,
            BluetoothGattCharacteristic gattCharacteristic) {
        PbLog.i(logTag, "onMotionEventCharacteristicDiscovered: #MOTION EVENT");
        // Every request type held by featureMotion is enabled as soon as the event characteristic
        // appears.
        motionEventSupported = true;
        for (Byte requestType : featureMotion.getMotionEventRequestTypes()) {
            requestMotionEvent(requestType, true);
        }
    }

    @Override
    public boolean requestMotionEvent(byte requestType, boolean enabled) {
        final String msg = "Setting notification for motion event " + requestType + " "
                + (enabled ? "enabled" : "disabled");
        PbLog.i(logTag, "onMotionEventCharacteristicDiscovered: #MOTION EVENT " + msg);
        if (mCallbacks.isDebugSpeakEnabled())
            PbLog.s(null, msg);
        mGattHandler.characteristicSetNotification(motionEventServiceUuid, motionEventCharacteristicUuid,
                GattHandler.CharacteristicNotificationDescriptorType.EnableWithResponse);
        byte[] requestValue = new byte[] {
                requestType,
                PbBoolean.toByte(enabled)
        };
        mGattHandler.characteristicWrite(motionEventServiceUuid, motionEventCharacteristicUuid,
                requestValue, GattHandler.CharacteristicWriteType.DefaultWithResponse);
        return true;

    }
    
    @Override
    public void onMotionEventCharacteristicValue(BluetoothGattService gattService,
            BluetoothGattCharacteristic gattCharacteristic) {
        // Read little-endian from offset 0, so bytes 0x00 0x01 give 0x100, which is the
        // GeneralMotion bit.
        final int motionFlags = gattCharacteristic.getIntValue(
                BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        PbLog.i(logTag, "#MOTION onMotionEventCharacteristicValue: motionFlags="
                + MotionEventNotificationType.flagsToString(motionFlags));
        // Only GeneralMotion changes state; other bits are just logged. The pending timeout is
        // removed before a new one is posted, so at most one is queued at a time.
        if ((motionFlags & MotionEventNotificationType.GeneralMotion) != 0) {
            final int messageCode = motionTimeoutCode.messageCode;
            mHandler.removeMessages(messageCode);
            mHandler.sendEmptyMessageDelayed(messageCode, MOTION_TIMEOUT_MILLISECONDS);
            featureMotion.setIsMoved(true);
        }
    }

    @Override
    public boolean isMotionEventRequestSupported() {
        // True only after the event characteristic has been discovered since the last reset.
        return motionEventSupported;
    }

    @Override
    public int getBatteryLevelMilliVoltsMax() {
        return BATTERY_LEVEL_MILLIVOLTS_MAX;
    }

    @Override
    public int getBatteryLevelMilliVoltsMin() {
        return BATTERY_LEVEL_MILLIVOLTS_MIN;
    }

}
