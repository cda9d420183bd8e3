/*
 * Shows one stored track, chosen by the "trackId" intent extra, and lets the user email its file,
 * delete it, mark it for upload or assign a different boat. initializeUI fills the labels from
 * TrackInfo, Boat and Track.NMI. The upload status is polled: recalcProgress runs in the
 * background after a 2-second delay and, while isInFront is true, posts update() to the UI thread
 * and then queues itself again. onResume sets isInFront and onPause clears it, so the polling
 * stops once the screen is hidden. Boat selection goes through BoatsListActivity_, and the result
 * is written back to the TrackInfo record.
 */
package com.selteria.raceqs.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selteria.raceqs.R;
import com.selteria.raceqs.app.App;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.__.Ga;
import com.selteria.raceqs.app.__.Log;
import com.selteria.raceqs.app.models.Boat;
import com.selteria.raceqs.app.models.Track;
import com.selteria.raceqs.app.models.TrackInfo;
import com.selteria.raceqs.app.utils.FileUtil;
import com.selteria.raceqs.app.utils.MyFont;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_track)
public class TrackActivity extends SherlockActivity {
	
	/**
	 * Request code that ties the boat-list launch in itemBoatClicked to onBoatSelectionRequest.
	 */
	private static final int REQUEST_TRACK_BOAT = 8000;
	/**
	 * Extra keys read from the boat-selection result in onBoatSelectionRequest.
	 */
	public static final String RESULT_SELECTED_BOAT_ID = "selected_boat_id";
	public static final String RESULT_SELECTED_BOAT_NAME = "selected_boat_name";
	
	/**
	 * -1 means no track was passed; every lookup by this id then finds nothing.
	 */
	public int trackId = -1;
	/**
	 * True from onResume until onPause; recalcProgress keeps polling only while it is set.
	 */
	private boolean isInFront;
	
	@ViewById TextView tvBoatTitle;
	@ViewById TextView tvBoatValue;
	@ViewById TextView tvStartTimeTitle;
	@ViewById TextView tvStartTimeValue;
	@ViewById TextView tvDurationTitle;
	@ViewById TextView tvDurationValue;
	@ViewById TextView tvDistanceTitle;
	@ViewById TextView tvDistanceValue;
	@ViewById TextView tvUploadedTitle;
	@ViewById TextView tvUploadedValue;
	@ViewById TextView tvMaxSpeedTitle;
	@ViewById TextView tvMaxSpeedValue;
	@ViewById Button btnEmail;
	@ViewById Button btnDelete;
	@ViewById Button btnUpload;
	
	@Override
	protected void onResume() {
		super.onResume();
		Ga.screen("Track");
		isInFront = true;
		// onPause ends the polling, so it has to be started again each time the screen returns.
		recalcProgress();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		isInFront = false;
	}
	
	@AfterViews
	void initializeUI() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Typeface oswaldLight = MyFont.get(this, "fonts/oswald_light.otf");
		
		tvBoatTitle.setTypeface(oswaldLight);
		tvStartTimeTitle.setTypeface(oswaldLight);
		tvDurationTitle.setTypeface(oswaldLight);
		tvDistanceTitle.setTypeface(oswaldLight);
		tvMaxSpeedTitle.setTypeface(oswaldLight);
		tvUploadedTitle.setTypeface(oswaldLight);
		
		tvBoatValue.setTypeface(oswaldLight);
		tvStartTimeValue.setTypeface(oswaldLight);
		tvDurationValue.setTypeface(oswaldLight);
		tvDistanceValue.setTypeface(oswaldLight);
		tvMaxSpeedValue.setTypeface(oswaldLight);
		tvUploadedValue.setTypeface(oswaldLight);
		
