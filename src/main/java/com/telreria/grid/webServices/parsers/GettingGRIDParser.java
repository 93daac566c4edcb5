/*
 * Builds Grid objects by hand from the "response" array. It reads the type, grid_code, title and
 * country_code strings in the order the Grid constructor takes them. A non-success status shows no
 * toast and gives an empty list, never null.
 */
package com.telreria.grid.webServices.parsers;

import android.app.Activity;
import android.util.Log;

import com.telreria.grid.model.Grid;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GettingGRIDParser extends RootParser {

	public static List<Grid> parseData(Activity activity, String results) {

		List<Grid> grids = new ArrayList<>();

		try {

			JSONObject jsonObject = new JSONObject(results);

			Log.v(TAG, "Getting Grid Status : " + jsonObject.toString());

			if (jsonObject.get(STATUS).toString().equalsIgnoreCase(SUCCESS)) {
				JSONArray jsonArray = jsonObject.getJSONArray(RESPONSE);

				// If any element lacks one of the four keys, the exception ends the loop and the
				// grids read so far are still returned.
				for (int i = 0; i < jsonArray.length(); i++) {

					JSONObject json = jsonArray.getJSONObject(i);
					Grid grid = new Grid(json.getString("type"),
							json.getString("grid_code"), json.getString("title"),
							json.getString("country_code"));

					grids.add(grid);

				}  

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return grids;
	}
}
