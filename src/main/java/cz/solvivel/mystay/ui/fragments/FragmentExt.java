/*
 * Wraps a content view passed in through setContent and offers helpers that act on its children by
 * id. setContent must be called before setVisibility, getTextView or setOnClick, because they read
 * mContent without a null check. styleFont skips a missing or non-group view.
 */
package cz.solvivel.mystay.ui.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.solvivel.mystay.ui.fragments.base.MyStayFragment;
import cz.solvivel.mystay.utils.FontUtils;

public class FragmentExt extends MyStayFragment {

	public static final String TAG = FragmentExt.class.getName();
	private View mContent;

	public void setContent(View v) {
		mContent = v;
	}

	public void setVisibility(int resId, boolean visibility) {
		View v = mContent.findViewById(resId);
		if (v != null) {
			v.setVisibility(visibility ? View.VISIBLE : View.GONE);
		}
	}

	public TextView getTextView(int resId) {
		return (TextView) mContent.findViewById(resId);
	}

	/**
	 * Returns the found view even when no listener was attached, or null when the id is absent.
	 */
	public View setOnClick(int resId, View.OnClickListener onClickListener) {
		View tmp = mContent.findViewById(resId);
		if (tmp != null && onClickListener != null) {
			tmp.setClickable(true);
			tmp.setOnClickListener(onClickListener);
		}
		return tmp;
	}

	public void styleFont() {
		if (mContent != null && mContent instanceof ViewGroup) {
			FontUtils.changeFont(getActivity(), (ViewGroup) mContent, 0);
		}
	}
}
