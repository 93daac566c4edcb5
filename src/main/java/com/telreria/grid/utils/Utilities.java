package com.telreria.grid.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Utilities {

	/**
	 * Opens the SMS app with the grid code, its title and its country as the text.
	 */
	public static void sendGridInSms(String gridCode, String title, Context context, String countryCode) {
		String text = "GRID code: " + gridCode + "\nCountry: " + countryCode;
		if (title != null && !title.equals(""))
			text = title + "\n" + text;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
		intent.putExtra("sms_body", text);
		context.startActivity(intent);
	}
}
