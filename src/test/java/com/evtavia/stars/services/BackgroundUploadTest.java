/*
 * Covers the upload paths started in the background: activity logs sent to the backend and
 * diagnostic logs zipped and written to local Storage. Its static helpers are shared with other
 * test classes. runWorkAtOnce installs a WorkManager that runs work on the calling thread, and
 * forgetDatabase clears the DatabaseBackend singleton through reflection. Each test installs that
 * WorkManager first and clears the singleton afterwards. Outcomes are checked through the database
 * rows and files left behind, with waits done through StarsConnectTest.await or a fixed sleep.
 */
package com.evtavia.stars.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.brivania.common.MainApplication;
import com.brivania.slogger.StarLogger;
import com.evtavia.stars.StandInUser;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.entities.ActivityLogEntity;
import com.evtavia.stars.persistance.DatabaseBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Activity logs queued when the app goes to the background and uploaded to the backend stand-in
 * (stubs/start-servers.sh); diagnostic logs zipped and uploaded to the Storage stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Robolectric starts no content provider, so the manifest's startup initializer never runs;
     * work runs at once on the calling thread.
     */
    public static void runWorkAtOnce(Application app) {
        // Both executors run each task inside the call that schedules it, so enqueued work has
        // finished when enqueue returns.
        Configuration work = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // setDelegate replaces the instance that WorkManager.getInstance returns for the rest of
        // the JVM.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, work, new WorkManagerTaskExecutor(work.getTaskExecutor()), true));
    }

    /** The database singleton would otherwise keep the previous test's application and database. */
    public static void forgetDatabase() throws Exception {
        Field instance = DatabaseBackend.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next getInstance build a new database for the
        // current application.
        instance.set(null, null);
    }

    @Before
    public void initWorkManager() {
        runWorkAtOnce(app);
    }

    @After
    public void resetDatabase() throws Exception {
        forgetDatabase();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        StarsConnectTest.await(condition);
    }

    @Test
    public void sessionLogIsQueuedAndLeavesTheDatabaseOnceAccepted() throws Exception {
        // The new account's vid is also put into MainApplication.vId before the session is logged.
        MainApplication.vId = StandInUser.signUp(app, "secret1");
        // The upload waits for a validated network.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), validated);
        DatabaseBackend db = DatabaseBackend.getInstance(app);
        // logEvent stores an app_session row first; the assertion reads it before the upload
        // removes it.
        StarsApplication.getInstance().logEvent();
        assertEquals("app_session", db.getActivityLogs().get(0).getEvent());
        // The row only leaves the table after the backend accepts it, so an empty table means the
        // upload succeeded.
        await(() -> db.getActivityLogs().isEmpty());
    }

    @Test
    public void rejectedLogsStayForTheNextUpload() throws Exception {
        StandInUser.signUp(app, "secret1");
        // Overwrites the password that signUp stored, so the backend rejects the upload.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_VPASS", "wrong").commit();
        DatabaseBackend db = DatabaseBackend.getInstance(app);
        // The log row is stored with id 0 and an empty owner.
        db.addActivityLogs(new ActivityLogEntity(0, "", "app_session", 1L, "5", ""));
        ActivityLogWorker.Companion.sendLogsV2(app);
        // Two real seconds give the rejected request time to come back, and the idle then runs any
        // reply handling posted to the main thread.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        // A rejected upload leaves the row in place for a later attempt.
        assertEquals(1, db.getActivityLogs().size());
    }

    @Test
    public void forcedLogCollectionZipsAndUploads() throws Exception {
        // Splash always stores an analytics id before logs can be collected.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_VID", "ann@chat.example")
                .putString("PREF_MIXPANEL_UUID", "u-ann").commit();
        // The vid stored above names the zip file written below.
        StarLogger.init(app, 7);
        StarLogger.trace("hello");
        Robolectric.buildService(LogsUploaderService.class,
                new Intent(app, LogsUploaderService.class).putExtra("force", true)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(app.getFilesDir(), "firebase-storage/logs/ann@chat.example.zip").length() > 0);
        // After a successful upload, the local zip in LOG_PATH is deleted.
        assertFalse(new File(StarLogger.LOG_PATH, "ann@chat.example.zip").exists());

        // Without the force extra, and with start id 2, the service stops itself.
        ServiceController<LogsUploaderService> notListed = Robolectric.buildService(LogsUploaderService.class,
                new Intent(app, LogsUploaderService.class)).create().startCommand(0, 2);
        assertTrue(shadowOf(notListed.get()).isStoppedBySelf());
    }

    @Test
    public void failedUploadKeepsTheZip() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_VID", "ann@chat.example").commit();
        StarLogger.init(app, 7);
        // A file where the Storage stand-in's folder belongs makes the upload fail.
        assertTrue(new File(app.getFilesDir(), "firebase-storage").mkdirs() && new File(app.getFilesDir(), "firebase-storage/logs").createNewFile());
        Robolectric.buildService(LogsUploaderService.class,
                new Intent(app, LogsUploaderService.class).putExtra("force", true)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // When the upload fails, the zip stays in LOG_PATH.
        assertTrue(new File(StarLogger.LOG_PATH, "ann@chat.example.zip").exists());
    }
}
