/*
 * Plain stand-in from the update client (outside code): a download state that no job of the app reaches.
 */
package com.alibaba.android.update.state;

public class DownloadingState extends State {
}
