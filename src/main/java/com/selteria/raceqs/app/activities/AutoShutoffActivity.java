/*
 * Lets the user set three auto-shutoff limits with seek bars: battery percentage, speed in knots
 * and recording time in hours. Stored values are loaded into the bars when the views are bound,
 * and each bar's label is refreshed as it moves. Values are written back to preferences and
 * reported as events only when the activity is destroyed. The speed and time bars are offset so
 * their zero position maps to a minimum: progress plus 10 gives knots, and progress plus 1 gives
 * hours.
 */
package com.selteria.raceqs.app.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selteria.raceqs.R;
import com.selteria.raceqs.app.State_;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.__.Ga;
import com.selteria.raceqs.app.utils.MyFont;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_auto_shutoff)
public class AutoShutoffActivity extends SherlockFragmentActivity implements SeekBar.OnSeekBarChangeListener
{
    @ViewById TextView tvBatteryTitle;
    @ViewById TextView tvBatteryValue;
    @ViewById TextView tvDescription;
    @ViewById TextView tvSpeedTitle;
    @ViewById TextView tvSpeedValue;
    @ViewById TextView tvRecordingTimeTitle;
    @ViewById TextView tvRecordingTimeValue;

    @ViewById SeekBar seekBarBattery;
    @ViewById SeekBar seekBarSpeed;
    @ViewById SeekBar seekBarRecordingTime;

    @Pref State_ appPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Ga.screen("Settings: Auto Shutoff");
    }

    @AfterViews
    void initializeUI()
    {
        Typeface oswaldLight = MyFont.get(this, "fonts/oswald_light.otf");
        tvDescription.setTypeface(oswaldLight);
        tvBatteryTitle.setTypeface(oswaldLight);
        tvBatteryValue.setTypeface(oswaldLight);
        tvSpeedTitle.setTypeface(oswaldLight);
        tvSpeedValue.setTypeface(oswaldLight);
        tvRecordingTimeTitle.setTypeface(oswaldLight);
        tvRecordingTimeValue.setTypeface(oswaldLight);

        // This activity listens to all three bars and tells them apart by view id in
        // onProgressChanged.
        seekBarBattery.setOnSeekBarChangeListener(this);
        seekBarSpeed.setOnSeekBarChangeListener(this);
        seekBarRecordingTime.setOnSeekBarChangeListener(this);

        int batteryLimit = appPrefs.batteryLimitInPercent().get();
        int speedLimit = appPrefs.speedLimitInKnots().get();
        int recordingTimeLimit = appPrefs.recordingTimeLimitInHours().get();
        seekBarBattery.setProgress(batteryLimit);
        // Stored values become bar positions by removing the offsets; for example, 25 knots
        // becomes progress 15 and 3 hours becomes progress 2.
        seekBarSpeed.setProgress(speedLimit - 10);
        seekBarRecordingTime.setProgress(recordingTimeLimit - 1);
        tvBatteryValue.setText(getString(R.string.percent_value, batteryLimit));
        tvSpeedValue.setText(getString(R.string.knots_value, speedLimit));
        tvRecordingTimeValue.setText(getString(R.string.hours_value, recordingTimeLimit));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns true for the home button so the event counts as handled, and hands every other
        // item to the base class.
        boolean result = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Speed adds 10 and time adds 1 so each label shows the real value; for example, speed
        // progress 0 reads as 10 knots and time progress 0 as 1 hour.
        switch (seekBar.getId())
        {
            case R.id.seekBarBattery:
                tvBatteryValue.setText(getString(R.string.percent_value, seekBar.getProgress()));
                break;

            case R.id.seekBarSpeed:
                tvSpeedValue.setText(getString(R.string.knots_value, seekBar.getProgress() + 10));
                break;

            case R.id.seekBarRecordingTime:
                tvRecordingTimeValue.setText(getString(R.string.hours_value, seekBar.getProgress() + 1));
                break;
        }
    }

    /**
     * Only the continuous change callback matters; the start and end of a drag need no action.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Changes are persisted only here, so leaving the screen is what saves them. apply writes
        // asynchronously, and the same offsets as in initializeUI are added back, so progress 15
        // saves 25 knots.
        appPrefs.edit().batteryLimitInPercent().put(seekBarBattery.getProgress()).apply();
        appPrefs.edit().speedLimitInKnots().put(seekBarSpeed.getProgress() + 10).apply();
        appPrefs.edit().recordingTimeLimitInHours().put(seekBarRecordingTime.getProgress() + 1).apply();

        // Each limit is also reported as a long event value, with the same offsets applied.
        Bus.fire("Auto Shutoff", "Set", "Battery", (long)seekBarBattery.getProgress());
        Bus.fire("Auto Shutoff", "Set", "Speed", (long)seekBarSpeed.getProgress() + 10);
        Bus.fire("Auto Shutoff", "Set", "Time", (long)seekBarRecordingTime.getProgress() + 1);
    }
}
