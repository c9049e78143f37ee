/*
 * Feeds push payloads into the FCM service and into the ADM handler, then checks what the app
 * produced through Robolectric's shadows. The checks cover posted notifications and their content
 * intents, sent broadcasts, started activities, Telecom incoming calls, queued WorkManager work
 * and stored preferences. Each test starts with an account for alice in the database, so pushes
 * addressed to alice have an owner. WorkManager is set to run work synchronously, and the database
 * singleton is dropped after each test so the next test gets a new application's database.
 */
package com.evtavia.stars.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telecom.TelecomManager;

import androidx.work.WorkManager;

import com.brivania.slogger.StarLogger;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.persistance.DatabaseBackend;
import com.evtavia.stars.services.MyFirebaseMessagingService;
import com.evtavia.stars.services.NotificationService;
import com.evtavia.stars.services.TempNotificationService;
import com.evtavia.stars.ui.IncomingCallActivity;
import com.evtavia.stars.ui.StartConversationNewActivity;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.utils.IncomingCallModel;
import com.evtavia.stars.xmpp.jid.Jid;
import com.evtavia.stars.services.BackgroundUploadTest;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Pushes of each type, as FCM and ADM deliver them, reach their notification or broadcast. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushTest {
    /**
     * Call payload without its closing brace; tests append a push timestamp in seconds and then
     * "}" to get either a fresh or a stale call.
     */
    private static final String CALL = "{\"title\":\"Call\",\"caller_name\":\"Bob\",\"call_type\":\"audio_call\","
            + "\"target_vid\":\"alice@chat.example\",\"vid\":\"bob@chat.example\",\"channel_id\":\"alice_bob\",\"push_timestamp\":";
    private Application app;
    private Account account;
    private MyFirebaseMessagingService fcm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        account = new Account(Jid.fromString("alice@chat.example"), "secret");
        DatabaseBackend.getInstance(app).createAccount(account);
        // setupService creates the service and runs its onCreate before any message is delivered.
        fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
        BackgroundUploadTest.runWorkAtOnce(app);
    }

    @After
    public void resetDatabase() throws Exception {
        BackgroundUploadTest.forgetDatabase();
    }

    /**
     * Takes alternating keys and values; an odd number of arguments makes keyValues[i + 1] throw.
     * The main looper is idled afterwards so work the service posted to the main thread has run
     * before the assertions.
     */
    private void fcm(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        fcm.onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification(int id) {
        // Looks up a notification by id with no tag.
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(null, id);
    }

    private Intent openedBy(int id) {
        // Gives the intent wrapped in the notification's content PendingIntent, that is, what
        // tapping the notification would open.
        return shadowOf(notification(id).contentIntent).getSavedIntent();
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into "null", so an absent field fails as a mismatch
        // rather than as a NullPointerException.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void chatPushesCollectInTheirConversationUntilItIsOpened() throws Exception {
        fcm("jid", "bob@chat.example", "mesg_type", "chat", "title", "Bob", "body", "hi", "id", "m1");
        // Second push comes from the same bare address with a resource and a different type, and
        // it still lands in the same notification as the first.
        fcm("jid", "bob@chat.example/phone", "mesg_type", "accept", "title", "Bob", "body", "there", "id", "m2");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bob", text(n, Notification.EXTRA_TITLE));
        assertEquals("there", text(n, Notification.EXTRA_TEXT));
        // Both bodies are kept as separate lines while the main text shows the newest one.
        assertEquals(2, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);

        // Marking the conversation open clears its notification.
        new NotificationService(app).setOpenConversation(DatabaseBackend.getInstance(app)
                .findConversation(account, Jid.fromString("bob@chat.example")));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void admGroupPushShowsTheSubjectAndTheSender() throws Exception {
        Intent intent = new Intent().putExtra("jid", "trip@conference.messenger.example").putExtra("mesg_type", "chat")
                .putExtra("title", "ann@Trip").putExtra("body", "hello").putExtra("id", "g1");
        new SampleADMMessageHandlerJobBase().onMessage(app, intent);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Trip", text(n, Notification.EXTRA_TITLE));
        assertEquals("ann: hello", text(n, Notification.EXTRA_TEXT));
    }

    @Test
    public void connectAsksToAddAndParentApprovalAlertsAndBroadcasts() {
        fcm("jid", "bob@chat.example", "mesg_type", "connect", "title", "Bob");
        // An add request has its own notification id, separate from the general alert id.
        assertEquals("Bob sent you an add request", text(notification(TempNotificationService.ADD_REQUEST_ID), Notification.EXTRA_TEXT));

        fcm("mesg_type", "parent_approval", "title", "Approved", "body", "Your parent approved you");
        assertEquals("Approved", text(notification(TempNotificationService.ALERT_ID), Notification.EXTRA_TITLE));
        // A parent approval both posts an alert and sends a PARENT_APPROVE broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "PARENT_APPROVE".equals(i.getAction())));
    }

    @Test
    public void parentPushesOpenTheirScreens() {
        fcm("mesg_type", "parent_request", "title", "Request", "body", "Ann asks to chat");
        assertEquals(StartConversationNewActivity.class.getName(), openedBy(TempNotificationService.ALERT_ID).getComponent().getClassName());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "PARENT_REQUEST".equals(i.getAction())));

        fcm("mesg_type", "parent_dash", "title", "Activity", "body", "See", "target_vid", "kid@chat.example");
        // For parent_dash, the push's target_vid travels to the opened screen as the "targetVid"
        // extra.
        assertEquals("kid@chat.example", openedBy(TempNotificationService.ALERT_ID).getStringExtra("targetVid"));
    }

    @Test
    public void admCallOpensTheCallScreenAndBadSendersAreDropped() {
        SampleADMMessageHandlerJobBase adm = new SampleADMMessageHandlerJobBase();
        adm.onMessage(app, new Intent().putExtra("jid", "bob@chat.example").putExtra("mesg_type", "voip_push")
                .putExtra("body", CALL + System.currentTimeMillis() / 1000 + "}"));
        // The call screen gets the parsed call as a serializable "data" extra, with target and
        // caller taken from the JSON body.
        IncomingCallModel call = (IncomingCallModel) shadowOf(app).getNextStartedActivity().getSerializableExtra("data");
        assertEquals("alice@chat.example", call.getTarget_jid());
        assertEquals("bob@chat.example", call.getVid());

        // Over ADM a sender that is not a valid address produces no notification at all; over FCM
        // the same input still notifies, as the last test shows.
        adm.onMessage(app, new Intent().putExtra("jid", "not a jid").putExtra("mesg_type", "chat").putExtra("body", "x"));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void freshCallRingsThroughTelecomAndAStaleOneIsMissed() {
        fcm("jid", "bob@chat.example", "mesg_type", "voip_push", "body", CALL + System.currentTimeMillis() / 1000 + "}");
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        // A call with a current timestamp is handed to Telecom, and the call type travels in the
        // incoming call's extras.
        assertEquals("audio_call", shadowOf(telecom).getOnlyIncomingCall().extras.getString("call_type"));
        // A call Telecom refuses still shows the call screen.
        shadowOf(telecom).denyIncomingCall(shadowOf(telecom).getOnlyIncomingCall());
        assertEquals(IncomingCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A push timestamp of 1000 seconds after the epoch is long past, so the call is reported
        // as missed instead of ringing.
        fcm("jid", "bob@chat.example", "mesg_type", "voip_push", "body", CALL + "1000}");
        assertEquals("You missed a call from Bob", text(notification(TempNotificationService.ALERT_ID), Notification.EXTRA_TEXT));
    }

    @Test
    public void logRequestUploadsTheLogsAndTokensAreKept() throws Exception {
        // The stored vid names the zip file that is checked below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_VID", "alice@chat.example").commit();
        StarLogger.init(app, 7);
        fcm("mesg_type", "push_logs");
        // The log request queues exactly one work item under this tag; with synchronous work the
        // zip is already written when the next line runs.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("BACKUP_WORKER_TAG").get().size());
        assertTrue(new File(app.getFilesDir(), "firebase-storage/logs/alice@chat.example.zip").length() > 0);

        fcm.onNewToken("t1");
        // The new token is stored under FIREBASE_TOKEN in the GLOBAL_PREF preferences.
        assertEquals("t1", AppData.getString("GLOBAL_PREF", app, "FIREBASE_TOKEN"));
    }

    @Test
    public void unknownTypesAndBadSendersStillNotify() {
        fcm("jid", "bob@chat.example", "mesg_type", "poke", "title", "Bob", "body", "?");
        // An unrecognised mesg_type still posts an alert, titled "New message" instead of the
        // push's own title.
        assertEquals("New message", text(notification(TempNotificationService.ALERT_ID), Notification.EXTRA_TITLE));

        fcm("jid", "not a jid", "mesg_type", "chat", "title", "Hey", "body", "plain");
        assertEquals("plain", text(notification(TempNotificationService.ALERT_ID), Notification.EXTRA_TEXT));
    }
}
