/*
 * Receives a download's progress in bytes, its finished file, or an error code with its target
 * file.
 */
package com.alibaba.superhundredscreen.common.update.download;

import java.io.File;

public interface UICallbackInterface {
    public void percentDownLoad(long currSize, long totalSize);

    public void completedDownLoad(File file);

    public void downloadError(int errorCode, File file);

}
