package com.alibaba.superhundredscreen.shswork.data;

import android.content.Context;

import java.io.File;

/**
 * Clears what the web view leaves behind, so that each page load starts fresh.
 */
public class DataCleanManager {
    /**
     * Empties the app's cache directory, which the web view writes; the directory itself stays.
     */
    public static void defaultClearCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteContents(child);
            child.delete();
        }
    }
}
