/*
 * Shows the members of a group conversation as a checklist for choosing up to three video-call
 * participants. onBackendConnected resolves the conversation from the intent's uuid. If mJid is
 * set, it invites that contact and posts an event. It then starts a background roster refresh and
 * draws the list at once. updateView rebuilds every row from the MucOptions users, skipping owners
 * and outcasts. Each row's checkbox toggles the selected flag on its MucOptions.User, and
 * canSelect caps the count. Service callbacks for roster, conversation, affiliation, role and
 * option changes either redraw the list, rejoin the room or show a toast.
 */
package com.evtavia.stars.ui;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;


import com.evtavia.stars.R;
import com.evtavia.stars.crypto.PgpEngine;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.MucOptions;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.xmpp.jid.Jid;
import com.brivania.common.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.openintents.openpgp.util.OpenPgpUtils;

public class SelectGroupContactForVideoActivity extends XmppActivity
        implements

        StarsConnect.OnConversationUpdate,
        StarsConnect.OnMucRosterUpdate,
        StarsConnect.OnAffiliationChanged,
        StarsConnect.OnRoleChanged,
        StarsConnect.OnConferenceOptionsPushed {

    /**
     * Group conversation whose roster is shown. It is set only in onBackendConnected, and
     * updateView needs it non-null.
     */
    private Conversation mConversation;

    private LinearLayout membersView;
    /**
     * Conversation uuid, read from the intent extras only when the intent action is "view_muc".
     */
    private String uuid = null;
    /**
     * Contact to invite on the next onBackendConnected. It is cleared after use so the invite is
     * not repeated.
     */
    private Jid mJid = null;
    /**
     * When true, members with a nonzero PGP key id also show a tappable key row.
     */
    private boolean mAdvancedMode = false;


    /**
     * Receives roster refresh results. Both outcomes post their work to the UI thread, because
     * refreshData is started on a background thread.
     */
    private UiCallback<Conversation> mucRosterCallback = new UiCallback<Conversation>() {
        @Override
        public void success(final Conversation conversation) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateView();
                }
            });
        }

        @Override
        public void error(final int errorCode, Conversation element) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // errorCode is a string resource id, turned into text with getString.
                    Toast.makeText(SelectGroupContactForVideoActivity.this,getString(errorCode),Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void userInputRequired(PendingIntent pi, Conversation object) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_group_contact_for_video);

        setSupportActionBar(findViewById(R.id.toolbar));

        this.membersView = findViewById(R.id.muc_members);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Select Contacts");
        }
    }


    @Override
    public void onConversationUpdate() {
        refreshUi();
    }

    @Override
    public void onMucRosterUpdate() {
        refreshUi();
    }

    /**
     * Redraws the whole member list. The conversation and roster listeners reach it through
     * refreshUi.
     */
    @Override
    protected void refreshUiReal() {
        updateView();
    }


    @Override
    void onBackendConnected() {
        // This check only logs; the method carries on and relies on the null check further down.
        if ((!xmppConnectionServiceBound) || (this.xmppConnectionService == null)) {
            Logger.d("Group Add", "On Backend connected : NOT CONNECTED ");
        }

        Logger.d("Group Add", "On Backend connected : A " + ""+ getIntent().getAction() + this.uuid);
        Logger.d("Group Add", "On Backend connected : " + ""+ getIntent().getAction() + " uuid " + "" + getIntent().getExtras().getString("uuid"));

        // The uuid is taken only for the "view_muc" action. For any other action it keeps its
        // earlier value, which starts as null, and nothing is loaded.
        if (getIntent().getAction().equals("view_muc")) {
            this.uuid = getIntent().getExtras().getString("uuid");
        }
        if ((this.uuid != null) && (this.xmppConnectionService != null)) {
            this.mConversation = this.xmppConnectionService.findConversationByUuid(this.uuid);
            if (mJid != null)
            {

                // The pending invite is sent before the roster refresh, so the refresh can pick up
                // the new member.
                xmppConnectionService.invite(mConversation,mJid);

                Logger.d("Group Add", "On Back end connected 1: adding  "+mJid.getLocalpart());

                //push an event here
                String contentEvent = "added_to_group"+"|||"+mJid.toBareJid().toString();
                // The event text is "added_to_group", then the "|||" separator, then the invited
                // contact's bare JID.
                xmppConnectionService.pushEventToConversation(mConversation,contentEvent);

                Logger.d("Group Add", "On Back end connected 2: added  "+mJid.getLocalpart());

                mJid = null;
            }
            if (this.mConversation != null) {
                // The refresh runs off the UI thread while updateView below draws the roster
                // already cached. Results come back through mucRosterCallback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        refreshData(mucRosterCallback);
                    }
                }).start();
                Logger.d("Group Roster", "On Backend connected : Continuing to update view ");
                updateView();
            }

        }
    }

    private void refreshData(UiCallback<Conversation> callback)
    {
       // Passes the account's bare JID as a string and only the localpart of the room's bare JID
       // as the group name.
       getUserList(mConversation.getAccount().getJid().toBareJid().toString(),mConversation.getJid().toBareJid().getLocalpart(),callback);
    }

    private void updateView()
    {
        MucOptions mucOptions = mConversation.getMucOptions();
        MucOptions.User self = mucOptions.getSelf();

        setTitle("Group details");

        final Jid jid = mConversation.getJid().toBareJid();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Old rows are removed first, so each call rebuilds the list from scratch instead of
        // appending duplicates.
        membersView.removeAllViews();

        // Sorting works on this new list, so the order of the collection held by MucOptions is
        // left unchanged.
        ArrayList<MucOptions.User> users = new ArrayList<>();
        users.addAll(mucOptions.getUsers());
        Collections.sort(users, new Comparator<MucOptions.User>() {
            @Override
            public int compare(final MucOptions.User a, final MucOptions.User b) {
                // Orders members alphabetically by nickname, ignoring case.
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });

        for (final MucOptions.User user : users)
        {
            // Owners and outcasts get no row, so only the remaining affiliations can be selected.
            if (user.getAffiliation() == MucOptions.Affiliation.OWNER)
            {
                continue;
            }
            if (user.getAffiliation() == MucOptions.Affiliation.OUTCAST)
            {
                continue;
            }
                View view = inflater.inflate(R.layout.contact_group_video, membersView, false);

                setListItemBackgroundOnView(view);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                          highlightInMuc(mConversation,user.getName());

                    }
                });

                registerForContextMenu(view);

                view.setTag(user);

                final ImageView img_check = view.findViewById(R.id.img_check);

                // The starting checkbox image comes from the selected flag stored on the User, so
                // a redraw keeps earlier choices for the same User objects.
                if (user.isSelected())
                {
                    img_check.setImageResource(R.drawable.checkbox_selected);
                }
                else
                {
                    img_check.setImageResource(R.drawable.checkbox_up);
                }

                final TextView displayNameView = view.findViewById(R.id.contact_display_name);
                final TextView keyView = view.findViewById(R.id.key);
                // The key row appears only when advanced mode is on and the user has a nonzero PGP
                // key id.
                if (mAdvancedMode && user.getPgpKeyId() != 0) {
                    keyView.setVisibility(View.VISIBLE);
                    keyView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            viewPgpKey(user);
                        }
                    });
                    keyView.setText(OpenPgpUtils
                            .convertKeyIdToHex(user.getPgpKeyId()));
                }

                Bitmap bitmap ;
                final Contact contact = user.getContact();
                // A known contact gets its contact avatar. Otherwise the avatar is generated from
                // the nickname. Both are requested at 48 dp converted to pixels.
                if (contact != null) {
                    bitmap = avatarService().get(contact, getPixel(48));
                } else {
                    bitmap = avatarService().get(user.getName(), getPixel(48));
                    displayNameView.setText(user.getName());
                }
                ImageView pictureView = view.findViewById(R.id.contact_photo);
                pictureView.setImageBitmap(bitmap);

                // Adds a role suffix after a bullet, for example "name • Admin". Any affiliation
                // not listed here shows the bare name.
                if(user.getAffiliation() == MucOptions.Affiliation.ADMIN)
                {
                    displayNameView.setText(user.getName()+" \u2022 Admin");
                }
                else if(user.getAffiliation() == MucOptions.Affiliation.OWNER)
                {
                    displayNameView.setText(user.getName()+" \u2022 Creator");
                }
                else if(user.getAffiliation() == MucOptions.Affiliation.OUTCAST)
                {
                    displayNameView.setText(user.getName()+" \u2022 Blocked");
                }
                else
                {
                    displayNameView.setText(user.getName());
                }

                view.setTag(user);
                // Setting this listener replaces the one set earlier on the same view, so tapping
                // a row toggles its checkbox.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The user is read back from the view tag, not from the loop variable.
                        MucOptions.User user1 = (MucOptions.User) v.getTag();
                        if(user1.isSelected())
                        {
                            user1.setSelected(false);
                            img_check.setImageResource(R.drawable.checkbox_up);
                        }
                        else
                        {
                            // Counts selections across every user in this render's sorted list,
                            // not just the tapped row.
                            if(canSelect(users))
                            {
                                user1.setSelected(true);
                                img_check.setImageResource(R.drawable.checkbox_selected);
                            }
                            else
                            {
                                Toast.makeText(SelectGroupContactForVideoActivity.this,"You can select upto 3 contacts for video chat.",Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                });
                membersView.addView(view);

        }



    }

    private boolean canSelect(ArrayList<MucOptions.User> users)
    {
        int selectedUsers = 0;
        for(MucOptions.User user : users)
        {
            // Counts the users whose selected flag is true.
            if(user.isSelected() == true) selectedUsers++;
        }
        // Refuses only when exactly three are already selected. For example, two selected returns
        // true, so a third may be added, but at three the tap shows the limit toast. Unselecting
        // is always allowed.
        if(selectedUsers == 3) return false;
        else return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.select_group_contacts_video, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setListItemBackgroundOnView(View view) {
        // setBackground exists only from API 16, so older devices fall back to the deprecated
        // setBackgroundDrawable with the same drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.greybackground));
        } else {
            view.setBackground(getResources().getDrawable(R.drawable.greybackground));
        }
    }



    /**
     * Asks the PGP engine for a PendingIntent about this key and launches it with request code 0.
     * It does nothing if the engine or the intent is null. A send failure is caught and ignored.
     */
    private void viewPgpKey(MucOptions.User user) {
        PgpEngine pgpEngine = xmppConnectionService.getPgpEngine();
        if (pgpEngine != null) {
            PendingIntent intent = pgpEngine
                    .getIntentForKey(mConversation.getAccount(), user.getPgpKeyId());
            if (intent != null) {
                try {
                    startIntentSenderForResult(intent.getIntentSender(), 0, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                }
            }
        }
    }

    @Override
    public void onAffiliationChangeFailed(final Jid jid, int resId) {
        // The failure message resource is formatted with the affected member's bare JID.
        displayToast(getString(resId, jid.toBareJid().toString()));
    }

    @Override
    public void onRoleChangedSuccessful(String nick) {

        // After a role change succeeds, the room is joined again.
        xmppConnectionService.joinMuc(mConversation);

    }

    /**
     * Posts the toast to the UI thread, so this helper can be called from any thread.
     */
    private void displayToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SelectGroupContactForVideoActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onAffiliationChangedSuccessful(Jid jid) {

        // After an affiliation change succeeds, the room is joined again, as with role changes.
        xmppConnectionService.joinMuc(mConversation);

    }


    @Override
    public void onRoleChangeFailed(String nick, int resId) {
        // The failure message resource is formatted with the member's nickname.
        displayToast(getString(resId, nick));
    }

    @Override
    public void onPushSucceeded() {
        displayToast(getString(R.string.modified_conference_options));
    }

    @Override
    public void onPushFailed() {
        displayToast(getString(R.string.could_not_modify_conference_options));
    }


    private void getUserList(String userJid, String groupName, UiCallback<Conversation> callback) {
        // Not implemented; the callback is never invoked.
    }
}
