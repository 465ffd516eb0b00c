package cz.solvivel.mystay.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/**
 * ViewPager for zoomable photos. A pinch on a page can reach the pager with a pointer index it no
 * longer tracks, and ViewPager then throws IllegalArgumentException; such an event is dropped
 * instead.
 */
public class HackyViewPager extends ViewPager {

	private static final String TAG = "HackyViewPager";

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "onInterceptTouchEvent", e);
			return false;
		}
	}
}
