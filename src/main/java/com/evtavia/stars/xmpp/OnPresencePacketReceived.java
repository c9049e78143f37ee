package com.evtavia.stars.xmpp;

import com.evtavia.stars.entities.Account;
import com.evtavia.stars.xmpp.stanzas.PresencePacket;

/**
 * A presence stanza the server delivered. Called on the connection's thread.
 */
public interface OnPresencePacketReceived {
    void onPresencePacketReceived(Account account, PresencePacket packet);
}
