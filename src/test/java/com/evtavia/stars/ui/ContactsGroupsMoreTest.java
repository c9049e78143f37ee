/*
 * Robolectric tests that drive the app's real screens for parent requests, invites, sharing,
 * forwarding, the gallery and group membership against a live chat server and backend, then check
 * the result on the backend or in its outbox. They reuse ContactsGroupsScreensTest's helpers and
 * its static bound service, so signIn (or signInFriendOf) must run before anything here touches
 * service. Helpers build state by calling the backend directly (friend codes, group creation,
 * shared messages), and the tests then click views, step the main looper through await and read
 * results back. Activities the screens start are captured from the shadow and built by hand, and
 * their results are handed back to the caller. After each test the Glide view-tag flag is reset so
 * the next test's new application can set it.
 */
package com.evtavia.stars.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivania.networking.caller.MyOkhttpClient;
import com.brivania.networking.caller.OkHttpSync;
import com.brivania.networking.constant.AppUrl;
import com.evtavia.stars.R;
import com.evtavia.stars.StandInUser;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.ui.adapter.SelectContactsAdapter;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Gallery;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.entities.MucOptions;
import com.evtavia.stars.network.contact.GetAllContactsUtil;
import com.evtavia.stars.persistance.FileBackend;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.utils.MediaFileUtils;
import com.evtavia.stars.utils.PermissionUtil;
import com.evtavia.stars.xmpp.jid.Jid;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rilixtech.CountryCodePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Request;

