package com.selteria.raceqs.app.__;

import com.crashlytics.android.Crashlytics;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("Uncaught", "Exception: ", ex);

        Crashlytics.logException(ex);
    }
}
