/*
 * Reads the battery percentage from the last sticky battery-changed broadcast. It reports 100
 * while the device is charging or full, or when no broadcast is available.
 */
package com.selteria.raceqs.app.utils;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.selteria.raceqs.app.App;

public class Battery {

    public static int getLevel() {
        int level = 100;
        // Registering a null receiver returns the current sticky broadcast without subscribing to
        // later updates.
        Intent intent =
            App.context.registerReceiver(
                null,
                new IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED)
            );

        if (intent != null) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging =
                status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            if (!isCharging) {
                int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Scales the raw level to a percentage; for example, level 45 on scale 50 gives
                // 90.
                level = rawLevel * 100 / scale;
            }
        }
        return level;
    }

}
