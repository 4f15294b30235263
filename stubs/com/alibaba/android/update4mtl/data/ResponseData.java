/*
 * Replacement for the update client (outside code): an update check's answer.
 */
package com.alibaba.android.update4mtl.data;

public class ResponseData {
    public boolean hasAvailableUpdate;
    public UpdateInfo updateInfo = new UpdateInfo();

    public static class UpdateInfo {
        public String version;
        public String url;
        public String md5;
        public String size;
        public String pri;
        public String info;
        public String patchUrl;
    }
}
