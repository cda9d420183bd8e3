/*
 * Declares the app's preference keys for AndroidAnnotations, which generates the State_ accessor
 * and editor that App holds as state; UNIQUE scope keeps them in one app-wide store. Keys without
 * a default annotation read as the type's zero value: 0, false or 0.0. The keys cover server
 * endpoints and intervals, user identity, the tracking session, limits, dashboard slots,
 * deprecated single-boat fields and JSON text for tracks, boats and marks.
 */
package com.selteria.raceqs.app;

import com.selteria.raceqs.app.consts.DashboardItems;

import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface State {

    @DefaultString("https://tracker.example/CreateUser.php")
    String CREATE_USER_URL();
    @DefaultString("https://tracklog.example/Log.ashx")
    String LOG_URL();
    @DefaultString("https://tracklog.example/TrackFile.ashx")
    String TRACK_POST_URL();
    @DefaultString("https://tracker.example/CheckUser.php")
    String CHECK_USER_URL();

    @DefaultInt(120000)
    int SEND_INTERVAL();

    @DefaultInt(1950)
    int GPS_LOG_INTERVAL();



    @DefaultString("") // pref
    String version();

    /**
     * Compared by date in proposeToLogin, so the register screen appears at most once a day.
     */
    long loginLastProposed();

    @DefaultString("") // pref
    String guid();

    @DefaultString("") // pref
    String login();

    int userId();

    @DefaultString("") // pref
    String userName();


    boolean isStreamingLive();

    @DefaultString("Auto") // pref
    String calibrationMode();
    float calibratedRoll();
    float calibratedPitch();

    /**
     * Still true at launch means recording was interrupted, and App then fires an "After Crash"
     * start.
     */
    boolean isTracking();
    long trackingStartTime();
    /**
     * Set to 0 on start and to the current time on stop; the Save handler copies it into
     * trackInfo.
     */
    long trackingStopTime();
    long lastPointDate();

    // last auto proposed to set time
    long autoTimeLastProposed();

    @DefaultInt(10)
    int batteryLimitInPercent();

    @DefaultInt(20)
    int recordingTimeLimitInHours();

    @DefaultInt(20)
    int speedLimitInKnots();



    int dashboardSelectedId();

    @DefaultInt(DashboardItems.ELAPSE_TIME)
    int dashboardTopLeftId();
    @DefaultInt(DashboardItems.AVERAGE_SPEED)
    int dashboardBottomLeftId();

    @DefaultInt(DashboardItems.DISTANCE)
    int dashboardTopRightId();
    @DefaultInt(DashboardItems.MAX_SPEED)
    int dashboardBottomRightId();


    /**
     * Read by the boat migration in App, then removed together with the old boat fields.
     */
    @DefaultString("meters")
    String measurementUnits();

    // pref
    @DefaultString("") // deprecated + pref
    String boat();
    // pref
    float boatLength();
    // pref
    @DefaultString("") // deprecated + pref
    String sailNumber();

    // id from boats
    @DefaultInt(-1)
    int currentBoat();

    // upload count
    long trackUploadCount();


//    track preset mode
    // start time in millis as integer
    long presetStartTime();

//    facebook login
    @DefaultString("")
    String facebookUserId();

//    json
    @DefaultString("")
    String tracks();
    @DefaultString("")
    String boats();
    @DefaultString("")
    String marks();

//    json TrackInfo
    @DefaultString("")
    String currentTrackInfo();


}
