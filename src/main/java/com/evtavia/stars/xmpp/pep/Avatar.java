package com.evtavia.stars.xmpp.pep;

import com.evtavia.stars.xml.Element;

/**
 * An avatar an account has published (XEP-0084 metadata).
 */
public class Avatar {

    private Avatar() {
    }

    /**
     * The avatar in a pubsub answer for the metadata node, or null when none is published.
     */
    public static Avatar parseMetadata(Element iq) {
        Element pubsub = iq.findChild("pubsub", "http://jabber.org/protocol/pubsub");
        Element items = pubsub == null ? null : pubsub.findChild("items");
        Element item = items == null ? null : items.findChild("item");
        Element metadata = item == null ? null : item.findChild("metadata", "urn:xmpp:avatar:metadata");
        Element info = metadata == null ? null : metadata.findChild("info");
        if (info == null || info.getAttribute("id") == null) {
            return null;
        }
        return new Avatar();
    }
}
