/*
 * Callback interface that passes back a single boolean success flag.
 */
package com.evtavia.stars.utils;

public interface UserCallback {
    void onSuccess(boolean isSuccess);
}
