/*
 * Drives the open chat. The message list mirrors the conversation's messages plus a synthetic
 * typing row, the text box sends through the activity's service, and chat state is reported
 * whenever the box becomes empty or non-empty. The shown conversation lives in a static field, so
 * updateConversation must run, through reInit or onCreateView, before sending or styling. Most
 * methods return early while that field or the views are null. Sending first checks the contact's
 * status, then either hands the message to the activity for encryption or sends it directly. Call
 * invites fetch a channel id from a web endpoint before the invite goes out.
 */
package com.evtavia.stars.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavia.stars.R;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.ui.adapter.MessageAdapter;
import com.evtavia.stars.utils.AttachmentType;
import com.evtavia.stars.utils.JitsiUtil;
import com.evtavia.stars.utils.MyStyle;
import com.evtavia.stars.xmpp.chatstate.ChatState;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

import github.ankushsachdeva.emojicon.ChatPlusPopup;

/**
 * The open chat inside ConversationActivity: the message list, the text box with its emoticon and
 * style popup, the attachment panel, and the message context menu.
 */
public class ConversationFragment extends Fragment {

    /**
     * The conversation shown, read by the gallery screens opened from here.
     */
    public static Conversation mConversation;
    /**
     * A message the gallery hands to the forward screen.
     */
    public static Message selectedForwardMsg;
    /**
     * Position of the last picture tapped in a row.
     */
    public static int item_click_pos;

    /**
     * Built in onCreateView over messageList, so it is null until the view exists; refreshListView
     * checks for that.
     */
    public MessageAdapter messageListAdapter;

    /**
     * Backing list of the adapter. Its contents are swapped but the object is never replaced, so
     * context-menu positions index straight into it.
     */
    private final ArrayList<Message> messageList = new ArrayList<>();
    private ListView messagesView;
    private EditMessage mEditMessage;
    private View attachmentLayout;
    private View snackbar;
    private TextView snackbarMessage;
    private ChatPlusPopup chatPlusPopup;
    /**
     * Last state reported to the peer. It ensures a chat state is sent only when the box turns
     * empty or non-empty, not on every keystroke.
     */
    private boolean composing;

