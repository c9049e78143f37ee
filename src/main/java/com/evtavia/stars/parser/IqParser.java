/*
 * Receives IQ stanzas for an account and splits them two ways: roster queries in results or pushes
 * update the account's contacts, while other get and set requests get a reply. parseRoster walks
 * each item, sets the contact's roster and subscription flags and may send a subscribe back. It
 * then saves the roster and refreshes the roster screen once per stanza.
 */
package com.evtavia.stars.parser;

import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.xml.Element;
import com.evtavia.stars.xmpp.OnIqPacketReceived;
import com.evtavia.stars.xmpp.jid.Jid;
import com.evtavia.stars.xmpp.stanzas.IqPacket;

/**
 * Handles the roster (the answer to our request and the server's pushes) and the requests the
 * server or other clients send us.
 */
public class IqParser implements OnIqPacketReceived {

    private static final String NS_ROSTER = "jabber:iq:roster";

    private final StarsConnect mService;

    public IqParser(StarsConnect service) {
        this.mService = service;
    }

    @Override
    public void onIqPacketReceived(Account account, IqPacket packet) {
        Element query = packet.findChild("query", NS_ROSTER);
        IqPacket.TYPE type = packet.getType();
        if (query != null && (type == IqPacket.TYPE.RESULT || type == IqPacket.TYPE.SET)) {
            Jid from = packet.getFrom();
            // Only a stanza without from, or from the account's own bare JID, may change the
            // roster; any other sender is dropped without a reply.
            if (from != null && !from.equals(account.getJid().toBareJid())) {
                return;
            }
            parseRoster(account, query);
            if (type == IqPacket.TYPE.SET) {
                // A push (set) must be acknowledged with a result; a result is itself the answer
                // to our request and needs none.
                account.getXmppConnection().sendIqPacket(packet.generateResponse(IqPacket.TYPE.RESULT), null);
            }
        } else if (type == IqPacket.TYPE.GET || type == IqPacket.TYPE.SET) {
            boolean ping = packet.findChild("ping", "urn:xmpp:ping") != null;
            IqPacket response = packet.generateResponse(ping ? IqPacket.TYPE.RESULT : IqPacket.TYPE.ERROR);
            if (!ping) {
                response.addChild("error").setAttribute("type", "cancel")
                        .addChild("feature-not-implemented", "urn:ietf:params:xml:ns:xmpp-stanzas");
            }
            account.getXmppConnection().sendIqPacket(response, null);
        }
    }

    /**
     * When a contact has accepted the user's presence (subscription "from") but the user does
     * not see theirs, the user asks back, so that both end up with "both".
     */
    private void parseRoster(Account account, Element query) {
        String version = query.getAttribute("ver");
        // A stanza without ver keeps the stored version.
        if (version != null) {
            account.getRoster().setVersion(version);
        }
        for (Element item : query.getChildren()) {
            Jid jid = StarsConnect.toJid(item.getAttribute("jid"));
            if (jid == null) {
                continue;
            }
            // getContact creates unknown contacts, so a push can add a new entry.
            Contact contact = account.getRoster().getContact(jid);
            String subscription = item.getAttribute("subscription");
            // A removed contact loses its flags but stays in the roster's map.
            if ("remove".equals(subscription)) {
                contact.resetOption(Contact.Options.IN_ROSTER);
                contact.resetOption(Contact.Options.TO);
                contact.resetOption(Contact.Options.FROM);
                continue;
            }
            contact.setOption(Contact.Options.IN_ROSTER);
            setOption(contact, Contact.Options.TO, "to".equals(subscription) || "both".equals(subscription));
            setOption(contact, Contact.Options.FROM, "from".equals(subscription) || "both".equals(subscription));
            boolean asking = "subscribe".equals(item.getAttribute("ask"));
            setOption(contact, Contact.Options.ASKING, asking);
            // Example: subscription "from" with no ask sets FROM and clears TO and ASKING, so
            // ASKING is set and a subscribe is sent; a later push carrying ask="subscribe" sends
            // nothing more.
            if (contact.getOption(Contact.Options.FROM)) {
                contact.resetOption(Contact.Options.PENDING_SUBSCRIPTION);
                if (!contact.getOption(Contact.Options.TO) && !asking) {
                    contact.setOption(Contact.Options.ASKING);
                    mService.sendPresencePacket(account, mService.getPresenceGenerator().requestPresenceUpdatesFrom(contact));
                }
            }
        }
        mService.syncRosterToDisk(account);
        mService.updateRosterUi();
    }

    private static void setOption(Contact contact, int option, boolean value) {
        if (value) {
            contact.setOption(option);
        } else {
            contact.resetOption(option);
        }
    }
}
