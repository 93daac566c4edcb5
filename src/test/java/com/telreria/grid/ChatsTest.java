/*
 * Robolectric tests that drive the chat, places and contacts screens against the inherited server
 * and its users bob, cy and me. Host.send posts a message from one user to another and returns the
 * server's JSON, and Host.post queries the server directly. The tests check how chats are ordered
 * and marked read, how a received grid code is passed on through a chat, and how phone contacts
 * supplied by PhoneContacts are verified and stored.
 */
package com.telreria.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telreria.grid.activity.AddContactActivity;
import com.telreria.grid.activity.HomeActivity;
import com.telreria.grid.activity.MessagesActivity;
import com.telreria.grid.database.GridDBHelper;
import com.telreria.grid.model.Chat;
import com.telreria.grid.model.ChatThread;
import com.telreria.grid.model.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatsTest extends WithServer {

    /**
     * Returns the chats list only once Host.until sees an adapter on it, so its items can be read
     * right away.
     */
    private static ListView chatsOf(HomeActivity home) {
        ListView chats = home.findViewById(R.id.chatList_ls_chats);
        Host.until(() -> chats.getAdapter() != null);
        return chats;
    }

    private static String item(ListView list, int position) {
        return list.getAdapter().getItem(position).toString();
    }

    @Test
    public void unreadChatsComeFirstAndATapOpensTheChatMarkedRead() {
        // Bob writes first and Cy second, both plain text (data type "0"), and each reply yields
        // the conversation id.
        String withBob = Host.send(server, bob, me, "Hi", "0", "").getAsJsonObject("response").get("conversation_id").getAsString();
        String withCy = Host.send(server, cy, me, "Yo", "0", "").getAsJsonObject("response").get("conversation_id").getAsString();
        // Cy's thread is stored and then stored again with isRead "1", which leaves Cy's
        // conversation marked read locally while Bob's stays unread.
        ChatThread read = new ChatThread();
        read.setConversation_id(withCy);
        GridDBHelper db = new GridDBHelper(RuntimeEnvironment.getApplication());
        db.insertChatThread(read);
        read.setIsRead("1");
        db.insertChatThread(read);

        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = screen.get();
        home.findViewById(R.id.home_btn_chats).performClick();
        Host.idle();
        ListView chats = chatsOf(home);
        // Unread outranks recency: Bob's older, unread chat sorts above Cy's newer, read one.
        assertEquals("Bob Ray (new)", item(chats, 0));
        assertEquals("Cy Lo", item(chats, 1));

        shadowOf(chats).performItemClick(0);
        // The tap hands the chat screen a Contact carrying Bob's user id and that conversation's
        // id.
        Contact contact = (Contact) shadowOf(home).getNextStartedActivity().getSerializableExtra("contact");
        assertEquals(bob + "/" + withBob, contact.getUserID() + "/" + contact.getConversationID());
        Chat chat = new Chat();
        chat.setConversationID(withBob);
        // checkChatIsRead fills isRead from the local database, which shows that the tap marked
        // Bob's chat read.
        db.checkChatIsRead(chat);
        assertEquals("1", chat.getIsRead());

        // back from a chat that started a conversation, the list reloads: both read, latest first
        AddContactActivity.isRefresh = true;
        // Pausing and resuming runs the screen's resume path again with isRefresh set, so the list
        // is fetched again.
        screen.pause().resume();
        Host.idle();
        assertEquals("Cy Lo", item(chats, 0));
    }

    @Test
    public void aPlaceRowLeadsThroughTheChatsToTheConfirmDialog() {
        // Bob sends a grid code (data type "1") of type office.
        Host.send(server, bob, me, "2222-2222", "1", "office");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("places", true)).setup().get();
        ListView received = home.findViewById(R.id.FragmentMyPlaces_list_receivedPlaces);
        Host.until(() -> received.getAdapter() != null);
        // Row 0 of the list is a date header, so row 1 is Bob's received code. Its action icon
        // leads to the chats list, where a recipient is picked.
        received.getAdapter().getView(1, null, received).findViewById(R.id.listReceivedPlace_img_action).performClick();
        Host.idle();
        shadowOf(chatsOf(home)).performItemClick(0);

        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals("2222-2222/office", chat.getStringExtra("gridCode") + "/" + chat.getStringExtra("gridType"));
        // The chat opens with the code pending and shows the send-grid dialog, and its send button
        // is then pressed.
        Robolectric.buildActivity(MessagesActivity.class, chat).setup();
        Host.idle();
        ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.dialogSendGrids_btn_send) != null)
                .findFirst().get().findViewById(R.id.dialogSendGrids_btn_send).performClick();
        // Waits until two places exist, the one received from Bob and the one just sent. Index 1
        // is the sent copy, and its id is Bob's as the other party.
        Host.until(() -> Host.post(server, "PrivateMessages/GetAllPlaces", "id", me).getAsJsonArray("response").size() == 2);
        JsonObject sent = Host.post(server, "PrivateMessages/GetAllPlaces", "id", me).getAsJsonArray("response").get(1).getAsJsonObject();
        assertEquals("2222-2222/sender/" + bob, sent.get("grid_code").getAsString() + "/" + sent.get("status").getAsString() + "/" + sent.get("id").getAsString());
    }

    /** The phone's contacts, as the device's contacts provider gives them. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns the same two rows whatever the query is. Each row has two values, so the
            // caller's projection must list exactly two columns, name then number, or addRow
            // throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Bob Ray", "200"});
            cursor.addRow(new Object[]{"Dee", "+44 7700 900123"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsAreVerifiedStoredAndListed() {
        // com.android.contacts is the contacts provider's authority, so the app's contact query
        // reaches PhoneContacts. Granting READ_CONTACTS skips the permission request.
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        AddContactActivity activity = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.addContact_ls_contacts);
        Host.until(() -> list.getAdapter().getCount() == 2);
        List<Contact> stored = new GridDBHelper(activity).getAllContacts();
        // Contacts are stored in provider order: 200 is verified as a user (yes, with Bob's id),
        // and Dee's number is not.
        assertEquals("200/yes/" + bob, stored.get(0).getMobileNumber() + "/" + stored.get(0).getStatus() + "/" + stored.get(0).getUserID());
        assertEquals("no", stored.get(1).getStatus());

        View dee = list.getAdapter().getView(1, null, list);
        // The name shows as "Dee " with a trailing space, where the missing last name would
        // follow.
        assertEquals("Dee ", ((TextView) dee.findViewById(R.id.listContact_txt_name)).getText().toString());
        dee.findViewById(R.id.listContact_img_add).performClick();
        Intent invite = shadowOf(activity).getNextStartedActivity();
        // Inviting a non-user opens SMS to the number with its spaces removed.
        assertEquals("sms:+447700900123", invite.getData().toString());
        assertTrue(invite.getStringExtra("sms_body").startsWith("Invitation from Grid app"));

        // Tapping a non-user starts nothing, while tapping Bob opens a chat with his Contact and
        // isContact set.
        shadowOf(list).performItemClick(1);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        shadowOf(list).performItemClick(0);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(bob, ((Contact) chat.getSerializableExtra("contact")).getUserID());
        assertTrue(chat.getBooleanExtra("isContact", false));
    }
}
