package cz.solvivel.mystay;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.callback.BitmapAjaxCallback;
import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.oblevex.justinmobile.sdk.ble.BluetoothLeService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;

import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.thermal.HotelResources;
import cz.solvivel.thermal.SplashActivity;
import hotelserver.HotelServer;

/**
 * The host's part, for the tests and the start command: what a phone does around the app. It starts the stub
 * hotel server, points the app's settings at it, fires the alarms the app sets, runs the services
 * it starts, delivers explicit broadcasts to their receivers and opens the activities it starts.
 */
public final class AppHost {

    private static HotelServer server;
    private static final Runnable STOP_SERVER = () -> server.stop();
    private static int serviceId;

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stub hotel server, with the app's URL_ROOT, pushRegUrl, fbFeedUrl and the directions address pointing at it. */
    public static HotelServer server() {
        // the graphics stack is up on the main thread before the app's own threads decode images, as on a phone:
        // under native graphics, a first decode on a background thread racing the main thread can abort the JVM
        Bitmap warmUp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        warmUp.copyPixelsToBuffer(ByteBuffer.allocate(4));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        warmUp.compress(Bitmap.CompressFormat.PNG, 100, png);
        BitmapFactory.decodeStream(new ByteArrayInputStream(png.toByteArray()));
        warmUp.recycle();
        if (server == null) {
            server = new HotelServer();
        }
        // Robolectric loads this class anew in each sandbox of the JVM: one sandbox's server listens at a time,
        // on the README's port, which the bundled data's pictures name (a free one only when it is taken)
        Object listening = System.getProperties().get(HotelServer.class.getName());
        if (listening != STOP_SERVER) {
            if (listening != null) ((Runnable) listening).run();
            int port;
            try {
                port = server.start(8080);
            } catch (UncheckedIOException e) {
                port = server.start(0);
            }
            System.getProperties().put(HotelServer.class.getName(), STOP_SERVER);
            System.setProperty("mapnavigator.directions.url", "http://127.0.0.1:" + port);
        }
        DatabaseManager.getHelper().setConfigValueS("URL_ROOT", server.apiRoot(), null);
        // the device id that a phone has and the host does not set by itself
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c0ffee00001");
        try {
            setMetaData("pushRegUrl", server.apiRoot() + "?weeboapi=alias&fn=CmsApi::pushCheckIn");
            setMetaData("fbFeedUrl", URI.create(server.apiRoot()).resolve("/fb/me/feed").toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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

    /** Runs the host until the app starts an activity of its own (system dialogs are passed over), then opens it. */
    public static Activity nextActivity(long timeoutMs) throws Exception {
        final ShadowApplication shadowApp = shadowOf(app());
        if (!runUntil(() -> {
            while (shadowApp.peekNextStartedActivity() != null && shadowApp.peekNextStartedActivity().getComponent() == null) {
                shadowApp.getNextStartedActivity();
            }
            return shadowApp.peekNextStartedActivity() != null;
        }, timeoutMs)) return null;
        Intent intent = shadowApp.getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return launch(cls, intent);
    }

    /** Starts the app from the launcher and runs the host until the splash hands over to the main screen. */
    public static Activity startApp() throws Exception {
        server();
        launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), SplashActivity.class));
        // a first start imports the bundled database, which holds no URL_ROOT
        server();
        return nextActivity(20000);
    }

    /** The app's own full reload from the stub server, started as Settings starts it; returns once it has reported. */
    public static DatabaseHelper reload() throws Exception {
        server();
        final int before = shadowOf(app()).getBroadcastIntents().size();
        app().startService(new Intent(app(), UpdateService2.class)
                .putExtra("cz.solvivel.mystay.request_type", UpdateService2.RequestType.RELOAD_CURRENT_LANG));
        if (!runUntil(() -> shadowOf(app()).getBroadcastIntents().size() > before, 30000)) throw new AssertionError("no reload result");
        return DatabaseManager.getHelper();
    }

    /** Gives the app another manifest meta-data value, as another build of it would have; the app reads it anew. */
    public static void setMetaData(String key, String value) throws Exception {
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData.putString(key, value);
        setStatic(DataSource.class, "initialized", false);
        DataSource.initMetadata(app(), new HotelResources());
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
        // services such as GcmIntentService take the helper and keep it for the process; a new process has none
        setStatic(OpenHelperManager.class, "instanceCount", 1);
        OpenHelperManager.releaseHelper();
        setStatic(DatabaseManager.class, "instance", null);
        setStatic(DataSource.class, "initialized", false);
        UpdateService2.actionInProgress = false;
        // android-query's image downloads in flight: their ends, posted to this test's main looper, are gone with it
        setStatic(BitmapAjaxCallback.class, "queueMap", new HashMap<Object, Object>());
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The phone's Bluetooth: on, permitted, and the lock SDK's BluetoothLeService bound when the app binds it. */
    public static void bluetoothOn() {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BluetoothLeService.class), service.onBind(null));
    }

    /** The phone's location: the app may use it, GPS is on (in the old system setting too) and, unless null, a fix there. */
    public static void location(LatLng fix) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.System.putString(app().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps");
        if (fix == null) return;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(fix.latitude);
        location.setLongitude(fix.longitude);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Hands a finished activity's result back to the activity that started it for a result. */
    public static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The phone's part of the audio guide: binding cls gives its service, and the media player plays the WAV at url for its length. */
    public static void soundFrom(Class<? extends Service> cls, String url) throws Exception {
        Service service = Robolectric.buildService(cls).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), cls), service.onBind(new Intent(app(), cls)));
        byte[] wav = com.google.common.io.Resources.toByteArray(new java.net.URL(url));
        int byteRate = java.nio.ByteBuffer.wrap(wav, 28, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(url),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo((wav.length - 44) * 1000 / byteRate, 0));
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

    /** The button of the first page of the given type among the views under view (a page's child buttons). */
    public static View pageButton(View view, MenuPage.PageType type) {
        if (view.getId() == R.id.buttonFrame && view.getTag() instanceof MenuPage && ((MenuPage) view.getTag()).getPageType() == type) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = pageButton(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
