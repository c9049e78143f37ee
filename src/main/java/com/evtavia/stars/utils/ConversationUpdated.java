package com.evtavia.stars.utils;

import com.evtavia.stars.entities.Conversation;

/**
 * Told when a conversation has been changed, e.g. after its avatar was downloaded.
 */
public interface ConversationUpdated {
    void onConversationUpdate(Conversation conversation);
}
