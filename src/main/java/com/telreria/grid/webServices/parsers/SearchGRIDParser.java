/*
 * Parses a search reply whose "response" is a single JSON object into one SearchGrid through Gson.
 * On a non-success status the response text is toasted. searchGrid starts as null and stays null
 * on every failure path, including a JSONException.
 */
package com.telreria.grid.webServices.parsers;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telreria.grid.model.SearchGrid;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchGRIDParser extends RootParser {

	public static SearchGrid parseData(Activity activity, String results) {

		SearchGrid searchGrid = null;

		try {

			JSONObject jsonObject = new JSONObject(results);

			Log.v(TAG, "Getting Grid Response : " + results);

			if (jsonObject.get(STATUS).toString().equalsIgnoreCase(SUCCESS)) {

				Gson gson = new Gson();
				// For a non-generic type, this TypeToken gives the same result as passing
				// SearchGrid.class.
				Type listType = new TypeToken<SearchGrid>() {
				}.getType();
				// If "response" is a string instead of an object, getJSONObject throws and null is
				// returned.
				searchGrid = gson.fromJson(
						jsonObject.getJSONObject(RESPONSE).toString(), listType);

			} else {

				Toast.makeText(activity, jsonObject.get(RESPONSE).toString(),
						Toast.LENGTH_LONG).show();

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return searchGrid;
	}

}
