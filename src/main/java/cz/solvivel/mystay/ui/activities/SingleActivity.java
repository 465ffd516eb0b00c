/*
 * Shows one menu page, chosen by the "page" extra, or forwards straight to another screen when
 * that page has little of its own to show. onCreate inflates the template layout, wires the back
 * and home clicks and reads the page id. The first onResume loads the page from the database and
 * either routes onward through WebViewOpener or fills the container with a FragmentPage, then sets
 * up the animated background from a bitmap cache that all instances share. On each resume the
 * background animation starts after 700 ms, and onPause stops it.
 */
package cz.solvivel.mystay.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.WebViewOpener;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.tracker.MyStayTracker;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.background.BackgroundBitmaps;
import cz.solvivel.mystay.ui.background.BackgroundView;
import cz.solvivel.mystay.ui.fragments.base.FragmentPage;

import java.util.List;

/**
 * Single Activity
 */
public class SingleActivity extends MyStayFragmentActivity {

    /** The m page. */
    private int pageId;

    /** The inicializovano. */
    private boolean mInitialized;

    /**
     * Null when the inflated template has no bg_view, so every use checks it first.
     */
    private BackgroundView backgroundView;

    /**
     * Read from DataSource in each onCreate; it gates setting bitmaps, the tint, and starting and
     * stopping the animation.
     */
    private boolean mUseAnimation;

    /**
     * Static, so every SingleActivity instance uses one bitmap cache that survives recreation; its
     * size is a percentage taken from DataSource when the class loads.
     */
    private static BackgroundBitmaps bgBitmaps = new BackgroundBitmaps(DataSource.getBackgroundBitmapCacheSizePercent());

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is looked up by the template name "activity_single", with
        // R.layout.activity_single passed as the default id.
        int layoutID = this.getTemplateLayoutId(this, "activity_single", R.layout.activity_single);
        setContentView(layoutID);

        mUseAnimation = DataSource.isUseAnimation();
        backgroundView = (BackgroundView) findViewById(R.id.bg_view);
        if (backgroundView != null) {
            backgroundView.clearAnimation();
        }

        // Reset on each create so that the next onResume does the one-time page load, and later
        // resumes of the same instance skip it.
        mInitialized = false;

        setOnClick(R.id.iconLeft, this);
        setOnClick(R.id.backButton, this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // With no extras pageId stays 0, and the lookup in onResume decides what page 0 means.
            pageId = bundle.getInt("page");
        }
        styleFont();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // inicializace
        if (!mInitialized) {
            // Set before the load, so the load is not attempted again on later resumes, even when
            // this pass ends in finish().
            mInitialized = true;
            // Stays 0 when the page is missing, and that 0 is then passed to the background
            // lookup.
            int bgId = 0;
            DatabaseHelper dbCtx = DatabaseManager.getHelper();
            MenuPage mMp = dbCtx.loadPageById(pageId);
            if (mMp != null) {
                MyStayTracker.trackScreen(this, "Main menu - " + mMp.getTitle());
                bgId = mMp.getLinkId();
                // obsah stránky
                mMp.loadContentFromDb(dbCtx);
                // pokud jen jedno tlačítko (tedy menu nic nenabízí)
                // (kromě iconky, nebo mám nastavenou url)
                if (mMp.getChildCount() == 1 && mMp.getChildren().get(0).getPageType() != MenuPage.PageType.MiniButtons) {
                    MenuPage child = mMp.getChildren().get(0);
                    WebViewOpener wvo = new WebViewOpener(this);
                    String link = "mystay://module/" + child.getPageType().getValue() + "/" + String.valueOf(child.getLinkId());
                    wvo.shouldOverrideUrlLoading(null, link, null);
                    finish();
                } else if (mMp.getUrl() != null) {
                    // A page with its own URL hands that URL to WebViewOpener unchanged and
                    // closes.
                    WebViewOpener wvo = new WebViewOpener(this);
                    wvo.shouldOverrideUrlLoading(null, mMp.getUrl(), null);
                    finish();
                } else if (mMp.getChildCount() == 0 && mMp.hasContent()) {
                    for (Content content : mMp.getContent()) {
                        if (!"icon".equalsIgnoreCase(content.getTitle()) && !"background".equalsIgnoreCase(content.getTitle())) {
                            WebViewOpener wvo = new WebViewOpener(this);
                            String link = "mystay://content/" + content.getContentType().getValue() + "/" + String.valueOf(content.getContentId());
                            wvo.shouldOverrideUrlLoading(null, link, null);
                            finish();
                            // only the first content item is opened
                            break;
                        }
                    }
                }

                // nastavení titulku
                setVisibility(R.id.textTitle, true);
                // Uses the page's title field directly, not getTitle().
                setTextView(R.id.textTitle, mMp.title);

                // uděláme view obsahu
                Fragment fp = FragmentPage.newInstance(pageId, mMp);
                try {
                    // A commit after the activity state has been saved throws
                    // IllegalStateException; it is logged, sent to Crashlytics with the page title
                    // and the screen closes.
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, fp).commit();
                    styleFont();
                } catch (IllegalStateException e) {
                    Log.e("SingleActivity", "fragment replace", e);
                    Crashlytics.log("SingleActivity title: " + mMp.getTitle());
                    Crashlytics.logException(e);
                    finish();
                }
            } else {
                Log.i("SingleActivity", "Page not available");
                // The page id no longer exists in the database, so the user is told and the screen
                // closes.
                Toast.makeText(this, R.string.page_no_longer_available, Toast.LENGTH_SHORT).show();
                finish();
            }

            // Runs whether or not the page was found; bgId is the page's link id or 0.
            List<Bitmap> bitmaps = bgBitmaps.getBgBitmaps(this, dbCtx, bgId);
            if (backgroundView != null && bitmaps != null && bitmaps.size() > 0 && mUseAnimation) {
                // Bitmaps are only set when animation is on and at least one bitmap came back.
                backgroundView.setBitmaps(bitmaps, true);
                int color = getResources().getColor(R.color.mystay_bg_filter);
                Drawable drawable = backgroundView.getBackground();
                if (drawable != null) {
                    // The background drawable is tinted with mystay_bg_filter drawn over its
                    // pixels (SRC_ATOP).
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

                }
            }

        }

        // Posted on every resume, not only the first; the runnable reads the fields when it runs,
        // 700 ms later.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (backgroundView != null && mUseAnimation) {
                    backgroundView.startAnimation();
                }
            }
        }, 700);

    }

    /**
     * Broadcasts need no handling on this screen.
     */
    @Override
    public void onReceiveBroadcast(Intent bundle) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // The base handler runs first, then this screen's own ids.
        super.onClick(v);
        switch (v.getId()) {
        case R.id.backButton:
            finish();
            break;
        case R.id.iconLeft:
        case R.id.znak_client:
        case R.id.znak:
            // The home icons return RESULT_OK with FINISH=true, so a caller that checks that extra
            // can close as well and the stack unwinds to the start.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("FINISH", true);
            setResult(RESULT_OK, returnIntent);
            finish();
            break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content. Intent)
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // finish aktivity
            boolean fin = data.getBooleanExtra("FINISH", false);
            if (fin) {
                finish();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the delayed start in onResume so the animation does not run while paused.
        if (backgroundView != null && mUseAnimation) {
            backgroundView.stopAnimation();
        }
    }

}
