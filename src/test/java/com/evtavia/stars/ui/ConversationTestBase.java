package com.evtavia.stars.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.services.StarsConnectTest;
import com.evtavia.stars.xmpp.jid.Jid;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The home screen as SplashActivity opens it for a known user (alice), bound to the service; bob,
 * on the same prosody, is the other side of the chat. Conversation screen tests extend it.
 */
public abstract class ConversationTestBase {

    protected StarsConnect service;
    protected Account alice;
    protected Account bob;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String prefix = "ca" + Long.toString(System.nanoTime(), 36);
        StarsConnectTest.register(prefix + "alice", prefix + "bob");
        alice = new Account(Jid.fromString(prefix + "alice@chat.example"), "secret");
        bob = new Account(Jid.fromString(prefix + "bob@chat.example"), "secret");
        // the app's stored sign-in is alice's
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("PREF_VID", alice.getJid().toString()).putString("PREF_VPASS", "secret").commit();
        service = StarsConnectTest.startService();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, StarsConnect.class), service.onBind(null));
        service.createAccount(alice);
        service.createAccount(bob);
        await(() -> alice.getStatus() == Account.State.ONLINE && bob.getStatus() == Account.State.ONLINE);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    static boolean shows(ConversationFragment fragment, String body) {
        for (int i = 0; i < fragment.messageListAdapter.getCount(); i++) {
            if (body.equals(fragment.messageListAdapter.getItem(i).getBody())) {
                return true;
            }
        }
        return false;
    }

    ConversationActivity openWithChatFromBob(String first) throws Exception {
        Conversation bobToAlice = service.findOrCreateConversation(bob, alice.getJid(), false);
        service.sendMessage(new Message(bobToAlice, first, 0));
        await(() -> service.find(alice, bob.getJid()) != null);
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        await(() -> ((ListView) activity.findViewById(R.id.list)).getCount() > 0);
        return activity;
    }

    /** Taps the chat's row in the list, as the user opens it; returns the fragment showing it. */
    ConversationFragment openChat(ConversationActivity activity) throws Exception {
        ListView list = activity.findViewById(R.id.list);
        int row = activity.getConversationList().indexOf(service.find(alice, bob.getJid()));
        list.getChildAt(row).performClick();
        await(() -> activity.showConversation);
        return (ConversationFragment) activity.getFragmentManager().findFragmentByTag("conversation");
    }

    static String lastBody(Conversation conversation) {
        return conversation.getLatestMessageNew().getBody();
    }
}
