package cz.solvivel.mystay.tracker;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import cz.solvivel.mystay.MyStayApplication;

/**
 * Sends analytics hits through the application's default tracker; a null tracker or missing name
 * sends nothing.
 */
public class MyStayTracker
{
    public static void trackScreen(Activity activity, String ScreenName)
    {
        MyStayApplication application = (MyStayApplication)activity.getApplication();
        Tracker mTracker = application.getDefaultTracker();
        // A null name falls back to the activity title.
        if (ScreenName == null && activity.getTitle() != null) ScreenName = activity.getTitle().toString();
        if (mTracker != null && ScreenName != null)
        {
            mTracker.setScreenName(ScreenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public static void trackEvent(Activity activity, String eventName)
    {
        MyStayApplication application = (MyStayApplication)activity.getApplication();
        Tracker mTracker = application.getDefaultTracker();
        // Events are always filed under the "Action" category.
        if (mTracker != null && eventName != null)
        {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction(eventName)
                    .build());
        }
    }
}
