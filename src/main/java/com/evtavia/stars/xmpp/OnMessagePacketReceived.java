package com.evtavia.stars.xmpp;

import com.evtavia.stars.entities.Account;
import com.evtavia.stars.xmpp.stanzas.MessagePacket;

/**
 * A message stanza the server delivered. Called on the connection's thread.
 */
public interface OnMessagePacketReceived {
    void onMessagePacketReceived(Account account, MessagePacket packet);
}
