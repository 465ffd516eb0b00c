// Stand-in for Route of the map-navigator library (no artifact served): one route of a directions
// answer, its legs and the points of its path.
package com.tyczj.mapnavigator;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Route {

    private final ArrayList<Legs> legs = new ArrayList<Legs>();
    private final ArrayList<LatLng> path = new ArrayList<LatLng>();

    public ArrayList<Legs> getLegs() {
        return legs;
    }

    public ArrayList<LatLng> getPath() {
        return path;
    }
}
