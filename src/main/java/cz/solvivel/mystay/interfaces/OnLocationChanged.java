/*
 * Callback with two entry points for a new location: a Maps LatLng or an Android Location.
 */
package cz.solvivel.mystay.interfaces;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public interface OnLocationChanged
{
	void OnLocationChangedLatLng(LatLng location);
	void OnLocationChangedLocation(Location location);
}
