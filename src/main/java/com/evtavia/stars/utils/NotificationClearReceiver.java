package com.evtavia.stars.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver whose onReceive does no work for any intent.
 */
public class NotificationClearReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
    }

}
