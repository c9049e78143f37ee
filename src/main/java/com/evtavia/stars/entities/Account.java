/*
 * Maps an account between a row of table accounts and an object. fromCursor reads the row, and
 * getContentValues writes it back. The JID is stored split into username and server columns, and
 * keys is stored as JSON text. The roster, bookmarks, status and xmppConnection are not written to
 * the row and live only in memory, so a reloaded account starts OFFLINE with an empty bookmark
 * list.
 */
package com.evtavia.stars.entities;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;

import com.evtavia.stars.R;
import com.evtavia.stars.xmpp.XmppConnection;
import com.evtavia.stars.xmpp.jid.InvalidJidException;
import com.evtavia.stars.xmpp.jid.Jid;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The user's XMPP account, a row of table accounts, with its roster, bookmarks and connection.
 */
public class Account {

    /**
     * Each state carries a string resource id for showing it to the user.
     */
    public enum State {
        OFFLINE(R.string.account_status_offline),
        DISABLED(R.string.account_status_disabled),
        CONNECTING(R.string.account_status_connecting),
        ONLINE(R.string.account_status_online),
        NO_INTERNET(R.string.account_status_no_internet),
        SERVER_NOT_FOUND(R.string.account_status_server_not_found),
        UNAUTHORIZED(R.string.account_status_unauthorized);

        private final int readableId;

        State(int readableId) {
            this.readableId = readableId;
        }

        public int getReadableId() {
            return readableId;
        }
    }

    /**
     * Row key: random for a new account, read from the uuid column for a stored one.
     */
    private final String uuid;
    private Jid jid;
    private String password;
    private String rosterVersion;
    private int options;
    private String avatar;
    private JSONObject keys;
    /**
     * Created with the account itself, so the roster can refer back to its owner.
     */
    private final Roster roster = new Roster(this);
    private final List<Bookmark> bookmarks = new ArrayList<>();
    private State status = State.OFFLINE;
    private XmppConnection xmppConnection;

    public Account(Jid jid, String password) {
        // A new account gets a random UUID, no option bits, no roster version or avatar, and an
        // empty keys object.
        this(UUID.randomUUID().toString(), jid, password, 0, null, null, new JSONObject());
    }

    private Account(String uuid, Jid jid, String password, int options, String rosterVersion,
                    String avatar, JSONObject keys) {
        this.uuid = uuid;
        this.jid = jid;
        this.password = password;
        this.options = options;
        this.rosterVersion = rosterVersion;
        this.avatar = avatar;
        this.keys = keys;
    }

    /**
     * A row whose username and server don't form a JID yields an account with a null JID.
     */
    @SuppressLint("Range")
    public static Account fromCursor(Cursor cursor) {
        Jid jid = null;
        try {
            jid = Jid.fromString(cursor.getString(cursor.getColumnIndex("username")) + "@"
                    + cursor.getString(cursor.getColumnIndex("server")), true);
        } catch (InvalidJidException ignored) {
        }
        JSONObject keys;
        try {
            String stored = cursor.getString(cursor.getColumnIndex("keys"));
            // A null keys column is read as an empty object, and unparsable text also falls back
            // to an empty object.
            keys = new JSONObject(stored == null ? "{}" : stored);
        } catch (JSONException e) {
            keys = new JSONObject();
        }
        return new Account(cursor.getString(cursor.getColumnIndex("uuid")), jid,
                cursor.getString(cursor.getColumnIndex("password")),
                cursor.getInt(cursor.getColumnIndex("options")),
                cursor.getString(cursor.getColumnIndex("rosterversion")),
                cursor.getString(cursor.getColumnIndex("avatar")), keys);
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        // The inverse of fromCursor's join: local part to username, domain part to server.
        values.put("username", jid.getLocalpart());
        values.put("server", jid.getDomainpart());
        values.put("password", password);
        values.put("rosterversion", rosterVersion);
        values.put("options", options);
        values.put("avatar", avatar);
        values.put("keys", keys.toString());
        return values;
    }

    public String getUuid() {
        return uuid;
    }

    public Jid getJid() {
        return jid;
    }

    public void setUsername(String username) throws InvalidJidException {
        // Keeps the domain and replaces the local part; when the new JID does not parse, the
        // exception leaves jid as it was. setServer works the same way with the parts swapped.
        jid = Jid.fromString(username + "@" + jid.getDomainpart());
    }

    public void setServer(String server) throws InvalidJidException {
        jid = Jid.fromString(jid.getLocalpart() + "@" + server);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The password URL-encoded (UTF-8), as the REST calls send it.
     */
    public String getEncodedPassword() {
        try {
            // Spaces become '+' and reserved characters are percent-encoded, so "a b&c" gives
            // "a+b%26c". UTF-8 is always supported, so the catch is only a fallback.
            return URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return password;
        }
    }

    /**
     * Sets or clears bit number option of the options column; bit 1 marks a disabled account.
     */
    public void setOption(int option, boolean value) {
        if (value) {
            // Example: options 0 with setOption(1, true) gives 2, and setOption(1, false) then
            // clears it back to 0. Other bits are untouched.
            options |= 1 << option;
        } else {
            options &= ~(1 << option);
        }
    }

    public void setRosterVersion(String rosterVersion) {
        this.rosterVersion = rosterVersion;
    }

    public Roster getRoster() {
        return roster;
    }

    public List<Bookmark> getBookmarks() {
        return bookmarks;
    }

    public boolean hasBookmarkFor(Jid conferenceJid) {
        for (Bookmark bookmark : bookmarks) {
            // Both sides are reduced to bare JIDs, so resources are ignored; the scan stops at the
            // first match.
            if (bookmark.getJid().toBareJid().equals(conferenceJid.toBareJid())) {
                return true;
            }
        }
        return false;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public JSONObject getKeys() {
        return keys;
    }

    public State getStatus() {
        return status;
    }

    public void setStatus(State status) {
        this.status = status;
    }

    public XmppConnection getXmppConnection() {
        return xmppConnection;
    }

    public void setXmppConnection(XmppConnection xmppConnection) {
        this.xmppConnection = xmppConnection;
    }

    /**
     * The xmpp: URI that shares this account's bare JID.
     */
    public String getShareableUri() {
        // For a bare JID name@host the result is "xmpp:name@host".
        return "xmpp:" + jid.toBareJid();
    }
}
