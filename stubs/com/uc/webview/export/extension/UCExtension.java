/*
 * Plain stand-in for the UC web view (a renderer, not rebuilt here): holds the UCClient that the web view
 * reports to.
 */
package com.uc.webview.export.extension;

public class UCExtension {
    public UCClient client;

    public void setClient(UCClient client) {
        this.client = client;
    }
}
