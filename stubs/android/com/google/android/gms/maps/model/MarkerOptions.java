// Stand-in for MarkerOptions of Google Play services maps (not served here): what a new marker looks
// like and where it stands.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    // The point of the image that sits on the position, as fractions of its width and height:
    // bottom centre unless set.
    private float anchorU = 0.5f;
    private float anchorV = 1f;
    // The point of the image the info window points at: top centre unless set.
    private float infoWindowAnchorU = 0.5f;
    private float infoWindowAnchorV = 0f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** The map here is never tilted or turned, so a flat marker looks like any other. */
    public MarkerOptions flat(boolean flat) {
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions infoWindowAnchor(float u, float v) {
        infoWindowAnchorU = u;
        infoWindowAnchorV = v;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public float getInfoWindowAnchorU() {
        return infoWindowAnchorU;
    }

    public float getInfoWindowAnchorV() {
        return infoWindowAnchorV;
    }
}
