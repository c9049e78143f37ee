/*
 * Stores accounts, conversations, messages, contacts and several side tables (gallery, quick
 * messages, read markers, deleted message ids, activity logs) in one SQLite database, and maps
 * rows to and from entity objects. getInstance hands out one helper per application context.
 * onCreate builds the current schema, and onUpgrade moves an older database file forward step by
 * step. Reads go through getReadableDatabase, and writes go through the overridden
 * getWritableDatabase, which turns foreign keys on so that account and conversation deletes
 * cascade. Creating, updating or loading accounts also pushes an account into StarsApplication and
 * MainApplication, so this class also sets the in-memory current account.
 */
package com.evtavia.stars.persistance;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.ActivityLogEntity;
import com.evtavia.stars.entities.Contact;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.entities.MediaEntity;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.entities.QuickMessage;
import com.evtavia.stars.entities.ReadMarker;
import com.evtavia.stars.entities.Roster;
import com.evtavia.stars.xmpp.jid.Jid;
import com.brivania.common.Logger;
import com.brivania.common.MainApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DatabaseBackend extends SQLiteOpenHelper {

    /**
     * Cached helper returned by getInstance; it is replaced whenever a different application
     * context asks for it.
     */
    private static DatabaseBackend instance = null;
    /**
     * Shared by onCreate and the version 5 upgrade step, which drops contacts and rebuilds it from
     * this text. Any column added here must also get a guarded ALTER in onUpgrade.
     * UNIQUE(accountUuid, jid) ON CONFLICT REPLACE turns every plain insert of an existing contact
     * into a replace, and writeRoster, writeContact and markContactDeleted rely on that.
     */
    private static String CREATE_CONTACTS_STATEMENT = "create table contacts("
            + "accountUuid TEXT, "
            + "servername TEXT, "
            + "systemname TEXT,"
            + "jid TEXT,"
            + "pgpkey TEXT,"
            + "photouri TEXT,"
            + "options NUMBER,"
            + "groupchatcontact NUMBER,"
            + "systemaccount NUMBER, "
            + "avatar TEXT, "
            + "last_presence TEXT, "
            + "last_time NUMBER, "
            + "status TEXT, "
            + "deleted_timestamp TEXT, "
            + "stars_user_name TEXT, "
            + "nick TEXT, "
            + "show_as INTEGER DEFAULT 0, "
            + "groups TEXT, "
            + "FOREIGN KEY(accountUuid) REFERENCES accounts(uuid) ON DELETE CASCADE, " + "UNIQUE(accountUuid, jid) ON CONFLICT REPLACE" + ");";
    /**
     * The message_id primary key uses ON CONFLICT REPLACE, so adding a quick message with an
     * existing id overwrites its text instead of failing.
     */
    private static String CREATE_QUICK_MESSAGES_TABLE = "create table quickmessages( message_id TEXT PRIMARY KEY ON CONFLICT REPLACE, message TEXT NOT NULL );";
    /**
     * Has no unique constraint; updateReadMarker itself keeps one row per conversation and sender
     * by updating before it inserts.
     */
    private static String CREATE_READ_MARKERS_TABLE = "create table readmarkers( "
            + "id INTEGER PRIMARY KEY AUTOINCREMENT , "
            + "sender TEXT,"
            + "conversationUuid TEXT, "
            + "message_id TEXT, "
            + "timestamp NUMBER "
            + " );";
    /**
     * Filled by writeDeletedMsg, which stores only message_id, so conversationUuid stays null for
     * rows written there.
     */
    private static String CREATE_DELETE_MSG_TABLE = "create table deleted_msg( "
            + "id INTEGER PRIMARY KEY AUTOINCREMENT , "
            + "conversationUuid TEXT, "
            + "message_id TEXT"
            + " );";

    /**
     * The AUTOINCREMENT id is the key that removeActivityLogs deletes by.
     */
    private static String CREATE_ACTIVITY_LOG_TABLE = "create table activity_logs( "
            + "id INTEGER PRIMARY KEY AUTOINCREMENT , "
            + "event_name TEXT, "
            + "jid TEXT, "
            + "duration TEXT, "
            + "group_jid TEXT, "
            + "timestamp NUMBER"
            + " );";

    private final String TAG = DatabaseBackend.class.getSimpleName();

    /**
     * Holds the application context, never an activity, so that getInstance can tell whether the
     * cached helper belongs to the current application.
     */
    private final Context application;

    private DatabaseBackend(Context context) {
        // Opens the file "history" at schema version 23; raising this number is what makes
        // SQLiteOpenHelper call onUpgrade with the old and new versions.
        super(context, "history", null, 23);
        this.application = context;
    }

    /**
     * Lazy singleton, one helper per application: a new application (a new process, or a test's
     * fresh app) gets a helper on its own data folder instead of the previous one's.
     */
    public static synchronized DatabaseBackend getInstance(Context context) {
        // Using the application context keeps the long-lived singleton from holding a
        // shorter-lived context passed by the caller.
        Context application = context.getApplicationContext();
        // Identity comparison: an equal but different application object still gets a fresh
        // helper.
        if (instance == null || instance.application != application) {
            instance = new DatabaseBackend(application);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite turns foreign keys off by default for each connection; enabling them here makes
        // the cascades below apply while the schema is first populated.
        db.execSQL("PRAGMA foreign_keys=ON;");
        // Parent of contacts and conversations; deleting an account row cascades to both while
        // foreign keys are on.
        db.execSQL("create table accounts("
                + "uuid TEXT PRIMARY KEY,"
                + "username TEXT,"
                + "server TEXT,"
                + "password TEXT,"
                + "rosterversion TEXT,"
                + "options NUMBER, "
                + "avatar TEXT, "
                + "keys TEXT)");

        // Deleting a conversation cascades to its messages; the contacts and conversations
        // cascades from accounts make deleteAccount remove a whole account's history.
        db.execSQL("create table conversations ("
                + "uuid TEXT PRIMARY KEY, "
                + "name TEXT, "
                + "contactUuid TEXT, "
                + "accountUuid TEXT, "
                + "contactJid TEXT, "
                + "created NUMBER, "
                + "status NUMBER, "
                + "subject TEXT, "
                + "mode NUMBER, "
                + "attributes TEXT, "
                + "FOREIGN KEY(accountUuid) REFERENCES accounts(uuid) ON DELETE CASCADE);");
        // Default read_status is 1 and isURL is 0, so rows inserted without those values count as
        // read and not URL messages.
        db.execSQL("create table messages( "
                + "uuid TEXT PRIMARY KEY, "
                + "conversationUuid TEXT, "
                + "timeSent NUMBER, " + "counterpart TEXT, "
                + "trueCounterpart TEXT,"
                + "body TEXT, "
                + "encryption NUMBER, "
                + "status NUMBER,"
                + "type NUMBER, "
                + "relativeFilePath TEXT, "
                + "serverMsgId TEXT, "
                + "style TEXT, "
                + "metadata TEXT, "
                + "isURL INTEGER DEFAULT 0 , "
                + "read_status INTEGER DEFAULT 1 , "
                + "remoteMsgId TEXT, "
                + "FOREIGN KEY(conversationUuid) REFERENCES conversations(uuid) ON DELETE CASCADE);");
        // Gallery rows are keyed by message_id, not by a foreign key, so they are not removed by
        // cascades; markSingleMessageDeleted deletes them explicitly.
        db.execSQL("create table gallery(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "conversationUuid TEXT," +
                "body TEXT," +
                "message_id TEXT," +
                "sender TEXT," +
                "timestamp TEXT)");
        // Tables without foreign keys to each other are created after accounts so that the
        // contacts reference target already exists.
        db.execSQL(CREATE_CONTACTS_STATEMENT);
        db.execSQL(CREATE_QUICK_MESSAGES_TABLE);
        db.execSQL(CREATE_READ_MARKERS_TABLE);
        db.execSQL(CREATE_DELETE_MSG_TABLE);
        db.execSQL(CREATE_ACTIVITY_LOG_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs only when the upgrade crosses its version, so an upgrade from any old
        // version applies every later step in order; the contacts columns are added only when the
        // version 5 step has not just rebuilt the table with them.
        if (oldVersion < 2 && newVersion >= 2) {
            // Sets the bit with value 8 in every account's options while keeping the other bits.
            db.execSQL("update accounts set options = options | 8");
        }
        if (oldVersion < 3 && newVersion >= 3) {
            // Steps that add columns already in onCreate's statements bring old files to the same
            // shape that a fresh install gets.
            db.execSQL("ALTER TABLE messages ADD COLUMN type NUMBER");
        }
        if (oldVersion < 5 && newVersion >= 5) {
            // Rebuilds contacts with the current full statement, so every later contacts column
            // already exists; the later contacts steps are therefore guarded by oldVersion >= 5.
            db.execSQL("DROP TABLE contacts");
            db.execSQL(CREATE_CONTACTS_STATEMENT);
            // Clears each account's stored roster version together with the emptied contacts
            // table.
            db.execSQL("UPDATE accounts SET rosterversion = NULL");
        }
        if (oldVersion < 6 && newVersion >= 6) {
            db.execSQL("ALTER TABLE messages ADD COLUMN trueCounterpart TEXT");
        }
        if (oldVersion < 7 && newVersion >= 7) {
            db.execSQL("ALTER TABLE messages ADD COLUMN remoteMsgId TEXT");
            // A file older than 5 had contacts rebuilt above with avatar included, and adding the
            // column again would throw a duplicate column error.
            if (oldVersion >= 5) db.execSQL("ALTER TABLE contacts ADD COLUMN avatar TEXT");
            db.execSQL("ALTER TABLE accounts ADD COLUMN avatar TEXT");
        }
        if (oldVersion < 8 && newVersion >= 8) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN attributes TEXT");
        }
        // Example: upgrading from 4 rebuilds contacts at step 5 and skips this step, while
        // upgrading from 8 adds the two columns here.
        if (oldVersion >= 5 && oldVersion < 9 && newVersion >= 9) {
            db.execSQL("ALTER TABLE contacts ADD COLUMN last_time NUMBER");
            db.execSQL("ALTER TABLE contacts ADD COLUMN last_presence TEXT");
        }

        if (oldVersion < 10 && newVersion >= 10) {
            db.execSQL("ALTER TABLE messages ADD COLUMN relativeFilePath TEXT");
        }
        // Besides adding groups, this empties contacts and clears every roster version, as step 13
        // does for files older than 13.
        if (oldVersion >= 5 && oldVersion < 11 && newVersion >= 11) {
            db.execSQL("ALTER TABLE contacts ADD COLUMN groups TEXT");
            db.execSQL("delete from contacts");
            db.execSQL("update accounts set rosterversion = NULL");
        }
        if (oldVersion < 12 && newVersion >= 12) {
            db.execSQL("ALTER TABLE messages ADD COLUMN serverMsgId TEXT");
        }
        if (oldVersion < 13 && newVersion >= 13) {
            db.execSQL("delete from contacts");
            db.execSQL("update accounts set rosterversion = NULL");
        }
        if (oldVersion < 14 && newVersion >= 14) {
            db.execSQL("ALTER TABLE messages ADD COLUMN style TEXT");
        }
        if (oldVersion >= 5 && oldVersion < 15 && newVersion >= 15) {
            db.execSQL("ALTER TABLE contacts ADD COLUMN stars_user_name TEXT");
            db.execSQL("ALTER TABLE contacts ADD COLUMN nick TEXT");
            db.execSQL("ALTER TABLE contacts ADD COLUMN show_as INTEGER DEFAULT 0");
        }
        if (oldVersion < 16 && newVersion >= 16) {
            // New tables are created with the same constants that onCreate uses, so both paths
            // produce identical definitions.
            db.execSQL(CREATE_QUICK_MESSAGES_TABLE);
        }
        if (oldVersion >= 5 && oldVersion < 17 && newVersion >= 17) {
            // These columns hold the value "-10" written by markContactDeleted, the value 1
            // written by updateContact, and the deletion timestamp.
            db.execSQL("ALTER TABLE contacts ADD COLUMN status TEXT");   //contact status
            db.execSQL("ALTER TABLE contacts ADD COLUMN deleted_timestamp TEXT"); //timestamp of a deleted contact
        }
        if (oldVersion < 18 && newVersion >= 18) {
            // The default of 1 applies to every existing row, so messages stored before this
            // version read as already read.
            db.execSQL("ALTER TABLE messages ADD COLUMN read_status INTEGER DEFAULT 1 ");
        }
        if (oldVersion < 19 && newVersion >= 19) {
            // Keep this definition identical to the gallery statement in onCreate, since the two
            // are written out separately.
            db.execSQL("create table gallery(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT ," +
                    "conversationUuid TEXT," +
                    "body TEXT," +
                    "message_id TEXT," +
                    "sender TEXT," +
                    "timestamp TEXT)");
        }
        // Adds the columns written by updateMetadata and the isURL flag read back through
        // Message.fromCursor.
        if (oldVersion < 20 && newVersion >= 20) {
            db.execSQL("ALTER TABLE messages ADD COLUMN metadata TEXT ");
            db.execSQL("ALTER TABLE messages ADD COLUMN isURL INTEGER DEFAULT 0");
        }
        if (oldVersion < 21 && newVersion >= 21) {
            db.execSQL(CREATE_READ_MARKERS_TABLE);
        }
        if (oldVersion < 22 && newVersion >= 22) {
            db.execSQL(CREATE_DELETE_MSG_TABLE);
        }
        // Keep the last step in step with the version passed to the constructor; a version raised
        // without a matching step here leaves upgraded files without the new schema.
        if (oldVersion < 23 && newVersion >= 23) {
            db.execSQL(CREATE_ACTIVITY_LOG_TABLE);
        }
        Logger.d(TAG, "DB upgraded from " + oldVersion + " to " + newVersion);
    }

    /**
     * Inserts the conversation's full content values; a duplicate uuid makes insert fail and
     * leaves the existing row.
     */
    public void createConversation(Conversation conversation) {
        Logger.d(TAG, "createConversation == ");
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("conversations", null, conversation.getContentValues());
    }

    public void createMessage(Message message) {
        Logger.d(TAG, "CreateMessage Processing Message Adding message A1 " + message.getBody() + " " + message.getUuid() + " " + message.getContentValues());
        Logger.d(TAG, "CreateMessage Processing Message Adding message A1 " + message.getBody() + " type " + message.getType() + " status " + message.getStatus());

        // Received messages keep the remote id they arrived with. Other messages with no remote id
        // take their own uuid, so later lookups by remoteMsgId (markSingleMessageDeletedWithId,
        // doesMessageExist) can find them.
        if (message.getStatus() == Message.STATUS_RECEIVED) {
            message.setRemoteMsgId(message.getRemoteMsgId());
        } else if (message.getRemoteMsgId() == null || message.getRemoteMsgId().isEmpty()) {
            message.setRemoteMsgId(message.getUuid());
        } else {
            message.setRemoteMsgId(message.getRemoteMsgId());
        }
        // serverMsgId is overwritten with the uuid for every message stored here, whatever value
        // it held before.
        message.setServerMsgId(message.getUuid());

        Logger.d(TAG, "CreateMessage Processing Message Adding message A2 " + message.getBody() + " " + message.getUuid() + " " + message.getContentValues());
        SQLiteDatabase db = this.getWritableDatabase();
        // Content values are read after the id changes above, so the row stores the adjusted
        // remoteMsgId and serverMsgId.
        db.insert("messages", null, message.getContentValues());
        Logger.d(TAG, "CreateMessage Processing Message Adding message B1 " + message.getBody() + " " + message.getRemoteMsgId() + " " + message.getServerMsgId());

    }

    /**
     * Plain insert into gallery; nothing stops two rows with the same message_id.
     */
    public void addGallery(final MediaEntity mediaEntity) {
        Logger.d(TAG, "Adding Message in Gallery  " + mediaEntity.getConversationUuid() + " " + mediaEntity.getBody());
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("gallery", null, mediaEntity.getContentValues());
        Logger.d(TAG, "Adding Message in Gallery added  " + mediaEntity.getConversationUuid() + " " + mediaEntity.getBody());
    }

    /**
     * Returns every gallery row of the conversation with uuid conversationUuid, in cursor order. The list is
     * empty when none exist.
     */
    public ArrayList<MediaEntity> getAllGallery(String conversationUuid) {
        ArrayList<MediaEntity> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String SELECT_QUERY;
        SELECT_QUERY = "SELECT * FROM gallery WHERE conversationUuid = ?";
        Logger.e("Query", SELECT_QUERY + " " + conversationUuid);

        Cursor cursor = db.rawQuery(SELECT_QUERY, new String[]{conversationUuid});
        // The do-while needs a first row, so it runs only when the cursor has at least one; an
        // empty result returns the empty list.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                MediaEntity mediaEntity = MediaEntity.fromCursor(cursor);
                // getColumnIndex returns -1 when the column is missing, which makes getString
                // throw; gallery always has a timestamp column.
                Logger.e("GalleryTimestamp", cursor.getString(cursor.getColumnIndex("timestamp")));
                list.add(mediaEntity);
            } while (cursor.moveToNext());
        }
        cursor.close();
        Logger.d(TAG, "Getting Message in Gallery Size  " + list.size());
        return list;
    }

    /**
     * The database is opened before the null check, so a null account still opens or creates the
     * file.
     */
    public void createAccount(Account account) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (account == null)
            return;
        if (db != null) {
            long insertedId = db.insert("accounts", null, account.getContentValues());
            // insert returns -1 on failure, for example a duplicate uuid, and the application
            // account is then left unchanged.
            if (insertedId >= 0) {
                updateApplicationAccountObject(account);
            }
        }
    }

    /**
     * Returns conversations whose status is neither the given value nor 3, newest created first.
     * Example: status 1 keeps rows with status 0 or 2 and drops rows with status 1 or 3.
     */
    public CopyOnWriteArrayList<Conversation> getConversations(int status) {
        CopyOnWriteArrayList<Conversation> list = new CopyOnWriteArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("select * from conversations"
                + " where status != ? AND "
                + "status != ? order by created desc", new String[]{Integer.toString(status)
                , Integer.toString(3)});
        while (cursor.moveToNext()) {
            list.add(Conversation.fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Suppresses the lint warning that getColumnIndex may return -1; every column read below
     * exists in readmarkers.
     */
    @SuppressLint("Range")
    public ArrayList<ReadMarker> getReadMarkers(String conversationuuid) {
        ArrayList<ReadMarker> readMarkers = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("select * from readmarkers"
                + " where conversationUuid = ? ", new String[]{conversationuuid});
        Logger.d("getReaMarkers", conversationuuid);
        while (cursor.moveToNext()) {
            Logger.d("getReaMarkersfound", conversationuuid);
            String conversationUuid = cursor.getString(cursor.getColumnIndex("conversationUuid"));
            String messageId = cursor.getString(cursor.getColumnIndex("message_id"));
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            String sender = cursor.getString(cursor.getColumnIndex("sender"));
            ReadMarker readMarker = new ReadMarker(conversationUuid, sender, messageId, timestamp);
            readMarkers.add(readMarker);
        }
        Logger.d("getReaMarkersfoundSize", "" + readMarkers.size());
        cursor.close();
        return readMarkers;
    }

    /**
     * Unlike getConversations, applies no status filter and returns every conversation, newest
     * created first.
     */
    public ArrayList<Conversation> getConversationsList() {
        ArrayList<Conversation> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("select * from "
                + "conversations order by "
                + "created desc", null);
        while (cursor.moveToNext()) {
            list.add(Conversation.fromCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Passing -1 as the timestamp selects the newest page with no upper time bound.
     */
    public ArrayList<Message> getMessages(Conversation conversation, int limit) {
        return getMessages(conversation, limit, -1);
    }

    /**
     * Keeps at most one marker per conversation and sender. If a row exists it is overwritten with
     * the new message id and timestamp, otherwise a row is inserted. Example: marking m5 and then
     * m7 for sender s leaves one row pointing at m7.
     */
    public void updateReadMarker(String conversationUuid, String sender, String messageId, long timestamp) {
        Logger.e("updateReadMarker", "Mark read message in db 1" + conversationUuid);
        Cursor cursor = getReadableDatabase().rawQuery("select * from readmarkers"
                + " where conversationUuid = ? AND sender = ? ", new String[]{conversationUuid, sender});
        Logger.e("updateReadMarker", "Mark read message in db 2" + conversationUuid);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("conversationUuid", conversationUuid);
        values.put("sender", sender);
        values.put("message_id", messageId);
        values.put("timestamp", timestamp);
        // The lookup cursor is used only to choose between update and insert; its row data is
        // never read.
        if (cursor.moveToNext()) {
            db.update("readmarkers", values, "conversationUuid=? AND sender =? ", new String[]{conversationUuid, sender});
        } else {
            db.insert("readmarkers", null, values);
        }
        cursor.close();
    }

    /**
     * True when a marker exists that matches all three values: conversation, message id and
     * sender.
     */
    public boolean isMarkerExistsForMsgId(String conversationUuid, String msgId, String sender) {

        Logger.d("isMarkerExistsForMsgId", "conversationuuid = " + conversationUuid + ",msgId = " + msgId + ", sender = " + sender);
        Cursor cursor = getReadableDatabase().rawQuery("select * from readmarkers"
                + " where conversationUuid = ? AND message_id = ?  AND sender = ? ", new String[]{conversationUuid, msgId, sender});
        String qr = "select * from readmarkers"
                + " where conversationUuid = " + "\"" + conversationUuid + "\"" + " AND message_id = " + "\"" + msgId + "\"" + " AND "
                + "sender = " + "\"" + sender + "\"";
        boolean isMatched = cursor.moveToNext() ? true : false;
        cursor.close();
        return isMatched;
    }

    /**
     * Loads one page of a conversation's messages with status other than 9 (the status
     * markMessageDelete writes), oldest first. It also sets the conversation's styleString from
     * the page.
     */
    public ArrayList<Message> getMessages(Conversation conversation, int limit, long timestamp) {
        ArrayList<Message> list = new ArrayList<>();
        Cursor cursor;
        SQLiteDatabase db = this.getReadableDatabase();
        // The query sorts newest first so that LIMIT keeps the newest rows. Example: times 10, 20,
        // 30 and 40 with limit 2 select 40 and 30; a timestamp of 35 instead selects 30 and 20.
        if (timestamp == -1) {
            cursor = db.query("messages",
                    null, "conversationUuid =? and status !=?",
                    new String[]{conversation.getUuid(), String.valueOf(9)}, null, null, "timeSent"
                            + " DESC", String.valueOf(limit));
        } else {
            // The strict timeSent < timestamp bound lets a caller pass the oldest time already
            // loaded to fetch the next older page without repeating it.
            cursor = db.query("messages", null, "conversationUuid=? "
                            + " and status != ?"
                            + " and timeSent<?", new String[]{
                            conversation.getUuid(), String.valueOf(9), Long.toString(timestamp)},
                    null, null, "timeSent DESC", String.valueOf(limit));
        }
        if (cursor.getCount() > 0) {
            // Walking from the last row back to the first reverses the DESC order, so the list
            // goes oldest to newest. Example: rows 40 and 30 become the list 30, 40.
            cursor.moveToLast();
            String lastStyle = null;
            do {
                Message message = Message.fromCursor(cursor);
                message.setConversation(conversation);
                // Each non-received message overwrites lastStyle, so after the walk it holds the
                // style of the newest message in the page that was not received.
                if (message.getStatus() != Message.STATUS_RECEIVED) {
                    lastStyle = message.messageStyleString;
                }
                list.add(message);
            } while (cursor.moveToPrevious());

            // When the page has only received messages, the style falls back to the conversation's
            // "style_str" attribute. An empty page leaves styleString untouched.
            if (lastStyle != null) {
                conversation.styleString = lastStyle;
            } else {
                conversation.styleString = conversation.getAttribute("style_str");
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Same paging and ordering as getMessages, but without the status filter, so rows marked with
     * status 9 are included too.
     */
    public ArrayList<Message> getDeletedMessages(Conversation conversation, int limit, long timestamp) {
        ArrayList<Message> list = new ArrayList<>();
        Cursor cursor;
        SQLiteDatabase db = this.getReadableDatabase();
        if (timestamp == -1) {
            cursor = db.query("messages",
                    null, "conversationUuid =?",
                    new String[]{conversation.getUuid()}, null, null, "timeSent"
                            + " DESC", String.valueOf(limit));
        } else {
            cursor = db.query("messages", null, "conversationUuid=? "
                            + " and timeSent<?", new String[]{
                            conversation.getUuid(), Long.toString(timestamp)},
                    null, null, "timeSent DESC", String.valueOf(limit));
        }
        if (cursor.getCount() > 0) {
            cursor.moveToLast();
            String lastStyle = null;
            do {
                Message message = Message.fromCursor(cursor);
                message.setConversation(conversation);
                if (message.getStatus() != Message.STATUS_RECEIVED) {
                    lastStyle = message.messageStyleString;
                }
                list.add(message);
            } while (cursor.moveToPrevious());
            // Unlike getMessages there is no attribute fallback, so a page of only received
            // messages sets styleString to null.
            conversation.styleString = lastStyle;
        }
        cursor.close();
        return list;
    }

    /**
     * Returns all of a conversation's messages with type 5, 6 or 7 and status other than 9, in
     * cursor order and unpaged.
     */
    public ArrayList<Message> getMediaListOfConversation(Conversation conversation) {
        ArrayList<Message> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        String SELECT_QUERY;
        // The quoted values still match numeric rows, because SQLite applies the NUMBER column's
        // numeric affinity to a text operand before comparing.
        SELECT_QUERY = "SELECT * FROM messages WHERE conversationUuid = ?" +
                " AND status != \"9\" AND (type =  \"5\""
                + " OR type =  \"6\""
                + " OR type =  \"7\" )";
        Logger.e("Query", SELECT_QUERY + " " + conversation.getUuid());

        Cursor cursor = db.rawQuery(SELECT_QUERY, new String[]{conversation.getUuid()});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                Message message = Message.fromCursor(cursor);
                message.setConversation(conversation);
                list.add(message);
            } while (cursor.moveToNext());
            cursor.close();
        }
        cursor.close();
        return list;
    }

    /**
     * True when any message in any conversation has status 0; the count is all that is used.
     */
    public boolean isIncomingMessageExists() {
        SQLiteDatabase db = this.getReadableDatabase();

        String SELECT_QUERY;
        SELECT_QUERY = "SELECT * FROM messages WHERE status =  " + '"' + 0 + '"';
        Logger.e("Query", SELECT_QUERY);

        Cursor cursor = db.rawQuery(SELECT_QUERY, null);
        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Soft delete: every message of the conversation gets status 9, which getMessages and
     * getMediaListOfConversation then skip, while the rows stay for getDeletedMessages.
     */
    public void markMessageDelete(final Conversation conversation) {
        final SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("status", String.valueOf(9));
        // deleteMessagesInConversation removes the rows instead, and they then disappear from
        // getDeletedMessages too.
        db.update("messages", values, "conversationUuid=?", new String[]{conversation.getUuid()});
    }

    /**
     * Stores the given type and marks the message read for rows in the conversation matched by
     * remoteMsgId, then removes the gallery entry with the same message id.
     */
    public void markSingleMessageDeleted(String conversationUUID, String messageId, int type) {
        final SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("type", String.valueOf(type));
        values.put("read_status", "1");
        db.update("messages", values, "conversationUuid=? AND remoteMsgId =?", new String[]{conversationUUID, messageId});
        // The gallery delete runs even when no message row matched.
        db.delete("gallery", "message_id=?", new String[]{messageId});
    }

    /**
     * Looks up by remoteMsgId across all conversations. When no row matches, the id is recorded in
     * deleted_msg and false is returned; otherwise true is returned.
     */
    public boolean markSingleMessageDeletedWithId(String messageId, int type) {
        final SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("type", String.valueOf(type));
        values.put("read_status", "1");
        int updatedRows = db.update("messages", values, "remoteMsgId =?", new String[]{messageId});
        if (updatedRows == 0) {
            Logger.d("writeDeletedMsg", "msg not found in table " + messageId);
            writeDeletedMsg(messageId);
        }
        return updatedRows == 0 ? false : true;
    }

    /**
     * Inserts only message_id. The write works through getReadableDatabase because
     * SQLiteOpenHelper normally hands back a writable connection there when it can.
     */
    public void writeDeletedMsg(String messageId) {
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("message_id", messageId);
        db.insert("deleted_msg", null, values);
    }

    /**
     * Matches the account's conversation whose contactJid is the bare jid or the bare jid followed
     * by "/" and anything. Example: bare "a@b" matches "a@b" and "a@b/phone". If several match,
     * the first row is returned, and null is returned when none match.
     */
    public Conversation findConversation(Account account, Jid contactJid) {
        Logger.trace(account.getJid().toString(), contactJid.toString());
        SQLiteDatabase db = this.getReadableDatabase();
        String[] selectionArgs = {account.getUuid(),
                contactJid.toBareJid().toString() + "/%",
                contactJid.toBareJid().toString()
        };
        Cursor cursor = db.query("conversations", null, "accountUuid"
                        + "=? AND (contactJid like ? OR contactJid=?)",
                selectionArgs, null, null, null);
        if (cursor.getCount() == 0) {
            return null;
        }
        cursor.moveToFirst();
        Conversation conversation = Conversation.fromCursor(cursor);
        cursor.close();
        return conversation;
    }

    /**
     * Rewrites all columns from the conversation's content values on the row with the same uuid;
     * with no such row nothing is stored.
     */
    public void updateConversation(Conversation conversation) {
        Logger.d("updateConversation", conversation.getJid() + "::" + conversation.getStatus());
        final SQLiteDatabase db = this.getWritableDatabase();
        final String[] args = {conversation.getUuid()};
        db.update("conversations", conversation.getContentValues(), "uuid=?", args);
    }

    /**
     * Returns every account row in cursor order, and as a side effect makes the first one the
     * application account.
     */
    public List<Account> getAccounts() {
        List<Account> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("accounts", null, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    list.add(Account.fromCursor(cursor));
                }
            }
            cursor.close();
        }

        // getContacts reaches this through getAccounts, so loading contacts also refreshes the
        // application account.
        if (list.size() > 0) {
            updateApplicationAccountObject(list.get(0));
        }
        return list;
    }

    /**
     * As in createAccount, the database is opened before the null check, and the application
     * account changes only when at least one row was updated.
     */
    public void updateAccount(Account account) {

        final SQLiteDatabase db = this.getWritableDatabase();
        if (account == null)
            return;
        final String[] args = {account.getUuid()};
        if (db != null) {
            int updated = db.update("accounts", account.getContentValues(), "uuid=?", args);
            if (updated > 0) {
                updateApplicationAccountObject(account);
            }
        }
    }

    /**
     * Copies the account into StarsApplication and into MainApplication's static vId and vPass,
     * and stores both in shared preferences under PREF_VID and PREF_VPASS. Synchronized on this
     * helper so that concurrent callers do not interleave these four writes.
     */
    private synchronized void updateApplicationAccountObject(Account account) {
        if (account == null || StarsApplication.getInstance() == null)
            return;
        // A failure to assign the account field is logged and the method carries on to set vId and
        // vPass.
        try {
            StarsApplication.getInstance().account = account;
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        String vId = account.getJid().toBareJid().toString();
        // An empty bare jid falls back to the fixed "newUser@Registration", and an empty encoded
        // password falls back to "newpass", so the stored preferences are never empty strings.
        vId = TextUtils.isEmpty(vId) ? "newUser@Registration" : vId;
        MainApplication.vId = vId;
        StarsApplication.getInstance().sharedPreferences.edit().putString("PREF_VID", vId).apply();
        String vpass = account.getEncodedPassword();
        vpass = TextUtils.isEmpty(vpass) ? "newpass" : vpass;
        MainApplication.vPass = vpass;
        StarsApplication.getInstance().sharedPreferences.edit().putString("PREF_VPASS", vpass).apply();
    }

    /**
     * Relies on foreign keys, turned on in getWritableDatabase, to cascade to the account's
     * contacts and conversations and from there to their messages.
     */
    public void deleteAccount(Account account) {
        final SQLiteDatabase db = this.getWritableDatabase();
        final String[] args = {account.getUuid()};
        db.delete("accounts", "uuid=?", args);
    }

    /**
     * Empties the five main tables, while gallery, readmarkers, deleted_msg and activity_logs keep
     * their rows. The account argument is not used.
     */
    public void clearAllData(Account account) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from accounts");
        db.execSQL("delete from contacts");
        db.execSQL("delete from messages");
        db.execSQL("delete from conversations");
        db.execSQL("delete from quickmessages");
        // Closing ends this helper's connection; the next getReadableDatabase or
        // getWritableDatabase call opens it again.
        db.close();
    }

    /**
     * Counts accounts whose options bit with value 2 (1 << 1) is clear, and returns true when at
     * least one exists.
     */
    public boolean hasEnabledAccounts() {
        Cursor cursor = getReadableDatabase().rawQuery("select count(uuid) "
                + " from accounts where not options & (1 <<1)", null);
        try {
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count > 0;
        } catch (RuntimeException e) {
            return true;
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        db.execSQL("PRAGMA foreign_keys=ON;");
        return db;
    }

    /**
     * Replaces all columns of the message row with the same uuid from the message's content
     * values.
     */
    public void updateMessage(Message message) {
        final SQLiteDatabase db = this.getWritableDatabase();
        final String[] args = {message.getUuid()};
        db.update("messages", message.getContentValues(), "uuid=?", args);
    }

    /**
     * Writes only the metadata column, as the string form of getUrlMetaData, and only when a row
     * with the message's uuid exists.
     */
    public void updateMetadata(final Message message) {
        Logger.i("updateMetadata", "Mark read message in db 1" + message.getUuid());
        Cursor cursor = getReadableDatabase().query("messages", null, "uuid=?",
                new String[]{message.getUuid()}, null, null, null);
        if (cursor.moveToNext()) {
            Logger.i("updateMetadata", "Mark read message in db 2" + message.getUuid());
            final SQLiteDatabase db = this.getWritableDatabase();
            final ContentValues values = new ContentValues();
            values.put("metadata", message.getUrlMetaData().toString());
            db.update("messages", values, "uuid=?", new String[]{message.getUuid()});
        }
        cursor.close();
    }

    /**
     * Writes only read_status, "1" when the message is read and "0" otherwise; the TEXT value is
     * stored as a number because of the INTEGER column's affinity.
     */
    public void updateReadStatus(final Message message) {
        Logger.e("updateReadStatus", "Mark read message in db 1" + message.getUuid());
        Cursor cursor = getReadableDatabase().query("messages", null, "uuid=?",
                new String[]{message.getUuid()}, null, null, null);
        if (cursor.moveToNext()) {
            Logger.e("updateReadStatus", "Mark read message in db 2" + message.getUuid());
            final SQLiteDatabase db = this.getWritableDatabase();
            final ContentValues values = new ContentValues();
            values.put("read_status", (message.isRead()) ? "1" : "0");
            db.update("messages", values, "uuid=?", new String[]{message.getUuid()});
        }
        cursor.close();
    }

    /**
     * Passes every stored contact of the roster's account to roster.initContact in cursor order;
     * the version is not read here.
     */
    public void readRoster(Roster roster) {
        Cursor cursor = getReadableDatabase().query("contacts", null,
                "accountUuid=?", new String[]{roster.getAccount().getUuid()},
                null, null, null);
        while (cursor.moveToNext()) {
            roster.initContact(Contact.fromCursor(cursor));
        }
        cursor.close();
    }

    /**
     * Looks up by jid alone across all accounts and returns the first row, or null;
     * findContactByJid does the same.
     */
    public Contact getContactFromJid(String jid) {
        Cursor cursor = getReadableDatabase().query("contacts", null,
                "jid=?", new String[]{jid},
                null, null, null);
        if (cursor.getCount() == 0)
            return null;
        cursor.moveToFirst();
        Contact contact = Contact.fromCursor(cursor);
        cursor.close();
        return contact;
    }

    /**
     * Brings stored contacts in line with the in-memory roster one contact at a time, then saves
     * the roster version on the account. Contacts present only in the database and absent from
     * roster.getContacts are left as they are.
     */
    public void writeRoster(final Roster roster) {
        Account account = roster.getAccount();
        SQLiteDatabase db = this.getWritableDatabase();
        Logger.d(TAG, "ROSTERITEMS Syncing roster - WRITE ");
        for (Contact contact : roster.getContacts()) {
            // The contact with this localpart is deleted and then inserted again, so its row is
            // rewritten whatever its roster options say.
            if (contact.getJid().toBareJid().getLocalpart().equals("teamstars")) {
                String where = "accountUuid=? AND jid=?";
                String[] whereArgs = {account.getUuid(), contact.getJid().toString()};
                Logger.d(TAG, "ROSTERITEMS Syncing roster - Bot delete " + contact.getJid().toBareJid());
                db.delete("contacts", where, whereArgs);
                Logger.d(TAG, "ROSTERITEMS Syncing roster - Bot insert 1 " + contact.getJid().toBareJid());
                db.insert("contacts", null, contact.getContentValues());
            } else if (contact.getOption(Contact.Options.IN_ROSTER) || contact.getOption(Contact.Options.PENDING_SUBSCRIPTION)) {
                Logger.d(TAG, "ROSTERITEMS Syncing roster - DB insert 1 " + contact.getJid().toBareJid() + " status = " + contact.getStatus());
                db.insert("contacts", null, contact.getContentValues());
            } else if (contact.isGroupChatContact()) {
                db.insert("contacts", null, contact.getContentValues());
                Logger.d(TAG, "ROSTERITEMS Syncing roster - DB insert 2 " + contact.getJid().toBareJid());
            } else {
                // Contacts that match none of the cases above are removed, except those whose bare
                // jid contains this domain string, which keep their rows.
                if (!contact.getJid().toBareJid().toString().contains("conference.messenger.example")) {
                    String where = "accountUuid=? AND jid=?";
                    String[] whereArgs = {account.getUuid(), contact.getJid().toString()};
                    Logger.d(TAG, "ROSTERITEMS Syncing roster - DB delete " + contact.getJid().toBareJid());
                    db.delete("contacts", where, whereArgs);
                }
            }
        }
        account.setRosterVersion(roster.getVersion());
        // updateAccount also refreshes the application account, so the new roster version reaches
        // StarsApplication as well.
        updateAccount(account);
    }

    /**
     * Plain insert that overwrites any row with the same account and jid because of the contacts
     * REPLACE conflict rule.
     */
    public void writeContact(final Contact contact) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("contacts", null, contact.getContentValues());
        Logger.d(TAG, "ROSTERITEMS Syncing roster - WRITE " + contact.getStatus());
    }

    /**
     * When the contact is stored, sets its status to "-10" and records the deletion timestamp;
     * when it is not, inserts the whole contact through writeContact with the values it carries.
     */
    public void markContactDeleted(final Contact contact) {
        Cursor cursor = getReadableDatabase().query("contacts", null,
                "accountUuid=? AND jid=?",
                new String[]{contact.getAccount().getUuid(), contact.getJid().toString()},
                null, null, null);

        if (cursor.moveToNext()) {
            Logger.e("markContactDeleted", "Contact exists in db " + contact.getJid().toString());
            final SQLiteDatabase db = this.getWritableDatabase();
            final ContentValues values = new ContentValues();
            values.put("status", String.valueOf(-10)); //deleted user
            values.put("deleted_timestamp", contact.getDeleted_timestamp());
            // The existence check uses account and jid, but this update matches jid alone, so rows
            // with this jid under every account change.
            db.update("contacts", values, "jid=?", new String[]{contact.getJid().toString()});
        } else {
            Logger.e("markContactDeleted", "adding Contact in db " + contact.getJid().toString());
            writeContact(contact);
        }
        cursor.close();
    }

    /**
     * Reverses markContactDeleted for a stored contact: status becomes 1 and deleted_timestamp an
     * empty string. A contact with no row is not inserted.
     */
    public void updateContact(final Contact contact) {
        Cursor cursor = getReadableDatabase().query("contacts", null,
                "accountUuid=? AND jid=?",
                new String[]{contact.getAccount().getUuid(), contact.getJid().toString()},
                null, null, null);

        if (cursor.moveToNext()) {
            Logger.e("updateContact", "Contact exists in db " + contact.getJid().toString());
            final SQLiteDatabase db = this.getWritableDatabase();
            final ContentValues values = new ContentValues();
            // The TEXT column stores the integer 1 as "1", which is the value getContacts compares
            // status against.
            values.put("status", 1); //if active  user then status = 1 else -10
            values.put("deleted_timestamp", "");
            db.update("contacts", values, "jid=?", new String[]{contact.getJid().toString()});
        }
        cursor.close();
    }

    /**
     * Writes only stars_user_name from getStarsUsername, matching on jid across accounts once the
     * account-specific row is found.
     */
    public void updateContactStarsName(final Contact contact) {
        Cursor cursor = getReadableDatabase().query("contacts", null,
                "accountUuid=? AND jid=?",
                new String[]{contact.getAccount().getUuid(), contact.getJid().toString()},
                null, null, null);

        if (cursor.moveToNext()) {
            Logger.e("updateContact", "Contact exists in db " + contact.getJid().toString());
            final SQLiteDatabase db = this.getWritableDatabase();
            final ContentValues values = new ContentValues();
            values.put("stars_user_name", contact.getStarsUsername());
            db.update("contacts", values, "jid=?", new String[]{contact.getJid().toString()});
        }
        cursor.close();
    }

    /**
     * Hard delete of the conversation's messages, unlike the status 9 soft delete in
     * markMessageDelete; the conversation row itself remains.
     */
    public void deleteMessagesInConversation(Conversation conversation) {
        final SQLiteDatabase db = this.getWritableDatabase();
        final String[] args = {conversation.getUuid()};
        db.delete("messages", "conversationUuid=?", args);
    }

    /**
     * Returns the conversation with this uuid, or null when there is none.
     */
    public Conversation findConversationByUuid(String uuid) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] selectionArgs = {uuid};
        Cursor cursor = db.query("conversations", null, "uuid=?",
                selectionArgs, null, null, null);
        if (cursor.getCount() == 0)
            return null;
        cursor.moveToFirst();
        Conversation conversation = Conversation.fromCursor(cursor);
        cursor.close();
        return conversation;
    }

    /**
     * Despite the name, returns the first contact row stored for the account uuid, in cursor
     * order, or null when the account has none.
     */
    public Contact findContact(final String accountUuid) {
        Cursor cursor = getReadableDatabase().query("contacts", null,
                "accountUuid=?", new String[]{accountUuid},
                null, null, null);

        if (cursor.getCount() == 0)
            return null;
        cursor.moveToFirst();
        Contact contact = Contact.fromCursor(cursor);
        cursor.close();
        return contact;
    }

    public Contact findContactByJid(final String jid) {
        Cursor cursor = getReadableDatabase().query("contacts", null,
                "jid=?", new String[]{jid},
                null, null, null);

        if (cursor.getCount() == 0)
            return null;
        cursor.moveToFirst();
        Contact contact = Contact.fromCursor(cursor);
        cursor.close();
        return contact;
    }

    /**
     * Returns false for a null or empty id, and also when the query throws; otherwise true when
     * the query returns at least one row.
     */
    public Boolean doesMessageExist(final String msgID) {

        try {
            Logger.d(TAG, "DBMessage MAM message id x=" + msgID);

            if (msgID == null) {
                Logger.d(TAG, "DBMessage MAM message id return A");
                return false;
            }
            if (msgID.isEmpty()) {
                Logger.d(TAG, "DBMessage MAM message id return B");
                return false;
            }
            // Besides the remoteMsgId comparison, the SQL AND binds tighter than OR, so the second
            // branch requires status to equal both values at once.
            Cursor cursor = getReadableDatabase().query("messages", null,
                    "remoteMsgId=?" + " OR status=? AND status=?",
                    new String[]{msgID, String.valueOf(Message.STATUS_RECEIVED), String.valueOf(9)}, null, null, null);
            int matchCount = cursor.getCount();
            cursor.close();

            if (matchCount == 0) {
                Logger.d(TAG, "DBMessage MAM message id return C FALSE");
                return false;
            } else {
                Logger.d(TAG, "DBMessage MAM message id return D TRUE");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * insert returns -1 on failure, giving false. Because message_id replaces on conflict,
     * re-adding an existing id overwrites its text and still returns true.
     */
    public boolean addQuickMessageToDB(String msgId, String msg) {
        long rowId;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("message_id", msgId);
        values.put("message", msg);
        rowId = db.insert("quickmessages", null, values);
        return rowId > 0 ? true : false;
    }

    /**
     * True only when a row with this id was deleted; an unknown id returns false.
     */
    public boolean deleteQuickMessage(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        long i = db.delete("quickmessages", "message_id=?", new String[]{id});
        return i > 0;
    }

    /**
     * Returns every quick message in cursor order, built from its id and text columns.
     */
    public ArrayList<QuickMessage> getQuickMessages() {
        ArrayList<QuickMessage> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("select * from quickmessages", null);
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    QuickMessage qm = new QuickMessage();
                    qm.setMessageId(cursor.getString(cursor.getColumnIndex("message_id")));
                    qm.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                    list.add(qm);
                }
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Loading the accounts also refreshes the application account. With no account, the returned
     * list is always empty. The bot contact and contacts whose status is set to other than "1"
     * (deleted ones, "-10") are never included.
     */
    public List<Contact> getContacts() {
        Account account = null;
        try {
            // get(0) throws on an empty account list; the catch leaves account null, and nothing
            // is then added below.
            account = getAccounts().get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<Contact> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("select * from contacts", null);
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    Contact contact = Contact.fromCursor(cursor);
                    // A null status counts as active, so contacts stored before a status was ever
                    // written are still listed.
                    if ((contact.getStatus() == null || contact.getStatus().equals(String.valueOf(1))) &&
                            !contact.getJid().toBareJid().getLocalpart().equals("teamstars")) {
                        if (account != null) {
                            String jid = account.getJid().getLocalpart() + "@" + account.getJid().getDomainpart();
                            list.add(contact);
                        }
                    }
                }
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Inserts one log row; its id comes from the table's AUTOINCREMENT.
     */
    public void addActivityLogs(ActivityLogEntity logEntity) {
        Logger.d(TAG, "Adding Activity Logs in Table  " + logEntity.getEvent());
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("activity_logs", null, logEntity.getContentValues());
    }

    /**
     * Returns every stored activity log in cursor order, with no filter or limit.
     */
    public ArrayList<ActivityLogEntity> getActivityLogs() {
        ArrayList<ActivityLogEntity> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String SELECT_QUERY;
        SELECT_QUERY = "SELECT * FROM activity_logs";
        Logger.e("Query", SELECT_QUERY);

        Cursor cursor = db.rawQuery(SELECT_QUERY, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                ActivityLogEntity logEntity = ActivityLogEntity.Companion.fromCursor(cursor);
                list.add(logEntity);
            } while (cursor.moveToNext());
        }
        cursor.close();
        Logger.d(TAG, "Get Activity Logs size  " + list.size());
        return list;
    }

    /**
     * Deletes one row per id, so removing n logs runs n delete statements. Ids that are no longer
     * present delete nothing and are only logged with a count of 0.
     */
    public void removeActivityLogs(List<Integer> indexes) {
        SQLiteDatabase db = this.getWritableDatabase();
        for (Integer id : indexes) {
            int deletedRows = db.delete("activity_logs", "id=?", new String[]{id.toString()});
            Logger.d("ActivityLogs", "removeActivityLogs = " + deletedRows);
        }
    }

}
