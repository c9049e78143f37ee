/*
 * Dispatches each incoming message stanza for an account by what it carries. Errors and group
 * invitations end processing at once. Otherwise receipts, read markers and chat states are each
 * handled when present, a groupchat subject without a body updates the room, and a body becomes a
 * stored message. findSent locates our outgoing message by its remote id, and updateStatus moves
 * only that message's status forward before saving it and refreshing the conversation.
 */
package com.evtavia.stars.parser;

import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.entities.MucOptions;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.xml.Element;
import com.evtavia.stars.xmpp.OnMessagePacketReceived;
import com.evtavia.stars.xmpp.chatstate.ChatState;
import com.evtavia.stars.xmpp.jid.Jid;
import com.evtavia.stars.xmpp.stanzas.MessagePacket;

import java.util.Collections;

/**
 * Turns incoming message stanzas into stored messages, delivery and read states, group subjects
 * and group invitations.
 */
public class MessageParser implements OnMessagePacketReceived {

    private static final String NS_RECEIPTS = "urn:xmpp:receipts";
    private static final String NS_MARKERS = "urn:xmpp:chat-markers:0";

    private final StarsConnect mService;

    public MessageParser(StarsConnect service) {
        this.mService = service;
    }

    @Override
    public void onMessagePacketReceived(Account account, MessagePacket packet) {
        Jid from = packet.getFrom();
        // Without a sender no conversation can be found, so the stanza is dropped.
        if (from == null) {
            return;
        }
        String type = packet.getAttribute("type");
        boolean groupchat = "groupchat".equals(type);
        if ("error".equals(type)) {
            // An error stanza carries the id of our message that failed, so that message is marked
            // failed and nothing else in the stanza is read.
            updateStatus(account, from, packet.getId(), Message.STATUS_SEND_FAILED);
            return;
        }
        Element mucUser = packet.findChild("x", StarsConnect.NS_MUC + "#user");
        if (!groupchat && mucUser != null && mucUser.findChild("invite") != null) {
            // An invitation outside a room joins the room named by the sender's bare JID, finding
            // or creating its conversation with the flag true, unlike the false used for
            // one-to-one bodies below.
            mService.joinMuc(mService.findOrCreateConversation(account, from.toBareJid(), true));
            return;
        }
        Element received = packet.findChild("received", NS_RECEIPTS);
        // The receipt, marker and chat-state checks are independent, so one stanza may update a
        // delivery state, a read state and typing and still carry a body.
        if (received != null) {
            updateStatus(account, from, received.getAttribute("id"), Message.STATUS_SEND_RECEIVED);
        }
        Element displayed = packet.findChild("displayed", NS_MARKERS);
        if (displayed != null) {
            onDisplayed(account, from, groupchat, displayed.getAttribute("id"));
        }
        Element composing = packet.findChild("composing", StarsConnect.NS_CHAT_STATES);
        if (composing != null || packet.findChild("active", StarsConnect.NS_CHAT_STATES) != null) {
            // composing sets the typing state; active alone clears it to null.
            onChatState(account, from, groupchat, composing != null ? ChatState.COMPOSING : null);
        }
        String body = packet.getBody();
        String subject = packet.findChildContent("subject");
        // A subject only counts as a subject change when there is no body; a subject with a body
        // falls through and is stored as an ordinary message.
        if (groupchat && subject != null && body == null) {
            Conversation conversation = mService.find(account, from);
            if (conversation != null) {
                conversation.getMucOptions().setSubject(subject);
                mService.databaseBackend.updateConversation(conversation);
                mService.updateConversationUi();
            }
            return;
        }
        if (body != null) {
            onBody(account, packet, from, groupchat, body);
        }
    }

    private void onBody(Account account, MessagePacket packet, Jid from, boolean groupchat, String body) {
        // Group messages are kept only for rooms already known; a one-to-one message opens its
        // conversation when needed.
        Conversation conversation = groupchat ? mService.find(account, from)
                : mService.findOrCreateConversation(account, from, false);
        if (conversation == null) {
            return;
        }
        String id = packet.getId();
        // A room echoes our own messages back from our nick; the echo only confirms delivery of
        // our copy and is not stored a second time.
        if (groupchat && mService.mucSelf(conversation).equals(from)) {
            updateStatus(account, from, id, Message.STATUS_SEND_RECEIVED);
            return;
        }
        // A repeated id from the peer is dropped; a message without an id is never treated as a
        // repeat.
        if (id != null && received(conversation, id)) {
            return;
        }
        Element stars = packet.findChild("stars", StarsConnect.NS_STARS);
        Message message = new Message(conversation, body, 0, Message.STATUS_RECEIVED,
                stars == null ? null : stars.getAttribute("style"));
        message.setRemoteMsgId(id);
        if (stars != null) {
            message.setType(receivedType(Integer.parseInt(stars.getAttribute("type")), body));
        }
        if (groupchat) {
            message.setSender_name(from.getResourcepart());
        }
        mService.databaseBackend.createMessage(message);
        conversation.addAll(conversation.getMessages().size(), Collections.singletonList(message));
        // A delivery receipt echoing the id is sent only for one-to-one messages that carry an id
        // and ask for one.
        if (!groupchat && id != null && packet.findChild("request", NS_RECEIPTS) != null) {
            MessagePacket receipt = new MessagePacket();
            receipt.setTo(from);
            receipt.setFrom(account.getJid());
            receipt.addChild("received", NS_RECEIPTS).setAttribute("id", id);
            account.getXmppConnection().sendMessagePacket(receipt);
        }
        // A conversation not marked available is switched to it, saved and refreshed in the list;
        // one already available only redraws the conversation.
        if (conversation.getStatus() != Conversation.STATUS_AVAILABLE) {
            conversation.setStatus(Conversation.STATUS_AVAILABLE);
            mService.databaseBackend.updateConversation(conversation);
            mService.updateConversationList(conversation);
        } else {
            mService.updateConversationUi();
        }
    }

