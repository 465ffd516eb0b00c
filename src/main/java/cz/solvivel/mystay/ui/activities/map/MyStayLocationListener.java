package cz.solvivel.mystay.ui.activities.map;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

import cz.solvivel.mystay.interfaces.OnLocationChanged;

/**
 * Location updates for the map screens: each fix is handed to the screen both as a LatLng and as
 * the full Location.
 */
public class MyStayLocationListener implements LocationListener {

    private final OnLocationChanged mListener;

    public MyStayLocationListener(OnLocationChanged listener) {
        mListener = listener;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            mListener.OnLocationChangedLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
            mListener.OnLocationChangedLocation(location);
        }
    }

    // Provider state is not used; these are required by LocationListener before API 30.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
