package com.evtavia.stars.entities;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;

import com.evtavia.stars.xmpp.chatstate.ChatState;
import com.evtavia.stars.xmpp.jid.InvalidJidException;
import com.evtavia.stars.xmpp.jid.Jid;

import net.java.otr4j.session.Session;
import net.java.otr4j.session.SessionStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A chat with one contact (MODE_SINGLE) or a group (MODE_MULTI), a row of table conversations.
 * The messages list holds the loaded page of history, oldest first.
 */
public class Conversation implements Blockable {

    public static final int STATUS_AVAILABLE = 0;
    public static final int STATUS_ARCHIVED = 1;

    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    private static final String ATTRIBUTE_MUTED_TILL = "muted_till";

    private final String uuid;
    private String name;
    private String accountUuid;
    private Jid contactJid;
    private int status;
    private final long created;
    private int mode;
    private JSONObject attributes;
    private Account account;
    private final ArrayList<Message> messages = new ArrayList<>();
    private final List<ReadMarker> readMarkerList = new ArrayList<>();
    private MucOptions mucOptions;
    private int nextEncryption = -1;
    private Jid nextCounterpart;
    private Session otrSession;
    private boolean pushNotification;
    private String pushName;
    private Contact profileContact;
    /**
     * The message style in use: its id, and its serialized form (set from the newest sent
     * message when a page of messages is loaded).
     */
    public int styleid;
    public String styleString;
    /**
     * The peer's chat state in a one-to-one chat: COMPOSING while typing, else null.
     */
    public ChatState incomingChatState;

    public Conversation(final String name, final Account account, final Jid contactJid, final int mode) {
        this(UUID.randomUUID().toString(), name, account.getUuid(), contactJid,
                System.currentTimeMillis(), STATUS_AVAILABLE, mode, new JSONObject());
        this.account = account;
    }

    private Conversation(final String uuid, final String name,
                         final String accountUuid, final Jid contactJid, final long created,
                         final int status, final int mode, final JSONObject attributes) {
        this.uuid = uuid;
        this.name = name;
        this.accountUuid = accountUuid;
        this.contactJid = contactJid;
        this.created = created;
        this.status = status;
        this.mode = mode;
        this.attributes = attributes;
    }

    /**
     * A row whose contactJid does not parse, or whose attributes are not JSON, keeps a null JID
     * or empty attributes.
     */
    @SuppressLint("Range")
    public static Conversation fromCursor(Cursor cursor) {
        Jid jid = null;
        try {
            jid = Jid.fromString(cursor.getString(cursor.getColumnIndex("contactJid")), true);
        } catch (InvalidJidException ignored) {
        }
        JSONObject attributes;
        try {
            String stored = cursor.getString(cursor.getColumnIndex("attributes"));
            attributes = new JSONObject(stored == null ? "{}" : stored);
        } catch (JSONException e) {
            attributes = new JSONObject();
        }
        Conversation conversation = new Conversation(cursor.getString(cursor.getColumnIndex("uuid")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("accountUuid")),
                jid,
                cursor.getLong(cursor.getColumnIndex("created")),
                cursor.getInt(cursor.getColumnIndex("status")),
                cursor.getInt(cursor.getColumnIndex("mode")),
                attributes);
        conversation.getMucOptions().setSubject(cursor.getString(cursor.getColumnIndex("subject")));
        return conversation;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("name", name);
        values.put("accountUuid", accountUuid);
        values.put("contactJid", contactJid.toString());
        values.put("created", created);
        values.put("status", status);
        values.put("mode", mode);
        values.put("subject", getMucOptions().getSubject());
        values.put("attributes", attributes.toString());
        return values;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * A group's name is its subject when it has one, else the stored name (the room's localpart).
     */
    public String getName() {
        String subject = mode == MODE_MULTI ? getMucOptions().getSubject() : null;
        return subject != null && !subject.isEmpty() ? subject : name;
    }

    /**
     * A group shows its name; a single chat shows the contact's name.
     */
    public String getConversationDisplayName() {
        return mode == MODE_MULTI ? getName() : getContact().getDisplayName();
    }

    public Jid getJid() {
        return contactJid;
    }

