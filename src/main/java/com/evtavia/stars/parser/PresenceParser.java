/*
 * Routes each incoming presence for an account: presence from a conversation in group mode updates
 * that room's member list, and everything else is read as a subscription change for the matching
 * contact. Member presence is keyed by real bare JID, with our own presence (our nick or status
 * 110) mapped to the account's JID. Our own arrival also triggers room setup when status 201 shows
 * a new room, and a disco#info query that records whether the room is members-only. Both paths end
 * by refreshing the screens, and subscription changes are also saved.
 */
package com.evtavia.stars.parser;

import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.MucOptions;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.xml.Element;
import com.evtavia.stars.xmpp.OnPresencePacketReceived;
import com.evtavia.stars.xmpp.jid.Jid;
import com.evtavia.stars.xmpp.stanzas.IqPacket;
import com.evtavia.stars.xmpp.stanzas.PresencePacket;

import java.util.Locale;

/**
 * Keeps group member lists and contact subscriptions in step with incoming presence.
 */
public class PresenceParser implements OnPresencePacketReceived {

    private static final String DISCO_INFO = "http://jabber.org/protocol/disco#info";
    private final StarsConnect mService;

    public PresenceParser(StarsConnect service) {
        this.mService = service;
    }

    @Override
    public void onPresencePacketReceived(Account account, PresencePacket packet) {
        Jid from = packet.getFrom();
        if (from == null) {
            return;
        }
        Conversation conversation = mService.find(account, from);
        if (conversation != null && conversation.getMode() == Conversation.MODE_MULTI) {
            parseMucPresence(conversation, from, packet);
        } else {
            // Presence from anything that is not a known group, including an unknown room, goes to
            // a contact, which getContact creates when missing.
            parseContactPresence(account, account.getRoster().getContact(from), packet.getAttribute("type"));
        }
    }

    /**
     * Members are known by their real JID (rooms are set up so that everyone sees it); status
     * 110 marks our own presence, 201 a room we just created, 301/307 our ban or removal.
     */
    private void parseMucPresence(Conversation conversation, Jid from, PresencePacket packet) {
        MucOptions mucOptions = conversation.getMucOptions();
        Element x = packet.findChild("x", StarsConnect.NS_MUC + "#user");
        Element item = x == null ? null : x.findChild("item");
        String type = packet.getAttribute("type");
        boolean self = mService.mucSelf(conversation).equals(from) || hasStatus(x, "110");
        Jid realJid = item == null ? null : StarsConnect.toJid(item.getAttribute("jid"));
        if (self) {
            realJid = conversation.getAccount().getJid();
        }
        // Presence without a real JID is ignored, as is any type other than available (no type) or
        // unavailable, such as error or subscribe.
        if (realJid == null || (type != null && !"unavailable".equals(type))) {
            return;
        }
        // The affiliation must match an Affiliation constant once upper-cased, e.g. "owner"
        // becomes OWNER; a missing one counts as "none".
        String affiliation = item == null || item.getAttribute("affiliation") == null ? "none" : item.getAttribute("affiliation");
        // Example: available with role "participant" gives PARTICIPANT; unavailable, or role
        // "none", gives NONE.
        boolean inRoom = type == null && item != null && !"none".equals(item.getAttribute("role"));
        mucOptions.updateUser(realJid.toBareJid(), MucOptions.Affiliation.valueOf(affiliation.toUpperCase(Locale.ROOT)),
                inRoom ? MucOptions.Role.PARTICIPANT : MucOptions.Role.NONE);
        if (self && hasStatus(x, "201")) {
            mService.configureNewRoom(conversation);
        }
        if (self && type == null) {
            // the room's features say whether it admits listed members only (CDA removes or bans by it)
            IqPacket info = new IqPacket(IqPacket.TYPE.GET);
            info.setTo(from.toBareJid());
            info.addChild("query", DISCO_INFO);
            // The answer arrives later through this callback and sets members-only from whether a
            // muc_membersonly feature is listed; the query repeats on every available presence of
            // our own.
            conversation.getAccount().getXmppConnection().sendIqPacket(info, (account, response) ->
                    mucOptions.setMembersOnly(hasChild(response.findChild("query", DISCO_INFO), "feature", "var", "muc_membersonly")));
        }
        if (self && (hasStatus(x, "301") || hasStatus(x, "307"))) {
            // A ban (301) or removal (307) of ourselves deletes our own entry from the member
            // list.
            mucOptions.deleteUser(realJid.toBareJid().toString());
        }
        mService.updateMucRosterUi();
        mService.updateConversationUi();
    }

    private static boolean hasStatus(Element x, String code) {
        return hasChild(x, "status", "code", code);
    }

    /** Whether the element has a child of this name whose attribute has this value. */
    private static boolean hasChild(Element parent, String name, String attribute, String value) {
        // A missing parent gives false, so hasStatus works when the stanza has no x element.
        if (parent == null) {
            return false;
        }
        for (Element child : parent.getChildren()) {
            if (name.equals(child.getName()) && value.equals(child.getAttribute(attribute))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A request from someone we asked ourselves (or already see) is accepted at once, so that a
     * friendship is always mutual; any other request waits for the user.
     */
    private void parseContactPresence(Account account, Contact contact, String type) {
        if ("subscribe".equals(type)) {
            // Example: we sent a subscribe (ASKING) and the peer now sends one, so we answer
            // subscribed at once.
            if (contact.getOption(Contact.Options.ASKING) || contact.getOption(Contact.Options.TO)) {
                mService.sendPresencePacket(account, mService.getPresenceGenerator().sendPresenceUpdatesTo(contact));
            } else {
                // Otherwise the request is only flagged; nothing is sent until the user decides.
                contact.setOption(Contact.Options.PENDING_SUBSCRIPTION);
            }
        } else if ("subscribed".equals(type)) {
            contact.setOption(Contact.Options.TO);
            contact.resetOption(Contact.Options.ASKING);
        } else if ("unsubscribed".equals(type)) {
            contact.resetOption(Contact.Options.TO);
            contact.resetOption(Contact.Options.ASKING);
        } else if ("unsubscribe".equals(type)) {
            // The peer stops seeing our presence, so FROM and any pending request are cleared.
            contact.resetOption(Contact.Options.FROM);
            contact.resetOption(Contact.Options.PENDING_SUBSCRIPTION);
        } else {
            // Other types, such as available, unavailable, probe or error, change nothing and skip
            // the save and redraw.
            return;
        }
        mService.syncRosterToDisk(account);
        mService.updateRosterUi();
    }
}
