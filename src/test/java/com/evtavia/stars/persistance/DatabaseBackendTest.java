package com.evtavia.stars.persistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.ActivityLogEntity;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.xmpp.jid.Jid;
import com.evtavia.stars.services.BackgroundUploadTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseBackendTest {

    private DatabaseBackend db;
    private Account account;

    @Before
    public void setUp() throws Exception {
        db = DatabaseBackend.getInstance(RuntimeEnvironment.getApplication());
        account = new Account(Jid.fromString("me@chat.example"), "p&ss");
        db.createAccount(account);
    }

    /**
     * The singleton would otherwise keep the database of the previous test open.
     */
    @After
    public void tearDown() throws Exception {
        db.close();
        BackgroundUploadTest.forgetDatabase();
    }

    private Contact contact(String jid) throws Exception {
        // Takes the roster's contact for the address and sets its server name to the same address
        // before the test adds options.
        Contact contact = account.getRoster().getContact(Jid.fromString(jid));
        contact.setServerName(jid);
        return contact;
    }

    @Test
    public void accountAndRosterRoundTrip() throws Exception {
        // friend gets option value 4, asker gets the pending-subscription flag, and gone gets no
        // option at all.
        contact("friend@chat.example").setOption(4);
        contact("asker@chat.example").setOption(Contact.Options.PENDING_SUBSCRIPTION);
        contact("gone@chat.example");
        account.getRoster().setVersion("v7");
        db.writeRoster(account.getRoster());

        // The account is the only one stored, so index 0 is the account created in setUp.
        Account stored = db.getAccounts().get(0);
        assertEquals(account.getUuid(), stored.getUuid());
        assertEquals("me@chat.example", stored.getJid().toString());
        assertEquals("p&ss", stored.getPassword());
        // The encoded password percent-escapes the ampersand, so "p&ss" becomes "p%26ss".
        assertEquals("p%26ss", stored.getEncodedPassword());
        assertTrue(db.hasEnabledAccounts());

        db.readRoster(stored.getRoster());
        List<String> jids = new ArrayList<>();
        for (Contact c : stored.getRoster().getContacts()) {
            jids.add(c.getJid().toString());
        }
        // Sorting makes the comparison independent of the order in which the roster returns
        // contacts.
        Collections.sort(jids);
        // Only the two contacts with an option set come back; gone, which has none, is not read
        // back.
        assertEquals(Arrays.asList("asker@chat.example", "friend@chat.example"), jids);
        assertTrue(stored.getRoster().getContact(Jid.fromString("asker@chat.example"))
                .getOption(Contact.Options.PENDING_SUBSCRIPTION));

        account.setOption(1, true);
        db.updateAccount(account);
        // With account option 1 set and saved, the store no longer reports any enabled account.
        assertFalse(db.hasEnabledAccounts());
    }

    @Test
    public void conversationPagesMessagesAndSoftDeletes() throws Exception {
        Conversation conversation = new Conversation("Bo", account, Jid.fromString("bo@chat.example"), Conversation.MODE_SINGLE);
        db.createConversation(conversation);
        // Three messages with times 10, 20 and 30.
        for (int time = 10; time <= 30; time += 10) {
            Message message = new Message(conversation, "m" + time, 0, Message.STATUS_SEND, "{\"s\":\"r\"}");
            message.setTime(time);
            db.createMessage(message);
        }

        // Looking up with a resource still finds the conversation stored under the bare address.
        Conversation found = db.findConversation(account, Jid.fromString("bo@chat.example/phone"));
        assertEquals(conversation.getUuid(), found.getUuid());
        // A page of 2 returns the two newest messages in ascending order, m20 then m30, leaving
        // m10 out.
        ArrayList<Message> page = db.getMessages(found, 2);
        assertEquals("m20", page.get(0).getBody());
        assertEquals("m30", page.get(1).getBody());
        // A message created without a remote id reads back with its own uuid as the remote id.
        assertEquals(page.get(1).getUuid(), page.get(1).getRemoteMsgId());
        // The style JSON given to the messages shows up on the conversation found afterwards.
        assertEquals("{\"s\":\"r\"}", found.styleString);
        // Asks for messages older than m20's time, which leaves only m10 even though the limit is
        // 2.
        ArrayList<Message> older = db.getMessages(found, 2, page.get(0).getTimeSent());
        assertEquals(1, older.size());
        assertEquals("m10", older.get(0).getBody());

        db.markMessageDelete(found);
        assertTrue(db.getMessages(found, 10).isEmpty());
        // Soft deletion hides all three messages from normal reads but keeps them readable through
        // the deleted-message query.
        assertEquals(3, db.getDeletedMessages(found, 10, -1).size());
    }

    @Test
    public void deletedContactLeavesTheContactList() throws Exception {
        Contact kept = contact("kept@chat.example");
        Contact gone = contact("gone@chat.example");
        gone.setStatus("1");
        db.writeContact(kept);
        db.writeContact(gone);
        assertEquals(2, db.getContacts().size());

        // The deletion timestamp is set on the contact before marking, and it is stored along with
        // the deletion.
        gone.setDeleted_timestamp("1700000000");
        db.markContactDeleted(gone);

        List<Contact> contacts = db.getContacts();
        assertEquals(1, contacts.size());
        assertEquals("kept@chat.example", contacts.get(0).getJid().toString());
        Contact stored = db.findContactByJid("gone@chat.example");
        // A deleted contact is kept in the table with status "-10", which getContacts leaves out.
        assertEquals("-10", stored.getStatus());
        assertEquals("1700000000", stored.getDeleted_timestamp());
    }

    @Test
    public void upgradeFromVersionFourKeepsTheRebuiltContacts() {
        // A null path creates an in-memory database holding only version 4 tables, so no file is
        // left behind.
        SQLiteDatabase old = SQLiteDatabase.create(null);
        old.execSQL("create table accounts(uuid TEXT PRIMARY KEY, username TEXT, server TEXT, password TEXT, rosterversion TEXT, options NUMBER, keys TEXT)");
        old.execSQL("create table conversations(uuid TEXT PRIMARY KEY, name TEXT, contactUuid TEXT, accountUuid TEXT, contactJid TEXT, created NUMBER, status NUMBER, subject TEXT, mode NUMBER)");
        old.execSQL("create table messages(uuid TEXT PRIMARY KEY, conversationUuid TEXT, timeSent NUMBER, counterpart TEXT, body TEXT, encryption NUMBER, status NUMBER, type NUMBER)");
        old.execSQL("create table contacts(accountUuid TEXT, jid TEXT)");
        db.onUpgrade(old, 4, 23);
        // The insert only succeeds if the upgrade to 23 added the nick, status and avatar columns
        // to contacts; a missing column makes execSQL throw and the test fail.
        old.execSQL("insert into contacts(jid, nick, status, avatar) values ('friend@chat.example', 'Fri', '1', 'a.png')");
        old.close();
    }

    @Test
    public void activityLogsAreRemovedById() {
        // Ids are passed as null, so the stored rows receive ids from the database.
        db.addActivityLogs(new ActivityLogEntity(null, "me@chat.example", "video_call", 1L, "30", ""));
        db.addActivityLogs(new ActivityLogEntity(null, "me@chat.example", "app_session", 2L, "5", ""));
        ArrayList<ActivityLogEntity> logs = db.getActivityLogs();
        assertEquals(2, logs.size());

        // Removing the first log's id leaves app_session, which assumes logs are read back in
        // insertion order.
        db.removeActivityLogs(Arrays.asList(logs.get(0).getId()));

        logs = db.getActivityLogs();
        assertEquals(1, logs.size());
        assertEquals("app_session", logs.get(0).getEvent());
    }
}
