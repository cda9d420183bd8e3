/*
 * Filters broadcasts by action. For the scheduled launch it reads App.state.isTracking() and
 * either logs or fires the Tracking/Start event on Bus with "Preset Start" as the third argument.
 * Intents with any other action do nothing.
 */
package com.selteria.raceqs.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selteria.raceqs.app.App;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.__.Log;

/**
 * Receives the preset start alarm set by PresetStartActivity and starts tracking.
 */
public class RaceQsBroadcastReceiver extends BroadcastReceiver {

    /**
     * Must match the action of the scheduled intent exactly.
     */
    public static final String ACTION_SCHEDULED_LAUNCH = "com.selteria.raceqs.app.ACTION_SCHEDULED_LAUNCH";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_SCHEDULED_LAUNCH.equals(intent.getAction())) {
            // A track already running is left as it is.
            if (App.state.isTracking().get()) {
                Log.d("Preset Start", "already tracking");
            } else {
                Bus.fire("Tracking", "Start", "Preset Start");
            }
        }
    }
}
