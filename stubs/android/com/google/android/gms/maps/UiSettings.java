// Stand-in for UiSettings of Google Play services maps (not served here): takes the zoom-controls
// switch (the stand-in's map view draws no controls).
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
