/*
 * Runs XmppConnection against a local prosody server. Before the first test, a script starts the
 * server and prosodyctl registers two accounts. Each connection first writes the static server
 * settings, is stored on its account, and is tracked so that it can be disconnected after the
 * test. Messages and iq replies reach the test thread through blocking queues, which are filled by
 * listeners running on the connection's thread. Status changes are collected in lists when
 * connect() runs on the test thread itself.
 */
package com.evtavia.stars.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.brivania.common.MainApplication;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.xmpp.jid.Jid;
import com.evtavia.stars.xmpp.stanzas.IqPacket;
import com.evtavia.stars.xmpp.stanzas.MessagePacket;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Logs in to the stand-in chat server (prosody from stubs/prosody, started here when it is not
 * running) with accounts registered through prosodyctl.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class XmppConnectionTest {

    /**
     * Resolved against the JVM working directory, the same base the relative script path uses.
     */
    private static final String CONFIG = new File("stubs/prosody/prosody.cfg.lua").getAbsolutePath();

    /**
     * Every connection made through connection(), so disconnect() can close them even after a
     * failed assertion.
     */
    private final List<XmppConnection> connections = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        run("bash", "stubs/prosody/start.sh");
        run("prosodyctl", "--config", CONFIG, "register", "xc_alice", "chat.example", "alice-pw");
        run("prosodyctl", "--config", CONFIG, "register", "xc_bob", "chat.example", "bob-pw");
    }

    /**
     * The child's output is shown. The call blocks until the child ends, and a nonzero exit fails
     * with the command line as the message.
     */
    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertEquals(String.join(" ", command), 0, process.waitFor());
    }

    /**
     * The settings StarsApplication.init() would load, pointing at the local server.
     */
    private static void settings(boolean webSocket) {
        MainApplication.XMPP_SERVER = "127.0.0.1";
        StarsApplication.XMPP_PORT_CLEAR = 5222;
        MainApplication.isWebSocketEnabled = webSocket;
        StarsApplication.WEBSOCKET_URL = "ws://127.0.0.1:5280/xmpp-websocket";
        StarsApplication.RETRY_COUNT = 1;
    }

    private XmppConnection connection(Account account, boolean webSocket) {
        settings(webSocket);
        XmppConnection connection = new XmppConnection(account);
        // Stored on the account so that send() and the tests can reach the connection through
        // getXmppConnection().
        account.setXmppConnection(connection);
        connections.add(connection);
        return connection;
    }

    /**
     * Connects on a thread of its own and waits until the session is bound; received messages go
     * to the inbox.
     */
    private Account online(String jid, String password, BlockingQueue<MessagePacket> inbox,
                           boolean webSocket) throws Exception {
        Account account = new Account(Jid.fromString(jid), password);
        XmppConnection connection = connection(account, webSocket);
        CountDownLatch bound = new CountDownLatch(1);
        connection.setOnBindListener(a -> bound.countDown());
        // The queues hold 10 packets, and add throws once one is full.
        connection.setOnMessagePacketReceivedListener((a, packet) -> inbox.add(packet));
        // connect() runs on a separate thread so this one can wait for the bind. The wait gives up
        // after 20 seconds without failing, and the status assertion then reports the failure.
        new Thread(connection::connect).start();
        bound.await(20, TimeUnit.SECONDS);
        assertEquals(Account.State.ONLINE, account.getStatus());
        return account;
    }

    @After
    public void disconnect() {
        for (XmppConnection connection : connections) {
            connection.disconnect(false);
        }
    }

    @Test
    public void twoAccountsExchangeMessagesBothWays() throws Exception {
        BlockingQueue<MessagePacket> aliceInbox = new ArrayBlockingQueue<>(10);
        BlockingQueue<MessagePacket> bobInbox = new ArrayBlockingQueue<>(10);
        Account alice = online("xc_alice@chat.example", "alice-pw", aliceInbox, false);
        Account bob = online("xc_bob@chat.example", "bob-pw", bobInbox, false);

        // The markup characters check that the body is escaped on the way out and unescaped on
        // arrival.
        send(alice, bob, "hi bob <&>");
        MessagePacket atBob = bobInbox.poll(10, TimeUnit.SECONDS);
        assertEquals("hi bob <&>", atBob.getBody());
        // The sender address carries the sending resource, so only its bare form equals the
        // account's JID.
        assertEquals(alice.getJid(), atBob.getFrom().toBareJid());

        send(bob, alice, "hi alice");
        MessagePacket atAlice = aliceInbox.poll(10, TimeUnit.SECONDS);
        assertEquals("hi alice", atAlice.getBody());
        assertEquals(bob.getJid(), atAlice.getFrom().toBareJid());

        alice.getXmppConnection().disconnect(false);
        // The status is read right after disconnect(false) returns, so the change to OFFLINE must
        // happen synchronously.
        assertEquals(Account.State.OFFLINE, alice.getStatus());
    }

    private static void send(Account from, Account to, String body) {
        MessagePacket packet = new MessagePacket();
        packet.setType(MessagePacket.TYPE_CHAT);
        packet.setTo(to.getJid());
        packet.setBody(body);
        from.getXmppConnection().sendMessagePacket(packet);
    }

    @Test
    public void rosterRequestOverWebSocketReachesItsCallback() throws Exception {
        // true selects the WebSocket transport at WEBSOCKET_URL instead of the plain TCP port.
        Account alice = online("xc_alice@chat.example", "alice-pw", new ArrayBlockingQueue<>(10), true);
        BlockingQueue<IqPacket> replies = new ArrayBlockingQueue<>(1);
        IqPacket request = new IqPacket(IqPacket.TYPE.GET);
        request.addChild("query", "jabber:iq:roster");
        // The callback receives the answer the connection matches to this request, on the
        // connection's thread.
        alice.getXmppConnection().sendIqPacket(request, (account, reply) -> replies.add(reply));

        IqPacket reply = replies.poll(10, TimeUnit.SECONDS);
        assertEquals(IqPacket.TYPE.RESULT, reply.getType());
        assertNotNull(reply.findChild("query", "jabber:iq:roster"));
    }

    @Test
    public void wrongPasswordLeavesTheAccountUnauthorized() throws Exception {
        XmppConnection connection = connection(new Account(Jid.fromString("xc_alice@chat.example"), "wrong"), false);
        List<Account.State> states = new ArrayList<>();
        connection.setOnStatusChangedListener(account -> states.add(account.getStatus()));
        // Called on the test thread; it returns after authentication fails, so the list is
        // complete without waiting. Exactly one CONNECTING and then UNAUTHORIZED are expected.
        connection.connect();
        assertEquals(Arrays.asList(Account.State.CONNECTING, Account.State.UNAUTHORIZED), states);
    }

    @Test
    public void unreachableServerIsTriedRetryCountTimesThenNotFound() throws Exception {
        settings(false);
        // Nothing listens on port 1. With two retries, the expected record is one CONNECTING per
        // attempt and then SERVER_NOT_FOUND.
        StarsApplication.XMPP_PORT_CLEAR = 1;
        StarsApplication.RETRY_COUNT = 2;
        XmppConnection connection = new XmppConnection(new Account(Jid.fromString("xc_alice@chat.example"), "alice-pw"));
        List<Account.State> states = new ArrayList<>();
        connection.setOnStatusChangedListener(account -> states.add(account.getStatus()));
        connection.connect();
        assertEquals(Arrays.asList(Account.State.CONNECTING, Account.State.CONNECTING,
                Account.State.SERVER_NOT_FOUND), states);
    }
}
