/*
 * Shows a set of places as Google Map markers, with a list below the map that has sticky category
 * headers. It can also lead from the user's position to a chosen marker. onCreate reads the intent
 * extras: either one target point, or a menu page plus a category mode. Each onResume first checks
 * that Play Services is available and then calls updateListContent, which builds the place list
 * either from the single point or from the database. setupMap runs only the first time; after
 * that, updateMarkers rebuilds the pins whenever the zoom crosses level 14 or the filter changes.
 * Marker ids are linked to Location entries through mMarkers, and the info window buttons, the
 * info window click and the list clicks all read that map. A direction request goes through
 * navigateTo. If no position is known yet, it waits for a location callback, and onPathSetListener
 * then shows the route's distance and duration.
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.otto.Subscribe;
import com.tyczj.mapnavigator.Directions;
import com.tyczj.mapnavigator.Legs;
import com.tyczj.mapnavigator.Navigator;
import com.tyczj.mapnavigator.Route;

import cz.solvivel.mystay.BusProvider;
import cz.solvivel.mystay.OnInfoWindowElemTouchListener;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.audio.AudioPlayerHelper;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.interfaces.OnLocationChanged;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.EventNavigation;
import cz.solvivel.mystay.models.Location;
import cz.solvivel.mystay.models.LocationCategory;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.ui.activities.DetailHtmlActivity;
import cz.solvivel.mystay.ui.activities.OfflineHelpActivity;
import cz.solvivel.mystay.ui.activities.PrefsActivity;
import cz.solvivel.mystay.ui.activities.StreetViewActivity;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.fragments.NavigationDrawerFragment;
import cz.solvivel.mystay.ui.view.MapWrapperLayout;
import cz.solvivel.mystay.utils.BitmapUtils;
import cz.solvivel.mystay.utils.FontUtils;
import cz.solvivel.mystay.utils.MapUtils;
import cz.solvivel.mystay.utils.OSUtils;
import cz.solvivel.mystay.utils.UnitUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

// Screen - Mapa
public class MapDetailActivityEx extends MyStayFragmentActivity implements AdapterView.OnItemClickListener, Navigator.OnPathSetListener, OnLocationChanged {

    private final static String TAG = "MapDetailActivityEx";
    /**
     * Request code for PrefsActivity. onActivityResult does nothing with the result of this
     * request.
     */
    private static final int SETTINGS = 8000;
    /**
     * Request code whose result makes the activity finish. onResume passes the same value, 1002,
     * to the Play Services error dialog, so a result from that dialog's resolution also closes the
     * map.
     */
    private static final int LICENSE = 1002;
    /**
     * Request code for the detail, Street View and offline help screens, and for the static
     * launchers below. A result that carries FINISH=true is passed back to the caller, and the
     * activity then finishes.
     */
    private final static int OPEN_EXTERNAL = 3000;
    /**
     * Set only by setupMap and updateMarkers from the map fragment. It stays null until the first
     * setup, which is why onClick and onItemClick check it first.
     */
    private GoogleMap mMap;
    /**
     * Becomes true after the first setupMap. From then on, updateListContent no longer sets up the
     * map, and callers rebuild the pins through updateMarkers instead.
     */
    private boolean mIsInitialized;
    /**
     * Maps a Marker.getId() to the Location behind it: the hotel, each place, and the user's own
     * position. It is cleared whenever the map is cleared, because the ids of the old markers no
     * longer exist.
     */
    private Map<String, Location> mMarkers;
    private MenuPage mMenuPage;
    /**
     * Gets the map and a bottom offset equal to the current pin height, so the custom info window
     * sits above the pin.
     */
    private MapWrapperLayout mMapWrapperLayout;
    /**
     * One inflated view that is reused as the info window for every marker. getInfoContents
     * refills it each time a window opens.
     */
    private ViewGroup infoWindow;
    private TextView infoTitle;

    /**
     * Points of the last route that was found. updateMarkers redraws them as a polyline after it
     * clears the map, and navigateTo empties the list before each new request.
     */
    private List<LatLng> mPath;
    /**
     * Navigator of the current route. navigateTo removes its lines from the map before it starts a
     * new one.
     */
    private Navigator mNav;
    /**
     * Subcategories of the menu page, loaded in updateListContent and handed to the filter drawer.
     */
    private List<LocationCategory> mListCategory;
    // -1 = vsechny kategorie bez filtru
    // 0 =vyuzivan predek
    private int fk_category;
    /**
     * Single target point from the intent extras. When it is set, the camera centres on it at zoom
     * 15. setupMap also sets it to the hotel position when there are no places.
     */
    private LatLng mCoords;
    /**
     * Adds the hotel marker when true. onCreate uses true when the extra is missing.
     */
    private boolean mCoordsHome;
    private String mCoordsTitle;
    private String mTitle;
    /**
     * Touch listener of the direction button in the shared info window. getInfoContents gives it
     * the marker whose window is open.
     */
    private OnInfoWindowElemTouchListener infoButtonListener;
    /**
     * Touch listener of the play button in the shared info window. It gets its marker the same
     * way.
     */
    private OnInfoWindowElemTouchListener infoButtonListener1;
    private ImageView mArrow;
    private RelativeLayout mListContent;
    private ProgressBar mProgressDialog;
    private MapAdapter mAdapter;
    /**
     * Places now on the map and in the list. The camera listener passes this list to updateMarkers
     * when it rebuilds the pins after a zoom change.
     */
    private List<Location> mListCache;
    private Handler mHandler;
    /**
     * Route line that updateMarkers draws from mPath, kept so navigateTo can remove it.
     */
    private Polyline mPathPolyLine;
    private LocationManager locationManager;
    private MyStayLocationListener locationListener;
    /**
     * True while locationListener is registered. onPause clears it after removing the updates.
     */
    private boolean mListeningLocation;
    /**
     * One-shot flag set by the location button. The next fix moves the camera once, and the flag
     * is then cleared.
     */
    private boolean mTrackMyPosition;
    /**
     * Hotel marker. The home button opens its info window.
     */
    private Marker mHomeMark;
    /**
     * Height of the large pin plus 20 dp, set in setupMap. It is used as the info window offset
     * from zoom 14 on.
     */
    private int icon_height_normal;
    /**
     * True means every place shows the small dot pin. The camera listener sets it to false from
     * zoom 14 on and back to true below that.
     */
    private boolean mShowSmallPin;
    /**
     * Whether the list panel under the map is visible. toggleInfoWindow flips it.
     */
    private boolean mShowList;
    /**
     * Marker of the user's position, created at most once. updateMarkers sets it to null after
     * clearing the map, so the next fix or location click creates it again.
     */
    private Marker mMyPositionMarker;
    /**
     * Target of a direction request that waits for the first position fix.
     */
    private LatLng mWaitPoint;
    /**
     * Set when navigateTo had no position yet. OnLocationChangedLatLng reads it and clears it, and
     * onPause drops it.
     */
    private boolean mWaitPosition;
    /**
     * Holds the composed category pins by icon name, so makeIcon draws each icon only once.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * Height of the dot pin plus 20 dp. It is the info window offset below zoom 14.
     */
    private int icon_height_dot;
    /**
     * Plays a place's audio note from the info window. It is started in onResume and unbound in
     * onPause.
     */
    private AudioPlayerHelper mAudio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout id comes from the base class lookup, which gets a layout name and the
        // built-in layout id.
        int layoutID = getTemplateLayoutId(this, "activity_map_detail_ex", R.layout.activity_map_detail_ex);
        setContentView(layoutID);

        // ne static muze byt vice instanci
        mMarkers = new HashMap<String, Location>();
        // The fields are reset here because each new instance starts with no route, no pending
        // target and no markers.
        mPath = new ArrayList<LatLng>();
        mCoords = null;
        mListeningLocation = false;
        mTrackMyPosition = false;
        mWaitPosition = false;
        mWaitPoint = null;
        mIsInitialized = false;
        mShowSmallPin = true;
        icon_height_normal = 0;
        icon_height_dot = 0;
        // These hide flags are local and only matter inside onCreate. They stay false when there
        // are no extras.
        boolean mHideList = false;
        boolean mHideFilter = false;

        mHandler = new Handler();

        // Cache

        // Maximum memory available to the VM, in bytes.
        final int memClass = (int) Runtime.getRuntime().maxMemory();

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = memClass / 8;

        // The limit counts bytes, because sizeOf returns each bitmap's byte size. For example,
        // with a 64 MB heap limit the cache may hold 8 MB of composed pins before the least
        // recently used ones are dropped.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in bytes rather than number
                // of items.
                return BitmapUtils.getSizeInBytes(bitmap);
            }
        };

        mAudio = new AudioPlayerHelper(this);

        // The listener is built with this activity, which implements OnLocationChanged. It is only
        // registered later, in enableLocationListener.
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyStayLocationListener(this);

        mArrow = (ImageView) findViewById(R.id.arrow);
        mListContent = (RelativeLayout) findViewById(R.id.listContent);

        mShowList = true;

        // Every button below is routed to this activity's onClick.
        setOnClick(R.id.mapStreetView, this);
        setOnClick(R.id.mapSettings, this);
        setOnClick(R.id.iconLeft, this);
        setOnClick(R.id.backButton, this);
        setOnClick(R.id.znak, this);
        setOnClick(R.id.grip, this);
        setOnClick(R.id.mapFilter, this);
        setOnClick(R.id.mapHome, this);
        setOnClick(R.id.mapLocation, this);
        setOnClick(R.id.offline, this);


        ////////////////// NASTAVENI INTENT
        Intent intent = getIntent();

        // With no extras, mMenuPage and mCoords stay null and fk_category stays at its field
        // default of 0.
        Bundle extras = intent.getExtras();
        if (extras != null) {

            mMenuPage = extras.getParcelable("mappage");
            // Coordinates arrive as strings, as GotoCoords and GotoHotel write them.
            // Double.valueOf throws a NumberFormatException for a value that is not a number.
            if (extras.containsKey("coords_lat") && extras.containsKey("coords_lng")) {
                String lat = extras.getString("coords_lat");
                String lng = extras.getString("coords_lng");
                if (lat != null && lng != null) {
                    double dLat = Double.valueOf(lat);
                    double dLon = Double.valueOf(lng);
                    mCoords = new LatLng(dLat, dLon);

                    // tady nastavim skryti listu ...
                    mListContent.setVisibility(View.GONE);
                    // In single point mode the list starts hidden, and the grip loses its click
                    // listener and its arrow, so the list cannot be opened.
                    mArrow.setImageResource(R.drawable.ic_icon_up);
                    mShowList = false;
                    // disable on click
                    RelativeLayout arrowGrip = (RelativeLayout) findViewById(R.id.grip);
                    arrowGrip.setOnClickListener(null);
                    mArrow.setVisibility(View.INVISIBLE);
                }
            }
            mCoordsTitle = extras.getString("coords_title");
            // A missing coords_home extra counts as true, so the hotel marker is shown.
            mCoordsHome = extras.getBoolean("coords_home", true);
            mTitle = extras.getString("title");

            mHideList = extras.getBoolean("hide_list");
            mHideFilter = extras.getBoolean("hide_filter");
            // A missing categorie extra gives -1, which means all categories. That is different
            // from the 0 the field keeps when the intent has no extras at all.
            fk_category = extras.getInt("categorie", -1);
        }

        // Hiding the list also hides the filter button and the arrow, so neither can bring the
        // list back.
        if (mHideList) {
            setVisibility(R.id.mapFilter, false);
            setVisibility(R.id.arrow, false);
            mListContent.setVisibility(View.GONE);
            mShowList = false;
        }

        if(mHideFilter) {
            setVisibility(R.id.mapFilter, false);
        }

        // The info text stays empty until onPathSetListener writes the distance and duration of a
        // route.
        setTextView(R.id.info, "");

        List<Location> mLocationsData = new ArrayList<Location>();
        StickyListHeadersListView mStickyList = (StickyListHeadersListView) findViewById(R.id.list);
        // The adapter starts with an empty list. updateListContent and updateMarkers later give it
        // the real places.
        mAdapter = new MapAdapter(this, mLocationsData);
        mStickyList.setAdapter(mAdapter);
        mStickyList.setOnItemClickListener(this);
        mProgressDialog = (ProgressBar) findViewById(R.id.progress);

        setColorFilter(R.id.arrow, R.color.mystay_grip_arrow);
        setColorFilter(R.id.mapLocationIcon, R.color.mystay_button_text);
        setColorFilter(R.id.mapSettingsIcon, R.color.mystay_button_text);
        setColorFilter(R.id.mapStreetViewIcon, R.color.mystay_button_text);
        setColorFilter(R.id.mapHomeIcon, R.color.mystay_button_text);

        mMapWrapperLayout = (MapWrapperLayout) findViewById(R.id.map_relative_layout);

        // We want to reuse the info window for all the markers,
        // so let's create only one class member instance
        layoutID = getTemplateLayoutId(this, "custom_infownd2", R.layout.custom_infownd2);
        // The parent is passed only to get layout parameters. The view is not attached, because
        // the map shows it as an info window.
        infoWindow = (ViewGroup) getLayoutInflater().inflate(layoutID, mMapWrapperLayout, false);
        infoTitle = (TextView) infoWindow.findViewById(R.id.title);

        TextView mTextTitle = (TextView) findViewById(R.id.textTitle);

        FontUtils.styleFont(infoTitle, getAssets());

        // The header title is chosen in this order: the explicit title extra, then the menu page
        // title, then the coordinate title. If all three are empty, the title view keeps its
        // layout visibility.
        if (mTextTitle != null && !TextUtils.isEmpty(mTitle)) {
            mTextTitle.setText(mTitle);
            mTextTitle.setVisibility(View.VISIBLE);
        } else if (mTextTitle != null && mMenuPage != null && !TextUtils.isEmpty(mMenuPage.title)) {
            mTextTitle.setText(mMenuPage.title);
            mTextTitle.setVisibility(View.VISIBLE);
        } else if (mTextTitle != null && !TextUtils.isEmpty(mCoordsTitle)) {
            mTextTitle.setText(mCoordsTitle);
            mTextTitle.setVisibility(View.VISIBLE);
        }
        // Setting custom OnTouchListener which deals with the pressed state
        // so it shows up
        initInfoButtons();
        // Applied after the buttons are set up, so the fonts also reach views created above.
        styleFont();
    }

    /**
     * Both buttons sit in the one shared info window, and each listener acts on the marker that
     * getInfoContents gave it. The direction button closes the window and calls navigateTo with
     * the marker position, except for the user's own position marker. The play button needs a
     * network connection and plays the place's audio note.
     */
    private void initInfoButtons() {
        Button infoButton = (Button) infoWindow.findViewById(R.id.button);
        Button infoButton1 = (Button) infoWindow.findViewById(R.id.button1);

        infoButtonListener = new OnInfoWindowElemTouchListener(infoButton, R.drawable.btn_direction_normal, R.drawable.btn_direction_pressed) {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
                marker.hideInfoWindow();
                // When mMarkers is empty, the marker cannot be checked, so navigation starts
                // anyway.
                if (mMarkers != null && !mMarkers.isEmpty()) {
                    Location loc = mMarkers.get(marker.getId());
                    // No route is searched to the user's own position marker.
                    if (loc != null && loc.mMyLocation) {
                        // nic
                    } else {
                        navigateTo(marker.getPosition());
                    }
                } else {
                    navigateTo(marker.getPosition());
                }
            }
        };
        infoButton.setOnTouchListener(infoButtonListener);

        infoButtonListener1 = new OnInfoWindowElemTouchListener(infoButton1, R.drawable.btn_play_normal, R.drawable.btn_play_pressed) {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
                // Audio is streamed from a URL, so an offline device only gets a toast.
                if (OSUtils.isOnline(MapDetailActivityEx.this)) {
                    if (mMarkers != null && mMarkers.size() > 0) {
                        Location loc = mMarkers.get(marker.getId());
                        // Places without an audio note do nothing here. getInfoContents hides this
                        // button for them anyway.
                        if (loc != null && !TextUtils.isEmpty(loc.anotation_sound)) {
                            // play anotation_sound
                            String url = loc.anotation_sound;
                            if (url != null) {
                                mAudio.playAudioFromUrl(url, loc.getTitle());
                            }
                        }
                    }
                } else {
                    String msg = getResources().getString(R.string.network_offline);
                    Toast.makeText(MapDetailActivityEx.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        };
        infoButton1.setOnTouchListener(infoButtonListener1);
    }

    /**
     * A key that is already present keeps its bitmap, and the new one is not stored.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * A category filter other than -1 shows the background image only before the map has been set
     * up. The reload itself is left to updateListContent.
     */
    public void updateUI() {

        if (fk_category != -1 && !mIsInitialized) {
            setBgDrawable(R.drawable.bg1);
        }

        updateListContent();
    }

    @Override
    public void onClick(View v) {

        // The FINISH flag tells the calling screen to close as well, so the whole chain of screens
        // unwinds back.
        if (v.getId() == R.id.iconLeft || v.getId() == R.id.znak) {
            Intent resultData = new Intent();
            resultData.putExtra("FINISH", true);
            setResult(RESULT_OK, resultData);
            finish();
        }
        else if (v.getId() == R.id.mapHome) {
            if (mMap != null) {
                // After the camera reaches the hotel at zoom 15, the home info window opens 500 ms
                // later. A cancelled animation opens nothing.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(DataSource.getHomeCoords(), 15), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        if (mHomeMark != null) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Marker mark = mHomeMark;
                                    if (!mark.isInfoWindowShown()) {
                                        mark.showInfoWindow();
                                    }
                                }
                            }, 500);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        } else if (v.getId() == R.id.mapSettings) {
            startActivityForResult(new Intent(this, PrefsActivity.class), SETTINGS);
        } else if (v.getId() == R.id.mapLocation && mMap != null) {
            // The next fix moves the camera once, because OnLocationChangedLocation checks this
            // flag and then clears it.
            mTrackMyPosition = true;
            LatLng pos = getLastKnownPosition();
            if (pos != null) {
                // A known last position gets the person marker at once, without waiting for the
                // listener. The animation starts from the marker's current spot, so a marker that
                // was just added stays where it is.
                mMap.animateCamera(CameraUpdateFactory.newLatLng(pos));
                // kdyz mam znam poslednim stavu addnu marker
                addMyPositionmarker(pos);
                // A Location built this way has no bearing, so the marker's rotation moves toward
                // 0.
                android.location.Location location = new android.location.Location("");
                location.setLatitude(pos.latitude);
                location.setLongitude(pos.longitude);
                animateMarker(mMyPositionMarker, location);
            }
            // The listener is still registered, so later fixes keep the person marker up to date.
            enableLocationListener();
        } else if (v.getId() == R.id.mapFilter) {
            // The drawer replaces the container under a named back stack entry. That is why
            // popBackStack in onEventNavigation closes it.
            NavigationDrawerFragment mFragmentDrawer = NavigationDrawerFragment.newInstance();
            mFragmentDrawer.setData(mListCategory);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right_2, R.anim.slide_out_right_2, R.anim.slide_out_right_2, R.anim.slide_out_right_2);
            ft.replace(R.id.container, mFragmentDrawer);
            ft.addToBackStack("kategories");
            ft.commit();

        } else if (v.getId() == R.id.grip) {
            toggleInfoWindow();
        } else if (v.getId() == R.id.badge) {
            Toast.makeText(this, "Info Wnd", Toast.LENGTH_SHORT).show();
        } else if (v.getId() == R.id.mapStreetView) {
            // navigovat POI
            Object posObj = v.getTag();
            if (posObj instanceof LatLng) {
                LatLng toPos = (LatLng) posObj;
                Intent intent = new Intent(this, StreetViewActivity.class);
                intent.putExtra("lat", String.valueOf(toPos.latitude));
                intent.putExtra("lon", String.valueOf(toPos.longitude));
                startActivityForResult(intent, OPEN_EXTERNAL);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        } else if (v.getId() == R.id.offline) {
            Intent intent = new Intent(this, OfflineHelpActivity.class);
            startActivityForResult(intent, OPEN_EXTERNAL);
        } else if (v.getId() == R.id.backButton) {
            // Unlike the left icon and the sign, this back button returns no FINISH flag, so only
            // this screen closes.
            finish();
        }
    }

    /**
     * The color filter is set again on each toggle, because setImageResource puts in a new
     * drawable without the earlier filter.
     */
    private void toggleInfoWindow() {
        if (mShowList) {
            mListContent.setVisibility(View.GONE);
            mArrow.setImageResource(R.drawable.ic_icon_up);
            int color1 = getResources().getColor(R.color.mystay_grip_arrow);
            mArrow.getDrawable().setColorFilter(color1, PorterDuff.Mode.SRC_ATOP);
            mArrow.invalidate();
            mShowList = false;
        } else {
            mListContent.setVisibility(View.VISIBLE);
            mArrow.setImageResource(R.drawable.ic_icon_down);
            int color1 = getResources().getColor(R.color.mystay_grip_arrow);
            mArrow.getDrawable().setColorFilter(color1, PorterDuff.Mode.SRC_ATOP);
            mArrow.invalidate();
            mShowList = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so bus events only arrive while the screen
        // is in front.
        BusProvider.getInstance().register(this);

        int retMaps = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Without Play Services no map is set up or filled. The user only sees the error dialog,
        // if there is one, and a toast.
        if (retMaps != ConnectionResult.SUCCESS) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(retMaps, this, 1002);
            if (errorDialog != null)
                errorDialog.show();
            Toast.makeText(this, R.string.gps_gps, Toast.LENGTH_SHORT).show();
        } else {
            mAudio.startAudioPlayer(null);
            // Runs on every resume. The map itself is set up only once, because of mIsInitialized.
            updateListContent();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);

        mAudio.unbindService();

        // A direction request that was still waiting for a fix is dropped when the screen leaves.
        mWaitPosition = false;
        mWaitPoint = null;

        // Updates are removed and the flag is cleared, so the next location request registers the
        // listener again.
        if (mListeningLocation && locationManager != null) {
            locationManager.removeUpdates(locationListener);
            mListeningLocation = false;
        }
    }

    @Override
    public ImageView getBgImageView() {
        // Gives the base class the view for the background that setBgDrawable sets.
        return (ImageView) findViewById(R.id.bg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SETTINGS) {
            // nothing to do after returning from settings
        } else if (requestCode == LICENSE) {
            finish();
        } else if (data != null) {
            boolean fin = data.getBooleanExtra("FINISH", false);
            if (fin) {
                Intent resultData = new Intent();
                resultData.putExtra("FINISH", true);
                setResult(RESULT_OK, resultData);
                finish();
            }
        }
    }

    private void setUpMapIfNeeded(List<Location> list) {
        if (!mIsInitialized) {
            setupMap(list);
            mIsInitialized = true;
        }
    }

    /**
     * Looks the views up under the given parent, so the buttons inside the detached info window
     * can be reached. Ids that are not found are skipped, and hidden views are GONE, which frees
     * their space.
     */
    private void setVisibility(View parentView, boolean visibility, int... views) {

        if (parentView == null) {
            return;
        }

        for (int view : views) {
            View childView = parentView.findViewById(view);
            if (childView != null) {
                childView.setVisibility(visibility ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Clears the map and marker table, measures the pin heights for the info window offset, and
     * picks the map type. It then adds the hotel and place markers and sets up the info window,
     * click and zoom listeners. Last, it places the camera on the single point or fits all places
     * once the map view has been laid out.
     */
    public void setupMap(List<Location> list) {

        boolean useBuilder = false;

        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        BitmapDescriptor bluePin = BitmapDescriptorFactory.fromResource(R.drawable.mystay_pin3);
        BitmapDescriptor audioPin = BitmapDescriptorFactory.fromResource(R.drawable.mystay_pin_play3);
        BitmapDescriptor dotPin = BitmapDescriptorFactory.fromResource(R.drawable.mystay_pin_dot3);
        BitmapDescriptor homePin = BitmapDescriptorFactory.fromResource(R.drawable.mystay_pin_home3);

        // Used by newLatLngBounds below as the margin in pixels around the fitted places.
        final int padding = 20; // offset from edges of the map in pixels

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        mMap = mapFragment.getMap();

        // Starts from an empty map and an empty marker table, so no entry points to a marker id
        // that no longer exists.
        mMap.clear();
        mMarkers.clear();
        mHomeMark = null;

        // The bitmaps are decoded only to read their heights and are recycled at once.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.mystay_pin_dot3);
        if (bmp != null) {
            icon_height_dot = bmp.getHeight();
            bmp.recycle();
            bmp = null;
        }
        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.mystay_pin3);
        if (bmp != null) {
            icon_height_normal = bmp.getHeight();
            bmp.recycle();
            bmp = null;
        }

        // 20 dp are added to each pin height for the gap above the pin. For example, a 60 px pin
        // on a screen with 2 px per dp gives 60 + 40 = 100 px.
        icon_height_dot += (int) UnitUtils.convertDpToPixel(20, this);
        icon_height_normal += (int) UnitUtils.convertDpToPixel(20, this);
        if (mShowSmallPin)
            mMapWrapperLayout.init(mMap, icon_height_dot);
        else {
            mMapWrapperLayout.init(mMap, icon_height_normal);

        }

        // nastaveni mapy
        String mapType = DataSource.getMapType();

        // Offline, the normal map type is used in place of the saved setting.
        if (!OSUtils.isOnline(this)) {
            mapType = "normal";
        }

        // Any value other than "satellite" falls to the default case and gives the normal map.
        switch (mapType) {
            default:
            case "normal":
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case "satellite":
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
        }
        // The built-in location layer is off. The user's position is shown with the custom person
        // marker instead.
        mMap.setMyLocationEnabled(false);

        // The hotel gets a Location entry with no audio note and mMyLocation false, so its info
        // window shows only the direction button.
        if (mCoordsHome) {
            // default (hotel) is present
            String hotelName = getResources().getString(R.string.hotel);
            Marker markerHome;
            if (mShowSmallPin)
                markerHome = mMap.addMarker(new MarkerOptions().position(DataSource.getHomeCoords()).title(hotelName).icon(dotPin));
            else
                markerHome = mMap.addMarker(new MarkerOptions().position(DataSource.getHomeCoords()).title(hotelName).icon(homePin));

            builder.include(DataSource.getHomeCoords());
            LatLng posHome = DataSource.getHomeCoords();
            Location loc = new Location();
            loc.lat = (float) posHome.latitude;
            loc.lon = (float) posHome.longitude;
            loc.title = hotelName;
            loc.categoryName = null;
            loc.mData = markerHome;
            loc.useDetail = true;
            mMarkers.put(markerHome.getId(), loc);
            mHomeMark = markerHome;
        }

        // Set a listener for info window events.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                infoTitle.setText(marker.getTitle());

                infoButtonListener.setMarker(marker);
                infoButtonListener1.setMarker(marker);

                // Places without audio show only the direction button, places with audio show both
                // buttons, and the user's own marker shows neither. A marker with no entry keeps
                // the buttons as the last window left them.
                Location loc = mMarkers.get(marker.getId());
                if (loc != null) {
                    if (TextUtils.isEmpty(loc.anotation_sound) && !loc.mMyLocation) {
                        setVisibility(infoWindow, true, R.id.button0_delitko, R.id.button0_container);
                        setVisibility(infoWindow, false, R.id.button1_delitko, R.id.button1_container);
                    } else if (!TextUtils.isEmpty(loc.anotation_sound) && !loc.mMyLocation) {
                        setVisibility(infoWindow, true, R.id.button0_delitko, R.id.button0_container);
                        setVisibility(infoWindow, true, R.id.button1_delitko, R.id.button1_container);
                    } else if (loc.mMyLocation) {
                        setVisibility(infoWindow, false, R.id.button0_delitko, R.id.button0_container);
                        setVisibility(infoWindow, false, R.id.button1_delitko, R.id.button1_container);
                    }
                }

                // We must call this to set the current marker and infoWindow references
                // to the MapWrapperLayout
                mMapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);
                // Street View opens at the point whose info window is shown.
                findViewById(R.id.mapStreetView).setTag(marker.getPosition());
                return infoWindow;
            }
        });

        // Opens the HTML detail only for places that have content. The audio URL is added only
        // when there is one.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker paramMarker) {
                Log.i(TAG, "setOnInfoWindowClickListener");
                String id = paramMarker.getId();
                Location loc = mMarkers.get(id);
                if (loc != null && !TextUtils.isEmpty(loc.content)) {
                    Intent intent = new Intent(MapDetailActivityEx.this, DetailHtmlActivity.class);
                    intent.putExtra("title", loc.title);
                    intent.putExtra("content", loc.content);
                    intent.putExtra("image", loc.annotation_image);
                    intent.putExtra("thumb", loc.annotation_image_thumb);
                    if (!TextUtils.isEmpty(loc.anotation_sound)) {
                        intent.putExtra("audio", loc.anotation_sound);
                    }
                    startActivityForResult(intent, OPEN_EXTERNAL);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });

        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

                // The zoom is rounded down before the test. For example, 14.7 becomes 14 and gives
                // large pins, and 13.9 becomes 13 and gives dots. Markers are rebuilt only when
                // the threshold is crossed, not on every camera move.
                float iZoom = (float) Math.floor(cameraPosition.zoom);
                if (iZoom >= 14.0f) {
                    if (mShowSmallPin) {
                        mShowSmallPin = false;
                        mMapWrapperLayout.setBottomOffset(icon_height_normal);
                        updateMarkers(mListCache);
                    }
                } else {
                    if (!mShowSmallPin) {
                        mShowSmallPin = true;
                        mMapWrapperLayout.setBottomOffset(icon_height_dot);
                        updateMarkers(mListCache);
                    }
                }
            }
        });

        // With no places, the camera centres on the hotel, because mCoords is set here.
        if (list.size() == 0) {
            // not have POI
            builder.include(DataSource.getHomeCoords());
            mCoords = DataSource.getHomeCoords();
        }

        for (Location loc : list) {

            LatLng coords = loc.getCoordsGoogle();
            String title = loc.title;
            if (TextUtils.isEmpty(title)) {
                title = loc.getTitle();
            }
            Marker marker;
            // A composed category icon is used only for large pins without audio. An audio note
            // always shows the play pin, and small pins are always dots.
            BitmapDescriptor iconDes = bluePin;
            if (!TextUtils.isEmpty(loc.icon)) {
                Bitmap bmpIcon = makeIcon(loc.icon);
                // an icon name without a resource keeps the blue pin
                if (bmpIcon != null)
                    iconDes = BitmapDescriptorFactory.fromBitmap(bmpIcon);
            }

            builder.include(coords);
            useBuilder = true;

            if (TextUtils.isEmpty(loc.anotation_sound)) {
                if (mShowSmallPin)
                    marker = mMap.addMarker(new MarkerOptions().position(coords).title(title).icon(dotPin));
                else
                    marker = mMap.addMarker(new MarkerOptions().position(coords).title(title).icon(iconDes));
            } else {
                if (mShowSmallPin)
                    marker = mMap.addMarker(new MarkerOptions().position(coords).title(title).icon(dotPin));
                else
                    marker = mMap.addMarker(new MarkerOptions().position(coords).title(title).icon(audioPin));
            }

            // mData keeps the marker, so a list click can open that marker's info window.
            loc.mData = marker;
            loc.useDetail = true;
            mMarkers.put(marker.getId(), loc);


        }

        // A single point wins over fitting all places: the camera moves there at zoom 15.
        if (mCoords != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mCoords, 15));
        } else if (useBuilder) {

            // newLatLngBounds needs the map's size, so the fit waits for the first layout pass.
            // The listener removes itself first, so it runs only once.
            final View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();
            if (mapView != null &&
                    mapView.getViewTreeObserver() != null &&
                    mapView.getViewTreeObserver().isAlive()) {
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @SuppressLint("NewApi")
                    // We check which build version we are using.
                    @Override
                    public void onGlobalLayout() {
                        // Before API 16 the listener is removed with the older method name.
                        if (Build.VERSION.SDK_INT < 16) {
                            mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
                    }
                });
            }
        }
    }

    /**
     * Moves the marker in a straight line from its current position and rotation to the new fix
     * over 500 ms, one frame about every 16 ms. For example, at 250 ms t is 0.5 and the marker
     * sits halfway. Posting stops once t reaches 1. The marker must not be null.
     */
    public void animateMarker(final Marker marker, final android.location.Location locPos) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final LatLng startLatLng = marker.getPosition();
        final double startRotation = marker.getRotation();
        final long duration = 500;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / duration);

                // Longitude and latitude are mixed separately. This is plain linear interpolation
                // of the coordinates, not a great circle path.
                double lng = t * locPos.getLongitude() + (1 - t) * startLatLng.longitude;
                double lat = t * locPos.getLatitude() + (1 - t) * startLatLng.latitude;
                // A location without a bearing has 0, so the marker turns back to north.
                float rotation = (float) (t * locPos.getBearing() + (1 - t) * startRotation);

                marker.setPosition(new LatLng(lat, lng));
                marker.setRotation(rotation);

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    // Rebuilds all markers on the map (e.g. after the pin size changes)
    public void updateMarkers(List<Location> list) {
        // Works like setupMap, with these differences: it redraws the stored route, forgets the
        // person marker, does not move the camera, and gives the list to the adapter. The list
        // must not be null.
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        BitmapDescriptor bluePin = BitmapDescriptorFactory.fromResource(R.drawable.mystay_pin3);
        BitmapDescriptor audioPin = BitmapDescriptorFactory.fromResource(R.drawable.mystay_pin_play3);
        BitmapDescriptor dotPin = BitmapDescriptorFactory.fromResource(R.drawable.mystay_pin_dot3);
        BitmapDescriptor homePin = BitmapDescriptorFactory.fromResource(R.drawable.mystay_pin_home3);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mMap = mapFragment.getMap();

        // clear also removes the route line and the person marker, so the route is drawn again
        // from mPath below.
        mMap.clear();
        mMarkers.clear();
        // The person marker comes back with the next location fix or the next location button
        // click.
        mMyPositionMarker = null;
        mHomeMark = null;

        if (mPath != null && !mPath.isEmpty()) {
            mPathPolyLine = mMap.addPolyline(new PolylineOptions().addAll(mPath).color(Color.BLUE).width(5));
        }

        if (mCoordsHome) {
            String hotelName = getResources().getString(R.string.hotel);
            Marker markerHome;
            if (mShowSmallPin)
                markerHome = mMap.addMarker(new MarkerOptions().position(DataSource.getHomeCoords()).title(hotelName).icon(dotPin));
            else
                markerHome = mMap.addMarker(new MarkerOptions().position(DataSource.getHomeCoords()).title(hotelName).icon(homePin));

            builder.include(DataSource.getHomeCoords());
            LatLng posHome = DataSource.getHomeCoords();
            Location loc = new Location();
            loc.lat = (float) posHome.latitude;
            loc.lon = (float) posHome.longitude;
            loc.title = hotelName;
            loc.categoryName = null;
            loc.mData = markerHome;
            loc.useDetail = true;
            mMarkers.put(markerHome.getId(), loc);
            mHomeMark = markerHome;
        }

        for (Location loc : list) {

            LatLng coords = loc.getCoordsGoogle();
            String title = loc.title;
            if (TextUtils.isEmpty(title)) {
                title = loc.getTitle();
            }
            Marker marker;
            BitmapDescriptor iconDes = bluePin;
            if (!TextUtils.isEmpty(loc.icon)) {
                Bitmap bmpIcon = makeIcon(loc.icon);
                // an icon name without a resource keeps the blue pin
                if (bmpIcon != null)
                    iconDes = BitmapDescriptorFactory.fromBitmap(bmpIcon);
            }

            builder.include(coords);

            if (TextUtils.isEmpty(loc.anotation_sound)) {
                if (mShowSmallPin)
                    marker = mMap.addMarker(new MarkerOptions().position(coords).title(title).icon(dotPin));
                else
                    marker = mMap.addMarker(new MarkerOptions().position(coords).title(title).icon(iconDes));
            } else {
                if (mShowSmallPin)
                    marker = mMap.addMarker(new MarkerOptions().position(coords).title(title).icon(dotPin));
                else
                    marker = mMap.addMarker(new MarkerOptions().position(coords).title(title).icon(audioPin));
            }

            loc.mData = marker;
            loc.useDetail = true;
            mMarkers.put(marker.getId(), loc);

        }
        // The adapter takes the same list object, so the rows show the places the markers were
        // made from.
        mAdapter.setData(list);
        mAdapter.notifyDataSetChanged();
        styleFont();
    }

    /**
     * Only a waiting direction request uses this callback. It searches the route from the first
     * fix to mWaitPoint with the saved travel mode.
     */
    @Override
    public void OnLocationChangedLatLng(LatLng pos) {

        if (mWaitPosition && mWaitPoint != null) {
            if (pos != null) {
                addMyPositionmarker(pos);
                mNav = new Navigator(mMap, pos, mWaitPoint);
                mNav.setOnPathSetListener(this);
                mNav.setMode(MapUtils.getTravelMode(this), 0L, -1);
                mNav.findDirections(false);
            }
            // The wait ends even when the position is null, so a later fix does not start the
            // search.
            mWaitPosition = false;
        }
    }

    /**
     * Adds the person marker only if there is none. The marker is flat and centred on the point.
     * Its entry has mMyLocation set, so its info window shows no buttons and the direction button
     * ignores it.
     */
    public void addMyPositionmarker(android.location.Location pos) {
        if (pos != null && mMyPositionMarker == null) {
            String str = getResources().getString(R.string.gps_here);
            mMyPositionMarker = mMap.addMarker(new MarkerOptions()
                    .flat(true)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.mystay_pin_person3))
                    .anchor(0.5f, 0.5f)
                    .infoWindowAnchor(0.5f, 0.5f)
                    .title(str)
                    .position(new LatLng(pos.getLatitude(), pos.getLongitude())));
            Location mlc = new Location();
            mlc.mMyLocation = true;
            mlc.title = str;
            mlc.mData = mMyPositionMarker;
            mlc.useDetail = true;
            mMarkers.put(mMyPositionMarker.getId(), mlc);
        }
    }

    /**
     * Same as the overload above, for a LatLng position.
     */
    public void addMyPositionmarker(LatLng pos) {
        if (pos != null && mMyPositionMarker == null) {
            String str = getResources().getString(R.string.gps_here);
            mMyPositionMarker = mMap.addMarker(new MarkerOptions()
                    .flat(true)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.mystay_pin_person3))
                    .anchor(0.5f, 0.5f)
                    .infoWindowAnchor(0.5f, 0.5f)
                    .title(str)
                    .position(pos));
            Location mlc = new Location();
            mlc.mMyLocation = true;
            mlc.title = str;
            mlc.mData = mMyPositionMarker;
            mlc.useDetail = true;
            mMarkers.put(mMyPositionMarker.getId(), mlc);
        }
    }

    /**
     * Every fix moves the person marker. The camera follows only the first fix after the location
     * button.
     */
    @Override
    public void OnLocationChangedLocation(android.location.Location pos) {
        addMyPositionmarker(pos);
        animateMarker(mMyPositionMarker, pos);

        if (mTrackMyPosition) {
            mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(pos.getLatitude(), pos.getLongitude())));
            mTrackMyPosition = false;
        }
        // Hides the progress bar that navigateTo showed.
        setVisibility(mProgressDialog, false);
    }

    @Override
    public void onPathSetListener(Directions directions) {

        if (directions != null) {
            List<Route> routes = directions.getRoutes();
            if (routes != null && routes.size() > 0) {
                Route route = routes.get(0);
                if (route != null) {
                    mPath = route.getPath();

                    List<Legs> legs = route.getLegs();
                    if (legs != null && legs.size() == 1) {
                        Legs leg = legs.get(0);

                        if (leg != null && !TextUtils.isEmpty(leg.getLegDistance()) && !TextUtils.isEmpty(leg.getLegDuration())) {
                            String distance = getResources().getString(R.string.direction_distance);
                            String willTake = getResources().getString(R.string.direction_take);
                            // The line reads: distance label, space, leg distance, duration label,
                            // space, leg duration. For example: distance label, " 3.2 km",
                            // duration label, " 1 hour 5 mins".
                            String tmp = distance + " " + leg.getLegDistance() + willTake + " " + leg.getLegDuration();
                            tmp = tmp.replace("day", getResources().getString(R.string.direction_time_day));
                            // "hours" must be replaced before "hour", because "hour" is part of
                            // "hours". In the other order, "2 hours" would become the translated
                            // singular word followed by "s".
                            tmp = tmp.replace("hours", getResources().getString(R.string.direction_time_hours));
                            tmp = tmp.replace("hour", getResources().getString(R.string.direction_time_hour));
                            tmp = tmp.replace("mins", getResources().getString(R.string.direction_time_minutes));
                            setTextView(R.id.info, tmp);
                        }

                    }

                    setVisibility(mProgressDialog, false);
                }
            }
        }
    }

    /**
     * Works in two modes. With no menu page but a target point, it builds a one-item list from the
     * point. With a menu page, it loads the subcategories and places from the database for the
     * category mode in fk_category. The map is set up only the first time there are places. Later
     * calls only refresh mListCache, and the caller then runs updateMarkers.
     */
    public void updateListContent() {
        if (mMenuPage == null && mCoords != null) {
            if (mListCache == null) {
                mListCache = new ArrayList<Location>();
            }
            Location loc = new Location();
            loc.lat = (float) mCoords.latitude;
            loc.lon = (float) mCoords.longitude;
            loc.title = mCoordsTitle;
            // This place has no detail, audio or icon, so it gets a plain pin, and its info window
            // shows only the direction button.
            loc.useDetail = false;
            loc.anotation_sound = null;
            loc.icon = null;

            // The list object is reused so that updateMarkers and the adapter keep reading the
            // same instance.
            mListCache.clear();
            mListCache.add(loc);
            if (mListCache != null && mListCache.size() > 0 && !mIsInitialized) {
                setUpMapIfNeeded(mListCache);
                mIsInitialized = true;
                // Write List header and List header view to List Adapter
                mAdapter.setData(mListCache);
                mAdapter.notifyDataSetChanged();
                styleFont();
            }

            setVisibility(mProgressDialog, false);
        } else {
            // If there is no menu page or no database helper, nothing is loaded and the progress
            // bar stays as it was.
            DatabaseHelper dbCtx = DatabaseManager.getHelper();
            if (mMenuPage != null && dbCtx != null) {

                if (!mIsInitialized) {
                    setBgDrawable(R.drawable.bg1);
                }

                // No subcategories means there is nothing to filter, so the filter button is
                // hidden.
                mListCategory = dbCtx.loadLocationCategoriesByparent(mMenuPage.id_link);
                // The category filter is hidden when there are no subcategories.
                if (mListCategory == null || mListCategory.size() == 0) {
                    setVisibility(R.id.mapFilter, false);
                }

                // fk_category -1 loads the places of every category, and 0 loads the parent's own
                // places. Any other value leaves mListCache as it was, which is null on the first
                // load.
                if (mMenuPage != null && fk_category == -1) {
                    // vsechny kategorie categoryEx
                    mListCache = dbCtx.loadLocationsCategoryEx(mMenuPage.id_link);
                } else if (mMenuPage != null && fk_category == 0) {
                    //vybrana predek
                    mListCache = dbCtx.loadLocationsParent(mMenuPage.id_link);
                    // poi bez kategorie
                    for (Location ll : mListCache) {
                        // Clearing the category puts every place under one header, id -1. Clearing
                        // the icon makes each place show the blue pin.
                        ll.categoryName = null;// makes very easy to make header view logic
                        ll.categoryId = -1;
                        ll.icon = null;
                        ll.mMyLocation = false;
                    }
                }

                // After the first setup, this branch no longer runs. New data then reaches the map
                // and the list through updateMarkers.
                if (mListCache != null && mListCache.size() > 0 && !mIsInitialized) {
                    setUpMapIfNeeded(mListCache);
                    mIsInitialized = true;
                    // Write List header and List header view to List Adapter
                    mAdapter.setData(mListCache);
                    mAdapter.notifyDataSetChanged();
                    styleFont();
                } else if (mListCache == null || mListCache.size() == 0) {
                    // mShowList is set to true first, so the toggle that follows hides the list,
                    // leaving only the empty map.
                    mShowList = true;
                    Toast.makeText(this, R.string.no_poi_available, Toast.LENGTH_LONG).show();
                    toggleInfoWindow();
                }

                setVisibility(mProgressDialog, false);
            }
        }
    }

    /**
     * Reads the comma-separated list of allowed providers and looks for "gps". A missing value
     * counts as no provider.
     */
    private boolean isGpsEnabled() {

        boolean isGpsEnabled = false;

        String le = Settings.System.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (le == null) {    //no locationprovider enabled
            le = "";
        }

        if (le.contains("gps"))
            isGpsEnabled = true;

        return isGpsEnabled;
    }

    /**
     * Registers for updates only when not already listening and GPS is on. With GPS off, it offers
     * the location settings instead, and a later call checks again.
     */
    public void enableLocationListener() {

        if (!mListeningLocation) {

            Criteria criteria = new Criteria();
            // Fine accuracy together with enabled-only providers makes getBestProvider return a
            // precise, switched-on provider, or null if there is none.
            criteria.setAccuracy(Criteria.ACCURACY_FINE);

            if (!isGpsEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.gps_error)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                Intent gpsOptionsIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // The progress bar stays visible here, so the user comes back to a
                                // route request that is still running.
                                startActivity(gpsOptionsIntent);
                                d.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                d.cancel();
                                setVisibility(mProgressDialog, false);
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                try {
                    String bestProvider = locationManager.getBestProvider(criteria, true);
                    if (bestProvider != null) {
                        // Updates at most every 1000 ms, with a minimum distance of 0 m, so the
                        // marker follows even small moves.
                        locationManager.requestLocationUpdates(bestProvider, 1000, 0, locationListener);
                        // Set only once registered, so later calls register again until onPause
                        // resets the flag. When GPS is off or no provider is found it stays false,
                        // so the next call checks again.
                        mListeningLocation = true;
                    }
                } catch (Exception e) {
                    // Exceptions here are only logged, for example a SecurityException when the
                    // location permission is missing. In that case the listener is not registered.
                    Log.e("MapDetailActivityEx", "getBestProvider", e);
                }
            }
        }
    }

    /**
     * Offline, only a toast is shown. Otherwise the old route is removed, the progress bar is
     * shown, location updates start, and the route is searched from the last known position.
     * Without a position, the target is kept until the first fix reaches OnLocationChangedLatLng.
     */
    public void navigateTo(LatLng bod) {
        if (!OSUtils.isOnline(this)) {
            Toast.makeText(this, R.string.gps_offline, Toast.LENGTH_SHORT).show();
            setVisibility(mProgressDialog, false);
        } else {
            // mPath is emptied first, so a marker rebuild during the search does not draw the old
            // route again.
            mPath.clear();
            if (mPathPolyLine != null) {
                mPathPolyLine.remove();
                mPathPolyLine = null;
            }

            setVisibility(mProgressDialog, true);
            enableLocationListener();

            if (mNav != null) {
                List<Polyline> lines = mNav.getPathLines();
                // The previous Navigator's own route lines are removed here, because it draws them
                // on the map itself.
                for (Polyline pl : lines) {
                    pl.remove();
                }
            }

            try {
                LatLng currentPos = getLastKnownPosition();
                if (currentPos != null) {
                    if (mMyPositionMarker == null) {
                        addMyPositionmarker(currentPos);
                    }
                    mNav = new Navigator(mMap, currentPos, bod);
                    mNav.setOnPathSetListener(this);
                    int travelMode = MapUtils.getTravelMode(this);
                    mNav.setMode(travelMode, 0L, -1);
                    mNav.findDirections(false);
                } else {
                    // no position yet, navigate once a location arrives
                    mWaitPosition = true;
                    mWaitPoint = bod;
                }
            } catch (Exception e) {
                Log.e("MapDetailActivityEx", "getLastKnownPosition", e);
            }
        }
    }

    /**
     * Without the fine location permission, it starts the request with code 22 and returns null.
     * Otherwise it picks, among the enabled providers, the last fix with the smallest accuracy
     * radius, whatever its age. For example, a GPS fix of 8 m wins over a network fix of 40 m.
     */
    private LatLng getLastKnownPosition() {
        // The location permission is asked for here; until it is granted no position is known.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 22);
            return null;
        }
        android.location.Location bestLocation = null;
        for (String provider : locationManager.getProviders(true)) {
            android.location.Location currentLocation = locationManager.getLastKnownLocation(provider);
            if (currentLocation != null) {
                if (bestLocation == null || currentLocation.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = currentLocation;
                }
            }
        }

        LatLng loc = null;
        if (bestLocation != null) {
            loc = new LatLng(bestLocation.getLatitude(), bestLocation.getLongitude());
        }
        return loc;
    }

    // OK in the filter drawer stored the chosen categories: the drawer closes and the places of the
    // shown categories are read again and put on the map and in the list.
    @Subscribe
    public void onEventNavigation(EventNavigation event) {
        getSupportFragmentManager().popBackStack();
        updateListContent();
        if (mIsInitialized) {
            updateMarkers(mListCache);
        }
    }

    @Override
    public void onReceiveBroadcast(Intent intent) {
        boolean updated = intent.getBooleanExtra("cz.solvivel.mystay.updated", false);
        if (updated) {
            updateUI();
        }
    }

    /**
     * Feeds the list under the map. Each row shows a place title, and the sticky headers show the
     * category name. The adapter keeps the caller's list object, so callers must call
     * notifyDataSetChanged after setData.
     */
    public class MapAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        private final Context context;
        private LayoutInflater inflater;
        private List<Location> mLocations;

        public MapAdapter(Context context, List<Location> locations) {
            inflater = LayoutInflater.from(context);
            mLocations = locations;
            this.context = context;
        }

        public void setData(List<Location> locations) {
            mLocations = locations;
        }

        @Override
        public int getCount() {
            // A null list would throw here. Callers always pass lists that were created or loaded
            // in updateListContent.
            return mLocations.size();
        }

        @Override
        public Object getItem(int position) {
            return mLocations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The ViewHolder stored in the row tag keeps the row's Location, which onItemClick reads
         * to find its marker.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();

                int layoutID = getTemplateLayoutId(context, "poi_list_item_layout", R.layout.poi_list_item_layout);
                convertView = inflater.inflate(layoutID, parent, false);
                holder.text = (TextView) convertView.findViewById(R.id.text);
                FontUtils.styleFont(holder.text, getAssets());
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.loc = (Location) getItem(position);
            holder.text.setText(mLocations.get(position).getTitle());

            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                int layoutID = getTemplateLayoutId(context, "poi_list_header", R.layout.poi_list_header);
                convertView = inflater.inflate(layoutID, parent, false);
                holder.text = (TextView) convertView.findViewById(R.id.text1);
                FontUtils.styleFont(holder.text, getAssets());
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            // header text is the category name
            Location lc = mLocations.get(position);
            String headerText = lc.categoryName;
            if (!TextUtils.isEmpty(headerText)) {
                holder.text.setText(headerText);
                holder.text.setVisibility(View.VISIBLE);
            } else {
                holder.text.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // headers are grouped by category
            return mLocations.get(position).categoryId;
        }

        /**
         * Public because onItemClick, outside the adapter, reads the Location from the tag.
         */
        public class ViewHolder {
            public TextView text;
            public Location loc;
        }

        class HeaderViewHolder {
            TextView text;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Object obj = view.getTag();
        if (obj != null && obj instanceof MapAdapter.ViewHolder) {
            MapAdapter.ViewHolder holder = (MapAdapter.ViewHolder) obj;
            Location loc = holder.loc;
            LatLng pos = holder.loc.getCoordsGoogle();
            if (mMap != null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLng(pos));
                if (loc.mData != null) {
                    Marker mark = (Marker) loc.mData;
                    if (!mark.isInfoWindowShown()) {
                        mark.showInfoWindow();
                    }
                }
            }
        }
    }

    /**
     * Draws the category icon, scaled, onto a copy of the blue pin and caches the result by icon
     * name. It returns null for an unknown icon name and when either bitmap fails to decode. Those
     * cases are not cached, so each later call tries again.
     */
    public Bitmap makeIcon(String iconName) {

        Bitmap icon = getBitmapFromMemCache(iconName);
        if (icon == null) {

            int iconRes = LocationCategory.getIconResource(iconName);

            if (iconRes == -1) {
                return null;
            }

            Bitmap baseBmp = BitmapFactory.decodeResource(getResources(), R.drawable.mystay_pin3);
            Bitmap iconBmp = BitmapFactory.decodeResource(getResources(), iconRes);
            if (baseBmp != null && iconBmp != null) {
                int base_w = baseBmp.getWidth();
                int base_h = baseBmp.getHeight();
                // The target box is a fixed fraction of the pin size. For example, an 86 x 140 px
                // pin gives left 27, right 56, top 19 and bottom 65 after the int casts.
                int left = (int) ((float) base_w * 0.3255);
                int right = (int) ((float) base_w * 0.6627);
                int top = (int) ((float) base_h * 0.1428);
                int bottom = (int) ((float) base_h * 0.4714);

                // Rectangle area to put the drawable into the canvas
                Rect rctDest = new Rect(left, top, right, bottom);

                icon = Bitmap.createBitmap(base_w, base_h, baseBmp.getConfig());
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                Canvas c = new Canvas(icon);
                c.drawBitmap(baseBmp, 0, 0, paint);

                c.drawBitmap(iconBmp, null, rctDest, paint);

                // The cached composite is a separate bitmap, so the two source bitmaps can be
                // recycled right after drawing.
                addBitmapToMemoryCache(iconName, icon);

                baseBmp.recycle();
                iconBmp.recycle();
            } else {
                icon = null;
            }
        }
        return icon;
    }

    /**
     * Opens this screen for one point, with the filter hidden and the given title used both as the
     * marker label and as the header. The coordinates go as strings, which onCreate parses with
     * Double.valueOf. The caller gets the result under OPEN_EXTERNAL.
     */
    public static void GotoCoords(LatLng coords, String title, String url, boolean home, Activity source) {
        Intent intentH = new Intent(source, MapDetailActivityEx.class);
        String lat = String.valueOf(coords.latitude).replaceAll(",", ".");
        String lng = String.valueOf(coords.longitude).replaceAll(",", ".");

        intentH.putExtra("coords_lat", lat);
        intentH.putExtra("coords_lng", lng);
        intentH.putExtra("coords_title", title);
        intentH.putExtra("title", title);
        intentH.putExtra("coords_home", home);
        intentH.putExtra("hide_filter", true);
        if (!TextUtils.isEmpty(url)) {
            intentH.putExtra("coords_url", url);
        }
        if (home) {
            intentH.putExtra("back_to_hotel", true);
        }
        source.startActivityForResult(intentH, OPEN_EXTERNAL);
    }

    /**
     * Same as GotoCoords, with the hotel position as the point. The given title labels the point,
     * while the header shows the shortest-path string.
     */
    public static void GotoHotel(String title, String url, boolean home, Activity source) {
        Intent intentH = new Intent(source, MapDetailActivityEx.class);
        LatLng coord = DataSource.getHomeCoords();
        String lat = String.valueOf(coord.latitude).replaceAll(",", ".");
        String lng = String.valueOf(coord.longitude).replaceAll(",", ".");

        intentH.putExtra("coords_lat", lat);
        intentH.putExtra("coords_lng", lng);
        intentH.putExtra("coords_title", title);
        intentH.putExtra("title", source.getResources().getString(R.string.shortest_path));
        intentH.putExtra("coords_home", home);
        intentH.putExtra("hide_filter", true);
        if (!TextUtils.isEmpty(url)) {
            intentH.putExtra("coords_url", url);
        }
        if (home) {
            intentH.putExtra("back_to_hotel", true);
        }
        source.startActivityForResult(intentH, OPEN_EXTERNAL);
    }

}
