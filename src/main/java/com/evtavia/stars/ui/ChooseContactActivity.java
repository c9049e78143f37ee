/*
 * Lets the user pick one contact from stored data and returns the choice to the caller. onCreate
 * builds the adapter over the shared contacts list and sets the tap handler. onBackendConnected
 * runs on every bind and on every return to the screen; it refills that same list and then
 * notifies the adapter. The list object must therefore never be replaced.
 */
package com.evtavia.stars.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.persistance.DatabaseBackend;
import com.evtavia.stars.ui.adapter.SelectContactsAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Picks one friend (a stored contact with status "1") to add to a group. The JIDs in the
 * "filter_contacts" extra, the current members, are left out. The bare JID of the tapped contact
 * comes back as "contact".
 */
public class ChooseContactActivity extends XmppActivity {

    /**
     * Filled only in onBackendConnected. The adapter and the click handler both index into this
     * exact instance, so it is cleared and refilled rather than reassigned.
     */
    private final List<Contact> contacts = new ArrayList<>();
    private SelectContactsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_contact);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_activity_choose_contact);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        adapter = new SelectContactsAdapter(this, contacts, new HashSet<>());
        adapter.setClickListener(position -> {
            // Positions map straight into contacts because the adapter was built over this list.
            String jid = contacts.get(position).getJid().toBareJid().toString();
            setResult(RESULT_OK, new Intent().putExtra("contact", jid));
            finish();
        });
        ((ListView) findViewById(R.id.contact_list)).setAdapter(adapter);
    }

    @Override
    void onBackendConnected() {
        String[] filter = getIntent().getStringArrayExtra("filter_contacts");
        // A missing extra excludes nobody. Matching is a plain string comparison against bare
        // JIDs, so entries in the extra must be bare JIDs to be excluded.
        List<String> members = filter == null ? Collections.emptyList() : Arrays.asList(filter);
        Account account = xmppConnectionService.getAccounts().get(0);
        // Cleared first because this runs again on every return to the screen; without it,
        // contacts would be listed twice.
        contacts.clear();
        for (Contact contact : DatabaseBackend.getInstance(this).getContacts()) {
            if ("1".equals(contact.getStatus()) && !members.contains(contact.getJid().toBareJid().toString())) {
                // Each kept contact is tied to the first account the service lists before it is
                // shown.
                contact.setAccount(account);
                contacts.add(contact);
            }
        }
        // Uses Contact's natural ordering.
        Collections.sort(contacts);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
