/*
 * Tests of the preset start screen. Switching it on stores a future start time and schedules a
 * wake-up alarm for exactly that moment; switching it off cancels both. The main screen then shows
 * a countdown in place of the record icon. When the alarm's PendingIntent fires it starts
 * tracking, and firing it again does not start a second track. A date in the past is refused with
 * a toast and leaves no alarm behind.
 */
package com.selteria.raceqs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selteria.raceqs.R;
import com.selteria.raceqs.app.activities.MainActivity_;
import com.selteria.raceqs.app.activities.PresetStartActivity_;
import com.selteria.raceqs.app.models.TrackInfo;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PresetStartTest extends RaceQsTestBase {

    /**
     * Each call reads the alarm service of the current test's app, so alarms never carry over from
     * one test's context to the next.
     */
    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) App.context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void futureTimeSetsAlarmShowsCountdownAndAlarmStartsTracking() throws Exception {
        // The screen opens with a default time in the future, so one tap of the toggle is enough
        // to arm it.
        PresetStartActivity_ screen = Robolectric.buildActivity(PresetStartActivity_.class).setup().get();
        assertDrawn(screen.getWindow().getDecorView(), R.id.tvDateTitle, R.id.tvTimeTitle, R.id.tvTimeValue);
        screen.findViewById(R.id.toggleBtn).performClick();
        long start = App.state.presetStartTime().get();
        assertTrue(start > System.currentTimeMillis());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The alarm time and the stored preset time must be the same value.
        assertEquals(start, alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);

        MainActivity_ main = TrackingTest.mainScreen();
        // While a start is pending, the record row shows a countdown text and its icon is hidden.
        assertTrue(((TextView) main.findViewById(R.id.tvRecord)).getText().toString().startsWith("WILL START AT"));
        assertEquals(View.GONE, main.findViewById(R.id.ivRecord).getVisibility());
        Menu menu = TrackingTest.optionsMenu(main);
        assertTrue(menu.findItem(R.id.recordingTime).isVisible());
        // The clock item's title must be in hh:mm:ss form. Only the form is checked, since the
        // time left depends on when the test runs.
        assertTrue(menu.findItem(R.id.recordingTime).getTitle().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(menu.findItem(R.id.redButton).isVisible());

        // Sending the PendingIntent directly stands for the alarm going off.
        alarm.operation.send();
        idle(10);
        assertTrue(App.state.isTracking().get());
        TrackInfo track = App.trackInfo;
        // A second firing must leave App.trackInfo as the very same object, so no new track is
        // begun.
        alarm.operation.send();
        idle(10);
        assertSame(track, App.trackInfo);
    }

    /**
     * Toggling off resets presetStartTime to 0 and removes the alarm. After toggling on again,
     * choosing yesterday's date is refused. The toggle unchecks, the time goes back to 0, and the
     * alarm that was just scheduled is removed.
     */
    @Test
    public void turningOffCancelsAndPastTimeIsRefused() {
        PresetStartActivity_ screen = Robolectric.buildActivity(PresetStartActivity_.class).setup().get();
        ToggleButton toggle = (ToggleButton) screen.findViewById(R.id.toggleBtn);
        toggle.performClick();
        assertEquals(1, alarms().getScheduledAlarms().size());
        toggle.performClick();
        assertEquals(0L, (long) App.state.presetStartTime().get());
        assertEquals(0, alarms().getScheduledAlarms().size());

        // This arms the alarm again before the date is changed.
        toggle.performClick();
        screen.findViewById(R.id.itemDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        // The date is only applied when the dialog's positive button is clicked.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);

        assertEquals(App.context.getString(R.string.preset_start_incorrect_date), ShadowToast.getTextOfLatestToast());
        assertFalse(toggle.isChecked());
        assertEquals(0L, (long) App.state.presetStartTime().get());
        assertEquals(0, alarms().getScheduledAlarms().size());
    }
}
