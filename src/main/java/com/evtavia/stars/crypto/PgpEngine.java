package com.evtavia.stars.crypto;

import android.app.PendingIntent;

import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.ui.UiCallback;

/**
 * OpenPGP through an installed provider app. No provider is bound in this build (StarsConnect
 * hands out no engine), so the engine can only tell whether a contact announced a key.
 */
public class PgpEngine {

    /**
     * A key id of 0 means the contact announced none.
     */
    public void hasKey(Contact contact, UiCallback<Contact> callback) {
        if (contact.getPgpKeyId() != 0) {
            callback.success(contact);
        } else {
            callback.error(R.string.contact_has_no_pgp_key, contact);
        }
    }

    /**
     * Without a provider nothing can be encrypted.
     */
    public void encrypt(Message message, UiCallback<Message> callback) {
        callback.error(R.string.openkeychain_required, message);
    }

    /**
     * Without a provider there is no screen to show a key.
     */
    public PendingIntent getIntentForKey(Account account, long keyId) {
        return null;
    }
}
