package com.evtavia.stars.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.evtavia.stars.R;
import com.evtavia.stars.ui.JitsiCallActivity;

/**
 * Keeps the process in the foreground while a call runs; the call screen starts and stops it.
 * Its notification leads back to the call.
 */
public class ForegroundService extends Service {
    private static final String CHANNEL = "calls";
    private static final int NOTIFICATION_ID = 256;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.notification_channel_calls), NotificationManager.IMPORTANCE_LOW));
        }
        Intent callIntent = new Intent(this, JitsiCallActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, callIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.call_in_progress))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build());
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
