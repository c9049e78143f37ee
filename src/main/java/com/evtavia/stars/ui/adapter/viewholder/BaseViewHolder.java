/*
 * Base for conversation row holders that keeps the hosting activity and draws read-receipt avatars
 * under a message. Subclasses bind a row through onBind and may call addMarkers with a container
 * frame. addMarkers walks the conversation's read markers, skips the user's own, and keeps those
 * whose id matches the message's server or remote id. It inflates one small avatar per match
 * through getViewForAvatar, each shifted sideways by its index. After three avatars it asks
 * getTotalCount for all matches and adds a "+N" label for the rest. Tapping the frame opens a
 * bottom sheet for the message tagged on it.
 */
package com.evtavia.stars.ui.adapter.viewholder;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.entities.ReadMarker;
import com.evtavia.stars.ui.ConversationActivity;
import com.evtavia.stars.ui.fragment.ReadReceiptBottomSheet;
import com.evtavia.stars.utils.PixelUtil;
import com.evtavia.stars.utils.UIHelper;
import com.evtavia.stars.xmpp.jid.InvalidJidException;
import com.evtavia.stars.xmpp.jid.Jid;
import com.brivania.common.Logger;

import java.util.List;

public abstract class BaseViewHolder<T extends Message> extends RecyclerView.ViewHolder {

    /**
     * The constructor sets this and conversationActivity to the same instance; the click handler
     * and getViewForAvatar read this one, and avatar lookups read the other.
     */
    public ConversationActivity activity;

    public  ConversationActivity conversationActivity;

    public int position;


    public BaseViewHolder(@NonNull View itemView, ConversationActivity conversationActivity) {
        super(itemView);
        this.activity = conversationActivity;
        this.conversationActivity = conversationActivity;
    }

    /**
     * Fills the row for the given message; each subclass supplies its own binding.
     */
    public abstract void onBind(int position, T message);

    /**
     * Rebuilds the receipt row in headRoot, or returns early when read receipts are off or the
     * conversation has no markers. Any exception in the method is printed and swallowed, which
     * keeps the views added before it.
     */
    public void addMarkers(LayoutInflater inflater, Message message, Conversation conversation, FrameLayout headRoot) {
        try {

            if (StarsApplication.isReadReceiptEnabled()) {
            }
            else {
                Logger.d("SentViewHolder", "read receipt is disabled");
                return;
            }

            // Clearing first matters because a recycled holder's frame still holds the avatars of
            // the message it showed before.
            headRoot.removeAllViews();
            int count = 0;
            List<ReadMarker> readMarkerList = conversation.getReadMarkerList();
            if(readMarkerList.size()==0)
            {
                Logger.d("SentViewHolder", "read receipt size 0 " + conversation.getConversationDisplayName());
                return;
            }
            Logger.d("SentViewHolder", "read receipt checking");
            // Example: markers from five other users all match this message. Avatars go to slots
            // 0, 1 and 2, count reaches 3, getTotalCount returns 5, and a "+2" label is added.
            for (ReadMarker marker : readMarkerList) {
                // The user's own marker is recognised by comparing against the account's bare JID
                // as a string, and it is never shown.
                if (marker.getSenderJid().equals(conversation.getAccount().getJid().toBareJid().toString())) {
                    continue;
                }

                // A marker with an id counts only if that id equals this message's server id or
                // remote id.
                if (!TextUtils.isEmpty(marker.getMessageId())) {
                    if (!marker.getMessageId().equals(message.getServerMsgId()) && !marker.getMessageId().equals(message.getRemoteMsgId())) {
                        continue;
                    }
                } else if (!marker.getMessageId().equals(message.getRemoteMsgId())) {
                    continue;
                }

                // count is the slot index, so each avatar sits 15 dp further right than the one
                // before it.
                ImageView markerImage = (ImageView) getViewForAvatar(headRoot,inflater, R.layout.read_receipt_avatar, count);
                Logger.d("showMarkerForMsg", conversation.getReadMarkerList().size() + "");
                try {
                    // The lookup goes through the first account's roster. A sender who is not a
                    // contact gets a name-based avatar only in group chats; otherwise the inflated
                    // layout's own image stays.
                    Contact contact = conversationActivity.xmppConnectionService.getAccounts().get(0).getRoster().getContact((Jid.fromString(marker.getSenderJid())));


                    if (contact != null) {
                        markerImage.setImageBitmap(conversationActivity.avatarService().get(contact, conversationActivity.getPixel(48), true));
                    } else {
                        if (conversation.getMode() == Conversation.MODE_MULTI) {
                            markerImage.setImageBitmap(conversationActivity.avatarService().get(UIHelper.getMessageDisplayName(message), conversationActivity.getPixel(48)));
                        }
                    }
                } catch (InvalidJidException e) {
                    e.printStackTrace();
                }

                count++;


                // The tag gives the click listener the message that is bound now, not one captured
                // by an earlier bind.
                headRoot.setTag(message);

                headRoot.addView(markerImage);

                // No more than three avatars are shown for a message.
                if (count >= 3) {


                    int totalCount = getTotalCount(readMarkerList, conversation, message);

                    if (totalCount > count) {
                        // The label takes slot index 3, so it sits right after the third avatar.
                        TextView plus = (TextView) getViewForAvatar(headRoot,inflater, R.layout.read_receipt_avatar_txt, count);
                        plus.setText("+" + String.format("%d", totalCount - count));
                        headRoot.addView(plus);
                    }
                    break;
                }
            }

            // A new listener replaces the old one on every call. It passes the conversation uuid
            // and both message ids so the sheet can find the matching readers.
            headRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Message taggedMessage = (Message) view.getTag();
                    String uuid = taggedMessage.getConversationUuid();
                    String remoteId = taggedMessage.getRemoteMsgId();
                    String serverId = taggedMessage.getServerMsgId();

                    ReadReceiptBottomSheet bottomSheet = new ReadReceiptBottomSheet();
                    Bundle bundle = new Bundle();
                    bundle.putString("conversationUuid", uuid);
                    bundle.putString("remoteId", remoteId);
                    bundle.putString("serverId", serverId);
                    bottomSheet.setArguments(bundle);
                    bottomSheet.show(activity.getSupportFragmentManager(), "");

                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Counts markers from other users whose id equals this message's server or remote id. This is
     * the same match test that addMarkers applies to markers that carry an id.
     */
    private int getTotalCount(List<ReadMarker> list, Conversation conversation, Message message) {
        int totalCount = 0;
        for (ReadMarker marker : list) {


            if (marker.getSenderJid().equals(conversation.getAccount().getJid().toBareJid().toString())) {
                continue;
            }

            if (marker.getMessageId().equals(message.getServerMsgId()) || marker.getMessageId().equals(message.getRemoteMsgId())) {
                totalCount++;
            } else {
                continue;
            }
        }
        return totalCount;
    }

    /**
     * Inflates the view without attaching it, then forces a 20 by 20 dp size and a left margin of
     * count times 15 dp. For count 2 the margin is 30 dp. The caller adds the view itself.
     */
    private View getViewForAvatar(ViewGroup parentView, LayoutInflater inflater, @LayoutRes int resource, int count) {
        View avatar = inflater.inflate(resource, parentView, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.height = (int) PixelUtil.pxFromDp(activity, 20);
        params.width = (int) PixelUtil.pxFromDp(activity, 20);
        params.setMargins((int) PixelUtil.pxFromDp(activity, (count * 15)), 0, 0, 0);
        avatar.setLayoutParams(params);
        return avatar;
    }


}
