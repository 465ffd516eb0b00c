/*
 * Drives the app's update paths end to end against the stub hotel server under Robolectric: alarm
 * intents delivered to the alarm receiver, direct Updater reloads and updates, the update thread,
 * and the web screen's refresh of a single page. Most tests start from reloaded(), which fills the
 * database through the app's own full reload and stores its stamp as English last_update, so later
 * updates have a cut-off to compare against. Outcomes are read from the newest broadcast, which
 * assertResult checks for request type and updated flag, from alarms in the shadow AlarmManager
 * and from the database. Every test ends with AppHost.reset().
 */
package cz.solvivel.mystay.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import cz.solvivel.mystay.AppHost;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.ExtraDataExchange;
import cz.solvivel.mystay.models.ExtraDataForm;
import cz.solvivel.mystay.models.ExtraDataGuestBook;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.net.OkFormParameters;
import cz.solvivel.mystay.net.OkHttpDownload;
import cz.solvivel.mystay.service.MyStayAlarmReceiver;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.service.UpdateService2.RequestType;
import cz.solvivel.mystay.ui.activities.WebActivity;
import cz.solvivel.mystay.ui.view.StickyWebView;
import cz.solvivel.mystay.utils.WebUtils;
import cz.solvivel.thermal.MainActivity;
import hotelserver.HotelServer;

