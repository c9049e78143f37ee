/*
 * Delivers a request outcome as a raw string or an exception.
 */
package com.brivania.networking.listener;

public interface StringResponseCallback {
    void onSuccess(String result);

    void onFailed(Exception e);
}
