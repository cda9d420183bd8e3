/*
 * Checks the dialogs the main screen shows when it opens and on Bus events. These are the GPS
 * disabled or missing warnings, the offer to turn on automatic time and how often it comes back,
 * and the file write error. It also checks that a destroyed main screen stops answering events.
 * dialogMessages collects the text of every alert shown so far, so tests that build several
 * screens call ShadowDialog.reset to start counting afresh.
 */
package com.selteria.raceqs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;

import com.selteria.raceqs.R;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.activities.MainActivity;
import com.selteria.raceqs.app.activities.MainActivity_;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainDialogsTest extends RaceQsTestBase {

    /**
     * Only alert dialogs that have a message are counted, so the list of all shown dialogs can be
     * searched for one text.
     */
    static List<String> dialogMessages() {
        List<String> messages = new ArrayList<String>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getMessage() != null)
                messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
        return messages;
    }

    static LocationManager locations() {
        return (LocationManager) App.context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void gpsDisabledOrMissingIsSaid() {
        // Disabled and removed GPS each give their own message; dialogs from both screens stay in
        // the shown list, hence contains.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(MainActivity_.class).setup();
        assertTrue(dialogMessages().contains("GPS tracking on your device is disabled now. Please, enable it."));

        shadowOf(locations()).removeProvider(LocationManager.GPS_PROVIDER);
        Robolectric.buildActivity(MainActivity_.class).setup();
        assertTrue(dialogMessages().contains("GPS sensor not exists on your device."));
    }

    @Test
    public void autoTimeIsOfferedWeekly() {
        // With automatic time off, the screen offers to turn it on.
        Settings.Global.putInt(App.context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        Robolectric.buildActivity(MainActivity_.class).setup();
        assertTrue(dialogMessages().contains(App.context.getString(R.string.message_sync_time1)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // The positive button turns automatic time on in the global settings.
        assertEquals(1, Settings.Global.getInt(App.context.getContentResolver(), Settings.Global.AUTO_TIME, 0));

        Settings.Global.putInt(App.context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        long day = 24 * 3600 * 1000L;
        // Three days since the last offer is too soon for another one; thirty days, set below, is
        // long enough, so the offer comes back.
        App.state.autoTimeLastProposed().put(System.currentTimeMillis() - 3 * day);
        // Clears the dialogs of earlier screens so the negative check sees only this screen's.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity_.class).setup();
        assertFalse(dialogMessages().contains(App.context.getString(R.string.message_sync_time1)));

        App.state.autoTimeLastProposed().put(System.currentTimeMillis() - 30 * day);
        Robolectric.buildActivity(MainActivity_.class).setup();
        assertTrue(dialogMessages().contains(App.context.getString(R.string.message_sync_time1)));
    }

    @Test
    public void closedMainScreenLetsGoOfItsHandlersAndInstance() throws Exception {
        Robolectric.buildActivity(MainActivity_.class).setup();
        // Lets the first screen's background start-up work finish before the second one opens.
        letBackgroundTasksRun();
        ActivityController<MainActivity_> main = Robolectric.buildActivity(MainActivity_.class).setup();
        letBackgroundTasksRun();
        // MainActivity.instance returns the latest screen, and destroying that screen clears it.
        assertSame(main.get(), MainActivity.instance());
        main.pause().stop().destroy();
        assertNull(MainActivity.instance());

        ShadowDialog.reset();
        Bus.fire("Menu", "Tap", "Info");
        // The Info event reaches only the first screen, which still lives, so one dialog shows;
        // the destroyed screen no longer handles it.
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // from the first screen alone
    }

    @Test
    public void fileWriteErrorIsSaid() throws Exception {
        TrackingTest.mainScreen();
        Bus.fire("File", "WriteError", "/sdcard/track.csv");
        // The path from the event fills the message's format string.
        assertEquals(String.format(App.context.getString(R.string.error_on_file_writing_message), "/sdcard/track.csv"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
