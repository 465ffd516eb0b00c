/*
 * Rotates advertisement thumbnails for one MenuPage and opens that page's list screen on tap.
 * onCreateView reads the MenuPage from the arguments and resets the rotation state. onResume loads
 * the page's content, shows the first image at once and starts a Timer that fires every 20
 * seconds. Each tick hops from the Timer thread to the main thread through mHandler, and it
 * advances only while mRunTimer is true, which onPause clears. Tapping the frame opens
 * ListActivity and posts a BusEvent.
 */
package cz.solvivel.mystay.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;

import cz.solvivel.mystay.BusProvider;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.events.BusEvent;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.tracker.MyStayTracker;
import cz.solvivel.mystay.ui.activities.ListActivity;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.fragments.base.MyStayFragment;
import cz.solvivel.mystay.ui.view.VerticalTextView;
import cz.solvivel.mystay.utils.FontUtils;
import cz.solvivel.mystay.utils.OSUtils;
import cz.solvivel.mystay.utils.WebUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fragment displays advertisement content.
 * On tap starts ListActivity with corresponding 
 * MenuPage reference.
 * 
 */
public class FragmentAdvertisement extends MyStayFragment {

	/**
	 * Created in onCreateView on the main thread, so runnables posted to it run there and can
	 * touch views.
	 */
	private Handler mHandler;
	/**
	 * Runs on the Timer's background thread and only posts work to the main thread, where the
	 * online check and the image update happen; a tick is skipped while mHandler is null.
	 */
	private TimerTask updateAd = new TimerTask() {
		public void run() {
			if(mHandler != null){
				mHandler.post(new Runnable() {
				public void run() {
					// Checked when the posted runnable runs, not when the tick fired, so a tick
					// queued just before onPause does nothing.
					if(mRunTimer.get() && OSUtils.isOnline(getActivity())){
						updateAdvertisement();
					}
				}
			});
			}
			
		}
	};

	private AQuery mAq;
	private List<Content> mContentList;
	/**
	 * Grows by one per shown ad and is reduced modulo the list size on use, so the list may change
	 * length between calls.
	 */
	private int mCurrentPosition;

	private Timer mTimer;
	/**
	 * Gate for timer ticks, true from onResume until onPause; the Timer keeps firing while paused,
	 * but its ticks then do nothing.
	 */
	private AtomicBoolean mRunTimer;

	public static FragmentAdvertisement newInstance(MenuPage mp) {
		FragmentAdvertisement fragment = new FragmentAdvertisement();
		Bundle args = new Bundle();
		args.putParcelable("fragment_type", mp);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int layoutID = MyStayFragmentActivity.getTemplateLayoutId(getActivity(), "fragment_ad",
				R.layout.fragment_ad);
		View rootView = inflater.inflate(layoutID, container, false);

		mAq = new AQuery(rootView);
		// The MenuPage stored by newInstance becomes the tap frame's tag, so onClick can read it
		// back.
		mMenuPage = getArguments().getParcelable("fragment_type");

		LinearLayout ram = (LinearLayout) rootView.findViewById(R.id.buttonFrame);
		ram.setTag(mMenuPage);
		ram.setOnClickListener(this);

        // Reset for each new view, so rotation restarts at the first ad and setTimer creates a
        // fresh Timer.
        mCurrentPosition = 0;
        mTimer = null;
		mHandler = new Handler(); 
		mRunTimer = new AtomicBoolean(false);

		VerticalTextView nadpis = (VerticalTextView) rootView.findViewById(R.id.textView1);
		FontUtils.styleFont(nadpis,getActivity().getAssets());
		
		// The inflated root carries params generated by container, so container must be a non-null
		// LinearLayout for this cast; the ad then sits at its bottom.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)rootView.getLayoutParams();
		layoutParams.gravity = android.view.Gravity.BOTTOM;
		rootView.setLayoutParams(layoutParams);

		return rootView;
	}
	
    @Override
    public void onResume() {
        super.onResume();

		// Nothing loads or rotates while offline. Content attached to the MenuPage is used first,
		// and the database children of id_link are used only when it is null or empty.
		if(mMenuPage != null && OSUtils.isOnline(getActivity())){
			mContentList = mMenuPage.getContent();
			if(mContentList == null || mContentList.size() == 0)
				mContentList = dbHelper.loadContentListByParent(mMenuPage.id_link);

			if(mContentList != null && mContentList.size() > 0){
				mRunTimer.set(true);
				// Shows one ad immediately, because the timer's first tick comes a full period
				// later.
				updateAdvertisement();
				setTimer();
			}
		}
    }

	public void setTimer() {
		int perioda = 20000; // 20 sec
		// Period and initial delay are both 20000 ms; an existing Timer is kept, so repeated
		// onResume calls do not stack timers.
		if(mTimer == null){
			try {
				mTimer = new Timer();
				mRunTimer.set(true);
				// Wraps updateAd in a new TimerTask because a single TimerTask instance can be
				// scheduled only once.
				mTimer.schedule(new TimerTask() { public void run() { updateAd.run(); } }, perioda, perioda);
			} catch (Exception e) {
			}
		}
	}

	public void updateAdvertisement() {
		if(mContentList != null && mContentList.size() > 0){
			int sz = mContentList.size();
			// Example: with three ads and mCurrentPosition 4, pos is 1; after the call
			// mCurrentPosition is 5, so the next tick shows index 2.
			int pos = mCurrentPosition % sz;

			Content advert = mContentList.get(pos);
			if(advert != null){
				ImageView adImage = mAq.id(R.id.adImage).getImageView();
				WebUtils.getInstance().loadImg(adImage, null, advert.annotation_image_thumb, null);
			}

			// Advanced even when the entry is null, so a null entry is passed over rather than
			// retried.
			mCurrentPosition++;
		}
	}

    @Override
    public void onPause() {
        super.onPause();

        mRunTimer.set(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view's Timer ends with it; a new view starts a new one.
        if (mTimer != null) mTimer.cancel();
    }

    @Override
    public void onClick(View v) {
        if(v.getTag() != null){
            // The tag is the MenuPage set in onCreateView; views without a tag are ignored.
            MenuPage mp = (MenuPage) v.getTag();
            MyStayTracker.trackScreen(getActivity(), mp.getTitle());

			Intent intent = new Intent(getActivity(), ListActivity.class);
			intent.putExtra("menu_page", mp);
			intent.putExtra("no_thumb", true);
			startActivityForResult(intent, 3000);
			getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

            // Posted after the activity is started; the event carries no data.
            BusProvider.getInstance().post(new BusEvent());
        }
    }
}
