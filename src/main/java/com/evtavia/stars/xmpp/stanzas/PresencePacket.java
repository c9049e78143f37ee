package com.evtavia.stars.xmpp.stanzas;

import com.evtavia.stars.xml.Element;

/**
 * A presence stanza: availability, subscription requests and answers, group joins.
 */
public class PresencePacket extends AbstractStanza {

    public PresencePacket() {
        super("presence");
    }

    public PresencePacket(Element element) {
        super("presence");
        copy(element);
    }
}
