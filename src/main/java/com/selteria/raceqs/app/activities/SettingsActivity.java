/*
 * Shows the settings list and opens a sub-screen for the row that is tapped. Each row id doubles
 * as the request code, so when a sub-screen returns, the `@OnActivityResult` handler with that id
 * refreshes the value shown on the row. The rows' starting values are read from the injected
 * preferences `state`, and the version text comes from the package manager.
 */
package com.selteria.raceqs.app.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selteria.raceqs.R;
import com.selteria.raceqs.app.State_;
import com.selteria.raceqs.app.__.Ga;
import com.selteria.raceqs.app.adapters.SettingButtonsAdapter;
import com.selteria.raceqs.app.models.Boat;
import com.selteria.raceqs.app.utils.MyFont;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_settings)
public class SettingsActivity extends SherlockActivity {
	
	/**
	 * Row ids for `SettingButtonsAdapter`. They are also the request codes that link each
	 * `startForResult` call to its result handler.
	 */
	private static final int BUTTON_BOAT = 10,
			BUTTON_ROLL_PITCH_YAW = 11,
			BUTTON_PRESET_START = 12,
			BUTTON_AUTO_SHUTOFF = 13,
			BUTTON_ACCOUNT = 14,
			BUTTON_FAQ = 15;
	
	@Pref State_ state;
	
	@ViewById ListView listSettings;
	@ViewById TextView tvVersion;
	
	private SettingButtonsAdapter buttonsAdapter;
	
	@Override
	protected void onResume() {
		super.onResume();
		Ga.screen("Settings");		
	}

	@AfterViews
	void initializeUI() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        buttonsAdapter  = new SettingButtonsAdapter(this);
        listSettings.setAdapter(buttonsAdapter);
        
        buttonsAdapter.addButton(BUTTON_ROLL_PITCH_YAW, R.string.settings_roll_pitch_yaw, state.calibrationMode().get());
        // An empty string leaves the row with no value text.
        buttonsAdapter.addButton(BUTTON_AUTO_SHUTOFF, R.string.settings_auto_shutoff, "");
        buttonsAdapter.addButton(BUTTON_ACCOUNT, R.string.settings_account, state.login().get());
        buttonsAdapter.addButton(BUTTON_FAQ, R.string.settings_faq, "");
        
        Typeface font = MyFont.get(this, "fonts/oswald_light.otf");
        tvVersion.setTypeface(font);
        
        try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The format string gets the version name and code. If the app's own package is not
			// found, the view keeps its layout text.
			tvVersion.setText(getString(R.string.settings_version, packageInfo.versionName, packageInfo.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * AndroidAnnotations passes in the adapter item for the tapped position as an Integer, and
	 * this switch treats it as the row id.
	 */
	@ItemClick
	void listSettingsItemClicked(Integer id) {

		switch (id) {
		case BUTTON_BOAT:
			BoatActivity_.intent(this).startForResult(BUTTON_BOAT);
			break;
		case BUTTON_ROLL_PITCH_YAW:
			CalibrationActivity_.intent(this).startForResult(BUTTON_ROLL_PITCH_YAW);
			break;
		case BUTTON_PRESET_START:
			PresetStartActivity_.intent(this).startForResult(BUTTON_PRESET_START);
			break;
		case BUTTON_AUTO_SHUTOFF:
			// Started without a request code, so no handler refreshes this row when the screen
			// closes.
			AutoShutoffActivity_.intent(this).start();
			break;
		case BUTTON_ACCOUNT:
			AccountActivity_.intent(this).startForResult(BUTTON_ACCOUNT);
			break;
		case BUTTON_FAQ:
			FAQActivity_.intent(this).startForResult(BUTTON_FAQ);
			break;
		}
	}
	
	@OnActivityResult(BUTTON_BOAT)
	void onBoatRequest(int resultCode, Intent data) {
		// A null current boat shows an empty value. This handler reads `Boat.current()` directly
		// and ignores `resultCode` and `data`.
		buttonsAdapter.setValue(BUTTON_BOAT, Boat.current() == null ? "" : Boat.current().getName());
	}
	
	@OnActivityResult(BUTTON_ROLL_PITCH_YAW)
	void onRollPitchYawRequest(int resultCode, Intent data) {
		buttonsAdapter.setValue(BUTTON_ROLL_PITCH_YAW, state.calibrationMode().get());
	}
	
	@OnActivityResult(BUTTON_PRESET_START)
	void onPresetStartRequest(int resultCode, Intent data) {
		// Shows the stored time, or "Off", whatever way the preset screen was left.
		buttonsAdapter.setValue(BUTTON_PRESET_START, PresetStartActivity.formatPresetStart());
	}
	
	@OnActivityResult(BUTTON_ACCOUNT)
	void onAccountRequest(int resultCode, Intent data) {
		buttonsAdapter.setValue(BUTTON_ACCOUNT, state.login().get());
	}
}
