package cz.solvivel.mystay.ui.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text until it fits the view, starting from the size set in the layout
 * and never going below the minimum size. Until a minimum is set the text keeps its size.
 */
public class AutoResizeTextView extends TextView {

	/** Text size from the layout, in pixels; every fit starts from it. */
	private final float mMaxTextSize;
	/** Smallest allowed size, in pixels. */
	private float mMinTextSize;
	private boolean mNeedsResize;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxTextSize = getTextSize();
		mMinTextSize = mMaxTextSize;
	}

	/**
	 * Sets the smallest size, in sp, that the text may shrink to.
	 */
	public void setMinTextSizeSp(float minTextSizeSp, Context context) {
		mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minTextSizeSp, context.getResources().getDisplayMetrics());
		mNeedsResize = true;
		requestLayout();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		mNeedsResize = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			mNeedsResize = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed || mNeedsResize) {
			int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
			int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
			resizeText(width, height);
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Steps the size down by one pixel from the layout size until the text fits the given area
	 * (and the line limit, when the layout sets one) or the minimum is reached.
	 */
	private void resizeText(int width, int height) {
		CharSequence text = getText();
		if (text == null || text.length() == 0 || width <= 0 || height <= 0) {
			return;
		}

		TextPaint paint = new TextPaint(getPaint());
		float size = mMaxTextSize;
		while (size > mMinTextSize && !fits(text, paint, size, width, height)) {
			size = Math.max(size - 1, mMinTextSize);
		}

		mNeedsResize = false;
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
		paint.setTextSize(size);
		int maxLines = getMaxLines();
		if (maxLines == 1) {
			return paint.measureText(text, 0, text.length()) <= width;
		}
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), true);
		return layout.getHeight() <= height && (maxLines < 0 || layout.getLineCount() <= maxLines);
	}
}
