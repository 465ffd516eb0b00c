// Stand-in for StreetViewPanoramaView of Google Play services maps (not served here): a plain view
// that shows the coordinates of its panorama. The position comes from the options, or, when they
// have none, from the state saved by onSaveInstanceState.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class StreetViewPanoramaView extends FrameLayout {

    private static final String KEY_LAT = "StreetViewPanoramaView.lat";
    private static final String KEY_LNG = "StreetViewPanoramaView.lng";

    private final StreetViewPanoramaOptions options;
    private final TextView text;
    private LatLng position;

    public StreetViewPanoramaView(Context context, StreetViewPanoramaOptions options) {
        super(context);
        this.options = options;
        setBackgroundColor(0xff404040);
        text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void onCreate(Bundle savedInstanceState) {
        position = options != null ? options.getPosition() : null;
        if (position == null && savedInstanceState != null && savedInstanceState.containsKey(KEY_LAT)) {
            position = new LatLng(savedInstanceState.getDouble(KEY_LAT), savedInstanceState.getDouble(KEY_LNG));
        }
        text.setText(position != null ? String.format(Locale.US, "%.6f, %.6f", position.latitude, position.longitude) : "");
    }

    /** Nothing is loaded or running, so resume, pause and destroy have nothing to do. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
        if (position != null) {
            outState.putDouble(KEY_LAT, position.latitude);
            outState.putDouble(KEY_LNG, position.longitude);
        }
    }
}
