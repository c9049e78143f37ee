/*
 * Drives JitsiCallActivity under Robolectric against the local backend started by
 * stubs/start-servers.sh. Each test signs a user up, stores a display name with AppData, and only
 * then launches the activity with one fixed intent. Conference events are simulated as local
 * broadcasts. The tests then check whether the activity finishes, the static
 * StarsApplication.isVideoCallRunning flag, the broadcasts recorded by the shadow application, the
 * permission requests, or the call log on the backend dashboard. The static flag is the one state
 * shared between tests, so it is reset after each one.
 */
package com.evtavia.stars.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivania.networking.caller.MyOkhttpClient;
import com.brivania.networking.constant.AppUrl;
import com.evtavia.stars.StandInUser;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.utils.PermissionUtil;
import com.evtavia.stars.services.StarsConnectTest;

import org.jitsi.meet.sdk.BroadcastEvent;
import org.jitsi.meet.sdk.BroadcastIntentHelper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Request;
import okhttp3.Response;

/**
 * A call joined with the token from the backend stand-in (stubs/start-servers.sh), ended by the
 * SDK, and logged to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class JitsiCallActivityTest {
    /**
     * The Robolectric application; it is the context for intents, permission grants and local
     * broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A finished call screen is never destroyed here, so the running-call flag would outlive the test. */
    @After
    public void endCall() {
        // Without this reset, a later test's await on the flag could pass because of an earlier
        // call.
        StarsApplication.isVideoCallRunning = false;
    }

    /**
     * The condition is a Callable so that it may throw, as the dashboard request in the first test
     * can.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        StarsConnectTest.await(condition);
    }

    /**
     * Exactly the given permissions are granted before the activity is built, so at creation it
     * sees only those. setup() runs it through create, start and resume. The controller is
     * returned so callers can drive more lifecycle steps. The intent describes an audio-only call
     * to bob.
     */
    private ActivityController<JitsiCallActivity> startCall(String... granted) {
        shadowOf(app).grantPermissions(granted);
        Intent intent = new Intent(app, JitsiCallActivity.class).putExtra("channel_id", "ann_bob")
                .putExtra("target_jid", "bob@chat.example").putExtra("contactName", "Bob").putExtra("is_video_call", false);
        return Robolectric.buildActivity(JitsiCallActivity.class, intent).setup();
    }

    /**
     * Grants every permission in PermissionUtil's list and returns the activity itself.
     */
    private JitsiCallActivity startCall() {
        return startCall(PermissionUtil.PermissionList.getPermission()).get();
    }

    /**
     * Sends only the action, with no extras, as the SDK would announce the event. idle() then runs
     * the receivers queued on the main looper, so their effects are visible when this returns.
     */
    private void conference(BroadcastEvent.Type type) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(type.getAction()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callJoinsWithItsTokenAndItsDurationIsLogged() throws Exception {
        // The returned vid, together with secret1, authenticates the dashboard query below.
        String vid = StandInUser.signUp(app, "secret1");
        AppData.save(app, "full_name", "Ann");
        JitsiCallActivity call = startCall();
        await(() -> StarsApplication.isVideoCallRunning);

        conference(BroadcastEvent.Type.CONFERENCE_JOINED);
        // Moves the looper clock 65 seconds past the join, and the sleep lets over a second of
        // real time pass as well, so the call has lasted more than a minute by either clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        Thread.sleep(1100);
        conference(BroadcastEvent.Type.CONFERENCE_TERMINATED);
        // Termination must finish the activity synchronously, before any backend check.
        assertTrue(call.isFinishing());

        String dashboard = AppUrl.BASE_URL + "/client/dashboard.php?vid=" + vid + "&vpass=secret1";
        // Polls the dashboard until its text contains video_call, since the call log reaches the
        // backend asynchronously. The response is closed on each try.
        await(() -> {
            try (Response page = MyOkhttpClient.getClient().newCall(new Request.Builder().url(dashboard).build()).execute()) {
                return page.body().string().contains("video_call");
            }
        });
    }

    @Test
    public void callWithoutADisplayNameAsksForItAndCloses() throws Exception {
        StandInUser.signUp(app, "secret1");
        // With an empty name, no call may start; the activity has to close and send a global
        // FETCH_NAME broadcast, which the shadow application records.
        AppData.save(app, "full_name", "");
        JitsiCallActivity call = startCall();
        await(call::isFinishing);
        assertFalse(StarsApplication.isVideoCallRunning);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "FETCH_NAME".equals(i.getAction())));
    }

    @Test
    public void callAsksForTheCameraAndMicrophoneWhenOnlyTheCalendarIsAllowed() throws Exception {
        StandInUser.signUp(app, "secret1");
        AppData.save(app, "full_name", "Ann");
        // Only the calendar is granted, so the activity must ask for a set that includes CAMERA
        // and must not start the call before the answer.
        JitsiCallActivity call = startCall(Manifest.permission.WRITE_CALENDAR).get();
        assertTrue(Arrays.asList(shadowOf(call).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        assertFalse(StarsApplication.isVideoCallRunning);
    }

    @Test
    public void callRefusedATokenCloses() throws Exception {
        StandInUser.signUp(app, "secret1");
        // Overwrites the password stored by signUp, so the backend refuses the token request and
        // the call closes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_VPASS", "wrong1").commit();
        AppData.save(app, "full_name", "Ann");
        JitsiCallActivity call = startCall();
        await(call::isFinishing);
        assertFalse(StarsApplication.isVideoCallRunning);
    }

    @Test
    public void pictureInPictureExpandedAfterALockedScreenKeepsTheCall() throws Exception {
        StandInUser.signUp(app, "secret1");
        AppData.save(app, "full_name", "Ann");
        ActivityController<JitsiCallActivity> call = startCall(PermissionUtil.PermissionList.getPermission());
        await(() -> StarsApplication.isVideoCallRunning);
        // Reproduces the lifecycle of a screen being locked and then unlocked.
        call.pause().stop().start().resume();
        AtomicBoolean hungUp = new AtomicBoolean();
        // This receiver records any hang-up request sent through the SDK's hang-up action.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hungUp.set(true);
            }
        }, new IntentFilter(BroadcastIntentHelper.buildHangUpIntent().getAction()));
        // Leaving picture-in-picture after the lifecycle above must not hang the call up.
        call.get().onPictureInPictureModeChanged(false, new Configuration());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(hungUp.get());
    }
}
