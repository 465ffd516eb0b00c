/*
 * Tells whether the device runs Android 5.0 (API level 21) or newer.
 */
package com.oblevex.commons.util;

import android.os.Build;

public class UIUtils {

	public static boolean hasLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
}
