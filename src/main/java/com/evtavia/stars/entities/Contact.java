package com.evtavia.stars.entities;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.evtavia.stars.xmpp.jid.InvalidJidException;
import com.evtavia.stars.xmpp.jid.Jid;

import java.util.Locale;

/**
 * A roster entry of an account, a row of table contacts. status is "1" for an active friend and
 * "-10" for one the user deleted (with deleted_timestamp).
 */
public class Contact implements ListItem {

    /**
     * Bit numbers of the options column.
     */
    public static final class Options {
        public static final int TO = 0;
        public static final int FROM = 1;
        /**
         * The user sent an add request that is not answered yet.
         */
        public static final int ASKING = 2;
        /**
         * The contact is in the server's roster.
         */
        public static final int IN_ROSTER = 4;
        /**
         * The contact sent an add request the user has not accepted yet.
         */
        public static final int PENDING_SUBSCRIPTION = 5;
    }

    /**
     * Which name getDisplayName shows: the full name, the Stars user name or the nick.
     */
    private static final int SHOW_AS_USERNAME = 1;
    private static final int SHOW_AS_NICK = 2;

    private Account account;
    private String accountUuid;
    private final Jid jid;
    private String serverName;
    private String systemName;
    private String pgpKey;
    private String photoUri;
    private int options;
    private int groupChatContact;
    private int systemAccount;
    private String avatar;
    private String lastPresence;
    private long lastTime;
    private String status;
    private String deleted_timestamp;
    private String starsUsername;
    private String nick;
    private int showAs;
    private String groups;
    private String pushTitle;
    private boolean selectedOption;
    /**
     * Set on contacts whose profile must still be fetched from the server.
     */
    public boolean getProfileInfo;

    public Contact(final Jid jid) {
        this.jid = jid;
    }

    /**
     * A contact met outside the roster (e.g. a group member); fetchProfile marks that its name and
     * picture are still to be asked for.
     */
    public Contact(final Jid jid, final boolean fetchProfile) {
        this(jid);
        this.getProfileInfo = fetchProfile;
    }

    /**
     * Returns null for a row whose jid does not parse.
     */
    @SuppressLint("Range")
    public static Contact fromCursor(final Cursor cursor) {
        final Jid jid;
        try {
            jid = Jid.fromString(cursor.getString(cursor.getColumnIndex("jid")), true);
        } catch (final InvalidJidException e) {
            return null;
        }
        Contact contact = new Contact(jid);
        contact.accountUuid = cursor.getString(cursor.getColumnIndex("accountUuid"));
        contact.serverName = cursor.getString(cursor.getColumnIndex("servername"));
        contact.systemName = cursor.getString(cursor.getColumnIndex("systemname"));
        contact.pgpKey = cursor.getString(cursor.getColumnIndex("pgpkey"));
        contact.photoUri = cursor.getString(cursor.getColumnIndex("photouri"));
        contact.options = cursor.getInt(cursor.getColumnIndex("options"));
        contact.groupChatContact = cursor.getInt(cursor.getColumnIndex("groupchatcontact"));
        contact.systemAccount = cursor.getInt(cursor.getColumnIndex("systemaccount"));
        contact.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
        contact.lastPresence = cursor.getString(cursor.getColumnIndex("last_presence"));
        contact.lastTime = cursor.getLong(cursor.getColumnIndex("last_time"));
        contact.status = cursor.getString(cursor.getColumnIndex("status"));
        contact.deleted_timestamp = cursor.getString(cursor.getColumnIndex("deleted_timestamp"));
        contact.starsUsername = cursor.getString(cursor.getColumnIndex("stars_user_name"));
        contact.nick = cursor.getString(cursor.getColumnIndex("nick"));
        contact.showAs = cursor.getInt(cursor.getColumnIndex("show_as"));
        contact.groups = cursor.getString(cursor.getColumnIndex("groups"));
        return contact;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("accountUuid", getAccountUuid());
        values.put("servername", serverName);
        values.put("systemname", systemName);
        values.put("jid", jid.toString());
        values.put("pgpkey", pgpKey);
        values.put("photouri", photoUri);
        values.put("options", options);
        values.put("groupchatcontact", groupChatContact);
        values.put("systemaccount", systemAccount);
        values.put("avatar", avatar);
        values.put("last_presence", lastPresence);
        values.put("last_time", lastTime);
        values.put("status", status);
        values.put("deleted_timestamp", deleted_timestamp);
        values.put("stars_user_name", starsUsername);
        values.put("nick", nick);
        values.put("show_as", showAs);
        values.put("groups", groups);
        return values;
    }

