package com.evtavia.stars.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Pair;

import com.evtavia.stars.R;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.xmpp.jid.Jid;

import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

import github.ankushsachdeva.emojicon.ChatPlusPopup;

/**
 * Static helpers for showing entities on screen.
 */
public final class UIHelper {

    /**
     * Tile colours for generated avatars.
     */
    private static final int[] TILE_COLORS = {
            0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3, 0xFF009688,
            0xFF4CAF50, 0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFF607D8B, 0xFFF44336
    };

    private UIHelper() {
    }

    /**
     * The same name always gets the same tile colour.
     */
    public static int getColorForName(String name) {
        return TILE_COLORS[Math.floorMod(name.hashCode(), TILE_COLORS.length)];
    }

    /**
     * A line break in a message body; its text is drawn smaller.
     */
    public static final Pattern NEW_LINE = Pattern.compile("\n");

    /**
     * "just now", minutes, the time today, else the date.
     */
    public static String readableTimeDifference(Context context, long time) {
        long diff = System.currentTimeMillis() - time;
        if (diff < 60 * 1000L) {
            return context.getString(R.string.just_now);
        } else if (diff < 60 * 60 * 1000L) {
            return context.getString(R.string.minutes_ago, (int) (diff / 60000));
        } else if (DateUtils.isToday(time)) {
            return DateFormat.getTimeFormat(context).format(new Date(time));
        }
        return DateFormat.getDateFormat(context).format(new Date(time));
    }

    /**
     * The date and time of a message row.
     */
    public static String readableTimeDifferenceFull(Context context, long time) {
        Date date = new Date(time);
        if (DateUtils.isToday(time)) {
            return DateFormat.getTimeFormat(context).format(date);
        }
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * Received: the group nick or the contact's name. Sent: the account's user name.
     */
    public static String getMessageDisplayName(Message message) {
        Conversation conversation = message.getConversation();
        if (message.getStatus() <= Message.STATUS_RECEIVED) {
            if (conversation.getMode() == Conversation.MODE_MULTI) {
                Contact contact = message.getContact();
                if (contact != null) {
                    return contact.getDisplayName();
                }
                return message.getSender_name() != null ? message.getSender_name() : "";
            }
            return conversation.getContact().getDisplayName();
        }
        return conversation.getAccount().getJid().getLocalpart();
    }

    /**
     * Tells apart the senders of neighbouring group rows; all own messages count as one sender.
     */
    public static String getDisplayedMucSender(Message message) {
        return message.getStatus() <= Message.STATUS_RECEIVED ? getMessageDisplayName(message) : "";
    }

    public static String getMediaMessageText(Context context, Message message) {
        boolean received = message.getStatus() <= Message.STATUS_RECEIVED;
        String body = message.getBody() == null ? "" : message.getBody();
        if (message.getType() == 6 || body.startsWith("video_send_request")) {
            return context.getString(received ? R.string.video_received : R.string.video_sent);
        } else if (message.getType() == 7 || body.startsWith("audio_send_request")) {
            return context.getString(received ? R.string.audio_received : R.string.audio_sent);
        }
        return context.getString(received ? R.string.photo_received : R.string.photo_sent);
    }

    /**
     * An event line "event|||argument" in words; the sender is "You" for own events and
     * senderName (or the message's display name when null) otherwise.
     */
    public static String getNotificationMessageText(Context context, String senderName, Message message) {
        String[] parts = message.getBody().split("\\|\\|\\|");
        String who = message.getStatus() > Message.STATUS_RECEIVED ? context.getString(R.string.you)
                : senderName != null ? senderName : getMessageDisplayName(message);
        String argument = parts.length > 1 ? parts[1] : "";
        String name = nameOf(message, argument);
        switch (parts[0]) {
            case "add_request_accepted":
                return context.getString(R.string.event_request_accepted, who);
            case "added_to_group":
                return context.getString(R.string.event_added_to_group, who, name);
            case "joined_group":
                return context.getString(R.string.event_joined_group, who);
            case "topic_changed":
                return context.getString(R.string.event_topic_changed, who, argument);
            case "group_pic_changed":
                return context.getString(R.string.event_group_pic_changed, who);
            case "banned_from_group":
                return context.getString(R.string.event_banned, who, name);
            case "unbanned_from_group":
                return context.getString(R.string.event_unbanned, who, name);
            case "removed_from_group":
                return context.getString(R.string.event_removed, who, name);
            case "left_group":
                return context.getString(R.string.event_left_group, name);
            case "delete_group":
                return context.getString(R.string.event_group_deleted, who);
        }
        return message.getBody();
    }

    /**
     * A JID argument as the roster name, else its local part; anything else as it is.
     */
    private static String nameOf(Message message, String argument) {
        try {
            Jid jid = Jid.fromString(argument);
            if (jid.getLocalpart() == null) {
                return argument;
            }
            Contact contact = message.getConversation().getAccount().getRoster().getContact(jid);
            return contact != null ? contact.getDisplayName() : jid.getLocalpart();
        } catch (Exception e) {
            return argument;
        }
    }

    /**
     * The body as HTML for the rows: text escaped, line breaks kept, emoticon tags as images whose
     * source is the drawable id, all inside a customfont tag the rows style.
     */
    public static CharSequence getFormattedText(Context context, Message message) {
        String html = TextUtils.htmlEncode(message.getMergedBody() == null ? "" : message.getMergedBody());
        for (Map.Entry<String, Integer> emoticon : ChatPlusPopup.availableEmotis.entrySet()) {
            html = html.replace(TextUtils.htmlEncode(emoticon.getKey()), "<img src=\"" + emoticon.getValue() + "\">");
        }
        return "<customfont>" + NEW_LINE.matcher(html).replaceAll("<br>") + "</customfont>";
    }

    /**
     * Kind and size of a message's file, e.g. "JPEG image, 1.2 MB".
     */
    public static String getFileDescriptionString(Context context, Message message) {
        String mime = sharedFileHandler.getMimeType(message.getRelativeFilePath() == null ? "" : message.getRelativeFilePath());
        String kind = mime == null ? context.getString(R.string.file) : mime;
        return kind + ", " + Formatter.formatShortFileSize(context, message.getImageParams().size);
    }

    /**
     * The text a message shows in a list, and whether that text describes rather than quotes it.
     */
    public static Pair<String, Boolean> getMessagePreview(Context context, Message message) {
        if (message.isMediaMessage()) {
            return new Pair<>(getMediaMessageText(context, message), true);
        } else if (message.isNotificationMessage()) {
            return new Pair<>(getNotificationMessageText(context, null, message), true);
        }
        return new Pair<>(message.getBody(), false);
    }
}
