package com.evtavia.stars.entities;

/**
 * A row of the start-conversation list: a Contact or a Conversation, or the header before a
 * section.
 */
public class ContactConversationModel {

    private final boolean header;
    private final Object object;

    public ContactConversationModel(boolean header, Object object) {
        this.header = header;
        this.object = object;
    }

    public boolean isHeader() {
        return header;
    }

    public Object getObject() {
        return object;
    }
}
