/*
 * Robolectric tests that drive the app through AppHost and then read back what was recorded: the
 * default tracker's hits, each a map with keys such as "trackingId" and "screen", and the messages
 * and exceptions logged through Crashlytics. One test goes through the real start and menu clicks,
 * and the others call the parsing and tracking code directly. Both records only grow within a
 * sandbox, so the checks that read one item take the last entry and not the first.
 */
package cz.solvivel.mystay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.SpannableString;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.solvivel.mystay.models.ExtraDataRoute;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.tracker.MyStayTracker;

/** Tracking and crash logging: the screens' tracking calls and the crash-log calls reach the analytics and Crashlytics stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @After
    public void tearDown() throws Exception {
        // Without this the next test in the sandbox would start with this test's database helper,
        // metadata flag and update flag still set, unlike a fresh process.
        AppHost.reset();
    }

    @Test
    public void screensOpenedFromMainScreenAreTracked() throws Exception {
        AppHost.server();
        Activity main = AppHost.startApp();
        main.findViewById(R.id.include_btn2).performClick();
        Activity info = AppHost.nextActivity(5000);
        // The Planner button is found by its page type and not by position, so it still works when
        // the synced menu is reordered.
        AppHost.pageButton(info.getWindow().getDecorView(), MenuPage.PageType.Planner).performClick();

        List<String> screens = new ArrayList<String>();
        // Every hit, not just the last, must carry the same tracking id, so a screen tracked
        // through another tracker fails here.
        for (Map<String, String> hit : ((MyStayApplication) AppHost.app()).getDefaultTracker().getHits()) {
            assertEquals("UA-0000000-1", hit.get("trackingId"));
            screens.add(hit.get("screen"));
        }
        // The list prints as "[a, b, c]" in the order of the tracking calls, so an extra or
        // missing hit on any of these three screens breaks the match.
        assertEquals("[Home, Main menu - Information, My schedule]", screens.toString());
    }

    @Test
    public void unreadableRouteCoordinateIsLoggedToCrashlytics() throws Exception {
        // The lon value uses a decimal comma, which number parsing rejects, while lat parses
        // normally.
        ExtraDataRoute point = ExtraDataRoute.Parse(new JSONObject("{\"lat\":\"50.08\",\"lon\":\"14,44\"}"));
        // The readable latitude is still kept even though the other coordinate failed.
        assertEquals(50.08, point.getCoordsGoogle().latitude, 0);
        List<String> logged = Crashlytics.getLoggedMessages();
        assertEquals("parsing coordinates failed: lat: 50.08, lon: 14,44", logged.get(logged.size() - 1));
        List<Throwable> exceptions = Crashlytics.getLoggedExceptions();
        assertTrue(exceptions.get(exceptions.size() - 1) instanceof NumberFormatException);
        // a point without lon falls back to 0 there
        assertEquals(0, ExtraDataRoute.Parse(new JSONObject("{\"lat\":\"50.08\"}")).getCoordsGoogle().longitude, 0);
    }

    @Test
    public void screenWithoutNameIsTrackedByItsStyledTitle() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        screen.setTitle(new SpannableString("Spa"));
        // With no name given, the tracker falls back to the activity's title, a styled
        // SpannableString here, and the hit must hold its plain text.
        MyStayTracker.trackScreen(screen, null);
        List<Map<String, String>> hits = ((MyStayApplication) AppHost.app()).getDefaultTracker().getHits();
        assertEquals("Spa", hits.get(hits.size() - 1).get("screen"));
    }
}
