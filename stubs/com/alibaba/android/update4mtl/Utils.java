/*
 * Replacement for the update client (outside code): reads an update check's JSON reply. A reply that is missing or unreadable reads as no
 * update.
 */
package com.alibaba.android.update4mtl;

import com.alibaba.android.update4mtl.data.ResponseData;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class Utils {
    public static ResponseData byte2Object(byte[] body) {
        ResponseData data = new ResponseData();
        if (body == null) {
            return data;
        }
        try {
            JSONObject reply = new JSONObject(new String(body, StandardCharsets.UTF_8));
            data.hasAvailableUpdate = reply.optBoolean("hasAvailableUpdate");
            JSONObject info = reply.optJSONObject("updateInfo");
            if (info != null) {
                data.updateInfo.version = text(info, "version");
                data.updateInfo.url = text(info, "url");
                data.updateInfo.md5 = text(info, "md5");
                data.updateInfo.size = text(info, "size");
                data.updateInfo.pri = text(info, "pri");
                data.updateInfo.info = text(info, "info");
                data.updateInfo.patchUrl = text(info, "patchUrl");
            }
        } catch (JSONException e) {
            data.hasAvailableUpdate = false;
        }
        return data;
    }

    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
