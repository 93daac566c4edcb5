/*
 * Saves, reads and clears the signed-in User as a stored object in the "user_prefs"
 * ComplexPreferences file under the key "current_user_value". It also keeps a first-run flag in
 * the default shared preferences. Clearing first resets the login flag and the grid titles and
 * grid objects held by the application object, then wipes the stored user.
 */
package com.telreria.grid.sharePrefrences;

import android.content.Context;
import android.preference.PreferenceManager;

import com.telreria.grid.application.GridApplication;
import com.telreria.grid.model.User;
import com.telreria.grid.utils.Utility;

public class UserPreference {

	public static void setCurrentUser(User user, Context context) {
		final ComplexPreferences complexPreferences = ComplexPreferences
				.getComplexPreferences(context, "user_prefs", Context.MODE_PRIVATE);
		complexPreferences.putObject("current_user_value", user);
		complexPreferences.commit();
	}

	public static User getCurrentUser(Context context) {
		return ComplexPreferences
				.getComplexPreferences(context, "user_prefs", Context.MODE_PRIVATE)
				.getObject("current_user_value", User.class);
	}

	public static void clearCurrentUser(Context context) {
		// The casts below need the context's application to be a GridApplication; any other type
		// throws ClassCastException before the stored user is cleared.
		Utility.isAlreadyLoggedIn = false;

		((GridApplication) context.getApplicationContext()).setHomeGridTitle("");
		((GridApplication) context.getApplicationContext()).setOfficeGridTitle("");
		((GridApplication) context.getApplicationContext()).setCurrentGirdTitle("");
		((GridApplication) context.getApplicationContext()).setHomeGrid(null);
		((GridApplication) context.getApplicationContext()).setOfficeGrid(null);
		((GridApplication) context.getApplicationContext()).setCurrentGrid(null);

		final ComplexPreferences complexPreferences = ComplexPreferences
				.getComplexPreferences(context, "user_prefs", Context.MODE_PRIVATE);
		complexPreferences.clearObject();
		complexPreferences.commit();
	}

	public static boolean getIsFreshInstall(Context context) {
		// Defaults to true when the key was never written, so it reads true until
		// setIsFreshInstall runs.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("isFreshInstall", true);
	}

	public static void setIsFreshInstall(Context context) {
		// apply writes in the background; this method only ever stores false, so nothing here sets
		// the flag back to true.
		PreferenceManager
				.getDefaultSharedPreferences(context)
				.edit()
				.putBoolean("isFreshInstall", false)
				.apply();

	}

}
