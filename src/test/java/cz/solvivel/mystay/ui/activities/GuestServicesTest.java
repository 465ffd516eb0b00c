/*
 * Tests of the currency converter, the request form, the guest book and the user card, run against
 * pages fetched by a full reload from the stub server. The helpers are used in order: sync fills
 * the database, open then reads a page from it and launches the screen with it, and sent reads
 * back what the screens posted to the server's outbox. Screens that start another screen for a
 * result are driven by hand: the test fills the opened screen, clicks OK and hands its result back
 * with AppHost.returnResult. Dialogs are answered through the latest shown dialog, with the main
 * looper idled afterwards.
 */
package cz.solvivel.mystay.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cz.solvivel.mystay.AppHost;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.ExtraDataGuestBook;
import cz.solvivel.mystay.models.User;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.update.UpdateThread;

/** The currency converter, the request form, the guest book and the user card, on the synced pages of "Guest services". */
@RunWith(RobolectricTestRunner.class)
public class GuestServicesTest {

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    /** The app's own full reload from the stub server; with a user card when name is given. */
    public static void sync(String name) throws Exception {
        // Blocks until the update service broadcasts its result, or throws after 30 seconds.
        AppHost.reload();
        // The card is saved after the reload, and only when a name is given; with null this helper
        // stores no user.
        if (name != null) {
            User card = new User();
            card.name = name;
            DatabaseManager.getHelper().saveUser(card);
        }
    }

    /** Opens a page's screen with the intent its page button (MyStayFragment) sends. */
    public static <T extends Activity> T open(Class<T> cls, int page) {
        // The page object is loaded from the database, so sync must run first or the extra may
        // hold no page.
        return AppHost.launch(cls, new Intent(AppHost.app(), cls).putExtra("menu_page", DatabaseManager.getHelper().loadPageById(page)));
    }

    public static String sent(String fn) {
        // Keeps the last matching line, or "" when there is none. The trailing space makes fn
        // "mailTo" match "mailTo {...}" but not a longer function name.
        String last = "";
        for (String line : AppHost.server().outbox()) if (line.startsWith(fn + " ")) last = line;
        return last;
    }

    static String text(Object in, int id) {
        return tv(in, id).getText().toString();
    }

