/*
 * Update state that does the download itself, in place of the library's undownload state. It runs
 * the base download, clears old update state, saves the url, patch url and md5, and then downloads
 * either the patch or the full package. The download runs through MyDownloader into a name built
 * from the download directory. On success it records the saved path and tells UpdateService the
 * download is complete. On failure it puts the processor back in the undownload state. mProcessor,
 * mEditor, logger and mOnProgressListener are inherited from State.
 */
package com.alibaba.superhundredscreen.common.update;

import android.content.Intent;

import com.alibaba.android.update.UpdateActionType;
import com.alibaba.android.update.UpdateService;
import com.alibaba.android.update.UpdateUtils;
import com.alibaba.android.update.state.State;

import java.io.File;

public class CustomizedUndownloadState extends State {
    private static final String TAG = "CustomizedUndownloadState";

    @Override
    public void download(String url, String patchUrl, boolean isDownloadPatchOn, String title, String fileName, String md5, boolean isMd5SwitchOn, boolean isNewVersionSlient) {
        super.download(url, patchUrl, isDownloadPatchOn, title, fileName, md5, isMd5SwitchOn, isNewVersionSlient);
        // resetCache runs before saveCache, so whatever UpdateUtils.reset clears cannot take the
        // url, patch url and md5 written next.
        resetCache();

        saveCache(url, patchUrl, md5);
        String primaryUrl = "";
        // The patch switch picks the source: on means patchUrl, off means the full url.
        if (isDownloadPatchOn) {
            primaryUrl = patchUrl;
        } else {
            primaryUrl = url;
        }

        String fileDirectory = UpdateUtils.getDownloadDirectory(mProcessor.getContext());
        // Stays empty when the url is neither apk nor patch, leaving the name ending in a bare
        // dot.
        String extension = "";
        if (UpdateUtils.isApk(primaryUrl)) {
            extension = "apk";
        } else if (UpdateUtils.isPatch(primaryUrl)) {
            extension = "patch";
        }

        // For example fileName "app" with an apk url gives "<download dir>/app.apk".
        String savedFileName = fileDirectory + File.separator + fileName + "." + extension;

        MyDownloader singleTaskDownloader = new MyDownloader();
        // download returns only a success flag, so that flag alone picks the branch below.
        // Progress is reported through the inherited listener.
        boolean isDownloadSuccess = singleTaskDownloader.download(savedFileName, primaryUrl, mOnProgressListener);

        if (isDownloadSuccess) {
            // The path is committed before the service starts, so the saved file path is already
            // stored when UpdateService receives the intent.
            mEditor.putString("update_preference_downloaded_file_path", savedFileName);
            mEditor.commit();

            Intent intent = new Intent(mProcessor.getContext(), UpdateService.class);
            intent.setAction(UpdateActionType.ACTION_DOWNLOAD_COMLETE.toString());
            intent.putExtra("extra_install_file_path", savedFileName); // 文件路径
            // Silent updates send a fixed title key instead of the caller's title.
            if (isNewVersionSlient) {
                intent.putExtra("extra_install_file_title", "title_update_silent"); // 通知栏文字
            } else {
                intent.putExtra("extra_install_file_title", title); // 通知栏文字
            }

            mProcessor.getContext().startService(intent);
        } else {
            fail();
        }
    }

    @Override
    public void fail() {
        // Returns the processor to its undownload state and clears the update state, so a later
        // download starts again from the saveCache step.
        mProcessor.setState(mProcessor.getUndownloadState());
        resetCache();
    }

    private void saveCache(String url, String patchUrl, String md5) {
        logger.logd(TAG, "update->UndownloadState: save, url: " + url + ", patchUrl: " + patchUrl + ", md5: " + md5);
        mEditor.putString("update_preference_url", url);
        mEditor.putString("update_preference_url_patch", patchUrl);
        mEditor.putString("update_preference_apk_md5", md5);
        mEditor.commit();
    }

    private void resetCache() {
        logger.logd(TAG, "update->UndownloadState: resetCache");
        UpdateUtils.reset(mProcessor.getContext());
    }

    @Override
    public String toString() {
        return "CustomizedUndownloadState";
    }
}
