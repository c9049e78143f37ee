/*
 * Holds one saved reply as a mutable pair of strings, its id and its text, filled by the
 * two-argument constructor or by the setters after the empty one; being Serializable, both fields
 * travel when an instance is serialized.
 */
package com.evtavia.stars.entities;

import java.io.Serializable;

/**
 * A saved reply, a row of table quickmessages.
 */
public class QuickMessage implements Serializable {

    private String messageId;
    private String message;

    public QuickMessage() {
    }

    public QuickMessage(String messageId, String message) {
        this.messageId = messageId;
        this.message = message;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
