/*
 * Shows the user's accepted contacts and group conversations as tappable rows, lets the user
 * select several of them, and returns their jids and account jids to the calling activity.
 * onBackendConnected fills the contacts and group_contacts lists, and loadContacts and
 * loadGroupContacts turn them into inflated rows inside plain LinearLayouts. A tap goes through
 * onItemClicked, which flips the contact's selection flag, updates the avatar strip and the count,
 * and invalidates the options menu, so onCreateOptionsMenu runs again, shows or hides the done
 * action and redraws every row. Typing in the search action view filters both sections through
 * filter and filterContacts. Avatars are set by loadAvatar, which falls back to a BitmapWorkerTask
 * that is tied to its ImageView through an AsyncDrawable.
 */
package com.evtavia.stars.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.ListItem;
import com.evtavia.stars.persistance.DatabaseBackend;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.utils.UIHelper;
import com.evtavia.stars.xmpp.OnUpdateBlocklist;
import com.brivania.common.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class SelectToShareActivity extends XmppActivity implements StarsConnect.OnRosterUpdate, OnUpdateBlocklist {
    /**
     * Only database contacts whose status is "1" are kept here; this list, not any filtered copy,
     * is read when building the result, so selections survive filtering.
     */
    ArrayList<Contact> contacts = new ArrayList<>();
    /**
     * Selecting a group marks the selection flag on the conversation's contact, and the result
     * reads it back from there.
     */
    private ArrayList<Conversation> group_contacts = new ArrayList<>();

    LinearLayout contact_list_container, group_container;

    /**
     * Incremented and decremented only in onItemClicked and reset to 0 on each backend connection;
     * it drives the toolbar title and whether the done action is visible.
     */
    private int selectedContactCount = 0;
    private MenuItem mMenuSearchView;
    private String conf_name;
    private EditText mSearchEditText;

    List<Account> account;
    /**
     * When this is non-null while the menu is being created, the search view opens already filled
     * with it and filtered.
     */
    private String mInitialJid;
    private LinearLayout memberContainer;

    /**
     * Opening the search field focuses it and shows the keyboard; closing it hides the keyboard,
     * clears the text and restores the full lists.
     */
    private MenuItem.OnActionExpandListener mOnActionExpandListener = new MenuItem.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            // Posting defers the focus request until the view's message queue reaches it, after
            // the expand has been handled.
            mSearchEditText.post(new Runnable() {
                @Override
                public void run() {
                    mSearchEditText.requestFocus();
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .showSoftInput(mSearchEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            });
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(mSearchEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            mSearchEditText.setText("");
            // A null needle takes the reset path in filterContacts, so both sections show their
            // full lists again.
            filter(null);
            return true;
        }

    };
    /**
     * Each edit filters on the whole current text, not on the changed span.
     */
    private TextWatcher mSearchTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable editable) {
            filter(editable.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };


    /**
     * Returns true when the caller should start a new load: either the view has no running task,
     * or its task belongs to another contact and is cancelled here. It returns false when a task
     * for the same Contact object is already running; the match is by reference, not by jid.
     */
    public static boolean cancelPotentialWork(Contact contact, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final Contact thatContact = bitmapWorkerTask.contact;
            // If ListItem does not match, cancel old task
            if (thatContact == null || contact != thatContact) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the task through the AsyncDrawable placed on the view. It returns null for a null
     * view, for any other drawable, or once the weak reference has been cleared.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_to_share);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Select Contacts");
        }


        // The lists are not filled here; onBackendConnected does that.
        ListView mContactsList = findViewById(R.id.contact_list);

        contact_list_container = findViewById(R.id.contact_list_container);
        group_container = findViewById(R.id.group_container);


        memberContainer = findViewById(R.id.conference_members);
        HorizontalScrollView memberContainerScroller = findViewById(R.id.conference_members_scroll);

        Logger.d("conversations", "IN ONCREATE ");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

    }

    /**
     * Removes the strip avatar whose stored jid equals the contact's bare jid. Only children whose
     * runtime class name is exactly myImageView are checked. An exception from a child, for
     * example one with a null jid, is ignored.
     */
    protected void removeContactFromPotentialsToMembers(Contact con) {
        for (int a = 0; a < memberContainer.getChildCount(); a++) {
            View b = memberContainer.getChildAt(a);
            if (b.getClass().getName().equals("com.evtavia.stars.ui.myImageView")) {
                try {
                    String smallJidString = ((myImageView) b).jid;
                    if (smallJidString.equals(con.getJid().toBareJid().toString())) {
                        memberContainer.removeView(b);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    // Adds an avatar for the selected contact to the member strip, tagged with its jid.
    protected void moveContactFromPotentialsToMembers(Contact con) {
        // The id is the current child count plus 9000; with 2 avatars already present the new one
        // gets 9002. Adding at index 0 puts the newest pick first.
        int id = memberContainer.getChildCount() + 9000;
        myImageView contactAvatar = new myImageView(getApplicationContext());
        contactAvatar.setId(id);
        contactAvatar.jid = con.getJid().toBareJid().toString();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 10, 10, 6);
        loadAvatar(con, contactAvatar);
        memberContainer.addView(contactAvatar, 0, lp);
    }


    /**
     * Rebuilds everything each time the backend connects. The count returns to 0, every
     * selection flag is cleared and the member strip is emptied, so earlier picks are dropped. The
     * launching intent must carry extras, because getExtras() is dereferenced directly.
     */
    @Override
    void onBackendConnected() {

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        conf_name = extras.getString("conf_name");
        Logger.d("conversations", "SV Conf name =" + conf_name);
        selectedContactCount = 0;
        memberContainer.removeAllViews();
        contacts.clear();
        group_contacts.clear();
        account = xmppConnectionService.getAccounts();
        // Contacts come from the local database, not from the roster; the first account is
        // attached to them below.
        List<Contact> list = DatabaseBackend.getInstance(this).getContacts();

        this.contacts.clear();
        // At least one account is needed, because every listed contact is bound to the first
        // account and that account's jid goes into the result.
        if (xmppConnectionService.getAccounts().size() > 0) {


            final Account selectedAccount = xmppConnectionService.getAccounts().get(0);
            for (Contact c : list) {
                // Status is compared as text, case-insensitively, with "1"; contacts with any
                // other status are left out.
                if (c.getStatus().equalsIgnoreCase(String.valueOf(1))) {
                    c.setAccount(selectedAccount);
                    c.setSelectedOption(false);
                    contacts.add(c);
                }

            }
            // Sorted by Contact's natural ordering, and filtered results are sorted the same way.
            Collections.sort(contacts);
            if ((selectedContactCount > 0) && (getSupportActionBar() != null)) {
                getSupportActionBar().setTitle(getString(R.string.added_numeric, selectedContactCount));
            }
            loadContacts(contacts, contact_list_container);
            StarsConnect starsConnect = xmppConnectionService;
            if (starsConnect != null) {
                // Each group conversation's contact has its selection flag cleared, so no group is
                // selected after a reconnect.
                for (Conversation c : starsConnect.getGroupConversation()) {
                    c.getContact().setSelectedOption(false);
                    group_contacts.add(c);
                }
                loadGroupContacts(group_contacts, group_container);
            }


        } else {
            Toast.makeText(activity, "Something went wrong. try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the section from scratch: it clears the layout and inflates one row per contact.
     * The check marker on a row reflects the contact's flag at the time of the build, so a row
     * only changes after this runs again.
     */
    private void loadContacts(List<Contact> contact_list, LinearLayout contactListLayout) {

        TextView tv_contact_name;
        ImageView contact_profile_image;
        ImageView contact_selected;
        TextView contact_sub_state;
        LayoutInflater li;

        li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        contactListLayout.removeAllViews();
        for (Contact contact : contact_list) {

            View view;
            view = li.inflate(R.layout.select_contacts_row, contactListLayout, false);
            tv_contact_name = view.findViewById(R.id.contact_name);
            tv_contact_name.setText(contact.getDisplayName());
            contact_profile_image = view.findViewById(R.id.contact_image);
            loadAvatar(contact, contact_profile_image);
            // This jid tag is replaced by the Contact object at the setTag further down, and that
            // object is what the click listener reads.
            view.setTag(contact.getJid().toString());
            contact_sub_state = view.findViewById(R.id.contact_sub_state);
            // The subscription text is shown for every state except "Both"; it is hidden for
            // mutual subscriptions.
            if (!contact.getSubscriptionString().equals("Both")) {

                contact_sub_state.setText(contact.getSubscriptionString().toString());
                contact_sub_state.setVisibility(View.VISIBLE);
            } else {
                contact_sub_state.setVisibility(View.GONE);
            }

            contact_selected = view.findViewById(R.id.selected);
            if (contact.getSelectedOption()) {
                contact_selected.setVisibility(View.VISIBLE);
            } else {
                contact_selected.setVisibility(View.GONE);
            }

            view.setTag(contact);
            // The contact is read from the row's tag, so the listener works on whichever Contact
            // was bound last.
            view.setOnClickListener((v) -> onItemClicked((Contact) v.getTag()));
            contactListLayout.addView(view);

        }


    }

    /**
     * Uses the same row layout as loadContacts, but the title is the conversation name while the
     * avatar, subscription label and check marker come from the conversation's contact. Taps pass
     * that contact to onItemClicked, so groups and contacts share one selection count.
     */
    private void loadGroupContacts(List<Conversation> group_list, LinearLayout groupListLayout) {

        TextView tv_contact_name;
        ImageView contact_profile_image;
        ImageView contact_selected;
        TextView contact_sub_state;
        LayoutInflater li;
        li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        groupListLayout.removeAllViews();
        for (Conversation group : group_list) {
            Contact contact = group.getContact();
            View view;
            view = li.inflate(R.layout.select_contacts_row, groupListLayout, false);
            tv_contact_name = view.findViewById(R.id.contact_name);
            tv_contact_name.setText(group.getName());
            contact_profile_image = view.findViewById(R.id.contact_image);
            loadAvatar(contact, contact_profile_image);
            view.setTag(contact.getJid().toString());
            contact_sub_state = view.findViewById(R.id.contact_sub_state);
            if (!contact.getSubscriptionString().equals("Both")) {

                contact_sub_state.setText(contact.getSubscriptionString().toString());
                contact_sub_state.setVisibility(View.VISIBLE);
            } else {
                contact_sub_state.setVisibility(View.GONE);
            }

            contact_selected = view.findViewById(R.id.selected);
            if (contact.getSelectedOption()) {
                contact_selected.setVisibility(View.VISIBLE);
            } else {
                contact_selected.setVisibility(View.GONE);
            }

            view.setTag(contact);
            view.setOnClickListener((v) -> onItemClicked((Contact) v.getTag()));
            groupListLayout.addView(view);

        }


    }

    private void onItemClicked(Contact contact) {
        Logger.d("conversations", "SV Group Contact selected =" + contact.getJid());
        // A contact still asking to subscribe cannot be selected; the method returns before the
        // menu is invalidated, so nothing changes.
        if (contact.getOption(Contact.Options.ASKING)) {

            Toast.makeText(getApplicationContext(), "Not Star Friend yet!", Toast.LENGTH_LONG).show();

            return;
        }
        // With a pending subscription request the user is sent to InviteManagerActivity instead,
        // and the selection stays unchanged.
        if (contact.getOption(Contact.Options.PENDING_SUBSCRIPTION)) {
            Toast.makeText(getApplicationContext(), "Accept Add request to add to group!", Toast.LENGTH_LONG).show();
            Intent intent_invite = new Intent(getApplicationContext(), InviteManagerActivity.class);
            startActivity(intent_invite);
            return;
        } else {
            if (contact.getSelectedOption()) {
                contact.setSelectedOption(false);
                removeContactFromPotentialsToMembers(contact);
                selectedContactCount--;
                // When the last selection is removed the default title comes back; otherwise the
                // title shows the remaining count, for example 2 after removing one of 3.
                if ((selectedContactCount == 0)) {

                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(getString(R.string.title_activity_select_group_contacts));
                    }
                } else {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(getString(R.string.added_numeric, selectedContactCount));
                    }

                }
            } else {
                contact.setSelectedOption(true);
                moveContactFromPotentialsToMembers(contact);
                selectedContactCount++;

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle("Added " + selectedContactCount);
                }
            }
        }
        // Invalidating makes the framework call onCreateOptionsMenu again, which updates the done
        // action and redraws the rows so the check marker of the tapped row appears or disappears.
        invalidateOptionsMenu();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Runs again after each invalidation, so a new search action view and watcher are attached
        // every time.
        getMenuInflater().inflate(R.menu.select_group_contacts, menu);

        MenuItem doneItem = menu.findItem(R.id.action_create_group_chat);
        mMenuSearchView = menu.findItem(R.id.action_search);
        mMenuSearchView.setActionView(R.layout.actionview_search);
        mMenuSearchView.setOnActionExpandListener(this.mOnActionExpandListener);
        this.mSearchEditText = this.mMenuSearchView.getActionView().findViewById(R.id.search_field);
        this.mSearchEditText.addTextChangedListener(this.mSearchTextWatcher);

        if (this.mInitialJid != null) {
            this.mMenuSearchView.expandActionView();
            this.mSearchEditText.append(this.mInitialJid);
            filter(mInitialJid);
        }
        // The done action is offered only while at least one item is selected.
        if (selectedContactCount > 0) {
            menu.findItem(R.id.action_create_group_chat).setVisible(true);
        } else {
            menu.findItem(R.id.action_create_group_chat).setVisible(false);
        }
        // Both sections are redrawn from the full lists here; this is how a tap's new selection
        // state reaches the row views.
        loadContacts(contacts, contact_list_container);
        loadGroupContacts(group_contacts, group_container);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.d("conversations", "Menu click " + item.getItemId());
        switch (item.getItemId()) {
            case R.id.action_search:
                break;
           // Selected items from both sections are collected into two parallel arrays, contacts
           // first and then groups, so ids[i] and accounts[i] always describe the same entry.
           case R.id.action_create_group_chat:
                item.setEnabled(false);
                Logger.d("conversations", "Create conf here");
                item.setEnabled(true);
                ArrayList<String> ids = new ArrayList<>();
               ArrayList<String> accounts = new ArrayList<>();
                for (Contact c : contacts) {
                    if (c.getSelectedOption()) {
                        ids.add(c.getJid().toString());
                        accounts.add(c.getAccount().getJid().toBareJid().toString());
                        Logger.e("Contact ---", c.getDisplayName());
                    }
                }

                for (Conversation group : group_contacts) {
                    Contact c = group.getContact();
                    if (c.getSelectedOption()) {
                        ids.add(c.getJid().toString());
                        accounts.add(c.getAccount().getJid().toBareJid().toString());
                        Logger.e("Contact ---", c.getDisplayName());
                    }
                }
                contacts.clear();
                group_contacts.clear();
                // The result reuses the launching intent, so its original extras, such as
                // conf_name, go back to the caller together with the new arrays.
                final Intent res = getIntent();
                res.putExtra("contacts", ids.toArray(new String[ids.size()]));
               res.putExtra("accounts", accounts.toArray(new String[accounts.size()]));

                setResult(RESULT_OK, res);
                finish();
                break;
            // Any other item, including home, ends the activity without setting a result.
            default:
                finish();
                return super.onOptionsItemSelected(item);
        }
        return true;
    }



    @Override
    public void OnUpdateBlocklist(final OnUpdateBlocklist.Status status) {
        refreshUi();
    }

    @Override
    public void onRosterUpdate() {
        refreshUi();
    }

    /**
     * Input typed while the service is unbound is ignored, so the lists stay as they are.
     */
    protected void filter(String needle) {

        if (xmppConnectionServiceBound) {
            filterContacts(needle);
        }

    }

    protected void filterContacts(String needle) {
        // Null or empty text restores the unfiltered sections.
        if ((needle == null) || needle.isEmpty()) {
            resetList();
        } else {
            ArrayList<Contact> contactList = this.contacts;
            ArrayList<Conversation> groupList = this.group_contacts;
            ArrayList<Contact> contacts = new ArrayList<>();
            ArrayList<Conversation> groups = new ArrayList<>();
            // A contact matches only if it is shown in the roster, matches the needle and has no
            // pending subscription.
            for (Contact contact : contactList) {

                if (contact.showInRoster() && contact.match(needle) && (!contact.getOption(Contact.Options.PENDING_SUBSCRIPTION))) {
                    contacts.add(contact);

                }
            }
            for (Conversation groupContact : groupList) {
                Contact contact = groupContact.getContact();
                String groupName = groupContact.getName();
                // Groups match on a case-insensitive substring of their name; for example "fam"
                // matches "Family Chat".
                if (groupName.toLowerCase().contains(needle.toLowerCase())) {
                    groups.add(groupContact);
                }
            }
            Collections.sort(contacts);

            loadContacts(contacts, contact_list_container);
            loadGroupContacts(groups, group_container);
        }

    }

    /**
     * Contacts come from the cached list, but groups are reloaded from the service's current group
     * conversations rather than from group_contacts.
     */
    private void resetList() {
        loadContacts(contacts, contact_list_container);
        loadGroupContacts(xmppConnectionService.getGroupConversation(), group_container);
    }

    /**
     * Loads one contact's avatar off the main thread and applies it only if the target ImageView
     * has not been garbage-collected.
     */
    class BitmapWorkerTask extends AsyncTask<ListItem, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        /**
         * Set by loadAvatar before execute; cancelPotentialWork compares it by reference to decide
         * whether a running load can be kept.
         */
        private Contact contact = null;

        public BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<>(imageView);

        }

        // Load the avatar in the background.
        @Override
        protected Bitmap doInBackground(ListItem... params) {
            // Asks the avatar service for the item's avatar at the size getPixel returns for 48.
            return xmppConnectionService.getAvatarService().get(params[0], getPixel(48));
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap leaves the name-coloured background that loadAvatar painted as the
            // placeholder.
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
     * Uses the avatar service's bitmap at once when it returns one. Otherwise it paints a colour
     * derived from the display name, places an AsyncDrawable that links the view to a new task,
     * and starts that task. Nothing happens when a load for the same contact is already running on
     * this view.
     */
    public void loadAvatar(Contact contact, ImageView imageView) {
        if (cancelPotentialWork(contact, imageView)) {
            final Bitmap avatar = avatarService().get(contact, getPixel(24), true);
            if (avatar != null) {
                imageView.setImageBitmap(avatar);
                imageView.setBackgroundColor(0x00000000);
            } else {
                String col = contact.getDisplayName();
                imageView.setBackgroundColor(UIHelper.getColorForName(col));

                imageView.setImageDrawable(null);
                final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
                task.contact = contact;
                final AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(), null, task);
                imageView.setImageDrawable(asyncDrawable);
                // If the executor rejects the task, the coloured placeholder stays and no avatar
                // is loaded.
                try {
                    task.execute(contact);
                } catch (final RejectedExecutionException ignored) {
                }
            }
        }
    }

    /**
     * A drawable with no bitmap whose job is to let an ImageView find the task that is loading its
     * image; the weak reference lets the task be collected once it is done.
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
