/*
 * Feeds each web-service parser hand-made JSON in the server's envelope of status and response,
 * and checks what it returns and what it toasts. One test covers success answers, one a failure
 * status, where most parsers toast the server's text and give null or an empty result, and one a
 * cut-off document, where they give nothing and show no toast. Chat list parsing also reads read
 * flags stored through GridDBHelper.
 */
package com.telreria.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telreria.grid.database.GridDBHelper;
import com.telreria.grid.model.Chat;
import com.telreria.grid.model.ChatThread;
import com.telreria.grid.model.Contact;
import com.telreria.grid.model.Grid;
import com.telreria.grid.model.Message;
import com.telreria.grid.model.Places;
import com.telreria.grid.webServices.parsers.ChatListParser;
import com.telreria.grid.webServices.parsers.ContactParser;
import com.telreria.grid.webServices.parsers.ForgotPasswordParser;
import com.telreria.grid.webServices.parsers.GenerateGRIDParser;
import com.telreria.grid.webServices.parsers.GettingGRIDParser;
import com.telreria.grid.webServices.parsers.MessagesParser;
import com.telreria.grid.webServices.parsers.PlacesParser;
import com.telreria.grid.webServices.parsers.SaveGridParser;
import com.telreria.grid.webServices.parsers.SearchGRIDParser;
import com.telreria.grid.webServices.parsers.SendMessageParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Wraps a response in a success envelope; the argument is raw JSON, so strings must carry
     * their own quotes, as in "\"Title saved.\"".
     */
    private static String ok(String response) {
        return "{\"status\":\"success\",\"response\":" + response + "}";
    }

    private static final String FAILURE = "{\"status\":\"failure\",\"response\":\"Server says no\"}";
    /**
     * Cut off after the response key, so the document cannot be parsed at all.
     */
    private static final String MALFORMED = "{\"status\":\"success\",\"response\":";

    @Test
    public void successAnswersAreRead() {
        // a stored read flag puts that chat after the unread one
        ChatThread thread = new ChatThread();
        thread.setConversation_id("1");
        // The first insert stores thread "1" unread; the second, for the same id, writes its read
        // flag "1".
        new GridDBHelper(activity).insertChatThread(thread);
        thread.setIsRead("1");
        new GridDBHelper(activity).insertChatThread(thread);
        List<Chat> chats = ChatListParser.parseData(activity, ok("[{\"conversation_id\":\"1\",\"first_name\":\"Ann\"},"
                + "{\"conversation_id\":\"2\",\"first_name\":\"Bob\",\"message_time\":\"2026-01-02 03:04:05\"}]"));
        // Conversation "2" has no stored thread and comes back unread "0", so it is expected
        // first; conversation "1" follows as read.
        assertEquals("2", chats.get(0).getConversationID());
        assertEquals("0", chats.get(0).getIsRead());
        assertEquals("1", chats.get(1).getIsRead());

        Contact contact = ContactParser.parseData(activity, ok("[{\"mobile_num\":\"200\",\"status\":\"yes\","
                + "\"user_id\":\"7\",\"first_name\":\"Bob\",\"last_name\":\"Ray\",\"conversation_id\":\"3\"}]")).get(0);
        // Each contact field comes from its own key: mobile_num, status, user_id and
        // conversation_id.
        assertEquals("200/yes/7/3", contact.getMobileNumber() + "/" + contact.getStatus() + "/" + contact.getUserID() + "/" + contact.getConversationID());

        // The generated code's fields are read from a map under the parser's GRID_CODE and DETAIL
        // keys.
        Map<String, String> generated = GenerateGRIDParser.parseData(activity, ok("{\"grid_code\":\"AB\",\"detail\":\"here\"}"));
        assertEquals("AB", generated.get(GenerateGRIDParser.GRID_CODE));
        assertEquals("here", generated.get(GenerateGRIDParser.DETAIL));

        Grid grid = GettingGRIDParser.parseData(activity, ok("[{\"type\":\"home\",\"grid_code\":\"AB\",\"title\":\"Flat\",\"country_code\":\"CH\"}]")).get(0);
        assertEquals("home/AB/Flat/CH", grid.getType() + "/" + grid.getGridCode() + "/" + grid.getTitle() + "/" + grid.getCountryCode());

        Message message = MessagesParser.parseData(activity, ok("[{\"sender_id\":\"7\",\"data_type\":\"1\",\"message\":\"AB\","
                + "\"message_time\":\"2026-01-02 03:04:05\",\"time_zone\":\"UTC\",\"grid_code_type\":\"home\"}]")).get(0);
        assertEquals("7/1/AB/2026-01-02 03:04:05/UTC/home", message.getSenderID() + "/" + message.getDataType() + "/" + message.getMessage()
                + "/" + message.getTimeStamp() + "/" + message.getTimeZone() + "/" + message.getGridCodeType());

        Places place = PlacesParser.parseData(activity, ok("[{\"grid_code\":\"AB\",\"grid_code_type\":\"office\",\"status\":\"receiver\","
                + "\"dt_date\":\"2026-01-02 03:04:05\",\"is_favourite\":\"1\",\"location_title\":\"Work\"}]")).get(0);
        assertEquals("AB/office/receiver/2026-01-02 03:04:05/1/Work", place.getGridCode() + "/" + place.getType() + "/" + place.getStatus()
                + "/" + place.getDtDate() + "/" + place.getIsFavourite() + "/" + place.getPlaceTitle());

        // Only the latitude is checked; it stays a string as the server sent it.
        assertEquals("1.5", SearchGRIDParser.parseData(activity, ok("{\"latitude\":\"1.5\",\"longitude\":\"2.5\"}")).getLatitude());

        assertEquals("hi", SendMessageParser.parseData(activity, ok("{\"message\":\"hi\"}")).getMessage());
        // A sent message also shows a fixed success toast.
        assertEquals("Message sent successfully..", ShadowToast.getTextOfLatestToast());

        // The save parser gives only a boolean, true for a success status.
        assertTrue(SaveGridParser.parseData(activity, ok("\"Title saved.\"")));

        // The forgot-password parser's only checked effect is a toast of the server's response
        // text.
        ForgotPasswordParser.parseData(activity, ok("\"Sent by SMS\""));
        assertEquals("Sent by SMS", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failureStatusShowsTheServerTextAndGivesNothing() {
        assertNull(ChatListParser.parseData(activity, FAILURE));
        // On failure the chat list parser shows its own text instead of the server's.
        assertEquals("No conversations found.", ShadowToast.getTextOfLatestToast());
        assertNull(ContactParser.parseData(activity, FAILURE));
        assertToast();
        // The grid code parsers answer failure with an empty map or list rather than null.
        assertTrue(GenerateGRIDParser.parseData(activity, FAILURE).isEmpty());
        assertToast();
        assertNull(MessagesParser.parseData(activity, FAILURE));
        assertToast();
        assertNull(PlacesParser.parseData(activity, FAILURE));
        assertToast();
        assertNull(SearchGRIDParser.parseData(activity, FAILURE));
        assertToast();
        assertNull(SendMessageParser.parseData(activity, FAILURE));
        assertToast();
        ForgotPasswordParser.parseData(activity, FAILURE);
        assertToast();
        // No toast is checked for these last two parsers; the previous one was reset by
        // assertToast.
        assertTrue(GettingGRIDParser.parseData(activity, FAILURE).isEmpty());
        assertFalse(SaveGridParser.parseData(activity, FAILURE));
    }

    private static void assertToast() {
        assertEquals("Server says no", ShadowToast.getTextOfLatestToast());
        // Reset after each check so the next parser's toast cannot be matched by an earlier one.
        ShadowToast.reset();
    }

    @Test
    public void malformedJsonGivesNothing() {
        assertNull(ChatListParser.parseData(activity, MALFORMED));
        assertNull(ContactParser.parseData(activity, MALFORMED));
        assertTrue(GenerateGRIDParser.parseData(activity, MALFORMED).isEmpty());
        assertTrue(GettingGRIDParser.parseData(activity, MALFORMED).isEmpty());
        assertNull(MessagesParser.parseData(activity, MALFORMED));
        assertNull(PlacesParser.parseData(activity, MALFORMED));
        assertNull(SearchGRIDParser.parseData(activity, MALFORMED));
        assertNull(SendMessageParser.parseData(activity, MALFORMED));
        assertFalse(SaveGridParser.parseData(activity, MALFORMED));
        // None of the parsers is expected to show a toast for unparseable input.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
