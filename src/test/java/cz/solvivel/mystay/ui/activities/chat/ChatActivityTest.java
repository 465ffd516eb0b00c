/*
 * Drives the reception chat screen under Robolectric. Each test syncs a guest, opens ChatActivity
 * and waits until its progress view is gone, then types, clicks or drags on the list. It then
 * checks the list rows, the latest toast or the request the server received. The sync, launch,
 * field lookup and sent-request helpers come from GuestServicesTest, and AppHost.reset runs after
 * every test.
 */
package cz.solvivel.mystay.ui.activities.chat;

import static cz.solvivel.mystay.ui.activities.GuestServicesTest.open;
import static cz.solvivel.mystay.ui.activities.GuestServicesTest.sent;
import static cz.solvivel.mystay.ui.activities.GuestServicesTest.sync;
import static cz.solvivel.mystay.ui.activities.GuestServicesTest.tv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cz.solvivel.mystay.AppHost;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.models.Chat;

/** Chat with the reception (page "Reception chat") against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @After
    public void tearDown() throws Exception {
        // JUnit runs @After methods whether the test passed or failed, so the reset also happens
        // after a failed assertion.
        AppHost.reset();
    }

    /**
     * The sync must come first so the chat has a signed-in guest. The method then blocks until the
     * progress view is GONE, which the tests take as the history having loaded. If that doesn't
     * happen within the 10000 given to runUntil, the assert fails the calling test.
     */
    private static ChatActivity openChat() throws Exception {
        sync("Eva");
        ChatActivity chat = open(ChatActivity.class, 1041);
        assertTrue(AppHost.runUntil(() -> chat.findViewById(R.id.progressContent).getVisibility() == View.GONE, 10000));
        return chat;
    }

    /**
     * Walks every adapter position and skips rows that are not Chat items. It matches on message
     * text with equals, so a row whose message is null never matches, while a null argument would
     * throw.
     */
    private static boolean shows(ListView list, String message) {
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof Chat && message.equals(((Chat) row).getMessage())) return true;
        }
        return false;
    }

    /** A finger drags the list up from its end and lets go. */
    private static void pullFromEnd(View view) {
        // The gesture starts at the view's horizontal centre, 5 px above its bottom edge, so the
        // drag begins at the end of the list.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() - 5;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // i runs 1 to 40, each step 10 ms later and 10 px higher, so the last MOVE lands at y -
        // 400 and t + 400, just before the UP at y - 400 and t + 410.
        for (int i = 1; i <= 40; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 410, MotionEvent.ACTION_UP, x, y - 400, 0));
    }

    @Test
    public void chatLoadsHistorySendsAndShowsReceptionAnswersOnPull() throws Exception {
        // Queued before the chat opens so the message is part of the history the screen loads on
        // start.
        AppHost.server().receptionSays("Welcome, how can we help?");
        ChatActivity chat = openChat();
        PullToRefreshListView pull = (PullToRefreshListView) chat.findViewById(R.id.list);
        // Rows are read from the ListView that the pull-to-refresh view wraps, not from the
        // wrapper itself.
        ListView list = pull.getRefreshableView();
        assertTrue(shows(list, "Welcome, how can we help?"));

        tv(chat, R.id.message).setText("Two towels, please");
        chat.findViewById(R.id.send_message).performClick();
        assertTrue(AppHost.runUntil(() -> shows(list, "Two towels, please"), 10000));
        // The chatSend request body must carry the synced guest's name as a JSON field.
        assertTrue(sent("chatSend").contains("\"name\":\"Eva\""));

        // This reply arrives after the chat has loaded, so it can only appear once the drag from
        // the list's end makes the screen fetch again.
        AppHost.server().receptionSays("On the way");
        pullFromEnd(pull);
        assertTrue(AppHost.runUntil(() -> shows(list, "On the way"), 10000));
    }

    @Test
    public void chatRefusesEmptyMessageAndOffline() throws Exception {
        ChatActivity chat = openChat();
        // The message field is still empty here, so the click must end in the empty-message toast.
        chat.findViewById(R.id.send_message).performClick();
        assertEquals(chat.getString(R.string.empty_chat_message), ShadowToast.getTextOfLatestToast());
        // Clearing the active NetworkInfo makes ConnectivityManager report no network, so even a
        // non-empty message is refused with the offline toast.
        shadowOf((ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tv(chat, R.id.message).setText("Hello");
        chat.findViewById(R.id.send_message).performClick();
        assertEquals(chat.getString(R.string.network_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatWithoutItsPageTakesAnUpdate() throws Exception {
        sync("Eva");
        // A null intent gives the chat no page of its own; the update broadcast must still fill in
        // the user name.
        ChatActivity chat = AppHost.launch(ChatActivity.class, null);
        chat.sendBroadcast(new Intent("cz.solvivel.mystay.service.receiver").putExtra("cz.solvivel.mystay.updated", true));
        // Idling the main looper delivers the broadcast to the screen's receiver before the name
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Eva", tv(chat, R.id.user_name).getText().toString());
    }
}
