/*
 * Fills each row of a conversation list with the conversation's name, unread count, a one-line
 * summary of its latest message, the time since it was sent and an avatar, and passes row taps to
 * the hosting ConversationActivity. Avatars come from the activity's avatar service. When no
 * bitmap is ready, a background BitmapWorkerTask loads one, and the AsyncDrawable placed in the
 * ImageView points back to that task so cancelPotentialWork can find it when the row is bound
 * again. HTML summaries may hold images named by resource id, which LoadImage decodes in the
 * background and swaps into a LevelListDrawable.
 */
package com.evtavia.stars.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evtavia.stars.R;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.ui.ConversationActivity;
import com.evtavia.stars.ui.XmppActivity;
import com.evtavia.stars.utils.UIHelper;
import com.brivania.common.Logger;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xml.sax.XMLReader;

public class ConversationAdapter extends ArrayAdapter<Conversation> {
	List<Conversation> conversations;
	private final XmppActivity activity;
	/**
	 * Ratio of scaled pixels to pixels, read once in the constructor and used to turn font sizes
	 * into pixel sizes for AbsoluteSizeSpan.
	 */
	float scaledDensity;

	public ConversationAdapter(XmppActivity activity, List<Conversation> conversations) {
		super(activity, 0, conversations);
		this.conversations = conversations;
		this.activity = activity;
		scaledDensity = activity.getApplicationContext().getResources().getDisplayMetrics().scaledDensity;
	}

	/**
	 * Returns false only when the task already attached to this ImageView is for the very same
	 * Conversation object (identity, not equals), so loadAvatar leaves that load running. Any
	 * other attached task is cancelled, and true means a new load may start.
	 */
	public static boolean cancelPotentialWork(Conversation conversation, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final Conversation oldConversation = bitmapWorkerTask.conversation;
			if (oldConversation == null || conversation != oldConversation) {
				bitmapWorkerTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * The task is reachable only through the AsyncDrawable that loadAvatar put in the view, so any
	 * other drawable, or a task already collected from the weak reference, yields null.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// Rows are recycled, so every field set below must be set on each bind or it keeps the
		// values of the conversation that used this view before.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.conversation_list_row, parent,
					false);
		}
		final Conversation conversation = getItem(position);
		// The selected conversation is highlighted only when the overview pane cannot be hidden.
		// Otherwise the background is reset to 0 so a recycled row loses any old highlight.
		if (activity instanceof ConversationActivity) {
			ConversationActivity conversationActivity = (ConversationActivity) this.activity;
			if (!conversationActivity.isConversationsOverviewHideable()) {
				if (conversation == conversationActivity.getSelectedConversation()) {
					view.setBackgroundColor(conversationActivity.getSecondaryBackgroundColor());
				} else {
					view.setBackgroundColor(0);
				}

			} else {
				view.setBackgroundColor(0);
			}
		}
		TextView convName = (TextView) view
				.findViewById(R.id.conversation_name);
		// Names may hold Java escape sequences, which unescapeJava turns into the real characters.
		// If unescaping throws, the raw name is shown instead. Group chats not identified by
		// subject show the bare JID.
		if (conversation.getMode() == Conversation.MODE_SINGLE || this.activity.useSubjectToIdentifyConference()) {

			try {
				convName.setText(StringEscapeUtils.unescapeJava(conversation.getName()));
			}catch (Exception e){
				e.printStackTrace();
				convName.setText(conversation.getName());
			}

		} else {

			Logger.d("ConversationsAdapter","Name B "+conversation.getJid().toBareJid().toString());
			convName.setText(conversation.getJid().toBareJid().toString());
		}

		final TextView time = (TextView) view
				.findViewById(R.id.conversation_lastupdate);
		final TextView mLastMessage = (TextView) view
				.findViewById(R.id.conversation_lastmsg);
		final ImageView lastMsgImage = view.findViewById(R.id.conversation_lastimage);
		TextView textViewCount = view.findViewById(R.id.message_count);
		Message message = conversation.getLatestMessageNew();

		// Unread rows get the unread colour and a visible count badge. Read rows hide the badge
		// with GONE so it takes no space.
		if (!conversation.isRead()){
			convName.setTextColor(ContextCompat.getColor(activity,R.color.conversation_unread));
			textViewCount.setText(String.valueOf(conversation.unreadCount()));
			textViewCount.setVisibility(View.VISIBLE);
		}else {
			convName.setTextColor(ContextCompat.getColor(activity,R.color.black));
			textViewCount.setVisibility(View.GONE);
		}

