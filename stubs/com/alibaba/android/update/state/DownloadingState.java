/*
 * Plain stand-in from the update client (outside code): a download state that nothing in the app reaches.
 */
package com.alibaba.android.update.state;

public class DownloadingState extends State {
}
