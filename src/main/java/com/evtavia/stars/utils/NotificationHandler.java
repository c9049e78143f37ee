/*
 * Turns a push payload's fields into a local notification. The constructor only stores the fields.
 * init dispatches on type: for "chat" or "accept" it builds an incoming chat Message and hands it
 * to TempNotificationService, and for "connect" it pushes a contact request for the sender. Both
 * paths use the first stored account. Exceptions are printed and swallowed, so a failed push shows
 * nothing.
 */
package com.evtavia.stars.utils;

import android.content.Context;

import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.services.ConversationOperation;
import com.evtavia.stars.services.TempNotificationService;
import com.evtavia.stars.xmpp.jid.Jid;
import com.evtavia.stars.xmpp.stanzas.MessagePacket;
import com.brivania.common.Logger;

public class NotificationHandler {

    final String LOG = NotificationHandler.class.getSimpleName();

    Context context;
    String type;
    String jid;
    String body;
    String id;
    String title;

    public NotificationHandler(Context context, String jid, String messageBody, String notificationID, String type, String title) {
        this.context = context;
        this.type = type;
        this.jid = jid;
        this.body = messageBody;
        this.id = notificationID;
        this.title = title;
    }

    public void init() {
        // A null or unrecognised type does nothing.
        if(type != null) {
            if (type.equals("chat"))
                createNotification(body, jid, id, title);
            else if (type.equals("accept"))
                createNotification(body, jid, id, title);
            else if (type.equals("connect")) {
                try {
                    ConversationOperation op = new ConversationOperation(context);
                    // Throws when no account is stored, and the catch below absorbs it.
                    Account account = op.getAccounts().get(0);
                    Contact requester = account.getRoster().getContact(Jid.fromString(jid));
                    requester.setPushTitle(title);
                    TempNotificationService requestService = new TempNotificationService(context);
                    requestService.push_add_request(requester);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a received chat packet so parseChat can treat the push like a live message. The push
     * id becomes the message's remote id.
     */
    private void createNotification(String messageBody, String jid, String id, String title) {
        try {
            TempNotificationService tempNotificationService = new TempNotificationService(context);
            MessagePacket packet = new MessagePacket();
            packet.setBody(messageBody);
            packet.setType(MessagePacket.TYPE_CHAT);
            packet.setFrom(Jid.fromString(jid));
            Message message = parseChat(packet, title, isGroup(jid));
            message.setRemoteMsgId(id);
            tempNotificationService.push(message);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Group chats are recognised only by this domain suffix on the jid string.
     */
    private boolean isGroup(String jid) {
        if (jid == null)
            return false;
        else
            return jid.endsWith("conference.messenger.example");
    }
    /**
     * Finds or creates the conversation for the sender's bare jid, then fills in display data. The
     * contact is looked up in the database by full jid, falling back to the roster. With no
     * contact, the conversation gets no push name or profile, and sender_name stays null.
     */
    private Message parseChat(final MessagePacket packet, String title, boolean isGroup) {
        Jid from = packet.getFrom();
        Logger.d(LOG, "SV: Processing Message Chat packet parseChat A "+packet.toString());

        if (from == null) {
            return null;
        }

        ConversationOperation op = new ConversationOperation(context);
        Account account = op.getAccounts().get(0);
        Conversation conversation = op.findOrCreateConversation(
                account,
                from.toBareJid(),
                isGroup
        );

        Contact contact = op.getDatabaseBackend().findContactByJid(from.toString());
        if(contact == null) {
            contact = account.getRoster().getContact(from);
            Logger.e("MyFirebaseMessaging", "getting from roaster");
        } else {
            Logger.e("MyFirebaseMessaging", "Fetched from database");
        }

        String sender_name = null;

        if (contact != null) {
            if (isGroup) {
                String avatar = null;
                try {
                    avatar = conversation.getAttribute("avatar");
                    contact.setAvatar(avatar);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(isGroup) {
                // group titles arrive as "sender@subject"
                String[] messageContent = title.split("@");
                // For example, "ann@Team" gives sender "ann" and subject "Team", while "a@b@c"
                // keeps only "a" and "b". A title without "@" becomes the whole subject.
                if (messageContent.length > 1) {
                    sender_name = messageContent[0];
                    conversation.getMucOptions().setSubject(messageContent[1]);
                } else {
                    conversation.getMucOptions().setSubject(title);
                }
            }
            // Set for group and one-to-one conversations alike.
            conversation.setPushName(title);
            contact.setAccount(conversation.getAccount());
            conversation.setProfileContact(contact);
            conversation.setPushNotification(true);
        }

        String style = packet.getStyle();

        // Created with received status, and the packet's style string is passed through unchanged.
        Message message = new Message(
                    conversation,
                    packet.getBody(), 0, Message.STATUS_RECEIVED,style);
        message.setSender_name(sender_name);
        return message;
    }

}
