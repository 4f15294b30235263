/*
 * Manages in-app updating through a process-wide singleton. `init` runs once with a context, a
 * ttid and an environment value. It fixes the APK target path under the app's files directory,
 * sets up logging and the security component, configures Update4MTL for silent updates, and
 * prepares the download manager with that same path. Later, `checkUpdate` runs an update check
 * with a new silent callback, `checkInstall` and `defaultInstall` find the downloaded APK and hand
 * it to the system installer, and `sendVersion` reports the running version through an MTOP
 * request. Static helpers compute a file's lowercase hex MD5 and compare it with an expected
 * digest.
 */
package com.alibaba.superhundredscreen.common.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.android.anynetwork.plugin.allinone.AllInOneANService;
import com.alibaba.android.common.ILogger;
import com.alibaba.android.common.ServiceProxyFactory;
import com.alibaba.android.update.IUpdateCallback;
import com.alibaba.android.update.UpdateManager;
import com.alibaba.android.update.UpdatePreference;
import com.alibaba.android.update.UpdateUtils;
import com.alibaba.android.update4mtl.Update4MTL;
import com.alibaba.android.update4mtl.UpdateRequestParams;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.superhundredscreen.common.data.LogViewListener;
import com.alibaba.superhundredscreen.common.net.NetUtil;
import com.alibaba.superhundredscreen.common.update.download.UpdateDownloadManager;
import com.alibaba.superhundredscreen.common.update.download.UpdateModel;
import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.initialize.IInitializeComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.MtopResponse;

public class UpdateUtil{
    private static final int ENV_RELEASE = 0;
    private static final int ENV_PREPARE = 1;
    private static final int ENV_DAILY = 2;
    private static final int ENV_DAILY_BOX = 3;

    private static final String TAG = "DemoApplication";
    /**
     * Shared instance, created on the first `getInstance` call and reused after that.
     */
    private static UpdateUtil instance = null;

    private String APP_GROUP = "SuperHundredScreen";
    /**
     * Starting value only. `init` replaces it with `getPath(context)`, and Update4MTL,
     * `UpdateDownloadManager` and `checkInstall` all read the replaced value.
     */
    private String path = "/sdcard/superhundredscreen/downloads/temp.apk";

    private ILogger mLogger;

    private UpdateDownloadManager updateDownloadManager;

    public LogViewListener getLogViewListener() {
        return logViewListener;
    }

    public void setLogViewListener(LogViewListener logViewListener) {
        this.logViewListener = logViewListener;
    }

    /**
     * Optional sink for user-visible log messages; `defaultInstall` writes to it only when it is
     * non-null.
     */
    private LogViewListener logViewListener = null;

    private UpdateUtil(){}

    public static UpdateUtil getInstance(){
        if(instance == null){
            instance = new UpdateUtil();
        }
        return instance;
    }

    /**
     * Order matters here. `path` must be set before `initUpdate4MTL` and the download manager read
     * it. `initLog` must run before `initSecurity`, which logs through `mLogger`.
     */
    public void init(Context context, String ttid, int env){
        path = getPath(context);

        initLog(context);
        initSecurity(context);
        initUpdate4MTL(context, ttid, env);

        updateDownloadManager = UpdateDownloadManager.getInstance(context);
        updateDownloadManager.init(path);
    }

    /**
     * Example: for a files directory of /data/data/pkg/files this returns
     * /data/data/pkg/files/appDatas/temp.apk.
     */
    public String getPath(Context context){
        return context.getFilesDir().getPath()+"/appDatas/temp.apk";
    }

    private void initLog(Context context){
        LoggerServiceProxy proxy = new LoggerServiceProxy(context.getApplicationContext());
        // The proxy is registered before the lookup so that `getService` can resolve the
        // common_logger key; an `mLogger` that is already set is kept.
        ServiceProxyFactory.registerProxy(proxy);
        if (mLogger == null) {
            mLogger = (ILogger) ServiceProxyFactory.getProxy().getService("common_logger");
        }
    }

