package com.evtavia.stars.entities;

import com.evtavia.stars.xmpp.jid.Jid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An account's contacts, keyed by bare JID, and the roster version they were synced at.
 */
public class Roster {

    private final Account account;
    private final Map<String, Contact> contacts = new LinkedHashMap<>();
    private String version;

    public Roster(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }

    /**
     * Creates and keeps a contact for a JID not yet listed, so the result is never null.
     */
    public Contact getContact(Jid jid) {
        synchronized (contacts) {
            String key = jid.toBareJid().toString();
            Contact contact = contacts.get(key);
            if (contact == null) {
                contact = new Contact(jid.toBareJid());
                contact.setAccount(account);
                contacts.put(key, contact);
            }
            return contact;
        }
    }

    public void addContact(String jid, Contact contact) {
        synchronized (contacts) {
            contact.setAccount(account);
            contacts.put(jid, contact);
        }
    }

    /**
     * Adds a stored contact, replacing the listed one with the same bare JID.
     */
    public void initContact(Contact contact) {
        addContact(contact.getJid().toBareJid().toString(), contact);
    }

    public List<Contact> getContacts() {
        synchronized (contacts) {
            return new ArrayList<>(contacts.values());
        }
    }

    public boolean doesAccountHaveRoster() {
        synchronized (contacts) {
            return !contacts.isEmpty();
        }
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
