/*
 * Shows slideshow content items in a ViewPager with a circle indicator, arrow images and next,
 * done and close buttons. The slides are the content children of the page whose id is stored in
 * config under "slideshow_page". Each onResume reloads them, and an update broadcast reloads them
 * again when data changed. SSPageAdapter reads the shared mPages list, so the list is replaced
 * first and then notifyDataSetChanged is called. Closing writes SHOW_SLIDESHOW to config, as 1
 * from the close and done buttons and as 0 or 1 from OnSlideShowButtonClose.
 */
package cz.solvivel.mystay.ui.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.interfaces.OnSlideshowClose;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.fragments.SlideshowPageFragment;
import cz.solvivel.mystay.ui.view.FilterImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Slideshow
 */
public class SlideshowActivity extends MyStayFragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, OnSlideshowClose {

    /** The adapter. */
    private FragmentStatePagerAdapter adapter;

    /** The pager. */
    private ViewPager pager;
    /** The m pages. */
    private List<Content> mPages;

    /** The mp progress. */
    private RelativeLayout mProgress;

    /** The m btn next. */
    private ImageView mBtnPrev2, mBtnNext2;

    /** The db ctx. */
    private DatabaseHelper dbCtx;

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int layoutID = this.getTemplateLayoutId(this, "activity_slideshow", R.layout.activity_slideshow);
        setContentView(layoutID);

        mPages = new ArrayList<Content>();

        // The adapter reads mPages, which is still empty here, so the pager starts with no pages
        // until UpdateUI fills the list.
        adapter = new SSPageAdapter(getSupportFragmentManager());

        dbCtx = DatabaseManager.getHelper();

