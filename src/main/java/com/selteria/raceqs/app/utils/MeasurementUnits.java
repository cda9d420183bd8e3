/*
 * Converts distances among meters, foots and yards, meters per second to knots, and meters to
 * nautical miles, each by multiplying with a fixed float factor; the string constants name the
 * three distance units.
 */
package com.selteria.raceqs.app.utils;

public final class MeasurementUnits {

    public static final String METERS = "meters";
    public static final String FOOTS = "foots";
    public static final String YARDS = "yards";

    private static final float METERS_TO_FOOTS = 3.28083f;
    private static final float FOOTS_TO_METERS = 0.3048006f;
    private static final float METERS_TO_YARDS = 1.0936133f;
    private static final float YARDS_TO_METERS = 0.9144f;
    /**
     * Approximates one third, so 3 foots become 0.999999 yards rather than exactly 1.
     */
    private static final float FOOTS_TO_YARDS = 0.333333f;
    private static final float YARDS_TO_FOOTS = 3.0f;
    /**
     * One meter per second is about 1.944 knots, so 5 m/s gives about 9.72.
     */
    private static final float METERS_IN_SEC_TO_KNOTS = 1.9438444f;
    /**
     * The factor is the reciprocal of 1852 meters, so 1852 meters gives about 1.0 nautical mile.
     */
    private static final float METERS_TO_NAUTICAL_MILES = 0.0005399568f;

    private MeasurementUnits() {
    }

    public static float metersToFoots(float meters) {
        return meters * METERS_TO_FOOTS;
    }

    public static float footsToMeters(float foots) {
        return foots * FOOTS_TO_METERS;
    }

    public static float metersToYards(float meters) {
        return meters * METERS_TO_YARDS;
    }

    public static float yardsToMeters(float yards) {
        return yards * YARDS_TO_METERS;
    }

    public static float footsToYards(float foots) {
        return foots * FOOTS_TO_YARDS;
    }

    public static float yardsToFoots(float yards) {
        return yards * YARDS_TO_FOOTS;
    }

    public static float msToKnots(float metersInSeconds) {
        return metersInSeconds * METERS_IN_SEC_TO_KNOTS;
    }

    public static float metersToNauticalMiles(float meters) {
        return meters * METERS_TO_NAUTICAL_MILES;
    }

}