    public static TextView tv(Object in, int id) {
        // Works on an activity or on any view, such as a row; an id that is missing or not a
        // TextView fails here with an exception.
        return (TextView) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id));
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the callbacks posted by the button click run before the test reads the form.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void converterListsRatesAndConverts() throws Exception {
        sync(null);
        ExchangeActivity ex = open(ExchangeActivity.class, 1047);
        LinearLayout rows = (LinearLayout) ex.findViewById(R.id.currencyListContent);
        assertEquals(4, rows.getChildCount());
        int preferred = ex.getResources().getColor(R.color.currency_preferred_text);
        // The first row holds something other than a rate line, so the rates start at the second
        // row.
        assertEquals("1 USD", text(rows.getChildAt(1), R.id.exchange_item_title));
        assertEquals(preferred, tv(rows.getChildAt(1), R.id.exchange_item_title).getCurrentTextColor());
        // Only the preferred currency's title takes the preferred colour.
        assertTrue(preferred != tv(rows.getChildAt(2), R.id.exchange_item_title).getCurrentTextColor());

        // Clicking a rate row makes its currency the target of the conversion.
        rows.getChildAt(2).performClick();
        TextView from = tv(ex, R.id.currencyValueFrom), to = tv(ex, R.id.currencyValueTo);
        assertEquals("GBP", text(ex, R.id.currencyLabelTo));
        assertEquals("29.30", from.getText().toString());
        from.requestFocus();
        from.setText("58.60");
        // The focused field is the one converted from: 58.60 at the initial 29.30 per GBP gives
        // 2.00.
        assertEquals("2.00", to.getText().toString());
        to.requestFocus();
        to.setText("3");
        // With the other field focused the conversion runs the other way: 3 × 29.30 = 87.90.
        assertEquals("87.90", from.getText().toString());
    }

    @Test
    public void converterClearsResultOfUnreadableAmount() throws Exception {
        sync(null);
        ExchangeActivity ex = open(ExchangeActivity.class, 1047);
        ((LinearLayout) ex.findViewById(R.id.currencyListContent)).getChildAt(0).performClick();
        tv(ex, R.id.currencyValueFrom).requestFocus();
        tv(ex, R.id.currencyValueFrom).setText(".");
        // An amount that cannot be read as a number empties the result instead of showing a stale
        // value.
        assertEquals("", text(ex, R.id.currencyValueTo));
    }

    @Test
    public void converterPutsListedRatesFirstAndOpensWithoutAPage() throws Exception {
        sync(null);
        Content rates = DatabaseManager.getHelper().loadContentListByParent(1047).get(0);
        // A JSON list of currency codes that the screen uses for its order.
        rates.annotation_text = "[\"CHF\",\"PLN\",\"HUF\",\"NOK\",\"GBP\",\"USD\"]";
        DatabaseManager.getHelper().updateContent(rates, 1047);
        LinearLayout rows = (LinearLayout) open(ExchangeActivity.class, 1047).findViewById(R.id.currencyListContent);
        // Of the listed codes, only GBP and USD show up, first and in the list's order, followed
        // by EUR, which is not listed.
        assertEquals("1 GBP,1 USD,1 EUR,", text(rows.getChildAt(0), R.id.exchange_item_title) + ","
                + text(rows.getChildAt(1), R.id.exchange_item_title) + "," + text(rows.getChildAt(2), R.id.exchange_item_title) + ",");

        // A null intent gives a screen with no page at all.
        ExchangeActivity none = AppHost.launch(ExchangeActivity.class, null);
        AppHost.app().sendBroadcast(new Intent("cz.solvivel.mystay.service.receiver").putExtra("cz.solvivel.mystay.updated", true));
        shadowOf(Looper.getMainLooper()).idle();
        // An update broadcast does not fill a screen that has no page to load.
        assertEquals(0, ((LinearLayout) none.findViewById(R.id.currencyListContent)).getChildCount());
    }

    @Test
    public void formAsksForUserCardThenSendsRequestWithMailTo() throws Exception {
        sync(null);
        FormActivity form = open(FormActivity.class, 1043);
        LinearLayout rows = (LinearLayout) form.findViewById(R.id.formContainer);
        assertEquals(9, rows.getChildCount());
        assertEquals("Table booking", text(rows.getChildAt(0), R.id.info));
        View submit = rows.getChildAt(8).findViewById(R.id.submit);
        // With no user card stored, submitting opens the user card screen instead of sending.
        submit.performClick();

        UserActivity user = (UserActivity) AppHost.nextActivity(5000);
        // The form passes the fields it needs, here including the phone.
        assertTrue(user.getIntent().getStringExtra("required_fields").contains("phone"));
        tv(user, R.id.userName).setText("Jan Novak");
        tv(user, R.id.userPhone).setText("+420-123456");
        user.findViewById(R.id.btnOK).performClick();
        // Robolectric does not deliver the result by itself, so the form only shows the name after
        // this hand-over.
        AppHost.returnResult(form, user);
        assertEquals("Jan Novak", text(form, R.id.user_name));

        tv(rows.getChildAt(4), R.id.edit).setText("4");
        rows.getChildAt(5).findViewById(R.id.btnDatePicker).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2030, 4, 17);
        ok();
        rows.getChildAt(6).findViewById(R.id.btnTimePicker).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(19, 30);
        ok();
        ((Spinner) rows.getChildAt(7).findViewById(R.id.spinner)).setSelection(2);
        submit.performClick();

        // Sending happens off the main thread, and the form finishes only once it is done.
        assertTrue(AppHost.runUntil(form::isFinishing, 10000));
        for (String part : new String[] { "\"mailTo\":\"restaurant@thermal.example\"", "\"phone\":\"+420-123456\"",
                "guests: 4", "date: 17.5 2030", "time: 19:30", "place: terrace" }) {
            assertTrue(part, sent("mailTo").contains(part));
        }
    }

    @Test
    public void formOfflineSendsNothing() throws Exception {
        sync(null);
        FormActivity form = open(FormActivity.class, 1043);
        // No active network makes the form report offline before any request is made.
        shadowOf((ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((LinearLayout) form.findViewById(R.id.formContainer)).getChildAt(8).findViewById(R.id.submit).performClick();
        assertEquals(form.getString(R.string.network_offline), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void guestBookPostGoesToServerAndShowsAfterRefresh() throws Exception {
        sync("Eva");
        GuestBookActivity book = open(GuestBookActivity.class, 1042);
        ListView list = (ListView) book.findViewById(R.id.list);
        // Waits for the page's posts to arrive from the server.
        assertTrue(AppHost.runUntil(() -> list.getCount() >= 2, 10000));
        int before = list.getCount();

        tv(book, R.id.message).setText("Quiet rooms, thanks");
        book.findViewById(R.id.send_message).performClick();
        // The post is only checked as sent; the list is not updated until the screen asks for the
        // page again.
        assertTrue(AppHost.runUntil(() -> !sent("saveGuestbookPost").isEmpty(), 10000));
        // the screen asks for its page again when it comes back to the front
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(book);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(book);
        assertTrue(AppHost.runUntil(() -> list.getCount() == before + 1, 10000));
        assertTrue(sent("saveGuestbookPost").contains("\"name\":\"Eva\""));
        // The post carries the name from the stored card and the id of the page's content.
        assertTrue(sent("saveGuestbookPost").contains("\"id_content\":\"1126\""));
        String shown = "";
        for (int i = 0; i < list.getCount(); i++) shown += ((ExtraDataGuestBook) list.getItemAtPosition(i)).message;
        assertTrue(shown.contains("Quiet rooms, thanks"));
    }

    @Test
    public void userCardIsStoredAndReadBackByItsCaller() throws Exception {
        sync(null);
        GuestBookActivity book = open(GuestBookActivity.class, 1042);
        book.findViewById(R.id.user_button).performClick();
        UserActivity user = (UserActivity) AppHost.nextActivity(5000);
        tv(user, R.id.userName).setText("Eva Dvorak");
        tv(user, R.id.userRoom).setText("12A");
        user.findViewById(R.id.btnOK).performClick();
        AppHost.returnResult(book, user);
        assertEquals("Eva Dvorak", text(book, R.id.user_name));
        // The room label has text before the room number, hence endsWith.
        assertTrue(text(book, R.id.user_room).endsWith("12A"));
    }

    @Test
    public void userCardKeepsAMalformedRequiredField() throws Exception {
        AppHost.server();
        UserActivity user = AppHost.launch(UserActivity.class, new Intent(AppHost.app(), UserActivity.class).putExtra("required_fields", "email"));
        tv(user, R.id.userEmail).setText("eva@");
        // The field's error appears asynchronously, so the test runs the host until it is set.
        assertTrue(AppHost.runUntil(() -> tv(user, R.id.userEmail).getError() != null, 3000));
        user.findViewById(R.id.btnOK).performClick();
        assertEquals(user.getString(R.string.form_error), ShadowToast.getTextOfLatestToast());
        assertFalse(user.isFinishing());
        // A refused card is not stored at all.
        assertNull(DatabaseManager.getHelper().loadFirstUser());
    }

    @Test
    public void formGivenItsContentBuildsItsRowsAndTakesAnUpdate() throws Exception {
        sync(null);
        // Given its content directly instead of a menu page, the form builds its rows at once.
        FormActivity form = AppHost.launch(FormActivity.class, new Intent(AppHost.app(), FormActivity.class)
                .putExtra("content", DatabaseManager.getHelper().loadContentListByParent(1043).get(0)));
        LinearLayout rows = (LinearLayout) form.findViewById(R.id.formContainer);
        assertEquals(9, rows.getChildCount());
        // The progress view is hidden because nothing has to be loaded.
        assertEquals(View.GONE, form.findViewById(R.id.progressContent).getVisibility());
        form.sendBroadcast(new Intent("cz.solvivel.mystay.service.receiver").putExtra("cz.solvivel.mystay.updated", true));
        shadowOf(Looper.getMainLooper()).idle();
        // An update broadcast rebuilds the rows without adding to them.
        assertEquals(9, rows.getChildCount());
    }

    @Test
    public void guestBookPostTheServerRefusesStaysInTheFieldWithAnError() throws Exception {
        sync(null);
        User card = new User();
        // The card holds a room but no name.
        card.room = "12A";
        DatabaseManager.getHelper().saveUser(card);
        GuestBookActivity book = open(GuestBookActivity.class, 1042);
        tv(book, R.id.message).setText("Quiet rooms, thanks");
        book.findViewById(R.id.send_message).performClick();
        assertTrue(AppHost.runUntil(() -> ShadowToast.shownToastCount() > 0, 10000));
        // The server's refusal shows a communication error, and the typed message is kept for a
        // retry.
        assertEquals(book.getString(R.string.comm_error), ShadowToast.getTextOfLatestToast());
        assertEquals("Quiet rooms, thanks", text(book, R.id.message));
    }

    @Test
    public void userCardKeepsTheEditsOfAPausedScreen() throws Exception {
        sync("Eva");
        UserActivity user = AppHost.launch(UserActivity.class, null);
        // Without an intent, the screen fills its fields from the stored card.
        assertEquals("Eva", text(user, R.id.userName));
        tv(user, R.id.userName).setText("Eva Dvorak");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(user);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(user);
        // Pausing and resuming must not reload the stored name over the unsaved edit.
        assertEquals("Eva Dvorak", text(user, R.id.userName));
    }
}
