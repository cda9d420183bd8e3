// Stand-in for a Google Maps marker image: the drawable resource it is made from.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Stub only: the library's descriptor exposes no resource id.
     */
    public int getResourceId() {
        return resourceId;
    }
}
