/*
 * Renders the main screen at 360×640 dp and xhdpi with native graphics, so views are really drawn
 * and can be saved as images. The one test opens the main activity, steps the drawer's animation
 * frame by frame, checks the drawer rows and the four dashboard titles, then saves a screenshot.
 * It then closes the drawer the same way and saves a second screenshot. writePng does the drawing
 * and saving for both.
 */
package com.selteria.raceqs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.selteria.raceqs.R;
import com.selteria.raceqs.app.activities.MainActivity_;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the app in its host with its main screen, the drawer open over the map and the
 * dashboard, written as target/main-screen.png, then with the drawer closed as
 * target/main-screen-dashboard.png.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends RaceQsTestBase {

    @Test
    public void mainScreenShowsDrawerAndDashboard() throws Exception {
        useServer();
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // Gives the screen's start-up work time to run before the drawer is inspected.
        idle(1500);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        // Sixty steps of 16 ms, about one second at 60 frames a second; computeScroll is called on
        // each step so the drawer's settle animation keeps moving and ends fully open.
        for (int i = 0; i < 60; i++) {
            idle(16);
            drawer.computeScroll();
        }

        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        for (int id : new int[] { R.id.layoutStart, R.id.layoutBoat, R.id.layoutPresetStart, R.id.layoutTracks, R.id.layoutSettings, R.id.layoutInfo })
            assertTrue(activity.findViewById(id).isShown());
        assertEquals("ELAPSED TIME", ((TextView) activity.findViewById(R.id.tvTopLeftTitle)).getText().toString());
        assertEquals("DISTANCE", ((TextView) activity.findViewById(R.id.tvTopRightTitle)).getText().toString());
        assertEquals("AVG SPEED", ((TextView) activity.findViewById(R.id.tvBottomLeftTitle)).getText().toString());
        assertEquals("MAX SPEED", ((TextView) activity.findViewById(R.id.tvBottomRightTitle)).getText().toString());
        // Elapsed time reads zero because no tracking has been started.
        assertEquals("00:00:00", ((TextView) activity.findViewById(R.id.tvTopLeftValue)).getText().toString());

        assertTrue(writePng(activity.getWindow().getDecorView(), "target/main-screen.png").length() > 0);

        // The same frame loop is needed for the close animation, or the second image would catch
        // the drawer half shut.
        drawer.closeDrawer(Gravity.LEFT);
        for (int i = 0; i < 60; i++) {
            idle(16);
            drawer.computeScroll();
        }
        assertTrue(writePng(activity.getWindow().getDecorView(), "target/main-screen-dashboard.png").length() > 0);
    }

    /**
     * Draws the view tree into an ARGB_8888 bitmap the size of the root view and saves it as PNG.
     * The root must already be laid out, since a zero width or height makes createBitmap throw. At
     * xhdpi, 360×640 dp gives a 720×1280 pixel image. The quality of 100 has no effect for PNG,
     * which is lossless.
     */
    static File writePng(View root, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(path);
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return png;
    }
}
