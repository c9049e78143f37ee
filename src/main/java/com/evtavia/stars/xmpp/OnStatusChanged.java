package com.evtavia.stars.xmpp;

import com.evtavia.stars.entities.Account;

/**
 * Told after the connection has set a new Account.State.
 */
public interface OnStatusChanged {
    void onStatusChanged(Account account);
}
