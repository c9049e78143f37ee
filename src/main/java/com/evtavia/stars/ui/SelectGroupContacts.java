/*
 * Reuses the share picker's friend list with the group section hidden, and turns the create-group
 * menu action into a chain of steps. Two server requests come first, then XMPP work on the device.
 * The first request asks for a group name. The second sends that name with the subject from the
 * "conf_name" extra and must return the group jid. With the jid, the first account joins the room,
 * sets its subject, invites each checked friend, bookmarks the room and opens the conversation.
 * The menu item is disabled while this runs. It is re-enabled with an error toast if either
 * request fails or lacks its expected field.
 */
package com.evtavia.stars.ui;

import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;
import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.xmpp.jid.Jid;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Second step of creating a group: the user picks friends (groups are not offered), then the
 * server names and records the group, this account creates the room with the name from StartGroup
 * ("conf_name") as its subject, invites the picks and opens the new chat.
 */
public class SelectGroupContacts extends SelectToShareActivity {

    @Override
    void onBackendConnected() {
        super.onBackendConnected();
        // Hiding the group section keeps groups out of the picks, so only checked friends become
        // members.
        group_container.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every other menu action keeps the picker's own handling.
        if (item.getItemId() != R.id.action_create_group_chat) {
            return super.onOptionsItemSelected(item);
        }
        // Disabled at once so a second tap cannot start a second group while the requests are in
        // flight.
        item.setEnabled(false);
        final List<Jid> members = new ArrayList<>();
        // The checked friends are read now, before any request, so later changes to the ticks do
        // not alter the members; with nothing checked the room gets no invitations.
        for (Contact contact : contacts) {
            if (contact.getSelectedOption()) {
                members.add(contact.getJid());
            }
        }
        // The group is always created from the first account.
        final Account account = xmppConnectionService.getAccounts().get(0);
        final HashMap<String, String> params = new HashMap<>();
        params.put("vid", account.getJid().toBareJid().toString());
        params.put("vpasswd", account.getPassword());
        // The same params map carries the credentials into both requests, and the second request
        // also gets group_name and group_subject added to it.
        new OkHttpAsync().callAsJsonReq(AppUrl.GENERATE_GROUP_NAME, null, null, params, new ResponseCallback() {
            @Override
            public void onSuccess(JsonObject result) {
                // A reply without group_name goes through this callback's own onFailed, so the
                // user sees the same error as for a network failure.
                if (!result.has("group_name")) {
                    onFailed(null);
                    return;
                }
                params.put("group_name", result.get("group_name").getAsString());
                // The subject is trimmed before it is sent and then reused as the room subject.
                params.put("group_subject", getIntent().getStringExtra("conf_name").trim());
                new OkHttpAsync().callAsJsonReq(AppUrl.CREATE_GROUP, null, null, params, new ResponseCallback() {
                    @Override
                    public void onSuccess(JsonObject created) {
                        // A reply without group_jid, or a null from toJid, takes the failure path.
                        Jid groupJid = created.has("group_jid") ? StarsConnect.toJid(created.get("group_jid").getAsString()) : null;
                        if (groupJid == null) {
                            onFailed(null);
                        } else {
                            createRoom(account, groupJid, params.get("group_subject"), members);
                        }
                    }

                    @Override
                    public void onFailed(Exception e) {
                        failed(item);
                    }
                });
            }

            @Override
            public void onFailed(Exception e) {
                failed(item);
            }
        });
        // Returns true at once, because the outcome arrives later through the callbacks.
        return true;
    }

    private void createRoom(Account account, Jid groupJid, String subject, List<Jid> members) {
        Conversation conversation = xmppConnectionService.findOrCreateConversation(account, groupJid, true);
        xmppConnectionService.joinMuc(conversation);
        // The room gets the same trimmed subject that was sent to the server.
        xmppConnectionService.pushSubjectToConference(conversation, subject);
        for (Jid member : members) {
            xmppConnectionService.invite(conversation, member);
        }
        xmppConnectionService.createConferenceBookmark(conversation);
        switchToConversation(conversation);
    }

    private void failed(MenuItem item) {
        // Re-enabled so the user can start over, which requests a fresh group name.
        item.setEnabled(true);
        Toast.makeText(this, R.string.some_error_occured, Toast.LENGTH_SHORT).show();
    }
}
