/*
 * Downloads a URL into a file over HttpURLConnection, reporting progress to an optional
 * OnProgressListener. It checks the HTTP status and free download space first, then copies the
 * body in 2048-byte reads, and returns true only when the whole copy finishes without an
 * exception.
 */
package com.alibaba.superhundredscreen.common.update;

import android.text.TextUtils;

import com.alibaba.android.common.ILogger;
import com.alibaba.android.common.ServiceProxyFactory;
import com.alibaba.android.update.OnProgressListener;
import com.alibaba.android.update.UpdateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyDownloader {

    private ILogger logger;
    private static final String TAG = "MyDownloader";

    public MyDownloader(){
        logger = (ILogger)ServiceProxyFactory.getProxy().getService("common_logger");
    }

    /**
     * Returns false for an empty URL, a status other than 200, too little space, or any exception;
     * the finally block closes both streams and disconnects on every path, early returns included.
     */
    public boolean download(String filepath, String downloadURL, OnProgressListener listener) {
        logger.logd(TAG, "MyDownloader - download()");
        boolean isDownloadSuccess = false;
        if (TextUtils.isEmpty(downloadURL)){
            return isDownloadSuccess;
        }
        double reportedProgress = 0;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            URL url = new URL(downloadURL);
            connection = (HttpURLConnection) url.openConnection();
            if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
                logger.logd(TAG, "response code error");
                return isDownloadSuccess;
            }
            // getContentLength gives -1 when the length is unknown; the space check then passes,
            // every ratio below is negative and no progress is ever reported.
            double totalSize = connection.getContentLength();

            // 验证磁盘可用空间
            double availableSize = UpdateUtils.getDownloadAvailableSize();

            // A size equal to the free space is rejected as well.
            if(totalSize >= availableSize ){
                logger.logd(TAG, "no enough storage");
                return isDownloadSuccess;
            }

            File file = new File(filepath);

            if (!file.exists()) {
                // The value set here is overwritten once the copy completes, so it does not decide
                // the result.
                isDownloadSuccess = file.createNewFile();

            }

            String absolutePath = file.getAbsolutePath();
            logger.logd(TAG, "absolute path: " + absolutePath);

            inputStream = connection.getInputStream();

            fileOutputStream = new FileOutputStream(file);

            byte[] buf = new byte[2048];

            int length = 0;

            double dLength = 0;

            double progress = 0;

            while ((length = inputStream.read(buf)) != -1) {

                fileOutputStream.write(buf, 0, length);

                dLength += length;

                // ret is the downloaded fraction rounded to two decimals, e.g. 51,200 of 204,800
                // bytes gives round(25) / 100 = 0.25.
                double ret = Math.round(dLength / totalSize * 100) / 100.0;

                // reportedProgress counts rises in ret, one per rise and capped at 100, rather
                // than holding the percentage: a first read that jumps ret to 0.30 still reports
                // 1.
                if (progress < ret && reportedProgress < 100) {

                    reportedProgress++;

                    progress = ret;

                    if (listener != null) {
                        logger.logd(TAG, "download progress: " + (int)reportedProgress);
                        listener.onProgress((int) reportedProgress);

                    }

                }

            }

            inputStream.close();

            fileOutputStream.flush();

            fileOutputStream.close();

            // Reached only after every byte is written and both streams are closed.
            isDownloadSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null) connection.disconnect();
        }
        return isDownloadSuccess;
    }

}
