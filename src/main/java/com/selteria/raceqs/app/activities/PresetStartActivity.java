/*
 * Lets the user set or clear a single scheduled race start, kept as an epoch-millisecond value in
 * the shared preferences `presetStartTime`, where 0 means none. The date and time pickers edit the
 * `calendar` field, and `updateUI` shows it. `schedule` then checks that the time is in the
 * future, stores it and sets a wake-up alarm that broadcasts to `RaceQsBroadcastReceiver`. The
 * toggle's listener and `cancel` undo this. `formatPresetStart` lets other screens show the stored
 * value.
 */
package com.selteria.raceqs.app.activities;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selteria.raceqs.R;
import com.selteria.raceqs.app.App;
import com.selteria.raceqs.app.State_;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.__.Ga;
import com.selteria.raceqs.app.__.Log;
import com.selteria.raceqs.app.receivers.RaceQsBroadcastReceiver;
import com.selteria.raceqs.app.utils.MyFont;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_preset_start)
public class PresetStartActivity extends SherlockFragmentActivity {
	
	/**
	 * Shared static formatters: the date uses the short style of the default locale, and the time
	 * is always 24-hour, so 14:05 stays "14:05".
	 */
	static DateFormat DATE_FORMAT = java.text.SimpleDateFormat.getDateInstance(java.text.SimpleDateFormat.SHORT, Locale.getDefault());
	static DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");	

	@Pref State_ state;														
	
	@SystemService AlarmManager alarmManager;
	
	@ViewById TextView tvDescription, tvLaunchTitle, tvDateValue, tvDateTitle, tvTimeTitle, tvTimeValue;
	
	@ViewById ToggleButton toggleBtn;
	
	/**
	 * Both `schedule` and `cancel` use this intent. Because `getBroadcast` returns a matching
	 * token for an equal intent, `cancel` also removes an alarm that an earlier instance of this
	 * screen set.
	 */
	PendingIntent alarmIntent;	
	
	/**
	 * Holds the start time being edited, which the pickers, `updateUI` and `schedule` all read.
	 */
	Calendar calendar = Calendar.getInstance(); 
	
	/**
	 * Reads the static `App.state` rather than an injected field, so other screens can call it. A
	 * stored time that is 0 or already in the past gives "Off".
	 */
	public static String formatPresetStart() {
		long presetStartTime = App.state.presetStartTime().get();
		if (presetStartTime > System.currentTimeMillis()) {
			return DATE_FORMAT.format(presetStartTime) + " " + TIME_FORMAT.format(presetStartTime);
		} else {
			return "Off";
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent alarmServiceIntent = new Intent(this, RaceQsBroadcastReceiver.class);
		alarmServiceIntent.setAction(RaceQsBroadcastReceiver.ACTION_SCHEDULED_LAUNCH);
        alarmIntent = PendingIntent.getBroadcast(this, 0, alarmServiceIntent, 0);
		
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Ga.screen("Settings: Preset Start");		
	}
	
	@AfterViews
	void initializeUI() {
		Typeface font = MyFont.get(this, "fonts/oswald_light.otf");
		tvDescription.setTypeface(font);
		tvLaunchTitle.setTypeface(font);
		tvDateTitle.setTypeface(font);
		tvDateValue.setTypeface(font);
		tvTimeTitle.setTypeface(font);
		tvTimeValue.setTypeface(font);
		
		long presetStartTime = state.presetStartTime().get();
		if (presetStartTime > System.currentTimeMillis()) {
			toggleBtn.setChecked(true);
		} else {
			// Clears a stale or past value so that `formatPresetStart` and the toggle listener see
			// "not scheduled".
			state.presetStartTime().put(0L);
			toggleBtn.setChecked(false);
			// Rounds up to the next whole epoch hour. For example, if now is 10:25 UTC, then
			// now/3600000 drops the minutes, and adding 1 and multiplying back gives 11:00 UTC.
			presetStartTime = (System.currentTimeMillis() / 3600000 + 1) * 3600000;
		}
		calendar.setTime(new Date(presetStartTime));
		updateUI();
		
		// Attached only after the initial `setChecked` calls, so setting up the screen does not
		// fire `schedule` or `cancel`.
		toggleBtn.setOnCheckedChangeListener(onCheckedChangeListener);
	}
	
	void updateUI() {
		long presetStartTime = calendar.getTimeInMillis();
		tvDateValue.setText(DATE_FORMAT.format(presetStartTime));
		tvTimeValue.setText(TIME_FORMAT.format(presetStartTime));
	}
	
	/**
	 * Set Preset Start Date.
	 */
	@Click void itemDateClicked() {
		DatePickerDialog datePickerDialog = new DatePickerDialog(PresetStartActivity.this, 
				new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// The update runs only while the picker view is on screen, so a callback
						// delivered when the dialog is not showing changes nothing.
						if (view.isShown()) {
							// Only the date fields change; the hour and minute already in
							// `calendar` are kept. The month is 0-based, as the picker and
							// `Calendar` both expect.
							calendar.set(year, month, day);
							updateUI();
							schedule();
						}
					}
				}, 
				calendar.get(Calendar.YEAR), 
				calendar.get(Calendar.MONTH), 
				calendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
	}
	
