/*
 * Covers an incoming audio call from bob to alice in three ways: through the Telecom connection
 * service, through taps on the call screen, and by simply waiting. Telecom delivers the call as a
 * Bundle of extras, while the screen receives the same fields as a serializable IncomingCallModel
 * under "data". Answering or accepting starts the call activity. Declining or letting the call
 * ring out finishes the screen and posts a missed-call alert under the general alert id.
 */
package com.evtavia.stars.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.PhoneAccountHandle;

import com.evtavia.stars.R;
import com.evtavia.stars.services.TempNotificationService;
import com.evtavia.stars.ui.IncomingCallActivity;
import com.evtavia.stars.ui.JitsiCallActivity;
import com.evtavia.stars.utils.IncomingCallModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** An incoming call through Telecom and the call screen: accepted, declined, or left to ring out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IncomingCallTest {
    /**
     * Read when each test instance is created; Robolectric has already set up the application by
     * then.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** No ringtone here, so the screen falls back to the raw sound, which the shadow player must know. */
    @Before
    public void registerFallbackSound() {
        // The media info is registered without any details; it only has to exist so that preparing
        // the fallback sound does not fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.nudge_sound),
                new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Same values as the Bundle in the Telecom test, so every path describes the same call.
     */
    private static IncomingCallModel audioCallFromBob() {
        IncomingCallModel model = new IncomingCallModel();
        model.setJid("bob@chat.example");
        model.setVid("bob@chat.example");
        model.setTarget_jid("alice@chat.example");
        model.setChannel_id("alice_bob");
        model.setCaller_name("Bob");
        model.setCall_type("audio_call");
        return model;
    }

    private String missedCallText() {
        // The missed-call alert is posted with no tag under the general alert id.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(null, TempNotificationService.ALERT_ID);
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void telecomCallShowsTheScreenAndIsAnsweredAsAnAudioCall() {
        Bundle extras = new Bundle();
        extras.putString("jid", "bob@chat.example");
        extras.putString("vid", "bob@chat.example");
        extras.putString("target_jid", "alice@chat.example");
        extras.putString("channel_id", "alice_bob");
        extras.putString("caller_name", "Bob");
        extras.putString("call_type", "audio_call");
        // The handle names this app's connection service, which is the one Telecom would bind to.
        PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(app, MyConnectionService.class), "Stars");
        Connection connection = Robolectric.setupService(MyConnectionService.class)
                .onCreateIncomingConnection(handle, new ConnectionRequest(handle, null, extras));
        // A new incoming connection starts in the ringing state and also opens the call screen.
        assertEquals(Connection.STATE_RINGING, connection.getState());

        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Bob", ((IncomingCallModel) screen.getSerializableExtra("data")).getCaller_name());

        // 0 is the audio-only video state, so the call activity is started with is_video_call
        // false. The extra's default in the check is true, so the check fails if the flag is
        // missing.
        connection.onAnswer(0);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(JitsiCallActivity.class.getName(), call.getComponent().getClassName());
        assertFalse(call.getBooleanExtra("is_video_call", true));
        assertEquals("bob@chat.example", call.getStringExtra("target_jid"));
        // Answering hands the call to the call activity and disconnects the Telecom connection.
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
    }

    @Test
    public void acceptJoinsTheCallAndDeclineReportsAMissedCall() {
        Intent intent = new Intent(app, IncomingCallActivity.class).putExtra("data", audioCallFromBob());
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
        screen.findViewById(R.id.accept_layout).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        // The call activity gets the channel and, as jid, the callee alice, which is the model's
        // target_jid.
        assertEquals("alice_bob", call.getStringExtra("channel_id"));
        assertEquals("alice@chat.example", call.getStringExtra("jid"));
        assertTrue(screen.isFinishing());

        // A new screen instance is built for the decline case, because the first one is already
        // finishing.
        screen = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
        screen.findViewById(R.id.end_layout).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("You missed a call from Bob", missedCallText());
    }

    @Test
    public void unansweredCallEndsAfterTwentySecondsAsMissed() {
        Intent intent = new Intent(app, IncomingCallActivity.class).putExtra("data", audioCallFromBob());
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
        // Twenty-one simulated seconds is one second past the twenty-second ring-out named in the
        // test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(screen.isFinishing());
        assertEquals("You missed a call from Bob", missedCallText());
    }
}
