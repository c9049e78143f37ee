/*
 * Builds the screen for starting a chat: a row of action tiles, sections for received and sent add
 * requests and parent requests, and a searchable list of contacts followed by group conversations.
 * onCreate only wires views, listeners and the adapter. Loading waits for onBackendConnected,
 * because every loader needs xmppConnectionService. The network paths end in getContactsFromDb,
 * which rebuilds myList on the UI thread and hands it to the adapter; searchList filters that same
 * myList. Each request section stores its row count in its tag when rows are built, so closing the
 * search can restore only the sections that have rows.
 */
package com.evtavia.stars.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.ContactConversationModel;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.ListItem;
import com.evtavia.stars.entities.SentRequestModel;
import com.evtavia.stars.network.contact.GetAllContactsUtil;
import com.evtavia.stars.persistance.DatabaseBackend;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.ui.adapter.StartConversationAdapter;
import com.evtavia.stars.ui.fragment.HowWorksBottomSheet;
import com.evtavia.stars.ui.fragment.ShareOneTouchAlertNewBottom;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.utils.BetterActivityResult;
import com.evtavia.stars.utils.EmptyResponseCallBack;
import com.evtavia.stars.utils.LexicographicComparator;
import com.evtavia.stars.utils.SettingApiCall;
import com.evtavia.stars.xmpp.OnUpdateBlocklist;
import com.evtavia.stars.xmpp.jid.Jid;
import com.evtavia.stars.xmpp.stanzas.IqPacket;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.brivania.common.Logger;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartConversationNewActivity extends XmppActivity implements OnUpdateBlocklist, StarsConnect.OnConversationUpdate {

    RecyclerView listView;
    MaterialSearchView searchView;
    /**
     * Full, unfiltered source for the list. getContactsFromDb rebuilds it, searchList filters it,
     * and an empty query shows all of it again.
     */
    private final List<ContactConversationModel> myList = new ArrayList<>();
    /**
     * Multi-user conversations loaded by getGroupContacts. getContactsFromDb appends them after
     * the contacts, so they must be loaded before any rebuild runs.
     */
    private final ArrayList<Conversation> group_contacts = new ArrayList<>();
    /**
     * Each *ParentLayout wraps the matching *_container of inflated rows. Its tag holds the row
     * count from the last load, or null when there were no requests.
     */
    LinearLayout parentReqLayout, sentParentLayout, receivedParentLayout, received_container, sent_container, parent_req_container;
    /**
     * Replaced with a new list on every loadPendingContactList call rather than updated in place.
     */
    List<SentRequestModel> pendingContactList = new ArrayList<>();
    Context mContext;
    StartConversationAdapter mContactsAdapter;
    /**
     * Created as a field initializer, so the result launcher is registered during construction,
     * before onCreate runs.
     */
    final BetterActivityResult<Intent, ActivityResult> activityLauncher = BetterActivityResult.registerActivityForResult(this);
    /**
     * Does nothing here; the list is refreshed only through getContactsFromDb.
     */
    @Override
    protected void refreshUiReal() {

    }

    /**
     * Sets up the toolbar, the search view, the tile and section views, and the adapter. No data
     * is loaded here; the loaders run from onBackendConnected once the service exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_new_conversation);
        Toolbar toolbar = findViewById(R.id.toolbar);
        mContext = this;
        setSupportActionBar(toolbar);

        // The action bar can be null, so the up button is enabled only when it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        searchView = findViewById(R.id.search_view);

        // The tiles and request sections all live inside the parent_action_layout view, so they
        // are looked up through it.
        View actionParentLayout = findViewById(R.id.parent_action_layout);
        LinearLayout actionLayout = actionParentLayout.findViewById(R.id.action_layout);
        LinearLayout pendingContactLayout = actionParentLayout.findViewById(R.id.pending_contact_layout);

        sentParentLayout = actionParentLayout.findViewById(R.id.sent_parent_layout);
        receivedParentLayout = actionParentLayout.findViewById(R.id.received_parent_layout);
        parentReqLayout = actionParentLayout.findViewById(R.id.parent_req_layout);

        received_container = actionParentLayout.findViewById(R.id.received_container);
        sent_container = actionParentLayout.findViewById(R.id.sent_container);
        parent_req_container = actionParentLayout.findViewById(R.id.parent_req_container);

        ImageView img_parent_info = actionParentLayout.findViewById(R.id.img_parent_info);
        img_parent_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The info icon opens an alert that explains parent requests.
                showDefaultAlertV2(mContext,"",getString(R.string.parent_req_info),true, null);

            }
        });


        LinearLayout addStarLayout = actionParentLayout.findViewById(R.id.add_star);
        LinearLayout joinGroupLayout = actionParentLayout.findViewById(R.id.join_group);
        LinearLayout createGroupLayout = actionParentLayout.findViewById(R.id.create_group);
        LinearLayout inviteToStarsLayout = actionParentLayout.findViewById(R.id.invite_to_stars);

        // All four tiles share one listener, which tells them apart by view id.
        addStarLayout.setOnClickListener(ConnectListener);
        joinGroupLayout.setOnClickListener(ConnectListener);
        createGroupLayout.setOnClickListener(ConnectListener);
        inviteToStarsLayout.setOnClickListener(ConnectListener);

        listView = findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(mContext));

        // Each row wraps either a Contact or a Conversation, and the click handler dispatches on
        // that type. A row holding any other type does nothing when clicked.
        mContactsAdapter = new StartConversationAdapter(this, model -> {
            if (model.getObject() instanceof Contact) {
                openConversationForContact((Contact) model.getObject());
            } else if (model.getObject() instanceof Conversation) {
                openConversationForGroup((Conversation) model.getObject());

            }
        });

        listView.setAdapter(mContactsAdapter);
        // The adapter starts empty; rows arrive later from getContactsFromDb.
        mContactsAdapter.notifyDataSetChanged();

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Returning false leaves the submit action to the search view; filtering already
                // happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Trimming means a query of only spaces counts as empty, and searchList then
                // returns the full list. For example, "  ann " becomes "ann".
                newText = newText.trim();
                // The adapter is refilled with the filtered result on every keystroke.
                mContactsAdapter.addAll(searchList(newText));
                mContactsAdapter.notifyDataSetChanged();

                return false;
            }
        });

        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                // While searching, the tiles and request sections are hidden so only the filtered
                // list shows.
                actionLayout.setVisibility(View.GONE);
                sentParentLayout.setVisibility(View.GONE);
                receivedParentLayout.setVisibility(View.GONE);
                parentReqLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSearchViewClosed() {
                // A section reappears only if its tag holds a row count above 0.
                actionLayout.setVisibility(View.VISIBLE);
                sentParentLayout.setVisibility(sentParentLayout.getTag() == null || sentParentLayout.getTag().equals(0) ? View.GONE : View.VISIBLE);
                receivedParentLayout.setVisibility(receivedParentLayout.getTag() == null || receivedParentLayout.getTag().equals(0) ? View.GONE : View.VISIBLE);
                parentReqLayout.setVisibility(parentReqLayout.getTag() == null || parentReqLayout.getTag().equals(0) ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Case-insensitive prefix match against a group's name or a contact's display name, keeping
     * myList order. For example, "Al" becomes "al" and matches "Alice" and "alpha team" but not
     * "Sally". Entries of any other type never match. An empty text returns a new list holding
     * every entry of myList.
     */
    private ArrayList<ContactConversationModel> searchList(String text) {
        ArrayList<ContactConversationModel> arrayList = new ArrayList<>();

        if (!text.isEmpty()) {
            // This is a reference to myList, not a copy.
            List<ContactConversationModel> list = myList;
            String searchedText = text.toLowerCase();
            for (int i = 0; i < list.size(); i++) {
                ContactConversationModel contactModel = list.get(i);
                if (contactModel.getObject() instanceof Conversation) {
                    Conversation conversation = (Conversation) contactModel.getObject();
                    if (conversation.getName().toLowerCase().startsWith(searchedText)) arrayList.add(contactModel);
                } else if (contactModel.getObject() instanceof Contact) {
                    Contact contact = (Contact) contactModel.getObject();
                    if (contact.getDisplayName().toLowerCase().startsWith(searchedText)) arrayList.add(contactModel);
                }

            }

        } else arrayList.addAll(myList);

        return arrayList;
    }

    /**
     * The add, join and create tiles share one onboarding gate. While AppData reports the tile's
     * flag false, a tap saves the flag and shows the how-it-works sheet instead of opening the
     * screen. From the next tap on, the screen opens.
     */
    private final View.OnClickListener ConnectListener = new View.OnClickListener() {

        @Override

        public void onClick(View view) {

            switch (view.getId()) {

                // For Add Friend
                case R.id.add_star:
                    // Sends an analytics event for the tap before the onboarding check, so it
                    // fires on the first tap as well.
                    Logger.trackMixpanel(context, "add_button_click", null);
                    Logger.d("Stars Log", "Add star");
                    if (!AppData.getBoolean(context, "ONBOARD_ADD_FRIEND")) {
                        AppData.save(context, "ONBOARD_ADD_FRIEND", true);
                        HowWorksBottomSheet.showSheet("add_friend", getSupportFragmentManager());
                    } else {
                        Intent addStar = new Intent(view.getContext(), AddStarActivity.class);
                        // Only a RESULT_OK return reloads requests. The reload passes true, which
                        // skips the cached pass and redraws the sections once the server fetch
                        // reports back.
                        activityLauncher.launch(addStar, result -> {
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                getSentRequestList(true);
                            }

                        });
                    }
                    break;

                // For Join Group
                case R.id.join_group:
                    Logger.d("Stars Log", "Join group");
                    if (!AppData.getBoolean(context, "ONBOARD_JOIN_GROUP")) {
                        AppData.save(context, "ONBOARD_JOIN_GROUP", true);
                        HowWorksBottomSheet.showSheet("join_group", getSupportFragmentManager());
                    } else {
                        startActivity(new Intent(view.getContext(), JoinGroupActivity.class));
                    }
                    break;

                // For Create Group
                case R.id.create_group:
                    Logger.d("Stars Log", "Create group");
                    if (!AppData.getBoolean(context, "ONBOARD_ADD_GROUP")) {
                        AppData.save(context, "ONBOARD_ADD_GROUP", true);
                        HowWorksBottomSheet.showSheet("create_group", getSupportFragmentManager());
                    } else {
                        startActivity(new Intent(view.getContext(), StartGroup.class));
                    }

                    break;
                // For Invite to Stars
                case R.id.invite_to_stars:

                    // The invite tile has no onboarding gate; it always tries to show the share
                    // sheet.
                    Logger.trackMixpanel(context, "invite_button_click", null);

                    ShareOneTouchAlertNewBottom oneTouchAlertNewBottom = new ShareOneTouchAlertNewBottom();
                    // set Fragmentclass Arguments
                    Bundle bundle = new Bundle();
                    // from_group false tells the sheet it was opened from this screen and not from
                    // a group.
                    bundle.putBoolean("from_group", false);
                    oneTouchAlertNewBottom.setArguments(bundle);
                    // Relies on account, which is only assigned in onBackendConnected; until
                    // then the tap does nothing.
                    if (account == null) break;
                    oneTouchAlertNewBottom.setAccount(account, account.getJid());
                    oneTouchAlertNewBottom.show(getSupportFragmentManager(), "");

                    break;
            }
        }
    };


    /**
     * Fetches contacts for the first account and rebuilds the list from the database in the
     * completion callback. If the service has no accounts, get(0) throws, the exception is caught
     * and printed, and no rebuild happens.
     */
    private void getContactsFromServer() {
        try {
            GetAllContactsUtil.getContactFromServer(xmppConnectionService.getAccounts().get(0),
                    0, xmppConnectionService, () -> getContactsFromDb());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search first, which also brings back the hidden sections, and only
        // leaves the screen when the search is already closed.
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * account is set first because the invite tile returns early while it is null.
     * getGroupContacts runs before getDeletedList and getContactsFromServer because their
     * callbacks call getContactsFromDb, which reads group_contacts. The add-request notification
     * is cleared because this screen shows those requests.
     */
    @Override
    protected void onBackendConnected() {
        account = xmppConnectionService.getAccounts().get(0);
        xmppConnectionService.getNotificationService().clear_add_request();
        getParentRequest();
        getSentRequestList(false);
        getGroupContacts();
        getDeletedList();
        getContactsFromServer();

    }


    /**
     * Blocklist changes and conversation updates both go through refreshUi.
     */
    @Override

    public void OnUpdateBlocklist(Status status) {

        refreshUi();

    }


    @Override

    public void onConversationUpdate() {

        refreshUi();

    }

    /**
     * Null until onBackendConnected assigns the first account of the service.
     */
    Account account;

    /**
     * Finds or creates the in-memory conversation for the contact. If that conversation is
     * archived, the stored copy with the same uuid is loaded, set available, given the live
     * account, and the in-memory messages are added at its front. It is then saved and pushed to
     * the conversation list. Navigation then opens the in-memory conversation, not the stored
     * copy.
     */
    protected void openConversationForContact(Contact contact) {

        // create or get Conversation from object
        Conversation conversation = xmppConnectionService.findOrCreateConversation(contact.getAccount(), contact.getJid(), false);

        if (conversation.getStatus() == Conversation.STATUS_ARCHIVED) {
            Conversation databaseConversation = xmppConnectionService.databaseBackend.findConversationByUuid(conversation.getUuid());
            databaseConversation.setStatus(Conversation.STATUS_AVAILABLE);
            databaseConversation.setAccount(conversation.getAccount());
            databaseConversation.addAll(0, conversation.getMessages());
            xmppConnectionService.databaseBackend.updateConversation(databaseConversation);
            xmppConnectionService.updateConversationList(databaseConversation);
            onConversationUpdate();
        }

        switchToConversation(conversation);

    }

    /**
     * The conversation's contact options decide what happens. ASKING shows a toast only.
     * PENDING_SUBSCRIPTION shows a toast and opens InviteManagerActivity. Any other state looks
     * for a stored conversation whose bare JID equals the contact's JID.
     */
    protected void openConversationForGroup(Conversation conversation) {

        Contact contact = conversation.getContact();
        if (contact.getOption(Contact.Options.ASKING)) {
            Toast.makeText(mContext, "Not Star Friend yet!", Toast.LENGTH_LONG).show();
        } else if (contact.getOption(Contact.Options.PENDING_SUBSCRIPTION)) {
            Toast.makeText(mContext, "Accept Add request to message!", Toast.LENGTH_LONG).show();
            startActivity(new Intent(mContext, InviteManagerActivity.class));
        } else {
            Logger.d("OpenConversation", "Contact clicked " + contact.getJid() + " " + contact.getSubscription());
            Logger.d("Stars Log", "OpenConversation Pending Subscription value " + contact.getOption(Contact.Options.PENDING_SUBSCRIPTION));
            Logger.d("Stars Log", "OpenConversation Asking value " + contact.getOption(Contact.Options.ASKING));
            Logger.d("Stars Log", "OpenConversation Subscription value 2 " + contact.getOption(contact.getSubscription()));

            Conversation conversation1 = null;

            // A linear scan over all stored conversations, stopping at the first bare JID match.
            List<Conversation> list = xmppConnectionService.databaseBackend.getConversationsList();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getJid().toBareJid().equals(contact.getJid())) {
                    conversation1 = list.get(i);
                    break;
                }
            }

            // If no stored conversation matches, the tap does nothing.
            if (conversation1 != null) {
                if (conversation1.getStatus() == Conversation.STATUS_ARCHIVED) {
                    conversation1.setStatus(Conversation.STATUS_AVAILABLE);
                    xmppConnectionService.databaseBackend.updateConversation(conversation1);
                    xmppConnectionService.updateConversationList(conversation1);
                    onConversationUpdate();

                    // Messages are read from the database only when the conversation holds none in
                    // memory, so a loaded history is not added twice.
                    if (conversation1.getMessages().size() == 0) {
                        conversation1.addAll(0, xmppConnectionService.databaseBackend.getMessages(conversation1, 50));
                    }

                }
                // The account is set on the conversation before it is opened.
                conversation1.setAccount(contact.getAccount());
                switchToConversation(conversation1);


            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Binding the menu item lets the toolbar search icon open the MaterialSearchView.
        getMenuInflater().inflate(R.menu.start_conversation, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        searchView.setMenuItem(item);
        return true;
    }


    /**
     * Accepts an add request from the contact whose full or bare JID string equals the argument.
     * It sends presence, clears PENDING_SUBSCRIPTION, sends the accept wakeup IQ, posts an
     * "add_request_accepted|||<own bare JID>" event into that conversation, and persists the
     * contact. It returns false when no contact matched or an exception is thrown. Callers treat
     * true as accepted.
     */
    public boolean addContact(String contact) {
        Logger.d("conversations", "Adding Contact " + contact);
        try {
            Contact contact1;
            List<Account> accountList;
            accountList = xmppConnectionService.getAccounts();
            // Only the first account's roster is searched, and the loop returns on the first
            // matching contact.
            for (Contact c : accountList.get(0).getRoster().getContacts()) {
                // Both forms match. For example, "a@host" matches a contact whose JID is "a@host"
                // or "a@host/phone", since the bare form of the latter is "a@host".
                if (c.getJid().toString().equals(contact) || c.getJid().toBareJid().toString().equals(contact)) {
                    contact1 = c;
                    xmppConnectionService.sendPresencePacket(contact1.getAccount(), xmppConnectionService.getPresenceGenerator().sendPresenceUpdatesTo(contact1));
                    // The flag is cleared in memory here and persisted by updateContact at the end
                    // of the loop body.
                    contact1.resetOption(Contact.Options.PENDING_SUBSCRIPTION);
                    final IqPacket iqPacket = new IqPacket(IqPacket.TYPE.GET);
                    // The IQ goes out from the account's own JID to the contact's JID, with no
                    // response callback.
                    iqPacket.setFrom(accountList.get(0).getJid());
                    iqPacket.setTo(contact1.getJid());
                    iqPacket.addChild("wakeup xmlns=\"vclik:wakeup:iq\" type=\"accept\" message=\"\"");
                    Logger.d("conversations", "Accept wakeup " + iqPacket);
                    accountList.get(0).getXmppConnection().sendIqPacket(iqPacket, null);

                    Conversation accept_conversation = xmppConnectionService.findOrCreateConversation(accountList.get(0), contact1.getJid(), false);
                    xmppConnectionService.pushEventToConversation(accept_conversation, "add_request_accepted|||" + accountList.get(0).getJid().toBareJid().toString());

                    try {
                        JSONObject properties = new JSONObject();
                        properties.put("target_vid", contact);
                        // Records the accept as an analytics event. A failure there is caught
                        // locally, so it cannot stop the contact from being saved.
                        Logger.trackMixpanel(activity, "accept_friend", properties);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    xmppConnectionService.databaseBackend.updateContact(contact1);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // Any exception, such as an empty account list, is reported as false, so the caller
            // keeps the Add button unchanged.
            return false;
        }

    }

    /**
     * Requests the server's deleted-contact list using the stored PREF_VID and PREF_VPASS
     * preference values, with the own vid also sent as target_vid. A null response does nothing,
     * and a failure only shows a toast. When retCode is 0, each listed roster contact gets status
     * -10 and the server time stamp and is saved through markContactDeleted.
     */
    private void getDeletedList() {
        try {
            String ownvid = StarsApplication.getInstance().sharedPreferences.getString("PREF_VID", "");
            String ownvpasswd = StarsApplication.getInstance().sharedPreferences.getString("PREF_VPASS", "");

            String url = AppUrl.GET_DELETED_CONTACTS;
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("vid", ownvid);
            params.put("vpasswd", ownvpasswd);
            params.put("target_vid", ownvid);
            // call
            Logger.e("Delete", url);
            new OkHttpAsync().callAsJsonReq(url, null, null, params, new ResponseCallback() {
                @Override
                public void onSuccess(JsonObject response) {
                    if (response != null) {
                        try {
                            JSONObject jsonResult = new JSONObject(response.toString());
                            if (jsonResult.getInt("retCode") == 0) {
                                List<Account> accountList = xmppConnectionService.getAccounts();
                                Account acc = accountList.get(0);
                                JSONArray retContacts = jsonResult.getJSONArray("contacts");
                                // Kept for the group details screen, which sends deleted contacts to
                                // AddStarActivity instead of re-adding them.
                                AppData.save(mContext, "DELETED_CONTACT_LIST", retContacts.toString());
                                // An exception on any entry, for example an unparsable
                                // deleted_vid, leaves the remaining entries unmarked and also
                                // skips the getContactsFromDb call below.
                                for (int k = 0; k < retContacts.length(); k++) {
                                    JSONObject contact = retContacts.getJSONObject(k);
                                    Jid contact_jid = Jid.fromString(contact.getString("deleted_vid"));
                                    Contact c = acc.getRoster().getContact(contact_jid);
                                    c.setStatus(String.valueOf(-10));
                                    c.setDeleted_timestamp(contact.getString("time_stamp"));
                                    Logger.e("getDeletedList", contact_jid.toString());
                                    xmppConnectionService.databaseBackend.markContactDeleted(c);
                                }
                            }
                            // Runs for any parsed response, whatever its retCode, so the list is
                            // rebuilt even when nothing was marked.
                            getContactsFromDb();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                }

                @Override
                public void onFailed(Exception e) {
                    Toast.makeText(mContext, R.string.some_error_occured, Toast.LENGTH_SHORT).show();

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the combined list: contacts whose status is exactly "1", sorted, then the group
     * conversations. Contacts that getDeletedList marked "-10" therefore drop out. If the database
     * holds no contacts and there are no groups, nothing is rebuilt and the previous list stays on
     * screen.
     */
    private void getContactsFromDb() {

        DatabaseBackend databaseBackend = DatabaseBackend.getInstance(mContext);
        List<Contact> contactList = databaseBackend.getContacts();

        if (contactList.size() != 0 || group_contacts.size() != 0) {

            List<ListItem> tempList = new ArrayList<>();

            // Each kept contact gets the first account attached, which openConversationForContact
            // later reads through contact.getAccount().
            Account mAccount = xmppConnectionService.getAccounts().get(0);
            for (Contact contact : contactList) {

                // The status is compared as a string, so only the exact value "1" is kept.
                if (contact.getStatus().equalsIgnoreCase(String.valueOf(1))) {
                    contact.setAccount(mAccount);
                    tempList.add(contact);
                }
            }

            synchronized (this) {

                // Sorting uses the natural ordering of ListItem, applied to contacts only; groups
                // keep the order from getGroupContacts.
                Collections.sort(tempList);

            }

            // Network callbacks can reach this method, so myList and the adapter are changed only
            // inside this posted runnable on the UI thread.
            listView.post(new Runnable() {

                @Override

                public void run() {

                    myList.clear();

                    // The first item of each section is flagged to show a header

                    synchronized (myList) {

                        // Only the first item of each section is flagged as a header. For example,
                        // contacts Ann and Bob with groups G1 and G2 give Ann(true), Bob(false),
                        // G1(true), G2(false).
                        boolean showHeader = true;

                        for (ListItem object : tempList) {

                            if (showHeader) {

                                myList.add(new ContactConversationModel(true, object));

                                showHeader = false;


                            } else {

                                myList.add(new ContactConversationModel(false, object));

                            }


                        }

                        // For group members

                        showHeader = true;

                        for (Conversation conversation : group_contacts) {

                            // For showing Header on 1st Index
                            if (showHeader) {
                                myList.add(new ContactConversationModel(true, conversation));
                                showHeader = false;
                            } else {
                                myList.add(new ContactConversationModel(false, conversation));
                            }
                        }

                        // The adapter receives the rebuilt myList in full.
                        mContactsAdapter.addAll(myList);
                        mContactsAdapter.notifyDataSetChanged();


                    }

                }


            });

        }


    }


    /**
     * Clears and reloads the groups, then sorts them with LexicographicComparator. If the service
     * is null, nothing changes.
     */
    private void getGroupContacts() {

        if (xmppConnectionService != null) {

            group_contacts.clear();

            List<Conversation> conversations = getAllConversation();

            if (conversations.size() != 0) {

                group_contacts.addAll(conversations);

                // For sorting
                Collections.sort(group_contacts, new LexicographicComparator());
            }


        }

    }

    /**
     * Every returned conversation gets the first account set, but only MODE_MULTI ones are kept.
     * An absent service yields an empty list.
     */
    private List<Conversation> getAllConversation() {

        if (xmppConnectionService != null) {

            List<Conversation> list = xmppConnectionService.databaseBackend.getConversations(2);
            List<Conversation> requiredList = new ArrayList<>();

            for (Conversation conversation : list) {
                conversation.setAccount(xmppConnectionService.getAccounts().get(0));
                if (conversation.getMode() == Conversation.MODE_MULTI) {

                    requiredList.add(conversation);
                }
            }

            return requiredList;
        }

        return new ArrayList<>();
    }

    private void getParentRequest() {

        // A retCode of 0 passes response.parents to loadParentRequest. Any other code, a parse
        // error, or a failed call leaves the section as it was.
        xmppConnectionService.getParentRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JsonObject response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    if (jsonObject.getInt("retCode") == 0) {
                        JSONObject responseObject = jsonObject.getJSONObject("response");
                        JSONArray pendingArray = responseObject.getJSONArray("parents");
                        loadParentRequest(pendingArray);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(Exception e) {

            }
        });
    }


    /**
     * With false, the cached pending list is drawn at once and drawn again after the server call
     * reports back. With true, only the drawing after the server call happens.
     */
    private void getSentRequestList(boolean fromServer) {

        if (!fromServer) loadPendingContactList();
        xmppConnectionService.getSentRequestList(new EmptyResponseCallBack() {
            @Override
            public void onResponseReceived() {
                loadPendingContactList();
            }
        });

    }

    /**
     * Builds one row per entry whose status is "pending", looking up the contact by parent_vid. If
     * that contact is not found, c is null and the exception is thrown before addView, so that
     * entry is skipped and the loop continues. The section shows only when at least one row was
     * added, and its tag records the count.
     */
    private void loadParentRequest(JSONArray requestArray) {

        if (requestArray.length() > 0) {

            parent_req_container.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (int i = 0; i < requestArray.length(); i++) {
                try {
                    JSONObject jsonObject = requestArray.getJSONObject(i);
                    if (jsonObject.getString("status").equals("pending")) {
                        DatabaseBackend databaseBackend = DatabaseBackend.getInstance(mContext);
                        Contact c = databaseBackend.getContactFromJid(jsonObject.getString("parent_vid"));

                        // ui
                        View item = inflater.inflate(R.layout.sent_invite_row, parent_req_container, false);
                        LinearLayout buttonBar = item.findViewById(R.id.button_bar);
                        TextView addButton = item.findViewById(R.id.add_button);
                        TextView declineButton = item.findViewById(R.id.decline_button);
                        TextView inviteFname = item.findViewById(R.id.invite_fname);
                        inviteFname.setText(c.getDisplayName());
                        ImageView contact_image = item.findViewById(R.id.contact_image);
                        addButton.setVisibility(View.VISIBLE);
                        declineButton.setVisibility(View.VISIBLE);
                        declineButton.setText(getString(R.string.decline_add_request));
                        parent_req_container.addView(item);
                        // The JID string stored in the tag is what the click handler sends to the
                        // server.
                        addButton.setTag(c.getJid().toString());
                        addButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String vid = view.getTag().toString();
                                // After an accept, a snack bar reports the retCode result and
                                // getParentRequest rebuilds the section from the server. A failed
                                // call shows nothing.
                                xmppConnectionService.handleParentRequestStatus("accept", vid, new ResponseCallback() {
                                    @Override
                                    public void onSuccess(JsonObject response) {
                                        try {
                                            Logger.trackMixpanel(context, "dash_add_child_request_accepted", null);

                                            JSONObject jsonObject = new JSONObject(response.toString());
                                            if (jsonObject.getInt("retCode") == 0) {
                                                showSnackBar("Success");
                                            } else {
                                                showSnackBar("Something went wrong. try again");

                                            }
                                            getParentRequest();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailed(Exception e) {

                                    }
                                });
                            }
                        });

                        declineButton.setTag(c.getJid().toString());
                        declineButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String vid = view.getTag().toString();
                                // Decline follows the same path as accept, with "decline" as the
                                // status.
                                xmppConnectionService.handleParentRequestStatus("decline", vid, new ResponseCallback() {
                                    @Override
                                    public void onSuccess(JsonObject response) {
                                        try {
                                            Logger.trackMixpanel(context, "dash_add_child_request_declined", null);

                                            JSONObject jsonObject = new JSONObject(response.toString());
                                            if (jsonObject.getInt("retCode") == 0) {
                                                showSnackBar("Success");
                                            } else {
                                                showSnackBar("Something went wrong. try again");

                                            }
                                            getParentRequest();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }

                                    @Override
                                    public void onFailed(Exception e) {

                                    }
                                });
                            }
                        });

                        // Without a profile photo, a bitmap is generated from the display name,
                        // and nothing is loaded if that bitmap is null. With a photo, Glide loads
                        // it.
                        if (TextUtils.isEmpty(c.getProfilePhoto())) {
                            Bitmap bitmap = xmppConnectionService.getAvatarService().get(c.getDisplayName(), 100);
                            if (bitmap != null) {
                                Glide.with(activity).load(bitmap).placeholder(R.drawable.empty).into(contact_image);
                            }
                        } else {
                            Glide.with(activity).load(c.getProfilePhoto()).placeholder(R.drawable.empty).into(contact_image);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            parentReqLayout.setVisibility(parent_req_container.getChildCount() > 0 ? View.VISIBLE : View.GONE);
            parentReqLayout.setTag(parent_req_container.getChildCount());
        } else {
            parentReqLayout.setVisibility(View.GONE);
            parentReqLayout.setTag(null);
        }
    }

    /**
     * Draws the received and sent request rows from the locally held pending list. Requests not
     * yet marked for later come first, followed by the marked ones, each group keeping its
     * original order. For example, A, B, C with A marked draw as B, C, A.
     */
    private void loadPendingContactList() {

        pendingContactList = SettingApiCall.getPendingContacts(StarsApplication.getInstance(), false);
        if (pendingContactList.size() > 0) {
            sent_container.removeAllViews();
            received_container.removeAllViews();

            HashSet<String> set = SettingApiCall.getLaterMarkRequest(mContext);
            List<SentRequestModel> pendingNewList = new ArrayList<>();
            for (SentRequestModel sentRequestModel : pendingContactList) {
                if (!set.contains(sentRequestModel.getJid())) {
                    pendingNewList.add(sentRequestModel);
                }
            }

            for (SentRequestModel sentRequestModel : pendingContactList) {
                if (set.contains(sentRequestModel.getJid())) {
                    pendingNewList.add(sentRequestModel);
                }
            }
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (SentRequestModel model : pendingNewList) {
                // ui
                View item = inflater.inflate(R.layout.sent_invite_row, received_container, false);
                LinearLayout buttonBar = item.findViewById(R.id.button_bar);
                TextView addButton = item.findViewById(R.id.add_button);
                TextView declineButton = item.findViewById(R.id.decline_button);
                TextView inviteFname = item.findViewById(R.id.invite_fname);
                inviteFname.setText(model.getName());
                ImageView contact_image = item.findViewById(R.id.contact_image);
                // Received rows show Add, and show Later only until the request is marked. Sent
                // rows have both buttons hidden.
                if (model.getRequest().equals("received")) {
                    received_container.addView(item);
                    declineButton.setText(getString(R.string.later));
                    addButton.setVisibility(View.VISIBLE);
                    if (set.contains(model.getJid())) {
                        declineButton.setVisibility(View.GONE);
                    } else {
                        declineButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    sent_container.addView(item);
                    declineButton.setText(getString(R.string.renotify));
                    addButton.setVisibility(View.GONE);
                    declineButton.setVisibility(View.GONE);
                }

                addButton.setTag(model);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SentRequestModel sentRequest = (SentRequestModel) view.getTag();
                        // addContact returning true relabels the button and, when the service is
                        // present, reloads sent requests from the server, reloads contacts,
                        // updates the conversation UI and confirms with a snack bar. A false
                        // result leaves the row unchanged.
                        if (addContact(sentRequest.getJid())) {
                            addButton.setText("Message");
                            if (xmppConnectionService != null) {
                                getSentRequestList(true);
                                getContactsFromServer();
                                xmppConnectionService.updateConversationUi();

                                showSnackBar(getString(R.string.friend_request_has_been_accepted));

                            }
                        }
                    }
                });

                declineButton.setTag(model);
                declineButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            SentRequestModel sentRequest = (SentRequestModel) view.getTag();
                            // Marking a request for later redraws the list, so that row moves to
                            // the end with its Later button hidden.
                            SettingApiCall.saveLaterMark(mContext, sentRequest.getJid());
                            loadPendingContactList();
                            Toast.makeText(mContext, R.string.ok_marked_for_later, Toast.LENGTH_SHORT).show();
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("target_vid", sentRequest.getJid());
                                Logger.trackMixpanel(activity, "accept_friend_later", jsonObject);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                // Avatars follow the same rule as parent request rows: a generated bitmap from the
                // name when no image is set, otherwise the image.
                if (TextUtils.isEmpty(model.getImage())) {
                    Bitmap bitmap = xmppConnectionService.getAvatarService().get(model.getName(), 100);
                    if (bitmap != null) {
                        Glide.with(activity).load(bitmap).placeholder(R.drawable.empty).into(contact_image);
                    }
                } else {
                    Glide.with(activity).load(model.getImage()).placeholder(R.drawable.empty).into(contact_image);
                }
            }
            // Visibility and tags are set from the rows actually added, so a section with no rows
            // stays hidden after a search closes.
            sentParentLayout.setVisibility(sent_container.getChildCount() > 0 ? View.VISIBLE : View.GONE);
            receivedParentLayout.setVisibility(received_container.getChildCount() > 0 ? View.VISIBLE : View.GONE);
            receivedParentLayout.setTag(received_container.getChildCount());
            sentParentLayout.setTag(sent_container.getChildCount());
        } else {
            sentParentLayout.setVisibility(View.GONE);
            receivedParentLayout.setVisibility(View.GONE);
            receivedParentLayout.setTag(null);
            sentParentLayout.setTag(null);
        }
    }
}