		// Picks the summary text for the latest message: media text, a fixed text for some
		// notification types, or the formatted body rendered from HTML.
		if (message.isMediaMessage()) {
			mLastMessage.setText(UIHelper.getMediaMessageText(activity, message));
			mLastMessage.setTextSize(20);
		} else if (message.isNotificationMessage()) {
			if(message.getType()==12)
			{
				// A status at or below STATUS_RECEIVED takes the incoming wording, and any higher
				// status takes the outgoing wording. The same test is repeated for each fixed type
				// below.
				if(message.getStatus()<=Message.STATUS_RECEIVED)
				{
					mLastMessage.setText("Invited you to Video Chat");
					mLastMessage.setTextSize(20);
				}
				else
				{
					mLastMessage.setText("Sent Video Chat invite");
					mLastMessage.setTextSize(20);
				}
			}
			else if(message.getType()==15)
			{
				if(message.getStatus()<=Message.STATUS_RECEIVED)
				{
					mLastMessage.setText("Invited you to Audio call");
					mLastMessage.setTextSize(20);
				}
				else
				{
					mLastMessage.setText("Sent Audio call invite");
					mLastMessage.setTextSize(20);
				}
			}
			else if(message.getType()==16)
			{
				if(message.getStatus()<=Message.STATUS_RECEIVED)
				{
					mLastMessage.setText("Sticker received");
					mLastMessage.setTextSize(20);
				}
				else
				{
					mLastMessage.setText("Sticker sent");
					mLastMessage.setTextSize(20);
				}
			}
			else if(message.getType()==17)
			{
				if(message.getStatus()<=Message.STATUS_RECEIVED)
				{
					mLastMessage.setText("GIF received");
					mLastMessage.setTextSize(20);
				}
				else
				{
					mLastMessage.setText("GIF sent");
					mLastMessage.setTextSize(20);
				}
			}
			else if(message.getType()==11){
				// This type leaves the summary empty and does not set a text size.
				mLastMessage.setText("");
				}
			else {
				mLastMessage.setText(UIHelper.getNotificationMessageText(activity, null, message));
				mLastMessage.setTextSize(20);
			}
		} else {
			// While a message has type 9 or TYPE_UPLOAD, a fixed uploading text stands in for its
			// body.
			if(message.getType()== 9 || message.getType() == StarsConnect.TYPE_UPLOAD){
				mLastMessage.setText("Media Uploading");
				mLastMessage.setTextSize(20);
			}else {
				// Every img source must be an integer resource id, because parseInt throws on
				// anything else. The level drawable is returned at once while LoadImage decodes
				// the bitmap in the background and then shows it as level 1.
				mLastMessage.setText(Html.fromHtml(UIHelper.getFormattedText(activity, message).toString(), new Html.ImageGetter() {
					@Override
					public Drawable getDrawable(String source) {
						// Level 0 holds the resource drawable, sized to its intrinsic width and
						// height, so the text can be laid out before the bitmap is ready.
						LevelListDrawable d = new LevelListDrawable();
						Drawable empty = activity.getApplicationContext().getResources().getDrawable(Integer.parseInt(source));
						d.addLevel(0, 0, empty);
						d.setBounds(0, 0, empty.getIntrinsicWidth(), empty.getIntrinsicHeight());

						new LoadImage().execute(source, d, mLastMessage);

						return d;
					}
				}, new Html.TagHandler() {
					@Override
					public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
						// handleTag runs for both the opening and closing customfont tag, and each
						// span covers the output from 0 to its current length.
						if (tag.equals("customfont")) {
							if (message.message_style != null && message.message_style.SelectedAttributes != null) {
								// Example: a font size of 16 with scaledDensity 2.0 gives 32.0,
								// and intValue truncates it to a 32 px span.
								Float size_font = message.message_style.getFontSize() * scaledDensity;
								if (!message.message_style.isFontNull())
									output.setSpan(message.message_style.getFont(activity.getApplicationContext()), 0, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								output.setSpan(new ForegroundColorSpan(message.message_style.getBackgroundColor()), 0, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								output.setSpan(new AbsoluteSizeSpan(size_font.intValue()), 0, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							} else {
								// Without a message style the size is fixed at 20 sp in pixels,
								// and only received messages get the gray colour.
								Float size_font = 20 * scaledDensity;
								if (message.getStatus() == Message.STATUS_RECEIVED) {
									output.setSpan(new ForegroundColorSpan(activity._getColor(R.color.gray_d7)), 0, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
								output.setSpan(new AbsoluteSizeSpan(size_font.intValue()), 0, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}
						// Shrink the line breaks of the merged body
						Matcher mm = UIHelper.NEW_LINE.matcher(message.getMergedBody());
						// Example: with scaledDensity 3.0 the newline spans are 30 px.
						Float size_font = 10 * scaledDensity;
						try {
							while (mm.find()) {
								output.setSpan(new AbsoluteSizeSpan(size_font.intValue()), mm.start(), mm.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}));
			}
		}

		// Always shows the text summary and hides the separate image, whatever the branch above
		// chose.
		mLastMessage.setVisibility(View.VISIBLE);
		lastMsgImage.setVisibility(View.GONE);

		time.setText(UIHelper.readableTimeDifference(this.activity, message.getTimeSent()));

		ImageView imagePreview = (ImageView) view
				.findViewById(R.id.conversation_image);

		// Avatar taps open group details for multi-user conversations and the contact profile for
		// the others. Outside a ConversationActivity they do nothing.
		imagePreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!(activity instanceof ConversationActivity)) {
					return;
				}

				if (conversation.getMode() == Conversation.MODE_MULTI) {
					((ConversationActivity) activity).openConferenceDetailsActivity(conversation);
				} else {
					((ConversationActivity) activity).openProfileActivity(conversation);
				}
			}
		});
		loadAvatar(conversation, imagePreview);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!(activity instanceof ConversationActivity)) {
					return;
				}
				// The Handler is made on the main thread, so the click reaches
				// onConversationClicked 250 ms later on that thread, using the position captured
				// when the row was bound.
				final Handler handler = new Handler();

				final Runnable r = new Runnable() {
					public void run() {
						((ConversationActivity) activity).onConversationClicked(position);
					}
				};

				handler.postDelayed(r,250);
			}
		});

		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The conversation is looked up again at long-press time from the position
				// captured at bind time.
				Conversation con = getItem(position);

				showOptionAlert(con);

				return false;
			}
		});
		return view;
	}

	/**
	 * Builds a one-item dialog. Choosing item 0 closes the conversation through
	 * afterFileDeleteProcess with false, and any exception thrown there is only logged.
	 */
	private void showOptionAlert(Conversation con) {
		final CharSequence[] MenuList;
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		MenuList = new CharSequence[]{
				"Close Conversation"
		};

		builder.setItems(MenuList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {

				if(item == 0){

					try {
						((ConversationActivity) activity).afterFileDeleteProcess(con,false);
					}catch (Exception e){
						e.printStackTrace();
					}


				}

			}
		});

		builder.show();
	}


	/**
	 * When no bitmap comes back straight away, a colour picked from the name fills the view until
	 * the background task sets the bitmap.
	 */
	public void loadAvatar(Conversation conversation, ImageView imageView) {
		if (cancelPotentialWork(conversation, imageView)) {
			// Asks the avatar service for a 56-dp-sized bitmap with the extra false flag. A null
			// result starts the background path below.
			final Bitmap bm = activity.avatarService().get(conversation, activity.getPixel(56), false);
			if (bm != null) {
				imageView.setImageBitmap(bm);
				imageView.setBackgroundColor(0);
			} else {
				imageView.setBackgroundColor(UIHelper.getColorForName(conversation.getName()));
				imageView.setImageDrawable(null);
				// The task is put into the view, wrapped in an AsyncDrawable, before execute, so a
				// later bind of this view can find and cancel it.
				final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
				final AsyncDrawable asyncDrawable = new AsyncDrawable(
						activity.getResources(), null, task);
				imageView.setImageDrawable(asyncDrawable);
				// If the executor rejects the task, the view keeps the name colour and the
				// AsyncDrawable with no bitmap.
				try {
					task.execute(conversation);
				} catch (final RejectedExecutionException ignored) {
				}
			}
		}
	}

	/**
	 * Arguments are the source id string, the LevelListDrawable to fill and the TextView to
	 * refresh, in that order.
	 */
	class LoadImage extends AsyncTask<Object, Void, Bitmap> {

		private LevelListDrawable mDrawable;
		TextView mLastMessage;

		@Override
		protected Bitmap doInBackground(Object... args) {
			// The drawable and view are stored in fields here so onPostExecute, which gets only
			// the bitmap, can reach them.
			String source = (String) args[0];
			mDrawable = (LevelListDrawable) args[1];
			mLastMessage = (TextView) args[2];
			try {
				return BitmapFactory.decodeResource(activity.getResources(), Integer.parseInt(source));


			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A failed decode returns null, leaving the drawable at level 0 with the placeholder.
			if (bitmap != null) {
				BitmapDrawable d = new BitmapDrawable(activity.getResources(), bitmap);
				mDrawable.addLevel(1, 1, d);
				mDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
				mDrawable.setLevel(1);

				// Re-set the text so the view redraws with the loaded drawable
				CharSequence t = mLastMessage.getText();
				mLastMessage.setText(t);
			}
		}

	}

	/**
	 * Holds the ImageView only weakly, so a pending task does not keep a discarded row view alive.
	 */
	class BitmapWorkerTask extends AsyncTask<Conversation, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private Conversation conversation = null;

		public BitmapWorkerTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Conversation... params) {
			// Runs off the main thread, calling the avatar service without the extra flag used in
			// loadAvatar.
			return activity.avatarService().get(params[0], activity.getPixel(56));
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The result is dropped if the view was collected meanwhile.
			if (bitmap != null && imageViewReference != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
					imageView.setBackgroundColor(0);
				}
			}
		}
	}

	/**
	 * Carries no bitmap of its own. It only links an ImageView to the task loading its avatar,
	 * through a weak reference.
	 */
	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
							 BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}
}
