// Stand-in for a Google map's camera position.
package com.google.android.gms.maps.model;

/**
 * Lacks the library's tilt and bearing.
 */
public class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
