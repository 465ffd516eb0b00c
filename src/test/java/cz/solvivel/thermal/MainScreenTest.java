/*
 * Exercises the main screen after a full app start: the six front buttons and the header buttons,
 * the offer template that cross-fades offer fragments and opens an overlay menu, the first-run
 * slideshow with its don't-show-again choice, the pressed tint of FilterImageView, and the rules
 * that pick main pages and layouts. Started activities are read from Robolectric's queue of
 * started intents, and every read takes one intent off that queue. AppHost.setMetaData picks the
 * template and is called before the app starts.
 */
package cz.solvivel.thermal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import cz.solvivel.mystay.AppHost;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.ui.activities.ListActivity;
import cz.solvivel.mystay.ui.activities.SettingsActivity;
import cz.solvivel.mystay.ui.activities.SingleActivity;
import cz.solvivel.mystay.ui.activities.SlideshowActivity;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.activities.map.MapDetailActivityEx;
import cz.solvivel.mystay.ui.view.FilterImageView;

/** The main screen in its two templates, and the first-run slideshow. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    /**
     * Takes the next started intent off the activity's queue and gives its class name, or null
     * when the queue is empty.
     */
    private static String startedClass(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void frontButtonsAreTitledFromMainPagesAndOpenTheirScreens() throws Exception {
        Activity main = AppHost.startApp();
        // Drops the intents started during app start, so the next intent read belongs to a click.
        shadowOf(AppHost.app()).clearNextStartedActivities();
        int[] buttons = {R.id.include_btn1, R.id.include_btn2, R.id.include_btn3, R.id.include_btn4, R.id.include_btn5, R.id.include_btn6};
        // The six main pages fill the buttons in this order.
        String[] titles = {"Welcome", "Information", "Surroundings", "Guest services", "Memories", "Rooms"};
        for (int i = 0; i < buttons.length; i++) {
            View button = main.findViewById(buttons[i]);
            assertEquals(titles[i], ((TextView) button.findViewById(R.id.textView)).getText().toString());
            button.performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            // Every front button opens its page in SingleActivity.
            assertEquals(SingleActivity.class.getName(), intent.getComponent().getClassName());
        }
        main.findViewById(R.id.btn_setup).performClick();
        assertEquals(SettingsActivity.class.getName(), startedClass(main));
        main.findViewById(R.id.btn_hotel).performClick();
        assertEquals(MapDetailActivityEx.class.getName(), startedClass(main));
        main.findViewById(R.id.btn_info).performClick();
        // The info and book-now buttons are only checked to start some activity; their targets are
        // not pinned down.
        assertNotNull(startedClass(main));
        main.findViewById(R.id.btn_book_now).performClick();
        assertNotNull(startedClass(main));
        ((ViewGroup) main.findViewById(R.id.flipper)).getChildAt(0).performClick();
        assertEquals(ListActivity.class.getName(), startedClass(main));
    }

    @Test
    public void offerTemplateCrossFadesOffersAndOpensOverlayMenus() throws Exception {
        // Set before startApp so the main screen inflates the offer template.
        AppHost.setMetaData("template", "offer");
        FragmentActivity main = (FragmentActivity) AppHost.startApp();
        View first = main.findViewById(R.id.offer1), second = main.findViewById(R.id.offer2);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.offer1);
        // the offers of the app's language, with their pictures
        assertEquals("Spa weekend", ((Content) shown.getArguments().getParcelable("fragment_type")).getTitle());
        ImageView picture = (ImageView) shown.getView().findViewById(R.id.imageView);
        // The picture loads asynchronously, so the test waits up to 10000 ms for a drawable.
        assertTrue(AppHost.runUntil(() -> picture.getDrawable() != null, 10000));
        assertEquals(1f, first.getAlpha(), 0.01f);

        // Moves the main looper 4600 ms forward; after that the second offer fragment must exist
        // and be opaque while the first is fully faded out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000 + 1500 + 100));
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.offer2));
        assertEquals(1f, second.getAlpha(), 0.01f);
        assertEquals(0f, first.getAlpha(), 0.01f);

        main.findViewById(R.id.btnLeftMenu).performClick();
        // Idling runs the queued main-thread work, so the overlay is attached before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup menuButtons = (ViewGroup) main.findViewById(R.id.button_container);
        assertNotNull(menuButtons);
        main.findViewById(R.id.btnClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once closed, the overlay and its button container are gone from the view tree.
        assertNull(main.findViewById(R.id.button_container));
    }

    @Test
    public void slideshowOpensOnceAfterFirstSyncAndRemembersDontShowAgain() throws Exception {
        AppHost.startApp();
        // The slideshow is the next activity after the first sync.
        Activity slideshow = AppHost.nextActivity(1000);
        assertTrue(slideshow instanceof SlideshowActivity);
        ((CheckBox) slideshow.findViewById(R.id.checkNext)).setChecked(true);
        slideshow.findViewById(R.id.btnClose).performClick();
        assertTrue(slideshow.isFinishing());
        // Ticked and closed, the slideshow stores SHOW_SLIDESHOW as 0; 1, the default given here,
        // means show it.
        assertEquals(0, DatabaseManager.getHelper().getConfigValueI("SHOW_SLIDESHOW", 1));

        AppHost.startApp();
        Intent started;
        // Every intent started by the second start is drained, and none may be aimed at the
        // slideshow.
        while ((started = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
            assertFalse(started.getComponent() != null && started.getComponent().getClassName().equals(SlideshowActivity.class.getName()));
        }
    }

    @Test
    public void filterImageMadeInCodeIsTintedWhilePressedInsideIt() throws Exception {
        FrameLayout parent = new FrameLayout(AppHost.app());
        FilterImageView image = new FilterImageView(AppHost.app());
        image.setImageResource(R.drawable.ic_close);
        // The image is 40 by 40 and placed at the right edge of a 200 by 200 parent.
        parent.addView(image, new FrameLayout.LayoutParams(40, 40, Gravity.RIGHT));
        parent.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 200, 200);
        // Events dispatched straight to the view use its own coordinates, so (10,10) and (12,12)
        // fall inside its 40 by 40 bounds.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 12, 12, 0));
        // A press followed by a move that stays inside keeps the tint on.
        assertNotNull(image.getDrawable().getColorFilter());
        // a scrolling parent takes the gesture over
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 12, 12, 0));
        // ACTION_CANCEL takes the tint off.
        assertNull(image.getDrawable().getColorFilter());
    }

    @Test
    public void mainPagesLeaveOutHelperAndHiddenPagesAndLayoutsFallBackToDefault() throws Exception {
        AppHost.startApp();
        DatabaseHelper db = DatabaseManager.getHelper();
        // The main pages, leaving out the ignored ones; six is what the stub server's data gives.
        List<MenuPage> pages = db.loadMainPages(false, db.loadIgnoredPages());
        assertEquals(6, pages.size());
        for (MenuPage page : pages) {
            assertFalse(page.isHelper() || page.isHidden());
        }
        // With no template set, the lookup returns activity_main_old, not the activity_main_offer
        // passed in.
        assertEquals(R.layout.activity_main_old, MyStayFragmentActivity.getTemplateLayoutId(AppHost.app(), "activity_main", R.layout.activity_main_offer));
    }
}
