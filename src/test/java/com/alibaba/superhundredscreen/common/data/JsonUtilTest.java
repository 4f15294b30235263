/*
 * Tests the JsonUtil readers on parsed fastjson objects: present values of each type come back as
 * stored, while missing keys, wrong types, a null object and unparsable text give the fallback.
 */
package com.alibaba.superhundredscreen.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonUtilTest {

    @Test
    public void readsPresentValues() {
        JSONObject jobj = JsonUtil.parseJsonObject(
                "{\"n\":5,\"t\":1700000000000,\"b\":true,\"s\":\"x\",\"o\":{\"k\":1},\"a\":[{\"u\":\"v\"}]}");
        assertEquals(5, JsonUtil.getInt(jobj, "n"));
        // 1700000000000 is beyond the int range, so this checks getLong keeps the full value.
        assertEquals(1700000000000L, JsonUtil.getLong(jobj, "t"));
        assertTrue(JsonUtil.getBoolean(jobj, "b"));
        assertEquals("x", JsonUtil.getString(jobj, "s"));
        assertEquals(1, JsonUtil.getInt(JsonUtil.getJSONObject(jobj, "o"), "k"));
        assertEquals("v", JsonUtil.getString(JsonUtil.getJSONArray(jobj, "a").getJSONObject(0), "u"));
    }

    @Test
    public void missingKeysAndBadInputFallBack() {
        JSONObject jobj = JsonUtil.parseJsonObject("{\"s\":\"text\"}");
        assertEquals(-1, JsonUtil.getInt(jobj, "none"));
        assertEquals(9, JsonUtil.getInt(jobj, "none", 9));
        // s holds text, so a long read of it gives the default -1 rather than throwing.
        assertEquals(-1, JsonUtil.getLong(jobj, "s"));
        assertEquals(4L, JsonUtil.getLong(jobj, "none", 4L));
        assertFalse(JsonUtil.getBoolean(jobj, "none"));
        assertTrue(JsonUtil.getBoolean(jobj, "none", true));
        assertNull(JsonUtil.getString(jobj, "none"));
        assertNull(JsonUtil.getString(null, "s"));
        assertNull(JsonUtil.getJSONObject(jobj, "none"));
        assertNull(JsonUtil.getJSONArray(jobj, "none"));
        assertNull(JsonUtil.parseJsonObject("not json"));
        // The text of an object is not an array, so parseJsonArray returns null.
        assertNull(JsonUtil.parseJsonArray("{\"a\":1}"));
    }
}
