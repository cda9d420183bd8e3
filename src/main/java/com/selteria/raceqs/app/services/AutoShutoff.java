/*
 * On every track-point bus event, tests three shutoff conditions in fixed priority (battery, then
 * recording time, then speed) and fires one "Auto Shutoff" tracking event naming the first
 * condition that holds, or fires nothing.
 */
package com.selteria.raceqs.app.services;

import com.selteria.raceqs.app.App;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.models.Track;
import com.selteria.raceqs.app.utils.Battery;

public class AutoShutoff {

    public AutoShutoff() {
        bind();
    }

    void bind() {
        Bus.on("Track", "Point", new Bus.On() {

            @Override
            public void run() {
                check();
            }
        });
    }

    private void check() {
        if (byBattery())
            Bus.fire("Tracking", "Auto Shutoff", "Battery");
        else if (byTime())
            Bus.fire("Tracking", "Auto Shutoff", "Time");
        else if (bySpeed())
            Bus.fire("Tracking", "Auto Shutoff", "Speed");
    }

    private boolean byBattery() {
        int level = Battery.getLevel();
        int limit = App.state.batteryLimitInPercent().get();
        return level < limit;
    }

    private boolean byTime() {
        long duration = App.track.getDuration();
        // The hour limit is converted to milliseconds to match the track duration, e.g. 2 h gives
        // 7,200,000 ms.
        int limit = App.state.recordingTimeLimitInHours().get() * 60 * 60 * 1000;
        return duration > limit;
    }

    private boolean bySpeed() {

        // disable at start: 60min
        boolean result = false;
        Track track = App.track;
        // Speed shutoff stays off for the first hour (3,600,000 ms) of recording.
        if (track.getDuration() >= 3600000) {
            double speed = track.getSog();
            int limit = App.state.speedLimitInKnots().get(); // in knots
            if (speed > limit)
                result = true;
        }
        return result;
    }

}
