/*
 * Checks both forms of TriggerTypes.toString. The debug form gives the name with its code, or
 * UNKNOWN with the code. The Context form gives the user text from resources, and for an unknown
 * code a fallback text that names the code.
 */
package com.bralara.actions;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TriggerTypesTest {
    @Test
    public void namesForDebugAndForTheUser() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("ShortClick(1)", TriggerTypes.toString(TriggerTypes.ShortClick));
        assertEquals("UNKNOWN(42)", TriggerTypes.toString(42));
        assertEquals("Find my phone", TriggerTypes.toString(context, TriggerTypes.FindMyPhone));
        assertEquals("Unknown trigger 42", TriggerTypes.toString(context, 42));
    }
}
