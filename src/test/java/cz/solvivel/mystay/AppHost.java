package cz.solvivel.mystay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;

import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.service.UpdateService2;
import hotelserver.HotelServer;

/**
 * The host's part, for the tests and the start command: what a phone does around the app. It starts the stub
 * hotel server (once per JVM), points the app's settings at it, fires the alarms the app sets, runs the services
 * it starts, delivers explicit broadcasts to their receivers and opens the activities it starts.
 */
public final class AppHost {

    private static HotelServer server;
    private static int serviceId;

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stub hotel server, with the app's URL_ROOT and the directions address pointing at it. */
    public static HotelServer server() {
        if (server == null) {
            server = new HotelServer();
            int port = server.start(0);
            System.setProperty("mapnavigator.directions.url", "http://127.0.0.1:" + port);
        }
        DatabaseManager.getHelper().setConfigValueS("URL_ROOT", server.apiRoot(), null);
        // the device id that a phone has and the host does not set by itself
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c0ffee00001");
        return server;
    }

    /** Launches an activity the way the launcher or an intent does, through its whole start. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent == null ? new Intent(app(), cls) : intent).setup().get();
    }

    /**
     * Runs the host until done returns true or timeoutMs passes: idles the main looper, fires the alarms that
     * are due within a minute, delivers their broadcasts and runs the services the app started.
     */
    public static boolean runUntil(Callable<Boolean> done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowApplication shadowApp = shadowOf(app());
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return true;
            if (System.currentTimeMillis() > end) return false;
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (alarm.operation != null && alarm.triggerAtTime < System.currentTimeMillis() + 60000) {
                    ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
                    deliver(shadowOf(alarm.operation).getSavedIntent());
                }
            }
            Intent started;
            while ((started = shadowApp.getNextStartedService()) != null) {
                startService(started);
            }
            Thread.sleep(20);
        }
    }

    /** Runs the host until the app starts an activity, then opens it. */
    public static Activity nextActivity(long timeoutMs) throws Exception {
        final ShadowApplication shadowApp = shadowOf(app());
        if (!runUntil(() -> shadowApp.peekNextStartedActivity() != null, timeoutMs)) return null;
        Intent intent = shadowApp.getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return launch(cls, intent);
    }

    /** Delivers an explicit broadcast to its receiver class, as the system does for a manifest receiver. */
    public static void deliver(Intent intent) throws Exception {
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance();
        receiver.onReceive(app(), intent);
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) throws Exception {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(cls, intent).create().startCommand(0, ++serviceId);
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Drops what a new process would not have: Robolectric keeps static fields across the tests of one
     * sandbox, while a phone starts the app in a new process. Call after each test.
     */
    public static void reset() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        OpenHelperManager.releaseHelper();
        setStatic(DatabaseManager.class, "instance", null);
        setStatic(DataSource.class, "initialized", false);
        UpdateService2.actionInProgress = false;
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A phone's camera and media: a back camera, the shared Download folder, an app that takes shared pictures. */
    public static void cameraPhone() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.packageName = "host.photos";
        share.activityInfo.name = "host.photos.Share";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), share);
    }
}
