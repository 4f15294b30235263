/*
 * Downloads one file from a URL to a fixed path on a background thread, computing an MD5 digest of
 * the bytes as they are written and comparing it with the digest expected by the UpdateModel.
 * startDownload stores the model and executes the task with the model's URL. doInBackground
 * streams the data to disk while a Timer publishes mCurrSize once a second, and onPostExecute then
 * reports either completion or an error code through the UICallbackInterface. stopDownload sets a
 * volatile flag that ends the read loop and clears the callback, so callbacks due after the stop
 * are skipped.
 */
package com.alibaba.superhundredscreen.common.update.download;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.superhundredscreen.common.update.UpdateUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Timer;
import java.util.TimerTask;

public class AppDownloadTask extends AsyncTask<String, Long, File> implements
        ControlDownloadInterface {

    /**
     * Lookup table for toHexString, indexed by a 4-bit nibble value from 0 to 15.
     */
    private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    /**
     * Volatile because stopDownload writes it on the caller's thread, while the worker loop and
     * the timer thread read it.
     */
    private volatile boolean mIsCanceled = false;
    private boolean mIsUseMd5Check = true;
    /**
     * 0 means success, 1 means an exception during connect, transfer or hashing, and 2 means a
     * digest mismatch; onPostExecute reports any nonzero value.
     */
    private int mErrorCode = 0;
    /**
     * Bytes written so far. The worker thread updates it, and the timer thread and getCurrSize
     * read it.
     */
    private long mCurrSize = 0;
    private String mDownloadPath;
    private UICallbackInterface mUICallback = null;
    private UpdateModel mAppDownModel = null;

    public AppDownloadTask(String path, UICallbackInterface UICallback) {
        mUICallback = UICallback;
        mDownloadPath = path;

    }

    @Override
    protected File doInBackground(String... params) {
        // Reset so each run counts from zero.
        mCurrSize = 0;
        String url = params[0];

        url = fixUrlSchema(url);

        final String path = mDownloadPath;
        Timer timer = null;

        // Report the downloaded size once per second
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (!mIsCanceled) {
                    publishProgress(mCurrSize);
                }
            }
        };
        timer = new Timer();
        timer.schedule(timerTask, 0, 1000);

        // Returning null with mErrorCode still 0 means onPostExecute calls neither callback.
        if (path == null) {
            timer.cancel();
            return null;
        }

        File file = new File(path);
        if (file == null) {
            Log.e("AppDownloadTask", "file path error!");
            timer.cancel();
            return null;
        } else {
            // Removes a file left by an earlier attempt, so a download always starts from an empty
            // file and never resumes.
            if (file.exists()) {
                file.delete();
            }
        }

        try {
            file.getParentFile().mkdirs();// 创建缓存目录
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            timer.cancel();
            return null;
        }

        InputStream is = null;
        OutputStream os = null;
        boolean md5Equal = false;
        try {
            URL u = new URL(url);
            URLConnection connection = u.openConnection();
            // Both the connect and each read time out after 10 s; a timeout surfaces as an
            // IOException and sets error code 1.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
            is = new BufferedInputStream(connection.getInputStream());
            os = new FileOutputStream(file);
            // Each 10 KB chunk is written, flushed and fed to the digest with the same offset and
            // length, so the hash covers exactly the bytes on disk.
            final byte[] byData = new byte[10240];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            for (;;) {
                final int iReadLen = is.read(byData);
                // Cancellation is checked after every read, so a stop takes effect within one
                // chunk or one read timeout, and the chunk just read is dropped.
                if (iReadLen == -1 || mIsCanceled) {
                    break;
                }
                mCurrSize += iReadLen;

                os.write(byData, 0, iReadLen);
                os.flush();
                digest.update(byData, 0, iReadLen);
            }

            // The comparison is exact and case-sensitive, so the model's md5 must use the same hex
            // format that UpdateUtil.bytesToHexString produces.
            String md5 = UpdateUtil.bytesToHexString(digest.digest());

            if (!TextUtils.equals(md5, mAppDownModel.getMd5())) {
                md5Equal = false;
                mErrorCode = 2; // md5 不符，按下载失败上报
            } else {
                md5Equal = true;
            }

        } catch (MalformedURLException e) {
            mErrorCode = 1;
        } catch (FileNotFoundException e) {
            mErrorCode = 1;
        } catch (IOException e) {
            mErrorCode = 1;
        } catch (Exception e) {
            mErrorCode = 1;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Only a complete, digest-matched, uncanceled download survives; otherwise the file is
        // removed and null is returned.
        if (!md5Equal || mIsCanceled || mErrorCode != 0) {
            file.delete();
            file = null;

        }

        if (timer != null) {
            timer.cancel();
        }
        return file;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        if (mUICallback != null) {
            mUICallback.percentDownLoad(values[0],
                    Long.valueOf(mAppDownModel.getDownloadSize()));

        }

    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
        if (mUICallback != null) {
            if (file != null && !mIsCanceled && mErrorCode == 0)
                mUICallback.completedDownLoad(file);//完成下载

            if (mErrorCode != 0) {
                mUICallback.downloadError(mErrorCode, new File(mDownloadPath));
            }
        }

    }

    @Override
    public AsyncTask.Status getTaskState() {
        return this.getStatus();
    }

    @Override
    public UpdateModel getCurrDownloadModel() {
        return mAppDownModel;
    }

    @Override
    public long getCurrSize() {
        return mCurrSize;
    }

    @Override
    public synchronized boolean startDownload(UpdateModel appVersion) {
        boolean flag = true;
        mAppDownModel = appVersion;
        String downloadUrl = "";
        try {
            downloadUrl = appVersion.getDownloadUrl();
            if (!TextUtils.isEmpty(downloadUrl))
                execute(downloadUrl);
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    @Override
    public boolean pauseDownload() {
        return false;
    }

    @Override
    public boolean resumeDownload() {
        return false;
    }

    @Override
    public boolean stopDownload() {
        mIsCanceled = true;
        mUICallback = null;
        return true;
    }

    /**
     * Writes each byte as two uppercase hex characters, high nibble first; for example, 0x3F gives
     * "3F". The masks keep negative bytes from sign-extending.
     */
    private static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    private String fixUrlSchema(String url) {
        String result = url;
        return result;
    }

    /**
     * Produces lowercase hex and returns null for null or empty input; for example, byte -1 (0xFF)
     * gives "ff".
     */
    private static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = (src[i] >> 4) & 0x0F;
            String hv = Integer.toHexString(v);
            stringBuilder.append(hv);
            hv = Integer.toHexString(src[i] & 0x0F);
            stringBuilder.append(hv);
        }

        return stringBuilder.toString();
    }
}
