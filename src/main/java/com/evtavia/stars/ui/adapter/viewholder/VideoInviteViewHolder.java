/*
 * Binds a chat row for a call invite received from someone else and lets the user join that call
 * from it. onBind paints the red anchor line, sets the sender's avatar through setAvatar, adds the
 * read markers and writes invite text that names the sender. Tapping Join runs the same checks as
 * the sent-invite row: contact status, the static JitsiUtil.isCallConnected flag, then
 * connectivity. It then calls xmppConnectionService.getUserId, and only when that callback arrives
 * does it read the channel id from the message body, log a tap event and call JitsiUtil.init.
 */
package com.evtavia.stars.ui.adapter.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.ui.ConversationActivity;
import com.evtavia.stars.utils.InternetConnection;
import com.evtavia.stars.utils.JitsiUtil;
import com.evtavia.stars.utils.ResponseCallBack;
import com.evtavia.stars.utils.UIHelper;
import com.brivania.common.Logger;

import org.json.JSONObject;

/**
 * View holder for received invite rows. Views are found once in the constructor and reused across
 * binds.
 */
public class VideoInviteViewHolder extends BaseViewHolder<Message> {
    private final ImageView ivProfilePicture;
    private final TextView btnDownload;
    private final TextView tvMessageBody;
    private final TextView tvTime;
    private final LinearLayout layoutMessageAnchorLine;
    private FrameLayout readReceiptLayout;
    private LayoutInflater inflater;

