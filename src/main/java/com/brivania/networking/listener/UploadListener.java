/*
 * Same success and failure shape as ResponseCallback, plus integer progress updates.
 */
package com.brivania.networking.listener;

import com.google.gson.JsonObject;

public interface UploadListener {
    void onSuccess(JsonObject result);

    void onFailed(Exception e);

    void progress(int progress);
}
