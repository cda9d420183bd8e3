/*
 * Checks that tracking stops by itself on low battery, on too long a recording time and on high
 * speed. Helpers send a battery broadcast, start tracking with a back-dated start time and add GPS
 * fixes. The tests add a fix after each change, since the stop shows only then. assertStoppedFor
 * checks that the stop kept the track, marked it for upload and showed the message for that limit.
 */
package com.selteria.raceqs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;

import com.selteria.raceqs.R;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.models.TrackInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AutoShutoffTest extends RaceQsTestBase {

    static final long HOUR = 3600 * 1000L;

    /**
     * The broadcast is sticky, so the app reads the last level even if it registers later; with a
     * scale of 100 the level is a percentage, so 5 means 5%.
     */
    static void battery(int level) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        App.context.sendStickyBroadcast(intent);
    }

    static TrackInfo startTracking(long startedAgo) {
        Bus.fire("Tracking", "Start", "Tap");
        // Back-dating the start time after the start event makes the track look startedAgo old
        // without waiting.
        App.state.trackingStartTime().put(System.currentTimeMillis() - startedAgo);
        return App.trackInfo;
    }

    /** Fixes 2 s apart, 8 m apart: about 8 knots once there are enough of them. */
    static void sail(int fixes) {
        long t = System.currentTimeMillis();
        // The loop ends early once tracking stops, so no fixes are added after an automatic stop.
        // The longitude step uses the track's size, so repeated calls go on from the last point.
        // At latitude 43, 0.0001° of longitude is about 8.1 m, and 8.1 m every 2 s is about 4 m/s,
        // or 7.9 knots, which is above the 5-knot limit used below.
        for (int i = 0; i < fixes && App.state.isTracking().get(); i++)
            App.track.addLocation(t + i * 2000, 43.0, 5.0 + App.track.size() * 0.0001, 5);
    }

    static void assertStoppedFor(TrackInfo track, int message) {
        assertFalse(App.state.isTracking().get());
        assertTrue(TrackInfo.tracks.contains(track));
        assertTrue(track.upload);
        assertEquals(App.context.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void passedLimitStopsSavesUploadsAndMainScreenSaysWhy() throws Exception {
        TrackingTest.mainScreen();

        TrackInfo track = startTracking(0);
        battery(5);
        sail(1);
        assertStoppedFor(track, R.string.auto_shutoff_message_battery);
        assertEquals(1L, (long) App.state.trackUploadCount().get());
        // Back to 80% so the battery check does not stop the next tracks.
        battery(80);

        App.state.recordingTimeLimitInHours().put(2);
        // Started three hours ago against a two-hour limit, so the next fix ends it; the limit is
        // then raised to 20 so the following case stops for speed alone.
        track = startTracking(3 * HOUR);
        sail(1);
        assertStoppedFor(track, R.string.auto_shutoff_message_elapsed_time);
        App.state.recordingTimeLimitInHours().put(20);

        App.state.speedLimitInKnots().put(5);
        // Two hours old, so the speed check applies; 30 fixes give the track enough points for its
        // speed to pass 5 knots.
        track = startTracking(2 * HOUR);
        sail(30);
        assertStoppedFor(track, R.string.auto_shutoff_message_speed);
    }

    @Test
    public void speedIsNotCheckedInFirstHourNorBatteryWhileCharging() throws Exception {
        App.state.speedLimitInKnots().put(5);
        // Started just now, inside the first hour, so about 8 knots against a 5-knot limit must
        // not stop it.
        startTracking(0);
        sail(30);
        assertTrue(App.track.getSog() > 5);
        assertTrue(App.state.isTracking().get());

        Intent charging = new Intent(Intent.ACTION_BATTERY_CHANGED);
        charging.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        charging.putExtra(BatteryManager.EXTRA_LEVEL, 3);
        charging.putExtra(BatteryManager.EXTRA_SCALE, 100);
        // A level of 3% while charging must not stop tracking either.
        App.context.sendStickyBroadcast(charging);
        sail(1);
        assertTrue(App.state.isTracking().get());
    }
}
