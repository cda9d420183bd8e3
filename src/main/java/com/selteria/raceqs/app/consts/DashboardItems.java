/*
 * Gives names to twelve int ids for dashboard data fields, using each value from 10 to 21 exactly
 * once; 0 matches none of them.
 */
package com.selteria.raceqs.app.consts;

public final class DashboardItems {
    public static final int ACCURACY = 12;
    public static final int AVERAGE_SPEED = 17;
    public static final int COURSE_OVER_GROUND = 10;
    public static final int DISTANCE = 15;
    public static final int DRIFT = 11;
    public static final int ELAPSE_TIME = 20;
    public static final int HEADING = 13;
    public static final int HEEL = 14;
    public static final int MAX_SPEED = 19;
    public static final int PITCH = 16;
    public static final int SPEED_OVER_GROUND = 18;
    public static final int TIME_OF_DAY = 21;
}
