/*
 * Parses a places reply. When the status matches success, Gson reads the "response" array straight
 * into a list of Places and returns it with no logging. Otherwise the server's "response" text is
 * toasted and null is returned, and JSON errors also end in null.
 */
package com.telreria.grid.webServices.parsers;

import android.app.Activity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telreria.grid.model.Places;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlacesParser extends RootParser {

    public static final String OFFICE_GRID = "office";

    public static final String CURRENT_GRID = "current";

    public static final String HOME_GRID = "home";

    public static final String GRID_SENDER = "sender";

    public static final String GRID_RECEIVER = "receiver";

    public static final String GRID_FAVOURITE = "favorite";

    /**
     * @param activity Activity Objects
     * @param results
     * @return parse result
     */
    public static List<Places> parseData(Activity activity, String results) {

        try {

            JSONObject jsonObject = new JSONObject(results);

            if (jsonObject.get(STATUS).toString().equalsIgnoreCase(SUCCESS)) {

                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the element type Places, so Gson fills
                // real Places objects instead of maps.
                Type listType = new TypeToken<List<Places>>() {
                }.getType();
                List<Places> places = gson.fromJson(jsonObject.getJSONArray(RESPONSE).toString(),
                        listType);

                // An empty "response" array returns an empty list. A non-array "response" throws
                // inside getJSONArray and falls through to null.
                return places;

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

        // Null covers both a failed status and bad JSON, and callers cannot tell these apart.
        return null;
    }

}
