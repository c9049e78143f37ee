/*
 * Runs the app's background service, which holds one XMPP connection per account, the list of open
 * conversations and the screen listeners, and sends the REST backend calls made at account level.
 * onCreate loads accounts, rosters and open conversations from DatabaseBackend, then starts each
 * connection on its own thread with the three parsers as packet listeners. onBind and
 * onStatusChanged react to connection events. A bound session fetches the roster and bookmarks,
 * rejoins groups and flushes waiting messages, and a failed one is retried after a delay unless
 * mLoggedOut is set. Outgoing messages are always stored before they are sent, and media messages
 * are held back until uploadNext has uploaded every file and rewritten the body. The accounts and
 * conversations lists are copy-on-write, so listeners and connection callbacks can iterate them
 * while other code adds or removes entries.
 */
package com.evtavia.stars.services;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.LruCache;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivania.common.Logger;
import com.brivania.networking.caller.OkHttpAsync;
import com.brivania.networking.caller.OkHttpSync;
import com.brivania.networking.caller.OkHttpUpload;
import com.brivania.networking.constant.AppUrl;
import com.brivania.networking.listener.ResponseCallback;
import com.brivania.networking.listener.UploadListener;
import com.evtavia.stars.R;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.crypto.PgpEngine;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Blockable;
import com.evtavia.stars.entities.Bookmark;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.MediaEntity;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.entities.MucOptions;
import com.evtavia.stars.generator.PresenceGenerator;
import com.evtavia.stars.parser.IqParser;
import com.evtavia.stars.parser.MessageParser;
import com.evtavia.stars.parser.PresenceParser;
import com.evtavia.stars.persistance.DatabaseBackend;
import com.evtavia.stars.persistance.FileBackend;
import com.evtavia.stars.ui.UiCallback;
import com.evtavia.stars.ui.XmppActivity;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.utils.DownloadCallBack;
import com.evtavia.stars.utils.EmptyResponseCallBack;
import com.evtavia.stars.utils.GalleryDownloadCallBack;
import com.evtavia.stars.utils.MediaMessageCallback;
import com.evtavia.stars.utils.ResponseCallBack;
import com.evtavia.stars.utils.UploadCallBack;
import com.evtavia.stars.utils.uploadStatus;
import com.evtavia.stars.xml.Element;
import com.evtavia.stars.xmpp.OnIqPacketReceived;
import com.evtavia.stars.xmpp.OnUpdateBlocklist;
import com.evtavia.stars.xmpp.XmppConnection;
import com.evtavia.stars.xmpp.jid.InvalidJidException;
import com.evtavia.stars.xmpp.jid.Jid;
import com.evtavia.stars.xmpp.pep.Avatar;
import com.evtavia.stars.xmpp.stanzas.IqPacket;
import com.evtavia.stars.xmpp.stanzas.MessagePacket;
import com.evtavia.stars.xmpp.stanzas.PresencePacket;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The XMPP service: keeps every account connected, turns incoming stanzas into database rows and
 * listener calls, and sends what the screens ask for. Also the gateway to the REST backend for the
 * account-level calls.
 */
public class StarsConnect extends Service {

    /**
     * XML namespaces used in the stanzas built here; NS_MUC is also suffixed with #owner, #admin,
     * #user and #roomconfig, and NS_STARS names the child element that carries a message's type
     * and style.
     */
    public static final String NS_MUC = "http://jabber.org/protocol/muc";
    public static final String NS_STARS = "urn:stars:message";
    public static final String NS_CHAT_STATES = "http://jabber.org/protocol/chatstates";
    /**
     * Message types: an event line (body "name|||arg") and an outgoing media message whose files
     * are uploaded before it is sent.
     */
    public static final int TYPE_EVENT = 10;
    public static final int TYPE_UPLOAD = 8;

    /**
     * Delay before onStatusChanged retries a failed connection: 5000 ms, five seconds, counted on
     * the main-thread handler.
     */
    private static final long RECONNECT_DELAY = 5000L;

