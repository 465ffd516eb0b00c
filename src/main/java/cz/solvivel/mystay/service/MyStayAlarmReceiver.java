/*
 * Alarm broadcast receiver that starts UpdateService2 when the device is online, passing on the
 * request type and version code of the incoming intent. After time-based request types, and also
 * when offline, it reschedules itself as an inexact repeating alarm that fires with
 * UPDATE_CURRENT_LANG. Any exception is printed and swallowed.
 */
package cz.solvivel.mystay.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.utils.OSUtils;

public class MyStayAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.i("MyStayAlarmReceiver", "Broadcast received");

            UpdateService2.RequestType requestType;

            if(OSUtils.isOnline(context)) {

                Intent service = new Intent(context, UpdateService2.class);
                requestType = (UpdateService2.RequestType) intent.getSerializableExtra("cz.solvivel.mystay.request_type");
                // A missing version code is passed on as -1.
                long versionCode = intent.getLongExtra("version_code", -1);
                service.putExtra("cz.solvivel.mystay.request_type", requestType);
                service.putExtra("version_code", versionCode);
                context.startService(service);

            } else {

                Log.i("MyStayAlarmReceiver", "device is offline");
                // Being offline is treated as a periodic update, so the alarm below is rescheduled
                // and the check runs again later.
                requestType = UpdateService2.RequestType.UPDATE_CURRENT_LANG;

            }
            Log.i("MyStayAlarmReceiver", "Request type: " + requestType);

            // VERSION_CHECK, RELOAD_ALL_LANG and UPDATE_SINGLE_PAGE requests do not reschedule the
            // alarm.
            if (requestType == UpdateService2.RequestType.UPDATE_CURRENT_LANG ||
                    requestType == UpdateService2.RequestType.UPDATE_ALL_LANG ||
                    requestType == UpdateService2.RequestType.RELOAD_CURRENT_LANG) {

                //schedule the next request if the update was time based
                Intent newIntent = new Intent(context, MyStayAlarmReceiver.class);
                newIntent.putExtra("cz.solvivel.mystay.request_type", UpdateService2.RequestType.UPDATE_CURRENT_LANG);
                // FLAG_CANCEL_CURRENT cancels the earlier PendingIntent for this receiver and
                // creates a new one carrying the extra above.
                PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 0, newIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                int updateInterval = DataSource.getUpdateInterval();
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // updateInterval is in seconds: 3600 gives a first alarm about an hour from now
                // and then roughly hourly. The arithmetic is done in int, so values above 2147483
                // seconds wrap around.
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (updateInterval * 1000), updateInterval * 1000, pi);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }



}
