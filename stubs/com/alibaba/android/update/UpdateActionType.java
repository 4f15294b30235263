/*
 * Replacement for the update client (outside code): the actions UpdateService is started with.
 */
package com.alibaba.android.update;

public enum UpdateActionType {
    ACTION_DOWNLOAD_SILENT,
    ACTION_DOWNLOAD_INSTALL,
    ACTION_DOWNLOAD_COMLETE
}