		// If the extra is missing this is -1, and the labels stay empty.
		trackId = getIntent().getIntExtra("trackId", -1);
		// display track info
		NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
		// Exactly one decimal place in English form, so 12.345 shows as "12.3" and 5 shows as
		// "5.0".
		numberFormat.setMaximumFractionDigits(1);
		numberFormat.setMinimumFractionDigits(1);
		SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMM dd, yyyy HH:mm");
		if (trackId != -1) {
			TrackInfo ti = TrackInfo.getById(trackId);
			if (ti != null) {
				String title = formatter.format(ti.start);
				// Blank when no boat has this id.
				String boat = Boat.getById(ti.boatId) == null ? "" : Boat.getById(ti.boatId).getName();
				String distance = numberFormat.format(ti.distance / Track.NMI);
				String duration = TrackInfo.elapseDuration(ti.stop - ti.start);
				int percent = TrackInfo.trackUploadPercent(ti.id);
				String s = uploadedText(ti, percent, formatter);
				String maxSpeed = numberFormat.format(ti.maxSpeed);
				tvBoatValue.setText(boat);
				tvStartTimeValue.setText(title);
				tvDurationValue.setText(duration);
				tvDistanceValue.setText(distance);
				tvUploadedValue.setText(s);
				tvMaxSpeedValue.setText(maxSpeed);
				
				// Email works only when the track file still exists on disk.
				btnEmail.setEnabled(new File(ti.file).exists());
				// Queues an extra poll while the upload is below 100 percent.
				if (percent < 100) {
					recalcProgress();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow goes through onBackPressed so the back event is logged there as well.
		if(item.getItemId() == android.R.id.home)
			onBackPressed();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		Ga.event("Track", "Tap", "Back", null);
		finish();
	}
	
	@Click
	void btnDeleteClicked() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.message_delete_track)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// delete track
					dialog.dismiss();
					// Deletes the record by id and closes this screen, since the track it shows no
					// longer exists.
					TrackInfo.deleteTrack(trackId);
					TrackActivity.this.finish();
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
	void btnEmailClicked() {
		// Any exception while building the intent is only logged, and the user sees no message.
		try {
			Ga.event("Track", "Tap", "Email", null);
			TrackInfo ti = TrackInfo.getById(trackId);
			if (ti != null && ti.file != null) {
				
				File file = new File(ti.file);
				if (file.exists()) {
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					// The recipient is the login value held in App.state.
					String[] to = {App.state.login().get()};
					emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
					emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + ti.file));
			
					SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMM dd, yyyy HH:mm");
					NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
					numberFormat.setMaximumFractionDigits(1);
					numberFormat.setMinimumFractionDigits(1);
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("Sailing Track from %s", formatter.format(ti.start)));
					emailIntent.putExtra(Intent.EXTRA_TEXT, String.format(
						"Find your raceQs sailing track in the attachment. You can upload the track to raceQs sailing journal by clicking \u201cUpload GPS\u201d button in your journal. \n" +
						" Boat Name: %s \n" +
						" Sailed Distance: %s nm \n" +
						" Sailed Time: %s \n" +
						" Start: %s \n" +
						" Stop: %s \n" +
						" Max Speed: %s",
						Boat.getNameById(ti.boatId),
						numberFormat.format(ti.distance / Track.NMI),
						TrackInfo.elapseDuration(ti.stop - ti.start),
						formatter.format(ti.start),
						formatter.format(ti.stop),
						numberFormat.format(ti.maxSpeed)));
		
					startActivity(Intent.createChooser(emailIntent, "Send track..."));
				} else {
					Log.e("Track", "Track file not found;" + ti.file);
					Toast.makeText(this, R.string.track_info_missing_file, Toast.LENGTH_LONG).show();
				}
			} else {
				// Reached when there is no record for this id or it has no file path.
				Log.e("Track", "Track file not found");
				Toast.makeText(this, R.string.track_info_missing_file, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Log.e("Track", "Can't email track", e);
		}
	}
	
	@Click
	void btnUploadClicked() {
		Ga.event("Track", "Tap", "Upload", null);
		TrackInfo ti = TrackInfo.getById(trackId);
		// Does nothing when there is no record or it has no folder.
		if (ti != null && ti.folder != null) {
			ti.upload = true;
			try {
				// Renames every .upl file in the track folder to .zip, so "part1.upl" becomes
				// "part1.zip"; a failed rename is only logged and the loop goes on.
				File[] files = FileUtil.listFiles(ti.folder, ".upl");
				if (files != null && files.length > 0) {
					for (File file : files) {
						if (!file.renameTo(new File(file.getPath().replace(".upl", ".zip")))) {
							Log.e("Rename", "failed");
						}
					}
				}
			}
			catch (Exception e) {
				Log.e("Zip", "failed to copy track:" + trackId, e);
			}
			Bus.fire("Track", "Upload", "Tap");
			// Removes the accept icon; update() puts it back when the upload reaches 100 percent.
			btnUpload.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			// A user id of 0 gets a toast and no polling; any other id starts polling.
			if (App.state.userId().get() == 0)
				Toast.makeText(this, R.string.track_user_unregistered, Toast.LENGTH_LONG).show();
			else {
				recalcProgress();
			}
		}
	}
	
	@Click
	void itemBoatClicked() {
		Intent intent = new Intent(this, BoatsListActivity_.class);
		intent.putExtra("trackId", trackId);
		startActivityForResult(intent, REQUEST_TRACK_BOAT);
	}
	
	@OnActivityResult(REQUEST_TRACK_BOAT)
	void onBoatSelectionRequest(int resultCode, Intent data) {
		// A cancelled selection changes nothing.
		if (resultCode == Activity.RESULT_OK) {
			// Defaults to 0 when the result has no boat id.
			int boatId = data.getIntExtra(RESULT_SELECTED_BOAT_ID, 0);
			String boatName = data.getStringExtra(RESULT_SELECTED_BOAT_NAME);
			// The label changes even if the track record can't be found.
			tvBoatValue.setText(boatName);
            // update track
			TrackInfo ti = TrackInfo.getById(trackId);
			// Saves all records only when the boat really changed.
			if (ti != null && ti.boatId != boatId) {
				ti.boatId = boatId;
				// save changes
				TrackInfo.saveAll();
			}
		}
	}
	
	/**
	 * At 100 percent returns the upload time, or "" when uploaded is 0; otherwise returns the
	 * percent, so 42 gives "42%".
	 */
	private static String uploadedText(TrackInfo ti, int percent, SimpleDateFormat formatter) {
		return (percent == 100) ? ((ti.uploaded != 0) ? formatter.format(ti.uploaded) : "") : String.format("%d%%", percent);
	}
	
	@UiThread
	public void update() {
		TrackInfo ti = TrackInfo.getById(trackId);
		if (ti != null) {
			int percent = TrackInfo.trackUploadPercent(ti.id);
			SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMM dd, yyyy HH:mm");
			String s = uploadedText(ti, percent, formatter);
			tvUploadedValue.setText(s);
			if(percent == 100) {
				// Shows the accept icon at the right of the Upload button once the upload is
				// complete.
				btnUpload.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.accept, 0);
			}
		}
	}
	
	/**
	 * Each call waits 2 seconds on the "Progress" serial queue; if the screen is still in front it
	 * refreshes the status and queues the next call, and the first run after onPause ends the
	 * chain.
	 */
	@Background(delay = 2000, serial="Progress")
	protected void recalcProgress() {
		if (isInFront) {
			update();
			recalcProgress();
		}
	}
}
