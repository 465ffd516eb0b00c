// Stand-in for Polyline of Google Play services maps (not served here): a line drawn on the
// GoogleMap stand-in until it is removed or the map is cleared.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final GoogleMap map;
    private final List<LatLng> points;
    private final int color;
    private final float width;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.color = options.getColor();
        this.width = options.getWidth();
    }

    public void remove() {
        map.removePolyline(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
