/*
 * Ends the short alert connection. An instance is passed as the callback of the alert write in
 * AlertLevelConnectAction.run(), and when run it disconnects the GATT handler of that action's
 * buzzer.
 */
package com.bralara.bluetooth.devices;

import com.bralara.common.logging.PbLog;

/* package */final class AlertLevelDisconnectAction implements Runnable
{
    /**
     * Kept only to reach the buzzer, and through it mGattHandler, when the callback fires.
     */
    private AlertLevelConnectAction connectAction;

    AlertLevelDisconnectAction( AlertLevelConnectAction connectAction )
    {
        this.connectAction = connectAction;
    }

    @Override
    public final void run()
    {
        PbLog.v( PbBleDeviceBuzzer2.LOG_TAG, this.connectAction.buzzer.mMacAddressStringPretty + " " + this.connectAction.buzzer.mHashtag + " requestAlertLevel: +runAfterSuccess.run()" );
        this.connectAction.buzzer.mGattHandler.disconnect();
        PbLog.v( PbBleDeviceBuzzer2.LOG_TAG, this.connectAction.buzzer.mMacAddressStringPretty + " " + this.connectAction.buzzer.mHashtag + " requestAlertLevel: -runAfterSuccess.run()" );
    }
}
