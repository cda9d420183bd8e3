/*
 * Checks the app's log files. Rows written with Log go as tab-separated lines to a .tmp file in
 * the app folder's logs folder. A track file event closes that file under its final name and opens
 * a new one. An uncaught exception is logged and then passed on to the handler that was in place
 * before.
 */
package com.selteria.raceqs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.__.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LogTest extends RaceQsTestBase {

    /**
     * Reads the whole file with the platform's default charset.
     */
    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void rowsGoToLogsAndNewTrackFileStartsNewLog() throws Exception {
        Log.i("Test", "hello\tworld");
        String first = Log.getFullFilePath();
        assertTrue(first.startsWith(App.getDir() + "logs/"));
        assertTrue(read(first).startsWith("Timestamp\tCategory\tSource\tData\n"));
        // The tab inside the message is written as %09 so it cannot split the row; the timestamp
        // starts with a four-digit year and ends with Z.
        assertTrue(read(first).matches("(?s).*\n\\d{4}-[^\t]+Z\tI\tTest\thello%09world\n.*"));

        Thread.sleep(1100); // log files are named by the second
        Bus.fire("Track", "File");

        assertNotEquals(first, Log.getFullFilePath());
        // The closed log has lost its .tmp suffix.
        assertTrue(new File(first.replace(".tmp", "")).exists());
        // The new log's first rows include the app's own row carrying v=.
        assertTrue(read(Log.getFullFilePath()).contains("\tI\tApp\tv="));
    }

    @Test
    public void uncaughtExceptionReachesLogThenThePlatformsHandler() throws Exception {
        final List<Throwable> passedOn = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Records what reaches the earlier handler; the old handler is put back in finally so
        // later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex)); // the platform's, which ends the app
        try {
            // restartApp installs the app's handler on top of the recording one.
            restartApp();
            uncaughtExceptionReachesLog();
            assertEquals("boom", passedOn.get(0).getMessage());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /**
     * Runs only from the test above, once the app's handler is in place. join returns after the
     * thread's uncaught handler has run, so the row is already written. The newline before the
     * exception text is written as %0A.
     */
    void uncaughtExceptionReachesLog() throws Exception {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom");
            }
        });
        thread.start();
        thread.join();
        assertTrue(read(Log.getFullFilePath()).contains("\tE\tUncaught\tException: :%0Ajava.lang.IllegalStateException: boom"));
    }
}
