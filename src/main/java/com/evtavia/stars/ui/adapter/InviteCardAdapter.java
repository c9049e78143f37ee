/*
 * Shows a single card for an incoming app or group invite, built from a JSON object. The object's
 * type picks which field names the person or group. Binding loads the card image from the invite's
 * image URL with Glide, or otherwise from an avatar generated for that name, sets an HTML message
 * around the name and vibrates the device.
 */
package com.evtavia.stars.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evtavia.stars.R;
import com.evtavia.stars.services.AvatarService;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.utils.Util;

import org.json.JSONObject;

public class InviteCardAdapter extends RecyclerView.Adapter {

    JSONObject object;
    Context context;
    StarsConnect xmppConnectionService;


    public InviteCardAdapter(Context context, JSONObject jsonObject, StarsConnect xmppConnectionService) {
        this.object = jsonObject;
        this.context = context;
        this.xmppConnectionService = xmppConnectionService;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return new InviteViewHolder(inflater.inflate(R.layout.invite_card_layout, null));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        try {
            // optString gives an empty string for a missing type, so unknown types fall through
            // with an empty name and URL.
            String type = object.optString("type");
            String imgurl = "";
            String name = "";
            if (type.equals("get_app_invite")) {
                imgurl = object.optString("$og_image_url");
                // getString throws when the field is absent. The catch below then skips the image,
                // the message and the vibration.
                name = object.getString("sender_name");

            } else if (type.equals("get_group_invite")) {
                imgurl = object.optString("$og_image_url");
                name = object.getString("group_name");
            }
            // A bitmap is generated for the name at size 64 on every bind, but it is only shown
            // when no image URL is present.
            AvatarService avatarService = new AvatarService(context, null, xmppConnectionService);
            Bitmap bm = avatarService.get(name, 64);
            // A non-empty URL is loaded with the empty drawable as placeholder and as error image.
            if (imgurl != null && !imgurl.equals("")) {
                Glide.with(context)
                        .load(imgurl)
                        .placeholder(R.drawable.empty)
                        .error(R.drawable.empty)
                        .into(((InviteViewHolder) holder).img_avatar);

            } else {
                Glide.with(context)
                        .load(bm)
                        .into(((InviteViewHolder) holder).img_avatar);

            }
            // The name sits between the two string resources in bold orange, and fromHtml turns
            // the font and bold tags into spans.
            String html = context.getString(R.string.invite_before) + " <b><font color=#f89c1f > " + name + "</font></b>" + context.getString(R.string.invite_after);
            ((InviteViewHolder) holder).txt_msg.setText(Util.fromHtml(html));
            // Runs on each bind, so rebinding the card vibrates the device again.
            Util.vibrate(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Always exactly one card, whatever the JSON holds.
        return 1;
    }


    private class InviteViewHolder extends RecyclerView.ViewHolder {
        TextView txt_msg;
        ImageView img_avatar;

        public InviteViewHolder(View itemView) {
            super(itemView);

            txt_msg = itemView.findViewById(R.id.txt_msg);
            img_avatar = itemView.findViewById(R.id.img_avatar);


        }
    }


}
