/*
 * Replacement for fastjson's JSONObject (outside code): only the members that the app calls,
 * with parsing and writing handed on to org.json, which the Android platform holds.
 */
package com.alibaba.fastjson;

import org.json.JSONException;

public class JSONObject {
    final org.json.JSONObject json;

    public JSONObject() {
        this(new org.json.JSONObject());
    }

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    /** Null or empty text gives null; text that is not a JSON object throws. */
    public static JSONObject parseObject(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            return new JSONObject(new org.json.JSONObject(text));
        } catch (JSONException e) {
            // Malformed text throws IllegalArgumentException in this stub, whereas fastjson throws
            // its own com.alibaba.fastjson.JSONException.
            throw new IllegalArgumentException(e);
        }
    }

    public Object put(String key, Object value) {
        Object old = json.opt(key);
        try {
            json.put(key, unwrap(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // The old value comes back in org.json form, for example org.json.JSONObject.NULL for a
        // stored null, not as fastjson would hold it.
        return old;
    }

    static Object unwrap(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).json;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).json;
        }
        return value == null ? org.json.JSONObject.NULL : value;
    }

    private boolean missing(String key) {
        return json.isNull(key);
    }

    public String getString(String key) {
        return missing(key) ? null : String.valueOf(json.opt(key));
    }

    public Integer getInteger(String key) {
        try {
            return missing(key) ? null : json.getInt(key);
        } catch (JSONException e) {
            throw new NumberFormatException(e.getMessage());
        }
    }

    public Long getLong(String key) {
        try {
            return missing(key) ? null : json.getLong(key);
        } catch (JSONException e) {
            throw new NumberFormatException(e.getMessage());
        }
    }

    public Boolean getBoolean(String key) {
        try {
            return missing(key) ? null : json.getBoolean(key);
        } catch (JSONException e) {
            throw new ClassCastException(e.getMessage());
        }
    }

    public JSONObject getJSONObject(String key) {
        Object value = json.opt(key);
        // A string value holding JSON text gives null in this stub, whereas fastjson parses such a
        // string into an object.
        return value instanceof org.json.JSONObject ? new JSONObject((org.json.JSONObject) value) : null;
    }

    public JSONArray getJSONArray(String key) {
        Object value = json.opt(key);
        return value instanceof org.json.JSONArray ? new JSONArray((org.json.JSONArray) value) : null;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
