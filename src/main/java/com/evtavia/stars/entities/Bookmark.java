package com.evtavia.stars.entities;

import com.evtavia.stars.xmpp.jid.Jid;

/**
 * A saved group chat of an account, linked to its open conversation while there is one.
 */
public class Bookmark implements ListItem {

    private final Jid jid;
    private String name;
    private Conversation conversation;

    public Bookmark(Jid jid, String name) {
        this.jid = jid;
        this.name = name;
    }

    public Jid getJid() {
        return jid;
    }

    /**
     * The bookmark's name, else the name of its conversation, else the room's localpart.
     */
    @Override
    public String getDisplayName() {
        if (name != null && !name.isEmpty()) {
            return name;
        }
        if (conversation != null) {
            return conversation.getName();
        }
        return jid.getLocalpart();
    }

    @Override
    public int compareTo(ListItem another) {
        return getDisplayName().compareToIgnoreCase(another.getDisplayName());
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public void unregisterConversation() {
        conversation = null;
    }
}
