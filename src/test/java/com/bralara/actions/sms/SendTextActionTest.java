/*
 * Checks the text-message action twice with the same configuration and extras. First it sends the
 * body through the platform SMS manager to each configured number. Then, with TextDirect switched
 * off, it hands the same body to a messaging app through an SMSTO intent. The body is built from a
 * map link for the location, the distance and arrival estimate, and then the configured message.
 */
package com.bralara.actions.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.bralara.actions.RecordingCallbacks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SendTextActionTest {
    @Test
    public void bodyWithLocationLinkAndEtaIsTextedOrHandedToTheMessagingApp() {
        Application context = RuntimeEnvironment.getApplication();
        // Sending directly needs SEND_SMS. The first trigger, whose configuration has no
        // TextDirect key, takes that path.
        shadowOf(context).grantPermissions(Manifest.permission.SEND_SMS);
        SendTextAction action = new SendTextAction(RecordingCallbacks.platformManager(context));
        Bundle configuration = new Bundle();
        // Two numbers, and a message long enough to need a second part.
        configuration.putString("TextMobilePhoneNumbers", "5550000, 5551234");
        // "On my way" plus sixty " ." is 129 characters. With the link and estimate in front of
        // it, the body needs more than one part.
        configuration.putString("TextMessage", "On my way" + " .".repeat(60));
        action.loadConfiguration(configuration);

        Bundle extras = new Bundle();
        extras.putString("Action.EXTRA_LATITUDE_LONGITUDE", "51.5,-0.12");
        extras.putLong(SendTextAction.EXTRA_ETA_REQUEST_TIME_MILLIS, 1_700_000_000_000L);
        extras.putInt(SendTextAction.EXTRA_ETA_DURATION_SECONDS, 2700);
        extras.putInt(SendTextAction.EXTRA_ETA_DISTANCE_METERS, 16093);
        RecordingCallbacks callbacks = new RecordingCallbacks(context, null);

        // The platform's SMS service, which divides a long body; each number gets it in parts.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public int getPreferredSmsSubscription() {
                return 1;
            }

            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        assertTrue(action.trigger(callbacks, extras).isSuccess());
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        // The numbers are split at the comma and each one gets its own send, so the last one
        // recorded is the second number, 5551234.
        assertEquals("5551234", sms.getDestinationAddress());
        assertTrue(sms.getParts().size() > 1);
        String body = String.join("", sms.getParts());
        // 2700 s gives 45 mins and 16093 m gives 10.0 miles. The arrival time after "@" is left
        // open, and the location's comma is percent-encoded in the link.
        assertTrue(body, body.matches("http://maps\\.apple\\.com/\\?q=51\\.5%2C-0\\.12 10\\.0 miles away will arrive @ .+ in 45 mins On my way( \\.){60}"));

        configuration.putBoolean("TextDirect", false);
        action.loadConfiguration(configuration);
        assertEquals("Text sent to 5550000, 5551234", action.trigger(callbacks, extras).getMessage());
        // The first trigger started no activity, so the first started intent comes from this
        // trigger.
        Intent intent = callbacks.started.get(0);
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        // The whole number list, comma and space included, is one percent-encoded recipient in the
        // smsto address.
        assertEquals("smsto:5550000%2C%205551234", intent.getDataString());
        assertEquals(body, intent.getStringExtra("sms_body"));
    }
}
