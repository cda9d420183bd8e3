/*
 * Checks the main screen's four dashboard cells. Their values refresh from the current track about
 * once a second while the screen lives, and stop after it is destroyed. Tapping a cell's title or
 * long-pressing its value opens the field list. The field picked there is stored for that cell in
 * App.state and shown again by a new main screen. text reads a TextView's current text and is
 * shared with the other tests.
 */
package com.selteria.raceqs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selteria.raceqs.R;
import com.selteria.raceqs.app.activities.DataFieldsActivity_;
import com.selteria.raceqs.app.activities.MainActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class DashboardTest extends RaceQsTestBase {

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void cellsShowTrackFiguresEachSecond() throws Exception {
        MainActivity_ main = TrackingTest.mainScreen();
        long t = System.currentTimeMillis();
        App.track.addLocation(t, 43.0, 5.0, 5);
        // Two fixes a minute apart and 0.02° of longitude apart at latitude 43, which is about
        // 1628 m.
        App.track.addLocation(t + 60000, 43.0, 5.02, 5);

        // One second lets the once-a-second refresh run.
        idle(1000);
        assertEquals("DISTANCE", text(main, R.id.tvTopRightTitle));
        // The distance cell shows meters divided by 1852, that is nautical miles, with one decimal
        // in English format: about 1628 / 1852 = 0.88, shown as 0.9.
        assertEquals(String.format(java.util.Locale.ENGLISH, "%.1f", App.track.getDistance() / 1852), text(main, R.id.tvTopRightValue));
        assertNotEquals("0.0", text(main, R.id.tvTopRightValue));
    }

    @Test
    public void cellsStopRefreshingOnceTheScreenIsGone() throws Exception {
        ActivityController<MainActivity_> main = Robolectric.buildActivity(MainActivity_.class).setup();
        TextView distance = (TextView) main.get().findViewById(R.id.tvTopRightValue);
        idle(1000);
        // The text after one refresh, taken before the screen is torn down.
        String shown = distance.getText().toString();
        main.pause().stop().destroy();

        long t = System.currentTimeMillis();
        App.track.addLocation(t, 43.0, 5.0, 5);
        App.track.addLocation(t + 60000, 43.0, 5.02, 5);
        // Two seconds is two refresh periods with the track now changed; text that has not changed
        // shows the refresh ended with the screen.
        idle(2000);
        assertEquals(shown, distance.getText().toString());
    }

    @Test
    public void tappedCellPicksItsFieldFromMarkedListAndKeepsIt() throws Exception {
        MainActivity_ main = TrackingTest.mainScreen();
        click(main, R.id.tvTopLeftTitle);
        // The tapped cell is remembered in state before the list opens; 20 is the value expected
        // for the top-left cell.
        assertEquals(20, (int) App.state.dashboardSelectedId().get());
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DataFieldsActivity_.class.getName(), started.intent.getComponent().getClassName());

        DataFieldsActivity_ fields = Robolectric.buildActivity(DataFieldsActivity_.class, started.intent).setup().get();
        ListView list = fields.getListView();
        ListAdapter adapter = list.getAdapter();
        // Every row is built; only the row for the cell's current field, ELAPSED TIME, shows its
        // check mark, and the others are invisible rather than gone.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            boolean elapsed = ((TextView) row.findViewById(R.id.tvTitle)).getText().toString().equals("ELAPSED TIME");
            assertEquals(elapsed ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.ivSelected).getVisibility());
        }
        shadowOf(list).performItemClick(8); // SOG
        assertEquals(Activity.RESULT_OK, shadowOf(fields).getResultCode());
        Intent result = shadowOf(fields).getResultIntent();
        // The list returns the picked field's id under selected_item_id; 18 is the value expected
        // for SOG.
        assertEquals(18, result.getIntExtra("selected_item_id", 0));

        // The result is handed to the main screen by hand, as Robolectric does not return it
        // between separately built activities.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals("SOG", text(main, R.id.tvTopLeftTitle));
        assertEquals(18, (int) App.state.dashboardTopLeftId().get());
        // A fresh main screen showing SOG proves the choice was kept in state and not only in the
        // old views.
        MainActivity_ again = Robolectric.buildActivity(MainActivity_.class).setup().get();
        assertEquals("SOG", text(again, R.id.tvTopLeftTitle));

        // A long press on a value does what a tap on a title does, for its own cell; 19 is the
        // value expected for the bottom-right cell.
        main.findViewById(R.id.tvBottomRightValue).performLongClick();
        assertEquals(19, (int) App.state.dashboardSelectedId().get());
        assertEquals(DataFieldsActivity_.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
