package com.bralara.bluetooth.devices;

import android.os.Looper;
import android.support.annotation.NonNull;

import com.bralara.bluetooth.gatt.GattHandler;
import com.bralara.common.logging.PbLog;

/**
 * A Buzzer1 ("snck") device. It beeps, flashes and reports its state as the Buzzer2 does, through
 * the same service and alert payloads; it differs by its model number and MAC address prefix.
 */
public class PbBleDeviceBuzzer1 extends PbBleDeviceBuzzer2
{
    static final String logTag = PbLog.TAG(PbBleDeviceBuzzer1.class);

    public interface IPbBleDeviceBuzzer1Listener extends IPbBleDeviceBuzzer2Listener
    {
    }

    PbBleDeviceBuzzer1(int modelNumber, @NonNull GattHandler gattHandler, @NonNull PbBleDeviceCallbacks callbacks, Looper looper)
    {
        super(logTag, "#BUZZER1", modelNumber, gattHandler, callbacks, looper);
    }

    /** Deep-copy constructor, as the Buzzer2's. */
    PbBleDeviceBuzzer1(@NonNull PbBleDeviceBuzzer1 src)
    {
        super(src);
    }
}
