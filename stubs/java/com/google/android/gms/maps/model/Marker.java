// Stand-in for a marker on the Google map stand-in.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private BitmapDescriptor icon;

    public Marker(GoogleMap map, LatLng position, BitmapDescriptor icon) {
        this.map = map;
        this.position = position;
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /**
     * Stub only: the library's Marker has no getIcon.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        map.getMarkers().remove(this);
    }
}
