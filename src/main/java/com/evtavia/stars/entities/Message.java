/*
 * Models a chat message both in memory and as a database row: fromCursor builds one from a row of
 * table messages and getContentValues writes the same columns back, so the two must change
 * together. New outgoing messages come from the public constructors, which take their
 * conversation's UUID and JID, a random UUID and the current time. The Conversation object itself
 * is not stored; after fromCursor it is null until setConversation is called, and getContact
 * depends on it. The fields downloadable, sender_name and uploadModifiedFilePath live only in
 * memory.
 */
package com.evtavia.stars.entities;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.BitmapFactory;

import com.evtavia.stars.utils.MyStyle;
import com.evtavia.stars.xmpp.jid.InvalidJidException;
import com.evtavia.stars.xmpp.jid.Jid;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

/**
 * A chat message, a row of table messages. status 0 or less is a received message, above 0 a sent
 * one (see STATUS_*), and 9 one the user deleted; received messages start unread; type 0 is text and 5, 6 and 7 received image, video and audio.
 * read_status is stored as 1 (read) or 0.
 */
public class Message {

    /**
     * The constructor treats any status above STATUS_RECEIVED as already read.
     */
    public static final int STATUS_RECEIVED = 0;
    public static final int STATUS_UNSEND = 1;
    public static final int STATUS_SEND = 2;
    public static final int STATUS_SEND_FAILED = 3;
    public static final int STATUS_WAITING = 5;
    public static final int STATUS_SEND_RECEIVED = 7;
    public static final int STATUS_SEND_DISPLAYED = 8;

    /**
     * The values of type that mark media and notification (event or call invite) messages.
     */
    private static final int[] MEDIA_TYPES = {1, 2, 5, 6, 7, 8, 9};
    private static final int[] NOTIFICATION_TYPES = {10, 11, 12, 14, 15, 16, 17};

    private final String uuid;
    private String conversationUuid;
    /**
     * Not written by getContentValues; only its UUID in conversationUuid reaches the database, and
     * setConversation keeps the two in step.
     */
    private Conversation conversation;
    /**
     * Milliseconds since the epoch when set by the constructor, from System.currentTimeMillis.
     */
    private long timeSent;
    private Jid counterpart;
    /**
     * For group messages, the real sender's JID, which getContact looks up in the roster; new
     * messages start with null.
     */
    private Jid trueCounterpart;
    private String body;
    private int encryption;
    private int status;
    private int type;
    private String relativeFilePath;
    private String uploadModifiedFilePath;
    private String serverMsgId;
    private String remoteMsgId;
    private boolean read;
    private String sender_name;
    /**
     * Transfer state for the message row, held in memory only and never stored.
     */
    private Downloadable downloadable;
    /**
     * The style column as stored, and parsed.
     */
    public String messageStyleString;
    /**
     * getContentValues stores messageStyleString, not this parsed form, so a change to one without
     * the other is not saved as the parsed form shows it.
     */
    public MyStyle message_style;
    public JSONObject urlMetaData;
    /**
     * Resource id to local path of each file of a multi-file message.
     */
    public HashMap resourcePaths;

    /**
     * Starts an outgoing text message as STATUS_UNSEND with no style, which also makes it read,
     * since 1 > 0.
     */
    public Message(Conversation conversation, String body, int encryption) {
        this(conversation, body, encryption, STATUS_UNSEND, null);
    }

    public Message(Conversation conversation, String body, int encryption, int status, String style) {
        // A fresh random UUID, the conversation's own JID as counterpart, no true counterpart, the
        // current time and type 0 (text); conversation must not be null.
        this(UUID.randomUUID().toString(), conversation.getUuid(), conversation.getJid(), null, body,
                System.currentTimeMillis(), encryption, status, 0, style);
        // Set after the delegating call because this(...) must come first and the private
        // constructor takes only the conversation's UUID.
        this.conversation = conversation;
    }

