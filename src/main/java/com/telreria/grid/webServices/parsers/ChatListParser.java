/*
 * Turns a server JSON reply into a list of chats with unread chats first. The reply must have a
 * status equal to the success value from RootParser, ignoring case. If it does, Gson reads the
 * "response" array into Chat objects and each chat goes through the database helper's read check.
 * Two passes then build a new list. A non-success status shows a toast and returns null, and
 * malformed JSON also ends in null.
 */
package com.telreria.grid.webServices.parsers;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telreria.grid.database.GridDBHelper;
import com.telreria.grid.model.Chat;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatListParser extends RootParser{

    /**
     * @param activity Activity Objects
     * @param results jsonObject
     * @return list of chat
     */
    public static List<Chat> parseData(Activity activity, String results) {

        try {

            JSONObject jsonObject = new JSONObject(results);

            // A reply with no "status" key makes get throw JSONException, so it also falls through
            // to the null return.
            if (jsonObject.get(STATUS).toString().equalsIgnoreCase(SUCCESS)) {

                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic type List<Chat>, so Gson
                // builds Chat objects rather than plain maps.
                Type listType = new TypeToken<List<Chat>>() {
                }.getType();
                List<Chat> chats = gson.fromJson(jsonObject.getJSONArray(RESPONSE).toString(),
                        listType);

                List<Chat> chatList = new ArrayList<>();
                GridDBHelper gridDBHelper = new GridDBHelper(activity);
                // The first pass runs the database check before reading each chat's read flag, so
                // the flag is tested only after that call. Only chats whose flag is "0" are
                // collected here.
                for (Chat chat : chats) {

                    /**
                     * log data
                     */
                    Log.i("Chat ", chat.toString());

                    /**
                     * query on database to check
                     * sync chat is available in local location
                     */
                    gridDBHelper.checkChatIsRead(chat);

                    /**
                     * add in chat list
                     */
                    if (chat.getIsRead().equals("0"))
                        chatList.add(chat);

                }
                // The second pass appends the chats flagged "1". For example, server order [A
                // read, B unread, C read] becomes [B, A, C]. A chat with any other flag value
                // lands in neither pass.
                for (Chat chat : chats) {
                    if (chat.getIsRead().equals("1"))
                        chatList.add(chat);
                }

                return chatList;

            } else {

                /**
                 * display server message
                 */
                Toast.makeText(activity, "No conversations found.", Toast.LENGTH_LONG).show();

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached after a non-success status or a JSON failure, so callers must handle null.
        return null;
    }
}
