/*
 * Handles the result of an update check: onPostExecute unpacks an ANResponse, turns its body bytes
 * into ResponseData and, going by the update's priority string and sometimes the current network
 * type, shows a download prompt, starts a silent download or does nothing. Both the silent path
 * and the prompt's positive button end in startService, which packs the download URL, patch URL,
 * MD5 and this object's patch and MD5 switches into an Intent for UpdateService. mBuilder is
 * rebuilt in each onPostExecute and only then read by showDialog, so a prompt can appear only
 * after a result has been handled.
 */
package com.alibaba.superhundredscreen.common.update;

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

    private static String TAG = DefaultUpdateCallback.class.getSimpleName();

    /**
     * Read only for the NOT_DISTURB_A priority, which gets a prompt only when this is true.
     */
    private boolean isManual;
    /**
     * This and isMd5On are not read by this class; they are passed on to UpdateService as the
     * patch and MD5 switch extras.
     */
    private boolean isPatchOn;
    private boolean isMd5On;

    private ILogger logger;

    public static Dialog DIALOG;
    public static TextView DIALOG_TEXTVIEW;

    public DefaultUpdateCallback(boolean isManual, boolean isPatchOn, boolean isMd5On) {
        // logger is an instance field and is still null here, so the lookup always runs; it must
        // come before the log call below, which would otherwise hit a null logger.
        if (logger == null) {
            logger = (ILogger) ServiceProxyFactory.getProxy().getService("common_logger");
        }

        logger.logd(TAG,"update->DefaultUpdateCallback");

        this.isManual = isManual;
        this.isPatchOn = isPatchOn;
        this.isMd5On = isMd5On;
    }

    /**
     * Does nothing; all handling of the check's result happens in onPostExecute.
     */
    @Override
    public void execute(Context context, Object object) {
        //empty
    }

    @Override
    public void onPreExecute(Context context) {
        logger.logd(TAG,"update->onPreExecute");
    }

    /**
     * Replaced on each onPostExecute with a builder for that call's context; showDialog builds its
     * prompt from it and does nothing while it is null.
     */
    private AlertDialog.Builder mBuilder;

    @Override
    public void onPostExecute(final Context context, Object object) {
        logger.logd(TAG,"update->onPostExecute");
        mBuilder = new AlertDialog.Builder(context);
        // This check only logs and does not return; a null object then fails the instanceof test
        // below and ends in the type log branch.
        if (null == context || null == object) {
            logger.logd(TAG,"请求失败或返回数据为空");
        }
        if (!(object instanceof ANResponse)) {
            logger.logd(TAG,"response类型不正确");
        } else {
            ANResponse response = (ANResponse) object;
            boolean netWorkSucces = response.getNetworkIsSuccess();
            // A failed network request ends here with a toast; no prompt or download follows.
            if (!netWorkSucces) {
                Toast.makeText(context, "error_network", Toast.LENGTH_SHORT).show();

            } else {
                ResponseData responseData = Utils.byte2Object(response.getNetworkResponseByteBody());
                // With no available update the user sees a toast and nothing else happens.
                if (!responseData.hasAvailableUpdate) {
                    logger.logd(TAG,"没有新版本");
                    Toast.makeText(context, "no_new_version", Toast.LENGTH_SHORT).show();

                } else {

                    /**
                     * 更新品类
                     * 勿扰模式A
                     * 静默更新C
                     * 提示更新
                     * 强制更新
                     * 勿扰模式B
                     * 强制更新，仅wifi下
                     * 静默更新A
                     * 静默更新B
                     */
                    if (TextUtils.equals(UpdatePriority.NOT_DISTURB_A_TYPE.getValue(), responseData.updateInfo.pri) && isManual) {

                        // Each branch compares the pri string with one UpdatePriority value and
                        // the first match wins; a pri that matches none of them does nothing, and
                        // a NOT_DISTURB_A priority with isManual false goes on to the later
                        // comparisons instead of prompting.
                        logger.logd(TAG,"勿扰模式A:不主动提醒，可手动检测，version: " + responseData.updateInfo.version);

                        // false means closing the prompt does not call exit.
                        showDialog(context, responseData, false);

                    } else if (TextUtils.equals(UpdatePriority.SILENT_TYPE.getValue(), responseData.updateInfo.pri)) {

                        logger.logd(TAG,"静默更新C:不区分网络，全静默更新，version: " + responseData.updateInfo.version);

                        // Starts the silent download on any network type, with no prompt.
                        startService(context, UpdateActionType.ACTION_DOWNLOAD_SILENT.toString(), responseData);

                    } else if (TextUtils.equals(UpdatePriority.PRI_NORMAL_TYPE.getValue(), responseData.updateInfo.pri)) {

                        logger.logd(TAG,"提示更新：有新版本，version: " + responseData.updateInfo.version);

                        showDialog(context, responseData, false);

                    } else if (TextUtils.equals(UpdatePriority.FORCE_TYPE.getValue(), responseData.updateInfo.pri)) {

                        logger.logd(TAG,"强制更新：有新版本，version: " + responseData.updateInfo.version);

                        // true makes both buttons of the prompt call exit after dismissing it.
                        showDialog(context, responseData, true);

                    } else if (TextUtils.equals(UpdatePriority.NOT_DISTURB_B_TYPE.getValue(), responseData.updateInfo.pri)) {

                        logger.logd(TAG,"勿扰模式B:仅wifi下提醒，非wifi下勿扰，可检测，version: " + responseData.updateInfo.version);

                        // The prompt appears only on Wi-Fi; on any other network type nothing
                        // happens.
                        NetworkInfo.NetWorkType netType = NetworkInfo.getCurrentNetType(context);

                        if (NetworkInfo.NetWorkType.NETWORK_TYPE_WIFI == netType) {

                            showDialog(context, responseData, false);
                        }

                    } else if (TextUtils.equals(UpdatePriority.SILENT_A_TYPE.getValue(), responseData.updateInfo.pri)) {

                        logger.logd(TAG,"静默更新A:只wifi下静默更新，在非wifi下无更新，version: " + responseData.updateInfo.version);

                        NetworkInfo.NetWorkType netType = NetworkInfo.getCurrentNetType(context);

                        // The silent download runs only on Wi-Fi; otherwise no download and no
                        // prompt.
                        if (NetworkInfo.NetWorkType.NETWORK_TYPE_WIFI == netType) {

                            startService(context, UpdateActionType.ACTION_DOWNLOAD_SILENT.toString(), responseData);
                        }

                    } else if (TextUtils.equals(UpdatePriority.SILENT_B_TYPE.getValue(), responseData.updateInfo.pri)) {

                        logger.logd(TAG,"静默更新B:在wifi下静默更新，在非wifi下提示更新，version: " + responseData.updateInfo.version);

                        NetworkInfo.NetWorkType netType = NetworkInfo.getCurrentNetType(context);

                        // Wi-Fi gives a silent download, any other network type gives an ordinary
                        // prompt instead.
                        if (NetworkInfo.NetWorkType.NETWORK_TYPE_WIFI == netType) {

                            startService(context, UpdateActionType.ACTION_DOWNLOAD_SILENT.toString(), responseData);

                        } else {

                            showDialog(context, responseData, false);
                        }

                    } else if (TextUtils.equals(UpdatePriority.FORCE_WHEN_WIFI_TYPE.getValue(), responseData.updateInfo.pri)) {

                        logger.logd(TAG,"强制更新：有新版本，version: " + responseData.updateInfo.version);

                        // isForce becomes true only on Wi-Fi: on mobile data the same prompt
                        // appears, but closing it does not call exit.
                        boolean isForce = false;

                        NetworkInfo.NetWorkType netType = NetworkInfo.getCurrentNetType(context);

                        if (NetworkInfo.NetWorkType.NETWORK_TYPE_WIFI == netType) {

                            isForce = true;
                        }

                        showDialog(context, responseData, isForce);
                    }

                }
            }
        }

    }


    /**
     * Shared by the silent branches and the prompt's positive button, which differ only in the
     * action string; a null context or empty action returns before the loading dialog is created
     * or any Intent is sent.
     */
    private void startService(Context context, String action, ResponseData responseData) {
        if (context == null || TextUtils.isEmpty(action)) {
            return;
        }
        initLoadingDialog(context);
        // The saved file name is derived from the full download URL by UpdateManager.
        String apkFileName = UpdateManager.getFileNameByString(responseData.updateInfo.url);
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction(action);
        intent.putExtra("extra_update_download_url", responseData.updateInfo.url);

        intent.putExtra("extra_update_download_url_patch", responseData.updateInfo.patchUrl);
        intent.putExtra("extra_update_apk_md5", responseData.updateInfo.md5);

        intent.putExtra("extra_md5_is_switch_on", isMd5On);
        intent.putExtra("extra_patch_is_switch_on", isPatchOn);

        intent.putExtra("extra_update_download_file_name", apkFileName);
        intent.putExtra("extra_update_download_title_name", "超级百屏");
        logger.logd(TAG,"update->startService");
        // Limits the Intent to this app's own package, so only this app's UpdateService can
        // receive it.
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    /**
     * Called after either prompt button when the update is forced; it shows a short toast.
     */
    private void exit(Context context) {
        Toast.makeText(context, "退出应用", Toast.LENGTH_SHORT).show();
    }

    /**
     * DIALOG is static, so one instance is shared by every callback. It is created once, on the
     * application context, so that it holds no activity.
     */
    public void initLoadingDialog(Context context) {
        if (null == DIALOG) {
            DIALOG = new Dialog(context.getApplicationContext(), android.R.style.Theme_Material_Dialog);

        }
    }

    /**
     * Sets the message from the update's info text and both buttons on the shared builder,
     * replacing those of any earlier call; the positive button starts an install download, and
     * with isForce both buttons call exit after dismissing.
     */
    private void showDialog(final Context context, final ResponseData responseData, final boolean isForce) {
        if (null != mBuilder) {

            String positiveString = "开始下载";
            String negativeString = "取消下载";
            mBuilder.setMessage(responseData.updateInfo.info);
            mBuilder.setPositiveButton(positiveString, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The service is started before the dialog is dismissed, and the context
                    // captured here is the one passed to onPostExecute.
                    startService(context, UpdateActionType.ACTION_DOWNLOAD_INSTALL.toString(), responseData);
                    dialog.dismiss();
                    if (isForce) {
                        exit(context);
                    }
                }
            });
            mBuilder.setNegativeButton(negativeString, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (isForce) {
                        exit(context);
                    }
                }
            });
            mBuilder.create().show();
        }
    }


}
