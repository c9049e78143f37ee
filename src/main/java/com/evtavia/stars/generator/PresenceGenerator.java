package com.evtavia.stars.generator;

import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.xmpp.stanzas.PresencePacket;

/**
 * Builds the presence stanzas the service sends: the user's own availability and the four
 * subscription steps towards a contact.
 */
public class PresenceGenerator {

    /**
     * Available presence, with show (e.g. "away") when one is given.
     */
    public PresencePacket selfPresence(String show) {
        PresencePacket packet = new PresencePacket();
        if (show != null) {
            packet.addChild("show").setContent(show);
        }
        return packet;
    }

    private PresencePacket subscription(String type, Contact contact) {
        PresencePacket packet = new PresencePacket();
        packet.setAttribute("type", type);
        packet.setTo(contact.getJid().toBareJid());
        return packet;
    }

    public PresencePacket requestPresenceUpdatesFrom(Contact contact) {
        return subscription("subscribe", contact);
    }

    public PresencePacket stopPresenceUpdatesFrom(Contact contact) {
        return subscription("unsubscribe", contact);
    }

    public PresencePacket stopPresenceUpdatesTo(Contact contact) {
        return subscription("unsubscribed", contact);
    }

    /**
     * Accepts the contact's request to see the user's presence.
     */
    public PresencePacket sendPresenceUpdatesTo(Contact contact) {
        return subscription("subscribed", contact);
    }
}