    /**
     * Whether the conversation already has this message from the peer. The database's id check
     * would also match our own copy of it when the peer is another account of this app.
     */
    private static boolean received(Conversation conversation, String id) {
        synchronized (conversation.getMessages()) {
            for (Message message : conversation.getMessages()) {
                // Only received messages are compared, so our own sent message with the same
                // remote id does not count.
                if (message.getStatus() == Message.STATUS_RECEIVED && id.equals(message.getRemoteMsgId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An uploaded media message (8/9 on the sender's side) arrives as received image, video or
     * audio (5/6/7), told apart by the body's prefix; every other type stays as sent.
     */
    private static int receivedType(int sentType, String body) {
        // Example: sent type 8 with a body starting "video_send_request" returns 6; type 9 with
        // "audio_send_request" returns 7; an upload with neither prefix returns 5.
        if (!StarsConnect.isUpload(sentType)) {
            return sentType;
        }
        if (body.startsWith("video_send_request")) {
            return 6;
        }
        return body.startsWith("audio_send_request") ? 7 : 5;
    }

    private Message findSent(Account account, Jid from, String id) {
        Conversation conversation = mService.find(account, from);
        if (conversation == null || id == null) {
            return null;
        }
        for (Message message : conversation.getMessages()) {
            if (message.getStatus() != Message.STATUS_RECEIVED && id.equals(message.getRemoteMsgId())) {
                return message;
            }
        }
        return null;
    }

    /**
     * Moves a sent message forward (sent, delivered, displayed); a state never goes back.
     */
    private void updateStatus(Account account, Jid from, String id, int status) {
        Message message = findSent(account, from, id);
        // A status is applied only when it is higher than the current one, so a late receipt after
        // a displayed marker is ignored; failure is the exception and always applies.
        if (message != null && (message.getStatus() < status || status == Message.STATUS_SEND_FAILED)) {
            message.setStatus(status);
            mService.databaseBackend.updateMessage(message);
            mService.updateConversationUi();
        }
    }

    /**
     * Stores who has read up to which message (one marker per reader) and marks our message as
     * displayed.
     */
    private void onDisplayed(Account account, Jid from, boolean groupchat, String id) {
        Conversation conversation = mService.find(account, from);
        // Markers from our own nick in a room are ignored.
        if (conversation == null || id == null || (groupchat && mService.mucSelf(conversation).equals(from))) {
            return;
        }
        // A group reader is stored under the member's real JID found from the nick, a one-to-one
        // reader under the sender's bare JID.
        String reader = groupchat ? memberJid(conversation, from.getResourcepart()) : from.toBareJid().toString();
        mService.databaseBackend.updateReadMarker(conversation.getUuid(), reader, id, System.currentTimeMillis());
        // The in-memory list is rebuilt from the database rather than patched, so it holds exactly
        // the stored markers, one per reader.
        conversation.getReadMarkerList().clear();
        conversation.getReadMarkerList().addAll(mService.databaseBackend.getReadMarkers(conversation.getUuid()));
        updateStatus(account, from, id, Message.STATUS_SEND_DISPLAYED);
    }

    /**
     * The typing state of the peer, or of the group member behind the nick; the typing row
     * follows it.
     */
    private void onChatState(Account account, Jid from, boolean groupchat, ChatState state) {
        Conversation conversation = mService.find(account, from);
        if (conversation == null) {
            return;
        }
        if (!groupchat) {
            conversation.incomingChatState = state;
        } else {
            for (MucOptions.User user : conversation.getMucOptions().getUsers()) {
                // Members are matched by local part against the nick, and every match gets the
                // state.
                if (user.getJid().getLocalpart().equals(from.getResourcepart())) {
                    user.setChatState(state);
                }
            }
        }
        mService.updateConversationUi();
    }

    /**
     * The real JID of the member behind a nick (nicks are the members' local parts), or the nick
     * when no member matches.
     */
    private static String memberJid(Conversation conversation, String nick) {
        for (MucOptions.User user : conversation.getMucOptions().getUsers()) {
            if (nick.equals(user.getJid().getLocalpart())) {
                return user.getJid().toBareJid().toString();
            }
        }
        return nick;
    }
}
