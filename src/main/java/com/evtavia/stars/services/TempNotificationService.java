package com.evtavia.stars.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.ui.SplashActivity;
import com.evtavia.stars.ui.StartConversationNewActivity;
import com.evtavia.stars.utils.NotificationClearReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local notifications for pushes: one per conversation listing its unseen messages, one for add
 * requests, and alerts (missed calls, parent requests). The incoming-call screen clears the alert
 * ids ALERT_ID and CALL_ENDED_ID.
 */
public class TempNotificationService {
    public static final int ALERT_ID = 50001;
    public static final int CALL_ENDED_ID = 500;
    public static final int ADD_REQUEST_ID = 501;
    private static final String CHANNEL_MESSAGES = "messages";
    private static final String CHANNEL_ALERTS = "alerts";
    /**
     * The "call ended" alert waits until the call screen has closed.
     */
    private static final long ALERT_DELAY = 3000;
    /**
     * Message lines per conversation uuid, shown until the notification is dismissed or the
     * conversation is opened.
     */
    private static final Map<String, List<String>> PENDING = new HashMap<>();
    /**
     * Set while the conversation details screen is open; it counts as showing the open conversation.
     */
    private static boolean onConversationDetail = false;

    private final Context context;

    public TempNotificationService(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setOnConversationDetail(boolean onConversationDetail) {
        TempNotificationService.onConversationDetail = onConversationDetail;
    }

    /**
     * Shows the message in its conversation's notification, unless the user has that
     * conversation on screen. Group lines are prefixed with the sender's name.
     */
    public void push(Message message) {
        Conversation conversation = message.getConversation();
        StarsConnect service = StarsApplication.xmppConnection;
        if (service != null && service.getNotificationService().isShown(conversation, onConversationDetail)) {
            return;
        }
        boolean group = conversation.getMode() == Conversation.MODE_MULTI;
        String title = group ? conversation.getMucOptions().getSubject() : conversation.getPushName();
        if (TextUtils.isEmpty(title)) {
            title = conversation.getName();
        }
        String line = group && message.getSender_name() != null
                ? message.getSender_name() + ": " + message.getBody() : message.getBody();
        List<String> lines;
        synchronized (PENDING) {
            lines = PENDING.get(conversation.getUuid());
            if (lines == null) {
                lines = new ArrayList<>();
                PENDING.put(conversation.getUuid(), lines);
            }
            lines.add(line);
            lines = new ArrayList<>(lines);
        }
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (String l : lines) {
            style.addLine(l);
        }
        Intent dismissed = new Intent(context, NotificationClearReceiver.class);
        dismissed.putExtra("uuid", conversation.getUuid());
        NotificationCompat.Builder builder = builder(CHANNEL_MESSAGES, title, line, null)
                .setStyle(style)
                .setNumber(lines.size())
                .setDeleteIntent(PendingIntent.getBroadcast(context, conversation.getUuid().hashCode(), dismissed, flags()));
        NotificationManagerCompat.from(context).notify(conversation.getUuid().hashCode(), builder.build());
    }

    /**
     * Drops the conversation's pending lines and its notification.
     */
    public static void clear(Context context, String conversationUuid) {
        synchronized (PENDING) {
            PENDING.remove(conversationUuid);
        }
        NotificationManagerCompat.from(context).cancel(conversationUuid.hashCode());
    }

    /**
     * Opens the contacts screen, where the request can be accepted.
     */
    public void push_add_request(Contact contact) {
        Intent intent = new Intent(context, StartConversationNewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationManagerCompat.from(context).notify(ADD_REQUEST_ID, builder(CHANNEL_ALERTS,
                context.getString(R.string.app_name),
                context.getString(R.string.notification_add_request, contact.getDisplayName()), intent).build());
    }

    /**
     * A null intent opens the app.
     */
    public void createAlertNotificationWithIntent(Context context, String title, String body, Intent intent) {
        NotificationManagerCompat.from(context).notify(ALERT_ID, builder(CHANNEL_ALERTS, title, body, intent).build());
    }

    public void createAlertWithDelay(Context context, String title, String body) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> NotificationManagerCompat.from(context)
                .notify(CALL_ENDED_ID, builder(CHANNEL_ALERTS, title, body, null).build()), ALERT_DELAY);
    }

    private NotificationCompat.Builder builder(String channel, String title, String body, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(channel, context.getString(
                    CHANNEL_MESSAGES.equals(channel) ? R.string.notification_channel_messages : R.string.notification_channel_alerts),
                    NotificationManager.IMPORTANCE_HIGH));
        }
        if (intent == null) {
            intent = new Intent(context, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, flags()));
    }

    private static int flags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
