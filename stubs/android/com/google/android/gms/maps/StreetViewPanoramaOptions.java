// Stand-in for StreetViewPanoramaOptions of Google Play services maps (not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class StreetViewPanoramaOptions {

    private LatLng position;

    public StreetViewPanoramaOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
