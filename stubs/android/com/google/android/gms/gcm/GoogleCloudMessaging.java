// Stand-in for GoogleCloudMessaging of Google Play services (not served here): the push service.
// register gives a token for the sender id and this app installation (a random id kept in the
// app's SharedPreferences); getMessageType reads the type a received push intent carries.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final String TAG = "GoogleCloudMessaging";
    // Type of an ordinary push message, and of an intent that names none.
    private static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String senderId) throws IOException {
        if (TextUtils.isEmpty(senderId)) {
            throw new IOException("no sender id");
        }
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String installation = prefs.getString("installation_id", null);
        if (installation == null) {
            installation = UUID.randomUUID().toString();
            prefs.edit().putString("installation_id", installation).commit();
        }
        String token = UUID.nameUUIDFromBytes((context.getPackageName() + "/" + installation + "/" + senderId)
                .getBytes(Charset.forName("UTF-8"))).toString();
        Log.i(TAG, "registered " + context.getPackageName() + " for sender " + senderId);
        return token;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
