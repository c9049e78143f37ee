/*
 * Binds a system notice row in a conversation: a dimmed avatar and the text UIHelper builds for
 * the message. In group chats the avatar comes from the message's contact. Without a contact, a
 * message with no true counterpart gets the account's own avatar, and its body is also parsed by
 * updateMessageAttributes. Otherwise the avatar is built from the sender's display name.
 * One-to-one chats use the conversation contact's avatar. updateMessageAttributes turns the JIDs
 * listed in the body into roster contacts, adding and saving any new ones.
 */
package com.evtavia.stars.ui.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.ui.ConversationActivity;
import com.evtavia.stars.utils.UIHelper;
import com.evtavia.stars.xmpp.jid.Jid;

public class NotificationViewHolder extends BaseViewHolder<Message> {
    private ImageView ivProfilePicture;
    private TextView tvNotificationMessage;
    /**
     * This field shadows the public base field of the same name; both hold the activity passed to
     * the constructor.
     */
    ConversationActivity conversationActivity;


    public NotificationViewHolder(@NonNull View itemView, ConversationActivity conversationActivity) {
        super(itemView,conversationActivity);
        this.conversationActivity=conversationActivity;
        ivProfilePicture = itemView.findViewById(R.id.message_photo);
        tvNotificationMessage = itemView.findViewById(R.id.notification_message);
    }

    @Override
    public void onBind(int position, Message message) {
        Conversation conversation = message.getConversation();
        Account account = conversation.getAccount();

        if (conversation.getMode() == Conversation.MODE_MULTI) { //Group chat case
            Contact contact = message.getContact();

            if (contact != null) {
                ivProfilePicture.setImageBitmap(conversationActivity.avatarService().get(contact, conversationActivity.getPixel(24)));
            } else {
                if (conversation.getMode() == Conversation.MODE_MULTI) {
                    // A missing true counterpart is handled as a notice from the user's own
                    // account: its avatar is shown and the members named in the body are resolved.
                    if(message.getTrueCounterpart()==null) {

                        ivProfilePicture.setImageBitmap(conversationActivity.avatarService().get(account,conversationActivity.getPixel(24)));
                        updateMessageAttributes(message);
                    }
                    else {
                        ivProfilePicture.setImageBitmap(conversationActivity.avatarService().get(UIHelper.getMessageDisplayName(message),conversationActivity.getPixel(24)));
                    }
                }
            }
        } else { //Contact(1-1) chat case
            ivProfilePicture.setImageBitmap(conversationActivity.avatarService().get(conversation.getContact(),conversationActivity.getPixel(24)));
        }

        // The text comes entirely from UIHelper; this holder adds no formatting of its own.
        String notificationMessage = UIHelper.getNotificationMessageText(conversationActivity, null, message);

        tvNotificationMessage.setText(notificationMessage);

        // Alpha 0.6 dims the avatar so the row reads as a notice rather than a message.
        ivProfilePicture.setAlpha(0.6f);
    }

    /**
     * Splits the body on the literal "|||" and treats the parts from index 2 onward as JIDs. A
     * body with two or fewer parts does nothing; for example "p|||q|||r|||s" yields the candidates
     * r and s.
     */
    private void updateMessageAttributes(Message message) {
        String arr[] = message.getBody().split("\\|\\|\\|");
        if (arr.length <= 2)
            return;
        String userNames = "";
        String userName = "";
        for (int i = 2; i < arr.length; i++) {
            // A failure on one entry, such as a JID that will not parse, is swallowed, and the
            // loop goes on to the next entry.
            try{
                Contact contact = null;
                // The first entry without this domain ends the whole method, so any entries after
                // it are skipped.
                if (!arr[i].contains("@server.example")) return;
                Jid jid = Jid.fromString(arr[i]);
                // Known contacts get status "1" and the user's own JID is left alone. Any other
                // JID becomes a new roster contact, which has its profile requested and the roster
                // written to disk.
                if (conversationActivity.xmppConnectionService.findContacts(jid).size() > 0) {
                    contact = conversationActivity.xmppConnectionService.findContacts(jid).get(0);
                    contact.setStatus("1");
                } else if (jid.equals(conversationActivity.xmppConnectionService.getAccounts().get(0).getJid())) {
                } else {
                    contact = new Contact(jid.toBareJid(), true);
                    contact.getProfileInfo = true;
                    contact.setAccount(message.getConversation().getAccount());
                    message.getConversation().getAccount().getRoster().addContact(jid.toBareJid().toString(), contact);
                    conversationActivity.xmppConnectionService.getProfileInfo(message.getConversation().getAccount(), contact, false);
                    conversationActivity.xmppConnectionService.syncRosterToDisk(message.getConversation().getAccount());
                }

                userName = contact == null ? "": contact.getDisplayName();
                userNames = i == 2 ? userName : userNames.concat(", ").concat(userName);
            }catch (Exception e){};
        }
    }


}
