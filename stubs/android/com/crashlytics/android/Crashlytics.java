// Stand-in for Crashlytics of the Fabric SDK (not served here): keeps and logs the messages and
// exceptions the app reports.
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";
    private static final List<String> messages = new ArrayList<String>();
    private static final List<Throwable> exceptions = new ArrayList<Throwable>();

    public static void log(String msg) {
        synchronized (messages) {
            messages.add(msg);
        }
        Log.i(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        synchronized (exceptions) {
            exceptions.add(throwable);
        }
        Log.w(TAG, "logged exception", throwable);
    }

    /** Stand-in only: the messages logged so far, oldest first. */
    public static List<String> getLoggedMessages() {
        synchronized (messages) {
            return new ArrayList<String>(messages);
        }
    }

    /** Stand-in only: the exceptions logged so far, oldest first. */
    public static List<Throwable> getLoggedExceptions() {
        synchronized (exceptions) {
            return new ArrayList<Throwable>(exceptions);
        }
    }
}
