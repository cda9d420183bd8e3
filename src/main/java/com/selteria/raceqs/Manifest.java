/*
 * Holds the permission name string used for receiving maps, under the app's package.
 */
package com.selteria.raceqs;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.selteria.raceqs.app.MAPS_RECEIVE";
    }
}
