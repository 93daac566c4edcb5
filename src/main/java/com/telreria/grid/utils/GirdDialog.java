package com.telreria.grid.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog shown while a request runs; the caller dismisses it.
 */
public class GirdDialog {

	public static ProgressDialog show(Context context, String title, String message,
			boolean indeterminate) {
		return show(context, title, message, indeterminate, false);
	}

	public static ProgressDialog show(Context context, String title, String message,
			boolean indeterminate, boolean cancelable) {
		return ProgressDialog.show(context, title, message, indeterminate, cancelable);
	}
}
