/*
 * Replacement for the update client (outside code): the priorities an update check may give.
 */
package com.alibaba.android.update4mtl;

public enum UpdatePriority {
    PRI_NORMAL_TYPE("0"),
    FORCE_TYPE("1"),
    NOT_DISTURB_A_TYPE("2"),
    NOT_DISTURB_B_TYPE("3"),
    SILENT_TYPE("4"),
    SILENT_A_TYPE("5"),
    SILENT_B_TYPE("6"),
    FORCE_WHEN_WIFI_TYPE("7");

    private final String value;

    UpdatePriority(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
