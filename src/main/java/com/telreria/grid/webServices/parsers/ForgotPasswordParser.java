/*
 * Shows the server's "response" text in a long toast whichever status comes back, and always
 * returns null, so the toast is the caller's only result. If the reply is not valid JSON or lacks
 * "status" or "response", the exception is printed and no toast appears.
 */
package com.telreria.grid.webServices.parsers;

import android.app.Activity;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordParser extends RootParser {
	
	public static String parseData(Activity activity, String results){
		
		try {
			
			JSONObject jsonObject = new JSONObject(results);

			if (jsonObject.get(STATUS).toString().equalsIgnoreCase(SUCCESS)) {

				Toast.makeText(activity, jsonObject.get(RESPONSE).toString(),
							Toast.LENGTH_LONG).show();
			
			} else {

				Toast.makeText(activity, jsonObject.get(RESPONSE).toString(),
							Toast.LENGTH_LONG).show();
			
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}

}
