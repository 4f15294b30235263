/*
 * Null-tolerant readers over fastjson that never throw. Parse failures yield null. Any exception
 * from a field read, including a null object or the unboxing of a missing int, long or boolean,
 * yields the fallback: null, -1, false, or the caller's default in the three-argument overloads.
 */
package com.alibaba.superhundredscreen.common.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class JsonUtil {
    public static JSONObject parseJsonObject(String jsonStr) {
        JSONObject jobj = null;
        try {
            jobj = JSONObject.parseObject(jsonStr);
        } catch (Exception e) {
        }
        return jobj;
    }

    public static JSONArray parseJsonArray(String jsonStr) {
        JSONArray jarray = null;
        try {
            jarray = JSONArray.parseArray(jsonStr);
        } catch (Exception e) {
        }
        return jarray;
    }

    public static String getString(JSONObject jobj, String name) {
        String ret = null;
        try {
            ret = jobj.getString(name);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * A missing key makes getInteger return null, and unboxing that throws, so the result stays
     * -1; a stored -1 reads the same way.
     */
    public static int getInt(JSONObject jobj, String name) {
        int ret = -1;
        try {
            ret = jobj.getInteger(name);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Use this overload to tell a missing key apart from a real value: a missing key or a null
     * jobj returns defvalue instead of -1.
     */
    public static int getInt(JSONObject jobj, String name, int defvalue) {
        int ret = -1;
        try {
            ret = jobj.getInteger(name);
        } catch (Exception e) {
            return defvalue;
        }
        return ret;
    }

    /**
     * Missing keys, non-numeric values and a null jobj all end in the caught exception, so the
     * result is -1.
     */
    public static long getLong(JSONObject jobj, String name) {
        long ret = -1;
        try {
            ret = jobj.getLong(name);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * For example, reading a key that is absent with defvalue 0 returns 0, since the unboxing of a
     * null Long throws and the catch returns the default.
     */
    public static long getLong(JSONObject jobj, String name, long defvalue) {
        long ret = -1;
        try {
            ret = jobj.getLong(name);
        } catch (Exception e) {
            return defvalue;
        }
        return ret;
    }

    public static boolean getBoolean(JSONObject jobj, String name) {
        boolean ret = false;
        try {
            ret = jobj.getBoolean(name);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Unlike the two-argument form, a missing key returns defvalue rather than false.
     */
    public static boolean getBoolean(JSONObject jobj, String name, boolean defvalue) {
        boolean ret = false;
        try {
            ret = jobj.getBoolean(name);
        } catch (Exception e) {
            return defvalue;
        }
        return ret;
    }

    public static JSONObject getJSONObject(JSONObject jobj, String name) {
        JSONObject ret = null;
        try {
            ret = jobj.getJSONObject(name);
        } catch (Exception e) {
        }
        return ret;
    }

    public static JSONArray getJSONArray(JSONObject jobj, String name) {
        JSONArray ret = null;
        try {
            ret = jobj.getJSONArray(name);
        } catch (Exception e) {
        }
        return ret;
    }
}