    private Message(String uuid, String conversationUuid, Jid counterpart, Jid trueCounterpart,
                    String body, long timeSent, int encryption, int status, int type, String style) {
        this.uuid = uuid;
        this.conversationUuid = conversationUuid;
        this.counterpart = counterpart;
        this.trueCounterpart = trueCounterpart;
        this.body = body;
        this.timeSent = timeSent;
        this.encryption = encryption;
        this.status = status;
        this.type = type;
        // Sent messages start read and received ones unread: status 2 gives true, status 0 gives
        // false; fromCursor then overwrites this with the stored read_status.
        this.read = status > STATUS_RECEIVED;
        this.messageStyleString = style;
        this.message_style = style == null ? null : new MyStyle(style);
    }

    /**
     * Rebuilds a message from the cursor's current row, which must carry every column named here;
     * the annotation silences the lint warning that getColumnIndex may return -1. conversation
     * stays null.
     */
    @SuppressLint("Range")
    public static Message fromCursor(Cursor cursor) {
        Message message = new Message(cursor.getString(cursor.getColumnIndex("uuid")),
                cursor.getString(cursor.getColumnIndex("conversationUuid")),
                jid(cursor.getString(cursor.getColumnIndex("counterpart"))),
                jid(cursor.getString(cursor.getColumnIndex("trueCounterpart"))),
                cursor.getString(cursor.getColumnIndex("body")),
                cursor.getLong(cursor.getColumnIndex("timeSent")),
                cursor.getInt(cursor.getColumnIndex("encryption")),
                cursor.getInt(cursor.getColumnIndex("status")),
                cursor.getInt(cursor.getColumnIndex("type")),
                cursor.getString(cursor.getColumnIndex("style")));
        message.relativeFilePath = cursor.getString(cursor.getColumnIndex("relativeFilePath"));
        message.serverMsgId = cursor.getString(cursor.getColumnIndex("serverMsgId"));
        message.remoteMsgId = cursor.getString(cursor.getColumnIndex("remoteMsgId"));
        // Replaces the status-based default from the constructor: a stored 1 means read, any other
        // value unread.
        message.read = cursor.getInt(cursor.getColumnIndex("read_status")) == 1;
        String metadata = cursor.getString(cursor.getColumnIndex("metadata"));
        if (metadata != null) {
            try {
                // Unparsable metadata is ignored and leaves urlMetaData null, so the next
                // getContentValues writes null to the metadata column.
                message.urlMetaData = new JSONObject(metadata);
            } catch (JSONException ignored) {
            }
        }
        return message;
    }

    private static Jid jid(String value) {
        try {
            // Both a null column and an unparsable value become null, so users of counterpart and
            // trueCounterpart must handle null.
            return value == null ? null : Jid.fromString(value, true);
        } catch (InvalidJidException e) {
            return null;
        }
    }

    /**
     * Writes the same fifteen columns fromCursor reads; JIDs go out in their string form, which
     * jid() parses back on reading.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("conversationUuid", conversationUuid);
        values.put("counterpart", counterpart == null ? null : counterpart.toString());
        values.put("trueCounterpart", trueCounterpart == null ? null : trueCounterpart.toString());
        values.put("body", body);
        values.put("timeSent", timeSent);
        values.put("encryption", encryption);
        values.put("status", status);
        values.put("type", type);
        values.put("relativeFilePath", relativeFilePath);
        values.put("serverMsgId", serverMsgId);
        values.put("remoteMsgId", remoteMsgId);
        values.put("style", messageStyleString);
        values.put("metadata", urlMetaData == null ? null : urlMetaData.toString());
        values.put("read_status", read ? 1 : 0);
        return values;
    }

    public String getUuid() {
        return uuid;
    }

    public String getConversationUuid() {
        return conversationUuid;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
        // Keeps the stored conversationUuid matching the object; a null conversation throws here.
        this.conversationUuid = conversation.getUuid();
    }

    /**
     * In a single chat the conversation's contact; in a group the roster entry of the real
     * sender, or null when it is not known.
     */
    public Contact getContact() {
        // Throws NullPointerException when conversation is null, as after fromCursor without
        // setConversation.
        if (conversation.getMode() == Conversation.MODE_SINGLE) {
            return conversation.getContact();
        }
        return trueCounterpart == null ? null : conversation.getAccount().getRoster().getContact(trueCounterpart);
    }

