/*
 * Callback for an upload's outcome: a file type and resource id on completion, or an error.
 */
package com.evtavia.stars.utils;

public interface UploadCallBack {
    void complete(String fileType, String resId);

    void error();
}
