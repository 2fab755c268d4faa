package com.bralara.actions.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;

import com.bralara.actions.RecordingCallbacks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SendTextActionTest {
    @Test
    public void bodyWithLocationLinkAndEtaIsTextedOrHandedToTheMessagingApp() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.SEND_SMS);
        SendTextAction action = new SendTextAction(RecordingCallbacks.platformManager(context));
        Bundle configuration = new Bundle();
        configuration.putString("TextMobilePhoneNumbers", "5551234");
        configuration.putString("TextMessage", "On my way");
        action.loadConfiguration(configuration);

        Bundle extras = new Bundle();
        extras.putString("Action.EXTRA_LATITUDE_LONGITUDE", "51.5,-0.12");
        extras.putLong(SendTextAction.EXTRA_ETA_REQUEST_TIME_MILLIS, 1_700_000_000_000L);
        extras.putInt(SendTextAction.EXTRA_ETA_DURATION_SECONDS, 2700);
        extras.putInt(SendTextAction.EXTRA_ETA_DISTANCE_METERS, 16093);
        RecordingCallbacks callbacks = new RecordingCallbacks(context, null);

        assertTrue(action.trigger(callbacks, extras).isSuccess());
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5551234", sms.getDestinationAddress());
        String body = sms.getText();
        assertTrue(body, body.matches("http://maps\\.apple\\.com/\\?q=51\\.5%2C-0\\.12 10\\.0 miles away will arrive @ .+ in 45 mins On my way"));

        configuration.putBoolean("TextDirect", false);
        action.loadConfiguration(configuration);
        assertEquals("Text sent to 5551234", action.trigger(callbacks, extras).getMessage());
        Intent intent = callbacks.started.get(0);
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("smsto:5551234", intent.getDataString());
        assertEquals(body, intent.getStringExtra("sms_body"));
    }
}
