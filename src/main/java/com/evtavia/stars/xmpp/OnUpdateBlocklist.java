package com.evtavia.stars.xmpp;

/**
 * Told when the server has changed the user's block list.
 */
public interface OnUpdateBlocklist {

    enum Status {
        BLOCKED, UNBLOCKED
    }

    void OnUpdateBlocklist(Status status);
}
