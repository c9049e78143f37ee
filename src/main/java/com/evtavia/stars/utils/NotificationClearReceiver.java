package com.evtavia.stars.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evtavia.stars.services.TempNotificationService;

/**
 * Told when a conversation's notification is dismissed: its collected lines are dropped, so the
 * next push starts a fresh list.
 */
public class NotificationClearReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        String uuid = intent.getStringExtra("uuid");
        if (uuid != null) {
            TempNotificationService.clear(context, uuid);
        }
    }

}
