/*
 * Gives other code the running device's Android SDK level through one static call.
 */
package uk.co.zalnovik.basegameutils;

import android.os.Build;

public class HelperAPIs {

	/** The device's Android SDK level. */
	public static int getAndroidVersion() {
		return Build.VERSION.SDK_INT;
	}
}
