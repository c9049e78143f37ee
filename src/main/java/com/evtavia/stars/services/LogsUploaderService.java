/*
 * Collects this device's diagnostic logs into a zip and uploads them to Firebase Storage, but only
 * when the start intent forces it or when the stored comma-separated collection list names this
 * user's vid or analytics id. onStartCommand reads those ids into fields, shows a foreground
 * notification and hands the zip to uploadFile. Each step reports its progress to Mixpanel through
 * trackEvent. The service stops itself on every path: at once when logging is off, when no zip
 * exists or when an error is caught, and otherwise only from the upload's success or failure
 * listener.
 */
package com.evtavia.stars.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.UploadTask;
import com.evtavia.stars.R;
import com.evtavia.stars.utils.AppData;
import com.brivania.common.Logger;
import com.brivania.slogger.StarLogger;

import java.io.File;

import org.json.JSONObject;

public class LogsUploaderService extends Service {

    /**
     * Set in onStartCommand and read later by uploadFile and its listeners, so they must be
     * assigned before any upload starts.
     */
    String analyticsId, vid;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            String ids = AppData.getString(getBaseContext(), "LOG_COLLECTION_VID");
            // Entries are trimmed only when compared, so "a, b" still matches "b". If the stored
            // list is null, split throws and the catch block stops the service.
            String[] idList = ids.split(",");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            analyticsId = preferences.getString("PREF_MIXPANEL_UUID", "");
            vid = preferences.getString("PREF_VID", "newUser@Registration");
            boolean force = intent.getBooleanExtra("force", false);
            boolean enabled = false;
            // Uploading is enabled when forced or when this user is on the collection list
            if (!force) {
                for (String id : idList) {
                    // Either id matching is enough to enable uploading.
                    if (id.trim().equals(vid) || id.trim().equals(analyticsId)) {
                        enabled = true;
                        break;
                    }
                }
            } else {
                enabled = true;
            }
            if (enabled) {
                // The service goes to the foreground before zipping so it can keep running while
                // the asynchronous upload is in progress.
                showNotification();
                Logger.d("LogUploader", vid);
                Logger.d("LogUploader", analyticsId);
                // The zip is named after the vid unless the vid still holds its default
                // "newUser@Registration", in which case the analytics id is used instead.
                File file = StarLogger.zip("newUser@Registration".equals(vid)? analyticsId : vid);
                if (file.exists()) {
                    trackEvent(0, String.valueOf(file.length()), null);

                    Logger.d("LogUploader", "Uploading file " + file.getAbsolutePath() + ", size " + file.length());
                    // uploadFile returns before the upload finishes, so the service is left
                    // running here and one of the upload listeners stops it.
                    uploadFile(file);
                } else {
                    Logger.d("LogUploader", "file path null");
                    trackEvent(4, null, null);
                    stopForeground(true);
                    stopSelf();
                }
            } else {
                stopForeground(true);
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A zip that fails to build leaves nothing to upload either.
            stopForeground(true);
            stopSelf();
        }

        // If the system kills the service, it is not recreated, so an interrupted upload is not
        // retried until the service is started again.
        return Service.START_NOT_STICKY;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id and its visible name are the same string. On later calls, recreating
            // an existing channel with the same values has no effect.
            NotificationChannel channel = new NotificationChannel("Background Job",
                    "Background Job", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void showNotification() {
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, LogsUploaderService.class);
        // Tapping the notification starts this service again without the force extra, so that run
        // goes back through the collection-list check.
        PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE) :
                PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Background Job");
        builder.setContentTitle(getString(R.string.app_name));

        builder.setContentText(getString(R.string.processing_diagnostic_logs));
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentIntent(pendingIntent);
        builder.setSilent(true);
        // Both startForeground and stopForeground(true) refer to this notification, id 255.
        startForeground(255, builder.build());
    }

    /**
     * Maps state codes to labels: 0 start, 1 uploading, 2 success, 3 failed, 4 no logs. Any other
     * code sends an empty label. Analytics errors are caught here, so they never interrupt an
     * upload.
     */
    private void trackEvent(int state, String size, String ex) {
        try {
            String state_msg = "";
            if (state == 0) {
                state_msg = "start";
            } else if (state == 1) {
                state_msg = "uploading";
            } else if (state == 2) {
                state_msg = "success";
            } else if (state == 3) {
                state_msg = "failed";
            } else if (state == 4) {
                state_msg = "no logs";
            }

            JSONObject props = new JSONObject();
            props.put("state", state_msg);
            if (size != null) {
                props.put("size", size);
            }
            if (ex != null) {
                props.put("exception", ex);
            }
            Logger.trackMixpanel(getBaseContext(), "log_uploader", props);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void uploadFile(File file) {
        StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder();
        metadataBuilder.setContentType("application/zip");
        metadataBuilder.setCustomMetadata("vid", vid);
        metadataBuilder.setCustomMetadata("uuid", analyticsId);
        StorageMetadata metadata = metadataBuilder.build();
        trackEvent(1, String.valueOf(file.length()), null);
        // The object is stored at logs/<zip file name>, and its metadata records both user ids.
        UploadTask uploadTask = FirebaseStorage.getInstance().getReference().child("logs/" + file.getName()).putFile(Uri.fromFile(file), metadata);
        uploadTask.addOnFailureListener(e -> {
            Logger.d("LogUploader", "onfailure :: " + e.getMessage());
            trackEvent(3, String.valueOf(file.length()), e.getMessage());
            // On failure the zip stays on disk; the foreground notification is removed and the
            // service ends.
            stopForeground(true);
            stopSelf();
        });
        uploadTask.addOnSuccessListener(taskSnapshot -> {
            Logger.d("LogUploader", "onSuccess :: ");
            // Size is read before the zip is deleted
            long size = file.length();
            Logger.d("LogUploader", "deleting zip statue " + file.delete());
            trackEvent(2, String.valueOf(size), null);
            stopForeground(true);
            stopSelf();
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started, not bound.
        return null;
    }

}
