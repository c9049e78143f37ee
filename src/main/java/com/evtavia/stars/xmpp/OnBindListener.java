package com.evtavia.stars.xmpp;

import com.evtavia.stars.entities.Account;

/**
 * Told when the session is bound and stanzas can be sent.
 */
public interface OnBindListener {
    void onBind(Account account);
}
