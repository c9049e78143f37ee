package com.evtavia.stars.xmpp.stanzas;

import com.evtavia.stars.xml.Element;
import com.evtavia.stars.xmpp.jid.InvalidJidException;
import com.evtavia.stars.xmpp.jid.Jid;

/**
 * What iq, message and presence stanzas share: addressing and the id.
 */
public abstract class AbstractStanza extends Element {

    protected AbstractStanza(String name) {
        super(name);
    }

    /**
     * The sender, or null when the attribute is missing or not a JID.
     */
    public Jid getFrom() {
        return jid(getAttribute("from"));
    }

    public void setFrom(Jid from) {
        setAttribute("from", from == null ? null : from.toString());
    }

    public Jid getTo() {
        return jid(getAttribute("to"));
    }

    public void setTo(Jid to) {
        setAttribute("to", to == null ? null : to.toString());
    }

    public String getId() {
        return getAttribute("id");
    }

    public void setId(String id) {
        setAttribute("id", id);
    }

    private static Jid jid(String value) {
        try {
            return value == null ? null : Jid.fromString(value);
        } catch (InvalidJidException e) {
            return null;
        }
    }
}
