/*
 * Row holder whose binding does nothing, so the inflated item view shows exactly as laid out,
 * whatever message is passed in.
 */
package com.evtavia.stars.ui.adapter.viewholder;

import android.view.View;

import androidx.annotation.NonNull;

import com.evtavia.stars.entities.Message;
import com.evtavia.stars.ui.ConversationActivity;

public class EmptyViewHolder extends BaseViewHolder<Message> {
    public EmptyViewHolder(@NonNull View itemView, ConversationActivity conversationActivity) {
        super(itemView, conversationActivity);

    }

    @Override
    public void onBind(int position, Message message) {

    }
}
