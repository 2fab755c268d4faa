/*
 * Passes Bluetooth adapter on/off changes to the attached callbacks. attach and detach change one
 * callback set under a lock on that set; the first attach registers the broadcast receiver on the
 * application context, and the detach that empties the set unregisters it, so the receiver is
 * registered just while at least one callback is attached. The receiver skips in-between states
 * and calls each callback from a copy of the set taken under the lock.
 */
package com.bralara.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.bralara.common.logging.PbLog;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tells the attached callbacks when the Bluetooth adapter turns on or off, from the system's
 * BluetoothAdapter.ACTION_STATE_CHANGED broadcasts. The receiver is registered while any callbacks
 * are attached; they are called on the main thread.
 */
public class PbBluetoothAdapterStateListener {
    private static final String TAG = PbLog.TAG(PbBluetoothAdapterStateListener.class);

    public interface PbBluetoothAdapterStateCallbacks {
        void onBluetoothAdapterEnabled();

        void onBluetoothAdapterDisabled();
    }

    @NonNull private final Context context;
    /**
     * A LinkedHashSet calls callbacks in attach order and ignores a second attach of the same
     * object, so no callback is called twice per change.
     */
    private final Set<PbBluetoothAdapterStateCallbacks> callbacks = new LinkedHashSet<PbBluetoothAdapterStateCallbacks>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            PbLog.d(TAG, "onReceive: state == " + state);
            // Only the settled ON and OFF states reach callbacks; TURNING_ON, TURNING_OFF and a
            // missing extra (read as ERROR) are dropped here.
            if (state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_OFF) {
                return;
            }
            PbBluetoothAdapterStateCallbacks[] current;
            synchronized (callbacks) {
                // Iterating a copy lets a callback attach or detach from inside its own call
                // without changing the set while it is being walked.
                current = callbacks.toArray(new PbBluetoothAdapterStateCallbacks[0]);
            }
            for (PbBluetoothAdapterStateCallbacks c : current) {
                if (state == BluetoothAdapter.STATE_ON) {
                    c.onBluetoothAdapterEnabled();
                } else {
                    c.onBluetoothAdapterDisabled();
                }
            }
        }
    };

    public PbBluetoothAdapterStateListener(@NonNull Context context) {
        // Registering on the application context keeps the receiver from holding on to whatever
        // shorter-lived context was passed in.
        this.context = context.getApplicationContext();
    }

    public void attach(@NonNull PbBluetoothAdapterStateCallbacks callbacks) {
        synchronized (this.callbacks) {
            // add returns false for a callback already present, so only the step from zero to one
            // callback registers the receiver and a duplicate attach never registers it twice.
            if (this.callbacks.add(callbacks) && this.callbacks.size() == 1) {
                context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            }
        }
    }

    public void detach(@NonNull PbBluetoothAdapterStateCallbacks callbacks) {
        synchronized (this.callbacks) {
            // Unregisters only when a removal really happened and left the set empty, so detaching
            // a callback that was never attached does not unregister a receiver that is not
            // registered.
            if (this.callbacks.remove(callbacks) && this.callbacks.isEmpty()) {
                context.unregisterReceiver(receiver);
            }
        }
    }
}
