/*
 * Drives the boat list and the boat editor activities. The list shows the boats not marked
 * deleted, followed by an Add Boat row. Tapping a row or its edit button starts the editor, and
 * the tests build an editor activity from that intent. Pressing back in the editor checks the
 * input and saves into Boat.boats, while its delete button marks the boat deleted and makes
 * another boat current.
 */
package com.selteria.raceqs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selteria.raceqs.R;
import com.selteria.raceqs.app.activities.BoatActivity_;
import com.selteria.raceqs.app.activities.BoatsListActivity_;
import com.selteria.raceqs.app.adapters.BoatAdapter;
import com.selteria.raceqs.app.models.Boat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BoatsTest extends RaceQsTestBase {

    /**
     * Builds the editor and runs it through its start-up with the given intent, so extras such as
     * editBoatId reach it as they would on a device.
     */
    static BoatActivity_ editor(Intent intent) {
        return Robolectric.buildActivity(BoatActivity_.class, intent).setup().get();
    }

    @Test
    public void listLeavesDeletedOutAndAddsBoatInMeters() {
        Boat.boats.add(new Boat("Blue Note", "7", 9f, "meters"));
        Boat gone = new Boat("Old Tub", "1", 5f, "meters");
        gone.setDeleted(true);
        Boat.boats.add(gone);
        BoatsListActivity_ list = Robolectric.buildActivity(BoatsListActivity_.class).setup().get();
        ListAdapter adapter = list.getListView().getAdapter();
        // The deleted boat is left out, so there are two rows: the one live boat, then Add Boat
        // last.
        assertEquals(2, adapter.getCount());
        assertEquals("Blue Note", ((BoatAdapter.DataItem) adapter.getItem(0)).getTitle());
        assertEquals("Add Boat", ((BoatAdapter.DataItem) adapter.getItem(1)).getTitle());

        // Clicking row 1, Add Boat, opens the editor with no boat to edit.
        shadowOf(list.getListView()).performItemClick(1);
        Intent add = shadowOf(list).getNextStartedActivity();
        BoatActivity_ editor = editor(add);
        // On save the dot is dropped from the name, and a length typed with feet selected is
        // stored in meters: 30 × 0.3048 = 9.144, while the units field keeps foots.
        type(editor, R.id.editBoatName, "Sea.Dog");
        type(editor, R.id.editBoatLength, "30");
        click(editor, R.id.rbtnFoots);
        editor.onBackPressed();

        // Index 2 because the deleted boat still sits in Boat.boats, after Blue Note.
        Boat added = Boat.boats.get(2);
        assertEquals("SeaDog", added.getName());
        assertEquals(9.144f, added.getBoatLength(), 0.001f);
        assertEquals("foots", added.getMeasurementUnits());
    }

    @Test
    public void editButtonOpensBoatToEditAndDeleteMovesCurrent() {
        Boat first = new Boat("Blue Note", "7", 9.144f, "foots");
        Boat.boats.add(first);
        Boat.boats.add(new Boat("Red Fox", "9", 7f, "meters"));
        BoatsListActivity_ list = Robolectric.buildActivity(BoatsListActivity_.class).setup().get();
        ListView view = list.getListView();
        view.getAdapter().getView(0, null, view).findViewById(R.id.btnEdit).performClick();

        BoatActivity_ editor = editor(shadowOf(list).getNextStartedActivity());
        assertEquals("Blue Note", DashboardTest.text(editor, R.id.editBoatName));
        // The stored 9.144 m is shown back in the boat's feet: 9.144 / 0.3048 = 30.0.
        assertEquals("30.0", DashboardTest.text(editor, R.id.editBoatLength));
        type(editor, R.id.editBoatName, "Blue Moon");
        editor.onBackPressed();
        assertEquals("Blue Moon", first.getName());

        // The first boat added is current, so deleting it must move the current boat to the
        // remaining one.
        assertEquals(first.getId(), (int) App.state.currentBoat().get());
        Intent edit = new Intent(App.context, BoatActivity_.class).putExtra("editBoatId", first.getId());
        click(editor(edit), R.id.btnDelete);
        assertTrue(first.getDeleted());
        assertEquals("Red Fox", Boat.current().getName());
    }

    @Test
    public void emptyNameOrBadLengthIsRefused() {
        // editBoatId -1 opens an empty editor; pressing back with no name is refused with a toast.
        BoatActivity_ editor = editor(new Intent(App.context, BoatActivity_.class).putExtra("editBoatId", -1));
        editor.onBackPressed();
        assertEquals(App.context.getString(R.string.boat_empty_boat_name), ShadowToast.getTextOfLatestToast());
        type(editor, R.id.editBoatName, "Nimbus");
        type(editor, R.id.editBoatLength, "ten");
        editor.onBackPressed();
        assertEquals(App.context.getString(R.string.boat_incorrect_number_format), ShadowToast.getTextOfLatestToast());
        // A refused save leaves the editor open and adds nothing to Boat.boats.
        assertFalse(editor.isFinishing());
        assertEquals(0, Boat.boats.size());
    }
}
