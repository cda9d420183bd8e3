/*
 * Lists the boats not marked deleted plus a trailing "Add Boat" entry, and returns the chosen
 * boat's id and name to the caller. The list is rebuilt in every onResume, so boats added or
 * edited in BoatActivity appear on return.
 */
package com.selteria.raceqs.app.activities;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selteria.raceqs.R;
import com.selteria.raceqs.app.__.Ga;
import com.selteria.raceqs.app.adapters.BoatAdapter;
import com.selteria.raceqs.app.models.Boat;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;

@EActivity(R.layout.activity_boats_list)
public class BoatsListActivity extends SherlockListActivity
{
    BoatAdapter adapter;
	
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
		Ga.screen("Boats");

		adapter = new BoatAdapter(this);
		adapter.items.clear();
		for(Boat b : Boat.boats)
		{
			if(!b.getDeleted())
				adapter.addDataItem(b.getId(), b.getName());
		}
		// The -1 id marks this entry as the add action, and it always comes last.
		adapter.addDataItem(-1, "Add Boat");
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case android.R.id.home:
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@ItemClick
	void listItemClicked(BoatAdapter.DataItem dataItem)
    {
		// Picking a boat ends the screen with RESULT_OK and the extras "selected_boat_id" and
		// "selected_boat_name". Picking the add entry opens BoatActivity in create mode and keeps
		// this list open.
		if(dataItem.getId() != -1)
		{
			// return result
			Intent intent = new Intent();
			intent.putExtra("selected_boat_id", dataItem.getId());
			intent.putExtra("selected_boat_name", dataItem.getTitle());
			setResult(RESULT_OK, intent);
			finish();
		}
		else
		{
			// create new boat
			Intent intent = new Intent(getApplicationContext(), BoatActivity_.class);
			intent.putExtra("editBoatId", -1);
			startActivity(intent);
		}
    }
}
