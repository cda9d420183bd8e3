/*
 * Covers the ways out of the finish screen while a track is being recorded: upload, save, discard,
 * and continue or back. finishScreen adds a boat, starts tracking with the same Bus event the
 * start tap sends, and clears the record of started services. Each test therefore sees only what
 * its own button started. The track taken before the click is then checked in TrackInfo.tracks, on
 * disk and in App.state.
 */
package com.selteria.raceqs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.selteria.raceqs.R;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.activities.RegisterActivity_;
import com.selteria.raceqs.app.activities.UploadTrackActivity_;
import com.selteria.raceqs.app.models.Boat;
import com.selteria.raceqs.app.models.TrackInfo;
import com.selteria.raceqs.app.services.UploadService_;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The finish screen, opened while tracking. */
public class FinishTrackTest extends RaceQsTestBase {

    static UploadTrackActivity_ finishScreen() {
        Boat.boats.add(new Boat("Blue Note", "7", 9f, "meters"));
        Bus.fire("Tracking", "Start", "Tap");
        shadowOf(App.context).clearStartedServices();
        return Robolectric.buildActivity(UploadTrackActivity_.class).setup().get();
    }

    @Test
    public void uploadStopsSavesUploadsAndOffersLogin() {
        UploadTrackActivity_ activity = finishScreen();
        TrackInfo track = App.trackInfo;
        click(activity, R.id.btnUpload);

        assertTrue(activity.isFinishing());
        assertFalse(App.state.isTracking().get());
        assertTrue(TrackInfo.tracks.contains(track));
        assertTrue(track.upload);
        // The stop time is set on finishing and must not come before the start.
        assertTrue(track.stop >= track.start);
        assertEquals(1L, (long) App.state.trackUploadCount().get());
        boolean uploading = false;
        // Drains the queue of started services, since others may have been started along with the
        // upload service.
        for (android.content.Intent i; (i = shadowOf(App.context).getNextStartedService()) != null; )
            uploading |= i.getComponent().getClassName().equals(UploadService_.class.getName());
        assertTrue(uploading);
        // After an upload the login screen is offered.
        assertEquals(RegisterActivity_.class.getName(), shadowOf(App.context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveKeepsTrackWithoutUpload() {
        UploadTrackActivity_ activity = finishScreen();
        TrackInfo track = App.trackInfo;
        click(activity, R.id.btnSave);

        assertFalse(App.state.isTracking().get());
        assertTrue(TrackInfo.tracks.contains(track));
        assertFalse(track.upload);
        // The track's file on disk survives a save.
        assertTrue(new File(track.file).exists());
        assertEquals(0L, (long) App.state.trackUploadCount().get());
    }

    @Test
    public void discardAsksThenDeletesTrackAndFiles() {
        UploadTrackActivity_ activity = finishScreen();
        TrackInfo track = App.trackInfo;
        File userFile = new File(track.file);
        click(activity, R.id.btnDiscard);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(App.context.getString(R.string.message_discard), shadowOf(dialog).getMessage().toString());
        // The dialog alone changes nothing; tracking goes on until the positive button is pressed.
        assertTrue(App.state.isTracking().get());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A short idle lets the discard work that follows the click finish.
        idle(10);
        assertFalse(App.state.isTracking().get());
        assertNull(App.trackInfo);
        assertFalse(TrackInfo.tracks.contains(track));
        // Both the track's file and its folder are deleted.
        assertFalse(userFile.exists());
        assertFalse(new File(track.folder).exists());
    }

    @Test
    public void continueAndBackKeepTracking() {
        UploadTrackActivity_ activity = finishScreen();
        click(activity, R.id.btnContinue);
        assertTrue(activity.isFinishing());
        assertTrue(App.state.isTracking().get());

        // A second finish screen checks that the back key behaves like Continue.
        UploadTrackActivity_ again = Robolectric.buildActivity(UploadTrackActivity_.class).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertTrue(App.state.isTracking().get());
    }
}
