/*
 * Checks the rows of the main screen's side drawer and the status area beside them. It covers
 * picking a boat from the boat list, the live-streaming toggle and its login offer, and upload
 * status and percent driven by Bus events. It also covers the single background progress loop and
 * the info dialog. Screens started for a result are built from the started intent, and their
 * result is handed back to the main screen by hand.
 */
package com.selteria.raceqs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.selteria.raceqs.R;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.activities.BoatsListActivity_;
import com.selteria.raceqs.app.activities.MainActivity_;
import com.selteria.raceqs.app.activities.RegisterActivity_;
import com.selteria.raceqs.app.models.Boat;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class DrawerTest extends RaceQsTestBase {

    @Test
    public void boatPickedFromListShowsAndStaysCurrent() throws Exception {
        MainActivity_ main = TrackingTest.mainScreen();
        Boat second = new Boat("Red Fox", "9", 7f, "meters");
        Boat.boats.add(second);
        click(main, R.id.layoutBoat);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BoatsListActivity_.class.getName(), started.intent.getComponent().getClassName());

        BoatsListActivity_ list = Robolectric.buildActivity(BoatsListActivity_.class, started.intent).setup().get();
        // Row 1 holds Red Fox, the boat added here.
        shadowOf(list.getListView()).performItemClick(1);
        Intent result = shadowOf(list).getResultIntent();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);

        assertEquals("Red Fox", DashboardTest.text(main, R.id.tvBoatName));
        assertEquals(second.getId(), (int) App.state.currentBoat().get());
        // A new main screen must keep Red Fox current, so the pick is held in state and not only
        // in the old screen.
        Robolectric.buildActivity(MainActivity_.class).setup();
        assertEquals("Red Fox", Boat.current().getName());
    }

    @Test
    public void liveToggleIsKeptAndOffersLogin() throws Exception {
        MainActivity_ main = TrackingTest.mainScreen();
        App.state.loginLastProposed().put(0L); // the screen's own offer was made as it opened
        // Clearing earlier starts leaves the toggle's own start as the next started activity.
        shadowOf(App.context).clearNextStartedActivities();
        click(main, R.id.toggleLiveStreaming);
        assertTrue(App.state.isStreamingLive().get());
        assertEquals(RegisterActivity_.class.getName(), shadowOf(App.context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void uploadStatusAndPercentShow() throws Exception {
        MainActivity_ main = TrackingTest.mainScreen();
        // connected=false puts the pending upload into the message row after a short idle.
        Bus.fire("Upload", "Pending", "connected=false");
        idle(10);
        assertEquals("Upload pending", DashboardTest.text(main, R.id.tvMessage));

        Bus.fire("Tracking", "Start", "Tap");
        long now = System.currentTimeMillis();
        // The track runs from 100 s ago until now.
        App.state.edit().trackingStartTime().put(now - 100000).trackingStopTime().put(now).apply();
        // Progress is a point in time within the track: (now - 50000) - (now - 100000) = 50000 of
        // 100000 ms, shown as 50 %.
        Bus.fire("Upload", "Progress", now - 50000);
        idle(10);
        assertEquals("50 %", DashboardTest.text(main, R.id.tvPercent));
        assertEquals("Uploading", DashboardTest.text(main, R.id.tvMessage));
    }

    @Test
    public void progressRefreshRunsOnceHoweverOftenTheScreenReturns() throws Exception {
        ActivityController<MainActivity_> main = Robolectric.buildActivity(MainActivity_.class).setup();
        // Each resume could start the progress loop again; after three pause and resume cycles
        // only one may be queued.
        for (int i = 0; i < 3; i++)
            main.pause().resume();
        int loops = 0;
        // Reads the AndroidAnnotations executor's private static task list and counts the tasks
        // whose serial is Progress.
        for (Object task : (List<?>) getStatic(BackgroundExecutor.class, "TASKS"))
            if ("Progress".equals(ReflectionHelpers.getField(task, "serial")))
                loops++;
        assertEquals(1, loops);
    }

    @Test
    public void infoRowOpensInfoDialog() throws Exception {
        MainActivity_ main = TrackingTest.mainScreen();
        // The Info row uses the same typeface object as the Tracks row.
        assertSame(((TextView) main.findViewById(R.id.tvTracks)).getTypeface(), ((TextView) main.findViewById(R.id.tvInfo)).getTypeface());
        click(main, R.id.layoutInfo);
        assertEquals(App.context.getString(R.string.drawer_info_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
