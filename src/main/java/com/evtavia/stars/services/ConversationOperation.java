/*
 * Keeps an in-memory list of conversations loaded from the database and finds or creates
 * conversations by account and JID. The constructor reads accounts before calling
 * restoreFromDatabase, which needs them to attach each loaded conversation to its Account by UUID.
 * findOrCreateConversation checks the list first, then the database, then creates and persists a
 * new conversation. It adds the result to the list while holding the list's lock.
 */
package com.evtavia.stars.services;

import android.content.Context;

import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.persistance.DatabaseBackend;
import com.evtavia.stars.xmpp.jid.Jid;
import com.brivania.common.Logger;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConversationOperation {
    /**
     * Copy-on-write, so find can iterate without the lock while others add; writers still lock it
     * so two callers cannot both create the same conversation.
     */
    private final List<Conversation> conversations = new CopyOnWriteArrayList<>();
    DatabaseBackend databaseBackend;
    /**
     * Loaded once in the constructor; restore attaches these same objects, which find compares by
     * identity.
     */
    private List<Account> accounts;

    public ConversationOperation(Context context) {
        this.databaseBackend = DatabaseBackend.getInstance(context);
        this.accounts = databaseBackend.getAccounts();
        restoreFromDatabase();
    }

    public DatabaseBackend getDatabaseBackend() {
        return databaseBackend;
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    public Conversation find(Account account, Jid contactJid) {
        return find(getConversations(), account, contactJid);
    }

    public List<Conversation> getConversations() {
        return this.conversations;
    }

    /**
     * Returns null for a null needle. A null account matches any account; otherwise the account
     * must be the same object, not merely equal. JIDs are compared in bare form, so a full JID
     * with a resource still finds the conversation.
     */
    public Conversation find(final Iterable<Conversation> haystack, final Account account, final Jid needle) {
        if (needle == null) {
            return null;
        }
        for (final Conversation conversation : haystack) {
            if ((account == null || conversation.getAccount() == account)
                    && (conversation.getJid().toBareJid().equals(needle.toBareJid()))) {
                return conversation;
            }
        }
        Logger.i("ConversationOp", "find");
        return null;
    }

    private void restoreFromDatabase() {
        Logger.i("ConversationOp", "restoreFromDatabase");
        synchronized (this.conversations) {
            // Maps account UUID to Account so each loaded conversation gets its account in one
            // lookup; a UUID with no matching account yields null.
            Map<String, Account> accountLookupTable = new Hashtable<>();
            for (Account account : this.accounts) {
                accountLookupTable.put(account.getUuid(), account);
            }
            this.conversations.addAll(databaseBackend.getConversations(Conversation.STATUS_ARCHIVED));
            for (Conversation conversation : this.conversations) {
                conversation.setAccount(accountLookupTable.get(conversation.getAccountUuid()));
            }
        }
    }

    public Conversation findOrCreateConversation(Account account, Jid jid, boolean muc) {
        return this.findOrCreateConversation(account, jid, muc, null);
    }


    /**
     * The whole sequence holds the list's lock, so two concurrent calls for the same account and
     * JID do not both create a conversation.
     */
    public Conversation findOrCreateConversation(Account account, Jid jid, boolean muc, final MessageArchiveService.Query query) {

        Logger.i("ConversationOp", "findOrCreateConversation");
        synchronized (this.conversations) {
            Conversation conversation = find(account, jid);
            if (conversation != null) {
                Logger.i("ConversationOp", "findOrCreateConversation:107");

                return conversation;
            }
            // A stored conversation not yet in memory gets its account, mode and contact JID reset
            // from the arguments and its encryption set to -1. The messages the database returns
            // for a limit of 50 are inserted at the front, and the row is updated.
            conversation = databaseBackend.findConversation(account, jid);
            if (conversation != null) {
                conversation.setAccount(account);
                // mode 1: multi-user chat, mode 0: single-user chat
                if (muc) {
                    conversation.setMode(Conversation.MODE_MULTI);
                    // Group chats keep the full JID; single chats store the bare JID, matching how
                    // find compares.
                    conversation.setContactJid(jid);
                } else {
                    conversation.setMode(Conversation.MODE_SINGLE);
                    conversation.setContactJid(jid.toBareJid());
                }
                conversation.setNextEncryption(-1);
                conversation.addAll(0, databaseBackend.getMessages(conversation, 50));
                databaseBackend.updateConversation(conversation);
                Logger.i("ConversationOp", "findOrCreateConversation:124");
            } else {
                String conversationName;
                // The name comes from the roster contact's display name, or from the JID's local
                // part if the roster has no such contact.
                final Contact contact = account.getRoster().getContact(jid);
                if (contact != null) {
                    conversationName = contact.getDisplayName();
                } else {
                    conversationName = jid.getLocalpart();
                }
                if (muc) {
                    conversation = new Conversation(conversationName, account, jid, Conversation.MODE_MULTI);
                } else {
                    conversation = new Conversation(conversationName, account, jid.toBareJid(), Conversation.MODE_SINGLE);
                }
                databaseBackend.createConversation(conversation);
                Logger.i("ConversationOp", "findOrCreateConversation:createConversation 146");

            }

            // Both revived and new conversations are added, so the next find returns them from
            // memory.
            this.conversations.add(conversation);

            Logger.i("ConversationOp", "findOrCreateConversation:createConversation 151");
            return conversation;
        }
    }
}
