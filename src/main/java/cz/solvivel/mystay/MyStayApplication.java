/*
 * Abstract application base that stores the package name at startup and gives subclasses an init
 * step that sets up crash reporting, the database manager, hotel metadata, web utilities and the
 * default font, in that order. It also lazily creates one shared analytics tracker.
 */
package cz.solvivel.mystay;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.interfaces.HotelResourcesInterface;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.utils.WebUtils;

import io.fabric.sdk.android.Fabric;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public abstract class MyStayApplication extends Application {

    /**
     * Null until onCreate runs, then holds this application's package name for static access.
     */
    public static String PACKAGE_NAME;

    public MyStayApplication() {
    }

    /**
     * The base returns null.
     */
    public String getContentProviderAuthority() {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PACKAGE_NAME = getApplicationContext().getPackageName();
    }

    /**
     * The class must implement HotelResourcesInterface and have a no-argument constructor, or the
     * cast or instantiation throws. Any failure in the try block skips the remaining setup steps
     * in it.
     */
    protected void init(final Context context, final Class hotelResourcesClass) {
        // Pro Crashlytick reporta
        Fabric.with(context, new Crashlytics());

        try {
            final DatabaseHelper dbHelper = OpenHelperManager.getHelper(getApplicationContext(),
                    DatabaseHelper.class);
            DatabaseManager.initializeInstance(dbHelper);
            HotelResourcesInterface hotelResources = (HotelResourcesInterface) hotelResourcesClass.newInstance();
            DataSource.initMetadata(context, hotelResources);
            WebUtils.init(context);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Only this exception is shown to the user as a long toast; others are just printed.
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when the setup above failed.
        CalligraphyConfig.initDefault("fonts/" + DataSource.getFontNameRegular(),
                R.attr.fontPath);
    }

    private Tracker mTracker;

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    public synchronized Tracker getDefaultTracker() {
        // Synchronized check so concurrent callers get the same single tracker.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(DataSource.getGaTrackingId());
        }
        return mTracker;
    }
}
