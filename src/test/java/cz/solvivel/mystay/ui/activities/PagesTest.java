/*
 * Robolectric tests that drive the app's page screens against data synced through AppHost,
 * covering button pages, link routing, rendered content HTML, the audio guide's notification, the
 * page-button fragments, the TripAdvisor flow, parcelled contents, web view hooks, timer threads,
 * weather icons, the fading background, help pictures and list updates. Each test launches a
 * screen with open() or AppHost, then acts on views, fragments or web view clients. It reads the
 * result through opened(), html() or text(), which inspect the shadow's next started intent or the
 * web view's last loaded data. Because opened() and next() consume the intent they read, calls
 * that alternate an action and a read pair each action with its own result. AppHost is reset after
 * every test.
 */
package cz.solvivel.mystay.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import cz.solvivel.mystay.AppHost;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.WebViewOpener;
import cz.solvivel.mystay.audio.AudioPlayerHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.ExtraDataForm;
import cz.solvivel.mystay.models.ExtraDataGallery;
import cz.solvivel.mystay.models.ExtraDataPostcard;
import cz.solvivel.mystay.models.ExtraDataTripAdvisor;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.service.MusicService;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.ui.background.BackgroundView;
import cz.solvivel.mystay.ui.fragments.*;
import cz.solvivel.mystay.ui.view.StickyWebView;
import cz.solvivel.mystay.utils.WebUtils;

