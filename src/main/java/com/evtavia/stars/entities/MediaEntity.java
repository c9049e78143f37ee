/*
 * Carries one media message of a conversation between code and table gallery: fromCursor reads a
 * row into the five immutable fields and getContentValues writes them back under the same column
 * names, so a row that is read and written again keeps its values. Two fields are stored under
 * other names, messageId as message_id and senderJid as sender.
 */
package com.evtavia.stars.entities;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;

/**
 * A media message of a conversation's history, a row of table gallery.
 */
public class MediaEntity {

    private final String conversationUuid;
    private final String body;
    private final String messageId;
    private final String senderJid;
    private final String timestamp;

    public MediaEntity(String conversationUuid, String body, String messageId, String senderJid, String timestamp) {
        this.conversationUuid = conversationUuid;
        this.body = body;
        this.messageId = messageId;
        this.senderJid = senderJid;
        this.timestamp = timestamp;
    }

    /**
     * The cursor must be on a row that has all five columns; the annotation only silences the lint
     * warning that getColumnIndex can return -1.
     */
    @SuppressLint("Range")
    public static MediaEntity fromCursor(Cursor cursor) {
        return new MediaEntity(cursor.getString(cursor.getColumnIndex("conversationUuid")),
                cursor.getString(cursor.getColumnIndex("body")),
                cursor.getString(cursor.getColumnIndex("message_id")),
                cursor.getString(cursor.getColumnIndex("sender")),
                cursor.getString(cursor.getColumnIndex("timestamp")));
    }

    /**
     * id is left out so the database assigns it.
     */
    public ContentValues getContentValues() {
        // Keys must stay the same as the names fromCursor reads, or a round trip through the table
        // loses fields.
        ContentValues values = new ContentValues();
        values.put("conversationUuid", conversationUuid);
        values.put("body", body);
        values.put("message_id", messageId);
        values.put("sender", senderJid);
        values.put("timestamp", timestamp);
        return values;
    }

    public String getConversationUuid() {
        return conversationUuid;
    }

    public String getBody() {
        return body;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getSenderJid() {
        return senderJid;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
