/*
 * Writes track points as CSV files for upload, reusing the bus-driven lifecycle of UserTrackWriter
 * but naming files by start millis in the track-info folder. While live streaming is on, each
 * point is first checked against a send interval. When it crosses into a new interval, the current
 * file is closed, renamed to a finished .csv and announced on the bus, and then a fresh temporary
 * file is started.
 */
package com.selteria.raceqs.app.writers;

import com.selteria.raceqs.app.App;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.__.Log;
import com.selteria.raceqs.app.models.Track;
import com.selteria.raceqs.app.services.UploadService;
import com.selteria.raceqs.app.utils.DateUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;
import java.util.Random;

public class ServerTrackWriter extends UserTrackWriter {

    private static final String TAG = ServerTrackWriter.class.getSimpleName();

    private static final String HEADER =
        "time,lat,lon,accuracy,heading,pitch,roll,sow,windAngle,windSpeed\n";

    private static final String ROW =
        "%s,%.6f,%.6f,%d,%.0f,%.0f,%.0f,,,\n";

    public ServerTrackWriter() {
        Random random = new Random();
        // Picks a jitter from 0 up to one interval minus a millisecond, shifting the rotation
        // boundaries; the interval must be positive for Random.nextInt to accept it.
        jitter = random.nextInt(App.state.SEND_INTERVAL().get());
        Log.d("Jitter", Integer.toString(jitter));
    }

    int jitter;

    @Override
    void bind() {
        super.bind();
    }

    @Override
    protected String tag() {
        return TAG;
    }

    @Override
    protected String header() {
        // Unlike the parent header, this puts the column line first and the tracking start date on
        // the next line.
        return HEADER + DateUtil.getFormattedDate(App.state.trackingStartTime().get()) + "\n";
    }

    @Override
    protected String row(Track point) {
        return String.format(Locale.US, ROW, DateUtil.getFormattedDate(point.getTime()), point.getLat(), point.getLon(), point.getAccuracy(), point.getHeading(), point.getPitch(), point.getRoll());
    }

    @Override
    public String folder() {
        return App.trackInfo.folder;
    }

    @Override
    public void write(Track track) {
        // Splitting runs before the row is written, so the point that crosses a boundary lands in
        // the new file.
        split(track, App.state.SEND_INTERVAL().get());
        super.write(track);
    }

    protected void split(Track track, long sendInterval) {
        if (!App.state.isStreamingLive().get())
            return;
        else if (((track.getTime() + jitter) / sendInterval == (startTime + jitter) / sendInterval))
            return;
        else {
            // While the upload service is not ready, rotation is skipped and points keep going
            // into the current file.
            if (UploadService.ready()) {
                stop();
                start();
            }
        }
    }

    @Override
    protected void stop() {
        try {
            if (writer != null) {
                writer.close();
                writer = null;
            } else
                Log.w(tag(), "null writer" + fullFilePath);

            File file = new File(fullFilePath);
            if (file.exists()) {
                File save =
                    new File(fullFilePath.replace(".csv.tmp", "_" + (App.state.isTracking().get() ? System.currentTimeMillis() : App.state.trackingStopTime().get()) + ".csv"));

                if (!file.renameTo(save))
                    Log.e(tag(), "failed to rename " + fullFilePath);

                Bus.fire("Track", "File");
            } else {
                Log.w(tag(), "File not exists " + fullFilePath);
            }
        } catch (Exception e) {
            Log.e(tag(), "failed to close " + fullFilePath, e);
            Bus.fire("File", "WriteError", fullFilePath);
        }
    }

    @Override
    public void start() {

        try {
            startTime = System.currentTimeMillis();
            String folder = folder();
            new File(folder).mkdirs();
            fullFilePath = folder + "/" + startTime + ".csv.tmp";
            writer = new FileWriter(fullFilePath);
            writer.append(header());
        } catch (Exception e) {
            Log.e(tag(), "failed to create " + fullFilePath, e);
            Bus.fire("File", "WriteError", fullFilePath);
            Bus.fire("Tracking", "Stop");
        }

    }

}
