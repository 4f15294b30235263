/*
 * Replacement for the update client (outside code): file helpers of the update client.
 */
package com.alibaba.android.update;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.alibaba.android.update4mtl.Update4MTL;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UpdateUtils {
    public static String decode(String path) {
        return Uri.decode(path);
    }

    /** Free bytes where downloads are written. */
    public static double getDownloadAvailableSize() {
        return Environment.getDataDirectory().getUsableSpace();
    }

    /** The directory that Update4MTL.setDownloadDirectory was given. */
    public static String getDownloadDirectory(Context context) {
        return Update4MTL.getInstance().getDownloadDirectory();
    }

    public static boolean isApk(String url) {
        return url != null && url.endsWith(".apk");
    }

    public static boolean isPatch(String url) {
        return url != null && url.endsWith(".patch");
    }

    /** Whether the file's md5 is the given one (either case). */
    public static boolean isValid(String filePath, String md5) {
        if (filePath == null || md5 == null) {
            return false;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Paths.get(filePath)));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equalsIgnoreCase(md5);
        } catch (IOException | NoSuchAlgorithmException e) {
            return false;
        }
    }

    public static void reset(Context context) {
        UpdatePreference.getInstance(context).getSharedPreferences().edit().clear().commit();
    }
}
