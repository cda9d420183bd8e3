/*
 * Records track points into a CSV file whose lifetime is driven by bus events. Tracking start
 * opens or resumes a temporary file, each track point appends a row, tracking stop closes it and
 * drops the .tmp suffix, and discard deletes it. The path is stored in App.trackInfo, so a start
 * with a recorded file appends to that file instead of creating a new one. Failures while opening
 * or writing fire a write-error event and a tracking stop.
 */
package com.selteria.raceqs.app.writers;

import com.selteria.raceqs.app.App;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.__.Log;
import com.selteria.raceqs.app.models.Boat;
import com.selteria.raceqs.app.models.Track;
import com.selteria.raceqs.app.utils.DateUtil;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class UserTrackWriter {

    /**
     * Formats the start time into the file name, using dots between time fields and ending with
     * the zone offset.
     */
    protected static final SimpleDateFormat fileDateFormat =
        new SimpleDateFormat("yyyy-MM-dd HH.mm.ssZ");

    private static final String TAG = UserTrackWriter.class.getSimpleName();

    private static final String HEADER =
        "time,lat,lon,accuracy,heading,pitch,roll,sow,windAngle,windSpeed\n";

    private static final String ROW =
        "%s,%.6f,%.6f,%d,%.0f,%.0f,%.0f,,,\n";
    protected FileWriter writer;
    protected long startTime;
    protected String fullFilePath;

    /**
     * Subscribes in the constructor, so every instance, including subclasses, reacts to bus events
     * as soon as it exists.
     */
    public UserTrackWriter() {
        bind();
    }

    void bind() {

        Bus.on("Tracking", "Start",
            new Bus.On() {
                @Override
                public void run() {
                    start();
                }
            }
        );
        Bus.on("Track", "Point",
            new Bus.On() {
                @Override
                public void run() {
                    // Each point event writes the shared App.track rather than a value carried by
                    // the event.
                    write(App.track);
                }
            }
        );
        Bus.on("Tracking", "Stop",
            new Bus.On() {
                @Override
                public void run() {
                    stop();
                }
            }
        );

        Bus.on("Track", "Discard",
            new Bus.On() {
                @Override
                public void run() {
                    discard();
                }
            }
        );
    }

    protected String tag() {
        return TAG;
    }

    protected String header() {
        Boat boat = Boat.current();
        // The first line holds tab-separated boat name, start date, length, units, sail number and
        // app version, with blanks for boat fields when no boat is current; the column header
        // follows.
        return (
            String.format("%s\t%s\t%s\t%s\t%s\t%s\n%s",
                (boat == null) ? "" : boat.getName(),
                DateUtil.getFormattedDate(startTime),
                (boat == null) ? "" : boat.getBoatLength(),
                (boat == null) ? "" : (boat.getMeasurementUnits() == null ? "" : boat.getMeasurementUnits()),
                (boat == null) ? "" : boat.getSailNumber(),
                App.state.version().get()
                , HEADER));
    }

    protected String row(Track point) {
        // Locale.US keeps dots as decimal separators, and the three trailing empty fields leave
        // sow, windAngle and windSpeed blank.
        return String.format(Locale.US, ROW,
            DateUtil.getFormattedDate(point.getTime()),
            point.getLat(),
            point.getLon(),
            point.getAccuracy(),
            point.getHeading(),
            point.getPitch(),
            point.getRoll());
    }

    public String folder() {
        return App.getDir();
    }

    public String tempName() {
        return fileName() + ".tmp";
    }

    public String fileName() {
        return fileDateFormat.format(startTime) + ".csv";
    }

    public void start() {
        try {
            startTime = System.currentTimeMillis();
            String folder = folder();
            new File(folder).mkdirs();
            if (App.trackInfo.file == null) {
                // The folder and file name are joined without adding a separator.
                fullFilePath = folder + tempName();
                App.trackInfo.file = fullFilePath;
                // The path is saved before the file is opened, so a later start finds it and
                // resumes.
                App.trackInfo.save();
                writer = new FileWriter(fullFilePath);
                writer.append(header());
                Log.d(tag(), "new file created:" + fullFilePath);
            } else {
                // Resuming restores the original start time and path and appends without a second
                // header; if the file is gone, the writer stays null and later points are only
                // logged.
                startTime = App.trackInfo.start;
                fullFilePath = App.trackInfo.file;
                if (new File(fullFilePath).exists()) {
                    writer = new FileWriter(fullFilePath, true);
                    Log.d(tag(), "append to:" + fullFilePath);
                } else {
                    Log.w(tag(), "failed to append:" + fullFilePath);
                }

            }
        } catch (Exception e) {
            Log.e(tag(), "failed to create " + fullFilePath, e);
            Bus.fire("File", "WriteError", fullFilePath);
            Bus.fire("Tracking", "Stop");
        }
    }

    public void write(Track point) {
        try {
            if (writer != null) {
                // Any NaN value is blanked, leaving an empty CSV field, and flushing after each
                // row pushes it into the file at once.
                writer.write(row(point).replaceAll("NaN", ""));
                writer.flush();
            } else {
                Log.w(tag(), "null writer" + fullFilePath);
            }
        } catch (Exception e) {
            Log.e(tag(), "failed to write to " + fullFilePath, e);
            Bus.fire("File", "WriteError", fullFilePath);
            Bus.fire("Tracking", "Stop");
        }
    }

    protected void stop() {
        try {
            if (writer != null) {
                writer.close();
                writer = null;
            } else
                Log.w(tag(), "null writer" + fullFilePath);

            if (fullFilePath != null) {
                Log.d(tag(), "stop file:" + fullFilePath);
                File file = new File(fullFilePath);
                if (file.exists()) {
                    // Stripping .tmp gives the final .csv name, and the new path is recorded in
                    // trackInfo only when the rename succeeds.
                    if (!file.renameTo(new File(fullFilePath.replace(".tmp", "")))) {
                        Log.e(tag(), "failed to rename file:" + fullFilePath);
                    } else {
                        App.trackInfo.file = fullFilePath.replace(".tmp", "");
                    }
                } else {
                    Log.w(tag(), "file not exists:" + fullFilePath);
                }
            } else {
                Log.w(tag(), "null fullFilePath");
            }


        } catch (Exception e) {
            Log.e(tag(), "failed to close:" + fullFilePath, e);
            Bus.fire("File", "WriteError", fullFilePath);
        }
    }

    /**
     * Closes the writer first and then deletes the file at the current path; any failure is only
     * logged.
     */
    protected void discard() {
        try {
            if (writer != null) {
                writer.close();
                writer = null;
            }

            if (fullFilePath != null) {
                Log.d(TAG, String.format("discard: %s", fullFilePath));
                File file = new File(fullFilePath);

                if (file.exists()) {
                    file.delete();
                } else {
                    Log.w(tag(), "File not exists " + fullFilePath);
                }
            } else {
                Log.w(tag(), "null fullFilePath");
            }
        } catch (Exception e) {
            Log.e(TAG, "can't discard", e);
        }
    }

}
