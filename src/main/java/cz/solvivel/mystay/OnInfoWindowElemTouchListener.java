/*
 * Gives a view drawn inside a map marker's info window a pressed look and a click callback. A
 * touch down inside the view swaps in the pressed background. A touch up waits 150 ms before
 * confirmClickRunnable restores the normal background and calls onClickConfirmed(), while a cancel
 * or a touch outside the view restores it with no click. Each background change calls
 * showInfoWindow() on the marker from setMarker(), because an info window shows a rendered image
 * and must be redrawn to show the change.
 */
package cz.solvivel.mystay;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {

	private final View view;
	private final Drawable bgDrawableNormal;
	private final Drawable bgDrawablePressed;
	private final Handler handler = new Handler();

	/**
	 * May be null; then backgrounds still change but the info window is not redrawn.
	 */
	private Marker marker;
	/**
	 * True between startPress() and endPress(); both check it, so repeated downs or releases do
	 * nothing.
	 */
	private boolean pressed = false;

	/**
	 * Both drawables are loaded once; releases before Lollipop use the one-argument getDrawable,
	 * since the form taking a theme is not available there.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public OnInfoWindowElemTouchListener(View view, int bgDrawableNormalId, int bgDrawablePressedId)
	{
		this.view = view;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.bgDrawableNormal = view.getContext().getResources().getDrawable(bgDrawableNormalId, null);
			this.bgDrawablePressed = view.getContext().getResources().getDrawable(bgDrawablePressedId, null);
		} else {
			this.bgDrawableNormal = view.getContext().getResources().getDrawable(bgDrawableNormalId);
			this.bgDrawablePressed = view.getContext().getResources().getDrawable(bgDrawablePressedId);
		}
	}

	public void setMarker(Marker mkr) { this.marker = mkr; }

	@Override
	public boolean onTouch(View vv, MotionEvent event)
	{
		// The touch point is compared with the tracked view's size; with width 200, an x of 250
		// counts as outside and ends the press.
		if(0 <= event.getX() && event.getX() <= view.getWidth() && 0 <= event.getY() && event.getY() <= view.getHeight())
		{
			switch(event.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
					startPress();
					break;

				// We need to delay releasing of the view for a short time so
				// showing the pressed state is still useful for situations where
				// the user presses and releases the view very quickly.
				case MotionEvent.ACTION_UP:
					handler.postDelayed(confirmClickRunnable, 150);
					break;

				case MotionEvent.ACTION_CANCEL:
					endPress();
					break;
				default:
					break;
			}
		}

		// If the touch goes outside of the view's area
		// (like when moving finger out of the pressed button)
		// just release the press
		else endPress();
		// Returning false leaves the event unconsumed.
		return false;
	}

	private void startPress() {
		if(!pressed) {
			pressed = true;
			handler.removeCallbacks(confirmClickRunnable);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.setBackgroundDrawable(bgDrawablePressed);
			} else {
				view.setBackground(bgDrawablePressed);
			}
			if(marker != null) marker.showInfoWindow();
		}
	}

	/**
	 * Also cancels a pending click. Returns true only when a press was active, so
	 * confirmClickRunnable gives no click for a press already ended by a cancel or an outside
	 * move.
	 */
	private boolean endPress() {
		if(pressed)
		{
			this.pressed = false;
			handler.removeCallbacks(confirmClickRunnable);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.setBackgroundDrawable(bgDrawableNormal);
			} else {
				view.setBackground(bgDrawableNormal);
			}
			if(marker != null) {
				marker.showInfoWindow();
			}
			return true;
		} else return false;
	}

	private final Runnable confirmClickRunnable = new Runnable() {
		public void run() {
			if(endPress()) {
				onClickConfirmed(view, marker);
			}
		}
	};

	protected abstract void onClickConfirmed(View v, Marker mkr);
}