    public void setContactJid(Jid contactJid) {
        this.contactJid = contactJid;
    }

    @Override
    public Jid getBlockedJid() {
        return contactJid.toBareJid();
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public String getAccountUuid() {
        return accountUuid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The roster entry for the conversation's JID; the roster creates one when missing.
     */
    public Contact getContact() {
        return account.getRoster().getContact(contactJid);
    }

    /** Made once, whichever thread (connection or UI) asks first. */
    public synchronized MucOptions getMucOptions() {
        if (mucOptions == null) {
            mucOptions = new MucOptions(this);
        }
        return mucOptions;
    }

    /**
     * The account's bookmark for this group, or null.
     */
    public Bookmark getBookmark() {
        for (Bookmark bookmark : account.getBookmarks()) {
            if (bookmark.getJid().toBareJid().equals(contactJid.toBareJid())) {
                return bookmark;
            }
        }
        return null;
    }

    public ArrayList<Message> getMessages() {
        return messages;
    }

    public void addAll(int index, List<Message> messages) {
        synchronized (this.messages) {
            this.messages.addAll(index, messages);
        }
    }

    public void clearMessages() {
        synchronized (this.messages) {
            messages.clear();
        }
    }

    /**
     * The newest loaded message, or an empty message dated at the conversation's creation when
     * none is loaded.
     */
    public Message getLatestMessageNew() {
        synchronized (messages) {
            if (messages.isEmpty()) {
                Message message = new Message(this, "", 0);
                message.setTime(created);
                return message;
            }
            return messages.get(messages.size() - 1);
        }
    }

    /**
     * The loaded message with this uuid that has a file, or null.
     */
    public Message findMessageWithFileAndUuid(String uuid) {
        synchronized (messages) {
            for (Message message : messages) {
                if (message.getUuid().equals(uuid) && message.getRelativeFilePath() != null) {
                    return message;
                }
            }
        }
        return null;
    }

    public boolean isRead() {
        return unreadCount() == 0;
    }

    /**
     * Received messages counted back from the newest one until the first read or sent message.
     */
    public int unreadCount() {
        int count = 0;
        synchronized (messages) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message message = messages.get(i);
                if (message.getStatus() > Message.STATUS_RECEIVED || message.isRead()) {
                    break;
                }
                count++;
            }
        }
        return count;
    }

    public List<ReadMarker> getReadMarkerList() {
        return readMarkerList;
    }

    public String getAttribute(String key) {
        return attributes.has(key) ? attributes.optString(key) : null;
    }

    public void setAttribute(String key, String value) {
        try {
            attributes.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    public void setMutedTill(long value) {
        setAttribute(ATTRIBUTE_MUTED_TILL, String.valueOf(value));
    }

    public boolean isMuted() {
        String till = getAttribute(ATTRIBUTE_MUTED_TILL);
        return till != null && Long.parseLong(till) > System.currentTimeMillis();
    }

    public int getNextEncryption() {
        return nextEncryption;
    }

    /**
     * Until a choice is made, forced encryption means OTR (2), otherwise none (0).
     */
    public int getNextEncryption(boolean force) {
        return nextEncryption != -1 ? nextEncryption : force ? 2 : 0;
    }

    public void setNextEncryption(int encryption) {
        this.nextEncryption = encryption;
    }

    public void setNextCounterpart(Jid jid) {
        this.nextCounterpart = jid;
    }

    public Session getOtrSession() {
        return otrSession;
    }

    public boolean hasValidOtrSession() {
        return otrSession != null && otrSession.getSessionStatus() == SessionStatus.ENCRYPTED;
    }

    public boolean isPushNotification() {
        return pushNotification;
    }

    public void setPushNotification(boolean pushNotification) {
        this.pushNotification = pushNotification;
    }

    public void setPushName(String pushName) {
        this.pushName = pushName;
    }

    public String getPushName() {
        return pushName;
    }

    /**
     * The contact shown for a push notification, set by the push path.
     */
    public Contact getMyProfileContact() {
        return profileContact;
    }

    public void setProfileContact(Contact profileContact) {
        this.profileContact = profileContact;
    }
}
