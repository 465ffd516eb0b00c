package cz.solvivel.mystay.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports every change of its scroll position to a callback.
 */
public class ObservableWebView extends WebView {

	private OnScrollChangedCallback mOnScrollChangedCallback;

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollChangedCallback != null) {
			mOnScrollChangedCallback.onScroll(l, t, oldl, oldt);
		}
	}

	public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
		mOnScrollChangedCallback = onScrollChangedCallback;
	}

	/**
	 * Receives the new (l, t) and the previous (oldl, oldt) scroll offsets in pixels.
	 */
	public interface OnScrollChangedCallback {
		void onScroll(int l, int t, int oldl, int oldt);
	}
}
