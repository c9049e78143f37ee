package com.evtavia.stars.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.brivania.networking.caller.OkHttpSync;
import com.brivania.networking.constant.AppUrl;
import com.evtavia.stars.R;
import com.evtavia.stars.StandInUser;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.xmpp.jid.Jid;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * The home list's group creation and its checks, as the screens are opened by the app; group
 * creation runs against prosody and the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsGroupsScreensTest {

    private static void await(Callable<Boolean> condition) throws Exception {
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

    @Test
    public void startGroupNeedsThreeCharactersThenPassesTheName() {
        StartGroup screen = Robolectric.buildActivity(StartGroup.class).setup().get();
        EditText name = screen.findViewById(R.id.enter_group_name);
        name.setText(" ab ");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_group));
        assertEquals(screen.getString(R.string.enter_group_name_error),
                ((TextInputLayout) screen.findViewById(R.id.group_name_layout)).getError().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());

        name.setText("Book club ");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_group));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SelectGroupContacts.class.getName(), next.getComponent().getClassName());
        assertEquals("Book club ", next.getStringExtra("conf_name"));
    }

    @Test
    public void pendingContactGroupTapAsksToAcceptFirst() throws Exception {
        StartConversationNewActivity screen = Robolectric.buildActivity(StartConversationNewActivity.class).setup().get();
        Account account = new Account(Jid.fromString("ann@chat.example"), "secret");
        Conversation group = new Conversation("club", account, Jid.fromString("club@conference.messenger.example"), Conversation.MODE_MULTI);
        group.getContact().setOption(Contact.Options.PENDING_SUBSCRIPTION);
        screen.openConversationForGroup(group);
        assertEquals("Accept Add request to message!", ShadowToast.getTextOfLatestToast());
        assertEquals(InviteManagerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void selectGroupContactsCreatesTheRoomWithItsSubject() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String friend = StandInUser.signUp(app, "secret1");
        String owner = StandInUser.signUp(app, "secret1");
        StarsConnect service = Robolectric.setupService(StarsConnect.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, StarsConnect.class), service.onBind(null));
        Account account = new Account(Jid.fromString(owner), "secret1");
        service.createAccount(account);
        await(() -> account.getStatus() == Account.State.ONLINE);

        SelectGroupContacts screen = Robolectric.buildActivity(SelectGroupContacts.class,
                new Intent(app, SelectGroupContacts.class).putExtra("conf_name", "Book club ")).setup().get();
        await(() -> screen.xmppConnectionServiceBound);
        Contact pick = account.getRoster().getContact(Jid.fromString(friend));
        pick.setAccount(account);
        pick.setSelectedOption(true);
        screen.contacts.add(pick);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_group_chat));

        await(() -> !service.getGroupConversation().isEmpty());
        Conversation group = service.getGroupConversation().get(0);
        await(() -> "Book club".equals(group.getMucOptions().getSubject()));
        assertEquals(group.getUuid(), shadowOf(screen).getNextStartedActivity().getStringExtra("conversationUuid"));
        HashMap<String, String> form = new HashMap<>();
        form.put("vid", owner);
        form.put("vpasswd", "secret1");
        form.put("group_name", group.getJid().getLocalpart());
        JsonObject members = new OkHttpSync().call(AppUrl.GET_GROUP_MEMBERS, null, null, form);
        assertEquals("Book club", members.get("group_subject").getAsString());
    }
}
