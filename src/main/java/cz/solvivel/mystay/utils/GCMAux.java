/*
 * Registers the device for Google Cloud Messaging push and reports the token to the backend.
 * sendRegistration checks Play Services first, then registerInBackground obtains a token off the
 * main thread, posts it with position, language and device data, and stores it. The stored token
 * lives in the "GCMAux" SharedPreferences under registration_id beside the appVersion it was saved
 * with, and getRegistrationId compares that version to treat a token from an older build as
 * absent.
 */
package cz.solvivel.mystay.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.model.LatLng;

import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.net.OkFormParameters;
import cz.solvivel.mystay.net.OkHttpDownload;

import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class GCMAux {

    private GCMAux() {

    }

    public static boolean checkPlayServices(Activity act) {
        boolean ok = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act);
        // Any non-success result returns false; a recoverable error shows the Play Services dialog
        // with request code 9000, and otherwise the activity is finished after a toast.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, act, 9000).show();
            } else {
                Toast.makeText(act, "This device is not supported.", Toast.LENGTH_LONG).show();
                Log.e("GCMAux", "This device is not supported." );
                act.finish();
        }
        ok = false;
        }
        return ok;
    }

    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // The empty-string default means a missing key and a stored empty token look the same.
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            Log.i("GCMAux", "Registration not found.");
            registrationId = "";
        } else {
            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
            // The MIN_VALUE default read just above guarantees a mismatch when no version was ever
            // saved, so the token is discarded.
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                Log.i("GCMAux", "App version changed.");
                registrationId = "";
            }
        }
        return registrationId;
    }

    public static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(GCMAux.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Throws a RuntimeException instead of returning a fallback if the app's own package cannot be
     * found.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Runs on an AsyncTask; the returned message only reaches an empty onPostExecute, so the
     * outcome is visible only in the log.
     */
    public static void registerInBackground(final Context context) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

                    // The backend is told first, but sendRegistrationIdToBackend swallows its own
                    // failures, so the token is stored regardless; if register throws, nothing is
                    // sent or stored.
                    String registrationId = gcm.register(DataSource.getGcmSenderId());
                    msg = "Device registered, registration ID=" + registrationId;

                    // Send the registration ID to the backend.
                    sendRegistrationIdToBackend(context, registrationId);

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, registrationId);
                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.e("GCMAux", "registerInBackground", ex);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    /**
     * The position comes from the database, falling back to the home coordinates. If both fail,
     * nothing is sent.
     */
    public static void sendRegistrationIdToBackend(Context context, String registrationId) {
        // A null position from either source is not caught by the fallback and ends in the silent
        // outer catch, so nothing is posted.
        LatLng lastPos;
        try {
            DatabaseHelper dbHelper = DatabaseManager.getHelper();
            lastPos = dbHelper.getConfigLastPos();
        } catch (Exception e) {
            try {
                lastPos = DataSource.getHomeCoords();
                Log.e("GCMAux", "get last position error: ", e);
            } catch (Exception ignored) {
                return;
            }
        }
        try {
            // The position is sent as "lat,lng", e.g. "50.08,14.42".
            final String SEPARATOR = ",";
            String strPos = String.valueOf(lastPos.latitude) + SEPARATOR + String.valueOf(lastPos.longitude);

            OkHttpDownload web = OkHttpDownload.getInstance();

            if (!TextUtils.isEmpty(DataSource.getPushRegUrl())) {
            }
            String url = DataSource.getSendGCM();

            Calendar cal = Calendar.getInstance(Locale.getDefault());
            // The timestamp is in whole Unix seconds; e.g. 1700000000123 ms becomes 1700000000.
            long tm = cal.getTimeInMillis() / 1000;

            OkFormParameters form = new OkFormParameters();
            form.clear();
            form.add("device", OSUtils.getUniqueHashed(context));
            form.add("token", registrationId);
            form.add("platform", "android");
            form.add("timestamp", String.valueOf(tm));
            form.add("gps", strPos);
            form.add("lng", DataSource.getLng());
            form.add("domain", DataSource.getHotel());
            // Debug builds mark the device as a developer and describe it to the backend by
            // manufacturer and model.
            if (DataSource.isDebug()) {
                form.add("developer", 1);
                form.add("description", Build.MANUFACTURER + " " + Build.MODEL);
            }

            // Any network or URL failure here falls to the silent outer catch, and only response
            // parsing is logged.
            String response = web.post(new URL(url), form);

            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // A missing status counts as failure, and the reason is logged in both
                    // branches.
                    boolean status = false;
                    String message = null;
                    // {"status":true,"reason":null}
                    if (responseJson.has("status")) {
                        status = responseJson.getBoolean("status");
                    }
                    if (responseJson.has("reason")) {
                        message = responseJson.getString("reason");
                    }
                    if (!status) {
                        Log.e("GCMAux", "*** GCM - Chyba registrace:" + message);
                    } else {
                        Log.i("GCMAux", "*** GCM - Registrace OK:" + message);
                    }
                } catch (Exception ex) {
                    Log.e("GCMAux", "sendRegistrationIdToBackend", ex);
                }
            } else {
                Log.e("GCMAux", "empty push registration response");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Pairs the token with the current version code so getRegistrationId can reject it after an
     * upgrade; apply() writes asynchronously.
     */
    public static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i("GCMAux", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }

    /**
     * Registers again on every call and does not consult getRegistrationId first.
     */
    public static void sendRegistration(Activity activity) {
        if (checkPlayServices(activity)) {
            registerInBackground(activity);
        }
    }

}
