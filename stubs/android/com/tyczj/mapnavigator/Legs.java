// Stand-in for Legs of the map-navigator library (no artifact served): one leg of a route, with the
// distance and duration texts the directions service gives for it.
package com.tyczj.mapnavigator;

public class Legs {

    private final String distance;
    private final String duration;

    Legs(String distance, String duration) {
        this.distance = distance;
        this.duration = duration;
    }

    public String getLegDistance() {
        return distance;
    }

    public String getLegDuration() {
        return duration;
    }
}