/** Parent requests, invites, sharing, forwarding, the gallery and group membership, against prosody and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactsGroupsMoreTest {
    /**
     * Polls the condition while advancing the main looper and fails after 20 seconds; every
     * asynchronous wait in this class goes through it.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        ContactsGroupsScreensTest.await(condition);
    }

    /**
     * Posts a form with the user's vid and the fixed password; the extra fields must come in key,
     * value pairs.
     */
    static JsonObject call(String url, String vid, String... fields) {
        return ContactsGroupsScreensTest.call(url, vid, fields);
    }


    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Null until signIn runs; it is the same object as ContactsGroupsScreensTest.service, copied
     * so this class's instance methods and lambdas can reach it.
     */
    private StarsConnect service;

    /**
     * Each call starts a new service, so a second signIn replaces the first service and drops the
     * accounts that were online in it.
     */
    private Account signIn(String vid) throws Exception {
        Account account = ContactsGroupsScreensTest.signIn(vid);
        service = ContactsGroupsScreensTest.service;
        return account;
    }

    /** The body of what the stand-in "sent" ("mails", or "shared" messages) with the given field, or null. */
    static String outbox(String list, String key, String value) {
        // Fetches the whole outbox on every call and returns the first match, so callers use
        // values unique to the run (nanoTime-based addresses, new users) to avoid matching entries
        // left by earlier tests. For example, outbox("shared", "to", friend) returns the "message"
        // of the first shared entry addressed to friend, and outbox("mails", ...) returns a mail's
        // "body".
        for (JsonElement e : new OkHttpSync().call(AppUrl.BASE_URL + "/dev/outbox.php", null, null).getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject().get(list.equals("mails") ? "body" : "message").getAsString();
            }
        }
        return null;
    }

    /**
     * Signs in a new user whose verified parent asks to link, taps the given button of the request's
     * row on the home list and returns the request's status on the backend once the row is gone.
     */
    static String answerParentRequest(int button) throws Exception {
        String user = StandInUser.signUp(RuntimeEnvironment.getApplication(), "secret1");
        // A unique address, so the outbox lookup below finds only this run's mail.
        String mail = "p" + System.nanoTime() + "@mail.example";
        call(AppUrl.BASE_URL + "/apiv2/update_parent_email.php", user, "parent_email", mail);
        // The approval mail's body is the text "Approve: " followed by the link; removing that
        // text leaves the URL the parent would open.
        String link = outbox("mails", "to", mail).replace("Approve: ", "");
        // Requesting the link plays the parent's approval; the response is closed at once because
        // only the side effect matters.
        MyOkhttpClient.getClient().newCall(new Request.Builder().url(link).build()).execute().close();
        // Signing in happens after the approval so the home list finds the verified request. This
        // is static, so it updates ContactsGroupsScreensTest.service, not this class's field.
        ContactsGroupsScreensTest.signIn(user);

        StartConversationNewActivity screen = Robolectric.buildActivity(StartConversationNewActivity.class).setup().get();
        LinearLayout requests = screen.findViewById(R.id.parent_req_container);
        // The user is new, so the approved request is the only row.
        await(() -> requests.getChildCount() == 1);
        requests.getChildAt(0).findViewById(button).performClick();
        // The row leaving the container shows the screen handled the answer; only then is the
        // backend asked for the status.
        await(() -> requests.getChildCount() == 0);
        // get_parent_list takes an action map and a JSON body with vid and vpass, not the form
        // that call builds.
        HashMap<String, String> action = new HashMap<>();
        action.put("action", "get_parent_list");
        JsonObject me = new JsonObject();
        me.addProperty("vid", user);
        me.addProperty("vpass", "secret1");
        // Index 0 works because only one parent was linked to this user.
        return new OkHttpSync().call(AppUrl.GET_STARS_APP, action, me).getAsJsonObject("response").getAsJsonArray("parents").get(0).getAsJsonObject().get("status").getAsString();
    }

    @Test
    public void homeListAcceptsAParentRequest() throws Exception {
        // The add button is the accept path, so the backend must hold "accepted".
        assertEquals("accepted", answerParentRequest(R.id.add_button));
    }

    /** Opens the home list's invite sheet, taps the option and waits for the dialog's invite text. */
    private static Dialog invite(StartConversationNewActivity screen, int option) throws Exception {
        // The first tap opens the invite sheet; idling the looper shows it before its option is
        // tapped.
        screen.findViewById(R.id.invite_to_stars).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        // The option opens a second dialog, which then becomes the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog invite = ShadowDialog.getLatestDialog();
        // The invite text arrives asynchronously, so the dialog is returned only once the message
        // field is filled.
        await(() -> ((EditText) invite.findViewById(R.id.ed_msg)).length() > 0);
        return invite;
    }

    @Test
    public void inviteSheetMailsOrTextsTheInviteText() throws Exception {
        signIn(StandInUser.signUp(app, "secret1"));
        StartConversationNewActivity screen = Robolectric.buildActivity(StartConversationNewActivity.class).setup().get();
        Dialog mail = invite(screen, R.id.star_mail_layout);
        String address = "f" + System.nanoTime() + "@mail.example";
        ((EditText) mail.findViewById(R.id.ed_email)).setText(address);
        mail.findViewById(R.id.btn_invite).performClick();
        await(() -> outbox("mails", "to", address) != null);
        // The mail body must equal the invite text exactly as the dialog showed it.
        assertEquals(((EditText) mail.findViewById(R.id.ed_msg)).getText().toString(), outbox("mails", "to", address));

        // A second invite is opened on the same screen, so a new dialog is built for the text
        // option.
        Dialog text = invite(screen, R.id.star_mobile_layout);
        // The first ten digits of nanoTime give a ten-digit number that differs between runs.
        String number = String.valueOf(System.nanoTime()).substring(0, 10);
        ((EditText) text.findViewById(R.id.ed_phone_number)).setText(number);
        text.findViewById(R.id.btn_invite).performClick();
        // Texts are recorded in the outbox's "mails" list too, addressed to the picker's code with
        // a plus sign followed by the typed number.
        String to = ((CountryCodePicker) text.findViewById(R.id.ed_country_code)).getSelectedCountryCodeWithPlus() + number;
        await(() -> outbox("mails", "to", to) != null);
    }

    @Test
    public void inviteSheetSharesTheInviteWhenTappedBeforeItsDetailsArrive() throws Exception {
        signIn(StandInUser.signUp(app, "secret1"));
        StartConversationNewActivity screen = Robolectric.buildActivity(StartConversationNewActivity.class).setup().get();
        screen.findViewById(R.id.invite_to_stars).performClick();
        // Running only the pending fragment transactions, without idling the looper, shows the
        // sheet while the invite details have not arrived yet, which is the case this test covers.
        screen.getSupportFragmentManager().executePendingTransactions();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_layout).performClick();
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // The share goes through a chooser, which carries the real share intent in EXTRA_INTENT.
        Intent shared = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("https://messenger-app.example/i/"));
    }

    /** Signs in a new user who is friends with the given users, with the contacts synced. */
    private Account signInFriendOf(String... friends) throws Exception {
        String user = StandInUser.signUp(app, "secret1");
        // The new user's username and friend code; each friend validates them, which sends a
        // friend request to the user.
        JsonObject code = call(AppUrl.GET_STAR_PIN, user);
        for (String friend : friends) {
            call(AppUrl.VALIDATE_STAR_PIN, friend, "username", code.get("stars_user_name").getAsString(),
                    "star_pin", code.get("star_pin").getAsString());
        }
        Account account = signIn(user);
        // The contact sync runs with no callback, so the loop below polls each friend's roster
        // status to learn when the sync has landed.
        GetAllContactsUtil.getContactFromServer(account, 0, service, null);
        for (String friend : friends) {
            await(() -> "1".equals(account.getRoster().getContact(Jid.fromString(friend)).getStatus()));
        }
        return account;
    }

    static String lastEvent(Conversation group) {
        // The newest message holds the latest group event; on a conversation with no messages,
        // get(-1) throws.
        return group.getMessages().get(group.getMessages().size() - 1).getBody();
    }

    /** A group screen opened as ConversationActivity opens the group's details. */
    static <T extends Activity> ActivityController<T> openGroup(Class<T> screen, Conversation group) {
        // setup() runs create, start and resume, so the returned controller's screen has already
        // read the group from the uuid extra.
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)
                .setAction("view_muc").putExtra("uuid", group.getUuid())).setup();
    }

    @Test
    public void groupDetailsAddsThePickedContact() throws Exception {
        String first = StandInUser.signUp(app, "secret1");
        String second = StandInUser.signUp(app, "secret1");
        // Both users are friends of the owner, so one can join at creation and the other can be
        // added later.
        Account account = signInFriendOf(first, second);
        SelectGroupContacts create = Robolectric.buildActivity(SelectGroupContacts.class,
                new Intent(app, SelectGroupContacts.class).putExtra("conf_name", "Quiz")).setup().get();
        // contacts and the service may be used only after the screen is bound, so the test waits
        // for the bind flag.
        await(() -> create.xmppConnectionServiceBound);
        Contact pick = account.getRoster().getContact(Jid.fromString(first));
        pick.setSelectedOption(true);
        create.contacts.add(pick);
        create.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_group_chat));
        // The group conversation is created asynchronously after the menu action; the room must
        // then be online before its details screen can add members.
        await(() -> !service.getGroupConversation().isEmpty());
        Conversation group = service.getGroupConversation().get(0);
        await(() -> group.getMucOptions().online());

        ActivityController<ConferenceDetailsActivity> details = openGroup(ConferenceDetailsActivity.class, group);
        details.get().findViewById(R.id.add_contact_to_group).performClick();
        // The add button starts ChooseContactActivity; its intent is kept so the result can be
        // matched to that request later.
        Intent choose = shadowOf(details.get()).getNextStartedActivity();
        ChooseContactActivity chooser = Robolectric.buildActivity(ChooseContactActivity.class, choose).setup().get();
        ListView list = chooser.findViewById(R.id.contact_list);
        await(() -> list.getCount() > 0);
        // Rows are scanned by jid because the list's order is not fixed; each row for the second
        // friend is built fresh and tapped to pick it.
        for (int i = 0; i < list.getCount(); i++) {
            if (((Contact) list.getItemAtPosition(i)).getJid().toString().equals(second)) {
                list.getAdapter().getView(i, null, list).performClick();
            }
        }
        // The picker's result intent is handed back to the details screen as the result of the
        // chooser request it started.
        shadowOf(details.get()).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        details.pause().resume();
        // Events are stored as bodies of the form type|||value, here the added member's jid.
        assertEquals("added_to_group|||" + second, lastEvent(group));
    }

    @Test
    public void chooserRowReusedForAMutualContactShowsNoSubscriptionState() throws Exception {
        Account account = signIn(StandInUser.signUp(app, "secret1"));
        ChooseContactActivity chooser = Robolectric.buildActivity(ChooseContactActivity.class).setup().get();
        await(() -> chooser.xmppConnectionServiceBound);
        Contact asked = new Contact(Jid.fromString("asked@chat.example"));
        // The asked contact has only the TO option and the friend has TO and FROM; the second is
        // the mutual case.
        asked.setOption(Contact.Options.TO);
        Contact friend = new Contact(Jid.fromString("friend@chat.example"));
        friend.setOption(Contact.Options.TO);
        friend.setOption(Contact.Options.FROM);
        asked.setAccount(account);
        friend.setAccount(account);
        SelectContactsAdapter adapter = new SelectContactsAdapter(chooser, new ArrayList<>(Arrays.asList(asked, friend)), new HashSet<>());
        ListView list = chooser.findViewById(R.id.contact_list);
        // The asked contact's row is built first, then reused as convertView for the friend, so
        // the check covers whether a reused row hides the subscription state.
        View row = adapter.getView(0, null, list);
        adapter.getView(1, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.contact_sub_state).getVisibility());
    }

    /**
     * A group the creator makes on the backend and on prosody, with the member admitted; both
     * accounts are online in the bound service and join the room. Returns the member's conversation.
     */
    static Conversation groupWith(Account creator, Account member) throws Exception {
        // Uses the static service shared with ContactsGroupsScreensTest; both accounts must
        // already be online in it.
        StarsConnect service = ContactsGroupsScreensTest.service;
        String owner = creator.getJid().toString();
        // The backend generates the group name, then creates the group with subject "Quiz"; its
        // reply holds the room's jid.
        JsonObject created = call(AppUrl.CREATE_GROUP, owner, "group_name",
                call(AppUrl.GENERATE_GROUP_NAME, owner).get("group_name").getAsString(), "group_subject", "Quiz");
        Jid room = Jid.fromString(created.get("group_jid").getAsString());
        Conversation made = service.findOrCreateConversation(creator, room, true);
        // The creator joins first, and the test waits until it is online, because only an online
        // creator can change the member's affiliation.
        service.joinMuc(made);
        await(() -> made.getMucOptions().online());
        AtomicBoolean admitted = new AtomicBoolean();
        service.changeAffiliationInConference(made, member.getJid(), MucOptions.Affiliation.MEMBER, new StarsConnect.OnAffiliationChanged() {
            public void onAffiliationChangedSuccessful(Jid jid) {
                admitted.set(true);
            }

            // Failure is ignored here, so a failed admission shows up only as await timing out
            // after 20 seconds.
            public void onAffiliationChangeFailed(Jid jid, int resId) {
            }
        });
        await(admitted::get);
        // The member's conversation for the same room; it joins only after being admitted as
        // MEMBER.
        Conversation group = service.findOrCreateConversation(member, room, true);
        service.joinMuc(group);
        await(() -> group.getMucOptions().online());
        return group;
    }

    @Test
    public void memberLeavesTheGroup() throws Exception {
        String owner = StandInUser.signUp(app, "secret1");
        // The member signs in first, which starts the service; the owner is then brought online in
        // that same service through online, since another signIn would replace it.
        Account member = signIn(StandInUser.signUp(app, "secret1"));
        Conversation group = groupWith(ContactsGroupsScreensTest.online(owner), member);
        Jid room = group.getJid();

        ConferenceDetailsActivity details = openGroup(ConferenceDetailsActivity.class, group).get();
        // The leave button must be showing and the backend must count both users before leaving,
        // so the later size of 1 shows the leave took effect.
        await(() -> details.findViewById(R.id.leave_group).getVisibility() == View.VISIBLE
                && call(AppUrl.GET_GROUP_SIZE, owner, "group_name", room.getLocalpart()).get("size").getAsInt() == 2);
        details.findViewById(R.id.leave_group).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the confirm button posted before the screen's state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(details.isFinishing());
        assertEquals(2, group.getStatus());
        // The event names the member by bare jid, without a resource.
        assertEquals("left_group|||" + member.getJid().toBareJid(), lastEvent(group));
        assertEquals(1, call(AppUrl.GET_GROUP_SIZE, owner, "group_name", room.getLocalpart()).get("size").getAsInt());
    }

    /** Picks the only contact in the SelectToShareActivity the caller started and hands the pick back. */
    private void pickTheContact(Activity caller) throws Exception {
        // The caller must already have started SelectToShareActivity; the intent is taken from the
        // caller's record of started activities.
        Intent started = shadowOf(caller).getNextStartedActivity();
        SelectToShareActivity picker = Robolectric.buildActivity(SelectToShareActivity.class, started).setup().get();
        LinearLayout rows = picker.findViewById(R.id.contact_list_container);
        // signInFriendOf gave the user exactly one friend, so one row is expected.
        await(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        // The create-group menu item is the picker's confirm action; the result intent is read
        // only after it.
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_group_chat));
        shadowOf(caller).receiveResult(started, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    @Test
    public void textSharedFromAnotherAppGoesToThePickedContact() throws Exception {
        String friend = StandInUser.signUp(app, "secret1");
        signInFriendOf(friend);
        // The share screen reads media, so the permission is granted on the shadow application
        // first.
        shadowOf((Application) app).grantPermissions(PermissionUtil.PermissionList.readMedia());
        // A text unique to the run, so the outbox match can't come from an earlier test.
        String text = "look " + System.nanoTime();
        ShareWithActivity screen = Robolectric.buildActivity(ShareWithActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).setup().get();
        pickTheContact(screen);
        await(() -> text.equals(outbox("shared", "to", friend)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aSharedDocumentClosesTheShareScreen() throws Exception {
        signInFriendOf(StandInUser.signUp(app, "secret1"));
        shadowOf((Application) app).grantPermissions(PermissionUtil.PermissionList.readMedia());
        // An empty temporary PDF; only the document path through the share screen is covered, so
        // its content doesn't matter.
        File document = File.createTempFile("notes", ".pdf");
        ShareWithActivity screen = Robolectric.buildActivity(ShareWithActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(document))).setup().get();
        pickTheContact(screen);
        await(screen::isFinishing);
    }

    @Test
    public void twoSharedVideosCloseTheScreenWhenTheLastIsTooLarge() throws Exception {
        String friend = StandInUser.signUp(app, "secret1");
        signInFriendOf(friend);
        shadowOf((Application) app).grantPermissions(PermissionUtil.PermissionList.readMedia());
        File clip = File.createTempFile("clip", ".mp4");
        // The short clip is written with a few header bytes so it is not an empty file.
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        File film = File.createTempFile("film", ".mp4");
        // setLength makes the second file one byte over MediaFileUtils.MAX_VIDEO_SIZE without
        // writing its content.
        try (RandomAccessFile sparse = new RandomAccessFile(film, "rw")) {
            sparse.setLength(MediaFileUtils.MAX_VIDEO_SIZE + 1);
        }
        ArrayList<Uri> videos = new ArrayList<>();
        videos.add(Uri.fromFile(clip));
        videos.add(Uri.fromFile(film));
        ShareWithActivity screen = Robolectric.buildActivity(ShareWithActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("video/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, videos)).setup().get();
        pickTheContact(screen);
        // The screen must close even though its last video is over the limit, and the first clip
        // must still reach the friend.
        await(screen::isFinishing);
        await(() -> outbox("shared", "to", friend) != null);
        // The oversized file is deleted so it doesn't stay in the temp directory.
        film.delete();
    }

    @Test
    public void sharePickerEmptiesItsStripWhenItsPicksAreDropped() throws Exception {
        signInFriendOf(StandInUser.signUp(app, "secret1"));
        // "multiple" true opens the picker in the mode that shows the picked members in a strip.
        ActivityController<SelectToShareActivity> picker = Robolectric.buildActivity(SelectToShareActivity.class,
                new Intent(app, SelectToShareActivity.class).putExtra("multiple", true)).setup();
        LinearLayout rows = picker.get().findViewById(R.id.contact_list_container);
        await(() -> rows.getChildCount() == 1);
        View row = rows.getChildAt(0);
        row.performClick();
        // A full stop and restart makes the screen rebuild its list, so the wait below ends when a
        // new row view has replaced the tapped one.
        picker.pause().stop().restart().start().resume();
        await(() -> rows.getChildAt(0) != row);
        // After the rebuild the member strip must be empty, not still showing the dropped pick.
        assertEquals(0, ((LinearLayout) picker.get().findViewById(R.id.conference_members)).getChildCount());
    }

    @Test
    public void forwardSendsTheGalleryItemToThePickedContact() throws Exception {
        String friend = StandInUser.signUp(app, "secret1");
        Account account = signInFriendOf(friend);
        // A body in the format of a gallery item, with an id unique to the run.
        String body = "image_send_request id:f" + System.nanoTime();
        // ForwardActivity reads the static selectedForwardMsg, so it must be set before the screen
        // is built.
        ConversationFragment.selectedForwardMsg = new Message(service.findOrCreateConversation(account, Jid.fromString(friend), false), body, 0);
        ForwardActivity screen = Robolectric.buildActivity(ForwardActivity.class).setup().get();
        pickTheContact(screen);
        await(() -> body.equals(outbox("shared", "to", friend)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void galleryListsTheChatsPicturesAndOpensOne() throws Exception {
        String friend = StandInUser.signUp(app, "secret1");
        Account account = signInFriendOf(friend);
        String picture = "p" + System.nanoTime();
        // The friend shares a picture message to the user, so the chat has one gallery item, with
        // title "Cat".
        call(AppUrl.SEND_SHARE_MESSAGE, friend, "message", "image_send_request id:" + picture + " title:Cat", "send_to[]", account.getJid().toString());
        shadowOf((Application) app).grantPermissions(PermissionUtil.PermissionList.readMedia());
        // GridPictureActivity reads the static mConversation, so it is set before the screen is
        // built.
        ConversationFragment.mConversation = service.findOrCreateConversation(account, Jid.fromString(friend), false);
        GridPictureActivity screen = Robolectric.buildActivity(GridPictureActivity.class,
                new Intent(app, GridPictureActivity.class).putExtra("jid", friend)).setup().get();
        RecyclerView grid = screen.findViewById(R.id.recyclerView);
        await(() -> grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        // A RecyclerView creates view holders only after measure and layout; without them
        // findViewHolderForAdapterPosition returns null.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.gallery_imageView).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ViewAllPictureActivity.class.getName(), opened.getComponent().getClassName());
        // The viewer is started with the whole list as a serializable extra; its first item must
        // carry the shared id and title.
        Gallery shown = (Gallery) ((ArrayList<?>) opened.getSerializableExtra("list")).get(0);
        assertEquals(picture, shown.getRes_id());
        assertEquals("Cat", shown.getTitle());

        ViewAllPictureActivity one = Robolectric.buildActivity(ViewAllPictureActivity.class, opened).setup().get();
        // The viewer fills the sender's name asynchronously, and its text appearing shows the item
        // loaded.
        await(() -> one.txt_sender_name.length() > 0);
    }

    private RecyclerView gallery(String friend) {
        // Builds a new gallery screen on each call, so each call makes a fresh fetch.
        return Robolectric.buildActivity(GridPictureActivity.class, new Intent(app, GridPictureActivity.class)
                .putExtra("jid", friend)).setup().get().findViewById(R.id.recyclerView);
    }

    @Test
    public void galleryOpenedAgainFetchesEveryPictureSentSinceInPagesOfTen() throws Exception {
        String friend = StandInUser.signUp(app, "secret1");
        Account account = signInFriendOf(friend);
        shadowOf((Application) app).grantPermissions(PermissionUtil.PermissionList.readMedia());
        ConversationFragment.mConversation = service.findOrCreateConversation(account, Jid.fromString(friend), false);
        for (int i = 0; i < 12; i++) {
            call(AppUrl.SEND_SHARE_MESSAGE, friend, "message", "image_send_request id:g" + i + " title:", "send_to[]", account.getJid().toString());
            if (i == 0) {
                // The gallery is opened once after the first picture, so the later opening has
                // already fetched one item.
                RecyclerView first = gallery(friend);
                await(() -> first.getAdapter() != null && first.getAdapter().getItemCount() == 1);
            }
            // A wait follows each of the first two sends, so the first three pictures get
            // different timestamps.
            if (i < 2) {
                Thread.sleep(1100);     // the stand-in stamps whole seconds
            }
        }
        RecyclerView again = gallery(friend);
        // Eleven pictures were sent after the first opening, more than one page of ten, so
        // reaching 12 takes more than one page.
        await(() -> again.getAdapter() != null && again.getAdapter().getItemCount() == 12);
    }

    @Test
    public void galleryVideoOpensInAPlayerThatMayOnlyReadIt() throws Exception {
        signIn(StandInUser.signUp(app, "secret1"));
        String id = "v" + System.nanoTime();
        // The video file is placed in the conversations image directory under the item's id, where
        // the viewer looks for it.
        File clip = new File(FileBackend.getConversationsImageDirectory(), id);
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), new byte[16]);
        ArrayList<Gallery> list = new ArrayList<>();
        Gallery video = new Gallery(6, id, "Clip");
        video.setTimestamp("1700000000");
        video.setSenderJid("someone@chat.example");
        list.add(video);
        ViewAllPictureActivity screen = Robolectric.buildActivity(ViewAllPictureActivity.class,
                new Intent(app, ViewAllPictureActivity.class).putExtra("list", list)).setup().get();
        await(() -> screen.findViewById(R.id.img_video) != null && screen.findViewById(R.id.img_video).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.img_video).performClick();
        // The player intent is read from the application's record of started activities, not the
        // screen's.
        Intent player = shadowOf((Application) app).getNextStartedActivity();
        // Masking both grant flags and comparing with the read flag holds only if read is granted
        // and write is not.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, player.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    /** The app sets Glide's view tag once per process; Robolectric makes the application anew for each test. */
    @After
    public void letTheNextApplicationSetGlidesTag() throws Exception {
        // Clears Glide's static flag through reflection; see forgetGlidesTag.
        ContactsGroupsScreensTest.forgetGlidesTag();
    }
}
