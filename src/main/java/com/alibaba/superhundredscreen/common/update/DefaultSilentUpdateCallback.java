/*
 * Handles the result of an update check. onPostExecute decodes an ANResponse body into
 * ResponseData and logs the version, url, size and md5. It stops if no update is available. Unless
 * a redownload is forced, it checks for a valid local file through UpdateUtil and then either
 * leaves it or installs it. In any other case it passes an UpdateModel to
 * UpdateUtil.startDownload. skipInstall and redownload are fixed when the object is built.
 * startService, checkFile and install are separate helpers that hand work to UpdateService, check
 * the downloaded file, or open the system installer.
 */
package com.alibaba.superhundredscreen.common.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.android.anynetwork.core.ANResponse;
import com.alibaba.android.common.ILogger;
import com.alibaba.android.common.ServiceProxyFactory;
import com.alibaba.android.update.IUpdateCallback;
import com.alibaba.android.update.UpdateManager;
import com.alibaba.android.update.UpdatePreference;
import com.alibaba.android.update.UpdateService;
import com.alibaba.android.update.UpdateUtils;
import com.alibaba.android.update4mtl.Utils;
import com.alibaba.android.update4mtl.data.ResponseData;
import com.alibaba.superhundredscreen.common.update.download.UpdateModel;

import java.io.File;

public class DefaultSilentUpdateCallback implements IUpdateCallback {
    private static String TAG = "DefaultSilentUpdateCallback";

    /**
     * Gates the debug toasts in checkFile.
     */
    private boolean debugToast = false;
    /**
     * When a valid local file already exists, true keeps it for later instead of installing now.
     */
    private boolean skipInstall = true;
    /**
     * True skips the local file check and always downloads again.
     */
    private boolean redownload = false;

    private ILogger logger;

    public DefaultSilentUpdateCallback(boolean skipInstall, boolean redownload) {
        this.skipInstall = skipInstall;
        this.redownload = redownload;
        // getService must return an ILogger here, since logd is called right after.
        if (logger == null) {
            logger = (ILogger) ServiceProxyFactory.getProxy().getService("common_logger");
        }
        logger.logd(TAG, "update->DefaultSilentUpdateCallback");
    }

    @Override
    public void execute(Context context, Object params) {
    }

    @Override
    public void onPreExecute(Context context) {
        logger.logd(TAG, "update->onPreExecute");
    }

    /**
     * 根据检查结果决定安装已下载的文件或开始下载更新包
     * @param context 上下文
     * @param result 结果
     */
    @Override
    public void onPostExecute(Context context, Object result) {
        logger.logd(TAG, "update->onPostExecute");

        // Only logs. Execution goes on to the type check, where a null result fails instanceof and
        // is logged again.
        if (context == null || result == null) {
            // 请求失败或返回数据为空
            logger.logd(TAG, "请求失败或返回数据为空");
        }

        if (!(result instanceof ANResponse)) {
            // response类型不正确
            logger.logd(TAG, "response类型不正确");
        } else {
            ANResponse response = (ANResponse) result;
            // The fields below are read straight from updateInfo on the decoded object.
            ResponseData responseData = Utils.byte2Object(response.getNetworkResponseByteBody());

            String md5 = responseData.updateInfo.md5;
            String version = responseData.updateInfo.version;
            String url = responseData.updateInfo.url;
            long size = 0;
            // A null size leaves 0. Otherwise the string is parsed, e.g. "1048576" gives 1048576,
            // and a non-numeric value throws NumberFormatException.
            if (responseData.updateInfo.size != null) {
                size = Long.parseLong(responseData.updateInfo.size);
            }

            String s_res = "version:" + version + "\n" +
                    "url:" + url + "\n" +
                    "size:" + size + "\n" +
                    "md5:" + md5 + "\n";
            logger.logd(TAG, s_res);
            // The log view listener is optional; each message goes to it only when UpdateUtil has
            // one set.
            if (UpdateUtil.getInstance().getLogViewListener() != null) {
                UpdateUtil.getInstance().getLogViewListener().logv(s_res);
            }

            // 没有可用更新，无需更新
            if (!responseData.hasAvailableUpdate) {
                String msg = "没有可用更新，无需更新";
                logger.logd(TAG, msg);
                if (UpdateUtil.getInstance().getLogViewListener() != null) {
                    UpdateUtil.getInstance().getLogViewListener().logv(msg);
                }
                return;
            }

            // Example: with redownload false, a valid file and skipInstall true, this only logs
            // and returns; with skipInstall false it installs through defaultInstall.
            if (!redownload) {
                // 判断本地文件是否已存在并校验有效性
                if (UpdateUtil.isValid(UpdateUtil.getInstance().getPath(context), md5)) {
                    // 当前静默。
                    if (skipInstall) {
                        String msg = "已有完整文件 当前跳过安装";
                        Log.d("UpdateCallback", msg);
                        if (UpdateUtil.getInstance().getLogViewListener() != null) {
                            UpdateUtil.getInstance().getLogViewListener().logv(msg);
                        }
                    } else {
                        String msg = "已有完整文件 当前需要安装";
                        Log.d("UpdateCallback", msg);
                        if (UpdateUtil.getInstance().getLogViewListener() != null) {
                            UpdateUtil.getInstance().getLogViewListener().logv(msg);
                        }
                        UpdateUtil.getInstance().defaultInstall(context);
                    }
                    return;
                }
            }
            // Reached when redownload is set, or when the local file is missing or fails the md5
            // check.
            String msg = "没有文件";
            Log.d("UpdateCallback", msg);
            if (UpdateUtil.getInstance().getLogViewListener() != null) {
                UpdateUtil.getInstance().getLogViewListener().logv(msg);
            }

            // Only url, size, version and md5 go into the model; the patch url is not passed.
            UpdateModel model = new UpdateModel();
            model.setDownloadUrl(url);
            model.setDownloadSize(size);
            model.setVersion(version);
            model.setMd5(md5);

            UpdateUtil.getInstance().startDownload(context, model);
        }
    }

