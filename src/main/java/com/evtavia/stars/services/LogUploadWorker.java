/*
 * Runs as a WorkManager task that zips the app's logs and uploads the archive to Firebase Storage
 * under logs/. Each stage is reported as a "log_uploader" analytics event. doWork calls init and
 * reports success straight away. The upload finishes later through listeners on the UploadTask, so
 * the worker's result never reflects the upload outcome. init reads analyticsId and vid from
 * preferences, and uploadFile reuses them as metadata.
 */
package com.evtavia.stars.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.UploadTask;
import com.brivania.common.Logger;
import com.brivania.slogger.StarLogger;

import java.io.File;

import org.json.JSONObject;

public class LogUploadWorker extends Worker {
    /**
     * Read from preferences by init and attached by uploadFile as custom metadata.
     */
    String analyticsId, vid;

    public LogUploadWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);

    }

    /**
     * Returns success once init has started the upload, whatever the upload's later outcome.
     */
    @NonNull
    @Override
    public Result doWork() {
        init();
        return Result.success();
    }

    private void init() {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            analyticsId = preferences.getString("PREF_MIXPANEL_UUID", "");
            vid = preferences.getString("PREF_VID", "newUser@Registration");

            Logger.d("LogUploadWorker", vid);
            Logger.d("LogUploadWorker", analyticsId);

            // While vid still holds its default placeholder, the archive is named from the
            // analytics ID instead.
            File finalFile = StarLogger.zip("newUser@Registration".equals(vid) ? analyticsId : vid);
            if (finalFile.exists()) {
                trackEvent(0, String.valueOf(finalFile.length()), null);
                Logger.d("LogUploadWorker", "Uploading file " + finalFile.getAbsolutePath() + ", size " + finalFile.length());
                uploadFile(finalFile);
            } else {
                Logger.d("LogUploadWorker", "file path null");
                trackEvent(4, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps states 0 to 4 to start, uploading, success, failed and no logs; any other value sends
     * an empty state. Size and exception are added only when non-null, and errors are swallowed so
     * analytics never interrupts the upload.
     */
    private void trackEvent(int state, String size, String exception) {

        try {
            String stateStr = "";
            if (state == 0) {
                stateStr = "start";
            } else if (state == 1) {
                stateStr = "uploading";
            } else if (state == 2) {
                stateStr = "success";
            } else if (state == 3) {
                stateStr = "failed";
            } else if (state == 4) {
                stateStr = "no logs";
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("state", stateStr);
            if (size != null)
                jsonObject.put("size", size);
            if (exception != null)
                jsonObject.put("exception", exception);
            Logger.trackMixpanel(getApplicationContext(), "log_uploader", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void uploadFile(File file) {
        StorageMetadata.Builder metaBuilder = new StorageMetadata.Builder();
        metaBuilder.setContentType("application/zip");
        metaBuilder.setCustomMetadata("vid", vid);
        metaBuilder.setCustomMetadata("uuid", analyticsId);
        StorageMetadata metadata = metaBuilder.build();
        trackEvent(1, String.valueOf(file.length()), null);
        UploadTask uploadTask = FirebaseStorage
                .getInstance()
                .getReference()
                .child("logs/" + file.getName())
                .putFile(Uri.fromFile(file), metadata);
        uploadTask
                .addOnFailureListener(e -> {
                    Logger.d("LogUploadWorker", "onfailure :: " + e.getMessage());
                    // The failure message is sent with the failed state and the file's current
                    // size.
                    trackEvent(3, String.valueOf(file.length()), e.getMessage());
                })
                .addOnSuccessListener(taskSnapshot -> {
                    Logger.d("LogUploadWorker", "onSuccess :: ");
                    // The local zip is deleted only after a successful upload; on failure it stays
                    // on disk. Its size is read before the delete.
                    long size = file.length();
                    Logger.d("LogUploadWorker", "deleting zip statue " + file.delete());
                    trackEvent(2, String.valueOf(size), null);
                });

    }

}
