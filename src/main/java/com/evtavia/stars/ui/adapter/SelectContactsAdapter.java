/*
 * Lists contacts for selection. Each row shows the contact's name, its avatar, its subscription
 * state unless that state is "Both", and a check mark when the contact's jid is in the shared
 * selection set. A click passes the row position to an optional ItemClickListener. Avatars come
 * from the avatar service right away when available. Otherwise the row shows a color taken from
 * the name while a BitmapWorkerTask loads the avatar in the background. An AsyncDrawable placed in
 * the ImageView links the view to its task, so a recycled row can find and cancel a load meant for
 * another contact.
 */
package com.evtavia.stars.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtavia.stars.R;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.ListItem;
import com.evtavia.stars.ui.XmppActivity;
import com.evtavia.stars.utils.ItemClickListener;
import com.evtavia.stars.utils.UIHelper;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class SelectContactsAdapter extends ArrayAdapter<Contact> {

	/**
	 * Jid strings of the selected contacts. The set is held by reference and only read here, so
	 * changes the caller makes show when the rows are next drawn.
	 */
	HashSet<String> selected_user;
	/**
	 * Stays null until setClickListener is called; while it is null, getView attaches no click
	 * listener.
	 */
	ItemClickListener listener;
	private XmppActivity activity;

	public SelectContactsAdapter(XmppActivity activity, List<Contact> users, HashSet<String> selected_user) {
		super(activity, 0, users);
		this.activity = activity;
		this.selected_user = selected_user;
	}

	public void setClickListener(ItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Contact user = getItem(position);

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.select_contacts_row, parent, false);
		}

		TextView contactName = view.findViewById(R.id.contact_name);
		contactName.setText(user.getDisplayName());


		ImageView contactImage = view.findViewById(R.id.contact_image);
		loadAvatar(user, contactImage);

		view.setTag(user.getJid().toString());

		TextView contactSubscriptionState = view.findViewById(R.id.contact_sub_state);
		String subState = user.getSubscriptionString();
		// Any subscription string other than "Both" is shown; for "Both" the label is hidden
		// entirely.
		if (!subState.equals("Both")) {
			contactSubscriptionState.setText(subState);
			contactSubscriptionState.setVisibility(View.VISIBLE);
		} else {
			contactSubscriptionState.setVisibility(View.GONE);
		}

		ImageView selected = view.findViewById(R.id.selected);
		if (selected_user.contains(user.getJid().toString()))
			selected.setVisibility(View.VISIBLE);
		else
			selected.setVisibility(View.GONE);

		if (listener != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the position captured in this getView call, so the listener receives
					// the index the row was last bound to.
					listener.onClicked(position);
				}
			});
		}

		return view;
	}

	/**
	 * Does nothing when the view is already loading this same item. Otherwise it asks the avatar
	 * service for a 48 px bitmap with the flag set to true and shows the result at once. If that
	 * returns null, the view gets a name-based background color and an AsyncDrawable holding a new
	 * task, set before execute so later calls can find it. A rejected execution is ignored and
	 * leaves the color placeholder in place.
	 */
	public void loadAvatar(ListItem item, ImageView view) {
		if (cancelPotentialWork(item, view)) {
			final Bitmap bm = activity.avatarService().get(item, activity.getPixel(48), true);
			if (bm != null) {
				view.setImageBitmap(bm);
				view.setBackgroundColor(0x00000000);
			} else {
				view.setBackgroundColor(UIHelper.getColorForName(item.getDisplayName()));
				view.setImageDrawable(null);
				final BitmapWorkerTask task = new BitmapWorkerTask(view);
				task.item = item;
				final AsyncDrawable asyncDrawable = new AsyncDrawable(activity.getResources(), null, task);
				view.setImageDrawable(asyncDrawable);
				try {
					task.execute(item);
				} catch (final RejectedExecutionException ignored) {
				}
			}
		}
	}

	/**
	 * Returns true when a new load should start: either the view has no pending task, or its task
	 * belongs to another item object (items are compared by identity), in which case that task is
	 * cancelled. For example, when a row is recycled from contact A to contact B, A's task is
	 * cancelled and the method returns true. It returns false only when the same item is already
	 * loading.
	 */
	public static boolean cancelPotentialWork(ListItem item, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			final ListItem oldItem = bitmapWorkerTask.item;
			if (oldItem == null || item != oldItem) {
				bitmapWorkerTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * The task can be found only while the AsyncDrawable is the view's drawable; once a bitmap
	 * replaces it, no task is found and the next load goes ahead.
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

	/**
	 * Loads a 56 px avatar off the main thread. The weak reference keeps the task from holding the
	 * ImageView in memory, and the item field is what cancelPotentialWork compares against.
	 */
	class BitmapWorkerTask extends AsyncTask<ListItem, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private ListItem item = null;

		public BitmapWorkerTask(ImageView imageView) {
			imageViewReference = new WeakReference<>(imageView);
		}

		@Override
		protected Bitmap doInBackground(ListItem... params) {
			return activity.avatarService().get(params[0], activity.getPixel(56));
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A null result leaves the colored placeholder. A cancelled AsyncTask gets onCancelled
			// instead of this callback, so a superseded load does not write into a recycled row.
			if (bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
					imageView.setBackgroundColor(0x00000000);
				}
			}
		}
	}

	/**
	 * A drawable with no bitmap whose only job is to carry a weak link from the ImageView to the
	 * task loading its avatar.
	 */
	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}


}
