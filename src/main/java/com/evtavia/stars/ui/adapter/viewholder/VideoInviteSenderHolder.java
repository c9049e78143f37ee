/*
 * Binds a chat row for a call invite the local user sent, and turns its button into a way to join
 * that call. onBind picks the icon and text from the message type, then paints the green anchor
 * line, the conversation contact's avatar, the time and the read markers, and finally installs a
 * click listener. The listener checks the contact status, the static JitsiUtil.isCallConnected
 * flag and connectivity, in that order. Only then does it split the message body and pass the
 * channel id and conversation details to JitsiUtil.init.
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
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.ui.ConversationActivity;
import com.evtavia.stars.utils.InternetConnection;
import com.evtavia.stars.utils.JitsiUtil;
import com.evtavia.stars.utils.UIHelper;
import com.brivania.common.Logger;

import org.json.JSONObject;

/**
 * View holder for sent invite rows. Views are looked up once in the constructor and reused by
 * every onBind call when the row is recycled.
 */
public class VideoInviteSenderHolder extends BaseViewHolder<Message> {
    private final ImageView ivProfilePicture;
    private final TextView btnDownload;
    private final TextView tvMessageBody;
    private final TextView tvTime;
    private final LinearLayout layoutMessageAnchorLine;
    private final FrameLayout readReceiptLayout;
    /**
     * Kept from the constructor so onBind can pass it to addMarkers when it builds the read
     * receipt views.
     */
    private final LayoutInflater inflater;

    /**
     * The jid argument is not stored. The JID used when joining is read from the bound message's
     * conversation instead.
     */
    public VideoInviteSenderHolder(View itemView, ConversationActivity activity, String jid) {
        super(itemView, activity);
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
        // Type 12 gets the video icon and the sent-video text, and type 15 gets the audio icon and
        // the sent-audio text. Any other type only gets the video icon and keeps whatever body
        // text the recycled view already had.
        if (message.getType() == 12) {
            btnDownload.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_video_cell, 0, 0, 0);
            tvMessageBody.setText(R.string.you_sent_video_chat_invite);
        }else if (message.getType() == 15) {
            btnDownload.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_audio_cell, 0, 0, 0);
            tvMessageBody.setText(R.string.you_sent_audio_chat_invite);
        }else {
            btnDownload.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_video_cell, 0, 0, 0);
        }

        layoutMessageAnchorLine.setBackgroundColor(conversationActivity.getResources().getColor(R.color.green));
        layoutMessageAnchorLine.setVisibility(View.VISIBLE);
        // The avatar is the conversation contact's image at 32 pixels as converted by getPixel,
        // not the local user's own picture.
        ivProfilePicture.setImageBitmap(conversationActivity.avatarService().get(conversation.getContact(), conversationActivity.getPixel(32)));
        ivProfilePicture.setVisibility(View.VISIBLE);

        tvMessageBody.setVisibility(View.VISIBLE);
        btnDownload.setVisibility(View.VISIBLE);
        // The button label is the join string for every message type.
        btnDownload.setText(activity.getString(R.string.join));

        tvTime.setVisibility(View.VISIBLE);
        // Full readable form of the merged sent time, which is drawn in light gray below.
        String timeFull = UIHelper.readableTimeDifferenceFull(conversationActivity, message.getMergedTimeSent());

        tvTime.setText(timeFull);
        tvTime.setTextColor(conversationActivity.getLightGray());
        addMarkers(inflater,message, conversation, readReceiptLayout);
        // A new listener replaces the previous row's listener on each bind, so the captured
        // message and conversation always match what is shown.
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A contact whose status string equals "-10" (compared case-insensitively) cannot
                // join, and only a toast is shown.
                if (conversation.getContact().getStatus().equalsIgnoreCase(String.valueOf(-10))) {
                    Toast.makeText(conversationActivity, "Invalid operation.", Toast.LENGTH_SHORT).show();
                } else if (!JitsiUtil.isCallConnected) {
                    // Connectivity is checked before parsing, so an offline tap shows a toast and
                    // does nothing else.
                    if (!InternetConnection.checkConnection(conversationActivity)) {
                        Toast.makeText(conversationActivity, activity.getString(R.string.no_internet_access), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Invite body fields are separated by "|||"
                    String[] values = message.getBody().split("\\|\\|\\|");

                    // A body like "a|||b|||c|||d|||e" splits into five fields, and index 2 (the
                    // third field) is the channel id and index 4 the stream id, if present. Bodies
                    // with fewer than four fields are ignored with no toast.
                    if (values.length >= 4) {
                        try {
                            String channel_id = values[2];
                            // The stream id stays null for a four-field body, and it is not passed
                            // to JitsiUtil.init.
                            String streamId = values.length > 4 ? values[4] : null;
                            // The account's bare JID serves as the caller's id and is also sent in
                            // the event as "jid".
                            final String uuid = conversation.getAccount().getJid().toBareJid().toString();
                            final boolean isGroup;
                            isGroup = conversation.getMode() == Conversation.MODE_MULTI;
                            String jid = conversation.getJid().toBareJid().toString();

                            String name = conversation.getName();
                            boolean isVideo = false;
                            // Only type 12 joins with video. Type 15 and every other type join
                            // with isVideo false.
                            if (message.getType() == 12)
                                isVideo = true;
                            Logger.d("target_jid", jid);
                            // Event logging has its own try, so a failure there still lets the
                            // join below run.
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
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(activity, activity.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else
                    Toast.makeText(conversationActivity, activity.getString(R.string.call_is_already_in_progress), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
