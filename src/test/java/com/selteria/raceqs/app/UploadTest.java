/*
 * Tests of the background upload of tracks and logs, and of mark syncing, run against a local test
 * server that records requests and keeps posted files under serverData. The upload tests lay out
 * outbox and log files with write, start UploadService_ with runUploadService, and then poll with
 * waitFor, because the upload finishes after startCommand returns. unzipped reads the posted zips
 * back, and registeredUser sets the user the uploads are filed under.
 */
package com.selteria.raceqs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.models.Boat;
import com.selteria.raceqs.app.models.Mark;
import com.selteria.raceqs.app.models.TrackInfo;
import com.selteria.raceqs.app.server.Server;
import com.selteria.raceqs.app.services.UploadService_;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UploadTest extends RaceQsTestBase {

    /**
     * Creates missing parent folders and overwrites any existing file at the path.
     */
    static File write(String path, String text) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    /** The name and text of the one file a zip holds. */
    static String unzipped(File zip) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            return in.getNextEntry().getName() + ":" + IOUtils.toString(in, "UTF-8");
        }
    }

    static void runUploadService() {
        // Calls startCommand directly, with flags 0 and start id 1, on a service built from the
        // app's own intent.
        Robolectric.buildService(UploadService_.class, UploadService_.intent(App.context).get()).create().startCommand(0, 1);
    }

    /**
     * Creates an account on the test server and stores its id as the app's user, so uploads are
     * filed under it.
     */
    int registeredUser() throws Exception {
        int id = useServer().newUser("Hal", "hal@boats.test", "pw").id;
        App.state.userId().put(id);
        return id;
    }

    @Test
    public void savedTrackIsZippedPostedWithBoatThenLogs() throws Exception {
        final int userId = registeredUser();
        Boat.boats.add(new Boat("Blue Note", "7", 9f, "meters"));
        final TrackInfo ti = new TrackInfo(1000);
        ti.folder = App.getDir() + "outbox/1970_01_01_00_00_01";
        ti.upload = true;
        ti.boatId = 0;
        TrackInfo.tracks.add(ti);
        // The chunk name holds two numbers; once the chunk is sent, uploadedTill takes the second
        // one, 5000.
        write(ti.folder + "/1000_5000.csv", "time,lat,lon\n1000,43.0,5.0\n");
        write(App.getDir() + "logs/2020-01-01_00.00.00.csv", "Timestamp\tCategory\n");

        runUploadService();
        // The wait ends on the log zip, so the checks below expect the track chunk to be on the
        // server by then.
        waitFor(() -> new File(serverData, userId + "/2020-01-01_00.00.00.zip").exists());

        assertEquals("1000_5000.csv:time,lat,lon\n1000,43.0,5.0\n", unzipped(new File(serverData, userId + "/1000_5000.zip")));
        assertEquals("2020-01-01_00.00.00.csv:Timestamp\tCategory\n", unzipped(new File(serverData, userId + "/2020-01-01_00.00.00.zip")));
        // A sent chunk stays in the folder, renamed from .zip to .upl, which the track screens
        // read as sent.
        assertTrue(new File(ti.folder, "1000_5000.upl").exists());
        assertFalse(new File(ti.folder, "1000_5000.zip").exists());
        assertEquals(5000, ti.uploadedTill);
        assertTrue(ti.uploaded > 0);
        boolean withBoat = false;
        for (String request : server.requests)
            withBoat |= request.startsWith("/TrackFile.ashx?userId=" + userId + "&") && request.endsWith("&boat=Blue+Note");
        assertTrue(withBoat);
    }

    @Test
    public void outboxFileGoesUnderNewAnonymousUserAndIsDeleted() throws Exception {
        useServer();
        final File csv = write(App.getDir() + "outbox/3000_4000.csv", "time\n");

        runUploadService();
        // With no user id set, the service registers a user without an e-mail, then deletes both
        // the CSV and its zip once they are posted.
        waitFor(() -> App.state.userId().get() != 0 && !new File(App.getDir() + "outbox/3000_4000.zip").exists());

        int userId = (int) App.state.userId().get();
        assertNull(server.findUser(userId).email);
        assertTrue(new File(serverData, userId + "/3000_4000.zip").exists());
        assertFalse(csv.exists());
    }

    @Test
    public void serverDownLeavesFilesPending() throws Exception {
        registeredUser();
        // Port 1 on the local host, where the test expects the post to fail.
        App.state.TRACK_POST_URL().put("http://127.0.0.1:1/TrackFile.ashx");
        write(App.getDir() + "outbox/3000_4000.csv", "time\n");
        final AtomicBoolean pending = new AtomicBoolean();
        // The service reports files still to send with an "Upload"/"Pending" event on Bus, and the
        // test waits for that event.
        Bus.on("Upload", "Pending", new Bus.On() {
            @Override
            public void run() {
                pending.set(true);
            }
        });

        runUploadService();
        waitFor(() -> pending.get());

        assertTrue(new File(App.getDir() + "outbox/3000_4000.zip").exists());
    }

    @Test
    public void marksSyncTakesServerIdsAndDropsDeleted() throws Exception {
        int userId = registeredUser();
        Mark a = new Mark(new LatLng(1, 1));
        Mark.marks.add(a);
        Mark b = new Mark(new LatLng(2, 2));
        Mark.marks.add(b);
        Server.uploadMarks();
        assertTrue(a.id > 0 && b.id > 0 && a.id != b.id);

        Mark c = new Mark(new LatLng(3, 3));
        Mark.marks.add(c);
        a.name = "Gate";
        a.update = true;
        b.delete = true;
        // The second sync sends the new mark c, the update flag on a and the delete flag on b.
        Server.uploadMarks();

        assertTrue(c.id > 0);
        assertFalse(a.update);
        assertFalse(Mark.marks.contains(b));
        assertTrue(server.marks(userId).get(a.id).contains("\"name\":\"Gate\""));
        assertFalse(server.marks(userId).containsKey(b.id));
        // Reloading from storage gives back only a and c, because b was dropped.
        Mark.loadAll();
        assertEquals(2, Mark.marks.size());
        assertEquals(c.id, Mark.getById(c.id).id);
    }
}
