// Stand-in for the Facebook SDK, an ads and analytics service: sends nothing.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

	public static void sdkInitialize(Context context) {
	}
}
