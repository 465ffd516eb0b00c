package com.oblevex.commons.util;

import android.util.Log;

/**
 * Log helpers shared by the SDK: one tag per class and one call per log level.
 */
public class LogUtils {

	private static final String LOG_PREFIX = "sdk_";
	// Android refuses tags longer than 23 characters.
	private static final int MAX_LOG_TAG_LENGTH = 23;

	public static String makeLogTag(Class cls) {
		String tag = LOG_PREFIX + cls.getSimpleName();
		if (tag.length() > MAX_LOG_TAG_LENGTH) {
			return tag.substring(0, MAX_LOG_TAG_LENGTH);
		}
		return tag;
	}

	public static void LOGD(final String tag, String message) {
		Log.d(tag, message);
	}

	public static void LOGW(final String tag, String message) {
		Log.w(tag, message);
	}

	public static void LOGE(final String tag, String message) {
		Log.e(tag, message);
	}
}
