/*
 * Creates a new boat or edits an existing boat's name, sail number and length, and can delete it.
 * The boat id comes from the intent: an existing boat fills the fields and turns the button into
 * delete, and otherwise it cancels. Saving happens on back or on the home button. The name is
 * checked, the length is parsed and converted to meters when feet are chosen, then the shared Boat
 * list is saved and the screen closes. Deleting flags the boat, and if it was current, moves the
 * selection to the first boat not deleted, or to -1 when none is left.
 */
package com.selteria.raceqs.app.activities;

import android.graphics.Typeface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selteria.raceqs.R;
import com.selteria.raceqs.app.App;
import com.selteria.raceqs.app.__.Ga;
import com.selteria.raceqs.app.models.Boat;
import com.selteria.raceqs.app.utils.MeasurementUnits;
import com.selteria.raceqs.app.utils.MyFont;

import java.text.NumberFormat;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Creates a boat when editBoatId is -1, otherwise edits it. Length is stored in meters; the chosen
 * unit is kept only for display.
 */
@EActivity(R.layout.activity_boat)
public class BoatActivity extends SherlockActivity
{
	@ViewById
	Button btnDelete;
	
	@ViewById
	RadioButton rbtnFoots;
	
	@ViewById
	RadioButton rbtnMeters;
	
	@ViewById
	TextView tvHint;
	
	@ViewById
	EditText editBoatName;
	
	@ViewById
	EditText editSailNumber;
	
	@ViewById
	EditText editBoatLength;

	/**
	 * -1 means a new boat; it is also the default when the "editBoatId" extra is absent.
	 */
	int boatId = -1;

	@Override
	protected void onResume()
	{
		super.onResume();
		Ga.screen("Boat");
	}

	@AfterViews
	void initializeUI() 
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Typeface oswaldLight = MyFont.get(this, "fonts/oswald_light.otf");
		tvHint.setTypeface(oswaldLight);
		editBoatName.setTypeface(oswaldLight);
		editSailNumber.setTypeface(oswaldLight);
		editBoatLength.setTypeface(oswaldLight);
		rbtnMeters.setTypeface(oswaldLight);
		rbtnFoots.setTypeface(oswaldLight);

		boatId = getIntent().getIntExtra("editBoatId", -1);
		if(boatId != -1)
		{
			// A missing boat leaves the fields empty while boatId keeps the requested id, so a
			// later save changes nothing and delete only closes the screen.
			Boat b = Boat.getById(boatId);
			if(b != null)
			{
				editBoatName.setText(b.getName());
				editSailNumber.setText(b.getSailNumber());
				
				btnDelete.setText("DELETE");

                String currentMeasurementUnits = b.getMeasurementUnits();
                // A unit other than "meters" or "foots" leaves both radio buttons as the layout
                // set them and shows no length; a zero length also leaves the field empty.
                if ("meters".equals(currentMeasurementUnits))
                {
                    rbtnMeters.setChecked(true);
                    if(b.getBoatLength() != 0)
                    {
                        showBoatLength(b.getBoatLength());
                    }
                }
                else if ("foots".equals(currentMeasurementUnits))
                {
                    rbtnFoots.setChecked(true);
                    if (b.getBoatLength() != 0)
                    {
                        showBoatLength(MeasurementUnits.metersToFoots(b.getBoatLength()));
                    }
                }
			}
		}
		else
		{
			btnDelete.setText("CANCEL");
		}
	}

	private void showBoatLength(float boatLength)
    {
        // An English locale fixes the decimal point as '.', which Float.parseFloat reads back when
        // saving; exactly one fraction digit is shown, e.g. 7.0 or 24.6.
        NumberFormat formatter = NumberFormat.getInstance(Locale.ENGLISH);
        formatter.setMaximumFractionDigits(1);
        formatter.setMinimumFractionDigits(1);
        editBoatLength.setText(formatter.format(boatLength));
    }

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
		
	@Override	
	public void onBackPressed()
	{
		// Overridden without calling super: the screen closes only through finish after a
		// successful save, so an empty name or an unreadable length keeps the user here.
		Ga.event("Boat", "Tap", "Save", null);

		// save
		String boatName = editBoatName.getText().toString().trim();
		if(boatName.length() == 0)
		{
			Toast.makeText(this, R.string.boat_empty_boat_name, Toast.LENGTH_LONG).show();
		}
		else
		{
            // remove dots from the boat name
            if (boatName.contains("."))
                boatName = boatName.replace(".", "");

			String sailNumber = editSailNumber.getText().toString().trim();
			
			float boatLength = 0;
			try
			{
				// An empty field makes parseFloat throw; that case is accepted and leaves the
				// length at 0, while non-empty text that fails to parse shows a toast and aborts
				// the save.
				boatLength = Float.parseFloat(editBoatLength.getText().toString().trim());
			}
			catch(NumberFormatException ex)
			{
				if(!editBoatLength.getText().toString().isEmpty()) // trying to enter incorrect number (not an empty string)
				{
					Toast.makeText(this, R.string.boat_incorrect_number_format, Toast.LENGTH_LONG).show();
					return;
				}
			}

            // evaluate measurement units
            String measurementUnits;
            // Meters apply only when that radio button is checked; any other state, including
            // neither checked, counts as feet.
            if (rbtnMeters.isChecked())
            {
                measurementUnits = "meters";
            }
            else
            {
                measurementUnits = "foots";
            }

			if(boatId == -1) // create new boat
			{
                // if user entered boat length not in meters - convert it to meters
                if (!"meters".equals(measurementUnits))
                {
                    // Length is always stored in meters; for example, 30 typed with feet checked
                    // goes through footsToMeters before the boat is created.
                    boatLength = MeasurementUnits.footsToMeters(boatLength);
                }

                Boat b = new Boat(boatName, sailNumber, boatLength, measurementUnits);
				Boat.boats.add(b);
				Boat.save();

                // The new boat becomes current only when no current boat exists, so adding a boat
                // never changes an existing selection.
                if (Boat.current() == null) // select new boat as current if no boats selected
                {
				    App.state.currentBoat().put(b.getId());
                }
			}
			else if(boatId != -1)
			{
				Boat b = Boat.getById(boatId);
				if(b != null)
				{
					b.setName(boatName);
					b.setSailNumber(sailNumber);

                    // if user entered boat length not in meters - convert it to meters
                    if (!"meters".equals(measurementUnits))
                    {
                        boatLength = MeasurementUnits.footsToMeters(boatLength);
                    }

                    b.setBoatLength(boatLength);
                    b.setMeasurementUnits(measurementUnits);

                    Boat.save();
				}
			}

			finish();
		}
	}
	
	@Click
	void btnDeleteClicked()
	{
		Ga.event("Boat", "Tap", "Delete", null);

		// delete
		if(boatId != -1)
		{
			// Boats are soft-deleted: the flag is set and the list is saved, so the boat stays in
			// Boat.boats and lists skip it by checking getDeleted.
			Boat b = Boat.getById(boatId);
			if(b != null)
			{
				b.setDeleted(true);
				Boat.save();

                // if deleted boat is current - select any other boat as current
                if (App.state.currentBoat().get() == b.getId())
                {
                    // -1 remains when every boat is deleted; otherwise the first boat in list
                    // order without the deleted flag becomes current.
                    App.state.currentBoat().put(-1);

                    for (Boat boat : Boat.boats)
                    {
                        if (!boat.getDeleted())
                        {
                            App.state.currentBoat().put(boat.getId());
                            break;
                        }
                    }
                }
			}
		}

		// For a new boat the button reads CANCEL, and this just closes the screen without saving
		// anything.
		finish();
	}
}
