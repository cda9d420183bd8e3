/*
 * Reports whether the device's active network is currently connected, asking the system
 * connectivity service each time.
 */
package com.selteria.raceqs.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selteria.raceqs.app.App;

public class NetworkState {

    public static boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
            App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Having no active network counts as being disconnected.
        if (networkInfo == null)
            return false;

        return networkInfo.isConnected();
    }

}
