/*
 * Lists every stored track, taking TrackInfo.tracks from last to first. The adapter is rebuilt on
 * each onResume, so a track deleted or changed in TrackActivity shows up correctly after
 * returning. Each row holds the start time, boat name, distance, duration and an upload status
 * code. Tapping a row opens TrackActivity_ for that track's id.
 */
package com.selteria.raceqs.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selteria.raceqs.R;
import com.selteria.raceqs.app.__.Ga;
import com.selteria.raceqs.app.__.Log;
import com.selteria.raceqs.app.adapters.TrackAdapter;
import com.selteria.raceqs.app.models.Boat;
import com.selteria.raceqs.app.models.Track;
import com.selteria.raceqs.app.models.TrackInfo;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;

@EActivity(R.layout.activity_tracks_list)
public class TracksListActivity extends SherlockListActivity {
	public final static int REQUEST_EDIT_TRACK = 4001;
	
	TrackAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Ga.screen("Tracks");
		// A fresh adapter on each resume means rows from an earlier visit are never kept.
		adapter = new TrackAdapter(this);
		adapter.items.clear();
		if (TrackInfo.tracks != null && TrackInfo.tracks.size() > 0) {
			NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
			numberFormat.setMaximumFractionDigits(1);
			numberFormat.setMinimumFractionDigits(1);
			// add all tracks in reverse order
			for (int i = TrackInfo.tracks.size(); --i >= 0;) {
				// i starts at size and is decremented before each test, so the indexes run from
				// size-1 down to 0.
				TrackInfo ti = TrackInfo.tracks.get(i);
				SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMM dd, yyyy HH:mm");
				String title = formatter.format(ti.start);
				String boat = Boat.getNameById(ti.boatId);
				String distance = numberFormat.format(ti.distance / Track.NMI);
				// Duration is blank when stop is not after start.
				String duration = (ti.stop > ti.start) ? TrackInfo.elapseDuration(ti.stop - ti.start) : "";
				int percent = TrackInfo.trackUploadPercent(ti.id);
				
				// Status code: 1 for 0 percent, 2 for 1 to 99, 3 for 100; for example 40 percent
				// gives 2, and any value outside 0 to 100 stays 1.
				int uploaded = 1;
				if (percent == 0)
					uploaded = 1;
				else if (percent < 100)
					uploaded = 2;
				else if (percent == 100)
					uploaded = 3;
				adapter.addDataItem(ti.id, title, boat, distance, duration, uploaded);
			}
		} else {
			// With no tracks the user gets a toast and the list is set empty.
			Toast.makeText(this, R.string.tracks_list_empty, Toast.LENGTH_LONG).show();
		}
		
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}
	
	@ItemClick
	void listItemClicked(TrackAdapter.DataItem dataItem) {
		Log.d("Track", "click on " + dataItem.getTitle());
		Intent intent = new Intent(getApplicationContext(), TrackActivity_.class);
		// TrackActivity reads this extra under the same "trackId" key.
		intent.putExtra("trackId", dataItem.getId());
		startActivity(intent);
	}
}
