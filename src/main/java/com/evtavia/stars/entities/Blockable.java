package com.evtavia.stars.entities;

import com.evtavia.stars.xmpp.jid.Jid;

/**
 * Something the user can block or unblock: the JID sent in a block request.
 */
public interface Blockable {

    Jid getBlockedJid();
}
