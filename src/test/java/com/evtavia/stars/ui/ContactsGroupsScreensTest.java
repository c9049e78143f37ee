/*
 * Shared harness and tests for the home list, profile, friend-code and group screens, driven by
 * Robolectric against a live chat server and backend. await polls a condition by stepping the main
 * looper; startService sets up the application, creates a StarsConnect service and registers it as
 * the binder screens get when they bind; online adds accounts to it, and call posts forms to the
 * backend with the user's credentials. The static service is shared with ContactsGroupsMoreTest
 * and is replaced each time startService runs, so accounts must be brought online after the latest
 * start. Tests build backend state directly (friend requests, groups), open the screens, tap views
 * and check the database, the roster, toasts, started intents or backend replies.
 */
package com.evtavia.stars.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brivania.networking.caller.OkHttpSync;
import com.brivania.networking.constant.AppUrl;
import com.evtavia.stars.R;
import com.evtavia.stars.StandInUser;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.utils.SettingApiCall;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.network.contact.GetAllContactsUtil;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.xmpp.jid.Jid;
import com.google.android.material.textfield.TextInputLayout;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The home list's group creation and its checks, as the screens are opened by the app; group
 * creation runs against prosody and the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsGroupsScreensTest {

    /**
     * The deadline is wall-clock time, so a condition gets about 20 seconds however far the
     * looper's clock has moved.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            // Each round runs the main-looper tasks due within 100 ms of shadow time, so posted
            // callbacks and delays get a chance to run before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            // A real sleep gives background network and database threads time between rounds; an
            // exception from the condition goes straight to the caller.
            Thread.sleep(50);
        }
        fail("timed out");
    }

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Static so ContactsGroupsMoreTest's helpers reach the same service; it holds every account
     * brought online since the last startService.
     */
    static StarsConnect service;

    /** Binds a real StarsConnect for the screens and brings the user's account online in it. */
    static Account signIn(String vid) throws Exception {
        // Starts a new service each time, so any account another test needs must be brought online
        // with online, not signIn, to share this service.
        startService();
        return online(vid);
    }

    /** Binds a new StarsConnect for the screens; it connects the accounts the database holds, as after a restart. */
    static void startService() {
        StarsApplication application = (StarsApplication) RuntimeEnvironment.getApplication();
        // The server port is set before init so the application and the service created after it
        // use 5222.
        AppData.setClearServerPort(application, 5222);
        application.init();
        service = Robolectric.setupService(StarsConnect.class);
        // Screens that bind to StarsConnect get this service's binder, so they and the test share
        // one service.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, StarsConnect.class), service.onBind(new Intent()));
    }

    /** Brings one more account online in the bound service. */
    static Account online(String vid) throws Exception {
        // Every test user is signed up with "secret1", which matches this password.
        Account account = new Account(Jid.fromString(vid), "secret1");
        service.createAccount(account);
        // Blocks until the service has logged the account in, or fails after 20 seconds.
        await(() -> account.getStatus() == Account.State.ONLINE);
        return account;
    }

    /** A backend call with the user's credentials and the given further fields. */
    static JsonObject call(String url, String vid, String... fields) {
        HashMap<String, String> form = new HashMap<>();
        form.put("vid", vid);
        form.put("vpasswd", "secret1");
        // Extra fields are read as key, value pairs; an odd count makes fields[i + 1] throw, and a
        // repeated key keeps the later value. For example, call(url, u, "page", "0") posts vid=u,
        // vpasswd=secret1 and page=0.
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        return new OkHttpSync().call(url, null, null, form);
    }

    /** The friend asks the user to be friends with the user's username and friend code. */
    private static void askToBeFriends(String friend, String user) {
        // The user's own username and code are fetched first, then the friend validates them, so
        // the friend is the asking side and the user receives the request.
        JsonObject code = call(AppUrl.GET_STAR_PIN, user);
        call(AppUrl.VALIDATE_STAR_PIN, friend, "username", code.get("stars_user_name").getAsString(),
                "star_pin", code.get("star_pin").getAsString());
    }

    private static View row(RecyclerView list, int position) {
        // A fixed 1000 by 2000 layout makes the list create holders for the rows that fit; a
        // position outside them returns null and the method throws.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void homeListAcceptsOrPostponesARequestAndOpensTheChat() throws Exception {
        String friend = StandInUser.signUp(app, "secret1");
        String user = StandInUser.signUp(app, "secret1");
        askToBeFriends(friend, user);
        Account account = signIn(user);
        StartConversationNewActivity screen = Robolectric.buildActivity(StartConversationNewActivity.class).setup().get();
        LinearLayout received = screen.findViewById(R.id.received_container);
        RecyclerView list = screen.findViewById(R.id.listView);
        // Both the request row and one home-list entry must be there before the buttons are
        // tapped.
        await(() -> received.getChildCount() == 1 && list.getAdapter().getItemCount() == 1);

        // The decline button marks the request for later instead of refusing it: a toast confirms
        // it and the button is hidden.
        received.getChildAt(0).findViewById(R.id.decline_button).performClick();
        assertEquals(screen.getString(R.string.ok_marked_for_later), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, received.getChildAt(0).findViewById(R.id.decline_button).getVisibility());

        TextView accept = received.getChildAt(0).findViewById(R.id.add_button);
        accept.performClick();
        // After accepting, the same button becomes the way into the chat, and the accepted event
        // is the chat's first message.
        assertEquals("Message", accept.getText().toString());
        Conversation chat = service.find(account, Jid.fromString(friend));
        assertEquals("add_request_accepted|||" + user, chat.getMessages().get(0).getBody());

        row(list, 0).findViewById(R.id.layout).performClick();
        // Tapping the home-list row opens the chat with that conversation's uuid.
        assertEquals(chat.getUuid(), shadowOf(screen).getNextStartedActivity().getStringExtra("conversationUuid"));
    }

    /**
     * A request the friend's app sent (over XMPP too, as AddStarActivity does) and the user accepted
     * leaves the pending list, and both hold "both", also after the home list's contact sync.
     */
    @Test
    public void anAcceptedRequestStaysAcceptedAndBothFriendsHoldBoth() throws Exception {
        String friend = StandInUser.signUp(app, "secret1");
        String user = StandInUser.signUp(app, "secret1");
        askToBeFriends(friend, user);
        Account account = signIn(user);
        // The friend is brought online in the same service so both sides of the request can be
        // watched.
        Account asking = online(friend);
        Contact asked = asking.getRoster().getContact(account.getJid());
        // Pushing the contact also sends the request over XMPP, as the comment above describes;
        // the user's roster then shows a pending subscription.
        service.pushContactToServer(asked);
        await(() -> account.getRoster().getContact(asking.getJid()).getOption(Contact.Options.PENDING_SUBSCRIPTION));
        userOwnsTheApp();
        LinearLayout received = Robolectric.buildActivity(StartConversationNewActivity.class).setup().get().findViewById(R.id.received_container);
        await(() -> received.getChildCount() == 1);
        received.getChildAt(0).findViewById(R.id.add_button).performClick();
        // Both rosters must reach the same subscription value after the accept, and only then is
        // the sync checked.
        await(() -> account.getRoster().getContact(asking.getJid()).getSubscription() == 3 && asked.getSubscription() == 3);

        userOwnsTheApp();
        AtomicBoolean reloaded = new AtomicBoolean(), synced = new AtomicBoolean();
        // The sent-request reload and the contact sync both run, and the checks wait until both
        // callbacks have fired.
        service.getSentRequestList(() -> reloaded.set(true));
        GetAllContactsUtil.getContactFromServer(account, 0, service, () -> synced.set(true));
        await(() -> reloaded.get() && synced.get());
        assertTrue(SettingApiCall.getPendingContacts(app, false).isEmpty());
        // the row the share and member pickers read (SelectToShareActivity shows a subscription other than "Both")
        assertEquals("Both", service.databaseBackend.findContactByJid(friend).getSubscriptionString());
    }

    /** A contacts page or a group's member list that can't be fetched ends the sync and leaves the group to a later run. */
    @Test
    public void syncsThatCannotReachTheServerEndAndLeaveTheGroupUnsynced() throws Exception {
        startService();
        String contacts = AppUrl.GET_CONTACTSV2, members = AppUrl.GET_GROUP_MEMBERS;
        // The contacts and member URLs are static, so they point to an address the sync can't
        // reach here and are restored in finally; otherwise later tests in the same run would keep
        // the broken URLs.
        AppUrl.GET_CONTACTSV2 = AppUrl.GET_GROUP_MEMBERS = "https://127.0.0.1:1/";
        try {
            AtomicBoolean synced = new AtomicBoolean();
            // With no account and no reachable server, the callback must still fire, showing the
            // failed sync ended.
            GetAllContactsUtil.getContactFromServer(null, 0, service, () -> synced.set(true));
            await(synced::get);
            // "old" is saved first so the wait below can tell when the group fetch has written its
            // result.
            AppData.save(service, "SYNCED_GROUP", "old");
            GetAllContactsUtil.fetchGroupContacts(null, new ArrayList<>(Arrays.asList("kids")), service);
            await(() -> !"old".equals(AppData.getString(service, "SYNCED_GROUP")));
            // An empty value is how the failed group fetch leaves "kids" for a later run.
            assertEquals("", AppData.getString(service, "SYNCED_GROUP"));
        } finally {
            AppUrl.GET_CONTACTSV2 = contacts;
            AppUrl.GET_GROUP_MEMBERS = members;
        }
    }

    /** Each roster written makes its account the app's: once both accounts' writes are over, the first stored (the user) is it again. */
    private static void userOwnsTheApp() throws Exception {
        // The sleep gives the background roster writes of both accounts time to finish before the
        // test goes on.
        Thread.sleep(1000);
        service.databaseBackend.getAccounts();
    }

    /** The user, signed in and friends with friend, on the friend's profile once it shows the name. */
    private ProfileActivity profileOfAFriend(String friend, String user) throws Exception {
        askToBeFriends(friend, user);
        Account account = signIn(user);
        // The sync has no callback, so the friend's roster status is polled instead.
        GetAllContactsUtil.getContactFromServer(account, 0, service, null);
        await(() -> "1".equals(account.getRoster().getContact(Jid.fromString(friend)).getStatus()));
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(app, ProfileActivity.class).putExtra("contact_details", friend)).setup().get();
        await(() -> ((TextView) screen.findViewById(R.id.tvUserName)).length() > 0);
        return screen;
    }

    @Test
    public void profileSetsNickAndShowAsThenDeletesTheContact() throws Exception {
        String friend = StandInUser.signUp(app, "secret1");
        String user = StandInUser.signUp(app, "secret1");
        ProfileActivity screen = profileOfAFriend(friend, user);

        screen.findViewById(R.id.nick_name_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.please_enter_nick_name), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.nick_name_layout).performClick();
        AlertDialog nick = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nick.findViewById(R.id.editText)).setText("Buddy");
        nick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> screen.getString(R.string.nickname_updated).equals(ShadowToast.getTextOfLatestToast()));
        // The nick is read back from the first entry of the user's first contacts page, the only
        // friend.
        assertEquals("Buddy", call(AppUrl.GET_CONTACTSV2, user, "page", "0").getAsJsonObject("0").get("nick").getAsString());

        screen.findViewById(R.id.username_layout).performClick();
        // Tapping the username row changes show_as on the backend, which the wait reads back.
        await(() -> call(AppUrl.GET_CONTACTSV2, user, "page", "0").getAsJsonObject("0").get("show_as").getAsInt() == 1);

        screen.findViewById(R.id.btn_delete_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting the only contact leaves the first page with a count of 0.
        await(() -> call(AppUrl.GET_CONTACTSV2, user, "page", "0").get("count").getAsInt() == 0);
    }

    @Test
    public void profileNickAndShowAsFailingOnTheNetworkCloseTheirSpinners() throws Exception {
        String friend = StandInUser.signUp(app, "secret1");
        String user = StandInUser.signUp(app, "secret1");
        ProfileActivity screen = profileOfAFriend(friend, user);
        // The network is cut through AccountsTest's switch and restored in finally, so later tests
        // get it back even if this one fails.
        AccountsTest.offline(true);
        try {
            screen.findViewById(R.id.nick_name_layout).performClick();
            AlertDialog nick = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) nick.findViewById(R.id.editText)).setText("Buddy");
            nick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Dialog nickSpinner = ShadowDialog.getLatestDialog();
            await(() -> !nickSpinner.isShowing());
            screen.findViewById(R.id.username_layout).performClick();
            Dialog showAsSpinner = ShadowDialog.getLatestDialog();
            // The second spinner must be a different dialog from the first, and each must close
            // after its failed request.
            assertTrue(showAsSpinner != nickSpinner);
            await(() -> !showAsSpinner.isShowing());
        } finally {
            AccountsTest.offline(false);
        }
    }

    @Test
    public void ownProfileResetsTheFriendCode() throws Exception {
        String user = StandInUser.signUp(app, "secret1");
        signIn(user);
        InviteManagerActivity screen = Robolectric.buildActivity(InviteManagerActivity.class).setup().get();
        // The old code is read from the backend before the reset so the wait can tell the new one
        // apart.
        String old = call(AppUrl.GET_STAR_PIN, user).get("star_pin").getAsString();
        screen.findViewById(R.id.img_reset_pin).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView shown = screen.findViewById(R.id.txt_pin);
        // The shown code must differ from the old one and match what the backend now returns.
        await(() -> !old.contentEquals(shown.getText())
                && call(AppUrl.GET_STAR_PIN, user).get("star_pin").getAsString().contentEquals(shown.getText()));
    }

    /** The app sets Glide's view tag once per process; Robolectric makes the application anew for each test. */
    @After
    public void letTheNextApplicationSetGlidesTag() throws Exception {
        forgetGlidesTag();
    }

    static void forgetGlidesTag() throws Exception {
        // isTagUsedAtLeastOnce is a private static field, so reflection with a null receiver
        // clears it for the next application.
        Field used = ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
        used.setAccessible(true);
        used.setBoolean(null, false);
    }

    @Test
    public void startGroupNeedsThreeCharactersThenPassesTheName() {
        StartGroup screen = Robolectric.buildActivity(StartGroup.class).setup().get();
        EditText name = screen.findViewById(R.id.enter_group_name);
        // After trimming, " ab " has 2 characters, fewer than 3, so the field shows the error and
        // nothing starts.
        name.setText(" ab ");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_group));
        assertEquals(screen.getString(R.string.enter_group_name_error),
                ((TextInputLayout) screen.findViewById(R.id.group_name_layout)).getError().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());

        name.setText("Book club ");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_group));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SelectGroupContacts.class.getName(), next.getComponent().getClassName());
        // The name is passed on as typed, trailing space included; trimming happens later, as the
        // group test below shows ("Book club ").
        assertEquals("Book club ", next.getStringExtra("conf_name"));
    }

    @Test
    public void homeListShowsAGroupOfAUserWithoutContacts() throws Exception {
        String owner = StandInUser.signUp(app, "secret1");
        // The group exists on the backend before the owner signs in, and the owner has no
        // contacts, so the group is the home list's only entry.
        JsonObject created = call(AppUrl.CREATE_GROUP, owner, "group_name",
                call(AppUrl.GENERATE_GROUP_NAME, owner).get("group_name").getAsString(), "group_subject", "Quiz");
        Account account = signIn(owner);
        service.findOrCreateConversation(account, Jid.fromString(created.get("group_jid").getAsString()), true);
        ActivityController<StartConversationNewActivity> screen = Robolectric.buildActivity(StartConversationNewActivity.class).create().start().resume();
        // Tapped before the service has answered, which must not break the later list.
        screen.get().findViewById(R.id.invite_to_stars).performClick();    // before the service answers: nothing yet
        // visible() attaches the screen's window before the list is read.
        RecyclerView home = screen.visible().get().findViewById(R.id.listView);
        await(() -> home.getAdapter().getItemCount() == 1);
    }

    @Test
    public void pendingContactGroupTapAsksToAcceptFirst() throws Exception {
        Account account = signIn(StandInUser.signUp(app, "secret1"));
        StartConversationNewActivity screen = Robolectric.buildActivity(StartConversationNewActivity.class).setup().get();
        Conversation group = new Conversation("club", account, Jid.fromString("club@conference.messenger.example"), Conversation.MODE_MULTI);
        // A group whose contact is still pending must not open; the tap shows a toast and opens
        // InviteManagerActivity instead.
        group.getContact().setOption(Contact.Options.PENDING_SUBSCRIPTION);
        screen.openConversationForGroup(group);
        assertEquals("Accept Add request to message!", ShadowToast.getTextOfLatestToast());
        assertEquals(InviteManagerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void selectGroupContactsCreatesTheRoomThenItsDetailsRenameAndDeleteIt() throws Exception {
        String friend = StandInUser.signUp(app, "secret1");
        String owner = StandInUser.signUp(app, "secret1");
        askToBeFriends(friend, owner);
        Account account = signIn(owner);

        SelectGroupContacts screen = Robolectric.buildActivity(SelectGroupContacts.class,
                new Intent(app, SelectGroupContacts.class).putExtra("conf_name", "Book club ")).setup().get();
        await(() -> screen.xmppConnectionServiceBound);
        Contact pick = account.getRoster().getContact(Jid.fromString(friend));
        // The contact is given the account before selection, so creating the group can reach the
        // account through it.
        pick.setAccount(account);
        pick.setSelectedOption(true);
        screen.contacts.add(pick);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_group_chat));

        await(() -> !service.getGroupConversation().isEmpty());
        Conversation group = service.getGroupConversation().get(0);
        // The name was given with a trailing space, but the stored conversation name must be "Book
        // club", trimmed.
        await(() -> "Book club".equals(service.databaseBackend.findConversationByUuid(group.getUuid()).getName()));
        assertEquals(group.getUuid(), shadowOf(screen).getNextStartedActivity().getStringExtra("conversationUuid"));
        RecyclerView home = Robolectric.buildActivity(StartConversationNewActivity.class).setup().get().findViewById(R.id.listView);
        // The home list holds the friend and the new group; the group is the second row.
        await(() -> home.getAdapter().getItemCount() == 2);
        assertEquals("Book club", ((TextView) row(home, 1).findViewById(R.id.contact_display_name)).getText().toString());
        JsonObject members = call(AppUrl.GET_GROUP_MEMBERS, owner, "group_name", group.getJid().getLocalpart());
        assertEquals("Book club", members.get("group_subject").getAsString());

        ConferenceDetailsActivity details = ContactsGroupsMoreTest.openGroup(ConferenceDetailsActivity.class, group).get();
        details.findViewById(R.id.img_edit_name).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ArrayList<View> editor = new ArrayList<>();
        // The rename dialog's editor is found by the text it starts with, the current name.
        rename.getWindow().getDecorView().findViewsWithText(editor, "Book club", View.FIND_VIEWS_WITH_TEXT);
        ((EditText) editor.get(0)).setText("Chess club");
        ((androidx.appcompat.app.AlertDialog) rename).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Chess club".equals(service.databaseBackend.findConversationByUuid(group.getUuid()).getName()));
        // Renaming adds a topic_changed event carrying the new name.
        assertEquals("topic_changed|||Chess club", group.getMessages().get(group.getMessages().size() - 1).getBody());

        details.findViewById(R.id.delete_group).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the delete work the confirm button posted before the screen and the service
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(details.isFinishing());
        assertTrue(service.getGroupConversation().isEmpty());
        // After the delete, the backend's group-size call answers with retCode 1 for this group
        // name.
        assertEquals(1, call(AppUrl.GET_GROUP_SIZE, owner, "group_name", group.getJid().getLocalpart()).get("retCode").getAsInt());
    }
}
