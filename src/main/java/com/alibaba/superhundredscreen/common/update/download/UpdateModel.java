/*
 * Plain holder for one update package. UpdateUtilTest fills url, size and md5 and hands it to
 * UpdateUtil.startDownload. version has a setter but no getter.
 */
package com.alibaba.superhundredscreen.common.update.download;

/**
 * One package on offer: where to download it, its size, version and md5.
 */
public class UpdateModel {
    private String downloadUrl;
    private long downloadSize;
    private String version;
    /**
     * Hex digest the downloaded file is checked against; in the tests a mismatch leaves no file
     * behind.
     */
    private String md5;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
