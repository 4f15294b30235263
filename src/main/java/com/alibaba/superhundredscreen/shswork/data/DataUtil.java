/*
 * Collects helpers shared by the screen code: the config key names used with ConfigData, a
 * persistent screen id, display unit conversions, lenient JSON parsing, and conversion of
 * minute-of-day schedule values into absolute timestamps.
 */
package com.alibaba.superhundredscreen.shswork.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DataUtil {
    public static final String ISINITALIZE = "isInitialize";
    public static final String SCREENMODIFIEDTIME = "screenModifiedTime";
    public static final String SECHEDULEMODIFIEDTIME = "scheduleModifiedTime";
    public static final String SECHEDULEURL = "scheduleUrl";
    public static final String SCREENREFRESHTIME = "screenRefreshTime";
    public static final String SCREENID = "screenId";
    public static final String SITENAME = "siteName";
    public static final String SITEURL = "siteUrl";
    public static final String FLOORNAME = "floorName";
    public static final String SCREENNO = "screenNo";
    public static final String SCREENAREA = "screenArea";
    public static final String SECHEDULEDATA = "schedulesData";
    public static final String SERVICETIME = "serviceTime";
    public static final String CLIENTTIME = "clientTime";

    /**
     * Returns the stored screen id. On first use it reads the Android ID instead, falls back to a
     * fixed placeholder when that is null or empty, and saves the result so later calls reuse it.
     */
    public static String getScreenId(Context context) {
        String screenId = ConfigData.getInstance().getConfigString(SCREENID, null);
        if (screenId == null || screenId.length() == 0) {
            String androidID = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidID == null || "".equals(androidID)) {
                androidID = "no_androidid_dev";
            }
            screenId = androidID;
            ConfigData.getInstance().setConfig(SCREENID, screenId);
            ConfigData.getInstance().saveConfig(context);
            Log.d("DataUtil", "length:"+screenId.length()+",screenId:"+screenId);
        }
        return screenId;
    }

    /**
     * Physical size in inches: size[0] is width and size[1] is height, and size needs at least two
     * slots. Each divides by its own dpi, e.g. 1920 px at 160 xdpi gives 12.
     */
    public static void getScreenSizeOfDevice(Activity context, float[] size) {
        Point point = new Point();
        context.getWindowManager().getDefaultDisplay().getRealSize(point);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        size[0] = point.x/dm.xdpi;
        size[1] = point.y/dm.ydpi;
    }

    /**
     * Adding 0.5 before the int cast rounds to nearest for positive input: at density 1.5, 11 dip
     * gives 16.5 + 0.5 = 17 px.
     */
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dipValue * scale + 0.5F);
    }

    /**
     * Uses the same rounding in the other direction: 25 px at density 1.5 gives 16.67 + 0.5,
     * truncated to 17 dip.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int)(pxValue/scale + 0.5F);
    }

    /**
     * Treats value as a percent of src, so 50 of 800 gives 400. Negative percentages clamp to 0,
     * and values above 100 are not capped.
     */
    public static int getPercentage(float value, float src) {
        int result;
        if (value < 0) {
            result = 0;
        } else {
            result = (int)(value/100 * src);
        }
        return result;
    }

    /**
     * Swallows any parse exception and returns null, so callers test for null instead of catching.
     */
    public static JSONObject parseJsonObject(String input){
        JSONObject result = null;
        try {
            result = JSONObject.parseObject(input);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Follows the same null-on-failure contract as parseJsonObject.
     */
    public static JSONArray parseJsonArray(String input){
        JSONArray result = null;
        try {
            result = JSONArray.parseArray(input);
        } catch (Exception e) {

        }
        return result;
    }

    //没有则为-1
    public static long conVersionSecheduleTime(long curservicetime,long src){
        long result = -1;
        if(src >= 0 && 1440 >= src){
            Date date = new Date(curservicetime);
            GregorianCalendar gc=new GregorianCalendar();
            gc.setTime(date);
            // Midnight of curservicetime's day, in the default time zone, is found by subtracting
            // the elapsed hours, minutes and seconds. Milliseconds are not subtracted, so they
            // carry into the result. With src 90 the result is that midnight plus 90 minutes, i.e.
            // 01:30.
            long zero = curservicetime - (gc.get(Calendar.HOUR_OF_DAY)*60*60*1000
                    +gc.get(Calendar.MINUTE)*60*1000+gc.get(Calendar.SECOND)*1000);
            result = zero + 60*1000*src;
        }

        return result;
    }

    /**
     * Formats with the deprecated Date.toLocaleString, so the text follows the device locale and
     * time zone.
     */
    public static void logDate(String tag, long time) {
        Date date = new Date(time);
        Log.d(tag,date.toLocaleString());
    }

    public static String getTimeDate(long time){
        Date date = new Date(time);
        return date.toLocaleString();
    }
}
