/*
 * Delivers a request outcome as a parsed Gson JsonObject or an exception.
 */
package com.brivania.networking.listener;

import com.google.gson.JsonObject;

public interface ResponseCallback {
    void onSuccess(JsonObject result);

    void onFailed(Exception e);
}
