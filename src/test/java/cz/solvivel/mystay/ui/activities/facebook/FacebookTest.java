/*
 * Exercises the check-in screen and the plain Facebook screen under Robolectric. The first test
 * reaches check-in through the services page, the others launch screens directly. The tests
 * inspect toasts, whether the screen finishes, the lines HotelServer records in its outbox, and
 * the analytics hits of the application's default tracker. In the second test the steps depend on
 * their order: the first check-in click signs in, and the settings button then switches from a
 * not-logged-in toast to a logout dialog.
 */
package cz.solvivel.mystay.ui.activities.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cz.solvivel.mystay.AppHost;
import cz.solvivel.mystay.MyStayApplication;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.models.MenuPage;
import hotelserver.HotelServer;

/** Facebook check-in, posted to the feed that the manifest's fbFeedUrl names; sign-out; FacebookActivity. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void checkInFromServicesPagePostsMessageWithHotelPlace() throws Exception {
        HotelServer server = AppHost.server();
        Activity main = AppHost.startApp();
        // include_btn4 on the main screen opens the services page; nextActivity returns the
        // activity that click started, waiting up to the 5000 given.
        main.findViewById(R.id.include_btn4).performClick();
        Activity services = AppHost.nextActivity(5000);
        // pageButton finds, in the services page's view tree, the button for the FacebookCheckIn
        // page type.
        AppHost.pageButton(services.getWindow().getDecorView(), MenuPage.PageType.FacebookCheckIn).performClick();
        Activity checkIn = AppHost.nextActivity(5000);
        assertTrue(checkIn instanceof FBCheckInExt2Activity);

        ((EditText) checkIn.findViewById(R.id.text)).setText("Relaxing at the spa");
        checkIn.findViewById(R.id.btnCheckIn).performClick();
        // A successful post is seen as the screen finishing by itself, followed by the sent toast.
        assertTrue(AppHost.runUntil(checkIn::isFinishing, 10000));
        assertEquals(checkIn.getString(R.string.fb_sent), ShadowToast.getTextOfLatestToast());
        // The newest outbox line is the post: the word feed, then a JSON body with page me and an
        // access token, the hotel's fb_page_id string as place, and the typed text as message.
        String post = server.outbox().get(server.outbox().size() - 1);
        assertTrue(post, post.startsWith("feed {\"page\":\"me\",\"access_token\":"));
        assertTrue(post, post.contains("\"place\":\"" + checkIn.getString(R.string.fb_page_id) + "\""));
        assertTrue(post, post.contains("\"message\":\"Relaxing at the spa\""));
        // The newest tracker hit must carry the check-in action, so the event is logged after the
        // post succeeds.
        List<Map<String, String>> hits = ((MyStayApplication) AppHost.app()).getDefaultTracker().getHits();
        assertEquals("FB Check-in sent", hits.get(hits.size() - 1).get("action"));
    }

    @Test
    public void checkInNeedsMessageAndNetworkAndSettingsSignOut() throws Exception {
        HotelServer server = AppHost.server();
        // The feed posts already in the outbox are counted up front so the offline step at the end
        // can prove no new one was added.
        long sent = server.outbox().stream().filter(line -> line.startsWith("feed ")).count();
        // The cast selects the Parcelable overload of putExtra, so menu_page is present but null
        // and the screen must start without a page.
        Intent intent = new Intent(AppHost.app(), FBCheckInExt2Activity.class).putExtra("menu_page", (Parcelable) null);
        FBCheckInExt2Activity checkIn = AppHost.launch(FBCheckInExt2Activity.class, intent);
        // Nobody has signed in yet, so settings only toasts the not-logged-in text instead of
        // offering a logout.
        checkIn.findViewById(R.id.btnSettings).performClick();
        assertEquals(checkIn.getString(R.string.fb_not_login), ShadowToast.getTextOfLatestToast());

        // empty message: the feed refuses it and its user message is shown; signed in on the way
        checkIn.findViewById(R.id.btnCheckIn).performClick();
        // Two toasts by now: the not-logged-in one and the feed's refusal of the empty message.
        // The refusal text is the server's error message, and the screen must stay open.
        assertTrue(AppHost.runUntil(() -> ShadowToast.shownToastCount() == 2, 10000));
        assertEquals("(#100) Missing message : Write a message to post.", ShadowToast.getTextOfLatestToast());
        assertFalse(checkIn.isFinishing());

        // settings while signed in: the logout dialog signs out
        checkIn.findViewById(R.id.btnSettings).performClick();
        // Confirming the logout dialog signs out; idling the looper lets that finish before
        // settings is pressed again and reports not logged in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        checkIn.findViewById(R.id.btnSettings).performClick();
        assertEquals(checkIn.getString(R.string.fb_not_login), ShadowToast.getTextOfLatestToast());

        // offline: nothing is sent
        shadowOf((ConnectivityManager) checkIn.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) checkIn.findViewById(R.id.text)).setText("Hello");
        // With no active network the click is refused with the offline toast, and the count of
        // feed lines in the outbox must not change.
        checkIn.findViewById(R.id.btnCheckIn).performClick();
        assertEquals(checkIn.getString(R.string.network_offline), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, server.outbox().stream().filter(line -> line.startsWith("feed ")).count());
    }

    @Test
    public void facebookScreenOpensWithItsIntentAndHomeClosesCaller() throws Exception {
        FacebookActivity facebook = AppHost.launch(FacebookActivity.class, new Intent(AppHost.app(), FacebookActivity.class));
        // iconLeft finishes the screen with RESULT_OK and a FINISH extra set to true, which the
        // caller reads to close too.
        facebook.findViewById(R.id.iconLeft).performClick();
        assertTrue(facebook.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(facebook).getResultCode());
        assertTrue(shadowOf(facebook).getResultIntent().getBooleanExtra("FINISH", false));
    }
}
