/*
 * Keeps shared string constants in one place so other classes can refer to them by name. Two of
 * them are relative directory prefixes ending in a slash; the rest are short labels, mostly
 * English words or phrases with spaces. Every field is a static final String initialised from a
 * literal, so each is a compile-time constant inlined into the classes that use it, and a changed
 * value reaches those classes only when they are recompiled.
 */
package com.selteria.raceqs.app.consts;

public class C {
    // Files and directories
    public static final String LOGS = "logs/";
    /**
     * Both directory prefixes end in a slash, so a file name can be appended directly; for example
     * OUTBOX + "a.zip" gives "outbox/a.zip". With no leading slash they stay relative to whatever
     * base path they are joined to.
     */
    public static final String OUTBOX = "outbox/";

    // Strings
    public static final String ACCOUNT = "Account";
    public static final String AFTER_CRASH = "After Crash";
    public static final String APP = "App";
    public static final String AUTO = "Auto";
    public static final String AUTO_SHUTOFF = "Auto Shutoff";
    public static final String BATTERY = "Battery";
    public static final String BOAT = "Boat";
    public static final String BOATS = "Boats";
    public static final String BOAT_LENGTH = "Boat Length";
    public static final String BOAT_NAME = "Boat Name";
    public static final String CALIBRATION = "Calibration";
    public static final String CONTINUE = "Continue";
    public static final String CREATE = "Create";
    public static final String DATA_FIELDS = "Data Fields";
    public static final String DISCARD = "Discard";
    public static final String DONE = "Done";
    public static final String FACEBOOK_LOGIN = "Login with Facebook";
    public static final String FACEBOOK_REGISTER = "Register with Facebook";
    public static final String FILE = "File";
    public static final String INFO = "Info";
    public static final String LIVE = "Live";
    public static final String LOGIN = "Login";
    public static final String LOGOUT = "Logout";
    public static final String MAP = "Map";
    public static final String MARK = "Mark";
    public static final String MENU = "Menu";
    public static final String MOTION = "Motion";
    public static final String PENDING = "Pending";
    public static final String POINT = "Point";
    public static final String PRESET_START = "Preset Start";
    public static final String PROGRESS = "Progress";
    public static final String READ = "Read";
    public static final String REGISTER = "Register";
    public static final String REMOVE = "Remove";
    public static final String RESET = "Reset";
    public static final String SAIL_NUMBER = "Sail Number";
    public static final String SAVE = "Save";
    public static final String SELECT = "Select";
    public static final String SENSOR = "Sensor";
    public static final String SERVER = "Server";
    public static final String SET = "Set";
    public static final String SETTINGS = "Settings";
    public static final String SKIP = "Skip";
    public static final String SPEED = "Speed";
    public static final String START = "Start";
    public static final String STOP = "Stop";
    public static final String TAP = "Tap";
    public static final String TIME = "Time";
    public static final String TRACK = "Track";
    public static final String TRACKING = "Tracking";
    public static final String TRACKS = "Tracks";
    public static final String UNITS = "Units";
    public static final String UPLOAD = "Upload";
    /**
     * Unlike the other multi-word values here, this one has no space between its words.
     */
    public static final String WRITE_ERROR = "WriteError";
    public static final String ZIP = "Zip";
}
