// Stand-in for Directions of the map-navigator library (no artifact served): the routes a
// directions search found (none when the service found none or could not be asked).
package com.tyczj.mapnavigator;

import java.util.ArrayList;

public class Directions {

    private final ArrayList<Route> routes = new ArrayList<Route>();

    public ArrayList<Route> getRoutes() {
        return routes;
    }
}
