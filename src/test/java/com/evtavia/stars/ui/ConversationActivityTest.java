/*
 * Robolectric tests that drive ConversationActivity as alice, with a chat from bob arranged by the
 * ConversationTestBase helpers openWithChatFromBob and openChat. Each test opens the list, usually
 * opens the chat fragment, then acts through views, menu items or the service. Outcomes that
 * arrive later are checked by polling with await; the rest are checked at once. The tests cover
 * text in both directions, read markers, how list and chat rows are drawn, quick messages,
 * refusing to send to a deleted contact, onboarding, the intro when no account exists, and upload
 * progress after the list is destroyed.
 */
package com.evtavia.stars.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtavia.stars.R;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.utils.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The conversation list and chat jobs, alice with bob (see ConversationTestBase). */
@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest extends ConversationTestBase {

    @Test
    public void listOpensChatAndTextCrossesBothWays() throws Exception {
        // The System.nanoTime suffix makes each body unique, so a match comes from this run's
        // message and not from an older one with the same text.
        String first = "hi alice " + System.nanoTime();
        ConversationActivity activity = openWithChatFromBob(first);
        ConversationFragment fragment = openChat(activity);
        assertTrue(shows(fragment, first));
        // The read flag on alice's side is checked right after openChat, with no wait.
        assertTrue(service.find(alice, bob.getJid()).isRead());

        // The reply is typed into the input and sent by clicking the button; the check then polls
        // bob's side until its last body equals the reply.
        String reply = "hi bob " + System.nanoTime();
        ((EditMessage) fragment.getView().findViewById(R.id.textinput)).setText(reply);
        fragment.getView().findViewById(R.id.textSendButton).performClick();
        // Bob's copy of the chat with alice is looked up once and reused by the loop below.
        Conversation atBob = service.find(bob, alice.getJid());
        await(() -> lastBody(atBob).equals(reply));

        // two in a row: the open chat's list refresh must not break the receiving connection
        for (int i = 0; i < 2; i++) {
            // On each pass bob's side sends through the service, and the test waits until alice's
            // open fragment shows that text.
            String answer = "and again " + System.nanoTime();
            service.sendMessage(new Message(atBob, answer, 0));
            await(() -> shows(fragment, answer));
        }
    }

    @Test
    public void chatControlsEachShowTheirOwnArtAndCallsAreIcons() throws Exception {
        ConversationActivity activity = openWithChatFromBob("art " + System.nanoTime());
        View chat = openChat(activity).getView();
        // Collecting ConstantState instances in a set counts the distinct pictures behind the
        // three buttons.
        Set<Drawable.ConstantState> art = new HashSet<>();
        for (int id : new int[] {R.id.btn_emoticon, R.id.btn_attach, R.id.textSendButton}) {
            art.add(((ImageButton) chat.findViewById(id)).getDrawable().getConstantState());
        }
        // A size of 3 means the emoticon, attach and send buttons share no picture.
        assertEquals(3, art.size());
        // an action shown as its title would squeeze the contact's name out of the toolbar
        assertEquals("", ((TextView) activity.findViewById(R.id.action_video_invite)).getText().toString());
        // Both the video and the audio invite views must have empty text, so each is drawn only as
        // its icon.
        assertEquals("", ((TextView) activity.findViewById(R.id.action_audio_invite)).getText().toString());
    }

    @Test
    public void listRowShowsLastMessageAndUnreadCount() throws Exception {
        String first = "unread " + System.nanoTime();
        ConversationActivity activity = openWithChatFromBob(first);
        // Child 0 is the chat with bob, laid out by the list during setup.
        View row = ((ListView) activity.findViewById(R.id.list)).getChildAt(0);
        assertEquals(first, ((TextView) row.findViewById(R.id.conversation_lastmsg)).getText().toString());
        // The count reads "1" because one message from bob arrived and the chat was never opened.
        assertEquals("1", ((TextView) row.findViewById(R.id.message_count)).getText().toString());
    }

    @Test
    public void listRowOfAChatEndingInAHiddenMessageShowsNoEarlierText() throws Exception {
        ConversationActivity activity = openWithChatFromBob("earlier " + System.nanoTime());
        ListView list = activity.findViewById(R.id.list);
        // Calling getView with a null convert view builds the row outside list layout, so the same
        // row can be bound again below.
        View row = list.getAdapter().getView(0, null, list);
        Conversation chat = service.find(alice, bob.getJid());
        // A received message, given type 11 afterwards, is appended at the end so it becomes the
        // chat's last message.
        Message hidden = new Message(chat, "hidden", 0, Message.STATUS_RECEIVED, null);
        hidden.setType(11);
        chat.addAll(chat.getMessages().size(), Collections.singletonList(hidden));
        // Binding the same row again must clear the earlier text to an empty string, not leave it
        // from the first bind.
        list.getAdapter().getView(0, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.conversation_lastmsg)).getText().toString());
    }

    @Test
    public void listRowDrawsTheEmoticonOfTheLastMessage() throws Exception {
        // The "[lol]" in the body is expected to become an ImageSpan in the row's last-message
        // text.
        ConversationActivity activity = openWithChatFromBob("hi [lol] " + System.nanoTime());
        View row = ((ListView) activity.findViewById(R.id.list)).getChildAt(0);
        Spanned shown = (Spanned) ((TextView) row.findViewById(R.id.conversation_lastmsg)).getText();
        // The test takes the first ImageSpan's drawable and fails with an index error if the row
        // has none.
        Drawable emoticon = shown.getSpans(0, shown.length(), ImageSpan.class)[0].getDrawable();
        await(() -> emoticon.getLevel() == 1);    // the picture decoded in the background is drawn
    }

    @Test
    public void openingTheChatSendsAReadMarkerToTheSender() throws Exception {
        ConversationActivity activity = openWithChatFromBob("read me " + System.nanoTime());
        Conversation atBob = service.find(bob, alice.getJid());
        // Opening the chat as alice should move bob's latest message to STATUS_SEND_DISPLAYED.
        openChat(activity);
        await(() -> atBob.getLatestMessageNew().getStatus() == Message.STATUS_SEND_DISPLAYED);
        // The first read marker stored for bob's conversation must name alice's bare JID as its
        // sender.
        assertEquals(alice.getJid().toBareJid().toString(),
                service.databaseBackend.getReadMarkers(atBob.getUuid()).get(0).getSenderJid());
    }

    @Test
    public void chosenQuickMessageIsSent() throws Exception {
        ConversationActivity activity = openWithChatFromBob("quick " + System.nanoTime());
        openChat(activity);
        // The menu click starts SelectQuickMessageActivity; the test reads that intent instead of
        // running the picker.
        shadowOf(activity).clickMenuItem(R.id.action_add_quick_messagge);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectQuickMessageActivity.class.getName(), picker.getComponent().getClassName());
        String text = "On my way " + System.nanoTime();
        // The result carries the text in the "qm" extra, as if the picker returned it, and the
        // activity then sends that text to bob.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("qm", text));
        Conversation atBob = service.find(bob, alice.getJid());
        await(() -> lastBody(atBob).equals(text));
    }

    @Test
    public void deletedContactRefusesSending() throws Exception {
        ConversationActivity activity = openWithChatFromBob("before " + System.nanoTime());
        Conversation chat = service.find(alice, bob.getJid());
        activity.switchToConversation(chat);
        // Idling the main looper runs the work that switchToConversation posted, so the fragment
        // tagged "conversation" exists.
        shadowOf(Looper.getMainLooper()).idle();
        // The contact's status is set to "-10" only after switching, so the refusal must come from
        // the send path itself.
        chat.getContact().setStatus("-10");
        int before = chat.getMessages().size();
        ConversationFragment fragment = (ConversationFragment) activity.getFragmentManager().findFragmentByTag("conversation");
        fragment.sendMessage("after");
        // Both the toast text and the unchanged message count must hold.
        assertEquals("Invalid Operation.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, chat.getMessages().size());
    }

    @Test
    public void eachRowKindGetsItsLayout() throws Exception {
        ConversationActivity activity = openWithChatFromBob("rows " + System.nanoTime());
        Conversation chat = service.find(alice, bob.getJid());
        // Each triple is {message type, status, expected view type}; for example {11, 2, 3} builds
        // a type 11 message with status 2 and expects view type 3.
        int[][] typeStatusRow = {{0, 2, 0}, {0, 0, 1}, {3, 0, 2}, {11, 2, 3}, {10, 0, 4}, {12, 0, 5}, {15, 2, 6}, {16, 2, 7}, {17, 0, 8}};
        for (int[] kind : typeStatusRow) {
            // The body has five "|||"-separated fields, so row kinds that split the body find
            // every part.
            Message message = new Message(chat, "a|||b|||c|||d|||e", 0, kind[1], null);
            message.setType(kind[0]);
            ConversationFragment fragment = (ConversationFragment) activity.getFragmentManager().findFragmentByTag("conversation");
            java.util.ArrayList<Message> one = new java.util.ArrayList<>();
            one.add(message);
            activity.switchToConversation(chat);
            shadowOf(Looper.getMainLooper()).idle();
            // Passing a one-element list makes this message position 0 of the adapter.
            fragment.updateMessages(one);
            assertEquals(kind[2], fragment.messageListAdapter.getItemViewType(0));
            View row = fragment.messageListAdapter.getView(0, null, new ListView(activity));
            // Every row built must carry a tag, except rows of view type 3.
            assertTrue(row.getTag() != null || kind[2] == 3);
        }
    }

    @Test
    public void withoutChatsTheOnboardingPanelAndItsTipShow() throws Exception {
        // The activity is built without openWithChatFromBob, so no chat from bob is set up.
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        // The test waits for the stored IS_TIP_SHOWN flag before it checks the panel's visibility.
        await(() -> AppData.getBoolean(activity, "IS_TIP_SHOWN"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.onboard_layout).getVisibility());
    }

    @Test
    public void withoutAnAccountTheListOpensTheIntroAndResumesAgain() throws Exception {
        // All accounts are removed before the list is launched.
        service.deleteAccounts();
        ActivityController<ConversationActivity> list = Robolectric.buildActivity(ConversationActivity.class).setup();
        // The list finishes itself, and the next activity it started must be AppIntroActivity.
        await(() -> list.get().isFinishing());
        assertEquals(AppIntroActivity.class.getName(), shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming after finishing must not throw; nothing else is checked for this
        // step.
        list.pause().resume();
    }

    @Test
    public void aClosedListTakesNoMoreUploadProgress() throws Exception {
        ActivityController<ConversationActivity> list = Robolectric.buildActivity(ConversationActivity.class).setup();
        // A hidden progress bar is registered under the key "r1" in the activity's map of upload
        // bars.
        ProgressBar bar = new ProgressBar(list.get());
        bar.setVisibility(View.GONE);
        list.get().ongoingMessageMediaUploadProgressBarsHashMap.put("r1", bar);
        list.pause().stop().destroy();
        // After destroy, a broadcast of progress 40 for "r1" must not reach the bar, so the bar
        // stays GONE.
        LocalBroadcastManager.getInstance(list.get()).sendBroadcast(new Intent("custom-event-name").putExtra("res_id", "r1").putExtra("progress", 40));
        // Idling lets any delivered broadcast run before the visibility check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bar.getVisibility());
    }
}