/** Page navigation and links, content pages, the audio guide and the page-button fragments. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @After
    public void tearDown() throws Exception {
        // Runs after each test, so whatever AppHost holds from one test is reset before the next
        // one starts.
        AppHost.reset();
    }

    /** Syncs as the settings screen's reload does, then opens cls with the page (menu_page, or page id for key null). */
    static <T extends Activity> T open(Class<T> cls, String key, int pageId) throws Exception {
        // Syncs only when the database has no pages, so repeated open() calls within one test
        // reuse the data already loaded instead of reloading it.
        if (DatabaseManager.getHelper().loadPageCount() == 0) {
            AppHost.reload();
        }
        Intent i = new Intent(AppHost.app(), cls);
        // With key null the page travels as an int extra "page"; otherwise the loaded MenuPage is
        // put under key, e.g. open(SubPageActivity.class, "menu_page", 1003) passes page 1003 as a
        // parcelable.
        return AppHost.launch(cls, key == null ? i.putExtra("page", pageId) : i.putExtra(key, DatabaseManager.getHelper().loadPageById(pageId)));
    }

    /** What the activity started last: screen name and page id or content, or action and data. */
    static String opened(Activity a) {
        // getNextStartedActivity removes the intent it returns, so each call reports the next
        // unread start, and null once none is left.
        Intent i = shadowOf(a).getNextStartedActivity();
        // Implicit intents have no component and are reported as action plus data, e.g.
        // "android.intent.action.CALL tel:+420555000111"; a chooser carries no data and gives
        // "android.intent.action.CHOOSER null".
        if (i == null || i.getComponent() == null) return i == null ? null : i.getAction() + " " + i.getData();
        MenuPage mp = i.getParcelableExtra("menu_page");
        // The regex drops everything up to the last dot, so
        // "cz.solvivel.mystay.ui.activities.PromotionsActivity" becomes "PromotionsActivity",
        // followed by " 1061" when a menu_page extra with link id 1061 is present.
        return i.getComponent().getClassName().replaceAll(".*\\.", "") + (mp != null ? " " + mp.getLinkId() : "");
    }

    static <T extends Activity> T next(Activity a, Class<T> cls) {
        // Launches cls with the intent that a started last and consumes it, so the next opened(a)
        // does not see it again.
        return AppHost.launch(cls, shadowOf(a).getNextStartedActivity());
    }

    static String html(WebView web) {
        // Sees only pages passed to loadDataWithBaseURL, not ones loaded by URL.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    static View button(SingleActivity a, Class<?> cls, int index) {
        // Walks the child fragments of the container fragment in list order; a fragment counts
        // only when its class is exactly cls, and because of && index is decremented only on a
        // match, so button(a, FragmentMiniButtons.class, 1) returns the second mini-buttons view.
        for (Fragment f : a.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments()) {
            if (f.getClass() == cls && index-- == 0) return f.getView();
        }
        return null;
    }

    static String text(View v, int... ids) {
        // With no ids the view itself is read as a TextView; with ids, the texts of those children
        // are joined with no separator, e.g. "Call" + "E-mail" + "Quiz".
        String s = ids.length == 0 ? ((TextView) v).getText().toString() : "";
        for (int id : ids) s += ((TextView) v.findViewById(id)).getText();
        return s;
    }

    static void offline(Activity a) {
        // Clears the active network on the shadow connectivity manager, so code that asks it for
        // the active network sees none.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void pageShowsChildButtonsOrOpensItsOnlyContent() throws Exception {
        SingleActivity info = open(SingleActivity.class, null, 1002);
        assertEquals("Information", text(info.getWindow().getDecorView(), R.id.textTitle));
        Fragment buttons = info.getSupportFragmentManager().findFragmentById(R.id.container);
        // The weather button's child fragment is tagged with its kind and page id, "Weather:1002".
        assertTrue(buttons.getChildFragmentManager().findFragmentByTag("Weather:1002") instanceof FragmentWeather);
        assertEquals(9, buttons.getChildFragmentManager().getFragments().size());

        SingleActivity welcome = open(SingleActivity.class, null, 1001);
        // Page 1001 has a single content, so instead of showing buttons the screen finishes and
        // starts that content, 1101.
        assertTrue(welcome.isFinishing());
        assertEquals(1101, ((Content) shadowOf(welcome).getNextStartedActivity().getParcelableExtra("content")).getContentId());

        SubPageActivity area = open(SubPageActivity.class, "menu_page", 1003);
        // Taps the first list-style button of the sub page, tagged "List:0".
        area.getSupportFragmentManager().findFragmentByTag("List:0").getView().findViewById(R.id.buttonFrame).performClick();
        ListActivity trips = next(area, ListActivity.class);
        ListView rows = (ListView) trips.findViewById(R.id.list);
        String screens = "";
        // Starts at row 1, so the six screens in the expected string belong to rows 1 to 6, in
        // order.
        for (int i = 1; i < rows.getAdapter().getCount(); i++) {
            rows.getAdapter().getView(i, null, rows).findViewById(R.id.container).performClick();
            screens += opened(trips) + ",";
        }
        assertEquals("MapRouteActivity,WebActivity,WebActivity,WebFullscreenActivity,GalleryActivity,DetailHtmlActivity,", screens);
    }

    @Test
    public void linksOpenTheScreensTheyName() throws Exception {
        SingleActivity a = open(SingleActivity.class, null, 1002);
        // With CALL_PHONE granted, the tel: link yields an ACTION_CALL intent instead of another
        // action.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        WebViewOpener opener = new WebViewOpener(a);
        String web = AppHost.server().apiRoot() + "info.html";
        String screens = "";
        for (String link : new String[] { "mystay://module/30/1061", "mystay://module/6/1003", "mystay://content/url/1122",
                "tel:+420555000111", "geo:50.0755,14.4378;title=Hotel%20Thermal", "mailto:desk@thermal.example", web }) {
            // The opener is called with a null view and a null third argument; only the link is
            // needed to route it.
            opener.shouldOverrideUrlLoading(null, link, null);
            screens += opened(a) + ",";
        }
        // The first three links name a module or content id, a tel: link calls, a geo: link opens
        // the map detail, a mailto: link goes through a chooser, and a page on the server opens
        // full screen.
        assertEquals("PromotionsActivity 1061,SubPageActivity 1003,WebFullscreenActivity,android.intent.action.CALL tel:+420555000111,"
                + "MapDetailActivityEx,android.intent.action.CHOOSER null,WebFullscreenActivity,", screens);

        PromotionsActivity offers = open(PromotionsActivity.class, "menu_page", 1061);
        ListView rows = (ListView) offers.findViewById(R.id.list);
        // Row clicks go through performItemClick with position and id 0, then 1.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        String first = opened(offers);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals("WebActivity MapRouteActivity", first + " " + opened(offers));

        // Offline, the same server link starts nothing and only shows the web_offline toast.
        offline(a);
        opener.shouldOverrideUrlLoading(null, web, null);
        assertNull(opened(a));
        assertEquals(a.getString(R.string.web_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contentPagesShowTheirHtml() throws Exception {
        WebActivity web = next(open(SingleActivity.class, null, 1001), WebActivity.class);
        StickyWebView frame = (StickyWebView) web.findViewById(R.id.frame);
        String html = html(frame.getWebView());
        // The content HTML embeds the hotel's theme CSS along with the content body.
        assertTrue(html.contains("theme CSS of the hotel") && html.contains("h1,h2{color:#1f6fb2}"));
        assertTrue(html.contains("Spa and wellness") && html.contains("<h1>Welcome</h1>"));
        // The title shown above the web view is the content title in upper case.
        assertEquals("WELCOME TO HOTEL THERMAL", frame.getTextView().getText().toString());
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The web view's own client handles tel: links the same way the opener does.
        shadowOf(frame.getWebView()).getWebViewClient().shouldOverrideUrlLoading(frame.getWebView(), "tel:+420555000111");
        assertEquals("android.intent.action.CALL tel:+420555000111", opened(web));

        WebActivity site = open(WebActivity.class, "menu_page", 1026);
        // Page 1026 is a plain web link: the screen finishes at once and forwards to
        // WebFullscreenActivity.
        assertTrue(site.isFinishing());
        WebFullscreenActivity full = next(site, WebFullscreenActivity.class);
        // The expected URL is the API root with its "apistream/" part replaced by
        // "files/info.html".
        assertEquals(AppHost.server().apiRoot().replace("apistream/", "files/info.html"), shadowOf((WebView) full.findViewById(R.id.web)).getLastLoadedUrl());

        new WebViewOpener(web).shouldOverrideUrlLoading(null, "mystay://content/location/1124", null);
        DetailHtmlActivity place = next(web, DetailHtmlActivity.class);
        WebView placeWeb = ((StickyWebView) place.findViewById(R.id.frame)).getWebView();
        html = html(placeWeb);
        // The place page keeps its redir:100 link but has no redir:101 link.
        assertTrue(html.contains("A view of the whole valley.") && html.contains("href=\"redir:100\"") && !html.contains("href=\"redir:101\""));
        // Following redir:100 from the place page opens the map detail screen.
        shadowOf(placeWeb).getWebViewClient().shouldOverrideUrlLoading(placeWeb, "redir:100");
        assertEquals("MapDetailActivityEx", opened(place));

        // HelpActivity takes its HTML from the "page_content" string extra and wraps it with the
        // same theme CSS.
        HelpActivity help = AppHost.launch(HelpActivity.class, new Intent(AppHost.app(), HelpActivity.class).putExtra("page_content", "<p>Pool closed.</p>"));
        html = html((WebView) help.findViewById(R.id.web));
        assertTrue(html.contains("<p>Pool closed.</p>") && html.contains("h1,h2{color:#1f6fb2}"));

        offline(help);
        full = AppHost.launch(WebFullscreenActivity.class, new Intent(AppHost.app(), WebFullscreenActivity.class).putExtra("url", "http://127.0.0.1/"));
        // Offline, the full screen screen shows its webOffline view and hides the web view instead
        // of loading the URL.
        assertTrue(full.findViewById(R.id.webOffline).getVisibility() == View.VISIBLE && full.findViewById(R.id.web).getVisibility() == View.GONE);
    }

    /** The player's notification text and buttons, e.g. "U Pramene Pause Stop"; "" for none. */
    static String shown(int press) throws Exception {
        // With press >= 0 the saved intent of button press of the first notification is delivered
        // first (0 toggles Pause and Play, 1 is Stop, as the test's asserts show); press -1 only
        // reads.
        List<Notification> all = shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        if (press >= 0) AppHost.deliver(shadowOf(all.get(0).actions[press].actionIntent).getSavedIntent());
        // Called with a condition that is already true and a zero limit, between the press and the
        // second read.
        AppHost.runUntil(() -> true, 0);
        all = shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Notifications are listed again because the press can change or remove them, which gives
        // "" once none is left, or for example "U Pramene Pause Stop".
        return all.isEmpty() ? "" : shadowOf(all.get(0)).getContentText() + " " + all.get(0).actions[0].title + " " + all.get(0).actions[1].title;
    }

    @Test
    public void playLinkOfAPlacePlaysItsSoundUnderNotificationControl() throws Exception {
        ListActivity places = open(ListActivity.class, "menu_page", 1311);
        // Registers the guide WAV on the test server as the sound MusicService plays.
        AppHost.soundFrom(MusicService.class, AppHost.server().apiRoot().replace("apistream/", "files/guide.wav"));
        ((ListView) places.findViewById(R.id.list)).getChildAt(1).findViewById(R.id.container).performClick();
        WebView web = (WebView) next(places, DetailHtmlActivity.class).findViewById(R.id.webview);
        assertTrue(html(web).contains("href=\"redir:101\">Play</a>"));
        // Before the Play link is followed there is no notification.
        assertEquals("", shown(-1));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "redir:101");
        assertEquals("U Pramene Pause Stop", shown(-1));
        // Pressing the first button flips Pause to Play and back; pressing Stop removes the
        // notification.
        assertEquals("U Pramene Play Stop", shown(0));
        assertEquals("U Pramene Pause Stop", shown(0));
        assertEquals("", shown(1));
    }

    @Test
    public void pageButtonsShowTheirDataAndOpenTheirTargets() throws Exception {
        SingleActivity a = open(SingleActivity.class, null, 1002);
        ViewGroup days = (ViewGroup) button(a, FragmentWeather.class, 0);
        // The forecast arrives asynchronously, so the test waits up to 5000 ms for all three day
        // views.
        assertTrue(AppHost.runUntil(() -> days.getChildCount() == 3, 5000));
        int[] icons = { R.drawable.sunny, R.drawable.partlycloudy, R.drawable.rain };
        for (int i = 0; i < 3; i++) {
            assertEquals(new String[] { "15/27°C", "13/23°C", "11/17°C" }[i], text(days.getChildAt(i), R.id.textDay));
            ImageView icon = (ImageView) days.getChildAt(i).findViewById(R.id.iconDay);
            // Icons are compared pixel by pixel with the decoded drawable resource, using
            // Bitmap.sameAs.
            assertTrue(((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(a.getResources(), icons[i])));
        }
        assertEquals("Lázeňská 1, Thermal", text(button(a, FragmentContact.class, 0), R.id.buttonText));

        View news = button(a, FragmentTicker.class, 0);
        // The second view in the ticker's flipper holds the second news item.
        assertEquals("Pool closed on Mondays", text(((ViewGroup) news.findViewById(R.id.flipper)).getChildAt(1)));
        news.performClick();
        // Tapping the ticker opens the news list page 1028.
        assertEquals("ListActivity 1028", opened(a));
        View ad = button(a, FragmentAdvertisement.class, 0);
        // The advertisement image loads asynchronously; tapping it opens page 1025.
        assertTrue(AppHost.runUntil(() -> ((ImageView) ad.findViewById(R.id.adImage)).getDrawable() != null, 5000));
        ad.performClick();
        assertEquals("ListActivity 1025", opened(a));

        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        View touch = button(a, FragmentMiniButtons.class, 0), links = button(a, FragmentMiniButtons.class, 1);
        // Joins three labels of each mini-buttons fragment: "Call", "E-mail", "Quiz", then "Web",
        // "Map", "Prices".
        assertEquals("CallE-mailQuizWebMapPrices", text(touch, R.id.buttonText30, R.id.buttonText31, R.id.buttonText32)
                + text(links, R.id.buttonText30, R.id.buttonText31, R.id.buttonText32));
        String screens = "";
        for (View v : new View[] { touch.findViewById(R.id.buttonRam30), touch.findViewById(R.id.buttonRam31),
                touch.findViewById(R.id.buttonRam32), links.findViewById(R.id.buttonRam30) }) {
            v.performClick();
            screens += opened(a) + ",";
        }
        // The fourth click, the first button of the second fragment, opens WebActivity without a
        // menu_page extra, so no link id follows it.
        assertEquals("android.intent.action.CALL tel:+420555000111,android.intent.action.CHOOSER null,QuestionActivity 1233,WebActivity,", screens);

        button(a, FragmentAppInfo.class, 0).performClick();
        String about = shadowOf(a).getNextStartedActivity().getStringExtra("content");
        // The text passed to AppHost is used as the failure message, so a mismatch prints the
        // whole about text.
        assertTrue(about, about.startsWith("<p>Your guide to Hotel Thermal.</p>") && about.contains("Library version: 1.0 (build 1 / 0000000"));
    }

    static AlertDialog answer(int button) throws Exception {
        // Clicks a button of the most recent dialog and returns that dialog, so the caller can
        // check its message or compare it with a later dialog.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(button).performClick();
        AppHost.runUntil(() -> true, 0);
        return ask;
    }

    @Test
    public void tripAdvisorAsksThenOpensTheSiteOrTheManagerWhoGetsTheMessage() throws Exception {
        SingleActivity a = open(SingleActivity.class, null, 1004);
        View rate = button(a, FragmentTripAdvisor.class, 0);
        rate.performClick();
        // Saying no to the first question returns the dialog that asked trip_question and leads to
        // a second question.
        assertEquals(a.getString(R.string.trip_question), shadowOf(answer(DialogInterface.BUTTON_NEGATIVE)).getMessage().toString());
        AlertDialog last = answer(DialogInterface.BUTTON_POSITIVE);
        // Saying yes to the second question, trip_manager_q, opens the screen for writing to the
        // manager.
        assertEquals(a.getString(R.string.trip_manager_q), shadowOf(last).getMessage().toString());
        ManagerActivity manager = next(a, ManagerActivity.class);

        manager.findViewById(R.id.submit).performClick();
        // Submitting an empty message only shows the empty_chat_message toast.
        assertEquals(a.getString(R.string.empty_chat_message), ShadowToast.getTextOfLatestToast());
        ((TextView) manager.findViewById(R.id.edit)).setText("The towels were lovely.");
        manager.findViewById(R.id.submit).performClick();
        // The first submit with text asks for the guest's card in UserActivity.
        UserActivity card = next(manager, UserActivity.class);
        int[] fields = { R.id.userName, R.id.userPhone, R.id.userEmail, R.id.userRoom };
        String[] values = { "Jana Nováková", "+420777123456", "jana@mail.example", "12" };
        for (int i = 0; i < 4; i++) ((TextView) card.findViewById(fields[i])).setText(values[i]);
        card.findViewById(R.id.btnOK).performClick();
        // After the card is filled in, submitting again sends the message and the manager screen
        // finishes, waited for up to 5000 ms.
        manager.findViewById(R.id.submit).performClick();
        assertTrue(AppHost.runUntil(manager::isFinishing, 5000));
        List<String> outbox = AppHost.server().outbox();
        // The last outbox entry is the sent mail, with a "mailTo " prefix and a JSON body carrying
        // the manager address and the text.
        String mail = outbox.get(outbox.size() - 1);
        assertTrue(mail, mail.startsWith("mailTo ") && mail.contains("\"mailTo\":\"manager@thermal.example\"") && mail.contains("The towels were lovely."));

        rate.performClick();
        // A second tap shows no new dialog (the latest is still the earlier one) and opens the
        // rating page 1045 directly.
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("WebActivity 1045", opened(a));
        offline(a);
        rate.performClick();
        assertNull(opened(a));
        // Offline, the tap starts nothing and shows network_offline.
        assertEquals(a.getString(R.string.network_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audioGuidePlaysAgainAfterItsPlayerWasReleased() throws Exception {
        // as on a phone, a released player throws when it is used
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        String url = AppHost.server().apiRoot().replace("apistream/", "files/guide.wav");
        AppHost.soundFrom(MusicService.class, url);
        AudioPlayerHelper place = new AudioPlayerHelper(AppHost.app());
        place.startAudioPlayer(url, "U Pramene", null);
        // Starting the player puts up the notification with Pause and Stop.
        assertEquals("U Pramene Pause Stop", shown(-1));
        // the main screen closes: the player is released and the binding dropped once
        AudioPlayerHelper.releasePlayer();
        place.unbindService();
        place.unbindService();
        new AudioPlayerHelper(AppHost.app()).unbindService();
        // Two unbinds from the same helper and one from a new helper add only one unbound
        // connection.
        assertEquals(1, shadowOf(AppHost.app()).getUnboundServiceConnections().size());
        // With the player released, no notification remains.
        assertEquals("", shown(-1));
        place.startAudioPlayer(url, "U Pramene", null);
        // The same helper can start the guide again after its player was released.
        assertEquals("U Pramene Pause Stop", shown(-1));
    }

    @Test
    public void contentsHandedToAScreenKeepTheirExtraData() throws Exception {
        // One content of each type: form, event with no extraData, gallery, postcard and
        // tripadvisor.
        String[] json = {
                "{\"id_content\":1,\"contentType\":\"form\",\"extraData\":{\"email\":\"desk@thermal.example\",\"subject\":\"Booking\",\"required\":[\"name\"],\"inputs\":[{\"type\":\"text\",\"name\":\"note\"}]}}",
                "{\"id_content\":2,\"contentType\":\"event\"}",
                "{\"id_content\":3,\"contentType\":\"gallery\",\"extraData\":[{\"image\":\"pool.jpg\"}]}",
                "{\"id_content\":4,\"contentType\":\"postcard\",\"extraData\":[{\"image\":\"spa.jpg\"}]}",
                "{\"id_content\":5,\"contentType\":\"tripadvisor\",\"extraData\":{\"url\":\"http://trip.example\"}}" };
        List<Content> sent = new ArrayList<Content>();
        for (String item : json) sent.add(new Content(new JSONObject(item)));
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(sent);
        // Rewinding to position 0 is required: createTypedArrayList reads from the current
        // position, which is after the written data.
        parcel.setDataPosition(0);
        List<Content> got = parcel.createTypedArrayList(Content.CREATOR);
        ExtraDataForm form = (ExtraDataForm) got.get(0).getExtraData().get(0);
        // The required fields come back quoted, "\"name\"", and the form's first input keeps its
        // name "note".
        assertEquals("desk@thermal.example Booking \"name\" note", form.email + " " + form.subject + " " + form.getRequiredUsercardFields() + " " + form.inputs.get(0).name);
        assertEquals(5, got.get(4).getContentId());
        assertEquals("pool.jpg spa.jpg http://trip.example", ((ExtraDataGallery) got.get(2).getExtraData().get(0)).image + " "
                + ((ExtraDataPostcard) got.get(3).getExtraData().get(0)).image + " " + ((ExtraDataTripAdvisor) got.get(4).getExtraData().get(0)).url);
        // Returns the parcel to the system pool once the asserts have passed.
        parcel.recycle();
    }

    @Test
    public void linksKeepTheirQueryMailSubjectAndWholeMessage() throws Exception {
        WebActivity web = next(open(SingleActivity.class, null, 1001), WebActivity.class);
        WebView page = ((StickyWebView) web.findViewById(R.id.frame)).getWebView();
        // %26 and %2B must reach the next screen still encoded; decoding them would change the
        // query to "a&b" and "2+1".
        String link = "http://127.0.0.1/offers?room=a%26b&guests=2%2B1";
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        assertEquals(link, shadowOf(web).getNextStartedActivity().getStringExtra("url"));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:desk@thermal.example?subject=100%");
        // A mailto link starts a chooser whose EXTRA_INTENT holds the mail intent; the subject
        // "100%" has a lone % that is no valid escape and must survive unchanged.
        Intent mail = shadowOf(web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("100%", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mystay://alert/Open%2024%2F7");
        // The alert link's text is decoded before it is shown: %20 becomes a space and %2F becomes
        // "/".
        assertEquals("Open 24/7", ShadowToast.getTextOfLatestToast());

        WebViewOpener opener = new WebViewOpener(web);
        // The opener keeps the same links unchanged, including a trailing lone %.
        for (String l : new String[] { link, "http://127.0.0.1/offers?discount=20%" }) {
            opener.shouldOverrideUrlLoading(null, l, null);
            assertEquals(l, shadowOf(web).getNextStartedActivity().getStringExtra("url"));
        }
        opener.shouldOverrideUrlLoading(null, "mystay://content/location/1124", null);
        DetailHtmlActivity place = next(web, DetailHtmlActivity.class);
        WebView placeWeb = ((StickyWebView) place.findViewById(R.id.frame)).getWebView();
        // The place page's client passes the encoded link on unchanged as well.
        shadowOf(placeWeb).getWebViewClient().shouldOverrideUrlLoading(placeWeb, link);
        assertEquals(link, shadowOf(place).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void pageKeptInTheTagLoadsBaseDomainResourcesWithoutReloading() throws Exception {
        WebActivity web = next(open(SingleActivity.class, null, 1001), WebActivity.class);
        new WebViewOpener(web).shouldOverrideUrlLoading(null, "mystay://content/location/1124", null);
        WebView page = ((StickyWebView) web.findViewById(R.id.frame)).getWebView();
        WebView placeWeb = ((StickyWebView) next(web, DetailHtmlActivity.class).findViewById(R.id.frame)).getWebView();
        for (WebView v : new WebView[] { page, placeWeb }) {
            // For both web views, loading a resource from the base domain must not trigger a new
            // loadDataWithBaseURL, so the last load stays the same object.
            Object shown = shadowOf(v).getLastLoadDataWithBaseURL();
            shadowOf(v).getWebViewClient().onLoadResource(v, DataSource.getBaseDomain() + "pool.png");
            assertSame(shown, shadowOf(v).getLastLoadDataWithBaseURL());
        }
        // the web view asks on a background thread; the header changes on the main thread
        placeWeb.setScrollY(40);
        // The intercept runs on its own thread and is joined before the scroll is checked.
        Thread request = new Thread(() -> shadowOf(placeWeb).getWebViewClient().shouldInterceptRequest(placeWeb, DataSource.getBaseDomain()));
        request.start();
        request.join();
        // The scroll is still 40 until the main looper runs the posted change, which then resets
        // it to 0.
        assertEquals(40, placeWeb.getScrollY());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, placeWeb.getScrollY());
    }

    /** Timers with a task to run (a timer without one waits with no time-out). */
    static long timers() {
        // java.util.Timer names its thread "Timer-" followed by a number, and that thread is
        // TIMED_WAITING only while a task is scheduled.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && t.getState() == Thread.State.TIMED_WAITING).count();
    }

    @Test
    public void pageButtonsShowTheirItemsOnceAndEndTheirTimersWithTheirViews() throws Exception {
        AppHost.reload();
        // Counts are relative to this baseline, because timer threads from other tests may still
        // be alive in the same JVM.
        long before = timers();
        ActivityController<SingleActivity> c = Robolectric.buildActivity(SingleActivity.class,
                new Intent(AppHost.app(), SingleActivity.class).putExtra("page", 1002)).setup();
        ViewGroup news = (ViewGroup) button(c.get(), FragmentTicker.class, 0).findViewById(R.id.flipper);
        // After the restart the ticker still holds its two items, not a second copy of them.
        c.pause().stop().restart().start().resume(); // back from the list the ticker opens
        assertEquals(2, news.getChildCount());
        // Exactly two more timers than before, one for the weather and one for the offers.
        assertTrue(AppHost.runUntil(() -> timers() == before + 2, 5000)); // the weather's and the offers'

        // the weather's view is rebuilt, as on return from the back stack: its timer is replaced, not added
        FragmentManager fm = c.get().getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager();
        Fragment weather = fm.findFragmentByTag("Weather:1002");
        fm.beginTransaction().detach(weather).commit();
        // Each transaction is executed at once, so the detach really destroys the view before the
        // attach rebuilds it.
        fm.executePendingTransactions();
        fm.beginTransaction().attach(weather).commit();
        fm.executePendingTransactions();
        assertTrue(AppHost.runUntil(() -> timers() == before + 2, 5000));

        c.pause().stop().destroy(); // as on rotation
        // Destroying the screen ends both timers, returning the count to the baseline.
        assertTrue(AppHost.runUntil(() -> timers() == before, 5000));
    }

    @Test
    public void weatherDaysWithoutAForecastShowTheUnknownIcon() throws Exception {
        AppHost.reload();
        // yesterday's forecast, shown until the server's answer comes
        DatabaseManager.getHelper().getWritableDatabase().execSQL("UPDATE ExtraData SET weather_date = date(weather_date, '-1 day')");
        SingleActivity a = Robolectric.buildActivity(SingleActivity.class,
                new Intent(AppHost.app(), SingleActivity.class).putExtra("page", 1002)).create().start().resume().get();
        GridView days = (GridView) button(a, FragmentWeather.class, 0);
        // The adapter's third day, index 2, has no forecast and falls back to the weather_unknown
        // icon.
        ImageView icon = (ImageView) days.getAdapter().getView(2, null, days).findViewById(R.id.iconDay);
        assertTrue(((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(a.getResources(), R.drawable.weather_unknown)));
    }

    @Test
    public void singlePageButtonOfAPlaceOpensThePlace() throws Exception {
        SingleActivity a = open(SingleActivity.class, null, 1002);
        // A single-page button for page 1312, with WebActivity passed as its screen class.
        Fragment shops = FragmentSinglePage.newInstance(DatabaseManager.getHelper().loadPageById(1312), FragmentSinglePage.class, WebActivity.class);
        FragmentManager fm = a.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager();
        // The new fragment goes into the same parent container as the weather button, found by
        // that parent's id.
        fm.beginTransaction().add(((View) button(a, FragmentWeather.class, 0).getParent()).getId(), shops).commit();
        fm.executePendingTransactions();
        shops.getView().findViewById(R.id.buttonFrame).performClick();
        // Although WebActivity was passed, the button of this place opens DetailHtmlActivity.
        assertEquals("DetailHtmlActivity", opened(a));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backgroundFadesToTheNextPictureOnceWhenStartedTwice() throws Exception {
        // Built directly with an empty attribute set, outside any activity.
        BackgroundView bg = new BackgroundView(AppHost.app(), Robolectric.buildAttributeSet().build());
        Bitmap first = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), second = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        first.eraseColor(Color.RED);
        second.eraseColor(Color.BLUE);
        bg.setBitmaps(Arrays.asList(null, first, second), false); // the first picture did not load
        // A 2x4 layout makes pixel (1, 2) fall inside the view.
        bg.layout(0, 0, 2, 4);
        bg.startAnimation();
        bg.startAnimation(); // the screen resumed twice within its 700 ms start delay
        // Advances the main looper's clock by 11,100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000 + 1000 + 100));
        // The null first entry is skipped, so the fade ends on the red bitmap.
        assertSame(first, bg.getCurrentBitmap());
        Bitmap drawn = Bitmap.createBitmap(2, 4, Bitmap.Config.ARGB_8888);
        bg.draw(new Canvas(drawn));
        // A non-zero pixel shows the view really drew a picture and not an empty transparent area.
        assertNotEquals(0, drawn.getPixel(1, 2));
    }

    @Test
    public void helpShowsSavedPicturesAtOnceAndOpensWithoutExtras() throws Exception {
        AppHost.reload();
        // the app started with the storage permission and a card: the pictures it loads are saved
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Initialises WebUtils after the permission and the storage state are set, so loaded
        // pictures are saved.
        WebUtils.init(AppHost.app());
        String pool = AppHost.server().apiRoot().replace("apistream/", "files/pool.jpg");
        // Waits until the pool picture has loaded.
        assertTrue(AppHost.runUntil(() -> WebUtils.getInstance().loadBitmap(pool) != null, 5000));
        HelpActivity help = AppHost.launch(HelpActivity.class, new Intent(AppHost.app(), HelpActivity.class).putExtra("page_content", "<img src=\"" + pool + "\">"));
        assertTrue(html((WebView) help.findViewById(R.id.web)).contains("<img src=\"file:///"));
        // Launched with no intent at all, the help screen stays open.
        assertFalse(AppHost.launch(HelpActivity.class, null).isFinishing());
    }

    @Test
    public void leafPageOpensOneItemAndListShowsAnUpdateOfAsManyItems() throws Exception {
        SingleActivity news = open(SingleActivity.class, null, 1082); // two news items
        assertNotNull(shadowOf(news).getNextStartedActivity());
        // Only one screen starts, although the page has two news items.
        assertNull(shadowOf(news).getNextStartedActivity());

        ListActivity welcome = open(ListActivity.class, "menu_page", 1001); // text, icon and background
        Content text = DatabaseManager.getHelper().loadContent(1101);
        text.title = "Welcome back";
        // Stores the changed title under page 1001; the broadcast below carries the action and
        // "updated" extra the list screen reacts to.
        DatabaseManager.getHelper().updateContent(text, 1001);
        AppHost.app().sendBroadcast(new Intent("cz.solvivel.mystay.service.receiver").putExtra("cz.solvivel.mystay.updated", true));
        shadowOf(Looper.getMainLooper()).idle();
        // After the main looper runs, row 1 of the list already shows the new title.
        assertEquals("Welcome back", ((Content) ((ListView) welcome.findViewById(R.id.list)).getAdapter().getItem(1)).title);
    }
}
