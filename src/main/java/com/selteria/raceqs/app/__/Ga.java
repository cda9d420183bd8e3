/*
 * Wraps one Google Analytics tracker, which is configured from R.xml.ga and created on first use.
 * screen sets the screen name on that tracker. event builds and sends an event hit, adding the
 * label and value only when they are present. Both methods also write a line to the app log, so
 * analytics activity appears in the file log as well.
 */
package com.selteria.raceqs.app.__;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selteria.raceqs.R;
import com.selteria.raceqs.app.App;

public class Ga {

    private static Tracker tracker;

    /**
     * The tracker is built lazily from App.context, so App.context must be set before the first
     * call.
     */
    public static Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(App.context).newTracker(R.xml.ga);
        }

        return tracker;
    }

    public static void screen(String screen) {
        // Setting the screen name sends no hit itself. Hits sent after this call carry the name.
        getTracker().setScreenName(screen);
        Log.i("Screen", screen);
    }

    public static void event(String category, String action) {
        event(category, action, null, null);
    }

    public static void event(String category, String action, String label) {
        event(category, action, label, null);
    }

    public static void event(String category, String action, Long value) {
        event(category, action, null, value);
    }

    public static void event(String category, String action, String label, Long value) {
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
        if (label != null) { event.setLabel(label); }
        if (value != null) { event.setValue(value); }

        getTracker().send(event.build());

        // The log line joins the parts with ": ". For example, action "Start" with label "Auto"
        // and value 5 is logged as "Start: Auto: 5" under the category tag.
        if (label != null) { action += ": " + label; }

        if (value != null) {
            action += ": " + value.toString();
        }

        Log.i(category, action);
    }
}
