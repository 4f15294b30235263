/*
 * Control contract for one download task: start it from an UpdateModel, query its AsyncTask state,
 * model and byte count, and pause, resume or stop it.
 */
package com.alibaba.superhundredscreen.common.update.download;

import android.os.AsyncTask;

public interface ControlDownloadInterface {
    /*
     * 获取当前任务状态
     */
    public AsyncTask.Status getTaskState();

    /*
     * 获取当前下载的模型
     */
    public UpdateModel getCurrDownloadModel();

    /*
     * 获取当前已下载大小
     */
    public long getCurrSize();

    /*
     * 开始下载
     */
    public boolean startDownload(UpdateModel appVersion);

    /*
     * 暂停下载
     */
    public boolean pauseDownload();

    /*
     * 恢复下载
     */
    public boolean resumeDownload();

    /*
     * 停止下载，停止后不支持恢复，如须下载，只能重新下载
     */
    public boolean stopDownload();
}