	/**
	 * Set Preset Start Time.
	 */
	@Click void itemTimeClicked() {
		TimePickerDialog timePickerDialog = new TimePickerDialog(PresetStartActivity.this, 
				new TimePickerDialog.OnTimeSetListener() {
					
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						if (view.isShown()) {
							calendar.set(Calendar.HOUR_OF_DAY, hour);
							calendar.set(Calendar.MINUTE, minute);
							updateUI();
							schedule();
						}
					}
				}, 
				calendar.get(Calendar.HOUR_OF_DAY), 
				calendar.get(Calendar.MINUTE), 
				true);
		timePickerDialog.show();
	}
	
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener =
			new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			if (isChecked) {
				// `schedule` itself calls `setChecked(true)` after storing a nonzero time. This
				// check stops that re-entry from scheduling again.
				if (state.presetStartTime().get() == 0L) {
					schedule();
				}
			} else {
				cancel();
			}
		}
	}; 
	
	void cancel() {
		state.presetStartTime().put(0L);
		alarmManager.cancel(alarmIntent);
		Bus.fire("Preset Start", "Stop");		
		Log.d("Preset Start", "cancel");
		// The listener runs only when the checked state changes. Because of that, this call does
		// not re-enter `cancel` when the toggle was already off.
		toggleBtn.setChecked(false);
	}
	
	void schedule() {
		long presetStartTime = calendar.getTimeInMillis();
		// A time equal to now still passes. If the toggle was on, `setChecked(false)` fires the
		// listener, which calls `cancel` and clears any stored time and alarm.
		if (presetStartTime < System.currentTimeMillis()) {
			toggleBtn.setChecked(false);
			Toast.makeText(this, R.string.preset_start_incorrect_date, Toast.LENGTH_LONG).show();
		} else {
			state.presetStartTime().put(presetStartTime);
			Log.d("Preset Start", DATE_FORMAT.format(presetStartTime) + " " + TIME_FORMAT.format(presetStartTime));
			// `RTC_WAKEUP` wakes the device at the wall-clock time. Setting the alarm again with
			// the same intent replaces the earlier one.
			alarmManager.set(AlarmManager.RTC_WAKEUP, presetStartTime, alarmIntent);
			String item = DATE_FORMAT.format(presetStartTime) + " " + TIME_FORMAT.format(presetStartTime);
			Bus.fire("Preset Start", "Start", item);
			toggleBtn.setChecked(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		if(item.getItemId() == android.R.id.home) {
			onBackPressed();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}
}
