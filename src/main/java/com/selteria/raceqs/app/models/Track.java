package com.selteria.raceqs.app.models;

import android.location.Location;

import com.selteria.raceqs.app.App;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.__.Log;

import java.util.ArrayList;

/**
 *  Raw track time series
 */
public class Track extends ArrayList<Track.Point> {

    /**
     * Coordinates are stored as float to keep the series compact, while the current fix is held in
     * the outer class as double.
     */
    public class Point {
        public long    time;
        public float   lat;
        public float   lon;
        public int     accuracy;
    }

    long    time;   // current time
    double  lat;    // current coordinates
    double  lon;
    int     accuracy;
    double  roll;
    double  pitch;
    double  heading;

    double  distance;
    double  maxSog;
    double  sog;    // speed over ground
    double  course;
    double  magneticDeclination; // of now

    // filter algorithm parameters
    static final double SOG_ALPHA = 0.5;
    static final double COURSE_ALPHA = 0.5;
    static final double SPEED_FILTER_WINDOW = 20.0;
    static final int    ACCEPTABLE_ACCURACY = 5;
    static final double MOTION_ALPHA = 0.05;
    public static final double NMI = 1852.0;

    /**
     * Moves p a fraction alfa toward n. For p = 10, n = 20 and alfa = 0.05 the result is 10.5.
     */
    private static double lowPass(double p, double n, double alfa) {
        return p+(n-p)*alfa;
    }

    // gives dAngle within 360
    public static double angle360(double a) {
        for(;a>360.0; a-=360.0) ;
        for(;a<  0.0; a+=360.0) ;
        return a;
    }

    /**
     * Wraps into -180..180 by whole turns, so 190 becomes -170 and -340 becomes 20. This is used
     * to take the short way round between two bearings.
     */
    public static double angle180(double a) {
        for(;a> 180.0; a-=360.0) ;
        for(;a<-180.0; a+=360.0) ;
        return a;
    }

    public static double calcShift(double b1, double b2) {
        return angle180(b2-b1);
    }

