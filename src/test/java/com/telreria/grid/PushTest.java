/*
 * Feeds MyFirebaseMessagingService the messages GridServer made for real sends, as FCM data
 * payloads, and checks where each one lands. The destinations are the open chat, the chats list, a
 * tray notification when the app process is reported as cached, and the local thread table through
 * GridDBHelper. Each message is first sent through the server with Host.send, so a reply or a
 * conversation query can be checked against the server afterwards.
 */
package com.telreria.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.telreria.grid.activity.HomeActivity;
import com.telreria.grid.activity.MessagesActivity;
import com.telreria.grid.database.GridDBHelper;
import com.telreria.grid.model.Chat;
import com.telreria.grid.model.ChatThread;
import com.telreria.grid.model.Contact;
import com.telreria.grid.service.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends WithServer {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The message the server sent, pushed to this device as its data payload. */
    private static void push(JsonObject message) {
        // Copies every top-level field of the server's message into the data map with getAsString,
        // so each value must be a plain JSON value, not an object or array.
        RemoteMessage.Builder remote = new RemoteMessage.Builder("x@gcm.googleapis.com");
        for (String key : message.keySet())
            remote.addData(key, message.get(key).getAsString());
        // The server's answer to a send is built for its sender, so its status is "sender". This
        // later addData replaces it with "receiver", since this device is the one receiving the
        // push.
        remote.addData("status", "receiver");
        // Robolectric creates the service, and onMessageReceived is called directly on the test
        // thread.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(remote.build());
    }

    private static ListView messages(MessagesActivity chat) {
        return chat.findViewById(R.id.messages_ls_messages);
    }

    @Test
    public void inTheForegroundTheOpenChatShowsItsContactsPushesOnly() {
        // The chat is open with bob, so the two pushes from bob should show and cy's should not.
        MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class, new Intent(app, MessagesActivity.class)
                .putExtra("contact", new Contact(bob, "Bob", "Ray", "200", "yes", ""))).setup().get();
        push(Host.send(server, bob, me, "first", "0", "").getAsJsonObject("response"));
        push(Host.send(server, bob, me, "second", "0", "").getAsJsonObject("response"));
        push(Host.send(server, cy, me, "other", "0", "").getAsJsonObject("response"));
        // Waiting for at least two rows and then asserting exactly two makes the test fail if a
        // row from cy's push has landed by then.
        Host.until(() -> messages(chat).getAdapter().getCount() >= 2);
        assertEquals(2, messages(chat).getAdapter().getCount());
    }

    @Test
    public void theChatsListReloadsOnAPush() {
        // bob's message creates a conversation before Home opens, so the chats list starts with
        // one row.
        Host.send(server, bob, me, "Hi", "0", "");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_btn_chats).performClick();
        Host.idle();
        ListView chats = home.findViewById(R.id.chatList_ls_chats);
        assertEquals(1, chats.getAdapter().getCount());
        push(Host.send(server, cy, me, "Yo", "0", "").getAsJsonObject("response"));
        // GridServer lists conversations newest-created first, so cy's new conversation heads the
        // list, carrying the "(new)" marker.
        Host.until(() -> chats.getAdapter().getCount() == 2);
        assertEquals("Cy Lo (new)", chats.getAdapter().getItem(0));
    }

    @Test
    public void inTheBackgroundTheTrayNotificationOpensTheConversation() {
        // Reporting this process at IMPORTANCE_CACHED makes the app see itself as in the
        // background, so the push must produce a tray notification.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        JsonObject message = Host.send(server, bob, me, "Are you there?", "0", "").getAsJsonObject("response");
        push(message);

        // The notification's text is the sender's first name. Its content intent, replayed into
        // MessagesActivity, must show the one message.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Bob", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class, tap).setup().get();
        Host.idle();
        assertEquals(1, messages(chat).getAdapter().getCount());
        // the contact rebuilt from the push is the one a reply goes to
        ((android.widget.TextView) chat.findViewById(R.id.messages_edt_message)).setText("Yes");
        chat.findViewById(R.id.messages_btn_send).performClick();
        Host.until(() -> messages(chat).getAdapter().getCount() == 2);
        // bob's side of the conversation on the server must hold two messages after the reply,
        // which shows the reply went to bob in the same conversation.
        assertEquals(2, Host.post(server, "PrivateMessages/Conversation", "id", bob, "conversation_id",
                message.get("conversation_id").getAsString()).getAsJsonArray("response").size());

        // the new conversation has a thread row, unread
        ChatThread thread = new ChatThread();
        thread.setConversation_id(message.get("conversation_id").getAsString());
        Chat unread = new Chat();
        unread.setConversationID(thread.getConversation_id());
        new GridDBHelper(app).checkChatIsRead(unread);
        // checkChatIsRead sets the chat's read flag for its conversation; "0" means the pushed
        // conversation is unread.
        assertEquals("0", unread.getIsRead());
        assertFalse(new GridDBHelper(app).insertChatThread(thread));
    }

    @Test
    public void aPushInTheAfternoonStampsItsThreadWithTheAfternoonHour() {
        // The offset makes local time fifteen hours now: floorMod(15 - hour + 12, 24) - 12 stays
        // within -12..11. With UTC hour 20 it gives 7 - 12 = -5, so GMT-5 reads 15. With hour 3 it
        // gives 0 - 12 = -12, so GMT-12 reads 15 of the day before.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone zone = TimeZone.getDefault();
        // a zone where it is now three in the afternoon
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", Math.floorMod(15 - hour + 12, 24) - 12)));
        try {
            push(Host.send(server, bob, me, "Hi", "0", "").getAsJsonObject("response"));
        } finally {
            // The default zone is shared by the whole JVM, so it is restored even if the push
            // throws.
            TimeZone.setDefault(zone);
        }
        Cursor thread = new GridDBHelper(app).getReadableDatabase().rawQuery("SELECT " + GridDBHelper.CONVERSATION_DT
                + " FROM " + GridDBHelper.CONVERSATION_Thread_TABLE_NAME, null);
        thread.moveToFirst();
        String stamp = thread.getString(0);
        thread.close();
        // Characters 11 and 12 of a yyyy-MM-dd HH:mm:ss stamp are the hour. Checking for at least
        // 15 lets the clock pass into the next hour during the test, while a 12-hour stamp would
        // read 03 and fail.
        assertTrue(stamp, Integer.parseInt(stamp.substring(11, 13)) >= 15);
    }
}
