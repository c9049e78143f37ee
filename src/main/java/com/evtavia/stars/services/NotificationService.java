package com.evtavia.stars.services;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.evtavia.stars.entities.Conversation;

/**
 * Tracks which conversation the user is looking at, so that notifications can leave it out.
 */
public class NotificationService {

    private final Context mContext;
    private Conversation mOpenConversation;
    private boolean mIsInForeground;

    public NotificationService(Context context) {
        this.mContext = context;
    }

    /**
     * Opening a conversation also removes its notification.
     */
    public void setOpenConversation(Conversation conversation) {
        this.mOpenConversation = conversation;
        if (conversation != null) {
            TempNotificationService.clear(mContext, conversation.getUuid());
        }
    }

    public void setIsInForeground(boolean foreground) {
        this.mIsInForeground = foreground;
    }

    /**
     * True while the conversation is on screen: the chat in the foreground, or its details screen
     * (onDetail) opened from it.
     */
    public boolean isShown(Conversation conversation, boolean onDetail) {
        return mOpenConversation != null && (mIsInForeground || onDetail)
                && mOpenConversation.getUuid().equals(conversation.getUuid());
    }

    /**
     * Removes the add-request notification once the requests are on screen.
     */
    public void clear_add_request() {
        NotificationManagerCompat.from(mContext).cancel(TempNotificationService.ADD_REQUEST_ID);
    }
}
