/*
 * Lets the user choose one of three motion calibration modes and keeps that choice in the
 * generated State_ preferences. After the views are bound, initializeUI sets fonts and attaches
 * one shared listener to the three radio buttons. It then checks the button that matches the
 * stored mode, and from then on each newly checked button writes its mode back. The underlined
 * calibration text opens CalibrationDetailsActivity, and the info button shows an explanatory
 * dialog.
 */
package com.selteria.raceqs.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selteria.raceqs.R;
import com.selteria.raceqs.app.State_;
import com.selteria.raceqs.app.__.Ga;
import com.selteria.raceqs.app.utils.MyFont;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_calibration)
public class CalibrationActivity extends SherlockFragmentActivity {


    /**
     * These three strings are the values stored in the calibrationMode preference. The restore
     * step and the listener compare against them, so a saved value that no longer matches one of
     * them restores no selection.
     */
    public static final String CALIBRATION_AUTO = "Auto";

    public static final String CALIBRATION_ON = "On";

    public static final String CALIBRATION_OFF = "Off";

    @Pref
    State_ appPrefs;

    @ViewById
    RadioButton radioBtnAuto;

    @ViewById
    RadioButton radioBtnOn;

    @ViewById
    RadioButton radioBtnOff;

    @ViewById
    TextView tvDescription;

    @ViewById
    TextView tvCalibration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The up arrow this enables is handled in onOptionsItemSelected, where it behaves like the
        // back key.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ga.screen("Settings: Motion");
    }

    @AfterViews
    void initializeUI() {
        // Font
        Typeface fontOswaldLight = MyFont.get(this, "fonts/oswald_light.otf");
        // One light typeface is shared by all five views, so the font file is looked up once.
        radioBtnAuto.setTypeface(fontOswaldLight);
        radioBtnOn.setTypeface(fontOswaldLight);
        radioBtnOff.setTypeface(fontOswaldLight);
        tvDescription.setTypeface(fontOswaldLight);
        tvCalibration.setTypeface(fontOswaldLight);

        // Radio button changes listener
        radioBtnAuto.setOnCheckedChangeListener(onCheckedChangeListener);
        radioBtnOn.setOnCheckedChangeListener(onCheckedChangeListener);
        radioBtnOff.setOnCheckedChangeListener(onCheckedChangeListener);

        // Restore the saved calibration mode
        String calibrationMode = appPrefs.calibrationMode().get();
        // The listener is attached before this step, so checking the saved button fires
        // onCheckedChanged and writes the same value again. A stored value equal to none of the
        // three constants leaves every button unchecked.
        if (CALIBRATION_AUTO.equals(calibrationMode)) {
            radioBtnAuto.setChecked(true);
        } else if (CALIBRATION_ON.equals(calibrationMode)) {
            radioBtnOn.setChecked(true);
        } else if (CALIBRATION_OFF.equals(calibrationMode)) {
            radioBtnOff.setChecked(true);
        }

        // Calibration Details
        SpannableString spannableString = getUnderlineString(R.string.calibration);
        tvCalibration.setText(spannableString);
    }

    /**
     * Builds a SpannableString from the string resource and covers it with a single UnderlineSpan
     * from index 0 to its full length, so the whole text is underlined.
     */
    private SpannableString getUnderlineString(int resId) {
        SpannableString spannableString = new SpannableString(getString(resId));
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        return spannableString;
    }

    // Checked Changes Listeners
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
            // The callback also fires when a button becomes unchecked. Returning here means only
            // the button that becomes checked saves its mode.
            if (!checked) return;
            // Each case stores one constant under calibrationMode. An id other than the three
            // buttons falls through and saves nothing.
            switch (buttonView.getId()) {
                case R.id.radioBtnAuto:
                    appPrefs.edit().calibrationMode()
                            .put(CALIBRATION_AUTO)
                            .apply();
                    break;
                case R.id.radioBtnOn:
                    appPrefs.edit().calibrationMode()
                            .put(CALIBRATION_ON)
                            .apply();
                    break;
                case R.id.radioBtnOff:
                    appPrefs.edit().calibrationMode()
                            .put(CALIBRATION_OFF)
                            .apply();
                    break;
            }

        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is consumed here; every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Click
    void btnInfoClicked() {
        // The OK button only dismisses the dialog, so the dialog is purely informational and
        // changes no setting.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.calibration_info_message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
        builder.show();
    }

    @Click
    void tvCalibrationClicked() {
        // The generated CalibrationDetailsActivity_ intent builder is used, so the annotated
        // fields of the details screen are injected.
        CalibrationDetailsActivity_.intent(this).start();
    }
}
