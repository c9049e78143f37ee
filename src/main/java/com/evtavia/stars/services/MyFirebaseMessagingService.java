/*
 * Handles the app's incoming push data messages and token refreshes. onMessageReceived reads
 * "mesg_type" and "jid" from the data map, records the arrival time for analytics, then
 * dispatches. Control types (log upload, parent and child notices) are handled first and return
 * early. Every other push needs a valid jid and goes on to a chat notification built through
 * createNotification and parseChat, a contact add request, or an incoming or missed call. Failures
 * on those paths go to triggerLog, which shows a generic new-message notice and tracks the miss,
 * while onNewToken stores the new token and broadcasts it inside the app.
 */
package com.evtavia.stars.services;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.call.CallHandler;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.ui.IncomingCallActivity;
import com.evtavia.stars.ui.StartConversationNewActivity;
import com.evtavia.stars.ui.WebAppActivity;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.utils.IncomingCallModel;
import com.evtavia.stars.xmpp.jid.Jid;
import com.evtavia.stars.xmpp.stanzas.MessagePacket;
import com.brivania.common.Logger;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    String LOG = getClass().getSimpleName();

    @Override
    public void onCreate() {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.d("MyFirebaseMsgService", "From: Testing " + remoteMessage.getData());

        // Either value is null when its key is absent; the checks below cope with that through
        // TextUtils.isEmpty and by calling equals on the constant first.
        String jid = remoteMessage.getData().get("jid");
        String mesgType = remoteMessage.getData().get("mesg_type");
        try {
            // Wrapped on its own so that an analytics failure never stops the push from being
            // handled.
            StarsApplication.updateMixpanelProfile(getBaseContext(), "last_notification_time", new Date());
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Each control type returns once handled; an empty or unmatched type falls through to the
        // jid-based handling below.
        if (!TextUtils.isEmpty(mesgType)) {
            if (mesgType.equals("push_logs")) {
                try {
                    // The "force" extra reaches only the pre-Android 12 service start; the
                    // WorkManager request carries no data.
                    Intent startIntent = new Intent(getBaseContext(), LogsUploaderService.class);
                    startIntent.putExtra("force", true);
                    // Android 12+ restricts starting foreground services from the background, so use WorkManager there
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LogUploadWorker.class)
                                .addTag("BACKUP_WORKER_TAG").build();
                        WorkManager.getInstance(getBaseContext()).enqueue(request);

                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(startIntent);
                    } else {
                        startService(startIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // The alert has no tap target, and the global "PARENT_APPROVE" broadcast lets any
            // registered receiver react.
            if (mesgType.equals("parent_approval")) {
                String title = remoteMessage.getData().get("title");
                String body = remoteMessage.getData().get("body");
                TempNotificationService temp = new TempNotificationService(getBaseContext());
                temp.createAlertNotificationWithIntent(getBaseContext(), title, body, null);
                sendBroadcast(new Intent("PARENT_APPROVE"));
                return;
            }
            if (mesgType.equals("parent_dash")) {
                String title = remoteMessage.getData().get("title");
                String body = remoteMessage.getData().get("body");
                String target_vid = remoteMessage.getData().get("target_vid");
                // The intent is handed to the notification with the "activity" redirect and target
                // vid; CLEAR_TASK with NEW_TASK makes the launch start a fresh task, which also
                // suits a launch from a service context.
                Intent notifyIntent = new Intent(getBaseContext(), WebAppActivity.class);
                notifyIntent.putExtra("redirect", "activity");
                notifyIntent.putExtra("targetVid", target_vid);
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                TempNotificationService temp = new TempNotificationService(getBaseContext());
                temp.createAlertNotificationWithIntent(getBaseContext(), title, body, notifyIntent);
                return;
            }
            if (mesgType.equals("parent_request")) {
                String title = remoteMessage.getData().get("title");
                String body = remoteMessage.getData().get("body");
                Intent notifyIntent = new Intent(getBaseContext(), StartConversationNewActivity.class);
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                TempNotificationService temp = new TempNotificationService(getBaseContext());
                temp.createAlertNotificationWithIntent(getBaseContext(), title, body, notifyIntent);
                sendBroadcast(new Intent("PARENT_REQUEST"));
                return;
            }
            if (mesgType.equals("child_accepted")) {
                String title = remoteMessage.getData().get("title");
                String body = remoteMessage.getData().get("body");
                Intent notifyIntent = new Intent(getBaseContext(), WebAppActivity.class);
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                TempNotificationService temp = new TempNotificationService(getBaseContext());
                temp.createAlertNotificationWithIntent(getBaseContext(), title, body, notifyIntent);
                return;
            }
        }


        // Every push that reaches this point, including one with no mesg_type, needs a valid jid.
        // An invalid one is tracked as "invalid_jid" and shown only as a plain title/body alert,
        // with no further handling.
        if (!Jid.validateJid(jid)) {
            try {
                JSONObject object = new JSONObject();
                object.put("fromjid", jid);
                Logger.trackMixpanelIgnoreState(MyFirebaseMessagingService.this, "invalid_jid", object);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String title = remoteMessage.getData().get("title");
                String body = remoteMessage.getData().get("body");
                TempNotificationService temp = new TempNotificationService(getBaseContext());
                temp.createAlertNotificationWithIntent(getBaseContext(), title, body, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        String body = remoteMessage.getData().get("body");
        String id = remoteMessage.getData().get("id");
        String title = remoteMessage.getData().get("title");
        // "chat" and "accept" share the message notification path.
        if (mesgType != null && (mesgType.equals("chat") || mesgType.equals("accept"))) {
            createNotification(body, jid, id, title);
        } else if ("connect".equals(mesgType)) {
            try {
                // Uses the first stored account. An empty account list or an unknown contact
                // throws, and the catch still shows a generic notice through triggerLog.
                Account account = new ConversationOperation(getBaseContext()).getAccounts().get(0);
                Contact contact = account.getRoster().getContact(Jid.fromString(jid));
                contact.setPushTitle(title);
                TempNotificationService temp = new TempNotificationService(getBaseContext());
                temp.push_add_request(contact);
            } catch (Exception e) {
                e.printStackTrace();
                triggerLog("Connect Type ", e.getMessage(), true);
            }

        } else if ("voip_push".equals(mesgType)) {
            try {
                // For call pushes the body is itself a JSON object; getString throws on any
                // missing field, which sends the push to triggerLog.
                JSONObject object = new JSONObject(body);
                String caller_title = object.getString("title");
                String caller_name = object.getString("caller_name");
                String call_type = object.getString("call_type");
                String target_vid = object.getString("target_vid");
                String vid = object.getString("vid");
                String channel_id = object.getString("channel_id");
                // optLong returns 0 when push_timestamp is missing, so the age becomes the whole
                // epoch time and the call counts as missed.
                long push_timestamp = object.optLong("push_timestamp");
                Calendar cal = Calendar.getInstance();
                // age of the push in seconds; stale call pushes only produce a missed-call notification
                long time_diff = (((cal.getTimeInMillis()) / 1000) - push_timestamp);
                Logger.d("voip_push", "" + time_diff);

                // Rings only when no video call is running and the push is under 30 seconds old.
                // For example, a push sent at 1000 and received at 1025 gives 25 and rings; one
                // received at 1040 gives 40 and only posts the missed-call alert.
                if (!StarsApplication.isVideoCallRunning && time_diff < 30) {
                    IncomingCallModel model = new IncomingCallModel();
                    model.setBody(caller_name);
                    model.setTitle(caller_title);
                    model.setMesg_type(mesgType);
                    model.setJid(jid);
                    model.setVid(vid);
                    model.setCall_type(call_type);
                    model.setTarget_jid(target_vid);
                    // The current time in milliseconds gives each call model a fresh id.
                    model.setId(String.valueOf(System.currentTimeMillis()));
                    model.setChannel_id(channel_id);
                    model.setCaller_name(caller_name);
                    // A channel id such as "conf_42" marks a group call.
                    if (channel_id.startsWith("conf_"))
                        model.setGroupCall(true);
                    else
                        model.setGroupCall(false);
                    Logger.d("isGroupCall", "" + model.isGroupCall());
                    // Oreo and later hand the call to CallHandler. Older versions open
                    // IncomingCallActivity directly with the model as the "data" extra, and
                    // NEW_TASK is needed to start an activity from a service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        CallHandler callHandler = new CallHandler();
                        callHandler.initializeCall(getBaseContext(), model);
                    } else {
                        Intent notifyIntent = new Intent(getBaseContext(), IncomingCallActivity.class);
                        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        notifyIntent.putExtra("data", model);
                        getBaseContext().startActivity(notifyIntent);
                    }
                } else {
                    TempNotificationService temp = new TempNotificationService(getBaseContext());
                    temp.createAlertNotificationWithIntent(getBaseContext(), getString(R.string.stars_call), getString(R.string.you_missed_call_from, caller_name), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                triggerLog("VOIP Type ", e.getMessage(), true);
            }
        } else {
            // Any other type, including null, is tracked and still surfaces as a generic
            // new-message alert.
            triggerLog("Unknown Type ", mesgType, true);
        }
    }

    /**
     * The disp flag decides whether the generic new-message alert is shown; the
     * "missed_notification" event with the push type and detail is tracked in either case. Every
     * caller in this class passes true.
     */
    private void triggerLog(String pushType, String message, boolean disp) {
        try {
            if (disp) {
                TempNotificationService temp = new TempNotificationService(getBaseContext());
                temp.createAlertNotificationWithIntent(getBaseContext(), getString(R.string.new_message), getString(R.string.you_have_a_new_message), null);
            }
            JSONObject object = new JSONObject();
            object.put("msg", pushType);
            object.put("extra", message);
            Logger.trackMixpanelIgnoreState(MyFirebaseMessagingService.this, "missed_notification", object);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Wraps the push fields in a chat MessagePacket so that parseChat can treat it like a received
     * stanza. The push id is set as the remote message id before TempNotificationService.push, and
     * any failure falls back to triggerLog.
     */
    private void createNotification(String body, String jid, String id, String title) {
        try {
            TempNotificationService temp = new TempNotificationService(getBaseContext());
            MessagePacket messagePacket = new MessagePacket();
            messagePacket.setBody(body);
            messagePacket.setType(MessagePacket.TYPE_CHAT);
            messagePacket.setFrom(Jid.fromString(jid));
            Message message = parseChat(messagePacket, title, isGroup(jid));
            message.setRemoteMsgId(id);
            temp.push(message);
        } catch (Exception e) {
            e.printStackTrace();
            triggerLog("chat or create Type ", e.getMessage(), true);
        }
    }

    /**
     * A null jid is never a group; otherwise only jids ending in the conference domain count.
     */
    private boolean isGroup(String jid) {
        boolean isGroup = false;
        if (jid != null && jid.endsWith("conference.messenger.example")) {
            isGroup = true;
        }
        return isGroup;
    }

    /**
     * Finds or creates the conversation for the sender's bare jid under the first account, looks
     * up the sender, applies the push title, and returns a received Message. Returns null only
     * when the packet has no sender.
     */
    private Message parseChat(MessagePacket packet, String title, boolean isGroup) {
        Jid from_jid = packet.getFrom();
        String sender_name = null;
        Logger.d(LOG, "SV: Processing Message Chat packet parseChat A " + packet.toString());
        if (from_jid == null) {
            return null;
        }

        ConversationOperation conversationOperation = new ConversationOperation(getBaseContext());
        Account account = conversationOperation.getAccounts().get(0);
        Conversation conversation = conversationOperation.findOrCreateConversation(account, from_jid.toBareJid(), isGroup);
        // Looks in the database by the full jid string first and falls back to the account roster.
        Contact usr = conversationOperation.getDatabaseBackend().findContactByJid(from_jid.toString());
        if (usr == null) {
            usr = account.getRoster().getContact(from_jid);
            Logger.e("MyFirebaseMessaging", "getting from roaster");
        } else {
            Logger.e("MyFirebaseMessaging", "Fetched from database");
        }
        // When neither lookup finds the sender, the push title, subject and push flag are left
        // unset and sender_name stays null.
        if (usr != null) {
            if (isGroup) {
                try {
                    usr.setAvatar(conversation.getAttribute("avatar"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (isGroup) {
                // group push titles come as "sender@subject"
                String[] array = title.split("@");
                if (array.length > 1) {
                    sender_name = array[0];
                    conversation.getMucOptions().setSubject(array[1]);
                } else {
                    conversation.getMucOptions().setSubject(title);
                }
            }
            conversation.setPushName(title);
            usr.setAccount(conversation.getAccount());
            conversation.setProfileContact(usr);
            conversation.setPushNotification(true);
        }
        String style = packet.getStyle();
        // The message takes its text from the packet body and is marked as received.
        Message message = new Message(conversation, packet.getBody(), 0, Message.STATUS_RECEIVED, style);

        message.setSender_name(sender_name);

        return message;
    }

    /**
     * Called if the FCM token is updated; stores it and broadcasts it locally.
     */
    @Override
    public void onNewToken(String token) {
        Logger.d("MyFirebaseMsgService", "Refreshed token: " + token);
        // The token is saved under "FIREBASE_TOKEN" in "GLOBAL_PREF" before the broadcast, so it
        // can still be read later if no receiver is listening now.
        AppData.save("GLOBAL_PREF", getBaseContext(), "FIREBASE_TOKEN", token);
        sendRegistrationToServer(token);
    }

    /**
     * Broadcasts the new token locally so that other components can register it.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        Logger.d("sender", "Broadcasting Token " + token);
        Intent intent = new Intent("token-update");
        intent.putExtra("token", token);
        // LocalBroadcastManager keeps the "token-update" intent inside this app's process, so only
        // receivers registered with it get the token.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
