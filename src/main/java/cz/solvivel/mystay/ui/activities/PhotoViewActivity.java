/*
 * Pages through the gallery images of a Content item passed as the "content" extra, one
 * FragmentImage per entry, with a circle indicator bound to the pager. onCreate reads the optional
 * start page ("current_pos", default 0) and hands the content's extra data list to ImageAdapter.
 * onResume fills the adapter again only when it still holds no list. Both methods use mExtraData
 * and mCurrentPosition to position the pager.
 */
package cz.solvivel.mystay.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.viewpagerindicator.CirclePageIndicator;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.ExtraDataGallery;
import cz.solvivel.mystay.ui.HackyViewPager;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.fragments.FragmentImage;

import java.util.List;

public class PhotoViewActivity extends MyStayFragmentActivity {

    private ViewPager mViewPager;
    private Content mContent;
    private ImageAdapter mAdapter;
    private List<ExtraData> mExtraData;

    private int mCurrentPosition;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mViewPager = new HackyViewPager(this);
		int layoutID = getTemplateLayoutId(this, "activity_photo_view", R.layout.activity_photo_view);
        setContentView(layoutID);

        setOnClick(R.id.iconLeft, this);

        // The pager from the layout replaces the instance made above; when the layout has no
        // R.id.pager, the adapter and indicator setup is skipped entirely.
        mViewPager = (ViewPager)findViewById(R.id.pager);
        Intent intent = getIntent();
        mContent = intent.getExtras().getParcelable("content");
        if (intent.getExtras().containsKey("current_pos")) {
            mCurrentPosition = intent.getExtras().getInt("current_pos");
        } else {
            mCurrentPosition = 0;
        }

        if (mViewPager != null) {
            mAdapter = new ImageAdapter(getSupportFragmentManager());
            if (mContent != null) {
                mExtraData = mContent.getExtraData();
                mAdapter.setExtraData(mExtraData);
            }
            mViewPager.setAdapter(mAdapter);

            // The start page is applied only when it lies inside the list; for example,
            // current_pos 5 with 3 images leaves the pager on page 0.
            if (mCurrentPosition > -1 && mExtraData.size() > mCurrentPosition) {
                mViewPager.setCurrentItem(mCurrentPosition);
            }

            CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
            // The indicator is bound after the adapter is set, so it can read the page count.
            mIndicator.setViewPager(mViewPager);
        }
		styleFont();
	}


	@Override
    protected void onResume() {
        super.onResume();

        if (mContent != null) {
            // Only need to load when the adapter is not initialized
            if (mAdapter.hasData() == false) {
                mExtraData = mContent.getExtraData();
                mAdapter.clearData();
                mAdapter.setExtraData(mExtraData);
                mAdapter.notifyDataSetChanged();

                if (mCurrentPosition > -1 && mExtraData.size() > mCurrentPosition) {
                    mViewPager.setCurrentItem(mCurrentPosition);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

        int i = v.getId();
        // FINISH=true asks the caller to close as well once this screen ends.
        if (i == R.id.iconLeft) {
            Intent resultData = new Intent();
            resultData.putExtra("FINISH", true);
            setResult(RESULT_OK, resultData);
            finish();
        }
    }

	@Override
    public void onReceiveBroadcast(Intent intent) {
    }

    /**
     * Serves pages from a list of ExtraData; every entry requested is cast to ExtraDataGallery, so
     * the list must hold only that type.
     */
    class ImageAdapter extends FragmentPagerAdapter {

        private List<ExtraData> mExtraData;

        public void setExtraData(List<ExtraData> extraData){
            mExtraData = extraData;
        }

        public void clearData(){
            if (mExtraData != null){
                // Empties the list object itself, which is the one obtained from the Content item,
                // not a copy made here.
                mExtraData.clear();
            }
        }

        public boolean hasData(){
            // Reports only whether a list was set; an empty list still counts as data.
            return mExtraData != null;
        }

        public ImageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (mExtraData != null) {
                ExtraDataGallery ed = (ExtraDataGallery)mExtraData.get(position);
                if (ed != null) {
                    return FragmentImage.newInstance(ed.image);
                }
            }
            // A null entry or a missing list yields no fragment for that position.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are just the index; for example, position 2 gives "TAB 2".
            return "TAB " + position;
        }

        @Override
        public int getCount() {
            return mExtraData==null?0:mExtraData.size();
        }
    }
}
