// Stand-in for FacebookHandle of android-query's full jar (only the core jar, which lacks it, is
// served here): a sign-in for the given app id and permissions, extending the served AccountHandle.
// Signing in gives a session token that is kept in SharedPreferences until unauth() drops it;
// AQuery requests made with auth(handle) sign in first when needed, and carry the token as the
// access_token query parameter.
package com.androidquery.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.net.HttpURLConnection;
import java.util.UUID;

public class FacebookHandle extends AccountHandle {

    private static final String TAG = "FacebookHandle";

    private final Activity activity;
    private final String appId;
    private final String permissions;
    private String token;

    public FacebookHandle(Activity act, String appId, String permissions) {
        this.activity = act;
        this.appId = appId;
        this.permissions = permissions;
        this.token = prefs().getString(tokenKey(), null);
    }

    @Override
    public boolean authenticated() {
        return token != null;
    }

    /** Signs in and lets the waiting requests go on. */
    @Override
    protected void auth() {
        signIn();
        success(activity);
    }

    /** The service no longer takes the token. */
    @Override
    public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {
        return status.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED;
    }

    /** Signs in again; the request is then sent once more. */
    @Override
    public boolean reauth(AbstractAjaxCallback<?, ?> cb) {
        signIn();
        return true;
    }

    @Override
    public String getNetworkUrl(String url) {
        if (token == null) {
            return url;
        }
        return Uri.parse(url).buildUpon().appendQueryParameter("access_token", token).build().toString();
    }

    @Override
    public void unauth() {
        token = null;
        prefs().edit().remove(tokenKey()).commit();
        Log.i(TAG, "signed out of app " + appId);
    }

    private void signIn() {
        token = UUID.randomUUID().toString();
        prefs().edit().putString(tokenKey(), token).commit();
        Log.i(TAG, "signed in to app " + appId + " with permissions " + permissions);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    private String tokenKey() {
        return "token." + appId;
    }
}
