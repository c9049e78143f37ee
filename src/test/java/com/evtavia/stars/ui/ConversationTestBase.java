package com.evtavia.stars.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.widget.ListView;

import com.brivania.networking.caller.OkHttpSync;
import com.brivania.networking.constant.AppUrl;
import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.services.StarsConnectTest;
import com.evtavia.stars.xmpp.jid.Jid;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * The home screen as SplashActivity opens it for a known user (alice), bound to the service; bob,
 * on the same prosody, is the other side of the chat. Conversation screen tests extend it.
 */
public abstract class ConversationTestBase {

    protected StarsConnect service;
    protected Account alice;
    protected Account bob;

    static final String ADULT = "2000/05/17";

    @BeforeClass
    public static void startServers() throws Exception {
        AccountsTest.startServers();
    }

    /** The app sets Glide's view tag once per process; Robolectric makes the application anew for each test. */
    @After
    public void letTheNextApplicationSetGlidesTag() throws Exception {
        ContactsGroupsScreensTest.forgetGlidesTag();
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String prefix = "ca" + Long.toString(System.nanoTime(), 36);
        StarsConnectTest.register(prefix + "alice", prefix + "bob");
        alice = new Account(Jid.fromString(prefix + "alice@chat.example"), "secret");
        bob = new Account(Jid.fromString(prefix + "bob@chat.example"), "secret");
        service = StarsConnectTest.startService();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, StarsConnect.class), service.onBind(null));
        service.createAccount(alice);
        service.createAccount(bob);
        await(() -> alice.getStatus() == Account.State.ONLINE && bob.getStatus() == Account.State.ONLINE);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        ContactsGroupsScreensTest.await(condition);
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
        // each roster written makes its account the app's; the first stored (alice) is, as when the app starts
        service.databaseBackend.getAccounts();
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

    /** Makes the chat account a user of the backend stand-in too, under its own name and password. */
    static void signUpOnBackend(Account account, String dob) {
        HashMap<String, String> f = new HashMap<>();
        f.put("fname", account.getJid().getLocalpart());
        f.put("vpasswd", account.getPassword());
        f.put("username", account.getJid().getLocalpart());
        f.put("dob", dob);
        f.put("client_type", "android");
        assertEquals("ok", new OkHttpSync().call(AppUrl.VCLIK_CREATE_USER_ACCOUNT, null, null, f).get("status").getAsString());
    }

    static String lastBody(Conversation conversation) {
        return conversation.getLatestMessageNew().getBody();
    }
}
