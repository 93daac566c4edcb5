/*
 * Handles the reply to sending a message. It logs the status and raw reply through the JsonToMap
 * view. On success it toasts a confirmation and reads the "response" object into a Message with
 * Gson. On failure it toasts the server text. The method returns the parsed Message or null.
 */
package com.telreria.grid.webServices.parsers;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telreria.grid.model.Message;
import com.telreria.grid.webServices.JsonToMap;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageParser extends RootParser {

    public static Message parseData(Activity activity, String results) {

        Message message = null;

        try {

            JSONObject jsonObject = new JSONObject(results);
            Map<String, Object> map = JsonToMap.jsonToMap(jsonObject);

            Log.v(TAG, "SendMessage Status : " + map.get(STATUS).toString());
            Log.v(TAG, "SendMessage Response : " + results);

            if (map.get(STATUS).toString().equalsIgnoreCase(SUCCESS)) {

                // The confirmation toast is shown before parsing. If "response" turns out not to
                // be an object, the user still sees it while the method returns null.
                Toast.makeText(activity, "Message sent successfully..", Toast.LENGTH_LONG).show();

                Gson gson = new Gson();
                Type listType = new TypeToken<Message>() {
                }.getType();
                message = gson.fromJson(jsonObject.getJSONObject(RESPONSE).toString(), listType);

            } else {

                // The failure text comes from the map view of the same reply.
                Toast.makeText(activity, map.get(RESPONSE).toString(), Toast.LENGTH_LONG).show();

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return message;
    }

}
