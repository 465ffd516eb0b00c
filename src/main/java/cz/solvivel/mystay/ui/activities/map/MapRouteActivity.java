/*
 * Shows one Content item, passed in the intent, on a Google map. The map gets a hotel marker at
 * the home coordinates, the content's route points drawn as a blue polyline, and a collapsible
 * panel with the content's HTML text. Tapping the button in a marker's info window calls
 * navigateTo. That method starts location updates once, then either asks Navigator for directions
 * from the most accurate last known fix, or stores the target until a position arrives through
 * OnLocationChangedLatLng. Navigator reports back through onPathSetListener, which toasts the
 * distance and duration. mIsInitialized limits map setup to the first successful onResume, and
 * mListeningLocation tells onDestroy whether updates must be removed.
 */
package cz.solvivel.mystay.ui.activities.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.tyczj.mapnavigator.Directions;
import com.tyczj.mapnavigator.Legs;
import com.tyczj.mapnavigator.Navigator;
import com.tyczj.mapnavigator.Route;

import cz.solvivel.mystay.OnInfoWindowElemTouchListener;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.interfaces.OnLocationChanged;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.ExtraDataRoute;
import cz.solvivel.mystay.ui.activities.PrefsActivity;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.view.MapWrapperLayout;
import cz.solvivel.mystay.utils.MapUtils;
import cz.solvivel.mystay.utils.OSUtils;
import cz.solvivel.mystay.utils.UnitUtils;

import java.util.List;

/**
 * Acts as the Navigator's path listener and as the receiver of position callbacks, so both
 * directions results and location fixes come back into this activity.
 */
public class MapRouteActivity extends MyStayFragmentActivity implements Navigator.OnPathSetListener, OnLocationChanged {

