/*
 * Reports a download's progress as an int, its string response, or a failure.
 */
package com.evtavia.stars.utils;

public interface ProfileDownloadCallback {
    void onDownloadCompleted(String response);
    void onFailed();
    void onProgressUpdate(int progressTx);

}
