/*
 * Robolectric tests of the track screens: the track list, a track's details, deleting a track,
 * sending it again and changing its boat. Each test fills Boat.boats and TrackInfo.tracks first,
 * because the screens read those lists when they are set up. savedTrack makes a finished track
 * with a CSV file, plus one chunk file in its outbox folder when asked. details opens
 * TrackActivity_ on that track through its id. The checks look at the adapter, the drawn views,
 * started intents and services, toasts and the files on disk.
 */
package com.selteria.raceqs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selteria.raceqs.R;
import com.selteria.raceqs.app.activities.BoatsListActivity_;
import com.selteria.raceqs.app.activities.TrackActivity_;
import com.selteria.raceqs.app.activities.TracksListActivity_;
import com.selteria.raceqs.app.adapters.TrackAdapter;
import com.selteria.raceqs.app.models.Boat;
import com.selteria.raceqs.app.models.TrackInfo;
import com.selteria.raceqs.app.services.UploadService_;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TracksTest extends RaceQsTestBase {

    /**
     * Adds a finished track to TrackInfo.tracks in memory only. With one boat added, the screens
     * show "Blue Note", distance "1.5", duration "00:01:40" and max speed "7.5".
     */
    static TrackInfo savedTrack(long start, String uploadedFile) throws Exception {
        TrackInfo ti = new TrackInfo(start);
        // 100000 ms after the start, shown as 00:01:40.
        ti.stop = start + 100000;
        ti.distance = 2778;
        // Shown rounded to one decimal, so 7.46 becomes "7.5".
        ti.maxSpeed = 7.46;
        // An index into Boat.boats: tracksBoatCanBeChanged picks the second boat and then expects
        // 1 here.
        ti.boatId = 0;
        ti.folder = App.getDir() + "outbox/" + start;
        ti.file = UploadTest.write(App.getDir() + start + ".csv", "Blue Note\n").getPath();
        // A chunk name ending .upl counts as sent and one ending .zip as waiting. The list shows a
        // green dot for the first and a red dot for the second, and the upload button turns .upl
        // back into .zip.
        if (uploadedFile != null)
            UploadTest.write(ti.folder + "/" + uploadedFile, "zipped");
        TrackInfo.tracks.add(ti);
        return ti;
    }

    /**
     * Passes the id in the "trackId" extra. setup() takes the activity through create, start and
     * resume, so its views are filled before the checks.
     */
    static TrackActivity_ details(TrackInfo ti) {
        Intent intent = new Intent(App.context, TrackActivity_.class).putExtra("trackId", ti.id);
        return Robolectric.buildActivity(TrackActivity_.class, intent).setup().get();
    }

    @Test
    public void listShowsNewestFirstWithStatusDotsOrSaysEmpty() throws Exception {
        Robolectric.buildActivity(TracksListActivity_.class).setup();
        assertEquals(App.context.getString(R.string.tracks_list_empty), ShadowToast.getTextOfLatestToast());

        Boat.boats.add(new Boat("Blue Note", "7", 9f, "meters"));
        savedTrack(1000000, "1_2.upl");
        // Started later, so the adapter puts it at position 0, above the older track.
        TrackInfo newer = savedTrack(2000000, "3_4.zip");
        TracksListActivity_ list = Robolectric.buildActivity(TracksListActivity_.class).setup().get();
        ListView view = list.getListView();
        ListAdapter adapter = view.getAdapter();
        assertEquals(newer.id, ((TrackAdapter.DataItem) adapter.getItem(0)).getId());
        assertEquals("Blue Note", ((TrackAdapter.DataItem) adapter.getItem(0)).getBoat());
        assertEquals("1.5", ((TrackAdapter.DataItem) adapter.getItem(0)).getDistance());
        assertEquals("00:01:40", ((TrackAdapter.DataItem) adapter.getItem(0)).getDuration());
        assertDrawn(view.getChildAt(0), R.id.tvBoat, R.id.tvDistance, R.id.tvDuration, R.id.ivStatus);
        ImageView newerDot = (ImageView) adapter.getView(0, null, view).findViewById(R.id.ivStatus);
        ImageView olderDot = (ImageView) adapter.getView(1, null, view).findViewById(R.id.ivStatus);
        // The waiting .zip chunk gives the newer track a red dot; the sent .upl chunk gives the
        // older one a green dot.
        assertEquals(R.drawable.circle_red, shadowOf(newerDot.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.circle_green, shadowOf(olderDot.getDrawable()).getCreatedFromResId());

        // Position 1 is the older track, added first, and its details open with trackId 0.
        shadowOf(view).performItemClick(1);
        assertEquals(0, shadowOf(list).getNextStartedActivity().getIntExtra("trackId", -1));
    }

    @Test
    public void detailsShowFiguresAndEmailSendsFile() throws Exception {
        Boat.boats.add(new Boat("Blue Note", "7", 9f, "meters"));
        TrackInfo ti = savedTrack(1000000, null);
        TrackActivity_ screen = details(ti);
        assertEquals("Blue Note", DashboardTest.text(screen, R.id.tvBoatValue));
        assertEquals("1.5", DashboardTest.text(screen, R.id.tvDistanceValue));
        assertEquals("00:01:40", DashboardTest.text(screen, R.id.tvDurationValue));
        assertEquals("7.5", DashboardTest.text(screen, R.id.tvMaxSpeedValue));
        assertEquals("0%", DashboardTest.text(screen, R.id.tvUploadedValue));
        assertDrawn(screen.getWindow().getDecorView(), R.id.tvBoatTitle, R.id.tvStartTimeTitle, R.id.tvDurationTitle,
                R.id.tvDistanceTitle, R.id.tvMaxSpeedTitle, R.id.tvUploadedTitle, R.id.tvUploadedValue, R.id.btnDelete);

        click(screen, R.id.btnEmail);
        // The e-mail goes through a chooser. The actual send intent is its EXTRA_INTENT, which
        // carries the track's CSV as EXTRA_STREAM.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file://" + ti.file), email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksThenRemovesTrackAndFiles() throws Exception {
        TrackInfo ti = savedTrack(1000000, "1_2.upl");
        // Saved first, so the loadAll below proves the deletion reached storage and was not only a
        // removal from memory.
        TrackInfo.saveAll();
        TrackActivity_ screen = details(ti);
        click(screen, R.id.btnDelete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending work before the checks, which expect the CSV, the outbox folder and the
        // list entry to be gone.
        idle(10);

        assertFalse(TrackInfo.tracks.contains(ti));
        assertFalse(new File(ti.file).exists());
        assertFalse(new File(ti.folder).exists());
        assertTrue(screen.isFinishing());
        TrackInfo.loadAll();
        assertEquals(null, TrackInfo.getById(ti.id));
    }

    @Test
    public void uploadAgainRenamesUploadedChunksAndStartsUpload() throws Exception {
        TrackInfo ti = savedTrack(1000000, "1_2.upl");
        TrackActivity_ screen = details(ti);
        // Clears services started while the screen opened, so the next started service is the one
        // the upload button starts.
        shadowOf(App.context).clearStartedServices();
        click(screen, R.id.btnUpload);

        // The sent .upl chunk is renamed back to .zip, so the upload service treats it as waiting
        // again.
        assertTrue(new File(ti.folder, "1_2.zip").exists());
        assertTrue(ti.upload);
        assertEquals(UploadService_.class.getName(), shadowOf(App.context).getNextStartedService().getComponent().getClassName());
        // No user id is set in this test, and the screen warns that the user is unregistered.
        assertEquals(App.context.getString(R.string.track_user_unregistered), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tracksBoatCanBeChanged() throws Exception {
        Boat.boats.add(new Boat("Blue Note", "7", 9f, "meters"));
        Boat.boats.add(new Boat("Red Fox", "9", 7f, "meters"));
        TrackInfo ti = savedTrack(1000000, null);
        TrackActivity_ screen = details(ti);
        click(screen, R.id.itemBoat);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BoatsListActivity_.class.getName(), started.intent.getComponent().getClassName());

        // Builds the boat list from the same intent, taps its second boat and hands the list's
        // result back to the details screen.
        BoatsListActivity_ list = Robolectric.buildActivity(BoatsListActivity_.class, started.intent).setup().get();
        shadowOf(list.getListView()).performItemClick(1);
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());

        assertEquals("Red Fox", DashboardTest.text(screen, R.id.tvBoatValue));
        // The new boatId is the chosen position in Boat.boats. It is also stored, since loadAll
        // reads 1 back although this test never calls saveAll.
        assertEquals(1, ti.boatId);
        TrackInfo.loadAll();
        assertEquals(1, TrackInfo.getById(ti.id).boatId);
    }
}
