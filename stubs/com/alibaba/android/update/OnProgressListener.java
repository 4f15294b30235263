/*
 * Replacement for the update client (outside code): download progress, in percent.
 */
package com.alibaba.android.update;

public interface OnProgressListener {
    void onProgress(int progress);
}
