// Stand-in for the Google Maps fragment, which can't be had here: it shows a plain sea-coloured
// area and hands out one GoogleMap stand-in that keeps what is added to it.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(Color.rgb(0x9c, 0xc0, 0xd8));
        return view;
    }

    /**
     * Never null here; the library's getMap gives null until the map is ready.
     */
    public GoogleMap getMap() {
        return map;
    }
}