    public void initSecurity(Context context){
        mLogger.logd(TAG, "initSecurity");
        IInitializeComponent initializeComponent = SecurityGuardManager.getInitializer();
        try {
            initializeComponent.initialize(context);
        } catch (SecException e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过UpdateManager执行一次更新检查
     */
    public void mtlExecute(Context context, UpdateRequestParams params, IUpdateCallback callback) {
        // A null context or callback turns the call into a logged no-op; `params` may be null, as
        // `checkUpdate` passes it.
        if (context == null || callback == null) {
            Log.d("Update4MTL", "execute: input params is invalid, callback: " + callback);
            return;
        }

        // Each call installs a new `DefaultUpdateDelegate` carrying the app group and the given
        // params, then runs the check with the callback.
        UpdateManager.getInstance().
                setDelegate(new DefaultUpdateDelegate(APP_GROUP, params)).
                setCallback(callback).
                execute(context);
    }

    /**
     * sets the directory for downloading the apk before init, then enables silent update
     */
    private void initUpdate4MTL(Context context, String ttid, int env) {
        // The ttid and env passed to `init` go through unchanged, and the network service is an
        // `AllInOneANService` bound to the same context.
        Update4MTL.getInstance().setDownloadDirectory(context, path).
                init(context, APP_GROUP, ttid, env, "AllInOne", new AllInOneANService(context));

        Update4MTL.getInstance().switchSilentOn(context, true);
        // The startup callback uses skipInstall false and redownload true; each `checkUpdate` call
        // replaces it with its own.
        Update4MTL.getInstance().setSilentCallback(null, new DefaultSilentUpdateCallback(false, true));
    }

    /**
     * switches the download to a customized update service proxy
     */
    private void change2CustomizedDownloader(Context context) {
        Update4MTL.getInstance().setProxy(context, new CustomizedUpdateServiceProxy(context));
    }



    /**
     * 手动触发更新操作
     */
    public void checkUpdate(Context context, boolean skipInstall, boolean redownload) {
        // A new callback per call lets the caller choose skipInstall and redownload. The same
        // object serves as the silent callback and as the check callback.
        DefaultSilentUpdateCallback callback = new DefaultSilentUpdateCallback(skipInstall, redownload);
        Update4MTL.getInstance().switchSilentOn(context, true);
        Update4MTL.getInstance().setSilentCallback(null, callback);
        // Called with null here, while `change2CustomizedDownloader` calls the same setter with a
        // `CustomizedUpdateServiceProxy`.
        Update4MTL.getInstance().setProxy(context, null);
        mtlExecute(context, null, callback);
    }

    public void startDownload(Context context, UpdateModel model){
        UpdateDownloadManager.getInstance(context).beginDownload(model);
    }

    public void checkInstall(Context context, String md5){
        //是否有下载好的安装包，提示立刻安装
        UpdatePreference.getInstance(context).getSharedPreferences();
        // After `UpdateUtils.decode`, the value is parsed as a Uri and only its path part is kept
        // for the file checks.
        String filePath = UpdateUtils.decode(path);
        Uri uri = Uri.parse(filePath);
        String tpath = uri.getPath();

        File file = new File(tpath);
        if(file != null && file.exists()){
            //md5校验通过安装
            if(UpdateUtils.isValid(tpath, md5)){
                //安装软件版本号验证，保证安装的newerVerison大于当前本地
                int m_versionCode = 0;
                PackageInfo packageInfo = null;
                try {
                    packageInfo = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    Log.d("UpdateUtil", "尝试安装 安装包信息获取失败");
                    return;
                }

                m_versionCode = packageInfo.versionCode;

                // The version code is read from the APK archive. A result of 0 means it could not
                // be read, which fails the comparison below for any installed version code of 0 or
                // more.
                int apk_versionCode = getApkVersionCode(context, path);

                // Only strict upgrades install. Example: with installed version 12, an APK at 13
                // installs, while an APK at 12 or lower falls through.
                if(apk_versionCode > m_versionCode){
                    Toast.makeText(context, "请安装更新应用", Toast.LENGTH_SHORT).show();
                    install(context, file);
                    return;
                }
            }
            // Reached when the MD5 check fails and also when the APK version is not higher.
            Log.d("UpdateUtil", "尝试安装 md5校验未通过");
        }
        else{
            Log.d("UpdateUtil", "尝试安装 文件不存在");
        }
    }

    /**
     * Any failure, including a null `PackageInfo` for an archive that cannot be parsed, is
     * swallowed and yields 0.
     */
    private int getApkVersionCode(Context context, String path){
        int i = 0;
        try{
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
            i = packageInfo.versionCode;
        }catch(Exception e){
        }
        return i ;
    }

    /**
     * Unlike `checkInstall`, this installs whatever file sits at `getPath` without MD5 or version
     * checks.
     */
    public void defaultInstall(Context context){
        File file = new File(getPath(context));
        if(file == null || !file.exists()){
            String s = "所要安装的文件不存在！";
            Log.e("UpdateUtil",s);
            if(getInstance().getLogViewListener() != null) {
                getInstance().getLogViewListener().logv(s);
            }
            return;
        }
        // The directory is opened for traversal and the file made world-readable so the installer
        // can reach the APK. Each `chmod` waits for its process to exit before the next step runs.
        chmod(file.getParentFile(), "755");

        chmod(file, "644");
        install(context, file);
    }

    private void install(Context context, File file){
        Intent intent = new Intent( Intent.ACTION_VIEW);
        // NEW_TASK is needed because the context passed in may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri contentUri = Uri.fromFile(file);
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public void sendVersion(final Context context, String screenId){
        //获取版本
        String versionName = null;
        int versionCode = 0;
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        versionName = packageInfo.versionName;
        versionCode = packageInfo.versionCode;

        String api = "mtop.1688.ymarket.TVInfoService.sendBPAppVersion";
        String version = "1.0";

        // The request body holds the screen id and the app's versionName and versionCode,
        // serialized to a JSON string.
        JSONObject req = new JSONObject();
        req.put("screenId", screenId);
        req.put("version", versionName);
        req.put("versionCode", versionCode);

        NetUtil.getInstance().asyncMtopRequest(context, api, version, false, req.toString(), new MtopCallback.MtopFinishListener() {
            @Override
            public void onFinished(MtopFinishEvent mtopFinishEvent, Object o) {
                MtopResponse res = mtopFinishEvent.getMtopResponse();
                // Only network errors count as failure here; any other response is logged as a
                // success.
                if (res.isNetworkError()) {
                    Log.e("sendVersion", "sendVersion fail!code:"+res.getRetCode()+",msg:"+res.getRetMsg());
                    return;
                } else {
                    Log.d("sendVersion", "sendVersion success!");
                    return;
                }
            }
        });
    }

    public static boolean isValid(String filePath ,String md5) {
        // judge the package file is match the md5
        boolean ret = false;
        // An empty path or empty digest returns false instead of throwing.
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(md5)) {
            return ret;
        }
        File file = new File(filePath);
        if (file == null || !file.exists()) {
            return ret;
        }

        // Lowercasing the expected digest matches `getMD5`'s lowercase output, so an upper-case
        // hex digest still compares equal.
        md5 = md5.toLowerCase();
        String digestStr = getMD5(filePath);
        // If hashing fails, `getMD5` returns an empty string, which never equals the non-empty md5
        // checked above.
        ret = digestStr.equals(md5);

        return ret ;
    }

    public static String getMD5(String filePath) {
        // MD5
        String digestStr = "";
        if (TextUtils.isEmpty(filePath)) {
            return digestStr;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            File packageFile = new File(filePath);
            java.io.FileInputStream in = new java.io.FileInputStream(packageFile);
            byte[] buffer = new byte[4096];
            // The loop runs until the count of bytes read reaches the length recorded here. An
            // interrupt stops it early, and the digest then covers only the bytes read so far.
            long toReadLen = packageFile.length();
            long totalLen = 0;
            int onceReadLen = -1;
            while (totalLen < toReadLen) {
                if (Thread.interrupted()) {
                    break;
                }
                onceReadLen = in.read(buffer);
                totalLen += onceReadLen;
                digest.update(buffer, 0, onceReadLen);
            }
            in.close();
            byte[] digestBytes = digest.digest();
            digestStr = bytesToHexString(digestBytes);
            digestStr = digestStr.toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return digestStr;
    }

    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Null or empty input returns null, not an empty string.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Each byte becomes two hex digits, high nibble first. Masking with 0x0F drops the
            // sign extension: byte -91 gives (-6 & 0x0F) = 10, "a", then (-91 & 0x0F) = 5, "5".
            int v = (src[i] >> 4) & 0x0F;
            stringBuilder.append(Integer.toHexString(v));
            int j = src[i] & 0x0F;
            stringBuilder.append(Integer.toHexString(j));
        }
        return stringBuilder.toString();
    }

    public void chmod777(Context context, File file){
        //chmod 777 fname ， 修改指定文件的权限
        String[] ins = new String[3];
        ins[0] = "chmod";
        ins[1] = "777";
        ins[2] = file.getPath();
        // The process is started without waiting, so the mode may not have changed yet when this
        // method returns.
        ProcessBuilder builder = new ProcessBuilder(ins);
        try {
            builder.start();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    private void chmod(File file, String mode){
        //修改指定文件的权限：其他应用可读取，只有本应用可写
        ProcessBuilder builder = new ProcessBuilder("chmod", mode, file.getPath());
        try {
            // `waitFor` blocks until `chmod` exits; on interrupt, the thread's interrupt flag is
            // set again so callers can see it.
            builder.start().waitFor();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (InterruptedException e2) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Copies the content instead of renaming. Both files are opened inside the app's private files
     * directory by name, so only the last path segment of each argument is used. Any existing
     * destination is deleted first.
     */
    private void renameFile(Context context, String psrc, String pdes) {
        File src = new File(psrc);
        File des = new File(pdes);
        if (des.exists()) {
            des.delete();
        }
        FileOutputStream tFos = null;
        FileInputStream tFis = null;
        try {
            tFos = context.openFileOutput(des.getName(),
                    Context.MODE_WORLD_READABLE);
            tFis = context.openFileInput(src.getName());
            int length = -1;
            byte[] buffer = new byte[1024];
            while ((length = tFis.read(buffer)) != -1) {
                tFos.write(buffer, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (tFos != null) {
                    tFos.close();
                }
                if (tFis != null) {
                    tFis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
