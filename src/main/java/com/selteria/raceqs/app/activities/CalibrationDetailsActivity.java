/*
 * Measures the device's resting roll and pitch and saves their averages as calibration offsets.
 * Tapping Calibrate registers one listener on the magnetic and accelerometer sensors and starts a
 * 30-second countdown. While the countdown runs, each event that completes a pair of readings is
 * turned into roll and pitch by SensorUtil, appended to two lists and shown on screen. When the
 * countdown finishes, the listener is removed and the two averages are stored and displayed. Reset
 * writes zeros after the user confirms, and onDestroy cancels any run still in progress and
 * unregisters the listener.
 */
package com.selteria.raceqs.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selteria.raceqs.R;
import com.selteria.raceqs.app.State_;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.__.Ga;
import com.selteria.raceqs.app.utils.MyFont;
import com.selteria.raceqs.app.utils.SensorUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_calibration_details)
public class CalibrationDetailsActivity extends SherlockFragmentActivity {

    @Pref
    State_ appPrefs;

    @SystemService
    SensorManager sensorManager;

    @ViewById
    TextView tvDescription;

    @ViewById
    TextView tvRollTitle;

    @ViewById
    TextView tvPitchTitle;

    @ViewById
    TextView tvRollValue;

    @ViewById
    TextView tvPitchValue;

    @ViewById
    Button btnCalibrate;

    @ViewById
    Button btnReset;

    @ViewById
    ProgressBar progressBar;

    /**
     * Progress-bar position for the current run. It is set to 1 on each Calibrate tap and raised
     * by one on every tick.
     */
    private int timerCounter;
    /**
     * Gates sampling in onSensorChanged. onFinish sets it to false before unregistering, so events
     * that arrive late add no samples. It is true again at the start of each run.
     */
    private boolean isCalibrationTimerEnabled = true;
    /**
     * Samples of the current run only, cleared on each Calibrate tap. Both lists gain one entry
     * per successful calculation, so they always have the same size.
     */
    private List<Float> rollValues, pitchValues;
    private SensorUtil sensorUtil;

    /**
     * The latest readings of each sensor, kept across events so a new reading from one sensor is
     * combined with the most recent reading of the other.
     */
    private float[] magneticValues, accelerometerValues;
    /**
     * Kept so that onFinish and onDestroy unregister exactly the sensors that were registered.
     */
    private Sensor magneticSensor, accelerometerSensor;