    public Jid getCounterpart() {
        return counterpart;
    }

    public Jid getTrueCounterpart() {
        return trueCounterpart;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getTimeSent() {
        return timeSent;
    }

    public void setTime(long timeSent) {
        this.timeSent = timeSent;
    }

    public int getEncryption() {
        return encryption;
    }

    public void setEncryption(int encryption) {
        this.encryption = encryption;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getRelativeFilePath() {
        return relativeFilePath;
    }

    public void setRelativeFilePath(String relativeFilePath) {
        this.relativeFilePath = relativeFilePath;
    }

    /**
     * The path of a transcoded copy to upload instead of the original file.
     */
    public String getUploadModifiedFilePath() {
        // Not written by getContentValues, so it is gone once the message is reloaded from the
        // database.
        return uploadModifiedFilePath;
    }

    public void setUploadModifiedFilePath(String uploadModifiedFilePath) {
        this.uploadModifiedFilePath = uploadModifiedFilePath;
    }

    public String getServerMsgId() {
        return serverMsgId;
    }

    public void setServerMsgId(String serverMsgId) {
        this.serverMsgId = serverMsgId;
    }

    public String getRemoteMsgId() {
        return remoteMsgId;
    }

    public void setRemoteMsgId(String remoteMsgId) {
        this.remoteMsgId = remoteMsgId;
    }

    public boolean isRead() {
        return read;
    }

    public void markRead() {
        read = true;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    public String getSender_name() {
        return sender_name;
    }

    public JSONObject getUrlMetaData() {
        return urlMetaData;
    }

    public void setUrlMetaData(JSONObject urlMetaData) {
        this.urlMetaData = urlMetaData;
    }

    public Downloadable getDownloadable() {
        return downloadable;
    }

    public void setDownloadable(Downloadable downloadable) {
        this.downloadable = downloadable;
    }

    public boolean isMediaMessage() {
        // Type 5 is in MEDIA_TYPES, so a received image counts as media, while type 0 (text) is in
        // neither list.
        return contains(MEDIA_TYPES, type);
    }

    public boolean isNotificationMessage() {
        return contains(NOTIFICATION_TYPES, type);
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    public boolean hasMeCommand() {
        // Needs the trailing space: "/me waves" matches, but "/me" alone or "/meet" does not.
        return body != null && body.startsWith("/me ");
    }

    /**
     * Messages are shown one per row and never merged, so the merged values are the message's
     * own.
     */
    public boolean wasMergedIntoPrevious() {
        return false;
    }

    public String getMergedBody() {
        return body;
    }

    public int getMergedStatus() {
        return status;
    }

    public long getMergedTimeSent() {
        return timeSent;
    }

    public long getMergedTimeSent1() {
        return timeSent;
    }

    /**
     * Width and size of the local file at relativeFilePath; width stays 0 when it is not a
     * readable image.
     */
    public ImageParams getImageParams() {
        // Starts at width 0 and size 0, which is what a message with no relativeFilePath returns.
        ImageParams params = new ImageParams();
        if (relativeFilePath != null) {
            File file = new File(relativeFilePath);
            // File.length() returns 0 for a missing file, so size stays 0 then.
            params.size = file.length();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the image header for its dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            // BitmapFactory sets outWidth to -1 when decoding fails, so this clamps it to 0; a
            // 1920-pixel-wide JPEG of 250000 bytes gives width 1920 and size 250000.
            params.width = Math.max(options.outWidth, 0);
        }
        return params;
    }

    public static class ImageParams {
        public int width = 0;
        public long size = 0;
    }
}
