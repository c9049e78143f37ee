package com.evtavia.stars.xmpp.chatstate;

/**
 * What a group member is doing in the chat (XEP-0085).
 */
public enum ChatState {
    COMPOSING
}
