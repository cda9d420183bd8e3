package com.selteria.raceqs.app.models;

import android.content.Context;

import com.selteria.raceqs.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows four items chosen by id (10 to 21) in the four corners. Ids here must match the cases in
 * getTitleForItemWithId.
 */
public class Dashboard {
    /**
     * Pads headings to three digits with no fraction: 7.4 gives "007", 359.6 rounds to "360".
     */
    private static String DEGREE_FORMAT = "#000";
    public static final String TIME_FORMAT = "HH:mm:ss";


    private int topLeftDashboardItemId, topRightDashboardItemId, bottomLeftDashboardItemId, bottomRightDashboardItemId;
    private DashboardDrawer dashboardDrawer;

    private Context context;

    private NumberFormat numberFormat;

    public enum ItemPosition {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    public Dashboard(Context context, DashboardDrawer dashboardDrawer) {
        this.context = context;
        this.dashboardDrawer = dashboardDrawer;

        // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale. Exactly
        // one fraction digit is always shown: 5 gives "5.0".
        numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
        numberFormat.setMaximumFractionDigits(1);
        numberFormat.setMinimumFractionDigits(1);
    }

    public void update(Track track) {
        // All four corners are recomputed on every call, so a time-of-day item only changes when
        // update is called.
        String value = null;

        // top left
        value = getValueById(track, topLeftDashboardItemId);
        dashboardDrawer.drawTopLeft(value);
        // top right
        value = getValueById(track, topRightDashboardItemId);
        dashboardDrawer.drawTopRight(value);
        // bottom left
        value = getValueById(track, bottomLeftDashboardItemId);
        dashboardDrawer.drawBottomLeft(value);
        // bottom right
        value = getValueById(track, bottomRightDashboardItemId);
        dashboardDrawer.drawBottomRight(value);
    }

    private String getValueById(Track track, int id) {
        // Time of day uses the device's default time zone.
        SimpleDateFormat df = new SimpleDateFormat(TIME_FORMAT);
        DecimalFormat degreesFormat = new DecimalFormat(DEGREE_FORMAT);
        String value = null;
        // An id with no case, including the default 0 before a setter runs, leaves value null, and
        // null is passed to the drawer.
        switch (id) {
            case 21: // time of day
                value = df.format(new Date());
                break;
            case 20: // elapse time
                value = elapseDuration(track.getDuration());
                break;
            case 19: // max speed
                value = numberFormat.format(track.getMaxSog());
                break;
            case 18: // speed over ground
                value = numberFormat.format(track.getSog());
                break;
            case 17: // average speed
                value = numberFormat.format(track.getAvgSog());
                break;
            case 16: // pitch
                value = numberFormat.format(track.getPitch());
                break;
            case 15: // distance in nautical miles
                // Distance is kept in meters. 3704 m / 1852 shows "2.0" nautical miles.
                value = numberFormat.format(track.getDistance()/Track.NMI);
                break;
            case 14: // roll
                value = numberFormat.format(track.getRoll());
                break;
            case 13: // heading
                value = degreesFormat.format(track.getHeading());
                break;
            case 12: // GPS accuracy
                // Accuracy is shown as a bare integer, without numberFormat.
                value = String.valueOf(track.getAccuracy());
                break;
            case 11: // drift
                value = numberFormat.format(track.getDrift());
                break;
            case 10: // course over ground
                value = degreesFormat.format(track.getCourse());
                break;
        }
        return value;
    }

    /**
     *
     * @param topLeftDashboardItemId int that defines the id of the item to be shown in the top left
     *                               position of the dashboard
     */
    public void setTopLeftDashboardItemId(int topLeftDashboardItemId) {
        this.topLeftDashboardItemId = topLeftDashboardItemId;
    }

    /**
     *
     * @param topRightDashboardItemId int that defines the id of the item to be shown in the top right
     *                               position of the dashboard
     */
    public void setTopRightDashboardItemId(int topRightDashboardItemId) {
        this.topRightDashboardItemId = topRightDashboardItemId;
    }

    /**
     *
     * @param bottomLeftDashboardItemId int that defines the id of the item to be shown in the bottom left
     *                               position of the dashboard
     */
    public void setBottomLeftDashboardItemId(int bottomLeftDashboardItemId) {
        this.bottomLeftDashboardItemId = bottomLeftDashboardItemId;
    }

    /**
     *
     * @param bottomRightDashboardItemId int that defines the id of the item to be shown in the bottom right
     *                               position of the dashboard
     */
    public void setBottomRightDashboardItemId(int bottomRightDashboardItemId) {
        this.bottomRightDashboardItemId = bottomRightDashboardItemId;
    }

    public String getTitle(ItemPosition position) {
        String title = null;
        switch (position) {
            case TOP_LEFT:
                title = getTitleForItemWithId(topLeftDashboardItemId);
                break;
            case TOP_RIGHT:
                title = getTitleForItemWithId(topRightDashboardItemId);
                break;
            case BOTTOM_LEFT:
                title = getTitleForItemWithId(bottomLeftDashboardItemId);
                break;
            case BOTTOM_RIGHT:
                title = getTitleForItemWithId(bottomRightDashboardItemId);
                break;
        }
        return title;
    }

    /**
     * An id with no case returns a null title.
     */
    private String getTitleForItemWithId(int id) {
        String title = null;
        switch (id) {
            case 21:
                title = context.getString(R.string.time_of_day);
                break;
            case 20:
                title = context.getString(R.string.elapse_time);
                break;
            case 19:
                title = context.getString(R.string.speed_max);
                break;
            case 18:
                title = context.getString(R.string.speed_over_ground);
                break;
            case 17:
                title = context.getString(R.string.average_speed);
                break;
            case 16:
                title = context.getString(R.string.pitch);
                break;
            case 15:
                title = context.getString(R.string.distance);
                break;
            case 14:
                title = context.getString(R.string.roll);
                break;
            case 13:
                title = context.getString(R.string.heading);
                break;
            case 12:
                title = context.getString(R.string.gps_accuracy);
                break;
            case 11:
                title = context.getString(R.string.drift);
                break;
            case 10:
                title = context.getString(R.string.course_over_ground);
                break;

        }
        return title;
    }

    public String elapseDuration(long duration) {
        // Milliseconds are truncated to whole seconds. 3725000 ms gives "01:02:05". Hours are not
        // capped, so 100 h gives "100:00:00".
        long seconds = duration / 1000;
        String sec =  Integer.toString((int) (seconds % 60));
        String min =  Integer.toString((int) ((seconds % 3600) / 60));
        String hours =  Integer.toString((int) (seconds / 3600));

        if (sec.length()<2)
            sec = "0"+sec;
        if (min.length()<2)
            min = "0"+min;
        if (hours.length()<2)
            hours = "0"+hours;

        return String.format("%s:%s:%s", hours, min, sec);
    }
}
