// Stand-in for CameraUpdate of Google Play services maps (not served here): a camera move, made by
// CameraUpdateFactory and worked out against the map's current camera and size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final LatLng target;
    // NaN keeps the current zoom.
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current, int width, int height, float density) {
        if (bounds == null) {
            return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : zoom);
        }
        // Bounds: centred on the middle of the box, at the largest zoom that shows the whole box
        // inside the view less the padding on each side.
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        LatLng centre = new LatLng(Projection.latitude((north + south) / 2), (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        if (width <= 0 || height <= 0) {
            return new CameraPosition(centre, current.zoom);
        }
        double tile = Projection.TILE_SIZE * density;
        double zoomX = fitZoom(width - 2 * padding, (east - west) * tile);
        double zoomY = fitZoom(height - 2 * padding, (south - north) * tile);
        float fitted = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
        return new CameraPosition(centre, fitted);
    }

    private static double fitZoom(int available, double spanAtZoom0) {
        if (available <= 0) {
            return MIN_ZOOM;
        }
        if (spanAtZoom0 <= 0) {
            return MAX_ZOOM;
        }
        return Math.log(available / spanAtZoom0) / Math.log(2);
    }
}
