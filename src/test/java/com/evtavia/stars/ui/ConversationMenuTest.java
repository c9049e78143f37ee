package com.evtavia.stars.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.ui.fragment.ReadReceiptBottomSheet;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.utils.CustomTypefaceSpan;
import com.evtavia.stars.xmpp.jid.Jid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

import github.ankushsachdeva.emojicon.ChatPlusPopup;

/** The conversation screen's menus, popup, special rows and read receipts, alice with bob (see ConversationTestBase). */
@RunWith(RobolectricTestRunner.class)
public class ConversationMenuTest extends ConversationTestBase {

    private static void send(ConversationFragment fragment, String text) {
        ((EditMessage) fragment.getView().findViewById(R.id.textinput)).setText(text);
        fragment.getView().findViewById(R.id.textSendButton).performClick();
    }

    /** The newest row of the open chat as the list draws it. */
    private static View lastRow(ConversationActivity activity, ConversationFragment fragment) {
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

    @Test
    public void longPressClosesTheConversation() throws Exception {
        ConversationActivity activity = openWithChatFromBob("close " + System.nanoTime());
        Conversation chat = service.find(alice, bob.getJid());
        ((ListView) activity.findViewById(R.id.list)).getChildAt(activity.getConversationList().indexOf(chat)).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Conversation.STATUS_ARCHIVED, chat.getStatus());
        assertFalse(service.getConversations().contains(chat));
        assertFalse(chat.getMessages().isEmpty());
        assertEquals(SplashActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void emoticonGoesInAtTheCursorAndShowsAsAPicture() throws Exception {
        ConversationActivity activity = openWithChatFromBob("emoticon " + System.nanoTime());
        ConversationFragment fragment = openChat(activity);
        EditMessage input = fragment.getView().findViewById(R.id.textinput);
        input.setText("hi there");
        input.setSelection(2);
        fragment.getView().findViewById(R.id.btn_emoticon).performClick();
        Field field = ConversationFragment.class.getDeclaredField("chatPlusPopup");
        field.setAccessible(true);
        GridView grid = ((ChatPlusPopup) field.get(fragment)).getContentView().findViewById(R.id.Emoji_GridView1);
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.emojicon_icon).performClick();
        assertEquals("hi [lol]  there", input.getText().toString());
        assertEquals(9, input.getSelectionStart());

        fragment.getView().findViewById(R.id.textSendButton).performClick();
        Spanned shown = (Spanned) ((TextView) lastRow(activity, fragment).findViewById(R.id.message_body)).getText();
        assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
    }

    @Test
    public void chosenStyleGoesWithTheMessageAndStylesTheReceivedRow() throws Exception {
        ConversationActivity activity = openWithChatFromBob("style " + System.nanoTime());
        ConversationFragment fragment = openChat(activity);
        shadowOf(activity).clickMenuItem(R.id.action_add_style);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddStyleActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("selected_style", "{\"s\":xl,\"c\":bl,\"n\":cr}"));
        String text = "styled " + System.nanoTime();
        send(fragment, text);
        Conversation atBob = service.find(bob, alice.getJid());
        await(() -> lastBody(atBob).equals(text));

        activity.switchToConversation(atBob);
        Spanned shown = (Spanned) ((TextView) lastRow(activity, fragment).findViewById(R.id.message_body)).getText();
        assertEquals(1, shown.getSpans(0, shown.length(), CustomTypefaceSpan.class).length);
        assertEquals(0xFF248EFF, shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        float scale = activity.getResources().getDisplayMetrics().scaledDensity;
        assertEquals((int) (28 * scale), shown.getSpans(0, shown.length(), AbsoluteSizeSpan.class)[0].getSize());
    }

    @Test
    public void clearChatDeletesItsMediaFilesAndMessages() throws Exception {
        ConversationActivity activity = openWithChatFromBob("clear " + System.nanoTime());
        openChat(activity);
        Conversation chat = service.find(alice, bob.getJid());
        File picture = File.createTempFile("picture", ".jpg");
        Message media = new Message(chat, "image_send_request id:r1 title:", 0, Message.STATUS_RECEIVED, null);
        media.setType(5);
        media.setRelativeFilePath("{\"r1\":\"" + picture + "\"}");
        service.databaseBackend.createMessage(media);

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
        await(() -> fragment.messageListAdapter.getItemViewType(fragment.messageListAdapter.getCount() - 1) == 2);
        assertEquals(activity.getString(R.string.contact_typing),
                ((TextView) lastRow(activity, fragment).findViewById(R.id.status_message)).getText().toString());
        String text = "done " + System.nanoTime();
        service.sendMessage(new Message(atBob, text, 0));
        service.sendChatState(atBob, "active");
        await(() -> lastBody(service.find(alice, bob.getJid())).equals(text)
                && fragment.messageListAdapter.getItem(fragment.messageListAdapter.getCount() - 1).getBody().equals(text));
    }

    @Test
    public void groupEventShowsAsAnEventLine() throws Exception {
        ConversationActivity activity = openWithChatFromBob("group " + System.nanoTime());
        ConversationFragment fragment = openChat(activity);
        Jid room = Jid.fromString("ev" + System.nanoTime() + "@conference.messenger.example");
        Conversation atAlice = service.findOrCreateConversation(alice, room, true);
        service.joinMuc(atAlice);
        await(() -> atAlice.getMucOptions().online());
        service.invite(atAlice, bob.getJid());
        await(() -> service.find(bob, room) != null && service.find(bob, room).getMucOptions().online());
        service.pushEventToConversation(service.find(bob, room), "topic_changed|||Quiz");
        await(() -> lastBody(atAlice).equals("topic_changed|||Quiz"));

        activity.switchToConversation(atAlice);
        View row = lastRow(activity, fragment);
        assertEquals(4, fragment.messageListAdapter.getItemViewType(fragment.messageListAdapter.getCount() - 1));
        assertEquals(bob.getJid().getLocalpart() + " changed the group name to \"Quiz\"",
                ((TextView) row.findViewById(R.id.notification_message)).getText().toString());
    }

    @Test
    public void readMarkerShowsOnTheRowAndOpensTheReadersSheet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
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
        await(() -> chat.getLatestMessageNew().getStatus() == Message.STATUS_SEND_DISPLAYED);

        FrameLayout markers = lastRow(activity, fragment).findViewById(R.id.read_receipt_layout);
        assertEquals(1, markers.getChildCount());
        markers.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ReadReceiptBottomSheet sheet = (ReadReceiptBottomSheet) activity.getSupportFragmentManager().findFragmentByTag("");
        ListView readers = sheet.getDialog().findViewById(R.id.listView);
        assertEquals(1, readers.getCount());
        assertEquals(chat.getContact().getDisplayName(),
                ((TextView) readers.getAdapter().getView(0, null, readers).findViewById(R.id.textView)).getText().toString());
    }
}
