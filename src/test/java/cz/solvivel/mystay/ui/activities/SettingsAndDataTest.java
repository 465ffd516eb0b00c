/*
 * Runs the splash, settings, preference and developer screens under Robolectric. It checks what
 * the database holds, which activity starts next, and the result broadcasts sent for sync
 * requests. Syncing actions finish later, so tests wait with AppHost.runUntil until the broadcast
 * count reaches a number, then read the newest broadcast with assertResult. tap and choose drive
 * preference lists and their list dialogs, idling the main looper around each click so lists are
 * filled and click handlers have run.
 */
package cz.solvivel.mystay.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cz.solvivel.mystay.AppHost;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.service.UpdateService2.RequestType;
import cz.solvivel.mystay.ui.activities.dev.DeveloperOptionsActivity;
import cz.solvivel.mystay.ui.activities.dev.InfoActivity;
import cz.solvivel.mystay.utils.GCMAux;
import cz.solvivel.mystay.utils.MapUtils;
import cz.solvivel.thermal.MainActivity;
import cz.solvivel.thermal.SplashActivity;

/** Bundled data import and export, settings and developer options. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndDataTest {

    /**
     * Extra key that holds the RequestType of a result broadcast.
     */
    private static final String TYPE = "cz.solvivel.mystay.request_type";

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void firstStartImportsBundledDataBeforeAnySync() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the first start offline, so only the bundled data can fill the
        // database.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppHost.launch(SplashActivity.class, null);
        DatabaseHelper db = DatabaseManager.getHelper();
        // The import leaves an imported config value, and the bundled data brings no
        // notifications.
        assertNotNull(db.getConfigValueS("imported", null));
        assertEquals(0, db.getNotificationDao().countOf());

        // offline, the splash hands over after its timeout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Activity main = AppHost.launch(MainActivity.class, shadowOf(AppHost.app()).getNextStartedActivity());
        TextView first = (TextView) main.findViewById(R.id.include_btn1).findViewById(R.id.textView);
        assertEquals("Welcome", first.getText().toString());
        // No sync ran, so no result broadcast was sent.
        assertTrue(broadcasts().isEmpty());
    }

    @Test
    public void startWithDataImportsNothing() throws Exception {
        reloaded();
        AppHost.launch(SplashActivity.class, null);
        // With data already loaded, the splash leaves the imported value unset.
        assertNull(DatabaseManager.getHelper().getConfigValueS("imported", null));
    }

    @Test
    public void settingsReloadChangeLanguageAndTravelMode() throws Exception {
        AppHost.server();
        SettingsActivity settings = AppHost.launch(SettingsActivity.class, null);
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        tap(list, "reload");
        // Broadcast counts are cumulative over the test, so each wait asks for one more than the
        // last; the 30000 bound gives the sync time to finish.
        assertTrue(AppHost.runUntil(() -> broadcasts().size() == 1, 30000));
        assertResult(RequestType.RELOAD_CURRENT_LANG, true);
        AppHost.launch(MainActivity.class, null);

        tap(list, "app_language");
        // Item 0 of the language dialog yields cs, which also restarts MainActivity and sends an
        // update for the new language.
        choose(0);
        assertEquals("cs", DataSource.getLng());
        Intent restart = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(AppHost.runUntil(() -> broadcasts().size() == 2, 30000));
        assertResult(RequestType.UPDATE_CURRENT_LANG, true);
        // Launching from the restart intent shows the first button in the new language.
        Activity main = AppHost.launch(MainActivity.class, restart);
        TextView first = (TextView) main.findViewById(R.id.include_btn1).findViewById(R.id.textView);
        assertEquals("Vítejte", first.getText().toString());

        // the map's settings: travel mode, 3 (walking) from the manifest until chosen
        assertEquals(3, MapUtils.getTravelMode(AppHost.app()));
        PrefsActivity prefs = AppHost.launch(PrefsActivity.class, null);
        // Picking item 0 in the travel mode dialog stores 0, which MapUtils then returns.
        tap(prefs.getListView(), "travel_mode");
        choose(0);
        assertEquals(0, MapUtils.getTravelMode(AppHost.app()));
    }

    @Test
    public void developerOptionsFromMainMenuRunTheirActions() throws Exception {
        reloaded();
        Activity main = AppHost.launch(MainActivity.class, null);
        // The debug menu item starts DeveloperOptionsActivity, launched here from the intent main
        // recorded.
        shadowOf(main).clickMenuItem(R.id.debug_menu);
        Activity dev = AppHost.launch(DeveloperOptionsActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = (ListView) dev.findViewById(android.R.id.list);

        tap(list, "download_data");
        assertTrue(AppHost.runUntil(() -> broadcasts().size() == 2, 30000));
        assertResult(RequestType.RELOAD_ALL_LANG, true);
        // After reloading all languages, page 1 holds the title the cs language shows.
        assertEquals("Vítejte", DatabaseManager.getHelper().loadPageById(1).title);
        tap(list, "update");
        assertTrue(AppHost.runUntil(() -> broadcasts().size() == 3, 30000));
        assertResult(RequestType.UPDATE_CURRENT_LANG, true);
        // force_update turns the next update into a reload of the current language, as the
        // RELOAD_CURRENT_LANG result confirms.
        tap(list, "force_update");
        tap(list, "update");
        assertTrue(AppHost.runUntil(() -> broadcasts().size() == 4, 30000));
        assertResult(RequestType.RELOAD_CURRENT_LANG, true);

        // export: a copy without personal data, shared through the export provider
        tap(list, "export_data");
        // The export starts a chooser, and the share intent inside it carries the database's
        // content URI.
        Intent share = shadowOf(dev).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://cz.solvivel.thermal.export/mystay_thermal.db", uri.toString());
        File copy = new File(AppHost.app().getCacheDir(), "shared.db");
        // The provider's file is read through a descriptor and copied to a plain file, since
        // SQLiteDatabase.openDatabase needs a path.
        ParcelFileDescriptor fd = AppHost.app().getContentResolver().openFileDescriptor(uri, "r");
        try (InputStream in = new FileInputStream(fd.getFileDescriptor()); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        SQLiteDatabase shared = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The copy still has its Page rows and gains exactly one Config row named exported.
        assertEquals(84, DatabaseUtils.queryNumEntries(shared, "Page"));
        assertEquals(1, DatabaseUtils.queryNumEntries(shared, "Config", "value_name=?", new String[] { "exported" }));
        shared.close();

        Activity info = AppHost.launch(InfoActivity.class, null);
        String html = shadowOf((WebView) info.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        // Info's HTML names the server's API root and the hotel code.
        assertTrue(html.contains(AppHost.server().apiRoot()));
        assertTrue(html.contains("<b>Hotel code:</b> <br/>thermal"));
    }

    @Test
    public void testPushNeedsARegistration() throws Exception {
        Activity dev = AppHost.launch(DeveloperOptionsActivity.class, null);
        // No registration id yet, so send_push must end without showing a toast.
        assertEquals("", GCMAux.getRegistrationId(dev));
        tap((ListView) dev.findViewById(android.R.id.list), "send_push");
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void languagesWithoutANameAreLeftOutOfTheChoice() throws Exception {
        AppHost.server();
        // de is listed first, yet choosing item 0 gives cs, so the language without a name is not
        // offered.
        AppHost.setMetaData("allowedLang", "de,cs,en");
        AppHost.launch(MainActivity.class, null);
        SettingsActivity settings = AppHost.launch(SettingsActivity.class, null);
        tap((ListView) settings.findViewById(android.R.id.list), "app_language");
        choose(0);
        assertEquals("cs", DataSource.getLng());
    }

    /** The database filled by the reload that Settings runs. */
    private static void reloaded() throws Exception {
        AppHost.reload();
    }

    /** Taps the preference with this key in a preference list. */
    private static void tap(ListView list, String key) {
        // Idles first so a just-launched screen has filled its list.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Clicks by position with no view, passing the position as the item id too.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A key missing from the list fails the test with that key as the message.
        fail(key);
    }

    /** Picks an item of the list dialog the last tap opened. */
    private static void choose(int item) {
        // Needs an alert dialog opened by the last tap; clicking the item and idling lets its
        // handler store the choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Intent> broadcasts() {
        // All broadcasts the app context has recorded, oldest first; the last one is the newest
        // result.
        return shadowOf(AppHost.app()).getBroadcastIntents();
    }

    private static void assertResult(RequestType type, boolean updated) {
        Intent result = broadcasts().get(broadcasts().size() - 1);
        assertEquals(type, result.getSerializableExtra(TYPE));
        // The default is the opposite of updated, so a missing extra makes the assertion fail
        // whichever value is expected.
        assertEquals(updated, result.getBooleanExtra("cz.solvivel.mystay.updated", !updated));
    }
}
