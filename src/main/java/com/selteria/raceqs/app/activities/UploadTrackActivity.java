/*
 * Offers four choices for the current track: upload, save, discard or continue. Each choice posts
 * an "Upload"/"Tap" event on Bus named after the choice and then closes the screen. Back and the
 * home arrow count as Continue, and Discard first asks the user to confirm. Save also clears the
 * upload flag on App.trackInfo.
 */
package com.selteria.raceqs.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selteria.raceqs.R;
import com.selteria.raceqs.app.App;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.__.Ga;
import com.selteria.raceqs.app.__.Log;
import com.selteria.raceqs.app.utils.MyFont;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_upload_track)
public class UploadTrackActivity extends SherlockActivity {
	
	@ViewById Button btnUpload;
	@ViewById Button btnSave;
	@ViewById Button btnDiscard;
	@ViewById Button btnContinue;

	@Override
	protected void onResume() {
		super.onResume();
		Ga.screen("Upload");
	}
	
	@AfterViews
	void initializeUI()
	{
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Typeface oswaldLight = MyFont.get(this, "fonts/oswald_light.otf");
		btnUpload.setTypeface(oswaldLight);
		btnSave.setTypeface(oswaldLight);
		btnDiscard.setTypeface(oswaldLight);
		btnContinue.setTypeface(oswaldLight);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home)
			finishWithContinueIntent();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shared by back, home and the Continue button, so each of them posts the same Continue event.
	 */
	private void finishWithContinueIntent() {
		Bus.fire("Upload", "Tap", "Continue");
		finish();
	}

	@Override
	public void onBackPressed() {
		Log.d("Track", "onBackPressed");
		finishWithContinueIntent();
	}
	
	@Click
	void btnUploadClicked() {
    	Bus.fire("Upload", "Tap", "Upload");
    	finish();
	}
	
	@Click
	void btnDiscardClicked() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The Discard event is posted only on Yes; No closes the dialog and keeps this screen
		// open.
		builder.setMessage(R.string.message_discard)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// discard track
					dialog.dismiss();
					Bus.fire("Upload", "Tap", "Discard");
	            	finish();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		builder.show();
	}
	
	@Click
	void btnContinueClicked() {
		finishWithContinueIntent();
	}
	
	@Click
	void btnSaveClicked() {
		// When App.trackInfo is null only a warning is logged, and the Save event is still posted.
		if (App.trackInfo != null)
			App.trackInfo.upload = false;
		else Log.w("Track", "empty trackInfo");
    	Bus.fire("Upload", "Tap", "Save");
    	finish();
	}
}
