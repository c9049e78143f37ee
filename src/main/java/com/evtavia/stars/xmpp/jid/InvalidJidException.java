package com.evtavia.stars.xmpp.jid;

/**
 * Thrown by Jid.fromString for a string that is not a valid JID.
 */
public class InvalidJidException extends Exception {

    public InvalidJidException(String message) {
        super(message);
    }
}
