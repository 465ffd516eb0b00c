/*
 * Registers the given callbacks directly on the application passed in.
 */
package com.oblevex.justinmobile.sdk.util.activitylifecyclecallbackscompat;

import android.app.Application;

public class ApplicationHelper {

	public static void registerActivityLifecycleCallbacks(Application application,
			ActivityLifecycleCallbacksAdapter callbacks) {
		application.registerActivityLifecycleCallbacks(callbacks);
	}
}
