/*
 * Turns every broadcast into a start request for StarsConnect, passing the broadcast's action or
 * "other" when it has none. The service starts only for the "ui" action or when the database has
 * an enabled account. From Android O on, it starts only while the app is flagged as running. If
 * starting throws, the app is marked as gone to the background.
 */
package com.evtavia.stars.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.persistance.DatabaseBackend;
import com.evtavia.stars.utils.ApplicationLifecycleHandler;

public class EventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent serviceIntent = new Intent(context, StarsConnect.class);
        if (intent.getAction() != null) {
            serviceIntent.setAction(intent.getAction());
        } else {
            serviceIntent.setAction("other");
        }
        DatabaseBackend databaseBackend = DatabaseBackend.getInstance(context);
        if ("ui".equals(intent.getAction()) || databaseBackend.hasEnabledAccounts()) {
            try {
                if (StarsApplication.isAppRunning || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    context.startService(serviceIntent);
            } catch (Exception e) {
                ApplicationLifecycleHandler.appGoesBg = true;
                e.printStackTrace();
            }
        }
    }
}
