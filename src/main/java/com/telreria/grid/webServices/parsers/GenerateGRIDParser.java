/*
 * Reads a grid-generation reply through JsonToMap. On success it parses the "response" value's
 * string form again as a JSON object and copies grid_code and detail into a new map. On failure it
 * toasts the response text. The method never returns null.
 */
package com.telreria.grid.webServices.parsers;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.telreria.grid.webServices.JsonToMap;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GenerateGRIDParser extends RootParser {

	/**
	 * These public keys let callers read the returned map.
	 */
	public static String GRID_CODE = "grid_code";
	public static String DETAIL = "detail";
	public static String RESPONSE = "response";

	public static Map<String, String> parseData(Activity activity, String results) {

		Map<String, String> data = new HashMap<>();

		try {

			JSONObject jsonObject = new JSONObject(results);
			Map<String, Object> map = JsonToMap.jsonToMap(jsonObject);

			Log.v(TAG, "Registration Status : " + map.get(STATUS).toString());

			if (map.get(STATUS).toString().equalsIgnoreCase(SUCCESS)) {
				JSONObject json = new JSONObject(map.get(RESPONSE).toString());

				data.put(GRID_CODE, json.getString(GRID_CODE));
				data.put(DETAIL, json.getString(DETAIL));

			} else {

				Toast.makeText(activity, map.get(RESPONSE).toString(),
						Toast.LENGTH_LONG).show();

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The map is empty after a failed status or bad JSON. If grid_code is present but detail
		// is missing, getString throws after the first put, so the map holds only grid_code.
		return data;
	}
}
