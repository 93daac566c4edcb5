/*
 * Exercises GridDBHelper on a set-up Robolectric activity: contacts keyed by mobile number,
 * conversations keyed by id, per-conversation read flags, and an upgrade that rebuilds the tables.
 * Each test builds its own helper and checks results only through the helper's own queries and
 * return values.
 */
package com.telreria.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.telreria.grid.database.GridDBHelper;
import com.telreria.grid.model.Chat;
import com.telreria.grid.model.ChatThread;
import com.telreria.grid.model.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final GridDBHelper db = new GridDBHelper(activity);

    @Test
    public void contactsAreKeptByMobileNumber() {
        db.insertContact(new Contact("7", "Bob", "Ray", "200", "yes", ""));
        // This has the same mobile number "200" as Bob, so the test expects it not to add a row;
        // with Cy below, the count ends at 2.
        db.insertContact(new Contact("8", "Dup", "Licate", "200", "no", ""));
        db.insertContactVerified(new Contact("", "Cy", "Lo", "300", "no", ""));
        Contact changed = new Contact("7", "Bob", "Ray", "200", "yes", "12");
        // Matched by mobile number, the update is expected to replace Bob's empty conversation id
        // with "12".
        db.updateContact(changed);

        assertEquals(2, db.numberOfRows());
        Contact bob = db.getAllContacts().get(0);
        assertEquals("Bob/12", bob.getFirstName() + "/" + bob.getConversationID());
        // The contact stored through insertContactVerified is expected to come back second, with
        // an isChange of "1".
        assertEquals("1", db.getAllContacts().get(1).getIsChange());
        Cursor cursor = db.getContact("300");
        assertEquals(1, cursor.getCount());
        cursor.close();
        assertEquals(1, (int) db.deleteContact("300"));
        // Once "300" is deleted only Bob is left, so clearing the table reports 1 row.
        assertEquals(1, (int) db.deleteAllContact());
        assertTrue(db.getAllContacts().isEmpty());
    }

    @Test
    public void conversationsAreKeptById() {
        Chat chat = new Chat();
        chat.setConversationID("5");
        chat.setSenderID("1");
        chat.setReceiverID("2");
        chat.setFirstName("Bob");
        db.insertConversation(chat);
        chat.setLastName("Ray");
        // Same id "5", so the update is expected to change the one stored row rather than add one,
        // and the count stays at 1.
        db.updateConversation(chat);
        assertEquals(1, db.conversationCount());
        assertEquals("Ray", db.getAllConversations().get(0).getLastName());
        assertEquals(1, (int) db.deleteConversation("5"));
        assertEquals(0, db.conversationCount());
    }

    @Test
    public void threadFlagsStartUnreadAndFollowUpdates() {
        ChatThread thread = new ChatThread();
        thread.setConversation_id("9");
        thread.setIsRead("1");
        // The first insert for an id returns true, yet the stored flag is expected to be unread
        // "0" even though the thread carries "1".
        assertTrue(db.insertChatThread(thread));
        Chat chat = new Chat();
        chat.setConversationID("9");
        db.checkChatIsRead(chat);
        assertEquals("0", chat.getIsRead());

        // A second insert for the same id returns false and is expected to write the thread's read
        // flag "1".
        assertFalse(db.insertChatThread(thread));
        db.checkChatIsRead(chat);
        assertEquals("1", chat.getIsRead());

        // a chat with no thread yet gets one, unread
        Chat other = new Chat();
        other.setConversationID("10");
        // checkChatIsRead on an unknown id is expected to store a new unread thread, so inserting
        // id "10" afterwards returns false.
        db.checkChatIsRead(other);
        assertEquals("0", other.getIsRead());
        thread.setConversation_id("10");
        assertFalse(db.insertChatThread(thread));
    }

    @Test
    public void anUpgradeRebuildsEveryTable() {
        ChatThread thread = new ChatThread();
        thread.setConversation_id("9");
        db.insertChatThread(thread);
        // Going from version 1 to 2 drops thread "9", so inserting it again counts as new and
        // returns true.
        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        assertTrue(db.insertChatThread(thread));
    }
}
