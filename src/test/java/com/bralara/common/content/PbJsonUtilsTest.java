/*
 * Checks that a Bundle holding a string, a null string, an int and a boolean survives conversion
 * to JSON text and back with its types, and that missing or unparseable JSON gives empty objects
 * instead of exceptions. optJSONObject on an absent key returns an empty object that is not stored
 * in the parent.
 */
package com.bralara.common.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PbJsonUtilsTest {

    @Test
    public void bundleSurvivesJsonTextRoundTripWithTypes() {
        Bundle bundle = new Bundle();
        bundle.putString("url", "http://example.com/");
        // A null string must come back as a present key with a null value.
        bundle.putString("eta", null);
        bundle.putInt("percent", 75);
        bundle.putBoolean("on", true);

        String text = PbJsonUtils.toString(PbJsonUtils.bundleToJsonObject(bundle));
        Bundle back = PbJsonUtils.jsonObjectToBundle(PbJsonUtils.newJsonObject(text));

        assertEquals("http://example.com/", back.getString("url"));
        assertTrue(back.containsKey("eta"));
        assertNull(back.getString("eta"));
        // The default -1 would show if the int came back under another type or not at all.
        assertEquals(75, back.getInt("percent", -1));
        assertTrue(back.getBoolean("on", false));
        // Four keys: none added and none lost, the null one included.
        assertEquals(4, back.size());
    }

    @Test
    public void missingOrBadJsonGivesEmptyObjectsNotStoredInTheParent() throws Exception {
        assertEquals(0, PbJsonUtils.newJsonObject(null).length());
        // Unparseable text gives an empty object, not an exception.
        assertEquals(0, PbJsonUtils.newJsonObject("not json").length());
        assertNull(PbJsonUtils.toString(null));

        JSONObject device = new JSONObject("{\"TRIGGER_1\":{\"ACTION\":\"a\"}}");
        assertEquals("a", PbJsonUtils.optJSONObject(device, "TRIGGER_1").getString("ACTION"));
        JSONObject absent = PbJsonUtils.optJSONObject(device, "TRIGGER_2");
        // Writing to the returned object leaves the parent without the key.
        absent.put("ACTION", "b");
        assertFalse(device.has("TRIGGER_2"));
    }
}
