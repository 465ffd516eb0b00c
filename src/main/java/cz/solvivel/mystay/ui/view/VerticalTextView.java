package cz.solvivel.mystay.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView turned by 90 degrees, so its text reads from the bottom up. Width and height are
 * swapped when measuring, and the text is drawn on a rotated canvas.
 */
public class VerticalTextView extends TextView {

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The text runs along the height, so it is measured with the constraints swapped.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Layout layout = getLayout();
		if (layout == null) {
			return;
		}

		getPaint().setColor(getCurrentTextColor());
		getPaint().drawableState = getDrawableState();

		canvas.save();
		// Turns the canvas so that its x axis runs up the left edge of the view.
		canvas.translate(0, getHeight());
		canvas.rotate(-90);
		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
		layout.draw(canvas);
		canvas.restore();
	}
}
