/*
 * A picker that lists twelve dashboard data fields and hands the tapped one back to the activity
 * that started it. initializeUI fills a DataFieldAdapter with DashboardItems ids, each paired with
 * a title resource. A tap returns that id and title as extras with RESULT_OK and closes the
 * screen.
 */
package com.selteria.raceqs.app.activities;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selteria.raceqs.R;
import com.selteria.raceqs.app.__.Ga;
import com.selteria.raceqs.app.adapters.DataFieldAdapter;
import com.selteria.raceqs.app.consts.DashboardItems;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;

@EActivity(R.layout.activity_data_fields)
public class DataFieldsActivity extends SherlockListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ga.screen("Data Fields");
    }

    @AfterViews
    void initializeUI() {

        // The order of these calls is the on-screen order. Each id is paired with its title
        // resource independently, so HEEL, for example, is shown with R.string.roll.
        DataFieldAdapter adapter = new DataFieldAdapter(this);
        adapter.addDataItem(DashboardItems.COURSE_OVER_GROUND, R.string.course_over_ground);
        adapter.addDataItem(DashboardItems.DRIFT, R.string.drift);
        adapter.addDataItem(DashboardItems.ACCURACY, R.string.gps_accuracy);
        adapter.addDataItem(DashboardItems.HEADING, R.string.heading);
        adapter.addDataItem(DashboardItems.HEEL, R.string.roll);
        adapter.addDataItem(DashboardItems.DISTANCE, R.string.distance);
        adapter.addDataItem(DashboardItems.PITCH, R.string.pitch);
        adapter.addDataItem(DashboardItems.AVERAGE_SPEED, R.string.average_speed);
        adapter.addDataItem(DashboardItems.SPEED_OVER_GROUND, R.string.speed_over_ground);
        adapter.addDataItem(DashboardItems.MAX_SPEED, R.string.speed_max);
        adapter.addDataItem(DashboardItems.ELAPSE_TIME, R.string.elapse_time);
        adapter.addDataItem(DashboardItems.TIME_OF_DAY, R.string.time_of_day);

        setListAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The screen closes without calling setResult, so the caller receives the default
        // cancelled result. The method still returns whatever the superclass returns.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @ItemClick
    void listItemClicked(DataFieldAdapter.DataItem dataItem) {
        // The caller reads the extras under "selected_item_id" and "selected_item_title", so these
        // keys must match on both sides.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("selected_item_id", dataItem.getId());
        returnIntent.putExtra("selected_item_title", dataItem.getTitle());
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
