/*
 * Fills an accounts list with one row per account, showing its bare JID, avatar and status text.
 * Each row's status colour comes from the account's current state, using colours supplied by the
 * owning XmppActivity.
 */
package com.evtavia.stars.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.ui.XmppActivity;

import java.util.List;

/**
 * Adapter for creating an accounts list
 */

public class AccountAdapter extends ArrayAdapter<Account> {

    private XmppActivity activity;

    /**
     * Creates the adapter
     * @param activity the activity providing avatars and colors
     * @param objects the accounts to show
     */
    public AccountAdapter(XmppActivity activity, List<Account> objects) {
        // Resource id 0 is passed because getView inflates account_row itself instead of using the
        // default view.
        super(activity, 0, objects);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Account account = getItem(position);
        // Inflates only when there is no recycled row; a reused row has all three fields
        // overwritten below.
        if (convertView == null) {
            convertView = ((LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.account_row, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.account_jid)).setText(account.getJid().toBareJid().toString());
        TextView status = convertView.findViewById(R.id.account_status);

        ImageView imageView = convertView.findViewById(R.id.account_image);
        imageView.setImageBitmap(activity.avatarService().get(account, activity.getPixel(48)));

        status.setText(getContext().getString(account.getStatus().getReadableId()));
        // ONLINE uses the online colour, DISABLED and CONNECTING share the secondary text colour,
        // and every other state is shown in the warning colour.
        switch (account.getStatus()) {
            case ONLINE:
                status.setTextColor(activity.getOnlineColor());
                break;
            case DISABLED:
            case CONNECTING:
                status.setTextColor(activity.getSecondaryTextColor());
                break;
            default:
                status.setTextColor(activity.getWarningTextColor());

        }
        return convertView;
    }
}
