/*
 * Checks app start under Robolectric with native graphics: a launcher intent brings up the splash
 * screen, which imports the bundled database and syncs with the stub server before the main screen
 * replaces it, and a recreated splash must still start the main screen exactly once. AppHost.shot
 * records a picture of each screen.
 */
package cz.solvivel.thermal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cz.solvivel.mystay.AppHost;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;

import java.time.Duration;

/** App start: the app starts from the launcher, syncs with the hotel server and hands over to the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void launcherStartsSplashSyncsAndOpensMainScreen() throws Exception {
        AppHost.server();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(AppHost.app(), SplashActivity.class);
        Activity splash = AppHost.launch(SplashActivity.class, launcher);
        // the splash imported the bundled database, which has no URL_ROOT: point it at the stub server again
        String root = AppHost.server().apiRoot();
        AppHost.shot(splash, "splash");
        DatabaseHelper db = DatabaseManager.getHelper();
        assertEquals("Spa news About the guide", db.loadPageById(1028).title + " " + db.loadPageById(1029).title);
        // The expected icon URL is the api root with its apistream/ segment replaced by
        // files/icon.png.
        assertEquals(root.replace("apistream/", "files/icon.png"), db.loadContent(1102).getAnnotationImage());

        // Waits up to 20000 ms for the next activity the splash starts.
        Activity main = AppHost.nextActivity(20000);
        assertTrue(main instanceof MainActivity);
        assertTrue(splash.isFinishing());
        assertTrue(DatabaseManager.getHelper().loadPageCount() > 0);
        TextView first = (TextView) main.findViewById(R.id.include_btn1).findViewById(R.id.textView);
        assertEquals("Welcome", first.getText().toString());
        AppHost.shot(main, "main");
    }

    @Test
    public void splashRecreatedBeforeItsTimeoutOpensTheMainScreenOnce() throws Exception {
        AppHost.server();
        // Recreation leaves both the first and the recreated splash able to start the handover.
        Robolectric.buildActivity(SplashActivity.class).setup().recreate(); // e.g. turned while it shows
        // Idling the main looper for 5 s runs any handover still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        int mains = 0;
        // Drains every started activity intent and counts those aimed at MainActivity.
        for (Intent i; (i = shadowOf(AppHost.app()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) mains++;
        }
        assertEquals(1, mains);
    }
}
