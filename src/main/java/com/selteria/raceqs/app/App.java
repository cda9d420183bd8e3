/*
 * Application entry point that wires the tracking app through static shared state: the
 * process-wide context, the current track and its trackInfo, the generated preferences object and
 * the REST client. On creation it loads stored marks, tracks and boats, and repairs leftover
 * ".tmp" files across every storage directory. It then migrates the old single-boat preferences
 * and registers Bus handlers. Those handlers turn category/action/label events into the tracking
 * lifecycle of start, stop, save, upload and discard, and into menu navigation. After registering
 * them it resumes tracking with an "After Crash" start when the stored tracking flag is still set,
 * then finishes setup in a background init.
 */
package com.selteria.raceqs.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.__.ExceptionHandler;
import com.selteria.raceqs.app.__.Log;
import com.selteria.raceqs.app.activities.BoatsListActivity_;
import com.selteria.raceqs.app.activities.PresetStartActivity_;
import com.selteria.raceqs.app.activities.RegisterActivity_;
import com.selteria.raceqs.app.activities.SettingsActivity_;
import com.selteria.raceqs.app.activities.TracksListActivity_;
import com.selteria.raceqs.app.activities.UploadTrackActivity_;
import com.selteria.raceqs.app.models.Boat;
import com.selteria.raceqs.app.models.Mark;
import com.selteria.raceqs.app.models.Track;
import com.selteria.raceqs.app.models.TrackInfo;
import com.selteria.raceqs.app.server.RestClient;
import com.selteria.raceqs.app.services.AutoShutoff;
import com.selteria.raceqs.app.services.SensorService;
import com.selteria.raceqs.app.services.UploadService;
import com.selteria.raceqs.app.utils.DateUtil;
import com.selteria.raceqs.app.utils.NetworkState;
import com.selteria.raceqs.app.writers.ServerTrackWriter;
import com.selteria.raceqs.app.writers.UserTrackWriter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EApplication;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.apache.commons.io.FileUtils;

@EApplication
public class App extends Application {

    static final String TAG = "App";

    /**
     * Set first thing in onCreate. getDirs, start, bind and every handler read it, so none of them
     * may run before onCreate.
     */
    public static App context;
    /**
     * Metadata of the track being recorded or last recorded. A plain Start replaces it, while an
     * "After Crash" Start keeps a non-null one. restoreDir compares its file against .tmp files.
     */
    public static TrackInfo trackInfo;
    /**
     * Recorded points of the current session. It is replaced in onCreate and on every Start, and
     * the Point and Save handlers read its points, distance and max speed.
     */
    public static Track track;

    /**
     * Cache built once by getDirs and never rebuilt while the process lives.
     */
    static List<File> dirs;

    /**
     * Primary storage path with a trailing slash, so callers can append subfolders such as
     * "outbox/" directly.
     */
    public static String getDir() {
        return getDirs().get(0).getPath() + "/";
    }

