/*
 * Plain stand-in for the UC web view (a renderer, not rebuilt here): the engine's log switch, kept.
 */
package com.uc.webview.export.extension;

public class UCCore {
    static boolean printLog;

    public static void setPrintLog(boolean print) {
        printLog = print;
    }
}
