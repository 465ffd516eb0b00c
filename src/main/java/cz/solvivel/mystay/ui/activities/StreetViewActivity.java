/*
 * Shows a Street View panorama at the "lat" and "lon" string extras, and uses the app's home
 * coordinates when either is missing or not a number. The panorama view is built in code and added
 * full screen, and the lifecycle callbacks are forwarded to it, as the Maps SDK requires for a
 * bare StreetViewPanoramaView. The position is set only on a fresh start, so after recreation the
 * view restores its own state from the saved bundle.
 */
package cz.solvivel.mystay.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.google.android.gms.maps.StreetViewPanoramaOptions;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.LatLng;

import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;

/**
 * StreetView activity
 */
public class StreetViewActivity extends MyStayFragmentActivity {

    private StreetViewPanoramaView mSvpView;
    /**
     * Raw extras as passed in; they are parsed only in getCoords.
     */
    public String mLat;
    public String mLon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey("lat")) {
                mLat = intent.getExtras().getString("lat");
            }
            if (intent.getExtras().containsKey("lon")) {
                mLon = intent.getExtras().getString("lon");
            }
        }

        // Fallback order: parsed extras first, then DataSource home coordinates.
        LatLng pos = getCoords();
        if (pos == null) {
            pos = DataSource.getHomeCoords();
        }
        StreetViewPanoramaOptions options = new StreetViewPanoramaOptions();
        if (savedInstanceState == null) {
            // On recreation no position is forced, so the panorama keeps the place the user moved
            // to.
            options.position(pos);
        }

        mSvpView = new StreetViewPanoramaView(this, options);

        // Added over whatever content view the base class set, filling the window.
        addContentView(mSvpView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Must follow construction, before the resume call, so the view can restore from the saved
        // bundle.
        mSvpView.onCreate(savedInstanceState);

        styleFont();
    }

    /**
     * Gets the coords.
     * 
     * @return the coords
     */
    public LatLng getCoords() {
        LatLng coords = null;
        // Returns null when either string is empty or fails to parse. For example, "50.08" and
        // "abc" throw NumberFormatException, which is caught, so the home coordinates are used.
        if (!TextUtils.isEmpty(mLat) && !TextUtils.isEmpty(mLon)) {
            try {
                double lat = Double.parseDouble(mLat);
                double lon = Double.parseDouble(mLon);
                coords = new LatLng(lat, lon);
            } catch (Exception e) {
            }
        }
        return coords;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onResume()
     */
    @Override
    protected void onResume() {
        // The view is resumed before the activity and paused and destroyed before it, mirroring
        // the host lifecycle.
        mSvpView.onResume();
        super.onResume();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onPause()
     */
    @Override
    protected void onPause() {
        mSvpView.onPause();
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        mSvpView.onDestroy();
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The panorama writes its camera state into the same bundle that comes back to onCreate.
        mSvpView.onSaveInstanceState(outState);
    }

    @Override
    public void onReceiveBroadcast(Intent bundle) {
    }

}
