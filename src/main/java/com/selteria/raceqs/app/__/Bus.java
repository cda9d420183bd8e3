/*
 * Local event bus built on LocalBroadcastManager. fire reports an event to analytics, except track
 * points, which get their own handling. It then broadcasts an Intent carrying the action,
 * category, label and value, and delivers it synchronously on the caller's thread before
 * returning. on registers a receiver that matches action and category, optionally filters by
 * label, and calls every run overload of the given On. off unregisters a collected list of
 * receivers.
 */
package com.selteria.raceqs.app.__;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.selteria.raceqs.app.App;

import java.util.List;

public class Bus {

    /**
     * A null context falls back to App.context, so every overload without a context needs
     * App.context set first.
     */
    protected static LocalBroadcastManager getDispatcher(Context context) {
        return (context == null) ? LocalBroadcastManager.getInstance(App.context) : LocalBroadcastManager.getInstance(context);
    }

    public static void fire(String category, String action) {
        fire(null, category, action, null, null);
    }

    public static void fire(String category, String action, String label) {
        fire(null, category, action, label, null);
    }

    public static void fire(String category, String action, Long value) {
        fire(null, category, action, null, value);
    }

    public static void fire(String category, String action, String label, Long value) {
        fire(null, category, action, label, value);
    }

    public static void fire(Context context, String category, String action, String label, Long value) {
        // Track point events skip analytics. For example, value 300 gives 300 % 100 == 0, so the
        // point is logged and its time is stored; value 301 is only broadcast.
        if (category == "Track" && action == "Point") {
            if (value % 100 == 0) {
                Log.i(category, "Point: " + value);
                App.state.lastPointDate().put(System.currentTimeMillis());
            }
        }
        else {
            Ga.event(category, action, label, value);
        }

        // The action becomes the Intent action and the category is added as a category, which is
        // what the IntentFilter in on matches.
        Intent intent = new Intent(action);
        intent.addCategory(category);
        intent.putExtra("label", label);
        intent.putExtra("value", value);

        // sendBroadcastSync runs every matching receiver before fire returns. A slow On therefore
        // delays the code that fired the event.
        getDispatcher(context).sendBroadcastSync(intent);
    }

    public static BroadcastReceiver on(String category, String action, On on) {
        return on(null, category, action, null, on);
    }

    public static BroadcastReceiver on(Context context, String category, String action, On on) {
        return on(context, category, action, null, on);
    }

    public static BroadcastReceiver on(String category, String action, String label, On on) {
        return on(null, category, action, label, on);
    }

    /** The receiver returned is what off takes, to end the subscription. */
    public static BroadcastReceiver on(Context context, final String category, final String action, final String label, final On on) {
        // IntentFilter can match action and category but not extras, so the label filter is
        // applied inside the receiver instead.
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getCategories().contains(category)) {
                    if (intent.getAction().equals(action)) {
                        String l = (String) intent.getExtras().get("label");
                        // A null label subscribes to every label. Otherwise the label must match
                        // exactly, and an event sent with a null label never matches.
                        if (label == null || label.equals(l)) {
                            Long v = (Long) intent.getExtras().get("value");

                            // All five overloads run for each event, in this order. A subclass
                            // overrides the one whose arguments it needs; if it overrides several,
                            // each of them runs.
                            on.run(category, action, l, v);
                            on.run(category, action, l);
                            on.run(category, action, v);
                            on.run(category, action);
                            on.run();
                        }
                    }
                }
            }
        };
        getDispatcher(context).registerReceiver(receiver, filter);
        return receiver;
    }

    /**
     * The loop and the clear both run under the list's lock, so other code that adds to the list
     * under the same lock cannot interleave with them. Clearing leaves the list ready to collect
     * new receivers.
     */
    public static void off(List<BroadcastReceiver> receivers) {
        synchronized (receivers) {
            for (BroadcastReceiver receiver : receivers)
                getDispatcher(null).unregisterReceiver(receiver);
            receivers.clear();
        }
    }

    /**
     * The bodies are empty so a subscriber overrides only the overloads it needs.
     */
    public static class On {
        public void run() {}
        public void run(String category, String action) {}
        public void run(String category, String action, String label) {}
        public void run(String category, String action, Long value) {}
        public void run(String category, String action, String label, Long value) {}
    }
}
