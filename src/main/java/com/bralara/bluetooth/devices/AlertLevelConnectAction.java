/*
 * Writes the alert payload chosen by PbBleDeviceBuzzer2.requestAlertLevel() once the connection
 * that method opened is up. The disconnect is left to an AlertLevelDisconnectAction, which is
 * handed to the write as its callback.
 */
package com.bralara.bluetooth.devices;

import com.bralara.bluetooth.gatt.GattHandler;
import com.bralara.common.bluetooth.PbGattUuids;
import com.bralara.common.logging.PbLog;

/* package */final class AlertLevelConnectAction implements Runnable
{
    final PbBleDeviceBuzzer2 buzzer;
    private byte[] alertData;

    AlertLevelConnectAction( PbBleDeviceBuzzer2 buzzer, byte[] alertData )
    {
        this.buzzer = buzzer;
        this.alertData = alertData;
    }

    @Override
    public final void run()
    {
        PbLog.v( PbBleDeviceBuzzer2.LOG_TAG, this.buzzer.mMacAddressStringPretty + " " + this.buzzer.mHashtag + " requestAlertLevel: +runAfterConnect.run()" );
        // The write goes under getServiceUuid() with a response requested. If the handler refuses
        // to start it, the callback that would close the link never runs, so this branch
        // disconnects at once.
        if( !this.buzzer.mGattHandler.characteristicWrite( this.buzzer.getServiceUuid().getUuid(), PbGattUuids.BRALARA_FINDER_CHARACTERISTIC1.getUuid(), this.alertData, GattHandler.CharacteristicWriteType.DefaultWithResponse, new AlertLevelDisconnectAction( this ) ) )
        {
            this.buzzer.mGattHandler.disconnect();
        }
        PbLog.v( PbBleDeviceBuzzer2.LOG_TAG, this.buzzer.mMacAddressStringPretty + " " + this.buzzer.mHashtag + " requestAlertLevel: -runAfterConnect.run()" );
    }
}