/** Content sync and single-page refresh against the stub hotel server, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ContentSyncTest {

    /**
     * Intent extra key for the RequestType; receiver intents, the update thread's intent, armed
     * alarms and result broadcasts all carry the type under it.
     */
    private static final String TYPE = "cz.solvivel.mystay.request_type";

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void alarmRunsFullReloadThenHourlyUpdate() throws Exception {
        // The stub server must be up before the launched main screen tries to sync.
        AppHost.server();
        // the main screen finds no pages and schedules a reload; after it, it restarts itself
        Activity main = AppHost.launch(MainActivity.class, null);
        // runUntil reports false on timeout, so the main screen must finish, which marks the
        // reload as done, within 30000 ms or the test fails.
        assertTrue(AppHost.runUntil(main::isFinishing, 30000));
        // The reload's outcome is the newest broadcast: RELOAD_CURRENT_LANG with the updated flag
        // true.
        assertResult(RequestType.RELOAD_CURRENT_LANG, true);
        // Spot checks by the ids the stub server serves show that pages, contents, extra data,
        // location categories, locations and the server CSS were all stored by the reload.
        DatabaseHelper db = DatabaseManager.getHelper();
        assertEquals("Welcome", db.loadPageById(1001).title);
        assertEquals("Welcome to Hotel Thermal", db.loadContent(1101).title);
        assertEquals(3, db.loadExtraDatas(1104).size());
        assertEquals(2, db.loadLocationCategoriesByparent(1031).size());
        assertEquals(3, db.loadLocationsParent(1031).size());
        assertTrue(WebUtils.getInstance().loadServerCss().contains("#1f6fb2"));

        // a guest posts to the guest book; an hour later the alarm the receiver re-armed updates
        postToGuestBook("Lovely pool");
        // The next scheduled alarm is the repeating one armed after the reload; 3600000 ms is 3600
        // s, one hour.
        ShadowAlarmManager.ScheduledAlarm hourly = alarms().getNextScheduledAlarm();
        assertEquals(3600000L, hourly.interval);
        // Fires the alarm by hand: the intent saved in the alarm's PendingIntent is delivered the
        // way the alarm would deliver it.
        AppHost.deliver(shadowOf(hourly.operation).getSavedIntent());
        // Two broadcasts in all: the reload's, then this update's.
        assertTrue(AppHost.runUntil(() -> broadcasts().size() == 2, 30000));
        assertResult(RequestType.UPDATE_CURRENT_LANG, true);
        // The guest-book message was posted straight to the server, so finding it locally shows
        // the update fetched the changed content.
        assertTrue(guestBookMessages(db).contains("Lovely pool"));
    }

    @Test
    public void webScreenRefreshesItsPage() throws Exception {
        // Page 1006 is reached through its content 1137, whose stored title is made stale so the
        // screen's refresh can be told apart from the stored copy.
        DatabaseHelper db = reloaded();
        cz.solvivel.mystay.models.Content rooms = db.loadContent(1137);
        rooms.title = "Old";
        db.updateContent(rooms, 1006);
        Intent intent = new Intent(AppHost.app(), WebActivity.class).putExtra("menu_page", db.loadPageById(1006));
        Activity web = AppHost.launch(WebActivity.class, intent);
        StickyWebView frame = (StickyWebView) web.findViewById(R.id.frame);
        // Before any refresh the frame shows the stored title, in capitals.
        assertEquals("OLD", frame.getTextView().getText().toString());

        // Opening the page sends one single-page update, whose result is the only broadcast so
        // far.
        assertTrue(AppHost.runUntil(() -> broadcasts().size() == 1, 30000));
        assertResult(RequestType.UPDATE_SINGLE_PAGE, true);
        assertEquals("Rooms", db.loadContent(1137).title);
        // The same frame now shows the server's title, so the screen redraws after its refresh.
        assertEquals("ROOMS", frame.getTextView().getText().toString());
    }

    @Test
    public void updateRefetchesOnlyWhatChangedAndDropsRootPagesGoneFromServer() throws Exception {
        DatabaseHelper db = reloaded();
        // since is the stamp that reloaded() stored; the update treats only what changed after it
        // as changed.
        int since = db.getConfigValueI("last_update", 0, "en");
        MenuPage rooms = db.loadPageById(1006);
        rooms.title = "Old";
        // A local title that differs from the server shows below whether page 1006 was fetched
        // again.
        db.updatePage(rooms);
        rooms.id_link = 1999;
        // With its id_link set to 1999, the page is stored as a page the server does not list.
        db.storePage(rooms);
        // This post is the only server-side change after since.
        postToGuestBook("Quiet rooms");

        Updater updater = new Updater(AppHost.app(), OkHttpDownload.getInstance(), db);
        // The returned stamp is never older than since.
        assertTrue(updater.update(since, true, false, false, "en") >= since);
        assertTrue(guestBookMessages(db).contains("Quiet rooms"));
        // Page 1006 did not change on the server after since, so it was not fetched again and
        // keeps the local title.
        assertEquals("Old", db.loadPageById(1006).title);
        // The page that is gone from the server is removed.
        assertNull(db.loadPageById(1999));

        // since 0 every page counts as changed
        assertTrue(updater.update(0, true, false, false, "en") > 0);
        // With since 0, page 1006 is fetched again and its server title comes back.
        assertEquals("Rooms", db.loadPageById(1006).title);
    }

    @Test
    public void skippedAndOfflineRequestsReportNotUpdated() throws Exception {
        AppHost.server();
        // another update still runs: the request is answered at once; a full reload is not re-armed
        UpdateService2.actionInProgress = true;
        AppHost.deliver(new Intent(AppHost.app(), MyStayAlarmReceiver.class).putExtra(TYPE, RequestType.RELOAD_ALL_LANG));
        assertTrue(AppHost.runUntil(() -> broadcasts().size() == 1, 10000));
        assertResult(RequestType.RELOAD_ALL_LANG, false);
        // The refused request must leave the flag alone, since the flag belongs to the update
        // still running.
        assertTrue(UpdateService2.actionInProgress);
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // offline: no service; it counts as a timed update, so the hourly update is armed
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app is made to look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppHost.deliver(new Intent(AppHost.app(), MyStayAlarmReceiver.class).putExtra(TYPE, RequestType.RELOAD_ALL_LANG));
        // No service was started for the offline request.
        assertNull(shadowOf(AppHost.app()).getNextStartedService());
        Intent armed = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        // The armed alarm asks for UPDATE_CURRENT_LANG even though RELOAD_ALL_LANG was requested.
        assertEquals(RequestType.UPDATE_CURRENT_LANG, armed.getSerializableExtra(TYPE));
    }

    @Test
    public void unreachableServerKeepsDataAndReportsNotUpdated() throws Exception {
        DatabaseHelper db = reloaded();
        // The page count from before shows below that failed requests remove nothing.
        int pages = db.loadPageCount();
        HotelServer server = AppHost.server();
        // The port is kept so the finally block can bring the server back on the same port,
        // leaving the api root unchanged.
        int port = new URL(server.apiRoot()).getPort();
        server.stop();
        try {
            Updater updater = new Updater(AppHost.app(), OkHttpDownload.getInstance(), db);
            // An unreachable server makes reload return -1 rather than throw.
            assertEquals(-1, updater.reload(true, "en"));
            // The failed reload leaves no database transaction open.
            assertFalse(db.inTransaction());
            assertEquals(pages, db.loadPageCount());

            // The same outage through the alarm path: the update is answered with updated false.
            AppHost.deliver(new Intent(AppHost.app(), MyStayAlarmReceiver.class).putExtra(TYPE, RequestType.UPDATE_CURRENT_LANG));
            assertTrue(AppHost.runUntil(() -> broadcasts().size() == 1, 30000));
            assertResult(RequestType.UPDATE_CURRENT_LANG, false);
            assertEquals(pages, db.loadPageCount());
        } finally {
            // Runs even when an assertion above fails, so the server is up again afterwards.
            server.start(port);
        }
    }

    @Test
    public void fullReloadKeepsPageDepthsAndReportsAStepThatFails() throws Exception {
        DatabaseHelper db = reloaded();
        // a button on a page of a page is two levels deep
        assertEquals(2, db.loadPageById(1231).level.intValue());

        // places that cannot be stored fail the reload, which keeps the data it had
        Updater updater = new Updater(AppHost.app(), OkHttpDownload.getInstance(), db);
        // The SQLite trigger aborts every insert into Location, so the step that stores places
        // fails.
        DatabaseManager.getDatabase().execSQL("CREATE TRIGGER full BEFORE INSERT ON Location BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        assertEquals(-1, updater.reload(true, "en"));
        // Dropped so that only the cache-folder step can fail in the next reload.
        DatabaseManager.getDatabase().execSQL("DROP TRIGGER full");

        // a cache folder that cannot be written stops the reload, which leaves no transaction open
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // External storage is granted and mounted, and then a plain file is created where the
        // MyStayCache folder would go, so no file can be made inside it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "MyStayCache").createNewFile());
        try {
            updater.reload(true, "en");
            // Reaching this line means reload did not throw.
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Even when reload throws, the transaction it began is not left open.
        assertFalse(db.inTransaction());
    }

    @Test
    public void updateOfAllLanguagesStampsEachLanguage() throws Exception {
        DatabaseHelper db = reloaded();
        // run() is called on the test thread, so the update of all languages is finished when it
        // returns; the first argument is null.
        new UpdateThread(null, AppHost.app(), new Intent().putExtra(TYPE, RequestType.UPDATE_ALL_LANG)).run();
        // reloaded() stamped only English, so a positive Czech stamp shows the update stamped that
        // language as well.
        assertTrue(db.getConfigValueI("last_update", 0, "cs") > 0);
    }

    @Test
    public void extraDataWithoutRatesOrInputsIsStillStored() throws Exception {
        DatabaseHelper db = DatabaseManager.getHelper();
        // An exchange entry with no rates, and a form with nothing but an email, must each come
        // back as its own subtype.
        db.storeExtraData(Collections.<ExtraData>singletonList(new ExtraDataExchange()), Content.ContentType.Exchange, 1, "en");
        ExtraDataForm form = new ExtraDataForm();
        form.email = "desk@thermal.example";
        db.storeExtraData(Collections.<ExtraData>singletonList(form), Content.ContentType.Form, 2, "en");
        assertTrue(db.loadExtraDatas(1).get(0) instanceof ExtraDataExchange);
        assertEquals("desk@thermal.example", ((ExtraDataForm) db.loadExtraDatas(2).get(0)).email);
    }

    /** The database filled by the app's own full reload from the stub server. */
    private static DatabaseHelper reloaded() throws Exception {
        AppHost.server();
        DatabaseHelper db = DatabaseManager.getHelper();
        // A positive return is the reload's stamp; -1 would mean it failed.
        int now = new Updater(AppHost.app(), OkHttpDownload.getInstance(), db).reload(true, "en");
        assertTrue(now > 0);
        // Stored as the English last_update, which the tests then use as since.
        db.setConfigValueI("last_update", now, "en");
        return db;
    }

    /**
     * Posts to the server directly, not through the app, so the message reaches the local guest
     * book only by a sync.
     */
    private static void postToGuestBook(String message) throws Exception {
        OkFormParameters form = new OkFormParameters();
        form.add("name", "Eva");
        form.add("message", message);
        form.add("lng", "en");
        // 1126 is the content id whose extra data guestBookMessages reads.
        form.add("id_content", 1126);
        OkHttpDownload.getInstance().post(new URL(DataSource.getPostGuestBookUrl()), form);
    }

    /**
     * Joins every message stored for content 1126, one per line, so tests can look for one with
     * contains.
     */
    private static String guestBookMessages(DatabaseHelper db) {
        StringBuilder all = new StringBuilder();
        for (ExtraData entry : db.loadExtraDatas(1126)) {
            all.append(((ExtraDataGuestBook) entry).message).append('\n');
        }
        return all.toString();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Every broadcast sent so far, oldest first; the tests use its size to count finished
     * requests.
     */
    private static List<Intent> broadcasts() {
        return shadowOf(AppHost.app()).getBroadcastIntents();
    }

    private static void assertResult(RequestType type, boolean updated) {
        Intent result = broadcasts().get(broadcasts().size() - 1);
        assertEquals("cz.solvivel.mystay.service.receiver", result.getAction());
        assertEquals(type, result.getSerializableExtra(TYPE));
        // The default is the opposite of the expected value, so a broadcast without the extra
        // fails.
        assertEquals(updated, result.getBooleanExtra("cz.solvivel.mystay.updated", !updated));
    }
}
