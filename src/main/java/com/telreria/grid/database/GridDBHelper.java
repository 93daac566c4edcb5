/*
 * Stores contacts, conversations and per-conversation read state in a local SQLite file through
 * SQLiteOpenHelper, which creates the three tables on first open and rebuilds them when the
 * version rises. Each insert, update and delete turns a model object into ContentValues keyed by
 * the column constants below. The list readers turn rows back into models by column position, so
 * those positions depend on the column order in onCreate. The conversation_thread table holds one
 * row per conversation ID: insertChatThread upserts it from a ChatThread, and checkChatIsRead
 * copies its flag into a Chat, adding a row with flag "0" when none exists.
 */
package com.telreria.grid.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telreria.grid.model.Chat;
import com.telreria.grid.model.ChatThread;
import com.telreria.grid.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class GridDBHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade drop contacts, conversation and conversation_thread, and
     * their rows are not carried over.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String DATABASE_NAME = "Grid.db";

    /**
     * Column constants for contacts, in the order onCreate creates them; getAllContacts reads
     * index 0 as mobileNumber through index 6 as isChange.
     */
    public static final String CONTACT_TABLE_NAME = "contacts";
    public static final String CONTACT_MOBILE_NUMBER = "mobileNumber";
    public static final String CONTACT_USER_ID = "userID";
    public static final String CONTACT_FIRST_NAME = "firstName";
    public static final String CONTACT_LAST_NAME = "lastName";
    public static final String CONTACT_STATUS = "status";
    public static final String CONTACT_CONVERSATION_ID = "conversationID";
    public static final String CONTACT_IS_CHANGE = "isChange";

    public static final String CONVERSATION_TABLE_NAME = "conversation";
    public static final String CONVERSATION_CONVERSATION_ID = "conversationID";
    public static final String CONVERSATION_SENDER_ID = "senderID";
    public static final String CONVERSATION_RECEIVER_ID = "receiverID";
    public static final String CONVERSATION_FIRST_NAME = "firstName";
    public static final String CONVERSATION_LAST_NAME = "lastName";

    /**
     * conversation_thread reuses CONVERSATION_CONVERSATION_ID as its key. Because CONVERSATION_DT
     * is "senderID", the thread table's second column is named senderID while it holds the
     * last-message time, and isFlag is its third column, at index 2.
     */
    public static final String CONVERSATION_Thread_TABLE_NAME = "conversation_thread";
    public static final String CONVERSATION_IS_READ = "isFlag";
    public static final String CONVERSATION_DT = "senderID";

    public static final String MESSAGES_TABLE_NAME = "Messages";
    public static final String MESSAGES_MESSAGE_ID = "messageID";
    public static final String MESSAGES_SENDER_ID = "senderID";
    public static final String MESSAGES_RECEIVER_ID = "receiverID";
    public static final String MESSAGES_DATA_TYPE = "dataType";
    public static final String MESSAGES_CONVERSATION_ID = "conversationID";
    public static final String MESSAGES_FIRST_NAME = "firstName";
    public static final String MESSAGES_LAST_NAME = "lastName";
    public static final String MESSAGES_TIME_STAMP = "timeStamp";
    public static final String MESSAGES_MESSAGE = "message";
    public static final String MESSAGES_GRID_CODE_TYPE = "gridCodeType";

    /**
     * A null cursor factory selects the default cursor; no file is opened until the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public GridDBHelper(Context context) {
        super(context, DATABASE_NAME , null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when Grid.db does not yet exist, so a column added here
     * reaches existing installs only if DATABASE_VERSION is raised as well.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + CONTACT_TABLE_NAME + "("
                + CONTACT_MOBILE_NUMBER + " TEXT PRIMARY KEY,"
                + CONTACT_USER_ID  + " TEXT,"
                + CONTACT_FIRST_NAME + " TEXT,"
                + CONTACT_LAST_NAME  + " TEXT,"
                + CONTACT_STATUS + " TEXT,"
                + CONTACT_CONVERSATION_ID  + " TEXT,"
                + CONTACT_IS_CHANGE  + " TEXT"
                + ")");
        // conversationID is the primary key, so each conversation has at most one row here.
        db.execSQL("CREATE TABLE " + CONVERSATION_TABLE_NAME + "("
                + CONVERSATION_CONVERSATION_ID + " TEXT PRIMARY KEY,"
                + CONVERSATION_SENDER_ID  + " TEXT,"
                + CONVERSATION_RECEIVER_ID + " TEXT,"
                + CONVERSATION_FIRST_NAME + " TEXT,"
                + CONVERSATION_LAST_NAME  + " TEXT"
                + ")");

        db.execSQL("CREATE TABLE " + CONVERSATION_Thread_TABLE_NAME + "("
                + CONVERSATION_CONVERSATION_ID + " TEXT PRIMARY KEY,"
                + CONVERSATION_DT  + " TEXT,"
                + CONVERSATION_IS_READ + " TEXT"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + CONTACT_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + CONVERSATION_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + CONVERSATION_Thread_TABLE_NAME);
        // Calling onCreate after the drops leaves the three tables empty in the current layout;
        // oldVersion and newVersion are not consulted.
        onCreate(db);
    }

    /**
     * Mobile number is the primary key, so inserting a number that is already stored makes
     * SQLiteDatabase.insert return -1. That result is not checked and true is returned in every
     * case; updateContact is the path for changing an existing row.
     */
    public boolean insertContact (Contact contact) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(CONTACT_MOBILE_NUMBER, contact.getMobileNumber());
        contentValues.put(CONTACT_USER_ID, contact.getUserID());
        contentValues.put(CONTACT_FIRST_NAME, contact.getFirstName());
        contentValues.put(CONTACT_LAST_NAME,contact.getLastName());
        contentValues.put(CONTACT_STATUS, contact.getStatus());
        contentValues.put(CONTACT_CONVERSATION_ID, contact.getConversationID());
        contentValues.put(CONTACT_IS_CHANGE, contact.getIsChange());
        db.insert(CONTACT_TABLE_NAME, null, contentValues);
        return true;
    }

    /**
     * Same row layout as insertContact, except that isChange is always written as "1", whatever
     * the Contact holds.
     */
    public boolean insertContactVerified (Contact contact) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(CONTACT_MOBILE_NUMBER, contact.getMobileNumber());
        contentValues.put(CONTACT_USER_ID, contact.getUserID());
        contentValues.put(CONTACT_FIRST_NAME, contact.getFirstName());
        contentValues.put(CONTACT_LAST_NAME,contact.getLastName());
        contentValues.put(CONTACT_STATUS, contact.getStatus());
        contentValues.put(CONTACT_CONVERSATION_ID, contact.getConversationID());
        contentValues.put(CONTACT_IS_CHANGE, "1");
        db.insert(CONTACT_TABLE_NAME, null, contentValues);
        return true;
    }

    /**
     * Upsert by conversation ID. When a row exists, it rewrites the read flag and last-message
     * time from the ChatThread and returns false; otherwise it inserts a row whose flag is forced
     * to "0" and returns true. For example, a first call for "c1" inserts flag "0" and returns
     * true, then a second call for "c1" with isRead "1" updates the row and returns false.
     */
    public boolean insertChatThread (ChatThread chatThread) {
        SQLiteDatabase sql = this.getWritableDatabase();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + CONVERSATION_Thread_TABLE_NAME + " WHERE " + CONVERSATION_CONVERSATION_ID + "=?", new String[]{chatThread.getConversation_id()});
        ContentValues contentValues = new ContentValues();
        if (cursor.moveToFirst()) {
            cursor.close();
            contentValues.put(CONVERSATION_IS_READ, chatThread.getIsRead());
            contentValues.put(CONVERSATION_DT, chatThread.getDt_last_msg());
            sql.update(CONVERSATION_Thread_TABLE_NAME, contentValues, CONVERSATION_CONVERSATION_ID + "=?", new String[]{chatThread.getConversation_id()});
            return false;
        }
        cursor.close();
        contentValues.put(CONVERSATION_CONVERSATION_ID, chatThread.getConversation_id());
        contentValues.put(CONVERSATION_DT,chatThread.getDt_last_msg());
        contentValues.put(CONVERSATION_IS_READ, "0");
        sql.insert(CONVERSATION_Thread_TABLE_NAME, null, contentValues);
        return true;
    }

    /**
     * Copies the stored read flag into the Chat, using cursor index 2 because the thread columns
     * are conversationID, senderID and isFlag. When no row exists, it sets the Chat to "0" and
     * creates the row with the Chat's timestamp as the last-message time, so later calls find it.
     */
    public void checkChatIsRead (Chat chat) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + CONVERSATION_Thread_TABLE_NAME + " WHERE " + CONVERSATION_CONVERSATION_ID + "=?", new String[]{chat.getConversationID()});
        ContentValues contentValues = new ContentValues();
        if (cursor.moveToFirst()) {
            chat.setIsRead(cursor.getString(2));
            cursor.close();
        } else  {
            cursor.close();
            chat.setIsRead("0");
            SQLiteDatabase sql = this.getWritableDatabase();
            contentValues.put(CONVERSATION_CONVERSATION_ID, chat.getConversationID());
            contentValues.put(CONVERSATION_DT,chat.getTimeStamp());
            contentValues.put(CONVERSATION_IS_READ, "0");
            sql.insert(CONVERSATION_Thread_TABLE_NAME, null, contentValues);
        }
    }

    public int numberOfRows() {
        SQLiteDatabase db = this.getReadableDatabase();
        // queryNumEntries counts every contacts row as a long, which is narrowed to int here.
        int numRows = (int) DatabaseUtils.queryNumEntries(db, CONTACT_TABLE_NAME);
        return numRows;
    }

    /**
     * Matches the row by mobile number and rewrites every column, the key included with its own
     * value. The affected-row count from update is ignored, so true comes back even when no row
     * matched.
     */
    public boolean updateContact (Contact contact) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(CONTACT_MOBILE_NUMBER, contact.getMobileNumber());
        contentValues.put(CONTACT_USER_ID, contact.getUserID());
        contentValues.put(CONTACT_FIRST_NAME, contact.getFirstName());
        contentValues.put(CONTACT_LAST_NAME,contact.getLastName());
        contentValues.put(CONTACT_STATUS, contact.getStatus());
        contentValues.put(CONTACT_CONVERSATION_ID, contact.getConversationID());
        contentValues.put(CONTACT_IS_CHANGE, contact.getIsChange());
        db.update(CONTACT_TABLE_NAME, contentValues, CONTACT_MOBILE_NUMBER + " = ? ", new String[] { contact.getMobileNumber()});
        return true;
    }

    /**
     * Returns the number of rows removed; since mobile number is the key, this is 0 or 1.
     */
    public Integer deleteContact (String mobileNumber) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(CONTACT_TABLE_NAME, CONTACT_MOBILE_NUMBER + " = ? ", new String[] { mobileNumber });
    }

    public Integer deleteAllContact () {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(CONTACT_TABLE_NAME, null, null);
    }

    /**
     * The returned cursor stays open and the caller must close it; column positions follow
     * onCreate, as in getAllContacts.
     */
    public Cursor getContact(String mobileNumber) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + CONTACT_TABLE_NAME + " WHERE " + CONTACT_MOBILE_NUMBER + "=?", new String[] { mobileNumber });
        return cursor;
    }

    /**
     * Calls moveToNext once per counted row, so the first call steps from before the first row
     * onto row 0, and an empty table skips the loop and yields an empty list. Closing db closes
     * the helper's shared connection, which the next getReadableDatabase or getWritableDatabase
     * call opens again.
     */
    public List<Contact> getAllContacts() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(CONTACT_TABLE_NAME, null, null, null, null, null, null);
        List<Contact> contactList = new ArrayList<>();
        if (cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToNext();
                Contact contact = new Contact();
                contact.setMobileNumber(cursor.getString(0));
                contact.setUserID(cursor.getString(1));
                contact.setFirstName(cursor.getString(2));
                contact.setLastName(cursor.getString(3));
                contact.setStatus(cursor.getString(4));
                contact.setConversationID(cursor.getString(5));
                contact.setIsChange(cursor.getString(6));
                contactList.add(contact);
            }
        }
        cursor.close();
        db.close();
        return contactList;
    }

    /**
     * A repeated conversationID makes insert return -1, and true is still returned.
     */
    public boolean insertConversation (Chat chat) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(CONVERSATION_CONVERSATION_ID, chat.getConversationID());
        contentValues.put(CONVERSATION_SENDER_ID, chat.getSenderID());
        contentValues.put(CONVERSATION_RECEIVER_ID, chat.getReceiverID());
        contentValues.put(CONVERSATION_FIRST_NAME,chat.getFirstName());
        contentValues.put(CONVERSATION_LAST_NAME, chat.getLastName());
        db.insert(CONVERSATION_TABLE_NAME, null, contentValues);
        return true;
    }

    public int conversationCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        int numRows = (int) DatabaseUtils.queryNumEntries(db, CONVERSATION_TABLE_NAME);
        return numRows;
    }

    /**
     * Keyed by conversation ID; returns true whether or not a row matched.
     */
    public boolean updateConversation (Chat chat) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(CONVERSATION_CONVERSATION_ID, chat.getConversationID());
        contentValues.put(CONVERSATION_SENDER_ID, chat.getSenderID());
        contentValues.put(CONVERSATION_RECEIVER_ID, chat.getReceiverID());
        contentValues.put(CONVERSATION_FIRST_NAME,chat.getFirstName());
        contentValues.put(CONVERSATION_LAST_NAME, chat.getLastName());
        db.update(CONVERSATION_TABLE_NAME, contentValues, CONVERSATION_CONVERSATION_ID + " = ? ", new String[] { chat.getConversationID()});
        return true;
    }

    /**
     * Removes only the conversation row; the conversation_thread row and any contact that holds
     * this ID stay in place.
     */
    public Integer deleteConversation (String conversationID) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(CONVERSATION_TABLE_NAME, CONVERSATION_CONVERSATION_ID + " = ? ", new String[] { conversationID });
    }

    public Integer deleteAllConversation () {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(CONVERSATION_TABLE_NAME, null, null);
    }

    /**
     * Open cursor over at most one row, which the caller must close.
     */
    public Cursor getConversation(String conversationID) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + CONVERSATION_TABLE_NAME + " WHERE " + CONVERSATION_CONVERSATION_ID + "=?", new String[] { conversationID });
        return cursor;
    }

    /**
     * Same walk as getAllContacts, reading indexes 0 to 4 in onCreate order, and it also closes
     * the shared connection before returning.
     */
    public List<Chat> getAllConversations() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(CONVERSATION_TABLE_NAME, null, null, null, null, null, null);
        List<Chat> chatList = new ArrayList<>();
        if (cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToNext();
                Chat chat = new Chat();
                chat.setConversationID(cursor.getString(0));
                chat.setSenderID(cursor.getString(1));
                chat.setReceiverID(cursor.getString(2));
                chat.setFirstName(cursor.getString(3));
                chat.setLastName(cursor.getString(4));
                chatList.add(chat);
            }
        }
        cursor.close();
        db.close();
        return chatList;
    }
}
