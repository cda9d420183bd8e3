/*
 * Tests of track recording: the record row, the options menu clock and red button, and the
 * SensorService_ service that collects GPS fixes and orientation. A boat is added before tracking
 * starts in each test. Fixes come through the shadow LocationManager, and rotation readings
 * through the shadow SensorManager. mainScreen, optionsMenu and fix are shared with MapTest and
 * PresetStartTest. The last test checks the kept fixes, distance, course and orientation, then the
 * rows of the user's track file and the chunk files in the track folder.
 */
package com.selteria.raceqs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.selteria.raceqs.R;
import com.selteria.raceqs.app.activities.MainActivity_;
import com.selteria.raceqs.app.activities.UploadTrackActivity_;
import com.selteria.raceqs.app.models.Boat;
import com.selteria.raceqs.app.services.SensorService_;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

public class TrackingTest extends RaceQsTestBase {

    static MainActivity_ mainScreen() throws Exception {
        // A boat is added before the screen is built.
        Boat.boats.add(new Boat("Blue Note", "7", 9f, "meters"));
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        letBackgroundTasksRun(); // the screen's Bus handlers, bound in the background after 200 ms
        // Lets main-thread messages posted by those handlers run.
        idle(100);
        return activity;
    }

    /** The action bar's menu, as the window makes and prepares it. */
    static Menu optionsMenu(Activity activity) {
        // onCreatePanelMenu inflates the items, then onPreparePanel sets their visibility and
        // titles as the window would.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /**
     * Consumes one started-service intent. Returns its class name, or null if no service was
     * started.
     */
    static String startedService() {
        Intent intent = shadowOf(App.context).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Tapping the record row starts tracking, with a track folder under outbox/, and starts
     * SensorService_. The menu then shows the elapsed-time clock and an animated red button.
     * Selecting the red button opens UploadTrackActivity_.
     */
    @Test
    public void recordRowAndRedButtonStartTrackingAndTapOpensFinishScreen() throws Exception {
        MainActivity_ activity = mainScreen();
        shadowOf(App.context).clearStartedServices();

        click(activity, R.id.layoutStart);
        assertTrue(App.state.isTracking().get());
        assertTrue(App.trackInfo.folder.startsWith(App.getDir() + "outbox/"));
        assertEquals(0, App.trackInfo.boatId);
        assertEquals(SensorService_.class.getName(), startedService());

        // 61.5 s shows as "00:01:01"; the half second is dropped.
        App.state.trackingStartTime().put(System.currentTimeMillis() - 61500); // as if started 61.5 s ago
        // Lets the looper reach the clock's next refresh before the menu is read.
        idle(1100);
        Menu menu = optionsMenu(activity);
        MenuItem clock = menu.findItem(R.id.recordingTime);
        assertTrue(clock.isVisible());
        assertEquals("00:01:01", clock.getTitle().toString());
        assertTrue(menu.findItem(R.id.redButton).isVisible());
        assertTrue(menu.findItem(R.id.redButton).getIcon() instanceof AnimationDrawable);

        // The red button is selected through the activity's menu handler.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.redButton));
        assertEquals(UploadTrackActivity_.class.getName(), shadowOf(App.context).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds a GPS fix stamped with both the wall clock and elapsed realtime at the time of the
     * call, with accuracy in metres. Two fixes made in the same millisecond get the same time.
     */
    static Location fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * GPS is off when SensorService_ is created. When it is turned on later, the first fix that
     * arrives is still recorded.
     */
    @Test
    public void fixesAreRecordedWhenGpsIsTurnedOnAfterTrackingStarts() throws Exception {
        Boat.boats.add(new Boat("Blue Note", "7", 9f, "meters"));
        LocationManager locationManager = (LocationManager) App.context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        com.selteria.raceqs.app.__.Bus.fire("Tracking", "Start", "Tap");
        // The service is created while the provider is disabled.
        Robolectric.buildService(SensorService_.class).create();

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix(43.0, 5.0, 5));
        idle(10);
        assertEquals(1, App.track.size());
    }

    /**
     * Fourteen good fixes 2 s apart, each 0.0001° further east, are kept. A later 60 m fix is
     * dropped. Twenty rotation readings then set roll, pitch and heading. The user's track file
     * and at least two finished chunk files are written.
     */
    @Test
    public void sensorServiceRecordsTrackAndWritersWriteFiles() throws Exception {
        Boat.boats.add(new Boat("Blue Note", "7", 9f, "meters"));
        // Live streaming and SEND_INTERVAL 20 make the service write chunk files. Roll 2 and pitch
        // -1 are taken off the measured angles.
        App.state.edit().isStreamingLive().put(true).SEND_INTERVAL().put(20).calibratedRoll().put(2f).calibratedPitch().put(-1f).apply();
        com.selteria.raceqs.app.__.Bus.fire("Tracking", "Start", "Tap");
        LocationManager locationManager = (LocationManager) App.context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SensorManager sensorManager = (SensorManager) App.context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // The rotation sensor is given a vendor and version.
        ReflectionHelpers.setField(rotation, "mVendor", "Google Inc.");
        ReflectionHelpers.setField(rotation, "mVersion", 3);
        sensors.addSensor(rotation);
        Robolectric.buildService(SensorService_.class).create();

        for (int i = 0; i < 14; i++) {
            idle(2000);
            Thread.sleep(10); // fixes are stamped with the phone's clock
            shadowOf(locationManager).simulateLocation(fix(43.0, 5.0 + i * 0.0001, 5));
        }
        idle(2000);
        // This fix is not kept in App.track. Its position, 44, 6, is still the one used for the
        // declination below.
        shadowOf(locationManager).simulateLocation(fix(44.0, 6.0, 60)); // too poor to keep
        idle(10);
        float[] rotationVector = { 0.2f, 0.1f, 0.3f, 0.9f };
        SensorEvent event = SensorEventBuilder.newBuilder(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), rotationVector).build();
        for (int i = 0; i < 20; i++)
            sensors.sendSensorEventToListeners(event);

        assertEquals(14, App.track.size());
        // At latitude 43°, 0.0001° of longitude is about 111320 × cos 43° × 0.0001 ≈ 8.14 m.
        // Fourteen fixes give 13 steps, so about 105.8 m, within 1 m.
        assertEquals(13 * 8.1, App.track.getDistance(), 1.0);
        assertTrue(App.track.getSog() > 0);
        assertTrue(App.track.getMaxSog() >= App.track.getSog());
        assertEquals(90, App.track.getCourse(), 0.1); // due east

        // The phone's angles, less the calibration, with true north from the last fix's declination;
        // each reading moves the kept value 5% of the way.
        float[] matrix = new float[16], angles = new float[3];
        SensorManager.getRotationMatrixFromVector(matrix, rotationVector);
        SensorManager.getOrientation(matrix, angles);
        double declination = new GeomagneticField(44f, 6f, 0f, System.currentTimeMillis()).getDeclination();
        // After n readings that each move the value 5% of the way from 0, it has reached 1 − 0.95ⁿ
        // of the target. For n = 20 that is about 0.64.
        double settled = 1 - Math.pow(0.95, 20);
        // getOrientation returns azimuth, pitch and roll in indices 0, 1 and 2. Roll is checked
        // against index 2 minus the calibrated 2°.
        assertEquals((Math.toDegrees(angles[2]) - 2) * settled, App.track.getRoll(), 0.01);
        assertEquals((Math.toDegrees(angles[1]) + 1) * settled, App.track.getPitch(), 0.01);
        // Heading is magnetic azimuth plus declination, scaled by the settled fraction, then
        // wrapped into 0–360 by adding 360 and taking the remainder.
        assertEquals((360 + (declination + Math.toDegrees(angles[0])) * settled) % 360, App.track.getHeading(), 0.05);

        List<String> user = Files.readAllLines(new File(App.trackInfo.file).toPath());
        assertTrue(user.get(0).startsWith("Blue Note\t"));
        assertTrue(user.get(1).startsWith("time,lat,lon,accuracy"));
        // Two header lines plus one row per kept fix. The dropped 60 m fix adds no row.
        assertEquals(2 + 14, user.size());
        // The first row holds the first fix: an ISO UTC time, then latitude and longitude to six
        // decimals and accuracy 5.
        assertTrue(user.get(2).matches("\\d{4}-\\d\\d-\\d\\dT[0-9:.]+Z,43\\.000000,5\\.000000,5,.*"));
        File[] chunks = new File(App.trackInfo.folder).listFiles();
        int finished = 0;
        for (File chunk : chunks)
            if (chunk.getName().matches("\\d+_\\d+\\.csv"))
                finished++;
        assertTrue(finished >= 2);
    }
}
