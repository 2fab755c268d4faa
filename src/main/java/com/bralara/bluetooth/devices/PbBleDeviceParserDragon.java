package com.bralara.bluetooth.devices;

import com.bralara.common.logging.PbLog;

/**
 * Accepts the advertisements of a Dragon, which shares the Honey's MAC address prefix and differs
 * by its name.
 */
public class PbBleDeviceParserDragon extends PbBleDeviceParserHoney
{
    private static final String logTag = PbLog.TAG(PbBleDeviceParserDragon.class);

    static final String DEVICE_NAME = "dragon";

    public PbBleDeviceParserDragon()
    {
        super(logTag, DEVICE_NAME, PbBleDeviceModelNumbers.DRAGON);
    }
}
