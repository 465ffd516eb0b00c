// Stand-in for GoogleMap of Google Play services maps (not served here): keeps the markers, lines,
// camera, map type and listeners the app gives it, asks the InfoWindowAdapter for info windows, and
// calls the app back on the main thread the way the real map does (camera changes after a move,
// CancelableCallback when an animated move ends or is cut short). Drawn by MapSurface.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    // Each marker with the options it was made from (its image and anchors).
    private final Map<Marker, MarkerOptions> markers = new LinkedHashMap<Marker, MarkerOptions>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private int mapType = MAP_TYPE_NORMAL;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private Marker infoWindowMarker;
    private View infoWindowView;
    private Runnable pendingAnimation;
    private CancelableCallback pendingCallback;
    private int nextMarkerId;
    private MapSurface surface;

    GoogleMap() {
    }

    void setSurface(MapSurface surface) {
        this.surface = surface;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        infoWindowMarker = null;
        infoWindowView = null;
        redraw();
    }

    public void setMapType(int type) {
        mapType = type;
        redraw();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // the stand-in's map draws no my-location layer
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.put(marker, options);
        redraw();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        redraw();
        return polyline;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), density());
    }

    /** Moves at once; the camera listener hears of it on the main thread right after. */
    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        final CameraPosition position = update.apply(camera, width(), height(), density());
        camera = position;
        redraw();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /**
     * The move ends on the main thread right after this call: the camera gets there, the camera
     * listener and then callback.onFinish are called. A camera move started before that cuts it
     * short: the camera stays and callback.onCancel is called.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        cancelAnimation();
        final CameraPosition position = update.apply(camera, width(), height(), density());
        pendingCallback = callback;
        pendingAnimation = new Runnable() {
            @Override
            public void run() {
                CancelableCallback finished = pendingCallback;
                pendingAnimation = null;
                pendingCallback = null;
                camera = position;
                redraw();
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(position);
                }
                if (finished != null) {
                    finished.onFinish();
                }
            }
        };
        handler.post(pendingAnimation);
    }

    private void cancelAnimation() {
        if (pendingAnimation != null) {
            handler.removeCallbacks(pendingAnimation);
            CancelableCallback cancelled = pendingCallback;
            pendingAnimation = null;
            pendingCallback = null;
            if (cancelled != null) {
                cancelled.onCancel();
            }
        }
    }

    // Stand-in only, for tests: what a user's tap does and what is on the map.

    /** A tap on the marker: opens its info window (the app sets no marker click listener). */
    public void performMarkerClick(Marker marker) {
        showInfoWindow(marker);
    }

    /** A tap on the marker's open info window. */
    public void performInfoWindowClick(Marker marker) {
        if (isInfoWindowShown(marker) && onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers.keySet());
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(polylines);
    }

    // Stand-in internals, called by Marker and Polyline.

    /**
     * Asks the adapter for the whole window, then for its contents; without either a window shows
     * the marker's title, and a marker without a title shows none. The view is measured and laid
     * out here, as it is drawn over the map and never added to a layout.
     */
    public void showInfoWindow(Marker marker) {
        if (!markers.containsKey(marker)) {
            return;
        }
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (view == null && marker.getTitle() != null && surface != null) {
            TextView title = new TextView(surface.getContext());
            title.setText(marker.getTitle());
            title.setTextColor(Color.BLACK);
            int pad = (int) (8 * density());
            title.setPadding(pad, pad, pad, pad);
            view = title;
        }
        if (view == null) {
            return;
        }
        int maxWidth = width() > 0 ? width() : view.getResources().getDisplayMetrics().widthPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        infoWindowMarker = marker;
        infoWindowView = view;
        redraw();
    }

    public void hideInfoWindow(Marker marker) {
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
            infoWindowView = null;
            redraw();
        }
    }

    public boolean isInfoWindowShown(Marker marker) {
        return infoWindowMarker == marker;
    }

    public void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
        redraw();
    }

    public void redraw() {
        if (surface != null) {
            surface.invalidate();
        }
    }

    // For MapSurface.

    Map<Marker, MarkerOptions> markerOptions() {
        return markers;
    }

    Marker infoWindowMarker() {
        return infoWindowMarker;
    }

    View infoWindowView() {
        return infoWindowView;
    }

    private int width() {
        return surface != null ? surface.getWidth() : 0;
    }

    private int height() {
        return surface != null ? surface.getHeight() : 0;
    }

    private float density() {
        Resources res = surface != null ? surface.getResources() : Resources.getSystem();
        return res.getDisplayMetrics().density;
    }
}
