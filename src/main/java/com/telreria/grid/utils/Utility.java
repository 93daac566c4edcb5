package com.telreria.grid.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Utility {

	/**
	 * Set when the start finds a stored user; cleared on sign out.
	 */
	public static boolean isAlreadyLoggedIn = false;

	/**
	 * A place's date ("yyyy-MM-dd HH:mm:ss") as a header of My Places, such as "17 Dec 2026"; a
	 * date that does not parse is shown as it is.
	 */
	public static String formatDate(String date) {
		try {
			return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
					.format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
		} catch (ParseException e) {
			return date;
		}
	}
}
