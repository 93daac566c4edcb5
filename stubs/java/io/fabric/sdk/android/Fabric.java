// Stand-in for Fabric, the crash reporting SDK that is not served: starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	public static void with(Context context, Object... kits) {
	}
}
