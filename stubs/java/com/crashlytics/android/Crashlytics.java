// Stand-in for Crashlytics crash reporting, which can't be had here: it reports nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
    public static void start(Context context) {
    }

    public static void setInt(String key, int value) {
    }

    public static void logException(Throwable throwable) {
    }
}
