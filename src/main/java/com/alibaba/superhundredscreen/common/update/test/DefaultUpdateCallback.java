/*
 * Reads the result of an update check and picks one of three responses based on the update's
 * priority and, for some priorities, the current network type: start a silent download, show a
 * download dialog, or do nothing. onPostExecute creates the dialog builder first. It then checks
 * HTTP success, decodes the body into ResponseData, and compares the priority against each branch
 * in turn. showDialog reuses that builder, and its download button calls startService with the
 * download-and-install action. startService fills an Intent for UpdateService with the URLs, the
 * checksum, a file name taken from the URL, a title, and the patch and md5 switches given to the
 * constructor. Toasts report a failed fetch and the case where no update is available.
 */
package com.alibaba.superhundredscreen.common.update.test;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.anynetwork.core.ANResponse;
import com.alibaba.android.common.ILogger;
import com.alibaba.android.common.ServiceProxyFactory;
import com.alibaba.android.update.IUpdateCallback;
import com.alibaba.android.update.NetworkInfo;
import com.alibaba.android.update.UpdateActionType;
import com.alibaba.android.update.UpdateManager;
import com.alibaba.android.update.UpdateService;
import com.alibaba.android.update4mtl.UpdatePriority;
import com.alibaba.android.update4mtl.Utils;
import com.alibaba.android.update4mtl.data.ResponseData;

public class DefaultUpdateCallback implements IUpdateCallback {
    private static String TAG = "DefaultUpdateCallback";
    private ILogger logger;
    /**
     * Read only for the NOT_DISTURB_A priority. When it is false, that priority gets no dialog
     * from the first branch.
     */
    private boolean isManual;
    /**
     * Passed to the service unchanged, as the "extra_patch_is_switch_on" extra.
     */
    private boolean isPatchOn;
    /**
     * Passed to the service unchanged, as the "extra_md5_is_switch_on" extra.
     */
    private boolean isMd5On;
    /**
     * Replaced on each onPostExecute call. showDialog does nothing while this is null, so in this
     * instance onPostExecute must run before any dialog can appear.
     */
    private AlertDialog.Builder mBuilder;

    public static Dialog DIALOG;
    public static TextView DIALOG_TEXTVIEW;
    public DefaultUpdateCallback(boolean isManual, boolean isPatchOn, boolean isMd5On) {
        if (logger == null) {
            logger = (ILogger) ServiceProxyFactory.getProxy().getService("common_logger");
        }
        logger.logd(TAG, "update->DefaultUpdateCallback");
        this.isManual = isManual;
        this.isPatchOn = isPatchOn;
        this.isMd5On = isMd5On;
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

        // The builder is created before the null checks below, using the context as given, so that
        // showDialog has a builder to use.
        mBuilder = new AlertDialog.Builder(context);
        if (context == null || result == null) {
            logger.logd(TAG, "请求失败或返回数据为空");
        }

        // A null result also fails this instanceof test and returns here, after the message above
        // is logged.
        if (!(result instanceof ANResponse)) {
            logger.logd(TAG, "response类型不正确");
            return;
        }

        final ANResponse response = (ANResponse) result;
        // A failed HTTP exchange shows a short Toast and returns before the body is decoded.
        boolean isHttpSuccess = response.getNetworkIsSuccess();
        if (!isHttpSuccess) {
            Toast.makeText(context, "获取版本信息失败", Toast.LENGTH_SHORT).show();
            return;
        }

        // Turns the response bytes into ResponseData. When no update is available, the user is
        // told by Toast as well as in the log.
        ResponseData data = Utils.byte2Object(response.getNetworkResponseByteBody());
        if (!data.hasAvailableUpdate) {
            logger.logd(TAG, "没有新版本");
            Toast.makeText(context, "没有新版本", Toast.LENGTH_SHORT).show();
            return;
        }

        // The branches are tested in order and at most one runs. If NOT_DISTURB_A arrives with
        // isManual false, it falls through to the later comparisons. A priority matching no branch
        // leads to no action.
        if (TextUtils.equals(UpdatePriority.NOT_DISTURB_A_TYPE.getValue(), data.updateInfo.pri)
                && isManual) {//勿扰模式，手动检测
            logger.logd(TAG, "勿扰模式A:不主动提醒，可手动检测，version: " + data.updateInfo.version);
            showDialog(context, data, false);
        } else if (TextUtils.equals(UpdatePriority.SILENT_TYPE.getValue(), data.updateInfo.pri)) {//静默更新，不区分网络环境
            logger.logd(TAG, "静默更新C:不区分网络，全静默更新，version: " + data.updateInfo.version);
            String type = UpdateActionType.ACTION_DOWNLOAD_SILENT.toString();
            startService(context, type, data);
        } else if (TextUtils.equals(UpdatePriority.PRI_NORMAL_TYPE.getValue(), data.updateInfo.pri)) {//非强制更新，不区分网络环境
            logger.logd(TAG, "提示更新：有新版本，version: " + data.updateInfo.version);
            showDialog(context, data, false);
        } else if (TextUtils.equals(UpdatePriority.FORCE_TYPE.getValue(), data.updateInfo.pri)) {//强制更新，不区分网络
            logger.logd(TAG, "强制更新：有新版本，version: " + data.updateInfo.version);
            showDialog(context, data, true);
        } else if (TextUtils.equals(UpdatePriority.NOT_DISTURB_B_TYPE.getValue(), data.updateInfo.pri)) {//勿扰模式：仅wifi下提示
            logger.logd(TAG, "勿扰模式B:仅wifi下提醒，非wifi下勿扰，可检测，version: " + data.updateInfo.version);
            // On any network type other than Wi-Fi, including none, this priority shows nothing.
            NetworkInfo.NetWorkType type = NetworkInfo.getCurrentNetType(context);
            if (NetworkInfo.NetWorkType.NETWORK_TYPE_WIFI == type) {//勿扰B，wifi网络环境
                showDialog(context, data, false);
            }
        } else if (TextUtils.equals(UpdatePriority.SILENT_A_TYPE.getValue(), data.updateInfo.pri)) {//Wi-Fi下静默更新，其他网络环境无更新，无网络无更新
            logger.logd(TAG, "静默更新A:仅wifi下静默更新，在非wifi下无更新，version: " + data.updateInfo.version);
            // On networks other than Wi-Fi this priority starts nothing and shows nothing.
            NetworkInfo.NetWorkType type = NetworkInfo.getCurrentNetType(context);
            if (NetworkInfo.NetWorkType.NETWORK_TYPE_WIFI == type) {//静默A，wifi网络环境
                String serviceType = UpdateActionType.ACTION_DOWNLOAD_SILENT.toString();
                startService(context, serviceType, data);
            }
        } else if (TextUtils.equals(UpdatePriority.SILENT_B_TYPE.getValue(), data.updateInfo.pri)) {//Wi-Fi下静默更新，其他网络环境提示更新
            logger.logd(TAG, "静默更新B:在wifi下静默更新，在非wifi下提示更新，version: " + data.updateInfo.version);
            NetworkInfo.NetWorkType type = NetworkInfo.getCurrentNetType(context);
            if (NetworkInfo.NetWorkType.NETWORK_TYPE_WIFI == type) {//B, wifi网络环境
                String serviceType = UpdateActionType.ACTION_DOWNLOAD_SILENT.toString();
                startService(context, serviceType, data);
            } else {//静默B，其他网络环境（包括无网络）
                showDialog(context, data, false);
            }
        } else if (TextUtils.equals(UpdatePriority.FORCE_WHEN_WIFI_TYPE.getValue(), data.updateInfo.pri)) {
            logger.logd(TAG, "强制更新：有新版本，version: " + data.updateInfo.version);
            // Only the isForce flag depends on the network. For example, on Wi-Fi the dialog gets
            // isForce true, so either button also calls exit; on mobile data it gets false, and
            // the dialog only dismisses.
            boolean isForceUpdate = false;
            //Wi-Fi下强制更新，其他网络环境提示更新
            NetworkInfo.NetWorkType type = NetworkInfo.getCurrentNetType(context);
            if (NetworkInfo.NetWorkType.NETWORK_TYPE_WIFI == type) {//强制更新，wifi网络环境
                isForceUpdate = true;
            }
            showDialog(context, data, isForceUpdate);
        }
    }

