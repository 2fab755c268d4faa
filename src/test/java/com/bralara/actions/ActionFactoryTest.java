/*
 * Checks how ActionFactory keeps one action choice per device and trigger. With nothing stored,
 * ShortClick defaults to the enabled alarm and LongClick has no default. A chosen action and its
 * configuration persist, so a second factory reads them back. Replacing a choice keeps the old
 * action stored, disabled and with its settings, and an explicit null choice suppresses the
 * default. Every step uses one device id and the Robolectric application's storage.
 */
package com.bralara.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.bralara.actions.call.MakeCallAction;
import com.bralara.actions.sound.SoundAlarmAction;
import com.bralara.actions.url.UrlAction;
import com.bralara.common.os.PbPlatformManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionFactoryTest {
    private static final long DEVICE = 0x0E0E11223344L;

    @Test
    public void storedChoiceDefaultAndClearedChoice() {
        Context context = RuntimeEnvironment.getApplication();
        PbPlatformManager platformManager = RecordingCallbacks.platformManager(context);
        ActionFactory factory = new ActionFactory(platformManager);

        // Nothing stored: ShortClick falls back to the alarm, enabled; LongClick has no default.
        Action shortClick = factory.getDeviceTriggerAction(DEVICE, TriggerTypes.ShortClick);
        assertEquals(SoundAlarmAction.ID, shortClick.getId());
        assertTrue(shortClick.isEnabled());
        assertNull(factory.getDeviceTriggerAction(DEVICE, TriggerTypes.LongClick));

        // A chosen action and its settings are stored and read back by a new factory.
        Action url = new UrlAction(platformManager);
        Bundle configuration = new Bundle();
        configuration.putString("RequestUrl", "example.com/hook");
        url.loadConfiguration(configuration);
        assertTrue(factory.setAction(DEVICE, TriggerTypes.LongClick, url, true));
        // A fresh ActionFactory reads the choice, which shows that setAction persisted it rather
        // than holding it only in the first factory.
        Action stored = new ActionFactory(platformManager).getDeviceTriggerAction(DEVICE, TriggerTypes.LongClick);
        assertEquals(UrlAction.ID, stored.getId());
        assertTrue(stored.isEnabled());
        // Configurations are read per device, trigger and action id, so the UrlAction settings
        // stay reachable by their id.
        assertEquals("example.com/hook", factory.getActionConfiguration(DEVICE, TriggerTypes.LongClick, UrlAction.ID).getString("RequestUrl"));

        // Choosing another action stores the previous one disabled, settings kept.
        Action call = new MakeCallAction(platformManager);
        call.loadConfiguration(new Bundle());
        factory.setAction(DEVICE, TriggerTypes.LongClick, call, true);
        // The previous choice is still found under UrlAction.ID after MakeCallAction replaced it
        // on the same trigger.
        Bundle previous = factory.getActionConfiguration(DEVICE, TriggerTypes.LongClick, UrlAction.ID);
        assertFalse(previous.getBoolean(ActionFactory.KEY_ENABLED));
        assertEquals("example.com/hook", previous.getString("RequestUrl"));
        // Only LongClick holds the call action, and that one trigger is enough for the any-trigger
        // check to report it.
        assertTrue(factory.isDeviceAnyTriggerActionIdSetTo(DEVICE, MakeCallAction.ID));

        // A cleared choice stays cleared: no default comes back.
        factory.setAction(DEVICE, TriggerTypes.ShortClick, null, false);
        // Unlike the first read, where nothing was stored, the stored null choice now gives null
        // instead of the alarm default.
        assertNull(factory.getDeviceTriggerAction(DEVICE, TriggerTypes.ShortClick));
    }
}
