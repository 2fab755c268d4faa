package com.bralara.bluetooth.devices;

import com.bralara.common.logging.PbLog;

/**
 * Turns Buzzer1 ("snck") advertisements into triggers: company code 0x0F0E with the same payload
 * as the Buzzer2's, and no service UUID. Anything that does not match returns null.
 */
public class PbBleDeviceParserBuzzer1 extends PbBleDeviceParserBuzzer2
{
    private static final String logTag = PbLog.TAG(PbBleDeviceParserBuzzer1.class);

    static final String DEVICE_NAME = "snck";

    public PbBleDeviceParserBuzzer1()
    {
        super(logTag,
              new PbBleDeviceParser.Configuration()
                  .setMacAddressPrefix(BralaraMacAddressPrefix.BRALARA_BUZZER1)
                  .setDeviceName(DEVICE_NAME),
              0x0F0E);
    }

    @Override
    public int getModelNumber()
    {
        return PbBleDeviceModelNumbers.BUZZER1;
    }
}
