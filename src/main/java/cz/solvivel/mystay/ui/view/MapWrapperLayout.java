package cz.solvivel.mystay.ui.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Layout around the map that makes the views of an info window touchable. The map only shows an
 * image of the info window, so while the window is shown every touch is also handed to the real
 * info-window view, moved into its coordinates. Buttons in it use OnInfoWindowElemTouchListener.
 */
public class MapWrapperLayout extends RelativeLayout {

	private GoogleMap map;

	/**
	 * Distance in pixels from the marker's point up to the bottom edge of the info window, usually
	 * the pin height plus the window's own offset.
	 */
	private int bottomOffsetPixels;

	private Marker marker;
	private View infoWindow;

	public MapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(GoogleMap map, int bottomOffsetPixels) {
		this.map = map;
		this.bottomOffsetPixels = bottomOffsetPixels;
	}

	public void setBottomOffset(int bottomOffsetPixels) {
		this.bottomOffsetPixels = bottomOffsetPixels;
	}

	/**
	 * Called from the info window adapter with the marker and the view returned for it.
	 */
	public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
		this.marker = marker;
		this.infoWindow = infoWindow;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = false;
		if (map != null && marker != null && infoWindow != null && marker.isInfoWindowShown()) {
			// The window is centred above the marker's screen point, its bottom edge
			// bottomOffsetPixels above it.
			Point point = map.getProjection().toScreenLocation(marker.getPosition());

			MotionEvent copy = MotionEvent.obtain(ev);
			copy.offsetLocation(-point.x + (infoWindow.getWidth() / 2),
					-point.y + infoWindow.getHeight() + bottomOffsetPixels);
			handled = infoWindow.dispatchTouchEvent(copy);
			copy.recycle();
		}
		// Touches the info window does not take go on to the map as usual.
		return handled || super.dispatchTouchEvent(ev);
	}
}
