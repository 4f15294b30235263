/*
 * Process-wide holder that starts app update downloads into one configured path and reports the
 * outcome through logs and toasts. getInstance builds the single instance from the first Context
 * it receives. init must set the path before beginDownload, because downloadPackage builds both
 * the cleanup and the task from it. beginDownload stops a running task, clears the path, then
 * creates a new AppDownloadTask whose callback logs progress, forwards messages to UpdateUtil's
 * log-view listener when one is set, and shows a toast on success or failure.
 */
package com.alibaba.superhundredscreen.common.update.download;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.superhundredscreen.common.update.UpdateUtil;

import java.io.File;
import java.text.DecimalFormat;

public class UpdateDownloadManager {
    /**
     * Created on the first getInstance call; any Context passed later is ignored.
     */
    private static UpdateDownloadManager instance = null;
    private NotificationManager nm;
    private AppDownloadTask mDownloadFileTask;// 下载任务
    /**
     * The first Context given, kept for toasts for the manager's lifetime.
     */
    private Context context;


    private UpdateDownloadManager(Context context) {
        this.context = context;
        nm = (NotificationManager) context.getApplicationContext()
                .getSystemService(
                        Context.NOTIFICATION_SERVICE);// 获得notification管理器
    }

    public static UpdateDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateDownloadManager(context);
        }
        return instance;
    }

    /**
     * Full path of the downloaded file, used by both the cleanup and each new task.
     */
    private String path = "";

    /**
     * 设置下载文件存储路径
     *
     * @param path
     */
    public void init(String path) {
        this.path = path;
    }

    /**
     * 开始下载(先停止当前正在下载的，然后开始下载)
     *
     * @param updateModel
     */
    public void beginDownload(UpdateModel updateModel) {
        // Only a RUNNING task is stopped; clearing its callback means the old task no longer logs
        // or toasts. A fresh task is always created, since an AsyncTask instance can run only
        // once.
        if (mDownloadFileTask != null
                && mDownloadFileTask.getTaskState() == AsyncTask.Status.RUNNING) {
            mDownloadFileTask.stopDownload();
        }

        // A null URL starts nothing, after any running task has already been stopped. An empty URL
        // passes this check, but startDownload then skips it.
        if (updateModel.getDownloadUrl() != null) {
            downloadPackage(updateModel, true);
        }
    }

    /**
     * 下载安装包
     *
     * @param updateModel  升级信息
     * @param isShowNotify 是否显示Notify
     */
    private void downloadPackage(final UpdateModel updateModel,
                                 final boolean isShowNotify) {
        // Clears whatever sits at the path before the new task recreates the file.
        File file = new File(path);
        deleteDirOrFile(file);

        mDownloadFileTask = new AppDownloadTask(path,
                new UICallbackInterface() {
                    @Override
                    public void percentDownLoad(long currSize, long totalSize) {
                        // Skips progress that exceeds the total. For example, if the model reports
                        // a size of 0, every update with bytes written is dropped.
                        if (currSize > totalSize) {
                            Log.d("UpdateApp",
                                    "DownloadProgress70000currSize > totalSize is error");
                            return;
                        }
                        String message = "下载中,当前："+currSize+",总共:"+totalSize+"";
                        Log.d("UpdateApp", message);
                        if(UpdateUtil.getInstance().getLogViewListener()!=null){
                            UpdateUtil.getInstance().getLogViewListener().logv(message);
                        }

                    }

                    @Override
                    public void completedDownLoad(File file) {

                        String logStr = "下载成功";
                        Log.d("UpdateApp",
                                logStr);
                        if(UpdateUtil.getInstance().getLogViewListener()!=null){
                            UpdateUtil.getInstance().getLogViewListener().logv(logStr);
                        }
                        Toast.makeText(context, "新版本超级百屏已下载成功，将在下次重启应用时安装", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void downloadError(int errorCode, File file) {
                        Toast.makeText(context, "新版本超级百屏下载失败，将在合适的时机重试下载", Toast.LENGTH_SHORT).show();
                        String logStr = "下载失败";
                        Log.d("UpdateApp",
                                logStr);
                        Log.d("UpdateApp",
                                logStr);
                        if(UpdateUtil.getInstance().getLogViewListener()!=null){
                            UpdateUtil.getInstance().getLogViewListener().logv(logStr);
                        }
                    }
                });
        mDownloadFileTask.startDownload(updateModel);
    }

    /**
     * 删除文件，或递归删除目录下的文件
     *
     * @param sdcardDir 要删除文件的路径
     */
    public void deleteDirOrFile(final File sdcardDir) {
        // Deletes files and descends into directories without removing the directories themselves.
        // For example, for dir holding a.apk and sub/b, both files are deleted while dir and sub
        // remain.
        if (sdcardDir.exists()) {
            if (sdcardDir.isFile()) {
                sdcardDir.delete();
            } else {
                File child[] = sdcardDir.listFiles();
                for (int i = 0; i < child.length; ++i) {
                    deleteDirOrFile(child[i]);
                }
            }
        }
    }

    /**
     * Divides by 1048576 and formats the result with at most two decimals: 5242880 bytes gives
     * "5M", and 1572864 bytes gives "1.5M".
     */
    public String getSizeForM(long totalSize) {
        DecimalFormat df = new DecimalFormat("#.##");
        float fSize = totalSize / (1024 * 1024.0f);
        String message = df.format(fSize) + "M";

        return message;
    }

}
