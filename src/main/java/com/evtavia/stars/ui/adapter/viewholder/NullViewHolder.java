/*
 * Row holder that ignores the view type it is given and binds nothing, leaving the item view as
 * inflated.
 */
package com.evtavia.stars.ui.adapter.viewholder;

import android.view.View;

import androidx.annotation.NonNull;

import com.evtavia.stars.entities.Message;
import com.evtavia.stars.ui.ConversationActivity;

public class NullViewHolder extends BaseViewHolder<Message> {

    public NullViewHolder(@NonNull View itemView,int viewType, ConversationActivity conversationActivity) {
        super(itemView, conversationActivity);

    }

    @Override
    public void onBind(int position, Message message) {


    }
}
