/*
 * Parses the contacts reply. When the status matches success, Gson turns the "response" array into
 * Contact objects, which are logged by name, number and status and returned as Gson built them.
 * Otherwise the server's "response" text is shown as a long toast and null is returned. A
 * JSONException, for example from a missing "status" key, is printed and also ends in null.
 */
package com.telreria.grid.webServices.parsers;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telreria.grid.model.Contact;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to parse the response of contacts
 *
 */
public class ContactParser extends RootParser {

    /**
     * @param activity Activity Objects
     * @param results jsonObject
     * @return list of contact
     */
    public static List<Contact> parseData(Activity activity, String results) {

        try {

            JSONObject jsonObject = new JSONObject(results);

            if (jsonObject.get(STATUS).toString().equalsIgnoreCase(SUCCESS)) {

                Gson gson = new Gson();
                Type listType = new TypeToken<List<Contact>>() {
                }.getType();
                // If "response" is not an array, getJSONArray throws and the method returns null
                // rather than an empty list.
                List<Contact> contacts = gson.fromJson(jsonObject.getJSONArray(RESPONSE).toString(),
                        listType);

                for (Contact contact : contacts) {

                    /**
                     * log data
                     */
                    Log.i("Contact Details", contact.getFirstName() + " " + contact.getLastName() + "-" + contact.getMobileNumber() + "-" + contact.getStatus());

                }

                // The list holds the server's order unchanged, and an empty array gives an empty
                // list, not null.
                return contacts;

            } else {

                /**
                 * display server message
                 */
                Toast.makeText(activity, jsonObject.get(RESPONSE).toString(), Toast.LENGTH_LONG).show();

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }


}
