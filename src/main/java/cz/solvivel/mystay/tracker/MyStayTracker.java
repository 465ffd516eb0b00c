/*
 * Sends screen views and action events to the application's default analytics tracker, which both
 * methods fetch by casting the activity's application to MyStayApplication. Each method does
 * nothing when the tracker or the name is null, so callers need no checks of their own.
 */
package cz.solvivel.mystay.tracker;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import cz.solvivel.mystay.MyStayApplication;

public class MyStayTracker
{
    public static void trackScreen(Activity activity, String screenName)
    {
        MyStayApplication application = (MyStayApplication)activity.getApplication();
        Tracker tracker = application.getDefaultTracker();
        // A null screen name falls back to the activity title. An empty title still gives a
        // non-null name and is sent.
        if (screenName == null && activity.getTitle() != null) screenName = activity.getTitle().toString();
        if (tracker != null && screenName != null)
        {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public static void trackEvent(Activity activity, String eventName)
    {
        MyStayApplication application = (MyStayApplication)activity.getApplication();
        Tracker tracker = application.getDefaultTracker();
        if (tracker != null && eventName != null)
        {
            // Every event goes under the fixed category "Action", with the given name as its
            // action.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction(eventName)
                    .build());
        }
    }
}
