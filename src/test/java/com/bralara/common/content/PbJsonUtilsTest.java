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
    public void bundleSurvivesJsonTextRoundTripWithTypesAndNesting() {
        Bundle nested = new Bundle();
        nested.putBoolean("on", true);
        Bundle bundle = new Bundle();
        bundle.putString("url", "http://example.com/");
        bundle.putString("eta", null);
        bundle.putInt("percent", 75);
        bundle.putLong("id", 0x1234567890L);
        bundle.putDouble("fraction", 0.5);
        bundle.putBundle("nested", nested);

        String text = PbJsonUtils.toString(PbJsonUtils.bundleToJsonObject(bundle));
        Bundle back = PbJsonUtils.jsonObjectToBundle(PbJsonUtils.newJsonObject(text));

        assertEquals("http://example.com/", back.getString("url"));
        assertTrue(back.containsKey("eta"));
        assertNull(back.getString("eta"));
        assertEquals(75, back.getInt("percent", -1));
        assertEquals(0x1234567890L, back.getLong("id", -1));
        assertEquals(0.5, back.getDouble("fraction", -1), 0);
        assertTrue(back.getBundle("nested").getBoolean("on", false));
        assertEquals(6, back.size());
    }

    @Test
    public void missingOrBadJsonGivesEmptyObjectsNotStoredInTheParent() throws Exception {
        assertEquals(0, PbJsonUtils.newJsonObject(null).length());
        assertEquals(0, PbJsonUtils.newJsonObject("not json").length());
        assertNull(PbJsonUtils.toString(null));

        JSONObject device = new JSONObject("{\"TRIGGER_1\":{\"ACTION\":\"a\"}}");
        assertEquals("a", PbJsonUtils.optJSONObject(device, "TRIGGER_1").getString("ACTION"));
        JSONObject absent = PbJsonUtils.optJSONObject(device, "TRIGGER_2");
        absent.put("ACTION", "b");
        assertFalse(device.has("TRIGGER_2"));
    }
}
