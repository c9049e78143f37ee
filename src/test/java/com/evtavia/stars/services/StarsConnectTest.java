/*
 * Integration tests that drive one StarsConnect service, built by Robolectric, against a local
 * prosody server. The users are registered once per class under a per-run PREFIX. Each test then
 * logs accounts in through the service and polls with await until the expected account state,
 * message, roster option or room state appears. await runs the main looper between checks so
 * results posted from the connection's threads are delivered. Messages are checked both in the
 * in-memory conversation and in what the database backend has stored.
 */
package com.evtavia.stars.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.utils.ConnectionStateUtil;
import com.evtavia.stars.xmpp.jid.Jid;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs against the prosody stand-in (stubs/prosody/start.sh), where alice and bob of this class
 * are registered on chat.example with the password "secret".
 */
@RunWith(RobolectricTestRunner.class)
public class StarsConnectTest {

    /**
     * Base-36 nanoTime gives each run its own user names, so accounts left from earlier runs on
     * the same server are not reused.
     */
    private static final String PREFIX = "sc" + Long.toString(System.nanoTime(), 36);
    private StarsConnect service;

    @BeforeClass
    public static void registerUsers() throws Exception {
        register(PREFIX + "alice", PREFIX + "bob");
    }

    /** Starts prosody if needed and registers name@chat.example with the password "secret". */
    public static void register(String... names) throws Exception {
        String config = new File("stubs/prosody/prosody.cfg.lua").getAbsolutePath();
        // Each step must exit with 0; a failure stops the class in @BeforeClass before any test
        // runs.
        assertEquals(0, new ProcessBuilder("bash", "stubs/prosody/start.sh").inheritIO().start().waitFor());
        for (String name : names) {
            assertEquals(0, new ProcessBuilder("prosodyctl", "--config", config, "register", name,
                    "chat.example", "secret").inheritIO().start().waitFor());
        }
    }

    /** The service, with the connection settings the stand-in's configuration gives (port 5222). */
    public static StarsConnect startService() {
        StarsApplication app = (StarsApplication) RuntimeEnvironment.getApplication();
        // The port is stored first, then init() and setupService run, so both run with it already
        // in AppData.
        AppData.setClearServerPort(app, 5222);
        app.init();
        return Robolectric.setupService(StarsConnect.class);
    }

    @Before
    public void setUp() {
        service = startService();
    }

