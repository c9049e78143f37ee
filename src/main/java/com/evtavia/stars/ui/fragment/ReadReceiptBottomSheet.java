/*
 * Shows a bottom sheet listing who has read a given message in a conversation. setupDialog looks
 * up the conversation by the uuid in the arguments. It keeps the read markers whose message id
 * equals the message's server id or remote id and whose sender is not the account's own bare JID,
 * and hands them to ReadReceiptAdapter. Each row resolves the sender to a roster contact and shows
 * the name, the avatar and how long ago the marker's timestamp was. The host must be an
 * XmppActivity, as onAttach casts the context to it.
 */
package com.evtavia.stars.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.evtavia.stars.R;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.ReadMarker;
import com.evtavia.stars.ui.XmppActivity;
import com.evtavia.stars.utils.UIHelper;
import com.evtavia.stars.xmpp.jid.InvalidJidException;
import com.evtavia.stars.xmpp.jid.Jid;

import java.util.ArrayList;
import java.util.List;

public class ReadReceiptBottomSheet extends BottomSheetDialogFragment {
    Context context;
    XmppActivity activity;
    public ReadReceiptBottomSheet() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context=context;
        // Used later for the connection service, the avatar service and the pixel size of avatars.
        activity=(XmppActivity)context;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        // The content is built in setupDialog instead of onCreateView, so the layout is set
        // directly on the dialog.
        View  view = View.inflate(getContext(),R.layout.read_receipt_bottomsheet, null);
        dialog.setContentView(view);
        Bundle arguments = getArguments();
        String conversation_uuid=arguments.getString("conversationUuid");
        String messageRid=arguments.getString("remoteId");
        String messageSId=arguments.getString("serverId");
        // The uuid must name a known conversation, since the result is used without a null check.
        Conversation conversation = activity.xmppConnectionService.findConversationByUuid(conversation_uuid);
        List<ReadMarker> readMarkerList = conversation.getReadMarkerList();
        List<ReadMarker> filterList=new ArrayList<>();
        for (ReadMarker marker:readMarkerList){
            // A marker matches on either id, so a receipt keyed by the server id or by the remote
            // id counts; comparing against the account's bare JID string keeps the account's own
            // markers out of the list.
            if ((marker.getMessageId().equals(messageSId) || marker.getMessageId().equals(messageRid))
                    && ! marker.getSenderJid().equals(conversation.getAccount().getJid().toBareJid().toString()) ){
                filterList.add(marker);
            }
        }

        ListView listView=view.findViewById(R.id.listView);
        ReadReceiptAdapter adapter=new ReadReceiptAdapter(context,filterList);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Backed by its own list instead of ArrayAdapter's storage, which stays empty, so getCount is
     * overridden to report filterList's size.
     */
    class ReadReceiptAdapter extends ArrayAdapter {
        List<ReadMarker> filterList;
        public ReadReceiptAdapter(Context context, List<ReadMarker> filterList) {
            super(context, 0);
            this.filterList=filterList;
        }

        @Override
        public int getCount() {
            return filterList.size();
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {

            LayoutInflater mInflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row is reused, and a new row is inflated only when none is passed in.
            if (view==null){
                view = mInflater.inflate(R.layout.cell_read_receipt_layout,parent , false);
            }
            TextView textView=view.findViewById(R.id.textView);
            TextView textView2=view.findViewById(R.id.textView2);
            ImageView circleImageView=view.findViewById(R.id.circleImageView);
            ReadMarker marker = filterList.get(i);
            try {
                // The sender is looked up in the roster of the first account held by the
                // connection service, and its avatar is requested at activity.getPixel(48).
                Contact contact = activity.xmppConnectionService.getAccounts().get(0).getRoster().getContact(Jid.fromString(marker.getSenderJid()));
                textView.setText(contact.getDisplayName());
                com.evtavia.stars.services.AvatarService avatarService = activity.avatarService();
                circleImageView.setImageBitmap(avatarService.get(contact,activity.getPixel(48)));
                textView2.setText(UIHelper.readableTimeDifferenceFull(activity, marker.getTimestamp()));
            } catch (InvalidJidException e) {
                e.printStackTrace();
            }
            return view;
        }
    }
}