    private NumberFormat nf;
    /**
     * Held so that a new Calibrate tap or onDestroy can cancel a countdown that is still running.
     */
    private CountDownTimer calibrationTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Created here, before any click can start a run, because both the listener and
        // btnCalibrate use these objects directly.
        sensorUtil = new SensorUtil();
        rollValues = new ArrayList<>();
        pitchValues = new ArrayList<>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ga.screen("Settings: Motion: Calibrate");
    }

    @AfterViews
    void initializeUI() {
        // Locale.ENGLISH fixes "." as the decimal separator. Equal minimum and maximum fraction
        // digits give exactly one decimal, so 12.34 shows as "12.3" and 0 shows as "0.0".
        nf = NumberFormat.getInstance(Locale.ENGLISH);
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(1);

        // Font
        Typeface fontOswaldLight = MyFont.get(this, "fonts/oswald_light.otf");
        tvDescription.setTypeface(fontOswaldLight);
        btnCalibrate.setTypeface(fontOswaldLight);
        btnReset.setTypeface(fontOswaldLight);

        Typeface fontOswaldRegular = MyFont.get(this, "fonts/oswald_regular.otf");
        tvRollTitle.setTypeface(fontOswaldRegular);
        tvPitchTitle.setTypeface(fontOswaldRegular);

        // Load default calibration values
        float calibratedRoll = appPrefs.calibratedRoll().get();
        float calibratedPitch = appPrefs.calibratedPitch().get();
        // Until a run completes, the screen shows the offsets from the last completed run or from
        // the last Reset.
        tvRollValue.setText(getString(R.string.degrees_value, nf.format(calibratedRoll)));
        tvPitchValue.setText(getString(R.string.degrees_value, nf.format(calibratedPitch)));

    }

    private SensorEventListener sensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Events from both sensors reach this one listener. Each sensor type updates only its
            // own array, and nothing is calculated until both arrays have been filled at least
            // once.
            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticValues = sensorEvent.values;
            }
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelerometerValues = sensorEvent.values;
            }
            if (magneticValues != null && accelerometerValues != null) {
                // When calculateValues returns false the event is dropped, so the lists grow only
                // from readings that could be converted.
                boolean isSuccess = sensorUtil.calculateValues(accelerometerValues, magneticValues);
                if (isSuccess) {
                    if (isCalibrationTimerEnabled) {
                        // Both values come from the same calculation and are appended together,
                        // which keeps the two lists aligned for averaging.
                        rollValues.add((float)sensorUtil.getRoll());
                        pitchValues.add((float)sensorUtil.getPitch());
                        String roll = nf.format(sensorUtil.getRoll());
                        String pitch = nf.format(sensorUtil.getPitch());
                        tvRollValue.setText(getString(R.string.degrees_value, roll));
                        tvPitchValue.setText(getString(R.string.degrees_value, pitch));
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Click
    void btnCalibrate() {
        Bus.fire("Calibration", "Tap", "Calibration");

        // Reset values
        progressBar.setProgress(0);
        // Progress restarts at 0 and the counter at 1, so each tick moves the bar one step further
        // from this starting point.
        timerCounter = 1;
        // Clearing here means a cancelled earlier run contributes nothing to this run's average.
        rollValues.clear();
        pitchValues.clear();
        isCalibrationTimerEnabled = true;

        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // The same listener is registered once per sensor, at the game rate, so both streams
        // arrive in onSensorChanged.
        sensorManager.registerListener(sensorEventListener, magneticSensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(sensorEventListener, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);

        // 30000 ms total with a 1000 ms interval, so onTick fires about once per second and
        // advances the progress bar. A run still going is ended first, so only this one counts.
        if (calibrationTimer != null) calibrationTimer.cancel();
        calibrationTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timerCounter++;
                progressBar.setProgress(timerCounter);
            }

            @Override
            public void onFinish() {
                // This is cleared before unregistering, so no sample is added between this point
                // and the averaging below.
                isCalibrationTimerEnabled = false;
                sensorManager.unregisterListener(sensorEventListener, magneticSensor);
                sensorManager.unregisterListener(sensorEventListener, accelerometerSensor);
                // A run without a single reading keeps the calibration there was.
                if (rollValues.isEmpty()) return;
                // For example, roll samples 2.0, 3.0 and 4.0 sum to 9.0, and 9.0 / 3 gives 3.0,
                // which is stored and shown. pitchValues has the same size, so the empty check
                // above covers it too.
                float averageRoll = getAverageFloatFromList(rollValues);
                float averagePitch = getAverageFloatFromList(pitchValues);
                // Each offset is written in its own edit, and each edit applies one key.
                appPrefs.edit().calibratedRoll().put(averageRoll).apply();
                appPrefs.edit().calibratedPitch().put(averagePitch).apply();
                tvRollValue.setText(getString(R.string.degrees_value, nf.format(averageRoll)));
                tvPitchValue.setText(getString(R.string.degrees_value, nf.format(averagePitch)));
            }
        }.start();
    }

    /**
     * Sums the values as floats and divides by the count. An empty list would give 0/0, which is
     * NaN in float arithmetic, so callers must ensure the list is non-empty, as onFinish does.
     */
    private float getAverageFloatFromList(List<Float> valuesList) {
        float sum = 0;
        for (float value : valuesList) {
            sum += value;
        }
        return sum / valuesList.size();
    }

    @Click
    void btnReset() {
        Bus.fire("Calibration", "Tap", "Reset");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Yes stores 0.0 for both offsets and shows "0.0". It does not cancel a running countdown,
        // so that run's onFinish would still replace the zeros with its own averages. No only
        // dismisses the dialog.
        builder.setMessage("Reset calibration?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        appPrefs.edit()
                                .calibratedRoll()
                                .put(0.0F)
                                .apply();
                        appPrefs.edit()
                                .calibratedPitch()
                                .put(0.0F)
                                .apply();
                        tvRollValue.setText(getString(R.string.degrees_value, nf.format(0.0)));
                        tvPitchValue.setText(getString(R.string.degrees_value, nf.format(0.0)));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Ends the run and unregisters the listener, so a run cut short by leaving the screen neither
     * keeps receiving sensor events nor saves its partial average.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (calibrationTimer != null) calibrationTimer.cancel();
        sensorManager.unregisterListener(sensorEventListener, magneticSensor);
        sensorManager.unregisterListener(sensorEventListener, accelerometerSensor);
    }
}
