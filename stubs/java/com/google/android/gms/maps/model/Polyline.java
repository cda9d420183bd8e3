// Stand-in for a line on the Google map stand-in.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Fixed once built, unlike the library's Polyline, whose points and colour change through
 * setPoints and setColor.
 */
public class Polyline {
    private final List<LatLng> points;
    private final int color;

    public Polyline(List<LatLng> points, int color) {
        this.points = points;
        this.color = color;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }
}
