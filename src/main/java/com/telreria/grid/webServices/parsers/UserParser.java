/*
 * Handles a login or registration reply. It first strips whitespace from the response object's
 * mobile number, then reads the status through JsonToMap. On success it builds a User with Gson,
 * stores it as the current user and compares its id with the one in default shared preferences. It
 * clears stored contacts when the id differs, then opens HomeActivity and finishes the calling
 * activity. On failure the server text is toasted.
 */
package com.telreria.grid.webServices.parsers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.telreria.grid.activity.HomeActivity;
import com.telreria.grid.database.GridDBHelper;
import com.telreria.grid.model.User;
import com.telreria.grid.sharePrefrences.UserPreference;
import com.telreria.grid.webServices.JsonToMap;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserParser extends RootParser {

	public static void parseData(Activity activity, String results) {

		try {
			JSONObject jsonObject = new JSONObject(results);
            // strip whitespace from the mobile number when the response is a user object
            JSONObject response = jsonObject.optJSONObject(RESPONSE);
            // optJSONObject gives null when "response" is plain text, such as an error message, so
            // the cleanup runs only for object replies. For example, "98 76 543" becomes
            // "9876543". If mobile_num is missing, getString throws and the whole parse stops.
            if (response != null) {
                String val = response.getString("mobile_num");
                response.put("mobile_num", val.replaceAll("\\s",""));
            }
			// The map is built after that edit, so it sees the cleaned number that Gson then
			// reads.
			Map<String, Object> map = JsonToMap.jsonToMap(jsonObject);

			Log.v(TAG, "Registration Status : " + map.get(STATUS).toString());
			Log.v(TAG, "Registration Response : " + jsonObject);

			if (map.get(STATUS).toString().equalsIgnoreCase(SUCCESS)) {

				Gson gson = new Gson();
				User user = gson.fromJson(map.get(RESPONSE).toString(),
						User.class);

				Log.v(TAG, "Registration Response : " + user.toString());

				UserPreference.setCurrentUser(user, activity);

                /**
                 * remember the user id and clear stored contacts
                 * when a different user logs in
                 */
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                String userId = preferences.getString("user_id", "");
                // For example, stored "" saves the new id without deleting anything. Stored "12"
                // with a new id "12" changes nothing. Stored "12" with a new id "34" deletes all
                // contacts and saves "34".
                if (userId.equals("") || !userId.equals(user.getUserId())) {
                    if (!userId.equals("")) {
                        GridDBHelper dbHelper = new GridDBHelper(activity);
                        dbHelper.deleteAllContact();
                    }
                    // apply writes the id in the background, and this thread does not wait for the
                    // write.
                    preferences.edit().putString("user_id", user.getUserId()).apply();
                }

                Intent intent = new Intent(activity, HomeActivity.class);
				activity.startActivity(intent);
				// Finishing after startActivity removes this screen from the back stack, so Back
				// from HomeActivity does not return to it.
				activity.finish();

			} else {

				Toast.makeText(activity, map.get(RESPONSE).toString(),
						Toast.LENGTH_LONG).show();

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
