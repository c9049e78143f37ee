/*
 * Shows contacts and conferences in a RecyclerView from a list of ContactConversationModel
 * entries. Each row can show a header, whose text depends on whether the entry holds a
 * Conversation or something else. It also shows a name and an avatar cropped to a circle by Glide.
 * A tap hands the tapped model to the ClickListener. addAll replaces the list in place but sends
 * no change notification, so the RecyclerView shows new entries only after a notify call.
 */
package com.evtavia.stars.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evtavia.stars.R;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.ContactConversationModel;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.ListItem;
import com.evtavia.stars.ui.XmppActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class StartConversationAdapter extends RecyclerView.Adapter<StartConversationAdapter.MyViewHolder> {

    protected XmppActivity activity;

    /**
     * The backing list for every position lookup, both at bind time and at click time.
     */
    List<ContactConversationModel> items = new ArrayList<>();
    ClickListener listener;

    public StartConversationAdapter(XmppActivity activity, ClickListener listener) {
        this.activity = activity;
        this.listener = listener;

    }

    public void addAll(List<ContactConversationModel> items) {

        this.items.clear();
        this.items.addAll(items);

    }

    /**
     * First asks for a 24 px avatar with the flag set to true. If that returns null, it falls back
     * to a plain 48 px request. Whichever bitmap results is then loaded through Glide with a
     * circle crop, which replaces the image set directly just before.
     */
    public void loadAvatarGroup(Conversation conversation, ImageView view) {
        Bitmap bm = activity.avatarService().get(conversation, activity.getPixel(24), true);
        if (bm != null) {
            view.setImageBitmap(bm);
            view.setBackgroundColor(0x00000000);
        } else {
            view.setImageDrawable(null);
            bm = activity.avatarService().get(conversation, activity.getPixel(48));
        }
        Glide.with(activity).load(bm).circleCrop().into(view);
    }

    /**
     * Same flow as loadAvatarGroup, but both requests use 48 px.
     */
    public void loadAvatar(ListItem item, ImageView view) {
        Bitmap bm = activity.avatarService().get(item, activity.getPixel(48), true);


        if (bm != null) {
            view.setImageBitmap(bm);
            view.setBackgroundColor(0x00000000);
        } else {
            view.setImageDrawable(null);
            bm = activity.avatarService().get(item, activity.getPixel(48));
        }

        Glide.with(activity).load(bm).circleCrop().into(view);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.contact, parent, false);
        return new StartConversationAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        ContactConversationModel item = items.get(position);


        // A header row still shows its own name and avatar under the header text.
        if (item.isHeader()) {
            holder.tvHeader.setText(item.getObject() instanceof Conversation ? activity.getString(R.string.conferences) : activity.getString(R.string.contacts));
            holder.tvHeader.setVisibility(View.VISIBLE);
        } else {
            holder.tvHeader.setVisibility(View.GONE);
        }
        // Entries holding any other type of object set neither the name nor the picture.
        if (item.getObject() instanceof Contact) {
            holder.tvName.setText(((Contact) item.getObject()).getDisplayName());
            loadAvatar((Contact) item.getObject(), holder.picture);
        } else if (item.getObject() instanceof Conversation) {
            holder.tvName.setText(((Conversation) item.getObject()).getName());
            loadAvatarGroup((Conversation) item.getObject(), holder.picture);
        }
        // The position is stored in the tag and read back on click, so the listener looks up
        // whatever entry is at that index in the list at the time of the tap.
        holder.layout.setTag(position);

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                listener.onItemClicked(items.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Receives the model itself rather than its position.
     */
    public interface ClickListener {
        void onItemClicked(ContactConversationModel item);
    }

    /**
     * Caches the row's views, looked up once per inflated layout.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {


        RelativeLayout layout;
        TextView tvHeader;
        TextView tvName;
        CircleImageView picture;

        public MyViewHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.layout);
            tvHeader = view.findViewById(R.id.tv_header);
            tvName = view.findViewById(R.id.contact_display_name);
            picture = view.findViewById(R.id.contact_photo);
        }
    }
}
