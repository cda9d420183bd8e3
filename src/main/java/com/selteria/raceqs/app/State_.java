/*
 * Gives typed, key-named access to the private preferences file "State", which holds tracking
 * flags, timestamps, account and boat details, dashboard choices, intervals and service addresses.
 * Each read method returns a field bound to one key and the default used when that key has never
 * been written. The nested editor returns matching write fields; their puts chain back to the
 * editor, and the changes are saved together when the editor is applied. Read and write sides find
 * the same value only through the identical key string, so a key renamed on one side alone
 * silently splits the value in two.
 */
package com.selteria.raceqs.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.FloatPrefEditorField;
import org.androidannotations.api.sharedpreferences.FloatPrefField;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class State_
    extends SharedPreferencesHelper {

    private Context context_;

    /**
     * Every instance built this way opens the same "State" file, so a value written through one
     * instance is read back by any other instance.
     */
    public State_(Context context) {
        super(context.getSharedPreferences("State", Context.MODE_PRIVATE));
        context_ = context;
    }

    /**
     * Each call makes a fresh editor over the shared preferences. Puts on one editor are not seen
     * by reads until that editor is applied.
     */
    public StateEditor_ edit() {
        return new StateEditor_(getSharedPreferences());
    }

    /**
     * Reads false until something stores true, so a fresh install starts with tracking off.
     */
    public BooleanPrefField isTracking() {
        return booleanField("isTracking", false);
    }

    public BooleanPrefField isStreamingLive() {
        return booleanField("isStreamingLive", false);
    }

    /**
     * A stored value always wins over the default given here. Changing a default therefore reaches
     * only devices where the key was never written.
     */
    public LongPrefField trackingStartTime() {
        return longField("trackingStartTime", 0);
    }

    public LongPrefField trackingStopTime() {
        return longField("trackingStopTime", 0);
    }

    /**
     * Bus.fire stores System.currentTimeMillis() here on every hundredth track point, so this is
     * epoch milliseconds and stays 0 until the first such point.
     */
    public LongPrefField lastPointDate() {
        return longField("lastPointDate", 0);
    }

    public LongPrefField trackUploadCount() {
        return longField("trackUploadCount", 0);
    }

    public LongPrefField loginLastProposed() {
        return longField("loginLastProposed", 0);
    }

    public LongPrefField autoTimeLastProposed() {
        return longField("autoTimeLastProposed", 0);
    }

    public StringPrefField currentTrackInfo() {
        return stringField("currentTrackInfo", "");
    }

    public StringPrefField version() {
        return stringField("version", "");
    }

    public StringPrefField userName() {
        return stringField("userName", "");
    }

    public StringPrefField guid() {
        return stringField("guid", "");
    }

    public StringPrefField login() {
        return stringField("login", "");
    }

    /**
     * Stored as an int. SharedPreferences throws ClassCastException when a key is read as a
     * different type than it was written, so changing this to long breaks installs that already
     * hold a value.
     */
    public IntPrefField userId() {
        return intField("userId", 0);
    }

    public StringPrefField facebookUserId() {
        return stringField("facebookUserId", "");
    }

    public StringPrefField boat() {
        return stringField("boat", "");
    }

    public StringPrefField sailNumber() {
        return stringField("sailNumber", "");
    }

    public FloatPrefField boatLength() {
        return floatField("boatLength", 0f);
    }

    public StringPrefField boats() {
        return stringField("boats", "");
    }

    public StringPrefField marks() {
        return stringField("marks", "");
    }

    public StringPrefField tracks() {
        return stringField("tracks", "");
    }

    /**
     * The default is -1, not 0, so a value that was never set differs from any stored value of 0
     * or above.
     */
    public IntPrefField currentBoat() {
        return intField("currentBoat", -1);
    }

    /**
     * String defaults are compared exactly by whoever reads them, so "meters" and "Auto" must keep
     * their spelling and case.
     */
    public StringPrefField measurementUnits() {
        return stringField("measurementUnits", "meters");
    }

    public StringPrefField calibrationMode() {
        return stringField("calibrationMode", "Auto");
    }

    public LongPrefField presetStartTime() {
        return longField("presetStartTime", 0);
    }

    /**
     * The three limits default to 10, 20 and 20. As ints they hold whole numbers only.
     */
    public IntPrefField batteryLimitInPercent() {
        return intField("batteryLimitInPercent", 10);
    }

    public IntPrefField speedLimitInKnots() {
        return intField("speedLimitInKnots", 20);
    }

    public IntPrefField recordingTimeLimitInHours() {
        return intField("recordingTimeLimitInHours", 20);
    }

    public FloatPrefField calibratedRoll() {
        return floatField("calibratedRoll", 0f);
    }

    public FloatPrefField calibratedPitch() {
        return floatField("calibratedPitch", 0f);
    }

    /**
     * The four corner slots start with different defaults (20, 15, 17, 19). The selected slot
     * starts at 0.
     */
    public IntPrefField dashboardTopLeftId() {
        return intField("dashboardTopLeftId", 20);
    }

    public IntPrefField dashboardTopRightId() {
        return intField("dashboardTopRightId", 15);
    }

    public IntPrefField dashboardBottomLeftId() {
        return intField("dashboardBottomLeftId", 17);
    }

    public IntPrefField dashboardBottomRightId() {
        return intField("dashboardBottomRightId", 19);
    }

    public IntPrefField dashboardSelectedId() {
        return intField("dashboardSelectedId", 0);
    }

    /**
     * These intervals are read from preferences rather than constants, so a value put through the
     * editor replaces the default for every later read, across restarts.
     */
    public IntPrefField GPS_LOG_INTERVAL() {
        return intField("GPS_LOG_INTERVAL", 1950);
    }

    public IntPrefField SEND_INTERVAL() {
        return intField("SEND_INTERVAL", 120000);
    }

    /**
     * Service addresses are preferences too. A stored address overrides the default shown, so
     * editing the default does not redirect installs that already saved one.
     */
    public StringPrefField CHECK_USER_URL() {
        return stringField("CHECK_USER_URL", "https://sailtrack.example/CheckUser.php");
    }

    public StringPrefField CREATE_USER_URL() {
        return stringField("CREATE_USER_URL", "https://sailtrack.example/CreateUser.php");
    }

    public StringPrefField TRACK_POST_URL() {
        return stringField("TRACK_POST_URL", "https://sailtrack-net.example/TrackFile.ashx");
    }

    public StringPrefField LOG_URL() {
        return stringField("LOG_URL", "https://sailtrack-net.example/Log.ashx");
    }

    /**
     * Write-side counterpart of State_. Every method here must use exactly the same key and value
     * type as its read method above, or writes land under a key that reads never see.
     */
    public static final class StateEditor_
        extends EditorHelper<StateEditor_> {

        /**
         * Package-private, so code outside this package gets an editor only through State_.edit().
         */
        StateEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public BooleanPrefEditorField<StateEditor_> isTracking() {
            return booleanField("isTracking");
        }

        public BooleanPrefEditorField<StateEditor_> isStreamingLive() {
            return booleanField("isStreamingLive");
        }

        public LongPrefEditorField<StateEditor_> trackingStartTime() {
            return longField("trackingStartTime");
        }

        public LongPrefEditorField<StateEditor_> trackingStopTime() {
            return longField("trackingStopTime");
        }

        public LongPrefEditorField<StateEditor_> lastPointDate() {
            return longField("lastPointDate");
        }

        public LongPrefEditorField<StateEditor_> trackUploadCount() {
            return longField("trackUploadCount");
        }

        public LongPrefEditorField<StateEditor_> loginLastProposed() {
            return longField("loginLastProposed");
        }

        public LongPrefEditorField<StateEditor_> autoTimeLastProposed() {
            return longField("autoTimeLastProposed");
        }

        public StringPrefEditorField<StateEditor_> currentTrackInfo() {
            return stringField("currentTrackInfo");
        }

        public StringPrefEditorField<StateEditor_> version() {
            return stringField("version");
        }

        public StringPrefEditorField<StateEditor_> userName() {
            return stringField("userName");
        }

        public StringPrefEditorField<StateEditor_> guid() {
            return stringField("guid");
        }

        public StringPrefEditorField<StateEditor_> login() {
            return stringField("login");
        }

        public IntPrefEditorField<StateEditor_> userId() {
            return intField("userId");
        }

        public StringPrefEditorField<StateEditor_> facebookUserId() {
            return stringField("facebookUserId");
        }

        public StringPrefEditorField<StateEditor_> boat() {
            return stringField("boat");
        }

        public StringPrefEditorField<StateEditor_> sailNumber() {
            return stringField("sailNumber");
        }

        public FloatPrefEditorField<StateEditor_> boatLength() {
            return floatField("boatLength");
        }

        public StringPrefEditorField<StateEditor_> boats() {
            return stringField("boats");
        }

        public StringPrefEditorField<StateEditor_> marks() {
            return stringField("marks");
        }

        public StringPrefEditorField<StateEditor_> tracks() {
            return stringField("tracks");
        }

        public IntPrefEditorField<StateEditor_> currentBoat() {
            return intField("currentBoat");
        }

        public StringPrefEditorField<StateEditor_> measurementUnits() {
            return stringField("measurementUnits");
        }

        public StringPrefEditorField<StateEditor_> calibrationMode() {
            return stringField("calibrationMode");
        }

        public LongPrefEditorField<StateEditor_> presetStartTime() {
            return longField("presetStartTime");
        }

        public IntPrefEditorField<StateEditor_> batteryLimitInPercent() {
            return intField("batteryLimitInPercent");
        }

        public IntPrefEditorField<StateEditor_> speedLimitInKnots() {
            return intField("speedLimitInKnots");
        }

        public IntPrefEditorField<StateEditor_> recordingTimeLimitInHours() {
            return intField("recordingTimeLimitInHours");
        }

        public FloatPrefEditorField<StateEditor_> calibratedRoll() {
            return floatField("calibratedRoll");
        }

        public FloatPrefEditorField<StateEditor_> calibratedPitch() {
            return floatField("calibratedPitch");
        }

        public IntPrefEditorField<StateEditor_> dashboardTopLeftId() {
            return intField("dashboardTopLeftId");
        }

        public IntPrefEditorField<StateEditor_> dashboardTopRightId() {
            return intField("dashboardTopRightId");
        }

        public IntPrefEditorField<StateEditor_> dashboardBottomLeftId() {
            return intField("dashboardBottomLeftId");
        }

        public IntPrefEditorField<StateEditor_> dashboardBottomRightId() {
            return intField("dashboardBottomRightId");
        }

        public IntPrefEditorField<StateEditor_> dashboardSelectedId() {
            return intField("dashboardSelectedId");
        }

        public IntPrefEditorField<StateEditor_> GPS_LOG_INTERVAL() {
            return intField("GPS_LOG_INTERVAL");
        }

        public IntPrefEditorField<StateEditor_> SEND_INTERVAL() {
            return intField("SEND_INTERVAL");
        }

        public StringPrefEditorField<StateEditor_> CHECK_USER_URL() {
            return stringField("CHECK_USER_URL");
        }

        public StringPrefEditorField<StateEditor_> CREATE_USER_URL() {
            return stringField("CREATE_USER_URL");
        }

        public StringPrefEditorField<StateEditor_> TRACK_POST_URL() {
            return stringField("TRACK_POST_URL");
        }

        public StringPrefEditorField<StateEditor_> LOG_URL() {
            return stringField("LOG_URL");
        }

    }

}
