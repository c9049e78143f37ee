/*
 * Robolectric tests for the conversation screen's menus, emoticon popup, style picker, special
 * rows (typing, group events, stickers) and read receipts, run with alice and bob over the real
 * server connection. Each test opens its own chat through openWithChatFromBob, using a nanoTime
 * suffix so runs do not collide. lastRow binds the adapter's last item into a fresh view after
 * idling the main looper, and confirm presses the latest dialog's positive button. blocklist asks
 * the server over alice's connection which JIDs she has blocked. The read-receipt tests turn the
 * setting on and re-run the application's init before opening the chat, so the screens see the
 * setting.
 */
package com.evtavia.stars.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.entities.ReadMarker;
import com.evtavia.stars.ui.fragment.ReadReceiptBottomSheet;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.utils.CustomTypefaceSpan;
import com.evtavia.stars.utils.MyStyle;
import com.evtavia.stars.utils.UploadCallBack;
import com.evtavia.stars.xml.Element;
import com.evtavia.stars.xmpp.jid.Jid;
import com.evtavia.stars.xmpp.stanzas.IqPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import github.ankushsachdeva.emojicon.ChatPlusPopup;
import github.ankushsachdeva.emojicon.EmoticonGridView2;

/** The conversation screen's menus, popup, special rows and read receipts, alice with bob (see ConversationTestBase). */
@RunWith(RobolectricTestRunner.class)
public class ConversationMenuTest extends ConversationTestBase {

    private static void send(ConversationFragment fragment, String text) {
        ((EditMessage) fragment.getView().findViewById(R.id.textinput)).setText(text);
        // Sends whatever the input holds when the button is tapped.
        fragment.getView().findViewById(R.id.textSendButton).performClick();
    }

    /** The newest row of the open chat as the list draws it. */
    private static View lastRow(ConversationActivity activity, ConversationFragment fragment) {
        // Idles first so posted UI updates land. A new ListView as parent and a null recycled view
        // give a freshly bound row, independent of what is on screen.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.messageListAdapter.getView(fragment.messageListAdapter.getCount() - 1, null, new ListView(activity));
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The JIDs on alice's blocklist as prosody answers her (XEP-0191), after what she sent before. */
    private List<String> blocklist() throws Exception {
        // An IQ get carrying an empty blocklist child in the urn:xmpp:blocking namespace.
        IqPacket get = new IqPacket(IqPacket.TYPE.GET);
        get.addChild("blocklist", "urn:xmpp:blocking");
        List<String> jids = new ArrayList<>();
        AtomicBoolean answered = new AtomicBoolean();
        // The callback adds the jid attribute of every child of the answer's blocklist and only
        // then sets the flag, so await returns a complete list.
        alice.getXmppConnection().sendIqPacket(get, (account, result) -> {
            for (Element item : result.findChild("blocklist", "urn:xmpp:blocking").getChildren()) {
                jids.add(item.getAttribute("jid"));
            }
            answered.set(true);
        });
        await(answered::get);
        return jids;
    }

    @Test
    public void longPressClosesTheConversation() throws Exception {
        ConversationActivity activity = openWithChatFromBob("close " + System.nanoTime());
        Conversation chat = service.find(alice, bob.getJid());
        ((ListView) activity.findViewById(R.id.list)).getChildAt(activity.getConversationList().indexOf(chat)).performLongClick();
        // The first item of the long-press dialog closes the conversation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Conversation.STATUS_ARCHIVED, chat.getStatus());
        assertFalse(service.getConversations().contains(chat));
        // Closing archives the chat but keeps its messages in memory.
        assertFalse(chat.getMessages().isEmpty());
        assertEquals(SplashActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void emoticonGoesInAtTheCursorAndShowsAsAPicture() throws Exception {
        ConversationActivity activity = openWithChatFromBob("emoticon " + System.nanoTime());
        ConversationFragment fragment = openChat(activity);
        EditMessage input = fragment.getView().findViewById(R.id.textinput);
        input.setText("hi there");
        // The cursor sits right after "hi".
        input.setSelection(2);
        fragment.getView().findViewById(R.id.btn_emoticon).performClick();
        // The popup is a private field, read through reflection.
        Field field = ConversationFragment.class.getDeclaredField("chatPlusPopup");
        field.setAccessible(true);
        ChatPlusPopup popup = (ChatPlusPopup) field.get(fragment);
        // as wide as the screen and as tall as a keyboard until the keyboard's own height is known
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, popup.getWidth());
        assertEquals((int) activity.getResources().getDimension(R.dimen.keyboard_height), popup.getHeight());
        GridView grid = popup.getContentView().findViewById(R.id.Emoji_GridView1);
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.emojicon_icon).performClick();
        // " [lol] " is inserted at position 2: "hi" + " [lol] " + " there" gives "hi [lol]
        // there", and the cursor moves from 2 to 2 + 7 = 9.
        assertEquals("hi [lol]  there", input.getText().toString());
        assertEquals(9, input.getSelectionStart());

        fragment.getView().findViewById(R.id.textSendButton).performClick();
        Spanned shown = (Spanned) ((TextView) lastRow(activity, fragment).findViewById(R.id.message_body)).getText();
        // The sent code shows as exactly one ImageSpan in the row.
        assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
        Drawable emoticon = shown.getSpans(0, shown.length(), ImageSpan.class)[0].getDrawable();
        await(() -> emoticon.getLevel() == 1);    // the picture decoded in the background is drawn
    }

    @Test
    public void phrasePickerShowsItsListInItsContainer() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        container.setId(View.generateViewId());
        host.setContentView(container);
        // commitNow adds the fragment synchronously, so its list exists on the next line.
        host.getFragmentManager().beginTransaction().add(container.getId(), new EmoticonGridView2()).commitNow();
        assertEquals(4, ((ListView) container.findViewById(R.id.style_picker_listview)).getAdapter().getCount());
    }

