/*
 * Robolectric tests of the conversation screen's routes to other screens: call invites and their
 * bubbles, the help sheet, the new-chat flow, banners driven by the backend's state, and invite
 * and group links arriving through the splash screen. Accounts are registered with
 * signUpOnBackend, and backend endpoints are reached directly with call, which posts the account's
 * credentials plus extra form fields. The started helper drains the shadow's record of launched
 * activities until one of the wanted class appears. tapInSheet clicks inside the first showing
 * dialog fragment, and joinLast draws the last bubble of a conversation and follows its join
 * button. Most checks poll with await because replies and deliveries come later.
 */
package com.evtavia.stars.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivania.networking.caller.MyOkhttpClient;
import com.brivania.networking.caller.OkHttpSync;
import com.brivania.networking.constant.AppUrl;
import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.utils.JitsiUtil;
import com.evtavia.stars.xmpp.jid.Jid;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Collections;
import java.util.HashMap;

import okhttp3.Request;

/**
 * Call invites, help and the helper chat, the home screen's banners and the invite links, on the
 * conversation screen; alice and bob are also users of the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationLinksTest extends ConversationTestBase {

    /**
     * The application is used to grant the media permissions the video invite needs.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static JsonObject call(String url, Account account, String... fields) {
        // The form always starts with vid, the bare JID, and vpasswd, the password; the extra
        // fields are read in pairs. For example, call(url, bob, "username", "u", "star_pin", "1")
        // adds two entries. An odd number of fields throws an ArrayIndexOutOfBoundsException on
        // the last name.
        HashMap<String, String> form = new HashMap<>();
        form.put("vid", account.getJid().toBareJid().toString());
        form.put("vpasswd", account.getPassword());
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        return new OkHttpSync().call(url, null, null, form);
    }

    /** The next screen the activity starts of the given kind, others skipped. */
    private static Intent started(Activity activity, Class<?> screen) throws Exception {
        // A one-element array lets the lambda hand the match out.
        Intent[] found = new Intent[1];
        await(() -> {
            // Each poll drains every pending intent, and those for other screens are discarded, so
            // a later started call cannot find them again.
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                // Intents without a component are skipped.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Taps a view in the sheet or dialog fragment the screen shows. */
    private static void tapInSheet(FragmentActivity activity, int id) throws Exception {
        // Idling first lets a sheet shown by posted work attach before the search.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only the first dialog fragment whose dialog is showing gets the tap; any others are
            // ignored.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                ((DialogFragment) f).getDialog().findViewById(id).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The test fails if no dialog fragment is showing.
        throw new AssertionError("no sheet shown");
    }

    /** Taps Join on the last bubble of the conversation shown; returns the channel of the call screen it opens. */
    private static String joinLast(ConversationActivity activity, Conversation conversation) throws Exception {
        activity.switchToConversation(conversation);
        shadowOf(Looper.getMainLooper()).idle();
        ConversationFragment fragment = (ConversationFragment) activity.getFragmentManager().findFragmentByTag("conversation");
        // The last position is count - 1, so the adapter must hold at least one message.
        int last = fragment.messageListAdapter.getCount() - 1;
        // The row is built off screen with a throwaway ListView, and for invite rows its
        // download_button acts as Join.
        fragment.messageListAdapter.getView(last, null, new ListView(activity)).findViewById(R.id.download_button).performClick();
        // The channel comes from the channel_id extra of the intent that starts the call screen.
        String channel = started(activity, JitsiCallActivity.class).getStringExtra("channel_id");
        JitsiUtil.isCallConnected = false;    // the call screen, never run here, clears it when it ends
        return channel;
    }

    @Test
    public void videoInviteReachesBobAndBothBubblesJoinTheCall() throws Exception {
        // Both accounts are signed up with ADULT before the invite is sent.
        signUpOnBackend(alice, ADULT);
        signUpOnBackend(bob, ADULT);
        ConversationActivity activity = openWithChatFromBob("call me " + System.nanoTime());
        openChat(activity);
        // READ_MEDIA_IMAGES and READ_MEDIA_VIDEO are granted before the invite menu is clicked.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        shadowOf(activity).clickMenuItem(R.id.action_video_invite);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The test chooses join_chat by calling the popup's listener directly.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.join_chat));
        String channel = started(activity, JitsiCallActivity.class).getStringExtra("channel_id");
        // The flag is reset here for the same reason given in joinLast.
        JitsiUtil.isCallConnected = false;

        Conversation atBob = service.find(bob, alice.getJid());
        // Bob's latest message must be type 12, and the third "|||" field of its body (index 2)
        // must equal the channel that alice's call screen got.
        await(() -> atBob.getLatestMessageNew().getType() == 12 && lastBody(atBob).split("\\|\\|\\|")[2].equals(channel));
        // Bob's received bubble and alice's own sent bubble must both join that same channel.
        assertEquals(channel, joinLast(activity, atBob));
        assertEquals(channel, joinLast(activity, service.find(alice, bob.getJid())));
    }

    @Test
    public void sentInviteOfFourFieldsJoinsItsCall() throws Exception {
        ConversationActivity activity = openWithChatFromBob("four " + System.nanoTime());
        Conversation chat = service.find(alice, bob.getJid());
        // The body has four fields, and its index 2, "ch4", is the channel that joinLast must
        // return.
        Message invite = new Message(chat, "video_invite|||" + alice.getJid().toBareJid() + "|||ch4|||hello", 0, Message.STATUS_SEND, null);
        invite.setType(12);
        chat.addAll(chat.getMessages().size(), Collections.singletonList(invite));
        assertEquals("ch4", joinLast(activity, chat));
    }

    @Test
    public void helpSheetMailsHelpAndItsBotOpensTheHelperChat() throws Exception {
        ConversationActivity home = openWithChatFromBob("help " + System.nanoTime());
        // A separate InviteManagerActivity hosts the help sheet.
        InviteManagerActivity profile = Robolectric.buildActivity(InviteManagerActivity.class).setup().get();
        // The first use of the sheet taps the mail entry, which must start a SENDTO intent.
        profile.findViewById(R.id.contact_layout).performClick();
        tapInSheet(profile, R.id.star_mail_layout);
        Intent mail = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto data must begin with the help address and the "Stars help" subject.
        assertTrue(mail.getDataString().startsWith("mailto:help@helpdesk.example?subject=Stars help"));

        // The sheet is opened a second time for the bot entry.
        profile.findViewById(R.id.contact_layout).performClick();
        tapInSheet(profile, R.id.bot_layout);
        // Tapping the bot entry finishes the profile screen; the home activity then shows the
        // helper conversation.
        assertTrue(profile.isFinishing());
        await(() -> home.showConversation && home.getSelectedConversation() != null);
        assertEquals("helper@chat.example", home.getSelectedConversation().getJid().toBareJid().toString());
    }

    @Test
    public void newChatButtonExplainsOnceThenEachHowItWorksSheetOpensItsScreen() throws Exception {
        signUpOnBackend(alice, ADULT);
        ConversationActivity home = openWithChatFromBob("new " + System.nanoTime());
        // The first tap on floating_btn shows an explanation sheet, and its btn leads on to
        // StartConversationNewActivity.
        home.findViewById(R.id.floating_btn).performClick();
        tapInSheet(home, R.id.btn);
        started(home, StartConversationNewActivity.class);
        // The second tap must open the screen without a sheet, which is why tapInSheet is not
        // called here.
        home.findViewById(R.id.floating_btn).performClick();
        started(home, StartConversationNewActivity.class);

        StartConversationNewActivity start = Robolectric.buildActivity(StartConversationNewActivity.class).setup().get();
        // The arrays run in parallel: buttons[i], followed by its sheet's btn, must open
        // screens[i].
        int[] buttons = {R.id.add_star, R.id.create_group, R.id.join_group};
        Class<?>[] screens = {AddStarActivity.class, StartGroup.class, JoinGroupActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            start.findViewById(buttons[i]).performClick();
            tapInSheet(start, R.id.btn);
            started(start, screens[i]);
        }
    }

    @Test
    public void parentVerificationBannerAndExpiredApprovalLeadToActivateAccount() throws Exception {
        // Alice is signed up with "2018/05/17" in place of ADULT, which should make the parent
        // verification banner appear.
        signUpOnBackend(alice, "2018/05/17");
        ConversationActivity home = openWithChatFromBob("child " + System.nanoTime());
        await(() -> home.findViewById(R.id.activate_layout).getVisibility() == View.VISIBLE);
        // The banner text must be the formatted string with "7" remaining days.
        assertEquals(home.getString(R.string.parent_verification_required, "7"), text(home, R.id.txt_activate_pending));
        home.findViewById(R.id.txtActivateView).performClick();
        started(home, ActivateAccountActivity.class);

        // the stand-in counts 7 days from sign-up, which a test can't wait for: its reply once they are over
        home.viewModel.getVerificationStatus().setValue(new JSONObject(
                "{retCode: 0, dob_set: true, status: {parent_status: no_email, days_remain: 0, parent_email: ''}}"));
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment added last is taken to be the expired-approval dialog.
        DialogFragment expired = (DialogFragment) home.getSupportFragmentManager().getFragments().get(
                home.getSupportFragmentManager().getFragments().size() - 1);
        // The dialog must not be cancelable, so it can only be left through its button.
        assertFalse(expired.isCancelable());
        tapInSheet(home, R.id.btn_positive);
        started(home, ActivateAccountActivity.class);
    }

    @Test
    public void addAndParentRequestBannersOpenTheContactsScreen() throws Exception {
        signUpOnBackend(alice, ADULT);
        signUpOnBackend(bob, ADULT);
        // Alice's pin code, validated by bob, gives alice one pending add request.
        JsonObject code = call(AppUrl.GET_STAR_PIN, alice);
        call(AppUrl.VALIDATE_STAR_PIN, bob, "username", code.get("stars_user_name").getAsString(), "star_pin", code.get("star_pin").getAsString());
        String mail = "p" + System.nanoTime() + "@mail.example";
        // Setting a parent email and following the Approve link from that mail gives alice one
        // parent request.
        call(AppUrl.UPDATE_PARENT_EMAIL, alice, "parent_email", mail);
        String link = ContactsGroupsMoreTest.outbox("mails", "to", mail).replace("Approve: ", "");
        // The approval link is fetched with a GET and the response is closed without being
        // checked.
        MyOkhttpClient.getClient().newCall(new Request.Builder().url(link).build()).execute().close();

        ConversationActivity home = openWithChatFromBob("requests " + System.nanoTime());
        await(() -> home.findViewById(R.id.pending_req_layout).getVisibility() == View.VISIBLE
                && home.findViewById(R.id.parent_req_layout).getVisibility() == View.VISIBLE);
        // Each banner must report a count of 1.
        assertEquals(home.getString(R.string.add_request, 1), text(home, R.id.txt_add_req));
        assertEquals(home.getString(R.string.p_add_request, 1), text(home, R.id.txt_parent_req));
        home.findViewById(R.id.pending_req_layout).performClick();
        started(home, StartConversationNewActivity.class);
    }

    @Test
    public void inviteAndGroupLinksFromTheSplashAddTheContactAndJoinTheGroup() throws Exception {
        signUpOnBackend(alice, ADULT);
        signUpOnBackend(bob, ADULT);
        openWithChatFromBob("links " + System.nanoTime());
        // A link with bob's username and pin is opened on alice's device.
        JsonObject code = call(AppUrl.GET_STAR_PIN, bob);
        openLink("/i/" + code.get("stars_user_name").getAsString() + "&" + code.get("star_pin").getAsString());
        // The test waits until bob's roster holds alice with a pending subscription.
        await(() -> bob.getRoster().getContact(alice.getJid()) != null
                && bob.getRoster().getContact(alice.getJid()).getOption(Contact.Options.PENDING_SUBSCRIPTION));

        // A base-36 timestamp keeps each test run's group name unique.
        JsonObject group = call(AppUrl.CREATE_GROUP, bob, "group_name", "g" + Long.toString(System.nanoTime(), 36), "group_subject", "Links");
        openLink("/r/" + group.get("group_number").getAsString() + "&" + group.get("star_pin").getAsString());
        Jid room = Jid.fromString(group.get("group_jid").getAsString());
        // Alice's conversation for the room must exist, and its group chat must be online.
        await(() -> service.find(alice, room) != null && service.find(alice, room).getMucOptions().online());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the link as a browser hands it to the app (the splash screen must take it), and confirms the home screen's question. */
    private void openLink(String path) throws Exception {
        // The link is built as a browser would send it: ACTION_VIEW with the BROWSABLE category.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger-app.example" + path))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The package manager must resolve the link to SplashActivity.
        assertEquals(SplashActivity.class.getName(), service.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // The splash screen must pass the link on to ConversationActivity.
        started(Robolectric.buildActivity(SplashActivity.class, view).setup().get(), ConversationActivity.class);
        // The latest dialog is noted first, so the await waits for a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        // A new ConversationActivity is built so it can ask whether to accept the link.
        Robolectric.buildActivity(ConversationActivity.class).setup();
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
