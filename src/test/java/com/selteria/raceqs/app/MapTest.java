/*
 * Robolectric tests of the map screen, driven through the real main activity with a GPS last-known
 * location of 43.1, 5.2. openMap must run first in every test: it fills the fields main and map
 * that the helpers and assertions read. The tests drop marks with the Mark button, edit them
 * through MarkActivity started for a result, and feed that screen's result back to the main
 * activity. They then check Mark.marks, the map's markers and icons, the saved marks setting and
 * the upload service that is started. The last tests check that the camera follows fixes while
 * tracking and that the track is drawn in colour.
 */
package com.selteria.raceqs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selteria.raceqs.R;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.activities.MainActivity_;
import com.selteria.raceqs.app.activities.MarkActivity_;
import com.selteria.raceqs.app.fragments.MapFragment;
import com.selteria.raceqs.app.models.Mark;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class MapTest extends RaceQsTestBase {

    /**
     * Set by openMap; null until it has run.
     */
    MainActivity_ main;
    GoogleMap map;

    void openMap() throws Exception {
        LocationManager locations = (LocationManager) App.context.getSystemService(Context.LOCATION_SERVICE);
        // Mark drops, the camera checks and the 43.1/5.2 assertions all rely on this fix. It must
        // be set before the screen is built.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, TrackingTest.fix(43.1, 5.2, 5));
        main = TrackingTest.mainScreen();
        idle(600); // the map is set up 500 ms after the screen
        // This map is the one all marker, camera and polyline checks read. It can only be taken
        // after the delayed setup has run.
        map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    MapFragment mapFragment() {
        // The map fragment is looked up by its tag, not by R.id.map. Tests that add marks directly
        // need it to call drawMarks.
        return (MapFragment) main.getSupportFragmentManager().findFragmentByTag(MapFragment.TAG);
    }

    /**
     * Asserts that tapping the marker is handled and starts MarkActivity_ for a result. It returns
     * that intent, which is used twice: to build the edit screen and as the request to match in
     * receiveResult.
     */
    Intent editMark(Marker marker) {
        assertTrue(map.clickMarker(marker));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MarkActivity_.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    /**
     * One tap drops a temporary mark at the GPS position. The mark is drawn orange, saved to the
     * marks setting and handed to the upload service. A second tap at the same place is refused
     * with a toast.
     */
    @Test
    public void markButtonDropsMarkAtPositionOnce() throws Exception {
        openMap();
        // Clears services started during screen setup, so the next started service read below is
        // the one the mark button caused.
        shadowOf(App.context).clearStartedServices();
        click(main, R.id.btnMark);
        idle(10);

        assertEquals(1, Mark.marks.size());
        Mark mark = Mark.marks.get(0);
        assertEquals(43.1, mark.lat, 1e-9);
        assertEquals(5.2, mark.lon, 1e-9);
        assertEquals(1, map.getMarkers().size());
        assertEquals(R.drawable.mark_orange, map.getMarkers().get(0).getIcon().getResourceId());
        // The marks setting holds JSON text, so the mark's latitude appears there as "lat":43.1.
        assertTrue(App.state.marks().get().contains("\"lat\":43.1"));
        assertTrue(shadowOf(App.context).getNextStartedService().getComponent().getClassName().endsWith("UploadService_"));

        // This second tap comes from the same last-known location as the first, so it hits the
        // duplicate check.
        click(main, R.id.btnMark);
        idle(10);
        assertEquals("Mark already exists at this location", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Mark.marks.size());
    }

    /**
     * A permanent mark cannot be closed until it has a name and then a colour; the toasts come in
     * that order. Once accepted, the result updates the mark and its marker icon. A later colour
     * change survives restartApp.
     */
    @Test
    public void permanentMarkNeedsNameAndColourAndIconFollows() throws Exception {
        openMap();
        click(main, R.id.btnMark);
        idle(10);
        Marker marker = map.getMarkers().get(0);
        Intent edit = editMark(marker);
        MarkActivity_ screen = Robolectric.buildActivity(MarkActivity_.class, edit).setup().get();
        // New marks open as temporary.
        assertTrue(((android.widget.RadioButton) screen.findViewById(R.id.radioBtnTemporary)).isChecked());

        click(screen, R.id.radioBtnPermanent);
        assertTrue(screen.findViewById(R.id.editMarkName).isShown());
        screen.onBackPressed();
        assertEquals(App.context.getString(R.string.mark_empty_mark_name), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.editMarkName, "Windward");
        screen.onBackPressed();
        assertEquals(App.context.getString(R.string.mark_empty_color), ShadowToast.getTextOfLatestToast());
        // The screen is still open after each refused back press; only the press made with both
        // fields set finishes it.
        assertFalse(screen.isFinishing());
        click(screen, R.id.radioBtnColorGreen);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        // Hands MarkActivity's result to the main activity, as the framework would after it
        // finishes. The Mark and marker change only here, not while the edit screen is open.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        Mark mark = Mark.marks.get(0);
        assertTrue(mark.permanent);
        assertEquals("Windward", mark.name);
        assertEquals("green", mark.color);
        // The mark is flagged update.
        assertTrue(mark.update);
        assertEquals(R.drawable.mark_green, marker.getIcon().getResourceId());

        edit = editMark(marker);
        screen = Robolectric.buildActivity(MarkActivity_.class, edit).setup().get();
        click(screen, R.id.radioBtnColorRed);
        screen.onBackPressed();
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals(R.drawable.mark_red, marker.getIcon().getResourceId());
        // restartApp keeps settings and files. Mark.marks.get(0) must then still read "red", so
        // the edit was saved, not only held in memory.
        restartApp();
        assertEquals("red", Mark.marks.get(0).color);
    }

    /**
     * After Delete, MarkActivity's result reaches the main screen with code -2. A mark without an
     * id leaves Mark.marks. A mark with id 7 stays in the list with delete set. Both lose their
     * map marker.
     */
    @Test
    public void deleteRemovesNewMarkAndFlagsUploadedOne() throws Exception {
        openMap();
        click(main, R.id.btnMark);
        idle(10);
        Mark fresh = Mark.marks.get(0);
        Intent edit = editMark(map.getMarkers().get(0));
        MarkActivity_ screen = Robolectric.buildActivity(MarkActivity_.class, edit).setup().get();
        click(screen, R.id.btnDelete);
        shadowOf(main).receiveResult(edit, -2, shadowOf(screen).getResultIntent());
        assertFalse(Mark.marks.contains(fresh));
        assertTrue(map.getMarkers().isEmpty());

        // This mark has an id, unlike one dropped with the button.
        Mark uploaded = new Mark(new LatLng(43.2, 5.3));
        uploaded.id = 7;
        Mark.marks.add(uploaded);
        // A mark added straight to Mark.marks has no marker until drawMarks runs. editMark needs
        // uploaded.marker.
        mapFragment().drawMarks();
        edit = editMark(uploaded.marker);
        screen = Robolectric.buildActivity(MarkActivity_.class, edit).setup().get();
        click(screen, R.id.btnDelete);
        shadowOf(main).receiveResult(edit, -2, shadowOf(screen).getResultIntent());
        assertTrue(Mark.marks.contains(uploaded));
        assertTrue(uploaded.delete);
        assertTrue(map.getMarkers().isEmpty());
    }

    /**
     * The my-location button brings a panned camera back to the fix. After tracking starts, each
     * new fix moves the camera to it.
     */
    @Test
    public void cameraFollowsEachFixWhileTracking() throws Exception {
        LocationManager locations = (LocationManager) App.context.getSystemService(Context.LOCATION_SERVICE);
        // GPS must be enabled before the screen is built.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        openMap();
        letBackgroundTasksRun();
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(44, 6))); // the user pans away
        idle(10);
        assertTrue(map.clickMyLocationButton());
        Thread.sleep(150); // the main thread is busy a while before it hears of the camera moves
        idle(10);
        // The camera is back on the last-known fix's longitude, 5.2, not the panned 6.
        assertEquals(5.2, map.getCameraPosition().target.longitude, 1e-9);
        letBackgroundTasksRun();
        // The record row starts tracking.
        click(main, R.id.layoutStart);
        for (int i = 1; i <= 3; i++) {
            idle(2000); // fixes come about 2 s apart
            shadowOf(locations).simulateLocation(TrackingTest.fix(43.1, 5.2 + i * 0.001, 5));
            idle(10);
            // Each fix is 0.001° east of the one before, for example 5.203 on the third pass. The
            // camera target must match it exactly.
            assertEquals(5.2 + i * 0.001, map.getCameraPosition().target.longitude, 1e-9);
            letBackgroundTasksRun();
        }
    }

    /**
     * Seven fixes 2 s and 0.0001° apart, at 5 m accuracy, are drawn as a polyline. Its first
     * segment has the colour given by the hex value below, and no toast is raised along the way.
     */
    @Test
    public void trackIsDrawnInSpeedColours() throws Exception {
        openMap();
        // The Bus event starts tracking, so that App.track takes locations added straight to it.
        Bus.fire("Tracking", "Start", "Tap");
        long t = System.currentTimeMillis();
        for (int i = 0; i < 7; i++)
            App.track.addLocation(t + i * 2000, 43.0, 5.0 + i * 0.0001, 5);
        // The polyline is drawn off the main thread. waitFor spins the looper and background tasks
        // until it shows up, for up to 30 s.
        waitFor(() -> !map.getPolylines().isEmpty());

        assertEquals(Color.parseColor("#fc9a03"), map.getPolylines().get(0).getColor());
        // The second vertex sits within 0.0001° of 5.0003, the fix added at i = 3. It is not at
        // 5.0001, the fix at i = 1.
        assertEquals(5.0003, map.getPolylines().get(0).getPoints().get(1).longitude, 1e-4);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