    /**
     * 开启UpdateService，进行后续的下载、安装动作
     * @param context
     * @param action
     */
    private void startService(Context context, String action, ResponseData responseData) {
        // Returns without starting anything when the context is null or the action is empty.
        if (context == null || TextUtils.isEmpty(action)) {
            return;
        }

        // The saved file name is derived from the full package url, not the patch url.
        String downloadFileName =  UpdateManager.getFileNameByString(responseData.updateInfo.url);

        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(action);
        intent.putExtra("extra_update_download_url", responseData.updateInfo.url);
        intent.putExtra("extra_update_download_url_patch", responseData.updateInfo.patchUrl);
        intent.putExtra("extra_update_apk_md5", responseData.updateInfo.md5);
        // Both the md5 and patch switches are set on, and the notification title is fixed.
        intent.putExtra("extra_md5_is_switch_on", true);
        intent.putExtra("extra_patch_is_switch_on", true);
        intent.putExtra("extra_update_download_file_name", downloadFileName);
        intent.putExtra("extra_update_download_title_name", "超级百屏");

        logger.logd(TAG, "update->startService");
        // Limits the intent to this app's own package.
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    /**
     * 校验文件是否存在并已下载
     */
    public void checkFile(Context context, ResponseData responseData) {
        // Reads the recorded download path from UpdatePreference and stores this response's md5 as
        // "update_last_md5". The url, patch url and downloading reads do not keep their values.
        SharedPreferences sp = UpdatePreference.getInstance(context).getSharedPreferences();

        sp.getString("update_preference_url", "");
        sp.getString("update_preference_url_patch", "");

        String filepath = sp.getString("update_preference_downloaded_file_path", "");
        sp.getBoolean("update_preference_downloading", false);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("update_last_md5", responseData.updateInfo.md5);
        editor.commit();

        // The stored path is decoded, parsed as a Uri, and reduced to its path part before the
        // File is made.
        Uri builder = Uri.parse(UpdateUtils.decode(filepath));
        filepath = builder.getPath();

        File file = new File(filepath);
        if (debugToast) {
            Toast.makeText(context, "filepath:" + filepath, Toast.LENGTH_SHORT).show();
        }
        if (file != null && file.exists()) {
            // With skipInstall on, an existing file is kept without an md5 check.
            if (skipInstall) {
                logger.logd(TAG, "init: state->downloaded md5校验成功, 新版本已下载完成，下次启动时进行安装");
                if (debugToast) {
                    Toast.makeText(context, "新版本已下载完成，下次启动时进行安装", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // The md5 check runs only when skipInstall is off; on a match the file is installed at
            // once.
            if (UpdateUtils.isValid(filepath, responseData.updateInfo.md5)) {
                logger.logd(TAG, "init: state->downloaded md5校验成功, 文件已下载完成 立即安装");
                if (debugToast) {
                    Toast.makeText(context, "请安装更新应用", Toast.LENGTH_SHORT).show();
                }
                install(context, file);
                return;
            }
        }
        // A missing or mismatched file only logs the start message here; no download is begun by
        // this method.
        if (debugToast) {
            Toast.makeText(context, "开始下载更新文件", Toast.LENGTH_SHORT).show();
        }
        logger.logd(TAG, "init: state->download, 文件已未下载，开始下载更新文件");
    }

    /**
     * An ACTION_VIEW intent with the package-archive MIME type hands the file to the system
     * installer.
     */
    public void install(Context context, File file) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(i);
    }
}
