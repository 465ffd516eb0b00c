// Stand-in for Navigator of the map-navigator library (no artifact served): asks a directions
// service for the routes between two points for a travel mode, draws them on the GoogleMap
// stand-in and hands them to the OnPathSetListener. The service's base address is the system
// property "mapnavigator.directions.url" (default https://maps.googleapis.com); it is asked
//   GET {base}/maps/api/directions/json?origin=LAT,LNG&destination=LAT,LNG&mode=MODE
// and answers {"status":"OK","routes":[{"legs":[{"distance":{"text":..},"duration":{"text":..},
// "start_location":{"lat":..,"lng":..},"end_location":{..},"steps":[{"start_location":{..},
// "end_location":{..}},..]}]}]}; any other status means no route.
package com.tyczj.mapnavigator;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class Navigator {

    private static final String TAG = "Navigator";
    // setMode's travel modes, by number.
    private static final String[] MODES = {"driving", "transit", "bicycling", "walking"};

    public interface OnPathSetListener {
        void onPathSetListener(Directions directions);
    }

    private final GoogleMap map;
    private final LatLng start;
    private final LatLng end;
    private final ArrayList<Polyline> lines = new ArrayList<Polyline>();
    private String mode = MODES[0];
    private OnPathSetListener listener;

    public Navigator(GoogleMap map, LatLng start, LatLng end) {
        this.map = map;
        this.start = start;
        this.end = end;
    }

    public void setOnPathSetListener(OnPathSetListener listener) {
        this.listener = listener;
    }

    /**
     * mode: 0 driving, 1 transit, 2 bicycling, 3 walking (others: driving). The service takes no
     * arrival time and no roads to avoid, so those are not sent (the callers pass none: 0, -1).
     */
    public void setMode(int mode, long arrivalTime, int avoid) {
        this.mode = mode >= 0 && mode < MODES.length ? MODES[mode] : MODES[0];
    }

    /**
     * Searches off the main thread; back on it, draws every route found (the first in blue) and
     * calls the listener. The service chooses how many routes to give, so findAlternatives asks
     * for nothing more.
     */
    public void findDirections(boolean findAlternatives) {
        new AsyncTask<Void, Void, Directions>() {
            @Override
            protected Directions doInBackground(Void... params) {
                return search();
            }

            @Override
            protected void onPostExecute(Directions directions) {
                for (Route route : directions.getRoutes()) {
                    int color = lines.isEmpty() ? Color.BLUE : Color.GRAY;
                    lines.add(map.addPolyline(new PolylineOptions().addAll(route.getPath()).color(color).width(5)));
                }
                if (listener != null) {
                    listener.onPathSetListener(directions);
                }
            }
        }.execute();
    }

    public ArrayList<Polyline> getPathLines() {
        return lines;
    }

    private Directions search() {
        Directions directions = new Directions();
        String base = System.getProperty("mapnavigator.directions.url", "https://maps.googleapis.com");
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String address = base + "/maps/api/directions/json?origin=" + point(start) + "&destination=" + point(end)
                + "&mode=" + mode;
        try {
            JSONObject answer = new JSONObject(get(address));
            if (!"OK".equals(answer.optString("status"))) {
                Log.i(TAG, "no route: " + answer.optString("status"));
                return directions;
            }
            JSONArray routes = answer.getJSONArray("routes");
            for (int r = 0; r < routes.length(); r++) {
                directions.getRoutes().add(route(routes.getJSONObject(r)));
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "directions " + address, e);
        }
        return directions;
    }

    /** The path runs through the start and end of every step; a leg without steps gives its own two ends. */
    private static Route route(JSONObject json) throws JSONException {
        Route route = new Route();
        JSONArray legs = json.getJSONArray("legs");
        for (int l = 0; l < legs.length(); l++) {
            JSONObject leg = legs.getJSONObject(l);
            route.getLegs().add(new Legs(leg.getJSONObject("distance").getString("text"),
                    leg.getJSONObject("duration").getString("text")));
            JSONArray steps = leg.optJSONArray("steps");
            if (steps == null || steps.length() == 0) {
                addPoint(route, location(leg.getJSONObject("start_location")));
                addPoint(route, location(leg.getJSONObject("end_location")));
            } else {
                for (int s = 0; s < steps.length(); s++) {
                    addPoint(route, location(steps.getJSONObject(s).getJSONObject("start_location")));
                    addPoint(route, location(steps.getJSONObject(s).getJSONObject("end_location")));
                }
            }
        }
        return route;
    }

    private static void addPoint(Route route, LatLng point) {
        ArrayList<LatLng> path = route.getPath();
        if (path.isEmpty() || !path.get(path.size() - 1).equals(point)) {
            path.add(point);
        }
    }

    private static LatLng location(JSONObject json) throws JSONException {
        return new LatLng(json.getDouble("lat"), json.getDouble("lng"));
    }

    private static String point(LatLng point) {
        return String.format(Locale.US, "%.6f,%.6f", point.latitude, point.longitude);
    }

    private static String get(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
