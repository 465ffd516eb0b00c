// Stand-in for SupportMapFragment of Google Play services maps (not served here): a support-library
// Fragment (used as a layout <fragment>) whose getMap() gives its GoogleMap stand-in, shown in a
// plain MapSurface view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface surface = new MapSurface(inflater.getContext(), map);
        map.setSurface(surface);
        return surface;
    }

    @Override
    public void onDestroyView() {
        map.setSurface(null);
        super.onDestroyView();
    }

    public GoogleMap getMap() {
        return map;
    }
}
