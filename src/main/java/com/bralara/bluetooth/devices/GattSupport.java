package com.bralara.bluetooth.devices;

import android.support.annotation.NonNull;

import com.bralara.bluetooth.gatt.GattHandler;
import com.bralara.common.logging.PbLog;

/**
 * A one-off GATT session: passed to {@link GattHandler#connect(Runnable)}, it runs
 * {@link #onGattConnected()} once the services are discovered. Writes made with
 * {@link #pbWriteCharacteristic(PbGattRequest)} end the connection when they complete.
 */
public class GattSupport implements Runnable {
    private static final String TAG = PbLog.TAG(GattSupport.class);

    @NonNull protected final GattHandler gattHandler;

    public GattSupport(@NonNull GattHandler gattHandler) {
        this.gattHandler = gattHandler;
    }

    @Override
    public final void run() {
        onGattConnected();
    }

    /**
     * Called once connected with the services discovered. Subclasses call super and then make
     * their requests.
     */
    public void onGattConnected() {
        PbLog.d(TAG, "onGattConnected()");
    }

    /**
     * Writes the request's data (with response), then disconnects; disconnects at once if the
     * write is not accepted.
     *
     * @return whether the write was accepted
     */
    protected boolean pbWriteCharacteristic(@NonNull PbGattRequest request) {
        Runnable disconnect = new Runnable() {
            @Override
            public void run() {
                gattHandler.disconnect();
            }
        };
        boolean accepted = gattHandler.characteristicWrite(request.getService().getUuid(), request.getCharacteristic().getUuid(),
                request.getData(), GattHandler.CharacteristicWriteType.DefaultWithResponse, disconnect);
        if (!accepted) {
            PbLog.w(TAG, "pbWriteCharacteristic: write of " + request.getCharacteristic() + " not accepted; disconnecting");
            disconnect.run();
        }
        return accepted;
    }
}