    /**
     * Opened in onCreate, and every persistent change made in this class goes through it; it is
     * public, so classes that hold the service can reach it directly.
     */
    public DatabaseBackend databaseBackend;
    private FileBackend fileBackend;
    private AvatarService mAvatarService;
    private NotificationService mNotificationService;
    /**
     * Each parser receives this service at construction; reconnectAccount installs them as the
     * packet listeners of every new connection, and onBind also passes mIqParser the replies to
     * roster queries.
     */
    private final PresenceGenerator mPresenceGenerator = new PresenceGenerator();
    private final MessageParser mMessageParser = new MessageParser(this);
    private final PresenceParser mPresenceParser = new PresenceParser(this);
    private final IqParser mIqParser = new IqParser(this);
    /**
     * Capacity is one eighth of the maximum heap, in kilobytes, and sizeOf also counts in
     * kilobytes, so the units match; with a 256 MB heap that is 268435456 / 1024 / 8 = 32768 KB,
     * about 32 MB of bitmaps.
     */
    private final LruCache<String, Bitmap> mBitmapCache = new LruCache<>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };
    /**
     * Main-thread handler that network callbacks and download threads post to, so UI callbacks and
     * bookmark changes run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final IBinder mBinder = new XmppConnectionBinder();
    /**
     * Assigned in onCreate as a CopyOnWriteArrayList, which lets the loops here run while accounts
     * are added or cleared; index 0 serves as the default account for token, profile, blocking and
     * gallery calls.
     */
    private List<Account> accounts;
    /**
     * Open conversations only; archived ones are removed from this list but stay in the database,
     * where findOrCreateConversation and findConversationByUuid can find them again.
     */
    private final CopyOnWriteArrayList<Conversation> conversations = new CopyOnWriteArrayList<>();
    /**
     * Set by _logoutAndSave and cleared on start or foreground; while it is true, the delayed
     * retries scheduled by onStatusChanged do nothing.
     */
    private boolean mLoggedOut = false;

    /**
     * One set per listener kind; copy-on-write sets ignore a listener that is added twice and let
     * a callback unregister itself while the set is being iterated.
     */
    private final Set<OnAccountUpdate> mOnAccountUpdate = new CopyOnWriteArraySet<>();
    private final Set<OnConversationUpdate> mOnConversationUpdate = new CopyOnWriteArraySet<>();
    private final Set<OnRosterUpdate> mOnRosterUpdate = new CopyOnWriteArraySet<>();
    private final Set<OnMucRosterUpdate> mOnMucRosterUpdate = new CopyOnWriteArraySet<>();
    private final Set<OnListViewUpdate> mOnListViewUpdate = new CopyOnWriteArraySet<>();
    private final Set<OnUpdateBlocklist> mOnUpdateBlocklist = new CopyOnWriteArraySet<>();

    /**
     * Registered in onCreate for the local broadcast "token-update" and removed in onDestroy; it
     * pushes the new push token with the first account's credentials.
     */
    private final BroadcastReceiver mTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no accounts, nothing is sent; the token is read again from stored app data by
            // updateFirebaseToken when it is next called with an empty value.
            if (accounts.size() > 0) {
                Account account = accounts.get(0);
                updateFirebaseToken(account.getJid().toBareJid().toString(), account.getEncodedPassword(),
                        intent.getStringExtra("token"));
            }
        }
    };

    /**
     * Listener interfaces that screens implement; registerListener files an object under every one
     * of them it implements, and the matching update…Ui method calls each one.
     */
    public interface OnAccountUpdate {
        void onAccountUpdate();
    }

    public interface OnConversationUpdate {
        void onConversationUpdate();
    }

    public interface OnRosterUpdate {
        void onRosterUpdate();
    }

    public interface OnMucRosterUpdate {
        void onMucRosterUpdate();
    }

    public interface OnListViewUpdate {
        void onListViewUpdate();
    }

    /**
     * Result callbacks for the group admin requests; each failure variant carries a string
     * resource id that the caller can show.
     */
    public interface OnAffiliationChanged {
        void onAffiliationChangedSuccessful(Jid jid);

        void onAffiliationChangeFailed(Jid jid, int resId);
    }

    public interface OnRoleChanged {
        void onRoleChangedSuccessful(String nick);

        void onRoleChangeFailed(String nick, int resId);
    }

    public interface OnConferenceOptionsPushed {
        void onPushSucceeded();

        void onPushFailed();
    }

    /**
     * Binder for binding within the same process: getService hands the caller this service
     * instance directly.
     */
    public class XmppConnectionBinder extends Binder {
        public StarsConnect getService() {
            return StarsConnect.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The backends are created before the accounts are read, because AvatarService and the
        // roster reads need them in place.
        databaseBackend = DatabaseBackend.getInstance(getApplicationContext());
        fileBackend = new FileBackend(this, this);
        mAvatarService = new AvatarService(this, fileBackend, this);
        mNotificationService = new NotificationService(this);
        // A copy-on-write list built from the stored accounts; each roster is read before any
        // connection starts, so incoming presence and roster stanzas find the stored contacts.
        accounts = new CopyOnWriteArrayList<>(databaseBackend.getAccounts());
        for (Account account : accounts) {
            databaseBackend.readRoster(account.getRoster());
        }
        // Only conversations whose status reads available are attached and become the in-memory
        // open list.
        for (Conversation conversation : databaseBackend.getConversations(Conversation.STATUS_ARCHIVED)) {
            if (conversation.getStatus() == Conversation.STATUS_AVAILABLE) {
                attach(conversation);
            }
        }
        // Publishes this instance through the application class before the connections start.
        StarsApplication.setXmppInstance(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(mTokenReceiver, new IntentFilter("token-update"));
        // Connections start last, once the accounts, rosters and conversations are all loaded.
        for (Account account : accounts) {
            reconnectAccount(account);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start request clears the logged-out flag first; otherwise tryReconnect would connect
        // while the delayed retries stayed blocked. START_STICKY asks the system to recreate the
        // service after it is killed.
        mLoggedOut = false;
        tryReconnect();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // The receiver is removed before the connections are closed, so a token broadcast during
        // shutdown is not handled.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTokenReceiver);
        for (Account account : accounts) {
            disconnect(account);
        }
        super.onDestroy();
    }

    private void attach(Conversation conversation) {
        // Links the stored row to its live account by uuid; if no account matches, the
        // conversation is added without one.
        for (Account account : accounts) {
            if (account.getUuid().equals(conversation.getAccountUuid())) {
                conversation.setAccount(account);
            }
        }
        // Prepends the messages the database returns for a limit of 50, then the read markers,
        // before the conversation becomes visible in the list.
        conversation.addAll(0, databaseBackend.getMessages(conversation, 50));
        conversation.getReadMarkerList().addAll(databaseBackend.getReadMarkers(conversation.getUuid()));
        conversations.add(conversation);
    }


    /**
     * Registers every listener interface the object implements.
     */
    public void registerListener(Object listener) {
        // Tested one interface at a time rather than with else-if, so an object that implements
        // several is added to each of their sets.
        if (listener instanceof OnAccountUpdate) mOnAccountUpdate.add((OnAccountUpdate) listener);
        if (listener instanceof OnConversationUpdate) mOnConversationUpdate.add((OnConversationUpdate) listener);
        if (listener instanceof OnRosterUpdate) mOnRosterUpdate.add((OnRosterUpdate) listener);
        if (listener instanceof OnMucRosterUpdate) mOnMucRosterUpdate.add((OnMucRosterUpdate) listener);
        if (listener instanceof OnListViewUpdate) mOnListViewUpdate.add((OnListViewUpdate) listener);
        if (listener instanceof OnUpdateBlocklist) mOnUpdateBlocklist.add((OnUpdateBlocklist) listener);
    }

    public void unregisterListener(Object listener) {
        // Removing from a set that does not hold the listener changes nothing, so any object can
        // be passed.
        mOnAccountUpdate.remove(listener);
        mOnConversationUpdate.remove(listener);
        mOnRosterUpdate.remove(listener);
        mOnMucRosterUpdate.remove(listener);
        mOnListViewUpdate.remove(listener);
        mOnUpdateBlocklist.remove(listener);
    }

    public void updateAccountUi() {
        for (OnAccountUpdate listener : mOnAccountUpdate) listener.onAccountUpdate();
    }

    public void updateConversationUi() {
        // A conversation change also notifies the list-view listeners, so both the chat screen and
        // the conversation list refresh from one call.
        for (OnConversationUpdate listener : mOnConversationUpdate) listener.onConversationUpdate();
        for (OnListViewUpdate listener : mOnListViewUpdate) listener.onListViewUpdate();
    }

    public void updateRosterUi() {
        for (OnRosterUpdate listener : mOnRosterUpdate) listener.onRosterUpdate();
    }

    public void updateMucRosterUi() {
        for (OnMucRosterUpdate listener : mOnMucRosterUpdate) listener.onMucRosterUpdate();
    }

    private void updateBlocklistUi(OnUpdateBlocklist.Status status) {
        for (OnUpdateBlocklist listener : mOnUpdateBlocklist) listener.OnUpdateBlocklist(status);
    }


    public List<Account> getAccounts() {
        return accounts;
    }

    public Account findAccountByJid(Jid jid) {
        for (Account account : accounts) {
            // Both sides are reduced to bare JIDs, so "alice@host/phone" matches the account
            // "alice@host".
            if (account.getJid().toBareJid().equals(jid.toBareJid())) {
                return account;
            }
        }
        return null;
    }

    public void createAccount(Account account) {
        // The row is written before the account joins the list and connects, so status callbacks
        // that update it find a stored row.
        databaseBackend.createAccount(account);
        accounts.add(account);
        reconnectAccount(account);
        updateAccountUi();
    }

    /**
     * Saves the account; one that is not online (e.g. after a new password) connects again.
     */
    public void updateAccount(Account account) {
        databaseBackend.updateAccount(account);
        // An account that is already online keeps its current connection; any other state gets a
        // fresh one.
        if (account.getStatus() != Account.State.ONLINE) {
            reconnectAccount(account);
        }
        updateAccountUi();
    }

    /**
     * Signs the device out: closes every account's session and wipes the accounts, chats and
     * contacts stored here.
     */
    public void deleteAccounts() {
        for (Account account : accounts) {
            disconnect(account);
        }
        // Emptying the list also disarms pending retries, since the delayed task in
        // onStatusChanged checks accounts.contains first.
        accounts.clear();
        conversations.clear();
        databaseBackend.clearAllData(null);
    }

    private void reconnectAccount(final Account account) {
        // Closing the old connection first keeps at most one live connection per account.
        disconnect(account);
        final XmppConnection connection = new XmppConnection(account);
        // All listeners are installed before the thread starts, so no stanza or status change
        // arrives unhandled.
        connection.setOnMessagePacketReceivedListener(mMessageParser);
        connection.setOnPresencePacketReceivedListener(mPresenceParser);
        connection.setOnUnregisteredIqPacketReceivedListener(mIqParser);
        connection.setOnBindListener(this::onBind);
        connection.setOnStatusChangedListener(this::onStatusChanged);
        account.setXmppConnection(connection);
        // Connecting blocks, so it runs on its own thread, named after the bare JID, for example
        // "xmpp-alice@host".
        new Thread(connection::connect, "xmpp-" + account.getJid().toBareJid()).start();
    }

    private void disconnect(Account account) {
        XmppConnection connection = account.getXmppConnection();
        if (connection != null) {
            // The field is cleared before the close, so checks for a null connection
            // (tryReconnect, sendPresencePacket) already treat the account as disconnected while
            // it shuts down.
            account.setXmppConnection(null);
            connection.disconnect(true);
        }
    }

    /**
     * A bound session fetches the roster and the bookmarks, joins the groups and sends what waited for it.
     */
    private void onBind(Account account) {
        IqPacket rosterGet = new IqPacket(IqPacket.TYPE.GET);
        rosterGet.addChild("query", "jabber:iq:roster");
        // The reply to the roster query goes to mIqParser, which also handles unrequested IQs.
        account.getXmppConnection().sendIqPacket(rosterGet, mIqParser);
        IqPacket bookmarksGet = new IqPacket(IqPacket.TYPE.GET);
        bookmarksGet.addChild("query", "jabber:iq:private").addChild("storage", "storage:bookmarks");
        // The reply is handled on the main thread, so the account's bookmark list is only changed
        // there.
        account.getXmppConnection().sendIqPacket(bookmarksGet, (a, response) -> mHandler.post(() -> {
            Element query = response.findChild("query", "jabber:iq:private");
            Element storage = query == null ? null : query.findChild("storage", "storage:bookmarks");
            // A reply without query or storage elements, such as an error, leaves the loop over an
            // empty list and adds nothing.
            for (Element conference : storage == null ? new ArrayList<Element>() : storage.getChildren()) {
                Jid jid = toJid(conference.getAttribute("jid"));
                // Entries whose jid attribute is missing or invalid (toJid returns null) are
                // skipped, and so are rooms that already have a bookmark, so repeated binds add no
                // duplicates.
                if (jid != null && !account.hasBookmarkFor(jid)) {
                    Bookmark bookmark = new Bookmark(jid, conference.getAttribute("name"));
                    bookmark.setConversation(find(account, jid));
                    account.getBookmarks().add(bookmark);
                }
            }
        }));
        // Only this account's conversations are handled; the others are left to their own
        // account's bind.
        for (Conversation conversation : conversations) {
            if (conversation.getAccount() != account) {
                continue;
            }
            if (conversation.getMode() == Conversation.MODE_MULTI) {
                // Group chats are joined again on every bind, and joinMuc asks only for the
                // history missed since the last message.
                joinMuc(conversation);
            }
            for (Message message : conversation.getMessages()) {
                // media still to upload ("title:…") goes out from uploadMediasOfMessage instead
                boolean notUploaded = isUpload(message.getType()) && message.getBody().startsWith("title:");
                if (message.getStatus() == Message.STATUS_WAITING && !notUploaded) {
                    // Each waiting message is sent and marked sent in memory and in the database,
                    // so the next bind does not send it again.
                    account.getXmppConnection().sendMessagePacket(createMessagePacket(message));
                    message.setStatus(Message.STATUS_SEND);
                    databaseBackend.updateMessage(message);
                }
            }
        }
    }

    /**
     * A connection that failed for any reason but a refused password is tried again later.
     */
    private void onStatusChanged(final Account account) {
        Account.State state = account.getStatus();
        // Online, connecting and refused-password states are left alone; any other state, for
        // example offline or a server error, schedules one retry.
        if (state != Account.State.ONLINE && state != Account.State.CONNECTING
                && state != Account.State.UNAUTHORIZED) {
            mHandler.postDelayed(() -> {
                // The retry runs only if the app has not logged out, the account still exists, and
                // its state is unchanged after five seconds; an account that went OFFLINE and is
                // CONNECTING again by then is not reconnected twice.
                if (!mLoggedOut && accounts.contains(account) && account.getStatus() == state) {
                    reconnectAccount(account);
                }
            }, RECONNECT_DELAY);
        }
        // Screens hear of every state change, whether or not a retry was scheduled.
        updateAccountUi();
        updateConversationUi();
    }

    /**
     * Connects every account that is neither online nor connecting, unless its password was
     * refused.
     */
    public void tryReconnect() {
        for (Account account : accounts) {
            Account.State state = account.getStatus();
            // A missing connection forces a reconnect in any state, even a refused password; this
            // is how accounts come back after _logoutAndSave or disconnect.
            if (account.getXmppConnection() == null
                    || (state != Account.State.ONLINE && state != Account.State.CONNECTING
                    && state != Account.State.UNAUTHORIZED)) {
                reconnectAccount(account);
            }
        }
    }

    public void checkAppStateAndPing() {
        for (Account account : accounts) {
            if (account.getStatus() == Account.State.ONLINE) {
                IqPacket ping = new IqPacket(IqPacket.TYPE.GET);
                // The ping is addressed to the account's server domain, with no reply handler.
                ping.setTo(toJid(account.getJid().getDomainpart()));
                ping.addChild("ping", "urn:xmpp:ping");
                account.getXmppConnection().sendIqPacket(ping, null);
            }
        }
        // After pinging, any account that is not online or connecting is brought back up.
        tryReconnect();
    }

    public void onAppForeground() {
        // Clears the logged-out flag first, so the connections restarted here can again be retried
        // after failures.
        mLoggedOut = false;
        sendPresenceToAll(null);
        tryReconnect();
    }

    public void onAppGoesBackground() {
        // Online accounts announce "away"; the connections stay open.
        sendPresenceToAll("away");
    }

    private void sendPresenceToAll(String show) {
        for (Account account : accounts) {
            if (account.getStatus() == Account.State.ONLINE) {
                // Sent only for online accounts; a null show from onAppForeground makes
                // selfPresence carry no show value.
                account.getXmppConnection().sendPresencePacket(mPresenceGenerator.selfPresence(show));
            }
        }
    }

    /**
     * Called after a long time in the background: stores the rosters and closes every connection
     * until the app comes back.
     */
    public void _logoutAndSave() {
        // The flag is set before the disconnects, so the status changes they cause cannot trigger
        // a delayed retry.
        mLoggedOut = true;
        for (Account account : accounts) {
            // The roster is written while the account is still intact, then the connection is
            // closed and cleared.
            syncRosterToDisk(account);
            disconnect(account);
        }
    }

    public SharedPreferences getPreferences() {
        // Default shared preferences; credentials() and jsonCredentials() read the REST login
        // (PREF_VID, PREF_VPASS) from here.
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    public LruCache<String, Bitmap> getBitmapCache() {
        return mBitmapCache;
    }

    public FileBackend getFileBackend() {
        return fileBackend;
    }

    public AvatarService getAvatarService() {
        return mAvatarService;
    }

    public NotificationService getNotificationService() {
        return mNotificationService;
    }

    public PresenceGenerator getPresenceGenerator() {
        return mPresenceGenerator;
    }

    /**
     * No OpenPGP provider is bound, so there is no engine.
     */
    public PgpEngine getPgpEngine() {
        return null;
    }


    public List<Conversation> getConversations() {
        return conversations;
    }

    public Conversation find(Account account, Jid jid) {
        for (Conversation conversation : conversations) {
            // Accounts are compared by identity and JIDs by bare form, so a full group JID and its
            // bare room JID find the same conversation.
            if (conversation.getAccount() == account
                    && conversation.getJid().toBareJid().equals(jid.toBareJid())) {
                return conversation;
            }
        }
        return null;
    }

    public Conversation findOrCreateConversation(Account account, Jid jid, boolean muc) {
        // First looks in the open list; then the database is tried, so an archived chat is revived
        // with its history instead of being duplicated.
        Conversation conversation = find(account, jid);
        if (conversation != null) {
            return conversation;
        }
        int mode = muc ? Conversation.MODE_MULTI : Conversation.MODE_SINGLE;
        conversation = databaseBackend.findConversation(account, jid);
        if (conversation != null) {
            // A revived row is reopened and re-linked, with its mode reset from the muc flag, and
            // the database returns up to 50 messages to prepend before the row is saved.
            conversation.setStatus(Conversation.STATUS_AVAILABLE);
            conversation.setAccount(account);
            conversation.setMode(mode);
            // Groups keep the JID as given; one-to-one chats store the bare JID, so resources
            // never split a chat in two.
            conversation.setContactJid(muc ? jid : jid.toBareJid());
            conversation.addAll(0, databaseBackend.getMessages(conversation, 50));
            databaseBackend.updateConversation(conversation);
        } else {
            String name = muc ? jid.getLocalpart() : account.getRoster().getContact(jid).getDisplayName();
            conversation = new Conversation(name, account, muc ? jid : jid.toBareJid(), mode);
            databaseBackend.createConversation(conversation);
        }
        // Every path that creates or revives a conversation adds it to the open list and refreshes
        // the screens.
        conversations.add(conversation);
        updateConversationUi();
        return conversation;
    }

    public Conversation findConversationByUuid(String uuid) {
        for (Conversation conversation : conversations) {
            if (conversation.getUuid().equals(uuid)) {
                return conversation;
            }
        }
        // A conversation found only in the database is returned linked to its account, but it is
        // not added to the open list; updateConversationList does that.
        Conversation conversation = databaseBackend.findConversationByUuid(uuid);
        if (conversation != null) {
            Account account = findAccountByUuid(conversation.getAccountUuid());
            if (account != null) {
                conversation.setAccount(account);
            }
        }
        return conversation;
    }

    private Account findAccountByUuid(String uuid) {
        for (Account account : accounts) {
            if (account.getUuid().equals(uuid)) {
                return account;
            }
        }
        return null;
    }

    public List<Conversation> getGroupConversation() {
        // Open group conversations only; the list is built new on each call, so callers may change
        // it.
        List<Conversation> groups = new ArrayList<>();
        for (Conversation conversation : conversations) {
            if (conversation.getMode() == Conversation.MODE_MULTI
                    && conversation.getStatus() == Conversation.STATUS_AVAILABLE) {
                groups.add(conversation);
            }
        }
        return groups;
    }

    public void populateWithOrderedConversations(List<Conversation> list) {
        populateWithOrderedConversations(list, true);
    }

    /**
     * Fills the list with the open conversations, the most recently active first.
     */
    public void populateWithOrderedConversations(List<Conversation> list, boolean includeConferences) {
        // Open conversations only; with includeConferences false, group chats are left out as
        // well.
        List<Conversation> open = new ArrayList<>();
        for (Conversation conversation : conversations) {
            if (conversation.getStatus() == Conversation.STATUS_AVAILABLE
                    && (includeConferences || conversation.getMode() == Conversation.MODE_SINGLE)) {
                open.add(conversation);
            }
        }
        // Sorted newest first: comparing b with a means a chat last active at 200 comes before one
        // at 100.
        Collections.sort(open, (a, b) -> Long.compare(lastActivity(b), lastActivity(a)));
        // The caller's list is cleared only after the new order is ready, then filled from it.
        list.clear();
        list.addAll(open);
    }

    private static long lastActivity(Conversation conversation) {
        // Activity is the send time of the newest message, as reported by getLatestMessageNew.
        return conversation.getLatestMessageNew().getTimeSent();
    }

    public void updateConversation(Conversation conversation) {
        databaseBackend.updateConversation(conversation);
    }

    /**
     * Puts a conversation that was revived from the database back into the open list.
     */
    public void updateConversationList(Conversation conversation) {
        // Matched by uuid, not identity, so a fresh object loaded from the database replaces the
        // old in-memory one rather than sitting beside it.
        Conversation known = findConversationByUuidInList(conversation.getUuid());
        if (known != null) {
            conversations.remove(known);
        }
        conversations.add(conversation);
        updateConversationUi();
    }

    private Conversation findConversationByUuidInList(String uuid) {
        for (Conversation conversation : conversations) {
            if (conversation.getUuid().equals(uuid)) {
                return conversation;
            }
        }
        return null;
    }

    public void archiveConversation(Conversation conversation) {
        // The archived status is stored before the conversation leaves the open list, so a restart
        // does not load it back.
        conversation.setStatus(Conversation.STATUS_ARCHIVED);
        databaseBackend.updateConversation(conversation);
        conversations.remove(conversation);
        updateConversationUi();
    }

    /**
     * Closes the conversation; with clearMessages its messages are deleted (kept as deleted rows)
     * too.
     */
    public void deleteConversation(Conversation conversation, boolean clearMessages) {
        if (clearMessages) {
            // The messages are marked deleted in the database, then cleared in memory; archiving
            // comes last and also refreshes the screens.
            databaseBackend.markMessageDelete(conversation);
            conversation.clearMessages();
        }
        archiveConversation(conversation);
    }

    public void clearConversationHistory(Conversation conversation) {
        // Unlike deleteConversation, the messages are deleted from the database and the chat stays
        // open.
        databaseBackend.deleteMessagesInConversation(conversation);
        conversation.clearMessages();
        updateConversationUi();
    }

    public ArrayList<Message> getMediaListOfConversation(Conversation conversation) {
        return databaseBackend.getMediaListOfConversation(conversation);
    }

    /** Media to upload: 8, or 9 for the types that share its rows. */
    public static boolean isUpload(int type) {
        return type == TYPE_UPLOAD || type == TYPE_UPLOAD + 1;
    }

    /**
     * Stores the message and sends it; without a connection it waits for the next bind.
     */
    public void sendMessage(Message message) {
        Conversation conversation = message.getConversation();
        Account account = conversation.getAccount();
        // The send time is stamped here, so a message that waits for a connection keeps the time
        // it was written.
        message.setTime(System.currentTimeMillis());
        // Without a remote id, the message's own uuid becomes its stanza id; receipts and read
        // markers refer back to the message by it.
        if (message.getRemoteMsgId() == null) {
            message.setRemoteMsgId(message.getUuid());
        }
        // Counts as online only with both the online state and a live connection; otherwise the
        // message is stored as waiting and onBind sends it.
        boolean online = account.getStatus() == Account.State.ONLINE && account.getXmppConnection() != null;
        message.setStatus(online ? Message.STATUS_SEND : Message.STATUS_WAITING);
        // The row is written before the message is sent, so it survives a crash between the two
        // steps.
        databaseBackend.createMessage(message);
        // Appended at the end of the in-memory list, after the newest message.
        conversation.addAll(conversation.getMessages().size(), Collections.singletonList(message));
        // media (8/9) goes out from uploadMediasOfMessage, with its resource ids, once uploaded
        if (online && !isUpload(message.getType())) {
            account.getXmppConnection().sendMessagePacket(createMessagePacket(message));
        }
        updateConversationUi();
    }

    /**
     * The message's type travels in a child element, so the receiver stores it with the same
     * type. Groups get groupchat messages, everyone else chat messages that ask for a receipt and
     * a read marker.
     */
    private MessagePacket createMessagePacket(Message message) {
        Conversation conversation = message.getConversation();
        MessagePacket packet = new MessagePacket();
        boolean muc = conversation.getMode() == Conversation.MODE_MULTI;
        // Groups receive groupchat stanzas addressed to the bare room JID; one-to-one chats are
        // addressed to the bare contact JID.
        packet.setType(muc ? MessagePacket.TYPE_GROUPCHAT : MessagePacket.TYPE_CHAT);
        packet.setTo(conversation.getJid().toBareJid());
        packet.setFrom(conversation.getAccount().getJid());
        // The stanza id is the remote id, which sendReadMarker later quotes in its displayed
        // marker.
        packet.setId(message.getRemoteMsgId());
        packet.setBody(message.getBody());
        // The numeric type travels as an attribute (for example type="10" for an event), and the
        // style only when the message has one.
        Element stars = packet.addChild("stars", NS_STARS);
        stars.setAttribute("type", String.valueOf(message.getType()));
        if (message.messageStyleString != null) {
            stars.setAttribute("style", message.messageStyleString);
        }
        if (!muc) {
            // Delivery receipts are requested only in one-to-one chats.
            packet.addChild("request", "urn:xmpp:receipts");
        }
        // Every message, group or not, is markable, so the peer may answer with read markers.
        packet.addChild("markable", "urn:xmpp:chat-markers:0");
        return packet;
    }

    /**
     * Sends an event line (body "name|||arg") to the conversation and shows it there.
     */
    public void pushEventToConversation(Conversation conversation, String event) {
        Message message = new Message(conversation, event, 0);
        message.setType(TYPE_EVENT);
        sendMessage(message);
    }

    /**
     * Tells the peer, or the group, that the user is typing ("composing") or stopped ("active").
     */
    public void sendChatState(Conversation conversation, String state) {
        Account account = conversation.getAccount();
        if (account.getStatus() != Account.State.ONLINE) {
            return;
        }
        MessagePacket packet = new MessagePacket();
        // Groups get groupchat stanzas and others chat stanzas; the child element is named after
        // the state itself, such as composing, in the chat-states namespace.
        packet.setType(conversation.getMode() == Conversation.MODE_MULTI ? MessagePacket.TYPE_GROUPCHAT : MessagePacket.TYPE_CHAT);
        packet.setTo(conversation.getJid().toBareJid());
        packet.setFrom(account.getJid());
        packet.addChild(state, NS_CHAT_STATES);
        account.getXmppConnection().sendMessagePacket(packet);
    }

    /**
     * Marks the conversation read and tells the peer which message was displayed last.
     */
    public void sendReadMarker(Conversation conversation) {
        // The conversation is marked read locally first, even when offline; the marker stanza goes
        // out only when a received message has a remote id and the account is online.
        Message last = markRead(conversation);
        Account account = conversation.getAccount();
        if (last == null || last.getRemoteMsgId() == null || account.getStatus() != Account.State.ONLINE) {
            return;
        }
        MessagePacket packet = new MessagePacket();
        boolean muc = conversation.getMode() == Conversation.MODE_MULTI;
        packet.setType(muc ? MessagePacket.TYPE_GROUPCHAT : MessagePacket.TYPE_CHAT);
        // In groups the marker goes to the room; in one-to-one chats to the full counterpart of
        // the message being marked.
        packet.setTo(muc ? conversation.getJid().toBareJid() : last.getCounterpart());
        packet.setFrom(account.getJid());
        // The displayed marker names the newest received message by its remote id, which covers
        // the messages before it.
        packet.addChild("displayed", "urn:xmpp:chat-markers:0").setAttribute("id", last.getRemoteMsgId());
        account.getXmppConnection().sendMessagePacket(packet);
    }

    /**
     * Marks every received message of the conversation read and returns the newest one.
     */
    public Message markRead(Conversation conversation) {
        Message last = null;
        // Only received messages count; after the loop, last is the last received one in list
        // order, or null if there is none.
        for (Message message : conversation.getMessages()) {
            if (message.getStatus() == Message.STATUS_RECEIVED) {
                last = message;
                if (!message.isRead()) {
                    message.markRead();
                    // Only messages that change are written, so calling this again costs no
                    // database writes.
                    databaseBackend.updateReadStatus(message);
                }
            }
        }
        // Screens are refreshed even when nothing changed.
        updateConversationUi();
        return last;
    }

    public void attachLocationToConversation(Conversation conversation, Uri uri, UiCallback<Message> callback) {
        // Nothing is stored or sent here; the location URI text becomes the body, and the caller
        // decides what to do with the message.
        callback.success(new Message(conversation, uri.toString(), conversation.getNextEncryption()));
    }

    /**
     * Copies the file into the app's storage; the upload starts when the message row is shown.
     */
    public void attachFileToConversation(Conversation conversation, Uri uri, UiCallback<Message> callback) {
        try {
            // Copying first means the upload reads a file the app owns.
            Uri local = fileBackend.moveFileToLocal(uri);
            // The body "title:" marks media not yet uploaded; onBind and sendMessage leave it
            // unsent until uploadMediasOfMessage rewrites the body.
            Message message = new Message(conversation, "title:", conversation.getNextEncryption());
            message.setType(TYPE_UPLOAD);
            message.setRelativeFilePath(local.getPath());
            callback.success(message);
        } catch (Exception e) {
            // Any failure, in the copy or in building the message, reaches the caller as the
            // could_not_attach_file string.
            callback.error(R.string.could_not_attach_file, null);
        }
    }


    public List<Contact> findContacts(Jid jid) {
        List<Contact> contacts = new ArrayList<>();
        for (Account account : accounts) {
            for (Contact contact : account.getRoster().getContacts()) {
                // Searches every account's roster and compares bare JIDs, so one person can appear
                // once per account.
                if (contact.getJid().toBareJid().equals(jid.toBareJid())) {
                    contacts.add(contact);
                }
            }
        }
        return contacts;
    }

    public void sendPresencePacket(Account account, PresencePacket packet) {
        XmppConnection connection = account.getXmppConnection();
        // Without a connection the packet is dropped silently.
        if (connection != null) {
            connection.sendPresencePacket(packet);
        }
    }

    /**
     * Adds the contact to the server roster and asks for its presence.
     */
    public void pushContactToServer(Contact contact) {
        Account account = contact.getAccount();
        // The contact is marked in-roster and asking, and stored, even when offline; the server is
        // told only if the account is online.
        contact.setOption(Contact.Options.IN_ROSTER);
        contact.setOption(Contact.Options.ASKING);
        account.getRoster().initContact(contact);
        databaseBackend.writeContact(contact);
        if (account.getStatus() == Account.State.ONLINE) {
            IqPacket iq = new IqPacket(IqPacket.TYPE.SET);
            iq.addChild("query", "jabber:iq:roster").addChild("item")
                    .setAttribute("jid", contact.getJid().toBareJid().toString());
            account.getXmppConnection().sendIqPacket(iq, null);
            // After the roster push, a subscription request asks for the contact's presence.
            sendPresencePacket(account, mPresenceGenerator.requestPresenceUpdatesFrom(contact));
        }
        updateRosterUi();
    }

    /**
     * Removes the contact from the server roster, which also ends both subscriptions.
     */
    public void deleteContactPackets(Contact contact) {
        Account account = contact.getAccount();
        // The local in-roster flag is cleared in memory, whatever the connection state; the
        // removal IQ goes out only when the account is online.
        contact.resetOption(Contact.Options.IN_ROSTER);
        if (account.getStatus() == Account.State.ONLINE) {
            IqPacket iq = new IqPacket(IqPacket.TYPE.SET);
            iq.addChild("query", "jabber:iq:roster").addChild("item")
                    .setAttribute("jid", contact.getJid().toBareJid().toString())
                    .setAttribute("subscription", "remove");
            account.getXmppConnection().sendIqPacket(iq, null);
        }
    }

    public void sendDeleteContactPresence(Contact contact, Account account) {
        // Unsubscribes both ways, from and to the contact, then clears both flags locally.
        sendPresencePacket(account, mPresenceGenerator.stopPresenceUpdatesTo(contact));
        sendPresencePacket(account, mPresenceGenerator.stopPresenceUpdatesFrom(contact));
        contact.resetOption(Contact.Options.FROM);
        contact.resetOption(Contact.Options.TO);
        updateRosterUi();
    }

    public void syncRosterToDisk(Account account) {
        databaseBackend.writeRoster(account.getRoster());
    }

    /**
     * Re-reads the profile of the contact with this JID from the backend.
     */
    public void syncTrueCounterContact(String jid) {
        Jid contactJid = toJid(jid);
        // Nothing happens for text that is not a JID or when there is no account; otherwise the
        // first account's roster supplies the contact.
        if (contactJid == null || accounts.isEmpty()) {
            return;
        }
        Account account = accounts.get(0);
        getProfileInfo(account, account.getRoster().getContact(contactJid), false);
    }

    /**
     * Fills the contact from its backend profile and stores it. With wait the call blocks (so it
     * must not run on the main thread), otherwise it runs in the background.
     */
    public void getProfileInfo(final Account account, final Contact contact, boolean wait) {
        Runnable fetch = () -> {
            // Credentials come from preferences; target_vid names the contact whose profile is
            // asked for.
            HashMap<String, String> params = credentials();
            params.put("target_vid", contact.getJid().toBareJid().toString());
            JsonObject profile = new OkHttpSync().call(AppUrl.GET_USER_PROFILE, null, null, params);
            // A missing reply or any retCode other than "0" leaves the contact unchanged.
            if (profile == null || !"0".equals(string(profile, "retCode"))) {
                return;
            }
            // The profile's name fills both the server name and the system name.
            contact.setServerName(string(profile, "name"));
            contact.setSystemName(string(profile, "name"));
            contact.setStarsUsername(string(profile, "stars_user_name"));
            contact.setNick(string(profile, "nick"));
            contact.setPhotoUri(string(profile, "image"));
            // show_as is read only when present; string() turns other missing fields into empty
            // strings.
            if (profile.has("show_as")) {
                contact.setShowAs(profile.get("show_as").getAsInt());
            }
            // The flag is cleared and the contact is stored, then the roster listeners are told on
            // the main thread.
            contact.getProfileInfo = false;
            contact.setAccount(account);
            account.getRoster().initContact(contact);
            databaseBackend.writeContact(contact);
            mHandler.post(this::updateRosterUi);
        };
        if (wait) {
            fetch.run();
        } else {
            new Thread(fetch).start();
        }
    }

    public void sendBlockRequest(Blockable blockable) {
        sendBlocking(blockable, "block", OnUpdateBlocklist.Status.BLOCKED);
    }

    public void sendUnblockRequest(Blockable blockable) {
        sendBlocking(blockable, "unblock", OnUpdateBlocklist.Status.UNBLOCKED);
    }

    /** Sends a blocking-command IQ (block or unblock) for the bare JID; the UI hears of a result. */
    private void sendBlocking(Blockable blockable, String command, OnUpdateBlocklist.Status done) {
        // A conversation uses its own account; any other blockable uses the first account.
        Account account = blockable instanceof Conversation ? ((Conversation) blockable).getAccount() : accounts.get(0);
        if (account.getStatus() != Account.State.ONLINE) {
            return;
        }
        IqPacket iq = new IqPacket(IqPacket.TYPE.SET);
        iq.addChild(command, "urn:xmpp:blocking").addChild("item")
                .setAttribute("jid", blockable.getBlockedJid().toBareJid().toString());
        account.getXmppConnection().sendIqPacket(iq, (a, response) -> {
            // Only a result reply reaches the blocklist listeners; an error reply changes nothing.
            if (response.getType() == IqPacket.TYPE.RESULT) {
                updateBlocklistUi(done);
            }
        });
    }

    /**
     * Enters the group with the account's local part as nick; history the database already has
     * is not sent again.
     */
    public void joinMuc(Conversation conversation) {
        Account account = conversation.getAccount();
        if (account.getStatus() != Account.State.ONLINE) {
            return;
        }
        PresencePacket packet = mPresenceGenerator.selfPresence(null);
        // The presence goes to the room under the user's nick (mucSelf), which is how the group is
        // entered.
        packet.setTo(mucSelf(conversation));
        Element history = packet.addChild("x", NS_MUC).addChild("history");
        long since = lastActivity(conversation);
        // History is asked for in seconds since the last local message: a message 90,000 ms old
        // gives seconds="90"; max with 0 keeps a future timestamp from producing a negative value.
        history.setAttribute("seconds", String.valueOf(Math.max(0, (System.currentTimeMillis() - since) / 1000)));
        account.getXmppConnection().sendPresencePacket(packet);
    }

    public Jid mucSelf(Conversation conversation) {
        return toJid(conversation.getJid().toBareJid() + "/" + conversation.getAccount().getJid().getLocalpart());
    }

    /**
     * The JID, or null when the text is not one.
     */
    public static Jid toJid(String jid) {
        try {
            // Null text gives null without an exception.
            return jid == null ? null : Jid.fromString(jid);
        } catch (InvalidJidException e) {
            return null;
        }
    }

    /**
     * A room we just created stays locked until its configuration is accepted; it is kept and
     * open to invited members.
     */
    public void configureNewRoom(final Conversation conversation) {
        IqPacket iq = new IqPacket(IqPacket.TYPE.SET);
        iq.setTo(conversation.getJid().toBareJid());
        // An owner query carrying a data form of type submit; FORM_TYPE is the first field,
        // marking the form as a room configuration.
        Element form = iq.addChild("query", NS_MUC + "#owner").addChild("x", "jabber:x:data");
        form.setAttribute("type", "submit");
        addField(form, "FORM_TYPE", NS_MUC + "#roomconfig");
        addField(form, "muc#roomconfig_persistentroom", "1");
        addField(form, "muc#roomconfig_membersonly", "1");
        addField(form, "muc#roomconfig_whois", "anyone");
        conversation.getAccount().getXmppConnection().sendIqPacket(iq, null);
    }

    private static void addField(Element form, String var, String value) {
        // Each field is written as a field element with a var attribute and one value child
        // holding the text.
        Element field = form.addChild("field");
        field.setAttribute("var", var);
        field.addChild("value").setContent(value);
    }

    public void invite(Conversation conversation, Jid contact) {
        Account account = conversation.getAccount();
        if (account.getStatus() != Account.State.ONLINE) {
            return;
        }
        // The contact becomes a member first, since configureNewRoom makes rooms members-only; the
        // invitation is then mediated by the room.
        setAffiliation(conversation, contact, "member", null);
        MessagePacket packet = new MessagePacket();
        packet.setTo(conversation.getJid().toBareJid());
        packet.setFrom(account.getJid());
        // The invite element names the contact's bare JID; the message itself is addressed to the
        // room.
        packet.addChild("x", NS_MUC + "#user").addChild("invite")
                .setAttribute("to", contact.toBareJid().toString());
        account.getXmppConnection().sendMessagePacket(packet);
    }

    public void pushSubjectToConference(Conversation conversation, String subject) {
        Account account = conversation.getAccount();
        if (account.getStatus() != Account.State.ONLINE) {
            return;
        }
        MessagePacket packet = new MessagePacket();
        packet.setType(MessagePacket.TYPE_GROUPCHAT);
        packet.setTo(conversation.getJid().toBareJid());
        packet.setFrom(account.getJid());
        // A groupchat message whose subject child changes the room's topic; offline calls return
        // without sending.
        packet.addChild("subject").setContent(subject);
        account.getXmppConnection().sendMessagePacket(packet);
    }

    public void changeAffiliationInConference(final Conversation conversation, final Jid jid,
                                              MucOptions.Affiliation affiliation, final OnAffiliationChanged callback) {
        // The enum name is lowercased into the protocol value, for example OWNER becomes "owner".
        setAffiliation(conversation, jid, affiliation.toString().toLowerCase(), (account, response) -> {
            if (response.getType() == IqPacket.TYPE.RESULT) {
                callback.onAffiliationChangedSuccessful(jid);
            } else {
                callback.onAffiliationChangeFailed(jid, R.string.could_not_change_affiliation);
            }
        });
    }

    private void setAffiliation(Conversation conversation, Jid jid, String affiliation,
                                OnIqPacketReceived callback) {
        IqPacket iq = new IqPacket(IqPacket.TYPE.SET);
        iq.setTo(conversation.getJid().toBareJid());
        iq.addChild("query", NS_MUC + "#admin").addChild("item")
                .setAttribute("jid", jid.toBareJid().toString())
                .setAttribute("affiliation", affiliation);
        conversation.getAccount().getXmppConnection().sendIqPacket(iq, callback);
    }

    public void changeRoleInConference(Conversation conversation, final String nick, MucOptions.Role role,
                                       final OnRoleChanged callback) {
        IqPacket iq = new IqPacket(IqPacket.TYPE.SET);
        iq.setTo(conversation.getJid().toBareJid());
        // Roles are set by nick, not JID, and the role enum name is lowercased the same way
        // affiliations are.
        iq.addChild("query", NS_MUC + "#admin").addChild("item")
                .setAttribute("nick", nick)
                .setAttribute("role", role.toString().toLowerCase());
        conversation.getAccount().getXmppConnection().sendIqPacket(iq, (account, response) -> {
            if (response.getType() == IqPacket.TYPE.RESULT) {
                callback.onRoleChangedSuccessful(nick);
            } else {
                callback.onRoleChangeFailed(nick, R.string.could_not_change_role);
            }
        });
    }

    public void createConferenceBookmark(Conversation conversation) {
        Account account = conversation.getAccount();
        // An existing bookmark for the room stops the call early, so no duplicate is added or
        // pushed.
        if (account.hasBookmarkFor(conversation.getJid())) {
            return;
        }
        Bookmark bookmark = new Bookmark(conversation.getJid().toBareJid(), conversation.getName());
        bookmark.setConversation(conversation);
        account.getBookmarks().add(bookmark);
        // The new bookmark is pushed with the whole list; offline, it is only kept in memory until
        // the next pushBookmarks call.
        pushBookmarks(account);
    }

    /**
     * Stores the account's bookmarks in its private XML storage on the server.
     */
    public void pushBookmarks(Account account) {
        if (account.getStatus() != Account.State.ONLINE) {
            return;
        }
        IqPacket iq = new IqPacket(IqPacket.TYPE.SET);
        // A private-storage set replaces the stored element, so every bookmark is written on each
        // push, not just the new one.
        Element storage = iq.addChild("query", "jabber:iq:private").addChild("storage", "storage:bookmarks");
        for (Bookmark bookmark : account.getBookmarks()) {
            Element conference = storage.addChild("conference");
            conference.setAttribute("jid", bookmark.getJid().toString());
            // Every room is stored with autojoin on and the account's local part as nick, the same
            // nick mucSelf uses when joining.
            conference.setAttribute("autojoin", "true");
            conference.addChild("nick").setContent(account.getJid().getLocalpart());
        }
        account.getXmppConnection().sendIqPacket(iq, null);
    }


    /**
     * Looks for a published avatar (PEP metadata) of the account.
     */
    public void checkForAvatar(Account account, final UiCallback<Avatar> callback) {
        IqPacket iq = new IqPacket(IqPacket.TYPE.GET);
        iq.setTo(account.getJid().toBareJid());
        // Queries the account's own metadata node on its bare JID.
        iq.addChild("pubsub", "http://jabber.org/protocol/pubsub").addChild("items")
                .setAttribute("node", "urn:xmpp:avatar:metadata");
        account.getXmppConnection().sendIqPacket(iq, (a, response) -> {
            // Metadata is parsed only from a result reply; an error or a result without usable
            // metadata ends in the error callback.
            Avatar avatar = response.getType() == IqPacket.TYPE.RESULT ? Avatar.parseMetadata(response) : null;
            // Both outcomes are delivered on the main thread; the error carries code 0 and no
            // message.
            mHandler.post(() -> {
                if (avatar != null) {
                    callback.success(avatar);
                } else {
                    callback.error(0, null);
                }
            });
        });
    }


    private HashMap<String, String> credentials() {
        HashMap<String, String> params = new HashMap<>();
        SharedPreferences preferences = getPreferences();
        // Missing preferences become empty strings; this map is sent as form fields.
        params.put("vid", preferences.getString("PREF_VID", ""));
        params.put("vpasswd", preferences.getString("PREF_VPASS", ""));
        return params;
    }

    private JsonObject jsonCredentials() {
        JsonObject body = new JsonObject();
        SharedPreferences preferences = getPreferences();
        // The JSON calls carry the password under "vpass", where the form calls use "vpasswd".
        body.addProperty("vid", preferences.getString("PREF_VID", ""));
        body.addProperty("vpass", preferences.getString("PREF_VPASS", ""));
        return body;
    }

    private static HashMap<String, String> action(String action) {
        HashMap<String, String> header = new HashMap<>();
        // The JSON backend chooses its operation from this "action" header.
        header.put("action", action);
        return header;
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // Missing keys and JSON null both read as "", so callers can compare with "0" or "success"
        // without null checks.
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    /**
     * Shared callback for calls whose answer is not needed: success is ignored and failures are
     * only logged.
     */
    private static final ResponseCallback IGNORE = new ResponseCallback() {
        @Override
        public void onSuccess(JsonObject result) {
        }

        @Override
        public void onFailed(Exception e) {
            Logger.e("StarsConnect", String.valueOf(e));
        }
    };

    /**
     * Tells the backend which app version the user runs; once accepted it is not sent again for
     * this version.
     */
    public void updateApiVersion(String vid, String vpass) {
        final int versionCode;
        String versionName;
        try {
            // Both values come from the installed package; if the package cannot be found, nothing
            // is sent.
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("vid", vid);
        params.put("vpasswd", vpass);
        params.put("app_version", versionName);
        params.put("client_type", XmppActivity.getClientType());
        new OkHttpAsync().callAsJsonReq(AppUrl.UPDATE_APP_VERSION, null, null, params, new ResponseCallback() {
            @Override
            public void onSuccess(JsonObject result) {
                // Only retCode "0" stores the version code, which records that this version was
                // reported.
                if ("0".equals(string(result, "retCode"))) {
                    getPreferences().edit().putInt("PREF_APP_VERSION_UPDATE", versionCode).apply();
                }
            }

            @Override
            public void onFailed(Exception e) {
                IGNORE.onFailed(e);
            }
        });
    }

    /**
     * Registers the push token; an empty one is taken from the last token the app received.
     */
    public void updateFirebaseToken(String vid, String vpass, String token) {
        if (token == null || token.isEmpty()) {
            // An empty or null token falls back to the one kept in app data under GLOBAL_PREF /
            // FIREBASE_TOKEN.
            token = AppData.getString("GLOBAL_PREF", this, "FIREBASE_TOKEN");
        }
        // With no token from either source, nothing is sent.
        if (token == null || token.isEmpty()) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("vid", vid);
        params.put("vpasswd", vpass);
        params.put("token", token);
        params.put("client_type", XmppActivity.getClientType());
        new OkHttpAsync().callAsJsonReq(AppUrl.VCLIK_USER_TOKEN_UPDATE, null, null, params, IGNORE);
    }

    /**
     * Fetches the user's own friend code and keeps it in the app data.
     */
    public void get_my_star_pin(Jid jid, Account account) {
        HashMap<String, String> params = new HashMap<>();
        params.put("vid", jid.toBareJid().toString());
        params.put("vpasswd", account.getEncodedPassword());
        params.put("caller_vid", account.getJid().toBareJid().toString());
        new OkHttpAsync().callAsJsonReq(AppUrl.GET_STAR_PIN, null, null, params, new ResponseCallback() {
            @Override
            public void onSuccess(JsonObject result) {
                // The pin is saved only when the key is present in the reply; failures are only
                // logged.
                if (result.has("star_pin")) {
                    AppData.save(StarsConnect.this, "star_pin", string(result, "star_pin"));
                }
            }

            @Override
            public void onFailed(Exception e) {
                IGNORE.onFailed(e);
            }
        });
    }

    public void getParentRequest(ResponseCallback callback) {
        // Sends the credentials as the JSON body with the action get_parent_list; the caller's
        // callback gets the raw reply.
        new OkHttpAsync().callAsJsonReq(AppUrl.GET_STARS_APP, action("get_parent_list"), jsonCredentials(), null, callback);
    }

    /**
     * Accepts or declines a parent's request to link with this account.
     */
    public void handleParentRequestStatus(String status, String parentVid, ResponseCallback callback) {
        JsonObject body = jsonCredentials();
        body.addProperty("parent_vid", parentVid);
        body.addProperty("status", status);
        // status and parent_vid are passed through unchanged to the update_parent_request action.
        new OkHttpAsync().callAsJsonReq(AppUrl.GET_STARS_APP, action("update_parent_request"), body, null, callback);
    }

    /**
     * Refreshes the cached list of friend requests sent and received (AppData "PENDING_CONTACTS",
     * the raw reply); the callback runs whether or not the server answered.
     */
    public void getSentRequestList(final EmptyResponseCallBack callBack) {
        new OkHttpAsync().callAsJsonReq(AppUrl.GET_PENDING_CONTACTS, null, null, credentials(), new ResponseCallback() {
            @Override
            public void onSuccess(JsonObject result) {
                if ("0".equals(string(result, "retCode"))) {
                    // The cache is replaced only on retCode "0"; on any other answer the previous
                    // copy stays.
                    AppData.save(StarsConnect.this, "PENDING_CONTACTS", result.toString());
                }
                callBack.onResponseReceived();
            }

            @Override
            public void onFailed(Exception e) {
                callBack.onResponseReceived();
            }
        });
    }

    /**
     * Asks the backend for the user's own profile; the raw reply goes to the callback.
     */
    public void getUserId(final ResponseCallBack callBack) {
        HashMap<String, String> params = credentials();
        // The profile asked for is the user's own, since the target equals the vid from
        // preferences.
        params.put("target_vid", params.get("vid"));
        new OkHttpAsync().callAsJsonReq(AppUrl.GET_USER_PROFILE, null, null, params, new ResponseCallback() {
            @Override
            public void onSuccess(JsonObject result) {
                // The callback receives the whole reply as JSON text, or null on failure, with
                // null as the second argument either way.
                callBack.onResponseReceived(result.toString(), null);
            }

            @Override
            public void onFailed(Exception e) {
                callBack.onResponseReceived(null, null);
            }
        });
    }

    public void sendExceptionToServer(String title, String exception) {
        JsonObject body = jsonCredentials();
        body.addProperty("title", title);
        body.addProperty("exception", exception);
        body.addProperty("client_type", XmppActivity.getClientType());
        // The report goes to the log_exception action; its outcome is only logged on failure.
        new OkHttpAsync().callAsJsonReq(AppUrl.GET_STARS_APP, action("log_exception"), body, null, IGNORE);
    }

    /**
     * Media of a conversation that the server keeps, newest first, between two timestamps.
     */
    public void getMediaHistory(String jid, Account account, final String conversationUuid, String end, String start,
                                int limit, final MediaMessageCallback callback) {
        JsonObject body = jsonCredentials();
        body.addProperty("jid", jid);
        body.addProperty("end", end);
        body.addProperty("start", start);
        body.addProperty("limit", limit);
        new OkHttpAsync().callAsJsonReq(AppUrl.GET_STARS_APP, action("get_media_history"), body, null, new ResponseCallback() {
            @Override
            public void onSuccess(JsonObject result) {
                ArrayList<MediaEntity> entities = new ArrayList<>();
                // A reply without a media array counts as no media.
                JsonArray media = result.has("media") ? result.getAsJsonArray("media") : new JsonArray();
                for (JsonElement element : media) {
                    JsonObject item = element.getAsJsonObject();
                    // Each item becomes an entity tied to the given conversation uuid; missing
                    // fields read as "".
                    entities.add(new MediaEntity(conversationUuid, string(item, "body"), string(item, "message_id"),
                            string(item, "sender"), string(item, "timestamp")));
                }
                callback.OnMediaMessageRetrieved(entities);
            }

            @Override
            public void onFailed(Exception e) {
                // On failure the callback gets an empty list, so each call reaches the callback
                // exactly once.
                callback.OnMediaMessageRetrieved(new ArrayList<>());
            }
        });
    }

    /**
     * Uploads one file; the callback gets the resource id the server gave it.
     */
    public void uploadForSharing(Account account, String mime, String caption, String name, File file,
                                 final UploadCallBack callBack) {
        upload(account, mime, file, new UploadListener() {
            @Override
            public void onSuccess(JsonObject result) {
                // Only a status of "success" counts; the callback then gets the mime type and the
                // server's res_id.
                if ("success".equals(string(result, "status"))) {
                    callBack.complete(mime, string(result, "res_id"));
                } else {
                    callBack.error();
                }
            }

            @Override
            public void onFailed(Exception e) {
                callBack.error();
            }

            @Override
            public void progress(int progress) {
            }
        });
    }

    private void upload(Account account, String mime, File file, UploadListener listener) {
        HashMap<String, String> header = new HashMap<>();
        header.put("vid", account.getJid().toBareJid().toString());
        header.put("passwd", account.getEncodedPassword());
        header.put("client_type", "Android");
        header.put("res_mime", mime);
        // res_type is the part of the mime type before the slash: "image/jpeg" gives "image", and
        // text with no slash is taken whole.
        header.put("res_type", mime.substring(0, mime.indexOf('/') < 0 ? mime.length() : mime.indexOf('/')));
        OkHttpUpload client = new OkHttpUpload();
        // The file goes in the multipart field "picture"; the account's bare JID and encoded
        // password travel in the headers.
        client.addMedia(mime, file, "picture");
        client.call(AppUrl.VCLIK_ADD_URL, header, null, listener);
    }

    /**
     * Uploads the files of an outgoing media message one by one, then sends the message with the
     * resource ids ("image_send_request id:a|||b title:caption"). Progress goes out as the local
     * broadcast "custom-event-name".
     */
    public void uploadMediasOfMessage(Gson gson, String cacheDir, final Account account, final String caption, final int type,
                                      final String mime, final HashMap<String, uploadStatus> statuses, final String[] paths,
                                      final Message message, final UploadCallBack callBack) {
        // the files went out already when the body is no longer "title:…" (a row made anew, a restart)
        if (!message.getBody().startsWith("title:")) {
            // The callback is told the message is done, with null kind and ids.
            callBack.complete(null, null);
            return;
        }
        final String key = message.getUuid();
        // Upload progress is kept per message uuid in the caller's map, so a retry with the same
        // map resumes at the first file not yet uploaded.
        uploadStatus status = statuses.get(key);
        if (status == null) {
            status = new uploadStatus();
            status.res_id = new HashMap<>();
            // reqeusted holds the number of files; processed starts at the field's default and
            // counts finished uploads.
            status.reqeusted = paths.length;
            status.message_type = type;
            statuses.put(key, status);
        }
        uploadNext(account, caption, mime, status, paths, message, callBack);
    }

    private void uploadNext(final Account account, final String caption, final String mime, final uploadStatus status,
                            final String[] paths, final Message message, final UploadCallBack callBack) {
        // All files are done; this branch builds the final body and sends the message.
        if (status.processed >= paths.length) {
            List<String> ids = new ArrayList<>();
            for (String path : paths) {
                // Ids are collected in the order of paths, not in the order uploads finished.
                ids.add(status.res_id.get(path));
            }
            // The kind comes from the mime prefix: "video/…" and "audio/…" map to their names, and
            // any other type becomes "image".
            String kind = mime.startsWith("video") ? "video" : mime.startsWith("audio") ? "audio" : "image";
            // Example: ids a and b with mime "video/mp4" and caption "hi" give "video_send_request
            // id:a|||b title:hi"; the body no longer starts with "title:", so onBind may send it.
            message.setBody(kind + "_send_request id:" + android.text.TextUtils.join("|||", ids) + " title:" + caption);
            message.setStatus(Message.STATUS_SEND);
            databaseBackend.updateMessage(message);
            Account messageAccount = message.getConversation().getAccount();
            // Offline, the message is stored as waiting instead, and the next bind sends it.
            if (messageAccount.getStatus() == Account.State.ONLINE) {
                messageAccount.getXmppConnection().sendMessagePacket(createMessagePacket(message));
            } else {
                message.setStatus(Message.STATUS_WAITING);
                databaseBackend.updateMessage(message);
            }
            // The callback gets the kind and the joined ids, the same text that went into the
            // body.
            callBack.complete(kind, android.text.TextUtils.join("|||", ids));
            return;
        }
        // The next file is the one at index processed; each success calls uploadNext again, so the
        // files upload one at a time, in order.
        final String path = paths[status.processed];
        upload(account, mime, new File(path), new UploadListener() {
            @Override
            public void onSuccess(JsonObject result) {
                if (!"success".equals(string(result, "status"))) {
                    // A reply without status "success" is handled like a failed request.
                    onFailed(null);
                    return;
                }
                status.res_id.put(path, string(result, "res_id"));
                // The id is recorded before the counter moves, so a resumed upload never skips a
                // file without an id.
                status.processed++;
                uploadNext(account, caption, mime, status, paths, message, callBack);
            }

            @Override
            public void onFailed(Exception e) {
                // A failure marks the message send-failed and stops the chain; processed keeps
                // pointing at the failed file.
                message.setStatus(Message.STATUS_SEND_FAILED);
                databaseBackend.updateMessage(message);
                callBack.error();
            }

            @Override
            public void progress(int progress) {
                // Progress is broadcast with the file path under "res_id", so receivers can tell
                // which file is moving.
                Intent intent = new Intent("custom-event-name");
                intent.putExtra("res_id", path);
                intent.putExtra("progress", progress);
                LocalBroadcastManager.getInstance(StarsConnect.this).sendBroadcast(intent);
            }
        });
    }

    /**
     * Downloads a resource of a received media message into the app's image folder.
     */
    public void downloadMedia(Message message, Account account, final String resId, final DownloadCallBack callBack) {
        // The file is named after the resource id in the image folder, so repeated downloads write
        // to the same place.
        final File target = new File(FileBackend.getConversationsImageDirectory(), resId);
        download(account, resId, target, new Progress() {
            @Override
            public void update(long percent) {
                callBack.onDownloadProgressUpdated(percent);
            }

            @Override
            public void done(boolean success) {
                if (success) {
                    callBack.onDownloadCompleted(target);
                } else {
                    callBack.onDownloadErrorOccurred();
                }
            }
        });
    }

    /**
     * Shows a gallery item from the local copy, downloading it first when there is none.
     */
    public void checkAndDownloadMedia(final String resId, final GalleryDownloadCallBack callBack) {
        final File target = new File(FileBackend.getConversationsImageDirectory(), resId);
        // Only finished downloads exist under this name, because download writes to a ".part" file
        // and renames it at the end.
        if (target.exists()) {
            callBack.onDownloadCompleted(resId, target);
            return;
        }
        // Gallery downloads use the first account's credentials.
        download(accounts.get(0), resId, target, new Progress() {
            @Override
            public void update(long percent) {
                callBack.onDownloadProgressUpdated(percent);
            }

            @Override
            public void done(boolean success) {
                // Only a successful download reaches this callback; on failure, no completion
                // callback is made.
                if (success) {
                    callBack.onDownloadCompleted(resId, target);
                }
            }
        });
    }

    /**
     * update receives whole percents from 0 to 100, posted to the main thread, and done is called
     * once at the end.
     */
    private interface Progress {
        void update(long percent);

        void done(boolean success);
    }

    private void download(final Account account, final String resId, final File target, final Progress progress) {
        new Thread(() -> {
            // The resource id and the account's credentials are sent as query parameters of the
            // download URL.
            String url = Uri.parse(AppUrl.DOWNLOAD_URL).buildUpon()
                    .appendQueryParameter("id", resId)
                    .appendQueryParameter("vid", account.getJid().toBareJid().toString())
                    .appendQueryParameter("vpass", account.getEncodedPassword())
                    .build().toString();
            boolean success = false;
            // Data goes to "<target>.part" first, so the target name appears only when the file is
            // complete.
            File part = new File(target.getPath() + ".part");
            try (Response response = com.brivania.networking.caller.MyOkhttpClient.getClient()
                    .newCall(new Request.Builder().url(url).build()).execute()) {
                // A non-success status or an empty body ends with done(false), without writing a
                // file.
                if (response.isSuccessful() && response.body() != null) {
                    target.getParentFile().mkdirs();
                    // OkHttp reports -1 for an unknown length; in that case no progress is posted,
                    // and done still follows.
                    long total = response.body().contentLength();
                    long read = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(part)) {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            read += n;
                            if (total > 0) {
                                // Example: 4096 of 16384 bytes read gives 4096 * 100 / 16384 = 25.
                                final long percent = read * 100 / total;
                                mHandler.post(() -> progress.update(percent));
                            }
                        }
                    }
                    // Success means the rename worked; if it fails, the ".part" file is left
                    // behind and done(false) follows.
                    success = part.renameTo(target);
                }
            } catch (Exception e) {
                // Any exception, from the network or the file writes, is logged with the resource
                // id and ends as failure.
                Logger.logMediaDownloadError(resId, "", "", String.valueOf(e));
            }
            final boolean result = success;
            // done is posted exactly once, after the stream and response are closed.
            mHandler.post(() -> progress.done(result));
        }).start();
    }


    /**
     * On API 33 and newer the granular image and video permissions are needed; older versions ask
     * for the external storage read and write pair.
     */
    private static final String[] STORAGE_PERMISSIONS = Build.VERSION.SDK_INT >= 33
            ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
            : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * True when the media permissions are granted; otherwise asks for them and returns false.
     */
    public static boolean checkAppPermissions(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : STORAGE_PERMISSIONS) {
            // Only the permissions not yet granted are collected and asked for.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // The request uses code 1; the result arrives in the activity's permission callback, not
        // here.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1);
        return false;
    }

    /**
     * Explains why the permission is needed and leads to the app's system settings.
     */
    public static void showConfirmDialog(final Context context) {
        // Cancel just closes the dialog; the positive button opens this package's system details
        // page, where the permission can be granted.
        new AlertDialog.Builder(context)
                .setMessage(R.string.permission_required_msg)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.app_settings, (dialog, which) -> context.startActivity(
                        new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null))))
                .create().show();
    }
}