    private void startService(final Context context, String serviceType,
                              final ResponseData responseData) {
        if (context == null || TextUtils.isEmpty(serviceType)) {
            return;
        }
        initLoadingDialog(context);
        // The three values are read from updateInfo without null checks and placed in the Intent
        // as they are.
        final String url = responseData.updateInfo.url;
        final String patchUrl = responseData.updateInfo.patchUrl;
        final String md5 = responseData.updateInfo.md5;

        final String fileName = UpdateManager.getFileNameByString(url);

        final Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(serviceType);
        // 下载url地址
        intent.putExtra("extra_update_download_url", url);
        intent.putExtra("extra_update_download_url_patch", patchUrl);
        intent.putExtra("extra_update_apk_md5", md5);
        // The two switches from the constructor go out with every request, whether the action is
        // silent download or download-and-install.
        intent.putExtra("extra_md5_is_switch_on", isMd5On);
        intent.putExtra("extra_patch_is_switch_on", isPatchOn);
        intent.putExtra("extra_update_download_file_name", fileName);
        // 下载通知提示名称
        intent.putExtra("extra_update_download_title_name", "超级百屏");
        logger.logd(TAG, "update->startService");
        // Limits delivery to this app's package, so only the app's own UpdateService receives the
        // download request.
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    private void exit(Context context) {
    }

    public void initLoadingDialog(Context context) {

    }
    /**
     * Sets the message from updateInfo.info on the shared builder and replaces its two buttons on
     * each call before creating and showing a new dialog. The download button uses
     * ACTION_DOWNLOAD_INSTALL, unlike the silent branches. Both buttons dismiss the dialog and
     * call exit when isForce is true.
     */
    private void showDialog(final Context context, final ResponseData responseData, final boolean isForce) {
        if (mBuilder != null) {
            String positiveText = "下载";
            String negativeText = "取消";
            mBuilder.setMessage(responseData.updateInfo.info);

            mBuilder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    String type = UpdateActionType.ACTION_DOWNLOAD_INSTALL.toString();
                    // The service is started before the dialog is dismissed. The context and
                    // update data captured when the dialog was built are used.
                    startService(context, type, responseData);
                    dialog.dismiss();
                    if (isForce) {
                        exit(context);
                    }
                }
            });

            mBuilder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (isForce) {
                        exit(context);
                    }

                }
            });

            // create builds a new dialog from the builder's current settings, so the text and
            // buttons set above take effect.
            mBuilder.create().show();
        }
    }
}
