/*
 * Checks push handling: push() broadcasts an intent shaped like a message from the push service
 * and waits until the wake lock taken for it is released, and the tests then read stored
 * notifications from the database and posted ones from the shadow NotificationManager. A tapped
 * notification must lead through MainActivity to the help screen, which shows the message as HTML;
 * empty messages and pushes of another type are dropped, and the main screen must register for
 * pushes and send its token to the server.
 */
package cz.solvivel.thermal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;



import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import cz.solvivel.mystay.AppHost;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.ui.activities.HelpActivity;
import cz.solvivel.mystay.utils.GCMAux;
import hotelserver.HotelServer;

/** Push messages, and push registration from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void pushedMessageIsStoredNotifiedAndOpensInHelp() throws Exception {
        AppHost.server();
        // The angle brackets in the body test that it is escaped when shown.
        push(new Intent().putExtra("title", "Pool").putExtra("message", "The pool opens at 7 <am>."));
        assertEquals(1, DatabaseManager.getHelper().getNotificationDao().countOf());
        // Reads the notification posted under id 1.
        Notification notification = notifications().getNotification(1);
        assertEquals("Pool", shadowOf(notification).getContentTitle());

        // The tap is replayed by launching MainActivity with the notification's saved intent,
        // which must lead on to HelpActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        AppHost.launch(MainActivity.class, tap);
        Activity help = AppHost.nextActivity(5000);
        assertTrue(help instanceof HelpActivity);
        // The help view keeps its HTML in its tag, which is where the test reads it.
        String html = (String) help.findViewById(R.id.web).getTag();
        // Title and body are wrapped in push_title and push_body elements, and the body's < and >
        // come out as &lt; and &gt;.
        assertTrue(html, html.contains("<h3 class=\"push_title\">Pool</h3><p class=\"push_body\">The pool opens at 7 &lt;am&gt;.</p>"));
    }

    @Test
    public void pushWithoutMessageOrOfAnotherTypeIsDropped() throws Exception {
        // A deleted_messages type is dropped even though the push has a message.
        push(new Intent().putExtra("message", "Seen twice").putExtra("message_type", "deleted_messages"));
        // An empty message is dropped even though the push has a title.
        push(new Intent().putExtra("title", "Empty").putExtra("message", ""));
        // Neither dropped push left a stored row or a posted notification.
        assertEquals(0, DatabaseManager.getHelper().getNotificationDao().countOf());
        assertEquals(0, notifications().size());
        // without a title the notification has the app's own
        push(new Intent().putExtra("message", "Breakfast until 10."));
        assertEquals("Message from the hotel", shadowOf(notifications().getNotification(1)).getContentTitle());
    }

    @Test
    public void mainScreenRegistersForPushesAndKeepsTheToken() throws Exception {
        final HotelServer server = AppHost.server();
        // Counts the earlier outbox entries, so only what this start sends is joined below.
        int before = server.outbox().size();
        AppHost.launch(MainActivity.class, null);
        final Context app = AppHost.app();
        // Registration is asynchronous; the stored registration id stays empty until the token
        // arrives.
        assertTrue(AppHost.runUntil(() -> !GCMAux.getRegistrationId(app).isEmpty(), 10000));
        String sent = String.join("\n", server.outbox().subList(before, server.outbox().size()));
        // The server must get a pushCheckIn call whose JSON carries the same token and the app's
        // domain.
        assertTrue(sent, sent.startsWith("pushCheckIn {") && sent.contains("\"token\":\"" + GCMAux.getRegistrationId(app) + "\"")
                && sent.contains("\"domain\":\"thermal\""));
    }

    /** Delivers a push the way the push service does and lets the app handle it. */
    private static void push(Intent push) throws Exception {
        // The action and category a push-service message carries, with the app's package as the
        // category, so the app's receiver takes the broadcast.
        push.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory("cz.solvivel.thermal");
        AppHost.app().sendBroadcast(push);
        // Idling the main looper delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        // GcmBroadcastReceiver holds a wake lock until GcmIntentService is done with the push
        final PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // The lock must be released within 10000 ms, which marks the push as handled.
        assertTrue(AppHost.runUntil(() -> !lock.isHeld(), 10000));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
