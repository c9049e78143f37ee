/*
 * Shows each message of a conversation as one of nine row layouts and fills it in. getItemViewType
 * picks a type from the message's merge flag, its type code and whether its status is at or below
 * STATUS_RECEIVED. getView then inflates the matching layout and view holder for a new row, keeps
 * the holder in the view's tag and reuses it on recycled rows before calling onBind. The jid from
 * setJid reaches the video invite holders only when they are created, so it has to be set before
 * those rows are first built.
 */
package com.evtavia.stars.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.evtavia.stars.R;
import com.evtavia.stars.entities.Downloadable;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.ui.ConversationActivity;
import com.evtavia.stars.ui.adapter.viewholder.BaseViewHolder;
import com.evtavia.stars.ui.adapter.viewholder.EmptyViewHolder;
import com.evtavia.stars.ui.adapter.viewholder.NotificationViewHolder;
import com.evtavia.stars.ui.adapter.viewholder.NullViewHolder;
import com.evtavia.stars.ui.adapter.viewholder.SentViewHolder;
import com.evtavia.stars.ui.adapter.viewholder.StatusViewHolder;
import com.evtavia.stars.ui.adapter.viewholder.StickerViewHolder;
import com.evtavia.stars.ui.adapter.viewholder.VideoInviteSenderHolder;
import com.evtavia.stars.ui.adapter.viewholder.VideoInviteViewHolder;
import com.brivania.common.Logger;

import java.util.List;

public class MessageAdapter extends ArrayAdapter<Message> {

	private ConversationActivity conversationActivity;


	/**
	 * Handed to the video invite holders only when they are constructed; a later setJid does not
	 * reach holders that already exist.
	 */
	private String jid;

	public MessageAdapter(ConversationActivity conversationActivity, List<Message> objects) {
		super(conversationActivity, 0, objects);
		this.conversationActivity = conversationActivity;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	@Override
	public int getItemViewType(int position) {
		Message item = getItem(position);
		// A message merged into the previous one always gets type 3, the null layout, whatever its
		// own type code.
		if (!item.wasMergedIntoPrevious()) {
			if (getItem(position).getType() == StarsConnect.TYPE_EVENT || getItem(position).getType() == 14) {
				return 4;
			} else if (getItem(position).getType() == 3) {
				return 2;
			} else if (getItem(position).getStatus() <= Message.STATUS_RECEIVED && (getItem(position).getType() == 12 || getItem(position).getType() == 15)) {
				return 5;
			} else if (getItem(position).getType() == 12 || getItem(position).getType() == 15) {
				return 6;
			} else if (getItem(position).getStatus() <= Message.STATUS_RECEIVED
					&& getItem(position).getType() == 16) {
				return 8;
			} else if (getItem(position).getType() == 16) {
				return 7;
			} else if (getItem(position).getStatus() <= Message.STATUS_RECEIVED
					&& getItem(position).getType() == 17) {
				return 8;
			} else if (getItem(position).getType() == 17) {
				return 7;
			} else if (getItem(position).getStatus() <= Message.STATUS_RECEIVED) {
				return 1;
			} else {
				// type 11 falls back to the null layout
				return getItem(position).getType() == 11 ? 3 : 0;
			}
		}
		return 3;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// ListView passes back only a recycled view created for the same view type, so the holder
		// found in its tag matches this layout.
		int type = getItemViewType(position);
		BaseViewHolder viewHolder;
		if (view == null) {
			switch (type) {
				case 0:
					view = conversationActivity.getLayoutInflater().inflate(R.layout.message_sent, parent, false);
					// The shared long-click listener lets a long press on a sent or received row
					// open that row's context menu.
					viewHolder = new SentViewHolder(view, this.conversationActivity, openContextMenu, type, this);
					break;
				case 1:
					Logger.e("MESSAGELOGS","detected type=NULL but with wrong cached view");
					view = conversationActivity.getLayoutInflater().inflate(R.layout.message_received, parent, false);
					viewHolder = new SentViewHolder(view, this.conversationActivity, openContextMenu, type, this);
					break;
				case 2:
					view = conversationActivity.getLayoutInflater().inflate(R.layout.message_status, parent, false);
					viewHolder = new StatusViewHolder(view, this.conversationActivity);
					break;
				case 3:
					view = conversationActivity.getLayoutInflater().inflate(R.layout.message_null, parent, false);
					// The item count is passed once, when the holder is created, and is not
					// refreshed when the list grows later.
					viewHolder = new NullViewHolder(view, getCount(), this.conversationActivity);
					break;
				case 4:
					view = conversationActivity.getLayoutInflater().inflate(R.layout.message_notification, parent, false);
					viewHolder = new NotificationViewHolder(view, this.conversationActivity);
					break;
				case 5:
					Logger.e("conversations", "detected type=NULL but with wrong cached view");
					view = conversationActivity.getLayoutInflater().inflate(R.layout.message_received_video, parent, false);
					viewHolder = new VideoInviteViewHolder(view, this.conversationActivity, jid);
					break;
				case 6:
					Logger.e("conversations", "detected type=NULL but with wrong cached view");
					view = conversationActivity.getLayoutInflater().inflate(R.layout.message_send_video, parent, false);
					viewHolder = new VideoInviteSenderHolder(view, this.conversationActivity, jid);
					break;
				case 7:
					view = conversationActivity.getLayoutInflater().inflate(R.layout.message_sticker_sent, parent, false);
					viewHolder = new StickerViewHolder(view, this.conversationActivity, true);
					break;
				case 8:
					view = conversationActivity.getLayoutInflater().inflate(R.layout.message_sticker_received, parent, false);
					viewHolder = new StickerViewHolder(view, this.conversationActivity, false);
					break;
				default:
					view = conversationActivity.getLayoutInflater().inflate(R.layout.cell_empty_view, parent, false);
					viewHolder = new EmptyViewHolder(view, this.conversationActivity);
					break;
			}
			// Keeping the holder in the tag lets recycled rows skip inflation and view lookups.
			view.setTag(viewHolder);
		} else {
			viewHolder = (BaseViewHolder) view.getTag();
			if (viewHolder != null) {
				viewHolder.position = position;
			} else {
				// A recycled view without a holder in its tag is returned unchanged and is not
				// bound to the new item.
				return view;
			}
		}
		viewHolder.onBind(position, getItem(position));
		return view;
	}



	/**
	 * Returning true consumes the long press, so no ordinary click is delivered after the context
	 * menu opens.
	 */
	private View.OnLongClickListener openContextMenu = view -> {
		view.showContextMenu();
		return true;
	};

	public void setListView(ListView listView) {
	}


	/**
	 * Messages without a Downloadable are ignored. When start() returns false, a short toast tells
	 * the user that there is no connection and to try again.
	 */
	public void startDownloadable(Message message) {
		Downloadable downloadable = message.getDownloadable();
		if (downloadable == null) {
			return;
		}
		if (!downloadable.start()) {
			Toast.makeText(this.conversationActivity, R.string.not_connected_try_again, Toast.LENGTH_SHORT).show();
		}
	}




	@Override
	public int getViewTypeCount() {
		// Must be one more than the highest type getItemViewType returns (0 to 8), because
		// ListView requires every view type to be below this count.
		return 9;
	}

}
