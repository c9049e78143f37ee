/*
 * Holds one reader's position in one conversation as four values fixed at construction: the
 * conversation's uuid, the reader's JID as a string, the id of the last message read and the time
 * it was recorded; nothing can change them afterwards.
 */
package com.evtavia.stars.entities;

/**
 * The latest message a member has read in a conversation, a row of table readmarkers.
 */
public class ReadMarker {

    private final String conversationUuid;
    private final String senderJid;
    private final String messageId;
    private final long timestamp;

    public ReadMarker(String conversationUuid, String senderJid, String messageId, long timestamp) {
        this.conversationUuid = conversationUuid;
        this.senderJid = senderJid;
        this.messageId = messageId;
        this.timestamp = timestamp;
    }

    public String getConversationUuid() {
        return conversationUuid;
    }

    public String getSenderJid() {
        return senderJid;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
