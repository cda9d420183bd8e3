package com.selteria.raceqs.app.models;

import android.content.Context;

import com.selteria.raceqs.R;
import com.selteria.raceqs.app.consts.DashboardItems;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Dashboard {
    /**
     * DecimalFormat pattern with three required integer digits and no fractions, so a heading of
     * 5.4 shows as "005" and 271.6 as "272".
     */
    private static String DEGREE_FORMAT = "#000";
    public static final String TIME_FORMAT = "HH:mm:ss";


    private int topLeftDashboardItemId, topRightDashboardItemId, bottomLeftDashboardItemId, bottomRightDashboardItemId;
    private DashboardDrawer dashboardDrawer;

    private Context context;

    /**
     * An English locale with exactly one fraction digit, so speeds always use '.' as separator: 3
     * shows as "3.0" and 12.345 as "12.3".
     */
    private NumberFormat numberFormat;

    public enum ItemPosition {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    public Dashboard(Context context, DashboardDrawer dashboardDrawer) {
        this.context = context;
        this.dashboardDrawer = dashboardDrawer;

        numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
        numberFormat.setMaximumFractionDigits(1);
        numberFormat.setMinimumFractionDigits(1);
    }

    /**
     * Each slot is resolved independently, so two slots set to the same id show the same value.
     */
    public void update(Track track) {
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
        // Both formatters are built again on every call, once per slot per update. Time of day
        // uses the device's default time zone.
        SimpleDateFormat df = new SimpleDateFormat(TIME_FORMAT);
        DecimalFormat degreesFormat = new DecimalFormat(DEGREE_FORMAT);
        String value = null;
        switch (id) {
            case DashboardItems.TIME_OF_DAY:
                value = df.format(new Date());
                break;
            case DashboardItems.ELAPSE_TIME:
                value = elapseDuration(track.getDuration());
                break;
            case DashboardItems.MAX_SPEED:
                value = numberFormat.format(track.getMaxSog());
                break;
            case DashboardItems.SPEED_OVER_GROUND:
                value = numberFormat.format(track.getSog());
                break;
            case DashboardItems.AVERAGE_SPEED:
                value = numberFormat.format(track.getAvgSog());
                break;
            case DashboardItems.PITCH:
                value = numberFormat.format(track.getPitch());
                break;
            case DashboardItems.DISTANCE:
                // Track distance is kept in meters, and dividing by NMI gives nautical miles, so
                // 3704 m shows as "2.0".
                value = numberFormat.format(track.getDistance()/Track.NMI);
                break;
            case DashboardItems.HEEL:
                value = numberFormat.format(track.getRoll());
                break;
            case DashboardItems.HEADING:
                value = degreesFormat.format(track.getHeading());
                break;
            case DashboardItems.ACCURACY:
                // Accuracy is an int and is shown as is, without the one-decimal format.
                value = String.valueOf(track.getAccuracy());
                break;
            case DashboardItems.DRIFT:
                // Drift is the signed heading-to-course difference in -180..180 from
                // Track.calcShift, so it can show a negative value.
                value = numberFormat.format(track.getDrift());
                break;
            case DashboardItems.COURSE_OVER_GROUND:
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

    /**
     * Titles use the same ids as the values, so a slot's caption changes as soon as its setter is
     * called, without waiting for update().
     */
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

    private String getTitleForItemWithId(int id) {
        String title = null;
        switch (id) {
            case DashboardItems.TIME_OF_DAY:
                title = context.getString(R.string.time_of_day);
                break;
            case DashboardItems.ELAPSE_TIME:
                title = context.getString(R.string.elapse_time);
                break;
            case DashboardItems.MAX_SPEED:
                title = context.getString(R.string.speed_max);
                break;
            case DashboardItems.SPEED_OVER_GROUND:
                title = context.getString(R.string.speed_over_ground);
                break;
            case DashboardItems.AVERAGE_SPEED:
                title = context.getString(R.string.average_speed);
                break;
            case DashboardItems.PITCH:
                title = context.getString(R.string.pitch);
                break;
            case DashboardItems.DISTANCE:
                title = context.getString(R.string.distance);
                break;
            case DashboardItems.HEEL:
                title = context.getString(R.string.roll);
                break;
            case DashboardItems.HEADING:
                title = context.getString(R.string.heading);
                break;
            case DashboardItems.ACCURACY:
                title = context.getString(R.string.gps_accuracy);
                break;
            case DashboardItems.DRIFT:
                title = context.getString(R.string.drift);
                break;
            case DashboardItems.COURSE_OVER_GROUND:
                title = context.getString(R.string.course_over_ground);
                break;

        }
        return title;
    }

    /**
     * Formats milliseconds as HH:MM:SS with each part zero-padded to two digits. For example,
     * 3,725,000 ms is 3725 s, which gives "01:02:05". Hours are not wrapped, so 100 hours prints
     * as "100".
     */
    public String elapseDuration(long duration) {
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