    static List<File> getDirs() {
        // The order fixes which directory is primary: external app dirs first, then the internal
        // files dir, then the legacy path. Because getFilesDir is added unconditionally, the list
        // is never empty and index 0 exists.
        if (dirs == null) {
            dirs = new ArrayList<File>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // On KitKat and later every volume is listed; entries for unavailable volumes come
                // back null and are skipped.
                for (File d : context.getExternalFilesDirs(null)) {
                    if (d != null) {
                        dirs.add(d);
                    }
                }
            } else {
                File d = context.getExternalFilesDir(null);
                if (d != null) {
                    dirs.add(d);
                }
            }
            dirs.add(context.getFilesDir());
            // The legacy external path is kept in the list so restoreDir also scans it and moves
            // its csv and zip files to primary.
            dirs.add(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + App.context.getPackageName()));
        }
        return dirs;
    }


    @Pref
    public static State_ state;

    @RestService
    public static RestClient rest;

    /**
     * Fixes stored track paths that still end in ".tmp". If the .tmp file exists, it is renamed
     * and the path updated. If only the renamed file exists, just the path is updated. Example: an
     * entry "x.csv.tmp" with that file on disk becomes "x.csv" both on disk and in the entry. A
     * missing file is only logged.
     */
    static void syncTrackInfo() {
        boolean save = false;
        for (TrackInfo ti : TrackInfo.tracks) {
            if (ti.file != null) {
                File file = new File(ti.file);
                if (!file.exists()) {
                    Log.w("syncTrackInfo", "Track file not exists:" + ti.file);
                }
                if (file.getName().toLowerCase().endsWith(".tmp") && file.exists()) {
                    Log.d("syncTrackInfo", "Rename user track file:" + file.getPath());
                    if (file.renameTo(new File(file.getPath().replace(".tmp", "")))) {
                        ti.file = ti.file.replace(".tmp", "");
                        save = true;
                    } else Log.e("syncTrackInfo", "Rename failed track file:" + file.getName());
                } else // checking file name without extension
                    if (ti.file.toLowerCase().endsWith(".tmp") && new File(file.getPath().replace(".tmp", "")).exists()) {
                    ti.file = ti.file.replace(".tmp", "");
                    Log.d("syncTrackInfo", "Rename track file:" + ti.file);
                    save = true;
                }
            }
        }
        // The list is written once, and only when at least one path changed.
        if (save && TrackInfo.tracks != null) {
            TrackInfo.saveAll();
        }
    }

    /**
     * Each folder gets its own call because restoreDir does not descend into subfolders.
     */
    static void restore() {
        restoreDir("");
        restoreDir("outbox/");
        restoreDir("logs/");
    }

    /**
     * Makes two passes per storage dir. The first renames abandoned .tmp files to their final
     * names. The second moves csv and zip files from non-primary dirs into the same subfolder of
     * the primary dir. Exceptions outside the per-file move land in the outer catch and end this
     * subfolder's sweep.
     */
    static void restoreDir(String sub) {
        try {
            List<File> dirs = App.getDirs();

            // Target for moved files: this subfolder under the first entry of getDirs.
            final File primary = new File(App.getDirs().get(0).getPath(), sub);

            // Grace window of 10 seconds: a .tmp file counts as abandoned only if last modified
            // before this. Example: at now=100000 ms, begin is 90000, so a file modified at 95000
            // is left untouched.
            final long begin = System.currentTimeMillis() - (10 * 1000);

            // available dirs
            for (File d : dirs) {
                File dir = new File(d.getPath(), sub);

                // The filter is used only to visit each file; returning false keeps the result
                // empty, and that result is ignored.
                dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        if (file.getName().toLowerCase().endsWith(".tmp")) {
                            if (file.lastModified() < begin) {
                                // While tracking, the file of the live trackInfo is skipped so a
                                // recording in progress is not renamed. The match ignores case and
                                // compares full paths.
                                if (state.isTracking().get() && trackInfo != null && trackInfo.file != null && trackInfo.file.equalsIgnoreCase(file.getPath())) {
                                        Log.d("Restore", "Skip:" + file.getPath());
                                } else {
                                    Log.d("Rename", file.getPath() + " => " + file.getPath().replace(".tmp", ""));
                                    if (!file.renameTo(new File(file.getPath().replace(".tmp", ""))))
                                        Log.e("Rename", "failed");
                                }
                            }
                        }
                        return false;
                    }
                });

