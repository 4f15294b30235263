/*
 * Keeps string settings in an in-memory concurrent map and mirrors them to the private preferences
 * file named by commonSpName. Callers set values with setConfig and read them back through typed
 * getters that fall back to a default, but nothing reaches disk until saveConfig runs. loadConfig
 * replaces the map with what is on disk, and clearConfig wipes both. The methods that touch disk
 * lock on the instance, so a save, load and clear don't interleave.
 */
package com.alibaba.superhundredscreen.shswork.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigData {

    private static final String commonSpName = "shs_config";

    private static ConfigData instance = null;
    private Map<String, String> data = new ConcurrentHashMap<String, String>();

    private ConfigData() {

    }

    public static ConfigData getInstance() {
        if (instance == null) {
            instance = new ConfigData();
        }
        return instance;
    }

    /**
     * Empty strings count as absent, so a key that setConfig stored from null reads back as
     * defValue.
     */
    public String getConfigString(String key, String defValue) {
        String v = data.get(key);
        if (v == null || v.length() == 0) {
            v = defValue;
        }
        return v;
    }

    /**
     * Stores value.toString(). Null becomes the empty string because the concurrent map cannot
     * hold null values.
     */
    public void setConfig(String key, Object value) {
        if (value == null) {
            data.put(key, "");
        } else {
            data.put(key, value.toString());
        }
    }

    public void setConfig(String k, boolean v) {
        setConfig(k, "" + v);
    }

    /**
     * A missing or empty value yields defValue, but any other text that is not "true" (case
     * ignored) yields false rather than the default.
     */
    public boolean getConfigBoolean(String k, boolean defValue) {
        String vs = getConfigString(k, null);
        boolean v = defValue;
        if (vs != null) {
            v = Boolean.parseBoolean(vs);
        }
        return v;
    }

    /**
     * A missing value reaches parseLong as null, which throws NumberFormatException and so returns
     * defValue. Unparsable text such as "12a" also returns defValue.
     */
    public long getConfigLong(String k, long defValue) {
        String vs = getConfigString(k, null);
        long v = defValue;
        try {
            v = Long.parseLong(vs);
        } catch (NumberFormatException e) {

        }
        return v;
    }

    public float getConfigFloat(String k, float defValue) {
        String vs = getConfigString(k, null);
        float v = defValue;
        try {
            v = Float.parseFloat(vs);
        } catch (NumberFormatException e) {

        }
        return v;
    }

    public int getConfigInt(String k, int defValue) {
        String vs = getConfigString(k, null);
        int v = defValue;
        try {
            v = Integer.parseInt(vs);
        } catch (NumberFormatException e) {

        }
        return v;
    }

    /**
     * Writes every map entry as a string in one commit. Keys that are no longer in the map are not
     * deleted from the file.
     */
    public void saveConfig(Context context) {
        synchronized (this) {
            SharedPreferences sp = getCommonSP(context);
            SharedPreferences.Editor ed = sp.edit();
            for (Iterator<Map.Entry<String, String>> it = data.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, String> item = it.next();
                String key = item.getKey();
                String value = item.getValue();
                if (value == null) {
                    ed.putString(key, "");
                } else {
                    ed.putString(key, value);
                }
            }
            ed.commit();
        }
    }

    public void clearConfig(Context context) {
        synchronized (this) {
            data.clear();
            SharedPreferences sp = getCommonSP(context);
            SharedPreferences.Editor ed = sp.edit();
            ed.clear();
            ed.commit();
        }
    }

    /**
     * Each stored value is turned into text by string concatenation, so a preference saved as a
     * number or boolean comes back in text form, e.g. 5 as "5".
     */
    public void loadConfig(Context context) {
        synchronized (this) {
            data.clear();
            SharedPreferences sp = getCommonSP(context);
            Map<String, ?> map = sp.getAll();
            for (Iterator<? extends Map.Entry<String, ?>> it = map.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, ?> item = it.next();
                String key = item.getKey();
                String value = "" + item.getValue();
                data.put(key, value);
            }
        }
    }

    public void printConfig() {
        Log.d("ConfigData", data.toString());
    }



    public SharedPreferences getCommonSP(Context context) {
        SharedPreferences sh = context.getSharedPreferences(commonSpName, Context.MODE_PRIVATE);
        return sh;
    }
}
