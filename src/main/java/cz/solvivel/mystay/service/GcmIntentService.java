/*
 * Handles incoming cloud messages on the service's worker thread. A "message" payload is stored as
 * a PushNotification row and shown as a system notification. A "salto" payload adds or deletes a
 * SaltoKey row according to its command. Both paths use the shared ORMLite DatabaseHelper.
 * sendNotification reads its tap target from manifest meta-data, plays a bundled sound and posts
 * under a fixed id. Once handling finishes, the wake lock of the intent is released.
 */
package cz.solvivel.mystay.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.PushNotification;
import cz.solvivel.mystay.models.SaltoKey;

import java.sql.SQLException;

public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Only non-empty extras of the plain "gcm" message type are processed; anything else goes
        // straight to releasing the wake lock.
        if (!extras.isEmpty() && "gcm".equals(messageType)) {

            DatabaseHelper helper = OpenHelperManager.getHelper(getApplicationContext(), DatabaseHelper.class);

            if (extras.containsKey("message")) {

                String msg = extras.getString("message");
                // A missing title falls back to the localized generic notification string.
                String title = extras.getString("title", getApplicationContext().getResources().getString(R.string.notification));
                if (!TextUtils.isEmpty(msg)) {
                    try {

                        PushNotification pushNotification = new PushNotification(title, msg, DataSource.getLng());
                        // create returns the number of rows inserted; any other count than 1 means
                        // nothing was stored, so the notification is still shown but without a
                        // record id to open.
                        int rowsAffected = helper.getNotificationDao().create(pushNotification);
                        if (rowsAffected != 1) {
                            Log.e("GcmIntentService", "can't save notification");
                            pushNotification = null;
                        }
                        sendNotification(title, msg, pushNotification);

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            } else if (extras.containsKey("salto")) {

                String command = extras.getString("command", null);
                String accessKey = extras.getString("access_key", null);
                // Timestamps arrive as strings; start defaults to the current time in milliseconds
                // and end to -1.
                long startTimestamp = Long.parseLong(extras.getString("start", String.valueOf(System.currentTimeMillis())));
                long endTimestamp = Long.parseLong(extras.getString("end", "-1"));
                try {
                    Log.d("GcmIntentService", "salto command: " + command);
                    Dao<SaltoKey, Integer> saltoDao = helper.getSaltoDao();
                    SaltoKey saltoKey = new SaltoKey(accessKey, startTimestamp, endTimestamp);
                    Log.d("GcmIntentService", "salto key: " + saltoKey);
                    // A null command makes this switch throw NullPointerException, which the catch
                    // below handles along with SQL errors; unknown commands do nothing.
                    switch (command) {
                        // Both command codes store the key as a new row and, only after a
                        // successful insert, announce it with a notification that has no stored
                        // record.
                        case "CCMB":
                        case "CNMB":
                            if (saltoDao.create(saltoKey) != 1) {
                                Log.e("GcmIntentService", "can't save Salto access key: " + saltoKey);
                            } else {
                                String title = getString(R.string.salto_access_key);
                                String msg = getString(R.string.salto_access_key_delivered);

                                sendNotification(title, msg, null);
                            }
                            break;
                        // Deletes every row whose accessKey column equals the received key; the
                        // start and end values are not used on this path.
                        case "CO":
                            DeleteBuilder<SaltoKey, Integer> deleteBuilder = saltoDao.deleteBuilder();
                            deleteBuilder.where().eq("accessKey", accessKey);
                            if (deleteBuilder.delete() < 1) {
                                Log.e("GcmIntentService", "can't save Salto access key: " + saltoKey);
                            }
                            break;
                    }
                } catch (SQLException | NullPointerException e) {
                    e.printStackTrace();
                }
            }

        }
        // Lets the receiver that started this service release the wake lock it holds for this
        // intent.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String title, String msg, PushNotification pushNotification) {

        // With a fixed id, each new notification replaces the one currently shown instead of
        // adding another.
        final int NOTIFY_ID = 1;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent front = new Intent();

        try {

            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            // The activity to open comes from the gcmIntentClass meta-data, and its package is
            // everything before the last dot: "a.b.Main" gives package "a.b". Without the entry,
            // the intent has no component.
            String className = ai.metaData.getString("gcmIntentClass");
            if (className != null) {
                String packageName = className.substring(0, className.lastIndexOf('.'));
                front.setComponent(new ComponentName(packageName, className));
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (pushNotification != null) {
            DatabaseHelper helper = OpenHelperManager.getHelper(getApplicationContext(), DatabaseHelper.class);
            // The notification id is saved as a config value; only when setConfigValueI returns
            // false is it put on the intent as front_page_id instead.
            if (!helper.setConfigValueI("notification", pushNotification.getId()))
                front.putExtra("front_page_id", pushNotification.getId());
        }
        // With request code 0 and no flags, an existing matching PendingIntent is returned as it
        // is, because extras do not count when intents are matched.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, front, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg).setAutoCancel(true);

        try {
            // The sound is played by a separate MediaPlayer on the bundled asset; any failure to
            // open or play it is only logged, and the notification is still posted.
            AssetFileDescriptor descriptor = getAssets().openFd("sound/ring.mp3");
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();

            mp.prepare();
            mp.start();
        } catch (Exception e) {
            Log.e("GcmIntentService", "Error playing sound", e);
        }

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
    }

}
