/*
 * Reports an operation's outcome: success, error code, or user action needed.
 */
package com.evtavia.stars.ui;

import android.app.PendingIntent;

public interface UiCallback<T> {

    void userInputRequired(PendingIntent pi, T object);

    void success(T object);

    void error(int errorCode, T object);
}