    @Test
    public void chosenStyleGoesWithTheMessageAndStylesTheReceivedRow() throws Exception {
        ConversationActivity activity = openWithChatFromBob("style " + System.nanoTime());
        ConversationFragment fragment = openChat(activity);
        // The menu item starts AddStyleActivity; its answer is fed back as the picker's result.
        shadowOf(activity).clickMenuItem(R.id.action_add_style);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddStyleActivity.class.getName(), picker.getComponent().getClassName());
        // The style string is passed exactly as the picker returns it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("selected_style", "{\"s\":xl,\"c\":bl,\"n\":cr}"));
        String text = "styled " + System.nanoTime();
        send(fragment, text);
        Conversation atBob = service.find(bob, alice.getJid());
        await(() -> lastBody(atBob).equals(text));

        // The same activity switches to bob's copy of the chat, so lastRow reads the row as bob
        // sees it.
        activity.switchToConversation(atBob);
        Spanned shown = (Spanned) ((TextView) lastRow(activity, fragment).findViewById(R.id.message_body)).getText();
        assertEquals(1, shown.getSpans(0, shown.length(), CustomTypefaceSpan.class).length);
        assertEquals(0xFF248EFF, shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        float scale = activity.getResources().getDisplayMetrics().scaledDensity;
        // The size is 28 scaled pixels converted with scaledDensity and truncated to int.
        assertEquals((int) (28 * scale), shown.getSpans(0, shown.length(), AbsoluteSizeSpan.class)[0].getSize());
    }

    @Test
    public void styleSavedWithoutAFontReadsBackItsSizeAndColour() {
        // Round-trips a style whose font is "none" through serialized(), and the size and colour
        // must survive.
        MyStyle saved = new MyStyle(new MyStyle("{\"s\":xl, \"c\":bl, \"n\":none}").serialized());
        assertEquals(28, saved.getFontSize());
        assertEquals(0xFF248EFF, saved.getBackgroundColor());
    }

