/*
 * Tests the map screens under Robolectric with native graphics, so drawables decode to real
 * bitmaps that tapDirections can measure. Most tests reload content through sync, which also
 * stores the travel mode preference. They then open MapDetailActivityEx on the first Map page and
 * read the GoogleMap of its SupportMapFragment: marker titles, polylines and the camera target.
 * Other tests open MapRouteActivity with the first content under parent 1032, or reach the map
 * through a geo: link handled by WebViewOpener. The device position comes from AppHost.location
 * and the shadow LocationManager, and the network from the shadow ConnectivityManager. The main
 * looper is advanced by hand, so idle calls are needed wherever the screen posts work.
 */
package cz.solvivel.mystay.ui.activities.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import cz.solvivel.mystay.AppHost;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.WebViewOpener;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.Location;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.ui.activities.OfflineHelpActivity;
import cz.solvivel.mystay.ui.activities.StreetViewActivity;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The map of places; directions, routes, Street View and offline help. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreensTest {

    /**
     * Device position for the directions tests; from here to the café the tests expect a 592 m
     * route taking 1 min.
     */
    private static final LatLng ME = new LatLng(50.0700, 14.4300);

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    /** The map page shows the places of the DB as pins and in the list; the filter hides a category. */
    @Test
    public void mapPageShowsPlacesAsPinsAndListByCategoryAndFiltersThem() throws Exception {
        // The hotel pin comes first among the pins but is not in the list. List rows are shown as
        // category header plus title.
        MapDetailActivityEx a = openMap();
        assertEquals("Hotel Thermal|Spa Café|U Pramene|Herbs", pins(a));
        assertEquals("Restaurants: Spa Café|Restaurants: U Pramene|Shops: Herbs", list(a));

        ListView rows = openFilter(a);
        // Row 1 of the filter is the shops category here. After OK its only place disappears from
        // both pins and list, and the filter fragment is removed from the container.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        filterButtons(a, R.id.butOk);
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.container));
        assertEquals("Hotel Thermal|Spa Café|U Pramene", pins(a));
        assertEquals("Restaurants: Spa Café|Restaurants: U Pramene", list(a));

        // every category hidden: nothing to show
        openFilter(a);
        // Pressing select twice and then OK must hide every category; the screen toasts
        // no_poi_available and keeps only the hotel pin.
        filterButtons(a, R.id.butSelect, R.id.butSelect, R.id.butOk);
        assertEquals(a.getString(R.string.no_poi_available), ShadowToast.getTextOfLatestToast());
        assertEquals("Hotel Thermal", pins(a));
    }

    @Test
    public void infoWindowShowsThePlaceAndHomeAndMyPositionMoveTheCamera() throws Exception {
        MapDetailActivityEx a = openMap();
        // infoWindow is private, so it is read by reflection; renaming that field makes this line
        // throw NoSuchFieldException.
        Field field = MapDetailActivityEx.class.getDeclaredField("infoWindow");
        field.setAccessible(true);
        View window = (View) field.get(a);
        map(a).performMarkerClick(pin(a, "U Pramene"));
        assertEquals("U Pramene", ((TextView) window.findViewById(R.id.title)).getText().toString());
        // Which buttons the window shows depends on the place: one place shows button1, the other
        // shows button0 and hides button1.
        assertEquals(View.VISIBLE, window.findViewById(R.id.button1_container).getVisibility());
        map(a).performMarkerClick(pin(a, "Spa Café"));
        assertEquals(View.VISIBLE, window.findViewById(R.id.button0_container).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.button1_container).getVisibility());

        a.findViewById(R.id.mapHome).performClick();
        // Advances the main looper clock 600 ms so the camera move started by home has run before
        // its target is read.
        idle(600);
        assertEquals(DataSource.getHomeCoords(), map(a).getCameraPosition().target);
        // Home also opens the hotel pin's info window.
        assertTrue(pin(a, "Hotel Thermal").isInfoWindowShown());

        // my position without the permission: it is asked for
        a.findViewById(R.id.mapLocation).performClick();
        // Without the location permission the tap requests ACCESS_FINE_LOCATION instead of moving
        // the camera. Once AppHost.location supplies ME, the second tap centres the camera there
        // and adds a You are here pin.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        AppHost.location(ME);
        a.findViewById(R.id.mapLocation).performClick();
        idle(600);
        assertEquals(ME, map(a).getCameraPosition().target);
        assertEquals(ME, pin(a, "You are here").getPosition());
    }

    /** The window's directions button draws the route from my position in the preferences' travel mode. */
    @Test
    public void directionsButtonDrawsRouteWithDistanceAndTime() throws Exception {
        // The position is set before the screen opens, so a fix is already there when directions
        // are asked for.
        AppHost.location(ME);
        MapDetailActivityEx a = openMap();
        tapDirections(a, "Spa Café");
        // The polyline appears only after the route request completes, so the test polls for it
        // rather than idling a fixed time.
        assertTrue(AppHost.runUntil(() -> !map(a).getPolylines().isEmpty(), 10000));
        // The distance and time come from the route drawn in the travel mode that sync stored.
        assertEquals("Distance: 592 m, time: 1 min", text(a, R.id.info));
    }

    @Test
    public void directionsNeedTheNetworkAndWaitForAFix() throws Exception {
        AppHost.location(null);
        MapDetailActivityEx a = openMap();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The current NetworkInfo is saved first so it can be restored for the second tap; while
        // it is null, directions only toast gps_offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        tapDirections(a, "Spa Café");
        assertEquals(a.getString(R.string.gps_offline), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(network);
        tapDirections(a, "Spa Café");
        // With the network back but no fix, the progress view shows while the screen waits.
        // Supplying ME then lets the route be drawn with the same summary as in the previous test.
        assertEquals(View.VISIBLE, a.findViewById(R.id.progress).getVisibility());
        AppHost.location(ME);
        assertTrue(AppHost.runUntil(() -> !map(a).getPolylines().isEmpty(), 10000));
        assertEquals("Distance: 592 m, time: 1 min", text(a, R.id.info));
    }

    /** A route content, as the list of trips opens it, is drawn through its points, with the hotel. */
    @Test
    public void routeContentDrawsItsLineAndTheHotel() throws Exception {
        sync();
        MapRouteActivity r = AppHost.launch(MapRouteActivity.class, new Intent(AppHost.app(), MapRouteActivity.class)
                .putExtra("content", DatabaseManager.getHelper().loadContentListByParent(1032).get(0)));
        // idle(0) runs only work already due on the main looper, such as the map setup posted
        // during launch.
        idle(0);
        GoogleMap map = ((SupportMapFragment) r.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        // Three points: the hotel and the two route points, checked without regard to order. The
        // first marker is the hotel and grip_text shows the route length.
        assertEquals(3, line.size());
        assertTrue(line.containsAll(Arrays.asList(DataSource.getHomeCoords(), new LatLng(50.079, 14.442), new LatLng(50.083, 14.446))));
        assertEquals(DataSource.getHomeCoords(), map.getMarkers().get(0).getPosition());
        assertEquals("3 km", text(r, R.id.grip_text));
    }

    /** A geo: link shows its point alone; Street View opens at the point whose window is shown (none: nothing). */
    @Test
    public void geoLinkMapOpensStreetViewAtThePointAndOfflineHelp() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // Handling the geo: URL starts MapDetailActivityEx for that single point, and nextActivity
        // returns it.
        new WebViewOpener(page).shouldOverrideUrlLoading(null, "geo:50.0789,14.4330;title=Herbs", null);
        MapDetailActivityEx a = (MapDetailActivityEx) AppHost.nextActivity(1000);
        idle(0);
        assertEquals("Herbs", pins(a));
        assertEquals(new LatLng(50.0789, 14.433), map(a).getCameraPosition().target);
        // A single-point map shows one pin, centres the camera on it and keeps the place list
        // hidden.
        assertFalse(a.findViewById(R.id.list).isShown());
        a.findViewById(R.id.mapStreetView).performClick();
        // No info window is shown yet, so Street View must start no activity.
        assertNull(shadowOf(AppHost.app()).peekNextStartedActivity());

        Marker herbs = pin(a, "Herbs");
        map(a).performMarkerClick(herbs);
        // After the marker click its window is shown, so Street View opens StreetViewActivity at
        // that marker's position.
        a.findViewById(R.id.mapStreetView).performClick();
        Activity street = AppHost.nextActivity(1000);
        assertEquals(herbs.getPosition(), ((StreetViewActivity) street).getCoords());

        a.findViewById(R.id.offline).performClick();
        assertTrue(AppHost.nextActivity(1000) instanceof OfflineHelpActivity);
    }

    /** Directions asked for before the location permission wait for a fix once it is granted; closing stops listening. */
    @Test
    public void routeDirectionsAfterThePermissionWaitForAFixAndStopWithTheScreen() throws Exception {
        sync();
        LocationManager gps = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Built with an ActivityController instead of AppHost.launch so the test can drive pause,
        // stop and destroy itself at the end.
        ActivityController<MapRouteActivity> route = Robolectric.buildActivity(MapRouteActivity.class, new Intent(AppHost.app(), MapRouteActivity.class)
                .putExtra("content", DatabaseManager.getHelper().loadContentListByParent(1032).get(0))).setup();
        LatLng lookout = new LatLng(50.083, 14.446);
        // The first call triggers the permission request. After AppHost.location(null) the second
        // call has to wait for a fix, which AppHost.location(ME) then provides.
        route.get().navigateTo(lookout); // the permission is asked for
        AppHost.location(null);
        route.get().navigateTo(lookout);
        AppHost.location(ME);
        GoogleMap map = ((SupportMapFragment) route.get().getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // Polls until the fix arrives and the second marker is added.
        assertTrue(AppHost.runUntil(() -> map.getMarkers().size() == 2, 10000)); // the hotel and "you are here"
        // Taking the screen through pause, stop and destroy must remove every location listener it
        // registered with the LocationManager.
        route.pause().stop().destroy();
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
    }

    /** A map page without places: my position does nothing (there is no map to show it on). */
    @Test
    public void myPositionOnAMapPageWithoutPlaces() throws Exception {
        sync();
        // Deleting every Location row after the sync leaves the map page without places, so it
        // toasts no_poi_available on start.
        DatabaseManager.getDatabase().delete("Location", null, null);
        AppHost.location(ME);
        MenuPage page = DatabaseManager.getHelper().loadPagesByType(true, MenuPage.PageType.Map).get(0);
        MapDetailActivityEx a = AppHost.launch(MapDetailActivityEx.class, new Intent(AppHost.app(), MapDetailActivityEx.class).putExtra("mappage", page));
        assertEquals(a.getString(R.string.no_poi_available), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.mapLocation).performClick();
        idle(600);
        // The position tap, with a fix available, must leave the screen open.
        assertFalse(a.isFinishing());
    }

    /** My position while location is on but no provider is yet: a later tap, once there is one, listens. */
    @Test
    public void myPositionListensOnceAProviderIsThere() throws Exception {
        AppHost.location(null);
        LocationManager gps = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        // All providers disabled, so the first tap has none to listen on. After GPS is enabled the
        // second tap must register exactly one listener.
        for (String provider : gps.getAllProviders()) shadowOf(gps).setProviderEnabled(provider, false);
        MapDetailActivityEx a = openMap();
        a.findViewById(R.id.mapLocation).performClick();
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        a.findViewById(R.id.mapLocation).performClick();
        assertEquals(1, shadowOf(gps).getLocationUpdateListeners().size());
    }

    /** The content reload as Settings starts it; travel mode driving (default: walking) chosen in the preferences. */
    private static void sync() throws Exception {
        // commit writes synchronously, so the travel mode is stored before the reload and before
        // any screen reads it.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("travel_mode", "0").commit();
        AppHost.reload();
    }

    /** The map page as its tile (FragmentMaps) opens it. */
    private static MapDetailActivityEx openMap() throws Exception {
        sync();
        // Opens the first page of type Map, passed under the mappage extra.
        MenuPage page = DatabaseManager.getHelper().loadPagesByType(true, MenuPage.PageType.Map).get(0);
        MapDetailActivityEx a = AppHost.launch(MapDetailActivityEx.class,
                new Intent(AppHost.app(), MapDetailActivityEx.class).putExtra("mappage", page));
        idle(0);
        return a;
    }

    private static void idle(long ms) {
        // idleFor advances the main looper's clock by ms and runs every task due by then; with 0
        // it runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static GoogleMap map(MapDetailActivityEx a) {
        return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static Marker pin(MapDetailActivityEx a, String title) {
        // Returns the first marker with exactly that title, or null when none matches, in which
        // case the caller's next use of the marker throws.
        return map(a).getMarkers().stream().filter(m -> m.getTitle().equals(title)).findFirst().orElse(null);
    }

    private static String pins(MapDetailActivityEx a) {
        // Titles are joined with | in the map's marker order, so the expected strings also fix the
        // order in which markers are added.
        return map(a).getMarkers().stream().map(Marker::getTitle).collect(Collectors.joining("|"));
    }

    /** The list's rows with their header (category). */
    private static String list(MapDetailActivityEx a) {
        StickyListHeadersAdapter rows = ((StickyListHeadersListView) a.findViewById(R.id.list)).getAdapter();
        // Each adapter item is cast to Location. The category text comes from the item's
        // categoryName, not from the sticky header view.
        return IntStream.range(0, rows.getCount()).mapToObj(i -> (Location) rows.getItem(i))
                .map(l -> l.categoryName + ": " + l.getTitle()).collect(Collectors.joining("|"));
    }

    private static ListView openFilter(MapDetailActivityEx a) {
        View filter = a.findViewById(R.id.mapFilter);
        // The filter button must be visible before it is clicked. The click puts the filter
        // fragment into container, whose own list holds the category rows.
        assertTrue(filter.isShown());
        filter.performClick();
        idle(0);
        return (ListView) a.findViewById(R.id.container).findViewById(R.id.list);
    }

    private static void filterButtons(MapDetailActivityEx a, int... ids) {
        // Ids are looked up inside the container, so the filter must be open; the looper is idled
        // once, after all the clicks.
        for (int id : ids) a.findViewById(R.id.container).findViewById(id).performClick();
        idle(0);
    }

    /** At zoom 15 (home), a finger on the directions button of the place's window (bottom: a pin + 20 dp above it). */
    private static void tapDirections(MapDetailActivityEx a, String place) {
        // Home first, so the camera sits at the zoom and position the window offset below is
        // worked out for.
        a.findViewById(R.id.mapHome).performClick();
        idle(600);
        Marker marker = pin(a, place);
        map(a).performMarkerClick(marker);
        Point p = map(a).getProjection().toScreenLocation(marker.getPosition());
        float dp = a.getResources().getDisplayMetrics().density;
        // The tap lands above the pin: its screen y minus the pin bitmap's height, minus 20 dp
        // cast to whole pixels, minus 8 dp more. With density 2, a 60 px pin and the pin at y 800,
        // that is 800 - 60 - 40 - 16 = 684.
        float y = p.y - BitmapFactory.decodeResource(a.getResources(), R.drawable.mystay_pin3).getHeight() - (int) (20 * dp) - 8 * dp;
        View wrapper = a.findViewById(R.id.map_relative_layout);
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms apart at the computed point go to the layout around the map;
        // idle(200) then lets the directions work start.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, y, 0));
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, y, 0));
        idle(200);
    }
}
