/*
 * Restarts the app over files and preferences left by an earlier run and checks what startup
 * recovers. An unfinished track resumes into its own file. Leftover .tmp track and log files lose
 * that suffix, and the saved track record follows the new path. A zip in the internal files outbox
 * moves to the app folder's outbox, and old boat and login settings are moved once into their
 * current stores. Each test seeds state through the app's own static lists and stores, calls
 * restartApp from RaceQsTestBase, then reads the result back.
 */
package com.selteria.raceqs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.models.Boat;
import com.selteria.raceqs.app.models.TrackInfo;
import com.selteria.raceqs.app.services.SensorService_;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** App start, with what an earlier run of the app left. */
public class AppRestartTest extends RaceQsTestBase {

    @Test
    public void resumesTrackingAfterCrashWithStoredTrack() throws Exception {
        Boat.boats.add(new Boat("Blue Note", "7", 9f, "meters"));
        Bus.fire("Tracking", "Start", "Tap");
        App.track.addLocation(System.currentTimeMillis(), 43.0, 5.0, 5);
        TrackInfo before = App.trackInfo;
        // Clearing the services started so far means the check after the restart sees only the
        // service the restart itself started.
        shadowOf(App.context).clearStartedServices();

        restartApp();

        assertTrue(App.state.isTracking().get());
        // The same id, folder and file show that the running track was reloaded rather than a new
        // one begun.
        assertEquals(before.id, App.trackInfo.id);
        assertEquals(before.folder, App.trackInfo.folder);
        assertEquals(before.file, App.trackInfo.file);
        assertEquals(SensorService_.class.getName(), TrackingTest.startedService());
        // A fix added after the restart must land in the same file: four lines are expected, the
        // last holding the new longitude written with six decimals, 5.001000.
        App.track.addLocation(System.currentTimeMillis(), 43.0, 5.001, 5);
        List<String> lines = Files.readAllLines(new File(App.trackInfo.file).toPath());
        assertEquals(4, lines.size());
        assertTrue(lines.get(3).contains(",5.001000,"));
    }

    @Test
    public void staleTmpFilesAreRenamedAndMovedAndPathsFollow() throws Exception {
        // Files ending in .tmp in the app folder and its logs folder, dated far in the past, are
        // what an interrupted run leaves; the zip sits in the internal files dir's outbox, which
        // startup empties into the app folder's outbox.
        File tmp = UploadTest.write(App.getDir() + "2020-05-01 10.00.00+0000.csv.tmp", "x");
        File log = UploadTest.write(App.getDir() + "logs/2020-05-01_10.00.00.csv.tmp", "x");
        File secondary = UploadTest.write(App.context.getFilesDir() + "/outbox/1000_2000.zip", "x");
        tmp.setLastModified(1000000L);
        log.setLastModified(1000000L);
        TrackInfo ti = new TrackInfo(1000);
        ti.file = tmp.getPath();
        // The record is saved pointing at the .tmp path, so the later check shows startup rewrote
        // the stored path and not only the file name on disk.
        TrackInfo.tracks.add(ti);
        TrackInfo.saveAll();

        restartApp();

        String renamed = tmp.getPath().replace(".tmp", "");
        assertEquals(renamed, TrackInfo.getById(ti.id).file);
        assertTrue(new File(renamed).exists());
        assertTrue(new File(log.getPath().replace(".tmp", "")).exists());
        assertFalse(secondary.exists());
        assertTrue(new File(App.getDir() + "outbox/1000_2000.zip").exists());
    }

    @Test
    public void oldSingleBoatSettingsBecomeOneBoatOnce() throws Exception {
        App.state.edit().boat().put("Old Salt").sailNumber().put("12").boatLength().put(8f).measurementUnits().put("meters").apply();

        // Restarting twice checks that the migration runs once: the second pass must not make a
        // second boat from the same settings.
        restartApp();
        restartApp();

        assertEquals(1, Boat.boats.size());
        assertEquals("Old Salt", Boat.current().getName());
        assertEquals("12", Boat.current().getSailNumber());
        // Afterwards the old single-boat setting is gone from state.
        assertFalse(App.state.boat().exists());
    }

    @Test
    public void credentialsMoveFromOldPrefsFile() throws Exception {
        SharedPreferences old = App.context.getSharedPreferences("RaceQs", Context.MODE_PRIVATE);
        old.edit().putString("USER_NAME", "Ida").putInt("USER_ID", 42).putString("LOGIN", "ida@boats.test").putString("FACEBOOKID", "fb-9").commit();

        restartApp();
        // The move can finish after restartApp returns, so the test waits until the user id has
        // arrived and the old file has lost its keys.
        waitFor(() -> App.state.userId().get() == 42 && !old.contains("USER_NAME"));

        assertEquals("Ida", App.state.userName().get());
        assertEquals("ida@boats.test", App.state.login().get());
        assertEquals("fb-9", App.state.facebookUserId().get());
        assertEquals("a1.0", App.state.version().get());
    }
}