    @Test
    public void networkStateKeepsOneCallbackHoweverOftenItIsAsked() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The count is taken relative to callbacks already registered, so two calls must add
        // exactly one, not two.
        int before = shadowOf(cm).getNetworkCallbacks().size();
        ConnectionStateUtil.Companion.getNetworkState(app, null);
        ConnectionStateUtil.Companion.getNetworkState(app, null);
        assertEquals(before + 1, shadowOf(cm).getNetworkCallbacks().size());
    }

    private Account login(String user, String password) throws Exception {
        // createAccount returns before the login finishes; callers poll getStatus() rather than
        // expecting ONLINE on return.
        Account account = new Account(Jid.fromString(PREFIX + user + "@chat.example"), password);
        service.createAccount(account);
        return account;
    }

    /** Waits up to 20 s for the condition, running what the main looper has due, not advancing its clock. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is in wall-clock time because the XMPP traffic runs on other threads; with
        // a 50 ms sleep per pass there are at most about 400 checks.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        // fail throws an AssertionError, so a timeout ends the test instead of returning.
        fail("timed out");
    }

    private static boolean has(Conversation conversation, String body) {
        // A null conversation counts as not found, so the condition can be polled before the
        // receiving side has created the conversation.
        if (conversation == null) {
            return false;
        }
        for (Message message : conversation.getMessages()) {
            if (body.equals(message.getBody())) {
                return true;
            }
        }
        return false;
    }

    private Message stored(Conversation conversation, String body) {
        // Reads from the database backend, so it checks what was persisted; a null result makes a
        // caller's getStatus() throw, which fails the test rather than waiting on.
        for (Message message : service.databaseBackend.getMessages(conversation, 50)) {
            if (body.equals(message.getBody())) {
                return message;
            }
        }
        return null;
    }

    private Account[] bothOnline() throws Exception {
        // Both accounts live in the same service, so one StarsConnect carries both ends of every
        // exchange.
        Account alice = login("alice", "secret");
        Account bob = login("bob", "secret");
        await(() -> alice.getStatus() == Account.State.ONLINE && bob.getStatus() == Account.State.ONLINE);
        return new Account[]{alice, bob};
    }

    @Test
    public void messagesTravelBothWaysAndAreStored() throws Exception {
        Account[] accounts = bothOnline();
        Account alice = accounts[0], bob = accounts[1];
        // nanoTime in the body keeps messages left in the conversation by earlier runs from
        // matching.
        String hello = "hello bob " + System.nanoTime();
        Conversation aliceToBob = service.findOrCreateConversation(alice, bob.getJid(), false);
        service.sendMessage(new Message(aliceToBob, hello, 0));
        // Bob's conversation exists only once the message arrives, so find can return null until
        // then, which has() accepts.
        await(() -> has(service.find(bob, alice.getJid()), hello));

        Conversation bobToAlice = service.find(bob, alice.getJid());
        assertEquals(Message.STATUS_RECEIVED, stored(bobToAlice, hello).getStatus());
        String answer = "hi alice " + System.nanoTime();
        service.sendMessage(new Message(bobToAlice, answer, 0));
        await(() -> has(aliceToBob, answer));
        assertEquals(Message.STATUS_RECEIVED, stored(aliceToBob, answer).getStatus());
        // the receipt bob's client sent moves alice's message to "delivered"
        await(() -> stored(aliceToBob, hello).getStatus() == Message.STATUS_SEND_RECEIVED);
    }

    @Test
    public void acceptedAddRequestMakesBothFriends() throws Exception {
        Account[] accounts = bothOnline();
        Account alice = accounts[0], bob = accounts[1];
        // These contact objects are the ones whose options the awaits below poll.
        Contact bobAtAlice = alice.getRoster().getContact(bob.getJid());
        service.pushContactToServer(bobAtAlice);
        Contact aliceAtBob = bob.getRoster().getContact(alice.getJid());
        // Either option shows the subscription request reached bob's side.
        await(() -> aliceAtBob.getOption(Contact.Options.PENDING_SUBSCRIPTION) || aliceAtBob.getOption(Contact.Options.FROM));

        // Bob answers by sending presence updates to alice; afterwards both sides must hold both
        // TO and FROM.
        service.sendPresencePacket(bob, service.getPresenceGenerator().sendPresenceUpdatesTo(aliceAtBob));
        await(() -> bobAtAlice.getOption(Contact.Options.TO) && bobAtAlice.getOption(Contact.Options.FROM)
                && aliceAtBob.getOption(Contact.Options.TO) && aliceAtBob.getOption(Contact.Options.FROM));
        // The database lookup by alice's bare JID must give back a contact with that same bare
        // JID.
        assertEquals(alice.getJid().toBareJid().toString(),
                service.databaseBackend.getContactFromJid(alice.getJid().toBareJid().toString()).getJid().toString());
    }

    @Test
    public void groupIsCreatedJoinedAndGetsMessageAndSubject() throws Exception {
        Account[] accounts = bothOnline();
        Account alice = accounts[0], bob = accounts[1];
        // A fresh room name per run, so the test always creates a new room rather than joining an
        // old one.
        Jid room = Jid.fromString("room" + System.nanoTime() + "@conference.messenger.example");
        Conversation group = service.findOrCreateConversation(alice, room, true);
        service.joinMuc(group);
        // Alice must be in the room before she can invite bob.
        await(() -> group.getMucOptions().online());
        service.invite(group, bob.getJid());
        // Bob's room conversation exists only after the invitation is handled, so find is checked
        // for null before getMucOptions().
        await(() -> service.find(bob, room) != null && service.find(bob, room).getMucOptions().online());

        service.pushSubjectToConference(group, "Homework");
        String text = "hello group " + System.nanoTime();
        service.sendMessage(new Message(group, text, 0));
        Conversation atBob = service.find(bob, room);
        // Message and subject are awaited together; bob may receive them in either order.
        await(() -> has(atBob, text) && "Homework".equals(atBob.getMucOptions().getSubject()));
        assertEquals(Message.STATUS_RECEIVED, stored(atBob, text).getStatus());
        // the room's echo confirms alice's own message
        await(() -> stored(group, text).getStatus() == Message.STATUS_SEND_RECEIVED);
    }

    @Test
    public void wrongPasswordStaysUnauthorized() throws Exception {
        // The account is created with a password the server rejects.
        Account alice = login("alice", "wrong");
        await(() -> alice.getStatus() == Account.State.UNAUTHORIZED);
        // neither a reconnect attempt nor the retry timer starts a new login
        service.tryReconnect();
        // idleFor advances the looper clock by 10 s, firing delayed tasks due in that span; the
        // real second after it gives network threads time to act before the status is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(1000);
        assertTrue(alice.getStatus() == Account.State.UNAUTHORIZED);
    }
}
