/*
 * Parses a reply holding a "response" array of messages. Two parseData overloads, one taking a
 * Context and one taking an Activity, run the same steps. On a success status, Gson reads the
 * array into Message objects, each message is logged, and the list is returned. Otherwise the
 * response text is toasted and null is returned.
 */
package com.telreria.grid.webServices.parsers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telreria.grid.model.Message;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagesParser extends RootParser {

    // Grid types

    public static final String OFFICE_GRID = "office";

    public static final String HOME_GRID = "home";

    public static final String CURRENT_GRID = "current";

    public static final String CURRENT_LOCATION_GRID = "current location";

    public static final String GRID_SENDER = "sender";

    public static final String GRID_RECEIVER = "receiver";

    /**
     * @param results result from server
     * @return List of messages
     */
    public static List<Message> parseData(Context context, String results) {

        // This form lets callers that hold only a Context use the same parsing. The failure toast
        // needs no more than a Context.
        try {

            JSONObject jsonObject = new JSONObject(results);

            if (jsonObject.get(STATUS).toString().equalsIgnoreCase(SUCCESS)) {

                Gson gson = new Gson();
                Type listType = new TypeToken<List<Message>>() {
                }.getType();
                // If "response" is not a JSON array, getJSONArray throws JSONException and the
                // method returns null.
                List<Message> messages = gson.fromJson(
                        jsonObject.getJSONArray(RESPONSE).toString(), listType);

                for (Message message : messages) {

                    /**
                     * log data
                     */
                    Log.i("Message ", message.toString());

                }

                // Gson's list comes back in server order, and an empty array gives an empty list.
                return messages;

            } else {

                /**
                 * display server message
                 */
                Toast.makeText(context, jsonObject.get(RESPONSE).toString(), Toast.LENGTH_LONG).show();

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Null means either a non-success status or a JSON failure such as a missing "status" key.
        return null;
    }

    /**
     * @param activity Activity Objects
     * @param results
     * @return List of messages
     */
    public static List<Message> parseData(Activity activity, String results) {

        // Java picks this overload when the argument's static type is Activity, because Activity
        // is a subclass of Context. A Context-typed variable that holds an Activity still goes to
        // the other overload.
        try {

            JSONObject jsonObject = new JSONObject(results);

            if (jsonObject.get(STATUS).toString().equalsIgnoreCase(SUCCESS)) {

                Gson gson = new Gson();
                Type listType = new TypeToken<List<Message>>() {
                }.getType();
                List<Message> messages = gson.fromJson(
                        jsonObject.getJSONArray(RESPONSE).toString(), listType);

                for (Message message : messages) {

                    /**
                     * log data
                     */
                    Log.i("Message ", message.toString());

                }

                return messages;

            } else {

                /**
                 * display server message
                 */
                Toast.makeText(activity, jsonObject.get(RESPONSE).toString(), Toast.LENGTH_LONG)
                        .show();

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

}