    /**
     * The message box views, the security indicator and the jid argument are looked up or received
     * here but not kept.
     */
    public VideoInviteViewHolder(View itemView, ConversationActivity activity, String jid) {
        super(itemView, activity);
        LinearLayout layoutMessageBox = itemView.findViewById(R.id.message_box);
        LinearLayout layoutMessageBoxBg = itemView.findViewById(R.id.message_box_bg);
        ivProfilePicture = itemView.findViewById(R.id.message_photo);
        btnDownload = itemView.findViewById(R.id.download_button);
        ImageView ivSecurity = itemView.findViewById(R.id.security_indicator);
        tvMessageBody = itemView.findViewById(R.id.message_body);
        tvTime = itemView.findViewById(R.id.message_time);
        layoutMessageAnchorLine = itemView.findViewById(R.id.message_anchor_line);
        readReceiptLayout = itemView.findViewById(R.id.read_receipt_layout);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBind(int position, final Message message) {
        final Conversation conversation = message.getConversation();
        final Account account = conversation.getAccount();

        layoutMessageAnchorLine.setBackgroundColor(conversationActivity.getResources().getColor(R.color.red));
        layoutMessageAnchorLine.setVisibility(View.VISIBLE);
        // The sender's display name from UIHelper, trimmed before it is placed in the body text.
        String name = UIHelper.getMessageDisplayName(message);
        // The avatar is chosen by the message's sender rather than by the conversation, so each
        // member's picture shows in a group.
        setAvatar(message, account, conversation);
        addMarkers(inflater, message, conversation, readReceiptLayout);
        // Type 12 reads "<name> invited to join video chat." and type 15 gives the audio wording.
        // Any other type only gets the video icon and keeps the body text left on the recycled
        // view.
        if (message.getType() == 12) {
            btnDownload.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_video_cell, 0, 0, 0);
            tvMessageBody.setText(name.trim() + " invited to join video chat.");
        } else if (message.getType() == 15) {
            btnDownload.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_audio_cell, 0, 0, 0);
            tvMessageBody.setText(name.trim() + " invited to join audio chat.");
        } else {
            btnDownload.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_video_cell, 0, 0, 0);
        }
        ivProfilePicture.setVisibility(View.VISIBLE);

        tvMessageBody.setVisibility(View.VISIBLE);
        btnDownload.setVisibility(View.VISIBLE);
        // The label here is a fixed "Join" string rather than a string resource.
        btnDownload.setText("Join");

        tvTime.setVisibility(View.VISIBLE);
        String timeFull = UIHelper.readableTimeDifferenceFull(conversationActivity, message.getMergedTimeSent());

        tvTime.setText(timeFull);
        tvTime.setTextColor(conversationActivity.getLightGray());
        // The listener is replaced on every bind, so the captured message and conversation follow
        // the row's current content.
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A contact whose status string equals "-10" gets only an "Invalid operation."
                // toast.
                if (conversation.getContact().getStatus().equalsIgnoreCase(String.valueOf(-10))) {
                    Toast.makeText(conversationActivity, "Invalid operation.", Toast.LENGTH_SHORT).show();
                } else if (!JitsiUtil.isCallConnected) {
                    if (!InternetConnection.checkConnection(conversationActivity)) {
                        Toast.makeText(conversationActivity, "Make sure you have active internet connection.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Invite body fields are separated by "|||"
                    final String[] values = message.getBody().split("\\|\\|\\|");

                    // At least four fields are needed because the channel id sits at index 2.
                    // Shorter bodies do nothing, with no toast.
                    if (values.length >= 4 && values.length >= 4) {
                        // The join waits for this callback. The response and msg values are not
                        // read, so the callback only serves as a trigger.
                        conversationActivity.xmppConnectionService.getUserId(new ResponseCallBack() {
                            @Override
                            public void onResponseReceived(String response, String msg) {
                                // Only the channel id is taken here. A stream id at index 4, if
                                // present, is not used.
                                String channel_id = values[2];
                                // The account's bare JID acts as the caller's id and also goes
                                // into the event as "jid".
                                String uuid = conversation.getAccount().getJid().toBareJid().toString();
                                boolean isGroup = conversation.getMode() == Conversation.MODE_MULTI;
                                String jid = conversation.getJid().toBareJid().toString();
                                String name = conversation.getName();
                                boolean isVideo = false;
                                // Only type 12 joins with video. Every other type joins with
                                // isVideo false.
                                if (message.getType() == 12)
                                    isVideo = true;
                                // Logging has its own try, so a failure there does not stop the
                                // join below.
                                try {
                                    JSONObject eventProperties = new JSONObject();
                                    eventProperties.put("channel_id", channel_id);
                                    eventProperties.put("jid", uuid);
                                    eventProperties.put("is_group", conversation.getMode() == Conversation.MODE_MULTI ? true : false);
                                    Logger.trackMixpanel(activity, "video_join_tap", eventProperties);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                JitsiUtil.init(activity, channel_id, uuid, isGroup, false, jid, name, isVideo, null);
                            }
                        });
                    }
                } else
                    Toast.makeText(conversationActivity, "Call is already in progress.", Toast.LENGTH_SHORT).show();
            }
        });


    }

    /**
     * Picks the avatar source in order: first the message's contact if there is one, otherwise, in
     * a multi-user conversation, an image built from the sender's display name. In a one-to-one
     * conversation with no contact the image is not touched, so the recycled view keeps its
     * previous picture.
     */
    private void setAvatar(Message message, Account account, Conversation conversation) {
        Logger.d("profile_pic", " Message " + message.getBody() + " " + message.getCounterpart().toString());
        Contact userContact = message.getContact();
        if (userContact != null) {
            Logger.d("profile_pic", " Message - getting image from contact " + userContact.getDisplayName());
            // Uses 48 pixels as converted by getPixel, larger than the 32 used on sent rows.
            ivProfilePicture.setImageBitmap(conversationActivity.avatarService().get(userContact, conversationActivity.getPixel(48)));
        } else if (conversation.getMode() == Conversation.MODE_MULTI) {
            Logger.d("profile_pic", " Message - getting image from non contact " + UIHelper.getMessageDisplayName(message));
            ivProfilePicture.setImageBitmap(conversationActivity.avatarService().get(UIHelper.getMessageDisplayName(message), conversationActivity.getPixel(48)));
        }
    }
}