//                move to primary
                if (!dir.getPath().equals(primary.getPath()))
                    dir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            // Each file is moved in its own try, so one failed move does not stop
                            // the rest. moveFileToDirectory with true creates the primary
                            // subfolder when it is missing.
                            try {
                                String name = file.getName().toLowerCase();
                                if (name.endsWith(".csv") || name.endsWith(".zip")) {
                                    Log.d("Restore", file.getPath() + " => " + primary.getPath());
                                    FileUtils.moveFileToDirectory(file, primary, true);
                                }
                            } catch (Exception e) {
                                Log.e("Restore", "failed", e);
                            }
                            return false;
                        }
                    });

            }
        } catch (Exception e) {
            Log.e("Restore", "failed", e);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
     * context rather than from an activity. SINGLE_TOP reuses the activity when it is already on
     * top.
     */
    public static void start(Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        App.context.startActivity(intent);
    }

    /**
     * Registers the event handlers on Bus. onCreate calls it once, before firing "After Crash", so
     * the Start handler is in place for that event.
     */
    protected static void bind() {
        Bus.on(App.context, "Tracking", "Start", new Bus.On() {
            @Override
            public void run(String category, String action, String label) {
                // On Start, sets the tracking flag, clears the stop time to 0 and begins a new
                // Track before the sensors start.
                state.isTracking().put(true);
                state.trackingStopTime().put(0L);
                App.track = new Track();

                SensorService.start();

                // A new trackInfo is made unless this is an "After Crash" start with a trackInfo
                // already present; in that case the interrupted one is reused.
                if (!label.equalsIgnoreCase("After Crash") || trackInfo == null) {

                    state.trackingStartTime().put(System.currentTimeMillis());

                    // The start time comes from the preference just stored, so trackInfo and state
                    // hold the same value.
                    trackInfo = new TrackInfo(state.trackingStartTime().get());
                    trackInfo.upload = true;

                    // The folder under outbox is named by start time down to the second, one
                    // folder per start.
                    SimpleDateFormat folderNameFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                    trackInfo.folder = getDir() + "outbox/" + folderNameFormat.format(trackInfo.start);

                    trackInfo.boatId = state.currentBoat().get();

                    // Seconds between this start and the last stored point, computed with integer
                    // division.
                    Log.i("App", "point before crash (sec):" + (state.trackingStartTime().get() - state.lastPointDate().get()) / 1000);
                    Log.i("App", "create track:" + trackInfo.id + " folder:" + trackInfo.folder);
                } else
                    Log.i("App", "Use track:" + trackInfo.id + " label:" + label + " folder:" + trackInfo.folder);

            }
        });

        Bus.on(App.context, "Tracking", "Stop", new Bus.On() {
            @Override
            public void run(String category, String action, String label) {
                // On Stop, the sensors stop first, then the flag is cleared and the stop time is
                // stored for the Save handler to copy.
                SensorService.stop();
                state.isTracking().put(false);
                state.trackingStopTime().put(System.currentTimeMillis());

                // A "Discard" stop also fires Track/Discard and deletes the stored track by id, if
                // a trackInfo exists.
                if ("Discard".equals(label)) {
                    Bus.fire("Track", "Discard", "Tap");
//                    delete track on discard
                    if (App.trackInfo != null)
                        TrackInfo.deleteTrack(trackInfo.id);
                }

            }
        });

        // Tap toggles tracking: while recording it opens the upload screen, otherwise it starts a
        // track with label "Tap".
        Bus.on(App.context, "Tracking", "Tap", new Bus.On() {
            @Override
            public void run() {
                if (state.isTracking().get())
                    App.start(UploadTrackActivity_.intent(App.context).get());
                else {
                    Bus.fire("Tracking", "Start", "Tap");
                }
            }
        });


        // For the upload choice, Stop is fired before Save so the stop time that Save copies is
        // already stored; then comes the upload, then a login prompt.
        Bus.on(App.context, "Upload", "Tap", "Upload", new Bus.On() {
            @Override
            public void run() {
                Bus.fire("Tracking", "Stop", "Upload");
                Bus.fire("Track", "Save");
                Bus.fire("Track", "Upload", "Tap");
                App.proposeToLogin();
            }
        });


        // The save choice keeps the track without firing an upload.
        Bus.on(App.context, "Upload", "Tap", "Save", new Bus.On() {
            @Override
            public void run() {
                Bus.fire("Tracking", "Stop", "Save");
                Bus.fire("Track", "Save");
            }
        });


        // The discard choice only stops; the "Discard" label makes the Stop handler delete the
        // track.
        Bus.on(App.context, "Upload", "Tap", "Discard", new Bus.On() {
            @Override
            public void run() {
                Bus.fire("Tracking", "Stop", "Discard");
            }
        });

        // Each upload request is counted in trackUploadCount before the service starts.
        Bus.on(App.context, "Track", "Upload", new Bus.On() {
            @Override
            public void run() {
                state.trackUploadCount().put(state.trackUploadCount().get() + 1);
                UploadService.start();
            }
        });
        Bus.on(App.context, "Track", "File", new Bus.On() {
            @Override
            public void run() {
                // A new track file starts a new log segment; while recording with live streaming
                // on, the upload service is started again.
                App.newLog();
// tracking + live = send again
                if (state.isTracking().get() && state.isStreamingLive().get())
                    UploadService.start();
            }
        });
        Bus.on(App.context, "Track", "Point", new Bus.On() {
            @Override
            public void run() {
// save trackInfo every 100 points
                if (track.current() % 100 == 0)
                    if (trackInfo != null) {
                        // Runs when the point count is a multiple of 100, a count of 0 included,
                        // e.g. at 100 and 200 points. Nothing is saved without a trackInfo.
                        trackInfo.maxSpeed = track.getMaxSog();
                        trackInfo.points = track.current();
                        trackInfo.distance = track.getDistance();
                        trackInfo.save();
                    }
            }
        });

        // On Save, copies final stats, the current boat and the stored stop time into trackInfo.
        // It adds trackInfo to the track list and rewrites the list only when it is not already
        // there, so repeated saves add no duplicates.
        Bus.on(App.context, "Track", "Save", new Bus.On() {
            @Override
            public void run() {
//                 stop event fired already
                if (state.isTracking().get())
                    Log.w("Track", "try to save trackInfo while tracking");
                if (trackInfo != null) {
                    trackInfo.maxSpeed = track.getMaxSog();
                    trackInfo.points = track.current();
                    trackInfo.distance = track.getDistance();
                    trackInfo.boatId = state.currentBoat().get();
                    trackInfo.stop = state.trackingStopTime().get();
                    trackInfo.save();

                    if (!TrackInfo.tracks.contains(trackInfo)) {
                        TrackInfo.tracks.add(trackInfo);
                        TrackInfo.saveAll();
                    }
                } else Log.w("Track", "empty trackInfo on track save");
            }
        });

        // Mark uploads use the same upload service as tracks.
        Bus.on(App.context, "Mark", "Upload", new Bus.On() {
            @Override
            public void run() {
                UploadService.start();
            }
        });

        // Menu taps are dispatched by label, each launching its activity through start.
        Bus.on(App.context, "Menu", "Tap", "Settings", new Bus.On() {
            @Override
            public void run() {
                App.start(SettingsActivity_.intent(App.context).get());
            }
        });

        Bus.on(App.context, "Menu", "Tap", "Preset Start", new Bus.On() {
            @Override
            public void run() {
                App.start(PresetStartActivity_.intent(App.context).get());
            }
        });


        Bus.on(App.context, "Menu", "Tap", "Boats", new Bus.On() {
            @Override
            public void run() {
                App.start(BoatsListActivity_.intent(App.context).get());
            }
        });

        Bus.on(App.context, "Menu", "Tap", "Tracks", new Bus.On() {
            @Override
            public void run() {
                App.start(TracksListActivity_.intent(App.context).get());
            }
        });

        // Auto shutoff follows the upload sequence, but passes the incoming label to Stop, labels
        // the upload "Auto" and shows no login prompt.
        Bus.on(App.context, "Tracking", "Auto Shutoff", new Bus.On() {
            @Override
            public void run(String category, String action, String label) {

                Bus.fire("Tracking", "Stop", label);
                Bus.fire("Track", "Save");
                Bus.fire("Track", "Upload", "Auto");
            }
        });


//        login prompt shown after
//        (upload)
//        enable streaming
        Bus.on(App.context, "Menu", "Tap", "Live", new Bus.On() {
            @Override
            public void run() {
                // Prompts only if the streaming flag is set when the event is handled.
                if (state.isStreamingLive().get()) {
                    proposeToLogin();
                }
            }
        });


    }

    /**
     * Opens the register screen at most once per calendar date, and only when no login is stored
     * and the network is connected. loginLastProposed reads 0 until the first prompt.
     */
    public static void proposeToLogin() {
        long now = System.currentTimeMillis();
        if (App.state.login().get().isEmpty())
            if (NetworkState.isConnected())
                if (!DateUtil.isSameDate(now, state.loginLastProposed().get())) {
                    state.loginLastProposed().put(System.currentTimeMillis());
                    App.start(RegisterActivity_.intent(App.context).get());
                }
    }

    /**
     * Writes one line with version, user, boat, tracking and device details; boat is empty when no
     * current boat is set.
     */
    static void logAppInfo() {
        Boat boat = Boat.current();
        String s = String.format("v=%s, guid=%s, user=%d, login=%s, boat=%s, tracking=%s, live=%s, connected=%s, os=%s, device=%s %s",
                state.version().get(),
                state.guid().get(),
                state.userId().get(),
                state.login().get(),
                boat == null ? "" : boat.getName(),
                state.isTracking().get(),
                state.isStreamingLive().get(),
                NetworkState.isConnected(),
                Build.VERSION.RELEASE,
                Build.MANUFACTURER,
                Build.MODEL
        );
        Log.i("App", s);
    }

    /**
     * After the split, app info is written again so each log segment begins with it.
     */
    static void newLog() {
        Log.i("Log", "split");
        Log.split();

        logAppInfo();

    }

    @Override
    public void onCreate() {

        // Must come first: restore, bind and the static helpers all read context.
        context = this;

        Log.init("logs/");
        // Set before data loading, so uncaught exceptions from here on go to ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

        Log.d("App", "onCreate");

        Crashlytics.start(this);

        // Tracks are loaded before syncTrackInfo, which walks TrackInfo.tracks. restore then
        // renames the remaining stale .tmp files and gathers csv and zip files into primary
        // storage.
        Mark.loadAll();
        TrackInfo.load();
        TrackInfo.loadAll();
        App.syncTrackInfo();
        App.restore();
        // A fresh Track exists before any handler runs, since Point and Save read it.
        App.track = new Track();

        Boat.loadAll();
//        convert old fields to Boat object or skip
        if (!state.boat().get().isEmpty()) {
            // Old single-boat preferences become a Boat unless a matching one exists. The keys are
            // then removed, so this block runs on one launch only.
            Boat boat = Boat.getBoatByProperties(state.boat().get(), state.sailNumber().get(), state.boatLength().get(), state.measurementUnits().get());
            if (boat == null) {
                Boat.boats.add(new Boat(state.boat().get(), state.sailNumber().get(), state.boatLength().get(), state.measurementUnits().get()));
                Log.d("App", String.format("Add default boat:%s ", state.boat().get()));
            }

            state.edit().boat().remove().apply();
            state.edit().sailNumber().remove().apply();
            state.edit().boatLength().remove().apply();
            state.edit().measurementUnits().remove().apply();
            Boat.save();

        }

        // When boats are stored but Boat.current() is null, the first boat becomes current.
        if ((Boat.boats.size() > 0) && (Boat.current() == null))
            state.currentBoat().put(Boat.boats.get(0).getId());

        App.bind();

        new UserTrackWriter();
        new ServerTrackWriter();

        // A tracking flag still set at launch means the last process ended while recording. "After
        // Crash" resumes it and keeps the present trackInfo.
        if (state.isTracking().get()) {
            Bus.fire("Tracking", "Start", "After Crash");
        }


        super.onCreate();

        this.init();
        Crashlytics.setInt("userId", state.userId().get());
    }

    @Override
    public void onLowMemory() {
        Log.d("App", "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        Log.d("App", "onTerminate");
        super.onTerminate();
    }

    /**
     * AndroidAnnotations runs this on a background thread, so onCreate does not wait for it. It
     * records the version, copies old credentials, sets the device id once, logs app info, and
     * starts the image loader, upload service and auto shutoff.
     */
    @Background
    protected void init() {
        Log.d(TAG, "start init()");

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The stored version carries an "a" prefix, and the App/Start event reports that
            // prefixed value.
            String versionName = "a" + packageInfo.versionName;
            // An update is logged only when a previous version was stored and differs.
            if (state.version().exists()) {
                if (!versionName.equals(state.version().get())) {
                    Log.d("App", "updated from version " + state.version().get());
                }
            }
            state.version().put(versionName);
        } catch (Exception e) {
            Log.e("App", "can't read version from package", e);
        }

        Bus.fire("App", "Start", state.version().get());

        getUserCredentialsFromPreviousVersion();

        // The device id is read from ANDROID_ID only while guid is empty, so the first value is
        // kept across launches.
        if (state.guid().get().isEmpty()) {
            String guid = Settings.Secure.getString(App.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            state.guid().put(guid);
        }

        logAppInfo();

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(App.context));

        UploadService.start();

        new AutoShutoff();

        Log.d(TAG, "finish init()");
    }

    /**
     * Copies user name, id, login and Facebook id from the old "RaceQs" preferences file when
     * USER_NAME is present, then clears those keys so the copy runs once.
     */
    private void getUserCredentialsFromPreviousVersion() {
        SharedPreferences pref = getSharedPreferences("RaceQs", Context.MODE_PRIVATE);
        if (pref.getString("USER_NAME", null) != null) {
            Log.d(TAG, "update user credentials from prev version");
            State_.StateEditor_ stateEditor = state.edit();
            stateEditor.userName().put(pref.getString("USER_NAME", null));
            // A missing id falls back to 0.
            stateEditor.userId().put(pref.getInt("USER_ID", 0));
            stateEditor.login().put(pref.getString("LOGIN", null));
            stateEditor.facebookUserId().put(pref.getString("FACEBOOKID", null));
            stateEditor.apply();
//            clean value in prev preferences
            SharedPreferences.Editor edit = pref.edit();
            // putString with null removes the key, so later launches skip this block.
            edit.putString("USER_NAME", null);
            edit.putString("USER_ID", null);
            edit.putString("LOGIN", null);
            edit.putString("PASSWORD", null);
            edit.putString("FACEBOOKID", null);
            edit.commit();
        }
    }

}