    @Test
    public void clearChatDeletesItsMediaFilesAndMessages() throws Exception {
        ConversationActivity activity = openWithChatFromBob("clear " + System.nanoTime());
        openChat(activity);
        Conversation chat = service.find(alice, bob.getJid());
        File picture = File.createTempFile("picture", ".jpg");
        Message media = new Message(chat, "image_send_request id:r1 title:", 0, Message.STATUS_RECEIVED, null);
        media.setType(5);
        // The stored path is JSON mapping the resource id to the temp file.
        media.setRelativeFilePath("{\"r1\":\"" + picture + "\"}");
        // Written to the database only, not added to the in-memory chat.
        service.databaseBackend.createMessage(media);

        // This menu item clears the chat: after confirming, the file and the messages are gone
        // from memory and the database, and the chat is archived.
        shadowOf(activity).clickMenuItem(R.id.action_archive);
        confirm();
        assertFalse(picture.exists());
        assertTrue(chat.getMessages().isEmpty());
        assertTrue(service.databaseBackend.getMessages(chat, 50).isEmpty());
        assertEquals(Conversation.STATUS_ARCHIVED, chat.getStatus());
        assertEquals(SplashActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void clearHistoryEmptiesTheOpenChat() throws Exception {
        ConversationActivity activity = openWithChatFromBob("history " + System.nanoTime());
        ConversationFragment fragment = openChat(activity);
        Conversation chat = service.find(alice, bob.getJid());
        shadowOf(activity).clickMenuItem(R.id.action_clear_history);
        confirm();
        // Unlike the archive item, clearing history empties the list but leaves the chat
        // available.
        assertEquals(0, fragment.messageListAdapter.getCount());
        assertTrue(service.databaseBackend.getMessages(chat, 50).isEmpty());
        assertEquals(Conversation.STATUS_AVAILABLE, chat.getStatus());
    }

    @Test
    public void typingAtBobShowsTheTypingRowAtAlice() throws Exception {
        ConversationActivity activity = openWithChatFromBob("typing " + System.nanoTime());
        ConversationFragment fragment = openChat(activity);
        Conversation atBob = service.find(bob, alice.getJid());
        service.sendChatState(atBob, "composing");
        // View type 2 is the typing row; the test waits for it to become the last item.
        await(() -> fragment.messageListAdapter.getItemViewType(fragment.messageListAdapter.getCount() - 1) == 2);
        assertEquals(activity.getString(R.string.contact_typing),
                ((TextView) lastRow(activity, fragment).findViewById(R.id.status_message)).getText().toString());
        String text = "done " + System.nanoTime();
        service.sendMessage(new Message(atBob, text, 0));
        service.sendChatState(atBob, "active");
        // Both conditions must hold: the message arrived, and the adapter's last item is it, so
        // the typing row is gone.
        await(() -> lastBody(service.find(alice, bob.getJid())).equals(text)
                && fragment.messageListAdapter.getItem(fragment.messageListAdapter.getCount() - 1).getBody().equals(text));
    }

    @Test
    public void groupEventShowsAsAnEventLine() throws Exception {
        ConversationActivity activity = openWithChatFromBob("group " + System.nanoTime());
        ConversationFragment fragment = openChat(activity);
        Jid room = Jid.fromString("ev" + System.nanoTime() + "@conference.messenger.example");
        // true opens the room as a group; alice joins first and then invites bob.
        Conversation atAlice = service.findOrCreateConversation(alice, room, true);
        service.joinMuc(atAlice);
        await(() -> atAlice.getMucOptions().online());
        service.invite(atAlice, bob.getJid());
        // Waits until bob has the room and is online in it, so his event reaches alice.
        await(() -> service.find(bob, room) != null && service.find(bob, room).getMucOptions().online());
        service.pushEventToConversation(service.find(bob, room), "topic_changed|||Quiz");
        await(() -> lastBody(atAlice).equals("topic_changed|||Quiz"));

        activity.switchToConversation(atAlice);
        View row = lastRow(activity, fragment);
        // View type 4 is the event line. Its text is built from the event body and the actor's
        // localpart.
        assertEquals(4, fragment.messageListAdapter.getItemViewType(fragment.messageListAdapter.getCount() - 1));
        assertEquals(bob.getJid().getLocalpart() + " changed the group name to \"Quiz\"",
                ((TextView) row.findViewById(R.id.notification_message)).getText().toString());
    }

    @Test
    public void readMarkerShowsOnTheRowAndOpensTheReadersSheet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The setting is turned on before init re-runs, so the application reads it.
        AppData.setEnableReadReceipts(app, true);
        ((StarsApplication) app).init();
        ConversationActivity activity = openWithChatFromBob("receipt " + System.nanoTime());
        ConversationFragment fragment = openChat(activity);
        String text = "read this " + System.nanoTime();
        send(fragment, text);
        Conversation atBob = service.find(bob, alice.getJid());
        await(() -> lastBody(atBob).equals(text));
        service.sendReadMarker(atBob);
        Conversation chat = service.find(alice, bob.getJid());
        // Bob's read marker moves alice's message to STATUS_SEND_DISPLAYED.
        await(() -> chat.getLatestMessageNew().getStatus() == Message.STATUS_SEND_DISPLAYED);

        FrameLayout markers = lastRow(activity, fragment).findViewById(R.id.read_receipt_layout);
        // One reader gives one marker view on the row.
        assertEquals(1, markers.getChildCount());
        markers.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet is added under an empty tag.
        ReadReceiptBottomSheet sheet = (ReadReceiptBottomSheet) activity.getSupportFragmentManager().findFragmentByTag("");
        ListView readers = sheet.getDialog().findViewById(R.id.listView);
        assertEquals(1, readers.getCount());
        assertEquals(chat.getContact().getDisplayName(),
                ((TextView) readers.getAdapter().getView(0, null, readers).findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void readersSheetCountsAReceiptCarryingTheServerId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppData.setEnableReadReceipts(app, true);
        ((StarsApplication) app).init();
        ConversationActivity activity = openWithChatFromBob("server id " + System.nanoTime());
        ConversationFragment fragment = openChat(activity);
        Conversation chat = service.find(alice, bob.getJid());
        Message sent = new Message(chat, "seen?", 0, Message.STATUS_SEND, null);
        // The marker added below refers to the server id, not the remote id. The sheet must still
        // count it as a reader.
        sent.setRemoteMsgId("r" + System.nanoTime());
        sent.setServerMsgId("s" + System.nanoTime());
        chat.addAll(chat.getMessages().size(), Collections.singletonList(sent));
        // Added straight to the chat's marker list; updateMessages then rebinds the rows.
        chat.getReadMarkerList().add(new ReadMarker(chat.getUuid(), bob.getJid().toBareJid().toString(), sent.getServerMsgId(), 1));
        fragment.updateMessages();
        lastRow(activity, fragment).findViewById(R.id.read_receipt_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ReadReceiptBottomSheet sheet = (ReadReceiptBottomSheet) activity.getSupportFragmentManager().findFragmentByTag("");
        assertEquals(1, ((ListView) sheet.getDialog().findViewById(R.id.listView)).getCount());
    }

    @Test
    public void muteIsStoredAndUnmuteClearsIt() throws Exception {
        ConversationActivity activity = openWithChatFromBob("mute " + System.nanoTime());
        openChat(activity);
        long from = System.currentTimeMillis();
        shadowOf(activity).clickMenuItem(R.id.action_mute);
        // The second mute option mutes for one hour.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Conversation stored = service.databaseBackend.findConversation(alice, bob.getJid());
        assertTrue(stored.isMuted());
        long till = Long.parseLong(stored.getAttribute("muted_till"));
        // muted_till must fall between from + 3600000 and now + 3600000. For example, with from =
        // 1000, till lies in [3601000, now + 3600000].
        assertTrue(till >= from + 3600000 && till <= System.currentTimeMillis() + 3600000);

        shadowOf(activity).clickMenuItem(R.id.action_unmute);
        // Unmuting clears both the stored and the in-memory chat.
        assertFalse(service.databaseBackend.findConversation(alice, bob.getJid()).isMuted());
        assertFalse(service.find(alice, bob.getJid()).isMuted());
    }

    /**
     * The unblock menu item opens the same dialog, which only blocks (the app keeps no blocked
     * state to tell them apart), so unblocking goes through the activity's unblock path.
     */
    @Test
    public void blockedBobIsRefusedByTheServerUntilUnblocked() throws Exception {
        ConversationActivity activity = openWithChatFromBob("block " + System.nanoTime());
        openChat(activity);
        Conversation chat = service.find(alice, bob.getJid());
        shadowOf(activity).clickMenuItem(R.id.action_block_user);
        confirm();
        // After confirming, the server's blocklist holds exactly bob's bare JID.
        assertEquals(List.of(bob.getJid().toBareJid().toString()), blocklist());
        Message refused = new Message(service.find(bob, alice.getJid()), "refused " + System.nanoTime(), 0);
        service.sendMessage(refused);
        // While bob is blocked, his send is marked failed.
        await(() -> refused.getStatus() == Message.STATUS_SEND_FAILED);

        activity.unblockConversation(chat);
        assertTrue(blocklist().isEmpty());
        String text = "again " + System.nanoTime();
        service.sendMessage(new Message(service.find(bob, alice.getJid()), text, 0));
        await(() -> lastBody(chat).equals(text));
        // The refused message is not delivered later, after unblocking.
        assertFalse(chat.getMessages().stream().anyMatch(m -> refused.getBody().equals(m.getBody())));
    }

    @Test
    public void receivedGifIsDownloadedAndShownInItsRow() throws Exception {
        signUpOnBackend(alice, ADULT);
        // Both are registered: bob uploads and alice downloads.
        signUpOnBackend(bob, ADULT);
        ConversationActivity activity = openWithChatFromBob("gif " + System.nanoTime());
        ConversationFragment fragment = openChat(activity);
        byte[] gif = Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");
        File file = new File(activity.getCacheDir(), "wave.gif");
        Files.write(file.toPath(), gif);
        String[] resId = new String[1];
        // The upload callback saves the resource id; the test waits for it before sending.
        service.uploadForSharing(bob, "image/gif", "", "wave", file, new UploadCallBack() {
            public void complete(String fileType, String id) { resId[0] = id; }
            public void error() { }
        });
        await(() -> resId[0] != null);
        // The sticker body carries the label and the upload id: "gif|||wave|||gif_send_request
        // id:" followed by the id.
        Message sticker = new Message(service.find(bob, alice.getJid()), "gif|||wave|||gif_send_request id:" + resId[0], 0);
        sticker.setType(16);
        service.sendMessage(sticker);
        Conversation chat = service.find(alice, bob.getJid());
        // Waits for both the chat and the adapter's last item, so the row exists when read.
        await(() -> lastBody(chat).equals(sticker.getBody())
                && fragment.messageListAdapter.getItem(fragment.messageListAdapter.getCount() - 1).getBody().equals(sticker.getBody()));

        Message got = chat.getLatestMessageNew();
        ListView list = fragment.getView().findViewById(R.id.messages_view);
        // The download is done once the message has a local path; that file holds exactly the
        // uploaded bytes.
        await(() -> got.getRelativeFilePath() != null);
        assertArrayEquals(gif, Files.readAllBytes(new File(got.getRelativeFilePath()).toPath()));
        // The on-screen row is read here, not a freshly bound one, so it shows the real progress
        // and image state.
        View row = list.getChildAt(list.getChildCount() - 1);
        assertEquals(View.GONE, row.findViewById(R.id.progress_sticker).getVisibility());
        ImageView shown = row.findViewById(R.id.img_sticker_view);
        // Polls until the image view holds a decoded GifDrawable.
        await(() -> shown.getDrawable() instanceof GifDrawable);
        List<Message> stored = service.databaseBackend.getMessages(chat, 50);
        // The downloaded path is saved with the message in the database.
        assertEquals(got.getRelativeFilePath(), stored.get(stored.size() - 1).getRelativeFilePath());
    }
}