    /**
     * The cast is unconditional, so the fragment must be hosted by ConversationActivity.
     */
    private ConversationActivity activity() {
        return (ConversationActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_conversation, container, false);
        messagesView = view.findViewById(R.id.messages_view);
        messageListAdapter = new MessageAdapter(activity(), messageList);
        messagesView.setAdapter(messageListAdapter);
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(messagesView);

        mEditMessage = view.findViewById(R.id.textinput);
        mEditMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME send action always sends. A hardware Enter sends only when the
                // activity's enter-is-send option is on, and only on key down, so the matching key
                // up does not send a second time.
                if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && activity().enterIsSend()
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    sendTypedMessage();
                    return true;
                }
                return false;
            }
        });
        // The button and the keyboard action share sendTypedMessage, so both apply the same blank
        // check.
        view.findViewById(R.id.textSendButton).setOnClickListener(v -> sendTypedMessage());
        // The peer sees the typing row while the box has text.
        mEditMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing 'h' into an empty box flips composing to true and sends
                // 'composing'. Typing 'i' next sends nothing. Deleting both letters flips it back
                // and sends 'active'.
                if (mConversation != null && activity().xmppConnectionService != null && (s.length() > 0) != composing) {
                    composing = s.length() > 0;
                    activity().xmppConnectionService.sendChatState(mConversation, composing ? "composing" : "active");
                }
            }
        });

        attachmentLayout = view.findViewById(R.id.attachment_layout);
        view.findViewById(R.id.btn_attach).setOnClickListener(v -> {
            // Toggles the panel. The keyboard is hidden before the panel is shown so that both
            // never cover the list at once.
            if (isAttachmentShowing()) {
                hideCircleReveal();
            } else {
                activity().hideKeyboard(true);
                attachmentLayout.setVisibility(View.VISIBLE);
            }
        });
        bindAttachment(view, R.id.attach_gallery, AttachmentType.GALLERY);
        bindAttachment(view, R.id.attach_camera, AttachmentType.TAKE_PHOTO);
        bindAttachment(view, R.id.attach_video_gallery, AttachmentType.VIDEO_GALLERY);
        bindAttachment(view, R.id.attach_video_camera, AttachmentType.VIDEO_CAM);
        bindAttachment(view, R.id.attach_audio, AttachmentType.AUDIO);

        // The emoticon button does nothing until a conversation is set.
        view.findViewById(R.id.btn_emoticon).setOnClickListener(v -> toggleChatPlus(view));

        snackbar = view.findViewById(R.id.snackbar);
        snackbarMessage = view.findViewById(R.id.snackbar_message);
        // When the view is rebuilt while a conversation is already set, the hint, style, status
        // bar and list are restored from the static field.
        if (mConversation != null) {
            updateConversation(mConversation);
            updateMessages();
        }
        return view;
    }

    private void bindAttachment(View root, int id, final AttachmentType type) {
        root.findViewById(id).setOnClickListener(v -> {
            // The panel closes before the activity handles the chosen attachment type.
            hideCircleReveal();
            activity().onClickAttachment(type);
        });
    }

    /**
     * The popup replaces the keyboard: it opens with the keyboard's height once the keyboard has
     * been seen, so the keyboard is asked for first.
     */
    private void toggleChatPlus(View root) {
        if (mConversation == null) {
            return;
        }
        // The popup is built on the first tap and kept for later toggles; reInit dismisses it when
        // the conversation changes.
        if (chatPlusPopup == null) {
            chatPlusPopup = new ChatPlusPopup(root, activity(), mEditMessage);
            chatPlusPopup.setSizeForSoftKeyboard();
        }
        // Three cases: an open popup closes; with the keyboard up it opens at once; otherwise
        // focus and the keyboard are requested and the popup is queued to open. Both opening paths
        // receive the conversation's style id and style string.
        if (chatPlusPopup.isShowing()) {
            chatPlusPopup.dismiss();
        } else if (chatPlusPopup.isKeyBoardOpen()) {
            chatPlusPopup.showAtBottom(mConversation.styleid, mConversation.styleString);
        } else {
            mEditMessage.requestFocus();
            chatPlusPopup.showAtBottomPending(mConversation.styleid, mConversation.styleString);
            ((InputMethodManager) activity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(mEditMessage, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void sendTypedMessage() {
        String body = mEditMessage.getText().toString();
        // Whitespace-only input is dropped and the box keeps its text. A sent message clears the
        // box, which fires the watcher and reports 'active'.
        if (body.trim().length() == 0) {
            return;
        }
        sendMessage(body);
        mEditMessage.setText("");
    }

    /**
     * A deleted contact gets the "Invalid Operation." toast, as in the activity.
     */
    private boolean isInvalidOperation() {
        // Expects the contact's status to be set; it is compared as text with "-10". A
        // conversation that is not available is refused silently, without a toast.
        if (mConversation.getContact().getStatus().equalsIgnoreCase(String.valueOf(-10))) {
            Toast.makeText(activity(), "Invalid Operation.", Toast.LENGTH_SHORT).show();
            return true;
        }
        return mConversation.getStatus() != Conversation.STATUS_AVAILABLE;
    }

    /**
     * Text goes out in the conversation's style ("system" means none); with PGP chosen it is
     * encrypted first.
     */
    public void sendMessage(String body) {
        // A missing conversation or a null body ends the call without feedback.
        if (mConversation == null || body == null || isInvalidOperation()) {
            return;
        }
        String style = mConversation.styleString;
        // The 'system' style stays stored on the conversation, but the message carries a null
        // style.
        if ("system".equals(style)) {
            style = null;
        }
        Message message = new Message(mConversation, body, 0, Message.STATUS_UNSEND, style);
        // Encryption value 1 hands the message to the activity's encrypting path, which then sends
        // it; any other value sends it as it is.
        if (mConversation.getNextEncryption() == 1) {
            message.setEncryption(1);
            activity().encryptTextMessage(message);
        } else {
            activity().xmppConnectionService.sendMessage(message);
        }
    }

    /**
     * The invite body is "kind|||sender|||channel|||text|||streamId" (type 12 video, 15 audio);
     * the channel comes from the server. Joining opens the call at once.
     */
    public void sendVideoAudioInvite(final boolean isVideo, final boolean join, final String text) {
        if (mConversation == null || isInvalidOperation()) {
            return;
        }
        // Captured now because the static field may point at another chat by the time the server
        // answers.
        final Conversation conversation = mConversation;
        final String own = conversation.getAccount().getJid().toBareJid().toString();
        final String target = conversation.getJid().toBareJid().toString();
        final boolean isGroup = conversation.getMode() == Conversation.MODE_MULTI;
        HashMap<String, String> params = new HashMap<>();
        params.put("vid", own);
        // The request is authenticated with the account's own JID and password. Groups are
        // identified by group_jid, one-to-one chats by target_vid.
        params.put("vpasswd", conversation.getAccount().getPassword());
        params.put(isGroup ? "group_jid" : "target_vid", target);
        new OkHttpAsync().callAsJsonReq(AppUrl.GET_STARS_CHANNEL_ID, null, null, params, new ResponseCallback() {
            @Override
            public void onSuccess(JsonObject result) {
                // A reply without channel_id is treated as a failed request: only the error toast
                // appears and nothing is sent.
                if (result == null || !result.has("channel_id")) {
                    onFailed(null);
                    return;
                }
                String channel = result.get("channel_id").getAsString();
                // Example: a video invite from a@x on channel c with no text gives
                // 'video_invite|||a@x|||c||||||' followed by the millisecond timestamp.
                Message message = new Message(conversation, (isVideo ? "video_invite" : "audio_invite") + "|||" + own
                        + "|||" + channel + "|||" + (text == null ? "" : text) + "|||" + System.currentTimeMillis(), 0);
                message.setType(isVideo ? 12 : 15);
                activity().xmppConnectionService.sendMessage(message);
                // The invite is always sent first; the caller enters the call only when join is
                // set.
                if (join) {
                    JitsiUtil.init(activity(), channel, own, isGroup, false, target, conversation.getName(), isVideo, text);
                }
            }

            @Override
            public void onFailed(Exception e) {
                // Also reached from onSuccess, with a null exception, when channel_id is missing.
                Toast.makeText(activity(), R.string.some_error_occured, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The chosen style becomes the conversation's, is kept in its "style_str" attribute and is
     * shown in the text box.
     */
    public void updateStyle(String style) {
        if (mConversation == null || style == null) {
            return;
        }
        // The field, the attribute and the database row are all updated so the style persists, and
        // applyStyle shows it at once.
        mConversation.styleString = style;
        mConversation.setAttribute("style_str", style);
        activity().xmppConnectionService.databaseBackend.updateConversation(mConversation);
        applyStyle();
    }

    private void applyStyle() {
        MyStyle style = mConversation.styleString == null ? null : new MyStyle(mConversation.styleString);
        // A missing style, or one whose attributes could not be read, falls back to black text of
        // size 20 with the default typeface.
        if (style == null || style.SelectedAttributes == null) {
            mEditMessage.setTypeface(null);
            mEditMessage.setTextColor(activity()._getColor(R.color.black));
            mEditMessage.setTextSize(20);
        } else {
            mEditMessage.setTypeface(style.getFontTypeFace(activity()));
            mEditMessage.setTextColor(style.getBackgroundColor());
            mEditMessage.setTextSize(style.getFontSize());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with request code 923 and RESULT_OK are read. A missing 'selected_style'
        // extra is ignored by updateStyle.
        if (requestCode == 923 && resultCode == android.app.Activity.RESULT_OK) {
            updateStyle(data.getStringExtra("selected_style"));
        }
    }

    public void updateChatMsgHint() {
        if (mConversation == null) {
            return;
        }
        // The group hint takes precedence over the encryption hint.
        if (mConversation.getMode() == Conversation.MODE_MULTI) {
            mEditMessage.setHint(R.string.send_message_to_conference);
        } else if (mConversation.getNextEncryption() == 1) {
            mEditMessage.setHint(R.string.send_pgp_message);
        } else {
            mEditMessage.setHint(R.string.send_message);
        }
    }

    public void reInit(Conversation conversation) {
        if (conversation == null) {
            return;
        }
        // Closed before switching so that it does not stay open over another chat.
        if (chatPlusPopup != null && chatPlusPopup.isShowing()) {
            chatPlusPopup.dismiss();
        }
        // The draft is cleared only when a different conversation arrives; reloading the same one
        // keeps the typed text.
        if (mConversation != conversation && mEditMessage != null) {
            mEditMessage.setText("");
        }
        updateConversation(conversation);
        updateMessages();
    }

    public void updateConversation(Conversation conversation) {
        mConversation = conversation;
        // Before onCreateView, only the field is set; onCreateView applies the rest once the views
        // exist.
        if (mEditMessage == null) {
            return;
        }
        messageListAdapter.setJid(conversation.getJid().toBareJid().toString());
        updateChatMsgHint();
        applyStyle();
        checkConversationStatus();
    }

    public void updateMessages() {
        if (mConversation != null) {
            // The conversation's list is copied into messageList, not kept, so later changes to it
            // show only after another update.
            updateMessages(mConversation.getMessages());
        }
    }

    public void updateMessages(ArrayList<Message> messages) {
        if (messagesView == null) {
            return;
        }
        // Measured before the list changes: if the last row was visible, the view follows new
        // messages; otherwise the scroll position stays. With an empty list the threshold is -1,
        // so it always counts as at the bottom.
        boolean atBottom = messagesView.getLastVisiblePosition() >= messageList.size() - 1;
        messageList.clear();
        messageList.addAll(messages);
        // A type 3 row is appended when the group reports a composing user or the one-to-one peer
        // is composing. It is rebuilt on each update and never added to the conversation.
        if (mConversation != null && (mConversation.getMode() == Conversation.MODE_MULTI
                ? !mConversation.getMucOptions().getUsersWithChatState(ChatState.COMPOSING, 1).isEmpty()
                : mConversation.incomingChatState == ChatState.COMPOSING)) {
            Message typing = new Message(mConversation, getString(R.string.contact_typing), 0, Message.STATUS_RECEIVED, null);
            typing.setType(3);
            messageList.add(typing);
        }
        messageListAdapter.notifyDataSetChanged();
        if (atBottom) {
            messagesView.setSelection(messageList.size() - 1);
        }
    }

    /**
     * Called by the service's list listener from the connection's thread too, so the list is
     * redrawn on the main thread.
     */
    public void refreshListView() {
        if (messageListAdapter != null) {
            // messagesView is assigned together with the adapter in onCreateView, so it is set
            // whenever this branch runs.
            messagesView.post(messageListAdapter::notifyDataSetChanged);
        }
    }

    /**
     * A deleted contact, or a conversation no longer available, shows the bar and keeps the text
     * box closed.
     */
    public void checkConversationStatus() {
        if (mConversation == null || snackbar == null) {
            return;
        }
        // Only a contact status of "-10" shows the bar and disables input; any other status hides
        // the bar and re-enables the box.
        if (mConversation.getContact().getStatus().equalsIgnoreCase(String.valueOf(-10))) {
            snackbarMessage.setText(R.string.contact_not_available);
            snackbar.setVisibility(View.VISIBLE);
            mEditMessage.setEnabled(false);
        } else {
            hideSnackbar();
            mEditMessage.setEnabled(true);
        }
    }

    public void hideSnackbar() {
        if (snackbar != null) {
            snackbar.setVisibility(View.GONE);
        }
    }

    public void appendText(String text) {
        if (text == null || mEditMessage == null) {
            return;
        }
        String previous = mEditMessage.getText().toString();
        // New text is joined to existing text with one space and the cursor moves to the end.
        // Example: 'hi' plus 'bob: ' gives 'hi bob: '.
        mEditMessage.setText(previous.isEmpty() ? text : previous + " " + text);
        mEditMessage.setSelection(mEditMessage.getText().length());
    }

    public void highlightInConference(String nick) {
        appendText(nick + ": ");
    }

    public boolean isAttachmentShowing() {
        return attachmentLayout != null && attachmentLayout.getVisibility() == View.VISIBLE;
    }

    public void hideCircleReveal() {
        if (attachmentLayout != null) {
            attachmentLayout.setVisibility(View.GONE);
        }
    }

    public void showNoPGPKeyDialog(boolean plural, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity())
                .setTitle(R.string.no_pgp_key)
                .setMessage(plural ? R.string.contacts_have_no_pgp_keys : R.string.contact_has_no_pgp_key)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.send_unencrypted, listener)
                .show();
    }

    public void blockUser() {
        // The current conversation is passed as the Blockable.
        BlockContactDialog.show(activity(), activity().xmppConnectionService, mConversation);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The position indexes messageList, which includes the typing row.
        Message message = messageList.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        // Deleted rows (negative types), the typing row (3), and types 10 and 14 get no menu.
        if (message.getType() < 0 || message.getType() == 10 || message.getType() == 14 || message.getType() == 3) {
            return;
        }
        // Only types 0 and 4 can be copied; every other eligible row offers delete alone.
        if (message.getType() == 0 || message.getType() == 4) {
            menu.add(0, R.id.copy_text, 0, R.string.copy_text);
        }
        menu.add(0, R.id.delete_message, 1, R.string.delete_message);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from menus not built for a list row fall through to the default handling.
        if (!(item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)) {
            return super.onContextItemSelected(item);
        }
        Message message = messageList.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        if (item.getItemId() == R.id.copy_text) {
            ClipboardManager clipboard = (ClipboardManager) activity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("message", message.getBody()));
            return true;
        } else if (item.getItemId() == R.id.delete_message) {
            deleteMessage(message);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The row stays as a "Message has been deleted." line whose type tells what it was: -99 text,
     * -98 picture, -97 video, -96 audio.
     */
    private void deleteMessage(Message message) {
        int type = message.getType();
        String body = message.getBody() == null ? "" : message.getBody();
        int deleted;
        // Video and audio are matched by type or by body prefix. Types 5, 8, 9, 16 and 17 become a
        // deleted picture, and anything else becomes deleted text. Example: type 12 with body
        // 'video_invite|||…' matches no prefix and gives -99.
        if (type == 6 || body.startsWith("video_send_request")) {
            deleted = -97;
        } else if (type == 7 || body.startsWith("audio_send_request")) {
            deleted = -96;
        } else if (type == 5 || type == 8 || type == 9 || type == 16 || type == 17) {
            deleted = -98;
        } else {
            deleted = -99;
        }
        // The database row is marked first, keyed by conversation uuid and remote message id. The
        // in-memory message then takes the same type, so the list shows the change without a
        // reload.
        activity().xmppConnectionService.databaseBackend.markSingleMessageDeleted(message.getConversationUuid(),
                message.getRemoteMsgId(), deleted);
        message.setType(deleted);
        refreshListView();
    }
}
