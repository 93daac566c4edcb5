package com.telreria.grid.webServices.parsers;

import android.app.Activity;
import android.util.Log;

import com.telreria.grid.webServices.JsonToMap;

import java.util.Map;

import org.json.JSONObject;

/**
 * Class to parse the response of saving a grid
 * 
 */
public class SaveGridParser extends RootParser {

	/**
	 * @param activity
	 *            Activity Objects
	 * @param results
	 * @return save grid data
	 */
	public static boolean parseData(Activity activity, String results) {

		// Catches every Exception, so bad JSON or a missing status, whose null map entry fails on
		// toString, yields false instead of throwing.
		try {

			JSONObject jsonObject = new JSONObject(results);
			Map<String, Object> map = JsonToMap.jsonToMap(jsonObject);

			Log.v(TAG, "SendMessage Status : " + map.get(STATUS).toString());
			Log.v(TAG, "SendMessage Response : " + results);

			if (map.get(STATUS).toString().equalsIgnoreCase(SUCCESS)) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
