package com.evtavia.stars.xmpp;

import com.evtavia.stars.entities.Account;
import com.evtavia.stars.xmpp.stanzas.IqPacket;

/**
 * An iq the server sent: the answer to a request (as its callback) or one no request awaited. Called on the connection's thread.
 */
public interface OnIqPacketReceived {
    void onIqPacketReceived(Account account, IqPacket packet);
}
