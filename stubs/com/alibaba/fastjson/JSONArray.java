/*
 * Replacement for fastjson's JSONArray (outside code): only the members that the app calls,
 * with parsing and writing handed on to org.json, which the Android platform holds.
 */
package com.alibaba.fastjson;

import org.json.JSONException;

public class JSONArray {
    final org.json.JSONArray json;

    public JSONArray() {
        this(new org.json.JSONArray());
    }

    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    /** Null or empty text gives null; text that is not a JSON array throws. */
    public static JSONArray parseArray(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            return new JSONArray(new org.json.JSONArray(text));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean add(Object value) {
        json.put(JSONObject.unwrap(value));
        return true;
    }

    public int size() {
        return json.length();
    }

    public JSONObject getJSONObject(int index) {
        Object value = json.opt(index);
        return value instanceof org.json.JSONObject ? new JSONObject((org.json.JSONObject) value) : null;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
