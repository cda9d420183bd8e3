/*
 * Tests of the settings screens: the settings list and the screens its rows open, calibration
 * mode, the calibration run, auto-shutoff limits and the FAQ. The calibration tests register
 * shadow accelerometer and magnetometer sensors and push readings to whoever is listening. They
 * then advance the main looper past the run's 30 s window and read the stored roll and pitch.
 * gravity() builds accelerometer readings for a chosen roll and pitch, so the averages can be
 * worked out by hand.
 */
package com.selteria.raceqs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selteria.raceqs.R;
import com.selteria.raceqs.app.activities.AccountActivity_;
import com.selteria.raceqs.app.activities.AutoShutoffActivity_;
import com.selteria.raceqs.app.activities.CalibrationActivity_;
import com.selteria.raceqs.app.activities.CalibrationDetailsActivity_;
import com.selteria.raceqs.app.activities.FAQActivity_;
import com.selteria.raceqs.app.activities.SettingsActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class SettingsTest extends RaceQsTestBase {

    @Test
    public void rowsOpenTheirScreensAndVersionShows() {
        // The version text is built as "Version name (code)".
        SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
        assertEquals("Version 1.0 (1)", DashboardTest.text(settings, R.id.tvVersion));
        ListView rows = (ListView) settings.findViewById(R.id.listSettings);
        // Only the first four rows are checked for being drawn.
        for (int i = 0; i < 4; i++)
            assertDrawn(rows.getChildAt(i), R.id.tvTitle);
        Class<?>[] opened = { CalibrationActivity_.class, AutoShutoffActivity_.class, AccountActivity_.class, FAQActivity_.class };
        for (int i = 0; i < opened.length; i++) {
            // Rows open, in order, the screens in the array above. getNextStartedActivity consumes
            // one intent per call, so each click is matched with its own screen.
            shadowOf(rows).performItemClick(i);
            assertEquals(opened[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * The mode defaults to Auto. Choosing Off stores "Off" at once, and a newly built screen reads
     * it back.
     */
    @Test
    public void calibrationModeIsKept() {
        CalibrationActivity_ screen = Robolectric.buildActivity(CalibrationActivity_.class).setup().get();
        assertTrue(((RadioButton) screen.findViewById(R.id.radioBtnAuto)).isChecked());
        click(screen, R.id.radioBtnOff);
        assertEquals("Off", App.state.calibrationMode().get());
        CalibrationActivity_ again = Robolectric.buildActivity(CalibrationActivity_.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.radioBtnOff)).isChecked());
    }

    /** The accelerometer's reading on a phone rolled and pitched by these angles. */
    static float[] gravity(double roll, double pitch) {
        // The result is the reading a phone sees with gravity 9.81 m/s² pointing down. At roll 0
        // and pitch 0 it is (0, 0, 9.81). At roll 90 and pitch 0 it is (-9.81, 0, about 0).
        double r = Math.toRadians(roll), p = Math.toRadians(pitch);
        return new float[] { (float) (-9.81 * Math.cos(p) * Math.sin(r)), (float) (-9.81 * Math.sin(p)), (float) (9.81 * Math.cos(p) * Math.cos(r)) };
    }

    /**
     * A run averages the readings it gets, then stores and shows the result and stops listening.
     * Reset, once confirmed, sets both angles back to 0.
     */
    @Test
    public void calibrateAveragesThirtySecondsThenResetAsks() {
        SensorManager manager = (SensorManager) App.context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Both sensors are needed. The next test shows that without a magnetometer no reading is
        // taken.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        CalibrationDetailsActivity_ screen = Robolectric.buildActivity(CalibrationDetailsActivity_.class).setup().get();
        assertDrawn(screen.getWindow().getDecorView(), R.id.tvRollTitle, R.id.tvPitchTitle, R.id.btnReset);
        click(screen, R.id.btnCalibrate);

        float[] magnetic = { 0f, 22f, -40f };
        // The single magnetic reading is sent before the accelerometer readings.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), magnetic).build());
        for (int i = 0; i < 6; i++) // rolled 4° and pitched 2°, then 8° and 6°
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    i < 3 ? gravity(4, 2) : gravity(8, 6)).build());
        // 31 s takes the looper clock past the end of the 30 s run.
        idle(31000);

        // The run averages the readings: roll (3·4 + 3·8)/6 = 6 and pitch (3·2 + 3·6)/6 = 4.
        assertEquals(6, App.state.calibratedRoll().get(), 0.01);
        assertEquals(4, App.state.calibratedPitch().get(), 0.01);
        assertEquals("6.0°", DashboardTest.text(screen, R.id.tvRollValue));
        // Once the run ends, the screen has unregistered from both sensors.
        assertTrue(sensors.getListeners().isEmpty());

        // Reset asks first. Only the dialog's positive button clears the values.
        click(screen, R.id.btnReset);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(0f, App.state.calibratedRoll().get(), 0f);
        assertEquals(0f, App.state.calibratedPitch().get(), 0f);
        assertEquals("0.0°", DashboardTest.text(screen, R.id.tvRollValue));
    }

    /**
     * Starting with roll 3 and pitch 1, a run with no magnetometer takes no readings and leaves 3
     * and 1 in place. A run whose screen is destroyed 5 s in also keeps them, even after the rest
     * of the 30 s has passed.
     */
    @Test
    public void calibrationRunWithoutReadingsOrLeftEarlyKeepsTheOldOne() {
        App.state.edit().calibratedRoll().put(3f).calibratedPitch().put(1f).apply();
        SensorManager manager = (SensorManager) App.context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        CalibrationDetailsActivity_ screen = Robolectric.buildActivity(CalibrationDetailsActivity_.class).setup().get();
        // With no readings at all, the stored 3° stays rather than being replaced by an empty
        // average.
        click(screen, R.id.btnCalibrate); // no magnetometer: not a single reading
        idle(31000);
        assertEquals(3f, App.state.calibratedRoll().get(), 0f);
        assertEquals("3.0°", DashboardTest.text(screen, R.id.tvRollValue));

        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        ActivityController<CalibrationDetailsActivity_> left = Robolectric.buildActivity(CalibrationDetailsActivity_.class).setup();
        click(left.get(), R.id.btnCalibrate);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[] { 0f, 22f, -40f }).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), gravity(8, 6)).build());
        idle(5000);
        // The screen is torn down while the run is only 5 s along. The 26 s that follow take the
        // clock past the 30 s mark.
        left.pause().stop().destroy();
        idle(26000);
        assertEquals(3f, App.state.calibratedRoll().get(), 0f);
        assertEquals(1f, App.state.calibratedPitch().get(), 0f);
    }

    /**
     * Defaults are 10%, 20 kn and 20 h. Speed is shown as progress plus 10 (progress 10 shows 20
     * kn, progress 5 shows 15 kn). Recording time is progress plus 1 (progress 0 shows 1 h). The
     * battery is stored as its progress, 25. All three are checked once the screen is destroyed.
     */
    @Test
    public void autoShutoffLimitsShowWithOffsetsAndAreKept() {
        ActivityController<AutoShutoffActivity_> controller = Robolectric.buildActivity(AutoShutoffActivity_.class).setup();
        AutoShutoffActivity_ screen = controller.get();
        assertEquals("10%", DashboardTest.text(screen, R.id.tvBatteryValue));
        assertEquals("20 kn", DashboardTest.text(screen, R.id.tvSpeedValue));
        assertEquals("20 h", DashboardTest.text(screen, R.id.tvRecordingTimeValue));
        assertEquals(10, ((SeekBar) screen.findViewById(R.id.seekBarSpeed)).getProgress());
        assertDrawn(screen.getWindow().getDecorView(), R.id.tvBatteryTitle, R.id.tvSpeedTitle, R.id.tvRecordingTimeTitle, R.id.seekBarRecordingTime);

        ((SeekBar) screen.findViewById(R.id.seekBarBattery)).setProgress(25);
        ((SeekBar) screen.findViewById(R.id.seekBarSpeed)).setProgress(5);
        ((SeekBar) screen.findViewById(R.id.seekBarRecordingTime)).setProgress(0);
        assertEquals("15 kn", DashboardTest.text(screen, R.id.tvSpeedValue));
        assertEquals("1 h", DashboardTest.text(screen, R.id.tvRecordingTimeValue));
        // The stored values are read only after pause, stop and destroy have run.
        controller.pause().stop().destroy();

        assertEquals(25, (int) App.state.batteryLimitInPercent().get());
        assertEquals(15, (int) App.state.speedLimitInKnots().get());
        assertEquals(1, (int) App.state.recordingTimeLimitInHours().get());
    }

    /**
     * Tapping the first group expands it and switches its title's right-hand drawable to
     * carat_open. Its only child is the first entry in faq_answers.
     */
    @Test
    public void faqGroupOpensToItsAnswerAndCaratTurns() {
        FAQActivity_ screen = Robolectric.buildActivity(FAQActivity_.class).setup().get();
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.listViewFAQ);
        View group = list.getChildAt(0);
        TextView title = (TextView) group.findViewById(R.id.tvTitle);
        assertEquals("How do I record a race?", title.getText().toString());
        // Goes through the list's item click path, the same as a tap, so the group expands through
        // its click handling.
        list.performItemClick(group, 0, list.getItemIdAtPosition(0));

        assertTrue(list.isGroupExpanded(0));
        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the drawable at the
        // title's right.
        assertEquals(R.drawable.carat_open, shadowOf(title.getCompoundDrawables()[2]).getCreatedFromResId());
        String answer = App.context.getResources().getStringArray(R.array.faq_answers)[0];
        assertEquals(answer, list.getExpandableListAdapter().getChild(0, 0));
    }
}