        pager = (ViewPager) findViewById(R.id.pager_ss);
        // Page change callbacks drive updateArrows through onPageScrolled.
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);

        CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        // The indicator is bound after the pager has its adapter, and it takes its dot count from
        // that adapter.
        mIndicator.setViewPager(pager);

        mIndicator.setRadius(8);
        mIndicator.setFillColor(getResources().getColor(R.color.slideshow_indicator_fill));
        mIndicator.setPageColor(getResources().getColor(R.color.slideshow_indicator_page));
        mIndicator.setStrokeColor(getResources().getColor(R.color.slideshow_indicator_stroke));
        mIndicator.setStrokeWidth(1);

        Button mBtnDone = (Button) findViewById(R.id.btn_done);
        Button mBtnNext = (Button) findViewById(R.id.btn_next);
        mBtnPrev2 = (ImageView) findViewById(R.id.btnPrev);
        mBtnNext2 = (ImageView) findViewById(R.id.btnNext);
        mProgress = (RelativeLayout) findViewById(R.id.progressContent);

        FilterImageView mFIM = (FilterImageView) findViewById(R.id.btnClose);

        if (mFIM != null) {
            mFIM.setOnClickListener(this);
        }

        if (mBtnDone != null) {
            mBtnDone.setOnClickListener(this);
        }

        if (mBtnNext != null) {
            mBtnNext.setOnClickListener(this);
        }

        if (mBtnPrev2 != null) {
            int color = getResources().getColor(R.color.slideshow_arrow);
            // Both arrows get the slideshow_arrow tint. Prev starts hidden because the pager opens
            // on the first slide.
            mBtnPrev2.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            mBtnPrev2.setVisibility(View.GONE);
            mBtnPrev2.setOnClickListener(this);
        }

        if (mBtnNext2 != null) {
            int color = getResources().getColor(R.color.slideshow_arrow);
            mBtnNext2.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            mBtnNext2.setOnClickListener(this);
        }

        styleFont();
    }

    /**
     * Update ui.
     */
    public void UpdateUI() {
        // Falls back to -1 when the config key is absent, and the content lookup then decides what
        // parent -1 returns.
        int slideId = dbCtx.getConfigValueI("slideshow_page", -1);
        List<Content> list = dbCtx.loadContentListByParent(slideId, true);
        // The list is copied into mPages only when slides exist; otherwise the screen closes,
        // because there is nothing to show.
        if (list != null && list.size() > 0) {
            mPages.clear();
            for (Content cont : list) {
                mPages.add(cont);
            }
            // Since getItemPosition returns POSITION_NONE, this rebuilds every page fragment from
            // the new list.
            adapter.notifyDataSetChanged();
            // The progress overlay is hidden only after slides are present.
            mProgress.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        mPages.clear();
        // Each resume reloads the slides from the database, so content changed while paused is
        // shown.
        UpdateUI();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();

        if (i == R.id.btnClose || i == R.id.btn_done) {
            // The close and done buttons always store SHOW_SLIDESHOW = 1. OnSlideShowButtonClose
            // stores 0 or 1 depending on showNext.
            dbCtx.setConfigValueI("SHOW_SLIDESHOW", 1);
            finish();
        } else if (i == R.id.btnNext || i == R.id.btn_next) {
            // Forward is bounded by the list size: with 5 slides on index 4, nextItem is 5, which
            // is not below 5, so the pager stays put.
            int nextItem = pager.getCurrentItem() + 1;
            if (nextItem < mPages.size()) {
                pager.setCurrentItem(nextItem);
            }
            updateArrows();
        } else if (i == R.id.btnPrev) {
            // Back moves only from index 1 or higher; from index 3 of 5 it goes to (3 - 1) % 5 =
            // 2.
            if (pager.getCurrentItem() - 1 >= 0) {
                pager.setCurrentItem((pager.getCurrentItem() - 1) % mPages.size());
            }
            updateArrows();
        }
    }

    /**
     * Update arrows ui
     */
    private void updateArrows() {
        // update šipek
        if (pager.getCurrentItem() == mPages.size() - 1) {
            // Last slide shows only prev, first slide shows only next, and any middle slide shows
            // both. With one slide, index 0 equals size - 1, so the first branch wins and only
            // prev shows.
            mBtnPrev2.setVisibility(View.VISIBLE);
            mBtnNext2.setVisibility(View.GONE);
        } else if (pager.getCurrentItem() == 0) {
            mBtnPrev2.setVisibility(View.GONE);
            mBtnNext2.setVisibility(View.VISIBLE);
        } else {
            mBtnPrev2.setVisibility(View.VISIBLE);
            mBtnNext2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReceiveBroadcast(Intent bundle) {
        // Any broadcast hides the progress overlay. Slides reload only when the updated extra is
        // true, and the toast is shown only for UPDATE_CURRENT_LANG.
        Log.d("SlideshowActivity", "onReceiveBroadcast(): " + bundle.getAction());
        boolean updated = bundle.getBooleanExtra("cz.solvivel.mystay.updated", false);
        mProgress.setVisibility(View.GONE);
        if (updated) {
            UpdateUI();
        }
        UpdateService2.RequestType requestType = (UpdateService2.RequestType) bundle.getSerializableExtra("cz.solvivel.mystay.request_type");
        if (requestType == UpdateService2.RequestType.UPDATE_CURRENT_LANG) {
            Toast.makeText(this, R.string.update_finished, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * PageFragmentAdapter
     */
    class SSPageAdapter extends FragmentStatePagerAdapter {

        /**
         * Instantiates a new page fragment adapter.
         * 
         * @param fm
         *            the fm
         */
        public SSPageAdapter(FragmentManager fm) {
            super(fm);
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
         */
        @Override
        public Fragment getItem(int position) {
            // getItemPosition makes every change of the slides drop the held fragments, so getItem
            // builds them again from the new list. The last-slide flag is set when position ==
            // size - 1, for example position 4 of 5.
            Content cont = mPages.get(position);
            // The third argument marks the final slide so that page can show its closing controls.
            return SlideshowPageFragment.newInstance(cont, position, mPages.size() - 1 == position);
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.support.v4.view.PagerAdapter#getPageTitle(int)
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Content cont = mPages.get(position);
            // A null item in the list gives no title.
            return (cont != null) ? cont.title : null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.support.v4.view.PagerAdapter#getCount()
         */
        @Override
        public int getCount() {
            // The page count follows mPages exactly, so the indicator and the pager change
            // together after notifyDataSetChanged.
            return mPages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrollStateChanged(int)
     */
    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled(int, float, int)
     */
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        // Runs on every scroll callback, so swiping keeps the arrows in step and not only the
        // button clicks.
        updateArrows();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageSelected(int)
     */
    @Override
    public void onPageSelected(int arg0) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see cz.solvivel.mystay.interfaces.OnSlideshowClose#OnSlideShowButtonClose(java.lang.String, java.lang.String, java.lang.String, boolean, boolean)
     */
    @Override
    public void OnSlideShowButtonClose(String hotelName, String name, String email, boolean price, boolean showNext) {
        // showNext true stores 0 and false stores 1, then the slideshow closes; the other
        // arguments are not used here.
        dbCtx.setConfigValueI("SHOW_SLIDESHOW", (showNext) ? 0 : 1);
        finish();
    }

}
