// Stand-in for Projection of Google Play services maps (not served here): turns map points into
// pixels of the map view for the camera at the time it was taken (Web Mercator, 256 dp tiles).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    static final double TILE_SIZE = 256;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double scale;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.scale = TILE_SIZE * density * Math.pow(2, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double x = (worldX(location.longitude) - worldX(camera.target.longitude)) * scale + width / 2.0;
        double y = (worldY(location.latitude) - worldY(camera.target.latitude)) * scale + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /** Longitude as a fraction of the world's width, 0 at 180 W. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
