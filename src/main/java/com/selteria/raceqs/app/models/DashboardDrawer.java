package com.selteria.raceqs.app.models;

import android.widget.TextView;

/**
 *
 * Draws the items onto the UI
 */
public class DashboardDrawer {
    /**
     * The views are fixed at construction. Each draw call replaces one view's text, so it must run
     * on the UI thread.
     */
    private TextView topLeftView, topRightView, bottomLeftView, bottomRightView;

    public DashboardDrawer(TextView topLeftView, TextView topRightView,
                           TextView bottomLeftView, TextView bottomRightView) {
        this.topLeftView = topLeftView;
        this.topRightView = topRightView;
        this.bottomLeftView = bottomLeftView;
        this.bottomRightView = bottomRightView;
    }

    public void drawTopLeft(String value) {
        topLeftView.setText(value);
    }

    public void drawTopRight(String value) {
        topRightView.setText(value);
    }

    public void drawBottomLeft(String value) {
        bottomLeftView.setText(value);
    }

    public void drawBottomRight(String value) {
        bottomRightView.setText(value);
    }
}
