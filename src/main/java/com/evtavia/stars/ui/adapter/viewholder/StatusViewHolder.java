/*
 * Binds the status row of a conversation. In one-to-one chats it shows the contact's dimmed avatar
 * beside the status body, or hides both when the body is empty. In group chats a non-empty body is
 * not shown as text. Instead the row lists up to three members whose chat state is composing, each
 * with a dimmed avatar, plus a singular or plural typing label. Every branch sets the visibility
 * of the profile image, the text and both layouts, so a recycled holder does not carry over the
 * last row's state.
 */
package com.evtavia.stars.ui.adapter.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evtavia.stars.R;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.entities.MucOptions;
import com.evtavia.stars.ui.ConversationActivity;
import com.evtavia.stars.xmpp.chatstate.ChatState;

import java.util.List;

public class StatusViewHolder extends BaseViewHolder<Message> {
    ImageView ivProfilePicture;

    public StatusViewHolder(@NonNull View itemView, ConversationActivity conversationActivity) {
        super(itemView, conversationActivity);
        ivProfilePicture = itemView.findViewById(R.id.message_photo);
        tvStatusMessage = itemView.findViewById(R.id.status_message);
        member_layout = itemView.findViewById(R.id.member_layout);
        group_layout = itemView.findViewById(R.id.group_layout);
        txt_typing = itemView.findViewById(R.id.txt_typing);
    }

    TextView tvStatusMessage;
    /**
     * group_layout wraps the typing display and member_layout holds one inflated cell per typing
     * user; both are shown only in the group typing case.
     */
    LinearLayout member_layout,group_layout;
    TextView txt_typing;
    @Override
    public void onBind(int position, Message message) {
        Conversation conversation = message.getConversation();

        if (conversation.getMode() == Conversation.MODE_SINGLE) {
            group_layout.setVisibility(View.GONE);
            member_layout.setVisibility(View.GONE);
            // An empty body means there is no status to show, so the avatar is hidden as well.
            if (message.getBody().equals("")) {
                ivProfilePicture.setVisibility(View.GONE);
                tvStatusMessage.setText("");
                tvStatusMessage.setVisibility(View.GONE);
            } else {
                ivProfilePicture.setImageBitmap(conversationActivity.avatarService().get(conversation.getContact(), conversationActivity.getPixel(32)));
                ivProfilePicture.setAlpha(0.5f);
                tvStatusMessage.setText(message.getBody());
                ivProfilePicture.setVisibility(View.VISIBLE);
                tvStatusMessage.setVisibility(View.VISIBLE);
            }
        } else {
            // An empty body in a group chat hides the typing display too.
            if (message.getBody().equals("")) {
                group_layout.setVisibility(View.GONE);
                member_layout.setVisibility(View.GONE);
                ivProfilePicture.setVisibility(View.GONE);
                tvStatusMessage.setText("");
                tvStatusMessage.setVisibility(View.GONE);
            } else {

                    // Cleared before new cells are added, because a recycled holder still holds
                    // the cells from its previous binding.
                    member_layout.removeAllViews();
                    // The second argument limits the list, so at most three member cells are
                    // drawn.
                    List<MucOptions.User> usersWithChatState = conversation.getMucOptions().getUsersWithChatState(ChatState.COMPOSING, 3);
                    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (MucOptions.User user : usersWithChatState) {
                    LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.cell_group_member, member_layout, false);
                    ImageView img_profile=linearLayout.findViewById(R.id.img_profile);
                    try {
                        // Uses the avatar of the stored contact for the user's bare JID. If any
                        // step throws, including setAccount on a null contact, the catch falls
                        // back to an avatar built from the user's name.
                        Contact profileContact = conversationActivity.xmppConnectionService.databaseBackend.findContactByJid(user.getJid().toBareJid().toString());
                        profileContact.setAccount(message.getConversation().getAccount());
                        img_profile.setImageBitmap(conversationActivity.avatarService().get(profileContact, conversationActivity.getPixel(32)));
                        img_profile.setAlpha(0.5f);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        img_profile.setImageBitmap(conversationActivity.avatarService().get(user.getName(), conversationActivity.getPixel(32)));
                    }

                    member_layout.addView(linearLayout);
                    }

                // One typing user gives "is typing" and two or three give "are typing". An empty
                // list also gives "is typing", with no cells.
                if(usersWithChatState.size()>1){
                    txt_typing.setText("are typing");
                }
                else
                {
                    txt_typing.setText("is typing");
                }

                    ivProfilePicture.setVisibility(View.GONE);
                    tvStatusMessage.setText("");
                    tvStatusMessage.setVisibility(View.GONE);
                    group_layout.setVisibility(View.VISIBLE);
                    member_layout.setVisibility(View.VISIBLE);

            }

        }
    }






}
