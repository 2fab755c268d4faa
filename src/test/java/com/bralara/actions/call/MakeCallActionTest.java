/*
 * Checks that a MakeCallAction configured with a PhoneNumber and triggered with CALL_PHONE granted
 * reports a calling message and starts an ACTION_CALL intent with a tel: URI through the
 * callbacks.
 */
package com.bralara.actions.call;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.bralara.actions.RecordingCallbacks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MakeCallActionTest {
    @Test
    public void triggerCallsTheNumber() {
        Application context = RuntimeEnvironment.getApplication();
        MakeCallAction action = new MakeCallAction(RecordingCallbacks.platformManager(context));
        Bundle configuration = new Bundle();
        configuration.putString("PhoneNumber", "5551234");
        action.loadConfiguration(configuration);
        // The Activity is passed as null; the test only reads what the callbacks record in
        // started.
        RecordingCallbacks callbacks = new RecordingCallbacks(context, null);

        // The permission is granted only just before trigger, after the action and callbacks are
        // set up.
        shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE);
        assertEquals("Calling 5551234", action.trigger(callbacks, null).getMessage());
        Intent intent = callbacks.started.get(0);
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals("tel:5551234", intent.getDataString());
    }
}
