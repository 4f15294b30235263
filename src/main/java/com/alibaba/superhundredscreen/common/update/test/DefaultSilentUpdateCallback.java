/*
 * Reads the result of an update check, turns the response body into update data, and starts the
 * update service with a silent-download action when an update exists and its priority matches one
 * of the seven values listed in onPostExecute. The constructor looks up the logger, and every
 * callback method logs through it. execute does nothing, and onPreExecute only logs. onPostExecute
 * decides whether to download and passes the update data to startService. startService puts the
 * download URL, patch URL, checksum, file name and notification title into an Intent limited to
 * the app's own package.
 */
package com.alibaba.superhundredscreen.common.update.test;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.android.anynetwork.core.ANResponse;
import com.alibaba.android.common.ILogger;
import com.alibaba.android.common.ServiceProxyFactory;
import com.alibaba.android.update.IUpdateCallback;
import com.alibaba.android.update.UpdateActionType;
import com.alibaba.android.update.UpdateManager;
import com.alibaba.android.update.UpdateService;
import com.alibaba.android.update4mtl.UpdatePriority;
import com.alibaba.android.update4mtl.Utils;
import com.alibaba.android.update4mtl.data.ResponseData;

public class DefaultSilentUpdateCallback implements IUpdateCallback {

    private static String TAG = "DefaultSilentUpdateCallback";
    /**
     * Set only in the constructor, so it is ready before any callback method runs on this
     * instance.
     */
    private ILogger logger;

    public DefaultSilentUpdateCallback() {
        if (logger == null) {
            // Looks up the logging service registered as "common_logger" and casts it to ILogger.
            logger = (ILogger) ServiceProxyFactory.getProxy().getService("common_logger");
        }
        logger.logd(TAG, "update->DefaultSilentUpdateCallback");
    }

    @Override
    public void execute(Context context, Object data) {
    }

    @Override
    public void onPreExecute(Context context) {
        logger.logd(TAG, "update->onPreExecute");
    }

    @Override
    public void onPostExecute(Context context, Object result) {
        logger.logd(TAG, "update->onPostExecute");

        if (context == null || result == null) {
            logger.logd(TAG, "请求失败或返回数据为空");
        }

        // A null result also fails this instanceof test, so a null result returns here, after the
        // message above is logged.
        if (!(result instanceof ANResponse)) {
            logger.logd(TAG, "response类型不正确");
            return;
        }

        final ANResponse response = (ANResponse) result;
        // Decodes the raw response bytes into ResponseData. Its hasAvailableUpdate flag and
        // updateInfo fields decide everything below.
        ResponseData data = Utils.byte2Object(response.getNetworkResponseByteBody());
        if (!data.hasAvailableUpdate) {
            logger.logd(TAG, "没有新版本");
            return;
        }

        // every known priority is downloaded silently
        if (TextUtils.equals(UpdatePriority.PRI_NORMAL_TYPE.getValue(), data.updateInfo.pri)
                || TextUtils.equals(UpdatePriority.SILENT_TYPE.getValue(), data.updateInfo.pri)
                || TextUtils.equals(UpdatePriority.FORCE_WHEN_WIFI_TYPE.getValue(), data.updateInfo.pri)
                || TextUtils.equals(UpdatePriority.FORCE_TYPE.getValue(), data.updateInfo.pri)
                || TextUtils.equals(UpdatePriority.SILENT_A_TYPE.getValue(), data.updateInfo.pri)
                || TextUtils.equals(UpdatePriority.SILENT_B_TYPE.getValue(), data.updateInfo.pri)
                || TextUtils.equals(UpdatePriority.NOT_DISTURB_A_TYPE.getValue(), data.updateInfo.pri)) {
            logger.logd(TAG, "有新版本，version: " + data.updateInfo.version + ", pri: "
                    + data.updateInfo.pri);

            // The same silent-download action is used whichever of the seven priorities matched. A
            // priority value outside the list does not enter this block, so no service is started.
            String type = UpdateActionType.ACTION_DOWNLOAD_SILENT.toString();
            startService(context, type, data);
        }
    }


    private void startService(final Context context, String serviceType,
                              final ResponseData responseData) {
        // With no context or an empty action, nothing is sent. This check comes before any
        // updateInfo field is read.
        if (context == null || TextUtils.isEmpty(serviceType)) {
            return;
        }
        final String url = responseData.updateInfo.url;
        final String patchUrl = responseData.updateInfo.patchUrl;
        final String md5 = responseData.updateInfo.md5;

        // The file name comes from the full download URL, not from the patch URL.
        final String fileName = UpdateManager.getFileNameByString(url);

        // The Intent names UpdateService directly, and setPackage below also limits delivery to
        // this app's package.
        final Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(serviceType);
        // 下载url地址
        intent.putExtra("extra_update_download_url", url);
        intent.putExtra("extra_update_download_url_patch", patchUrl);
        intent.putExtra("extra_update_apk_md5", md5);
        intent.putExtra("extra_update_download_file_name", fileName);
        // 下载通知提示名称
        intent.putExtra("extra_update_download_title_name", "超级百屏");
        logger.logd(TAG, "update->startService");
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

}