    private String getAccountUuid() {
        return account != null ? account.getUuid() : accountUuid;
    }

    public Jid getJid() {
        return jid;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * The nick or the Stars user name when show_as picks it and it is set; otherwise the full
     * name, the push title, and at last the JID's localpart.
     */
    @Override
    public String getDisplayName() {
        if (showAs == SHOW_AS_NICK && !TextUtils.isEmpty(nick)) {
            return nick;
        }
        if (showAs == SHOW_AS_USERNAME && !TextUtils.isEmpty(starsUsername)) {
            return starsUsername;
        }
        if (!TextUtils.isEmpty(getShowAsName())) {
            return getShowAsName();
        }
        if (!TextUtils.isEmpty(pushTitle)) {
            return pushTitle;
        }
        return jid.hasLocalpart() ? jid.getLocalpart() : jid.getDomainpart();
    }

    @Override
    public int compareTo(ListItem another) {
        return getDisplayName().compareToIgnoreCase(another.getDisplayName());
    }

    /**
     * The full name: the name from the address book, else the one from the server.
     */
    public String getShowAsName() {
        return !TextUtils.isEmpty(systemName) ? systemName : serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public void setPushTitle(String pushTitle) {
        this.pushTitle = pushTitle;
    }

    public boolean getOption(int option) {
        return (options & (1 << option)) != 0;
    }

    public void setOption(int option) {
        options |= 1 << option;
    }

    public void resetOption(int option) {
        options &= ~(1 << option);
    }

    /**
     * The TO and FROM bits of the options: 0 none, 1 to, 2 from, 3 both.
     */
    public int getSubscription() {
        return options & ((1 << Options.TO) | (1 << Options.FROM));
    }

    public String getSubscriptionString() {
        switch (getSubscription()) {
            case 3:
                return "Both";
            case 1:
                return "To";
            case 2:
                return "From";
            default:
                return "None";
        }
    }

    /**
     * Shown in lists while a subscription exists either way or a request is open.
     */
    public boolean showInRoster() {
        return getSubscription() != 0 || getOption(Options.ASKING) || getOption(Options.PENDING_SUBSCRIPTION);
    }

    /**
     * True when needle is empty or the JID or display name contains it, ignoring case.
     */
    public boolean match(String needle) {
        if (TextUtils.isEmpty(needle)) {
            return true;
        }
        String lower = needle.toLowerCase(Locale.getDefault());
        return jid.toString().contains(lower) || getDisplayName().toLowerCase(Locale.getDefault()).contains(lower);
    }

    public boolean isGroupChatContact() {
        return groupChatContact != 0;
    }

    public void setGroupChatContact(int groupChatContact) {
        this.groupChatContact = groupChatContact;
    }

    public String getProfilePhoto() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * The OpenPGP key id stored in pgpkey, or 0 when there is none.
     */
    public long getPgpKeyId() {
        try {
            return pgpKey == null ? 0 : Long.parseLong(pgpKey);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A contact with no status yet (new in the roster, or stored without one) is active, as
     * DatabaseBackend.getContacts reads it; the screens compare the status without a null check.
     */
    public String getStatus() {
        return status == null ? "1" : status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDeleted_timestamp() {
        return deleted_timestamp;
    }

    public void setDeleted_timestamp(String deleted_timestamp) {
        this.deleted_timestamp = deleted_timestamp;
    }

    public String getStarsUsername() {
        return starsUsername;
    }

    public void setStarsUsername(String starsUsername) {
        this.starsUsername = starsUsername;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public int getShowAs() {
        return showAs;
    }

    public void setShowAs(int showAs) {
        this.showAs = showAs;
    }

    public boolean getSelectedOption() {
        return selectedOption;
    }

    public void setSelectedOption(boolean selectedOption) {
        this.selectedOption = selectedOption;
    }
}