    /** distance between two coordinates
     *
     * @return meters
     */
    public static double calcDistance(double lat1,double lon1, double lat2,double lon2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1,lon1, lat2,lon2, result);
        return result[0];
    }

    /** calculates speed in knots
     *
     * @param distance [m]
     * @param time [ms]
     * @return knots
     */
    public static double calcSpeed(double distance, long time) {
        if(time==0) return 0.0;
        // Meters per millisecond converted to nautical miles per hour, so 1852 m over 3,600,000 ms
        // gives 1 knot.
        return distance/time/NMI*(3600.0*1000.0);
    }

    public static double calcDirection(double lat1,double lon1, double lat2,double lon2) {
        float[] result = new float[2];
        // Location.distanceBetween puts the initial bearing, in -180..180, into result[1], and
        // negative values are turned into 0..360.
        Location.distanceBetween(lat1,lon1, lat2,lon2, result);
        float f = result[1];
        if (f>0f) return f;

            f = 360f+f;
        return f;
    }

    public int current() { return size()-1; }

    public long   getTime() { return time; }
    public double getLat () { return lat; }
    public double getLon () { return lon; }
    public int getAccuracy () { return accuracy; }
    public double getRoll() { return roll; }
    public double getPitch() { return pitch; }
    public double getHeading() { return heading; }

    public double getDrift() {
        return calcShift(getHeading(), getCourse());
    }

    /** current duration
     *
     * @return ms
     */
    public long getDuration() {
        long ms = 0;
        // A zero start time means no tracking has happened, so the duration is 0. A zero stop time
        // means tracking is running, so the elapsed time is measured to now.
        long t  = App.state.trackingStartTime().get();
        if(t!=0) {
            long t2 = App.state.trackingStopTime().get();
            if(t2==0)
                t2 = System.currentTimeMillis();
            ms = t2-t;
        }
        return ms;
    }

    public double getDistance() { return distance; }
    public double getAvgSog () { return calcSpeed(getDistance(), getDuration()); }
    public double getMaxSog () { return maxSog; }
    public double getCourse () { return course; }
    public double getSog    () { return sog; }

    public double getLat(int i) { return get(i).lat; }
    public double getLon(int i) { return get(i).lon; }


    public void addLocation (long time, double lat, double lon, int accuracy)
    {
        if(this.accuracy!=accuracy)
            Log.i("Sensor", "GPS.accuracy="+accuracy);
        // Fixes with accuracy above 50 are dropped entirely: no statistics, no stored point and no
        // event.
        if(accuracy>50) return;

        // statistics
        if(size()>0) {
            // The statistics use this.lat and this.lon, which still hold the previous fix, so this
            // block must run before the fields are overwritten below.
            double d = calcDistance(this.lat,this.lon, lat,lon);
            distance += d;
            // update sog, EXPENSIVE
            sog = getSog(size()-1);
            if(sog>maxSog) maxSog = sog;

            // update course
            double b = calcDirection(this.lat,this.lon, lat,lon);
            // Course is smoothed along the shorter arc. From 350 toward a bearing of 10, g is 20
            // and the course becomes 350 + 20 × 0.5 = 360.
            double g = angle180(b-this.course);
            this.course = angle360(this.course + g*COURSE_ALPHA);
        }

        // update here
        this.time = time;
        this.lat = lat;
        this.lon = lon;
        this.accuracy = accuracy;

        // store
        Point p = new Point();
        p.time = time;
        p.lat = (float)lat;
        p.lon = (float)lon;
        p.accuracy = accuracy;
        add(p);

        Bus.fire("Track", "Point", (long) current());
    }

    public void setMagneticDeclination(double magneticDeclination) {
        this.magneticDeclination = magneticDeclination;
    }

    /** low-pass filters the heading
     *
     * @param azimuth compass or heading
     */
    public void addAzimuth(double azimuth) {
        // Heading is the azimuth corrected by the magnetic declination and blended 5% per sample.
        // From 350 with a new value of 10, g is 20 and the heading moves to 351.
        double n = magneticDeclination + azimuth;
        double g = angle180(n-heading);
        heading = angle360(heading + g*MOTION_ALPHA);
    }

    public void addRoll(double roll) {
        double calibratedRoll = App.state.calibratedRoll().get();
        // Subtracts the stored calibration offset before filtering, so the level calibration
        // position reads close to 0.
        this.roll = lowPass(this.roll, roll-calibratedRoll, MOTION_ALPHA);
    }

    public void addPitch(double pitch) {
        double calibratedPitch = App.state.calibratedPitch().get();
        this.pitch = lowPass(this.pitch, pitch-calibratedPitch, MOTION_ALPHA);
    }

    /**
     *
     * @param i source
     * @param correctionTime ms
     * @return index of the point reached after moving by correctionTime
     */
    public int pass(int i, int correctionTime)
    {
        // Walks from i toward the target time and stops at the first point past it, clamped to
        // 0..size-1. With times 0, 1000, 2000, i = 2 and -1500, the target is 500 and the result
        // is 0. With i = 0 and +1500, the result is 2.
        long correctedTime = get(i).time + correctionTime;
        if(correctionTime<0) { // back
            for(;i>0 && get(i).time>correctedTime; i--)
                ;
        } else { // forward
            int L = size()-1;
            for(;i<L && get(i).time<correctedTime; i++)
                ;
        }
        return i;
    }

    // [m]
    public double getDistance2(int i, int j) {
        Point a = get(i);
        Point b = get(j);
        return calcDistance(a.lat,a.lon, b.lat,b.lon);
    }

    // [knots]
    public double getSpeed2(int i, int j) {
        Point a = get(i); // later point
        Point b = get(j); // earlier point (j<i)
        return calcSpeed(getDistance2(i,j), a.time-b.time);
    }


    /** !! expensive
     *
     * @param i point index
     * @return speed over ground in knots
     */
    public double getSog(int i)
    {
        Point p = get(i);

        // find first prior position with
        // a) time passing > time window
        // b) accuracy degradation ~2x
        for(int j=i-10; j>=0; j--) {
            Point q = get(j);
            if(p.time-q.time>Math.max(SPEED_FILTER_WINDOW, 2.0*(p.accuracy+q.accuracy)))
                return getSpeed2(i,j);
        }
        return 0.0;
    }


}
