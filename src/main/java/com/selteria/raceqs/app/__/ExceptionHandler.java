/*
 * Writes an uncaught exception to the app log and to Crashlytics, then passes it on to the default
 * handler that was in place when this object was built; create it before installing it as the
 * default.
 */
package com.selteria.raceqs.app.__;

import com.crashlytics.android.Crashlytics;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    /** The handler there was before this one, which ends the app as the platform does. */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("Uncaught", "Exception: ", ex);

        Crashlytics.logException(ex);

        if (previous != null) previous.uncaughtException(thread, ex);
    }
}