    /**
     * Becomes true only after an onResume with Play services available; later resumes then skip
     * setUpMap. It is reset only in onCreate.
     */
    private boolean mIsInitialized;
    private GoogleMap mMap;
    private TextView infoTitle;
    private ViewGroup infoWindow;
    private View mHome;
    private View mHomeIcon;
    private OnInfoWindowElemTouchListener infoButtonListener;
    private Navigator mNav;
    /**
     * navigateTo sets this only when it has no last known position. The first
     * OnLocationChangedLatLng call clears it, even if that call brings a null position.
     */
    private boolean mWaitPosition; // aby vedel, ze ceka na ziskani pozice
    /**
     * Target of the pending navigation. It is not cleared after use; mWaitPosition alone decides
     * whether it is acted on.
     */
    private LatLng mWaitPoint;
    private ProgressBar mProgressDialog;
    private MapWrapperLayout mMapWrapperLayout;
    private ImageView mArrow;
    /**
     * Toggled by grip clicks to switch the list panel and the arrow icon between shown and hidden.
     */
    private boolean mShowInfo;
    private RelativeLayout mListContent;
    private Content mContent;
    private TextView mGripText;
    private TextView mInfoText;
    private LocationManager locationManager;
    private MyStayLocationListener locationListener;
    /**
     * True once requestLocationUpdates has succeeded. It stops navigateTo from registering the
     * listener again and tells onDestroy to unregister it.
     */
    private boolean mListeningLocation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutID = getTemplateLayoutId(this, "activity_route", R.layout.activity_route);
        setContentView(layoutID);
        mIsInitialized = false;
        mShowInfo = false;
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyStayLocationListener(this);
        Intent intent = getIntent();
        // When the extra is absent, mContent stays null and onResume never calls setUpMap, so no
        // markers or route are drawn.
        if (intent.getExtras().containsKey("content")) {
            mContent = intent.getExtras().getParcelable("content");
        }
        TextView mTitle = (TextView) findViewById(R.id.textTitle);
        RelativeLayout mGrip = (RelativeLayout) findViewById(R.id.grip);
        if (mGrip != null) {
            // Grip clicks go to onClick, which expands or collapses the list panel.
            mGrip.setOnClickListener(this);
        }
        mGripText = (TextView) findViewById(R.id.grip_text);
        if (mTitle != null && mContent != null && !TextUtils.isEmpty(mContent.title)) {
            mTitle.setText(mContent.title);
        }
        mHome = findViewById(R.id.mapHome);
        mHomeIcon = findViewById(R.id.iconLeft);
        setOnClick(mHome, this);
        setOnClick(R.id.znak, this);
        setOnClick(R.id.mapSettings, this);
        setOnClick(mHomeIcon, this);
        mProgressDialog = (ProgressBar) findViewById(R.id.progress);
        mArrow = (ImageView) findViewById(R.id.arrow);
        mListContent = (RelativeLayout) findViewById(R.id.listContent);
        mInfoText = (TextView) findViewById(R.id.text);
        layoutID = getTemplateLayoutId(this, "custom_infownd", R.layout.custom_infownd);
        // Inflated against mListContent without attaching, so its layout params resolve. The
        // single view is reused by the info window adapter for every marker.
        infoWindow = (ViewGroup) getLayoutInflater().inflate(layoutID, mListContent, false);
        infoTitle = (TextView) infoWindow.findViewById(R.id.title);
        Button infoButton = (Button) infoWindow.findViewById(R.id.button);
        // On a confirmed press of the info window button, the window is closed and navigation
        // starts toward the position of the marker that opened it.
        infoButtonListener = new OnInfoWindowElemTouchListener(infoButton, R.drawable.btn_direction_normal, R.drawable.btn_direction_pressed) {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
                marker.hideInfoWindow();
                navigateTo(marker.getPosition());
            }
        };
        infoButton.setOnTouchListener(infoButtonListener);

        styleFont();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When Play services are unavailable, the error dialog (request code 1002) and a toast are
        // shown and the home controls are hidden. mIsInitialized stays false, so the check and the
        // setup are tried again on the next resume.
        int retMaps = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (retMaps != ConnectionResult.SUCCESS) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(retMaps, this, 1002);
            if (errorDialog != null)
                errorDialog.show();
            // zobrazim info o chybe
            mHome.setVisibility(View.GONE);
            mHomeIcon.setVisibility(View.GONE);
            Toast.makeText(this, R.string.gps_gps, Toast.LENGTH_SHORT).show();
        } else {
            // On every successful resume the progress bar is hidden and the list panel is
            // collapsed with the up arrow.
            if (mProgressDialog != null) {
                mProgressDialog.setVisibility(View.INVISIBLE);
            }
            mListContent.setVisibility(View.GONE);
            mArrow.setImageResource(R.drawable.ic_icon_up);
            // Map setup happens once per activity instance, and only when content was passed in.
            if (!mIsInitialized) {
                // spustim mapu
                if (mContent != null) {
                    setUpMap();
                }
                mIsInitialized = true;
            }
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mapHome) {
            // domu
            if (mMap != null) {

                // Centers the camera on the home coordinates at zoom 15, the same view setUpMap
                // uses when the content has no extra data.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(DataSource.getHomeCoords(), 15));
            }

        } else if ((v.getId() == R.id.iconLeft) || (v.getId() == R.id.znak)) {
            // back
            Intent resultData = new Intent();
            // Hands a FINISH flag back to the starting activity before closing this screen.
            resultData.putExtra("FINISH", true);
            setResult(Activity.RESULT_OK, resultData);
            finish();
        } else if (v.getId() == R.id.grip) {
            // zobraz list
            if (mShowInfo) {
                mListContent.setVisibility(View.GONE);
                mArrow.setImageResource(R.drawable.ic_icon_up);
                mShowInfo = false;
            } else {
                mListContent.setVisibility(View.VISIBLE);
                mArrow.setImageResource(R.drawable.ic_icon_down);
                mShowInfo = true;
            }
        } else if (v.getId() == R.id.mapSettings) {
            // na nastaven z mapy
            Intent in = new Intent(this, PrefsActivity.class);
            // Opens the preferences screen for a result under request code 8000.
            startActivityForResult(in, 8000);
        }
    }

    /**
     * Broadcasts are ignored on this screen.
     */
    @Override
    public void onReceiveBroadcast(Intent intent) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the location updates asked for by navigateTo end with the screen
        if (mListeningLocation)
            locationManager.removeUpdates(locationListener);
    }

    @Override
    public ImageView getBgImageView() {
        // The background view is looked up again on every call rather than cached.
        return (ImageView) findViewById(R.id.bg);
    }

    /**
     * Builds the whole map once: markers, info window adapter, panel text, route and camera, then
     * zoom controls, map type and the my-location layer. The bounds builder collects route points
     * for the camera fit done after layout.
     */
    private void setUpMap() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mMapWrapperLayout = (MapWrapperLayout) findViewById(R.id.map_relative_layout);
        // When no map is returned, both blocks below are skipped and the screen shows no markers.
        mMap = mapFragment.getMap();
        if (mContent != null && mMap != null) {
            // nastavim pozadi, aby to nebylo cerne
            setBg();
            // The pin bitmap is decoded only to read its height, which is then freed. The offset
            // passed to the wrapper is 20 dp in pixels plus that height; if 20 dp converts to 40
            // px and the pin is 60 px tall, init receives 100.
            int ico_h = 0;
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.mystay_pin_home);
            if (bmp != null) {
                ico_h = bmp.getHeight();
                bmp.recycle();
            }
            int val = (int) UnitUtils.convertDpToPixel(20, this) + ico_h;
            mMapWrapperLayout.init(mMap, val);
            // umisti souradnice hotelu
            String hotelName = getResources().getString(R.string.hotel);
            BitmapDescriptor homePin = BitmapDescriptorFactory.fromResource(R.drawable.mystay_pin_home);
            mMap.addMarker(new MarkerOptions().position(DataSource.getHomeCoords()).title(hotelName).icon(homePin));
            // Returning null from getInfoWindow makes the map keep its default window frame and
            // ask getInfoContents for the inner view.
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                // pri kliknuti vyskoci info okno s odkazem na navigaci
                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    // The shared infoWindow view is refilled for whichever marker opened it, and
                    // the listener is given that marker so the button routes to the right point.
                    infoTitle.setText(marker.getTitle());
                    infoButtonListener.setMarker(marker);
                    // We must call this to set the current marker and infoWindow references
                    // to the MapWrapperLayout
                    mMapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);
                    return infoWindow;
                }
            });
            // Clicks on the window body do nothing; only the button inside starts navigation.
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker paramMarker) {
                }
            });
            List<ExtraData> mExtraData = mContent.getExtraData();
            String buttonText = mContent.annotation_text;
            // info text
            String contentText = mContent.content;
            // The panel text and the grip label are set only when the content has non-empty HTML
            // text; otherwise the grip keeps its layout text.
            if (mInfoText != null && !TextUtils.isEmpty(contentText)) {
                Spanned spText = Html.fromHtml(contentText);
                mInfoText.setText(spText);
                mInfoText.setVisibility(View.VISIBLE);
                mGripText.setText(buttonText);
            }
            LatLng firstPoint = null;
            if (mExtraData != null && mExtraData.size() > 0) {
                // A route is drawn only when the first extra item is a Route. Other item types in
                // the list are skipped by the loop. If the first item is not a route, the camera
                // is never moved, because the else branch handles only an empty or null list.
                if (mExtraData.get(0).getContentType() == Content.ContentType.Route) {
                    // trasa
                    PolylineOptions po = new PolylineOptions();
                    for (ExtraData ed : mExtraData) {
                        if (ed.getContentType() == Content.ContentType.Route) {
                            ExtraDataRoute edr = (ExtraDataRoute) ed;
                            builder.include(edr.getCoordsGoogle());
                            // Points are appended in list order, so the polyline joins them one
                            // after another.
                            po.add(edr.getCoordsGoogle()).color(Color.BLUE);
                            if (firstPoint == null) {
                                firstPoint = edr.getCoordsGoogle();
                            }
                        }
                    }
                    mMap.addPolyline(po);
                    // pocka az to bude vykreslene
                    final View mapView = getSupportFragmentManager()
                            .findFragmentById(R.id.map)
                            .getView();
                    // newLatLngBounds without explicit size needs the map view to have its
                    // dimensions, so the camera fit waits for the first global layout.
                    if (mapView != null && mapView.getViewTreeObserver()
                            .isAlive()) {
                        mapView.getViewTreeObserver()
                                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            @SuppressLint("NewApi")
                            public void onGlobalLayout() {
                                // We check which build version we are using.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    mapView.getViewTreeObserver()
                                            .removeGlobalOnLayoutListener(this);
                                } else {
                                    mapView.getViewTreeObserver()
                                            .removeOnGlobalLayoutListener(this);
                                }
                                // Fits every route point inside the view with 50 px padding on
                                // each side.
                                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
                            }
                        });
                    }

                }
            } else {
                // With no extra data, the camera starts at the hotel at zoom 15.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DataSource.getHomeCoords(), 15));
            }
        }
        if (mMap != null) {
            // schova zoom a +
            mMap.getUiSettings().setZoomControlsEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            int tp;
            String mapType = DataSource.getMapType();
            // Offline, the stored map type is overridden with the normal map.
            if (!OSUtils.isOnline(this)) {
                mapType = "normal";
                // nebude zobrazeno
            }
            // Only "satellite" selects the satellite map; "normal" and any other value fall to the
            // normal map.
            switch (mapType) {
                case "normal":
                default:
                    tp = GoogleMap.MAP_TYPE_NORMAL;
                    break;
                case "satellite":
                    tp = GoogleMap.MAP_TYPE_SATELLITE;
                    break;
            }
            mMap.setMapType(tp);

            // The my-location layer is enabled only if the permission was already granted at setup
            // time.
            if (checkPermission()) {
                mMap.setMyLocationEnabled(true);
            }
        }
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it may start a request
     * with code 22 and returns false at once, so callers go on without location on this call. When
     * a rationale should be shown, it returns false without requesting.
     */
    private boolean checkPermission() {
        boolean result = false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // no explanation is shown and the permission is not requested again
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        22);

            }
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 22 matches the request made in checkPermission. The outcome is only logged; nothing
        // is retried here.
        switch (requestCode) {
            case 22: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.i("MapRouteActivity", "GPS permission granted");
                } else {
                    Log.w("MapRouteActivity", "GPS permission denied");
                }
            }
        }
    }

    /**
     * Starts routing from the user to the given point, in three steps: make sure location updates
     * are running, remove any earlier route lines, then route from the last known fix or wait for
     * one.
     */
    public void navigateTo(LatLng bod) {
        // kam chce jit uzivatel
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // Offline, no route is requested; the toast is shown and the spinner hidden.
        if (!OSUtils.isOnline(this)) {
            Toast.makeText(this, R.string.gps_offline, Toast.LENGTH_SHORT).show();
            setVisibility(mProgressDialog, false);
            return;
        }
        BitmapDescriptor userPin;
        // Any exception while creating the person pin descriptor closes the screen.
        try {
            userPin = BitmapDescriptorFactory.fromResource(R.drawable.mystay_pin_person);
        } catch (Exception e) {
            Toast.makeText(this, R.string.gps_gps, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // prvni chvili tu bude, pak poslu signal na zacatek hledani, to stejne bude potrvat, nez (pokud) mu da pozici
        // teprve az dostane pozici, tak tu bude dlouho 
        if (!mListeningLocation) {
            Criteria criteria = new Criteria();

            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            // An exception from either provider check leaves that flag false, which counts as
            // disabled.
            try {
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }
            try {
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }

            // pokud nemam ani gps a ani network
            if (gps_enabled == false && network_enabled == false) {
                // With both providers off, a dialog offers the location settings, and Cancel hides
                // the spinner. The method returns either way, so the user must tap the button
                // again after enabling a provider.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.gps_error)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                setVisibility(mProgressDialog, false);
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
                return;

            }
            setVisibility(mProgressDialog, true);
            try {
                // Picks among enabled providers, guided by the fine accuracy criteria, and asks
                // for updates at least 1000 ms apart with no minimum distance. If no provider is
                // found or permission is missing, the flag stays false and the next call tries
                // again; exceptions are swallowed.
                String bestProvider = locationManager.getBestProvider(criteria, true);
                if (bestProvider != null && checkPermission()) {
                    locationManager.requestLocationUpdates(bestProvider, 1000, 0, locationListener);
                    mListeningLocation = true;
                }
            } catch (Exception ex) {
            }

        }

        // smaze pripadne nakreslene cary
        if (mNav != null) {
            // Lines from the previous Navigator are removed so only the newest route stays on the
            // map.
            List<Polyline> lines = mNav.getPathLines();
            for (Polyline pl : lines) {
                pl.remove();
            }
        }
        setVisibility(mProgressDialog, true);
        try {
            // An exception here is only logged, and the spinner shown just above stays visible.
            LatLng currentPos = getLastKnownPosition();
            if (currentPos != null) {
                // pokud to uz zaznamenal
                // nastavim stejne klidne na novo, kdyby uzivatel hybal.. ale nechci to vracet tam, kam mel z puvodni pozice
                // tzn vim, ze je tam, kde predtim byl.. a vzdy startuji trasu odtamtud, nesledovat ho
                String stayHere = getResources().getString(R.string.gps_here);
                mMap.addMarker(new MarkerOptions().position(currentPos).title(stayHere).icon(userPin));
                // The route starts at the recorded fix and does not follow later movement. The
                // travel mode comes from MapUtils, and findDirections delivers its result to
                // onPathSetListener.
                mNav = new Navigator(mMap, currentPos, bod);
                mNav.setOnPathSetListener(this);
                int travelMode = MapUtils.getTravelMode(this);
                mNav.setMode(travelMode, 0, -1);
                mNav.findDirections(false);
                // The spinner is hidden right after the request is sent; onPathSetListener hides
                // it again when the answer arrives.
                setVisibility(mProgressDialog, false);
            } else {
                // No fix yet: the target is stored and OnLocationChangedLatLng finishes the job.
                // Another tap before a fix arrives replaces the stored target.
                mWaitPosition = true;
                mWaitPoint = bod;
            }
        } catch (Exception ex) {
            Log.e("MapRouteActivity", "getLastKnownPosition", ex);
        }
    }

    /**
     * Checks the last fix of every enabled provider and keeps the one with the smallest accuracy
     * radius, without regard to the fix's age. For example, GPS at 12 m beats network at 40 m.
     * Returns null when permission is missing or no provider has a fix.
     */
    private LatLng getLastKnownPosition() {
        // ziska posledni znamou pozici
        Location bestLocation = null;
        if(checkPermission()) {
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                Location currentLocation = locationManager.getLastKnownLocation(provider);
                if (currentLocation != null) {
                    if (bestLocation == null || currentLocation.getAccuracy() < bestLocation.getAccuracy()) {
                        bestLocation = currentLocation;
                    }
                }
            }
        }
        LatLng result = null;
        if (bestLocation != null) {
            result = new LatLng(bestLocation.getLatitude(), bestLocation.getLongitude());
        }
        return result;
    }

    /**
     * Hides the spinner and reports only the first route. The toast appears only when that route
     * has exactly one leg with non-empty distance and duration.
     */
    @Override
    public void onPathSetListener(Directions directions) {
        // vyplivne siri cestu po uspenem nacteni z google
        setVisibility(mProgressDialog, false);
        if (directions != null) {
            List<Route> routes = directions.getRoutes();
            if (routes != null && routes.size() > 0) {
                Route route = routes.get(0); // jedina, ta prvni          
                if (route != null) {
                    // info z te routy
                    List<Legs> legs = route.getLegs();
                    if (legs != null && legs.size() == 1) {
                        Legs leg = legs.get(0);
                        if (leg != null && !TextUtils.isEmpty(leg.getLegDistance()) && !TextUtils.isEmpty(leg.getLegDuration())) {
                            String vzdalenost = getResources().getString(R.string.direction_distance);
                            String zabere = getResources().getString(R.string.direction_take);
                            // Labels and values are joined with a space only after each label.
                            // With labels A and B, distance 1.2 km and duration 15 mins, the text
                            // is "A 1.2 kmB 15 mins".
                            String tmp = vzdalenost + " " + leg.getLegDistance() + zabere + " " + leg.getLegDuration();
                            // napisu uzivateli
                            Toast.makeText(this, tmp, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void OnLocationChangedLatLng(LatLng pos) {
        // Acts only while navigateTo is waiting for a position; any other fix is ignored.
        if (mWaitPosition && (mWaitPoint != null)) {
            // pokud ziskal pozici a ceka na ni
            if (pos != null) {
                // Repeats the routing steps from navigateTo with the new position; the two should
                // be changed together.
                BitmapDescriptor userPin = BitmapDescriptorFactory.fromResource(R.drawable.mystay_pin_person);
                String stayHere = getResources().getString(R.string.gps_here);
                mMap.addMarker(new MarkerOptions().position(pos).title(stayHere).icon(userPin));
                mNav = new Navigator(mMap, pos, mWaitPoint);
                mNav.setOnPathSetListener(this);
                mNav.setMode(MapUtils.getTravelMode(this), 0, -1);
                mNav.findDirections(false);
                setVisibility(mProgressDialog, false);
            }
            // Cleared after the first callback even when pos is null, so a null fix drops the
            // pending route until the user taps again.
            mWaitPosition = false;
        }


    }

    /**
     * Only the LatLng callback drives routing; the Location variant is ignored.
     */
    @Override
    public void OnLocationChangedLocation(Location pos) {

    }

}
