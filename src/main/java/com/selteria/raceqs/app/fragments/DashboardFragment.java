/*
 * Shows a four-quadrant dashboard of live values and lets the user choose which data field each
 * quadrant shows. Once the views are injected, initializeUI sets the fonts, wraps the four value
 * views in a DashboardDrawer, builds a Dashboard over it, loads each quadrant's item id from the
 * State_ preferences, sets the titles from the Dashboard and starts refresh. A tap on a title, or
 * a long click on a title or a value, records that quadrant's current id in dashboardSelectedId
 * and opens DataFieldsActivity with the quadrant's request code. The matching result handler saves
 * the chosen id, points the Dashboard at it and shows the new title. refresh then hands App.track
 * to the Dashboard about once a second while the view exists.
 */
package com.selteria.raceqs.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.selteria.raceqs.R;
import com.selteria.raceqs.app.App;
import com.selteria.raceqs.app.State_;
import com.selteria.raceqs.app.activities.DataFieldsActivity_;
import com.selteria.raceqs.app.models.Dashboard;
import com.selteria.raceqs.app.models.DashboardDrawer;
import com.selteria.raceqs.app.utils.MyFont;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.LongClick;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.fragment_dashboard)
public class DashboardFragment extends Fragment {
    public static final String TAG = DashboardFragment.class.getSimpleName();

    /**
     * AndroidAnnotations injects this shared-preferences wrapper. It holds the four quadrant item
     * ids and dashboardSelectedId, which persist across launches.
     */
    @Pref
    State_ state;

    /**
     * These are the extra keys read from the DataFieldsActivity result intent: the chosen item's
     * int id and its display title.
     */
    public static final String RESULT_SELECTED_ITEM_ID = "selected_item_id";
    public static final String RESULT_SELECTED_ITEM_TITLE = "selected_item_title";

    /** Request codes */
    private static final int REQUEST_TOP_LEFT_DATA = 1000;
    /**
     * Each quadrant has one request code, shared by all its click and long-click handlers, so
     * every result lands in one handler per quadrant. A support Fragment accepts only the lower 16
     * bits of a request code, which 1000 to 1003 fit.
     */
    private static final int REQUEST_TOP_RIGHT_DATA = 1001;

    private static final int REQUEST_BOTTOM_LEFT_DATA = 1002;
    private static final int REQUEST_BOTTOM_RIGHT_DATA = 1003;

    /** Reference to dashboard control */
    private Dashboard dashboard;

    @ViewById
    TextView tvTopLeftTitle;
    @ViewById
    TextView tvTopLeftValue;
    @ViewById
    TextView tvTopRightTitle;
    @ViewById
    TextView tvTopRightValue;

    @ViewById
    TextView tvBottomLeftTitle;
    @ViewById
    TextView tvBottomLeftValue;

    @ViewById
    TextView tvBottomRightTitle;
    @ViewById
    TextView tvBottomRightValue;

    @AfterViews
    void initializeUI() {
        Typeface oswaldRegular = MyFont.get(getActivity(), "fonts/oswald_regular.otf");
        Typeface oswaldLight = MyFont.get(getActivity(), "fonts/oswald_light.otf");

        tvTopLeftTitle.setTypeface(oswaldRegular);
        tvTopRightTitle.setTypeface(oswaldRegular);
        tvBottomLeftTitle.setTypeface(oswaldRegular);
        tvBottomRightTitle.setTypeface(oswaldRegular);

        tvTopLeftValue.setTypeface(oswaldLight);
        tvTopRightValue.setTypeface(oswaldLight);
        tvBottomLeftValue.setTypeface(oswaldLight);
        tvBottomRightValue.setTypeface(oswaldLight);

        // Only the four value views go to the drawer. The title views are set by this fragment,
        // here and in the result handlers.
        DashboardDrawer drawer = new DashboardDrawer(tvTopLeftValue, tvTopRightValue,
                            tvBottomLeftValue, tvBottomRightValue);

        dashboard = new Dashboard(getActivity(), drawer);

        // The saved ids are set before getTitle is asked for any position, so the titles are read
        // from a Dashboard that already holds the stored quadrant ids.
        dashboard.setTopLeftDashboardItemId(state.dashboardTopLeftId().get());
        dashboard.setTopRightDashboardItemId(state.dashboardTopRightId().get());
        dashboard.setBottomLeftDashboardItemId(state.dashboardBottomLeftId().get());
        dashboard.setBottomRightDashboardItemId(state.dashboardBottomRightId().get());

        tvTopLeftTitle.setText(dashboard.getTitle(Dashboard.ItemPosition.TOP_LEFT));
        tvTopRightTitle.setText(dashboard.getTitle(Dashboard.ItemPosition.TOP_RIGHT));
        tvBottomLeftTitle.setText(dashboard.getTitle(Dashboard.ItemPosition.BOTTOM_LEFT));
        tvBottomRightTitle.setText(dashboard.getTitle(Dashboard.ItemPosition.BOTTOM_RIGHT));

        refresh();
    }

    @LongClick
    void tvTopLeftTitleLongClicked() {
        state.dashboardSelectedId().put(state.dashboardTopLeftId().get());
        DataFieldsActivity_.intent(this).startForResult(REQUEST_TOP_LEFT_DATA);
    }

    @LongClick
    void tvTopRightTitleLongClicked() {
        state.dashboardSelectedId().put(state.dashboardTopRightId().get());
        DataFieldsActivity_.intent(this).startForResult(REQUEST_TOP_RIGHT_DATA);
    }

    @LongClick
    void tvBottomLeftTitleLongClicked() {
        state.dashboardSelectedId().put(state.dashboardBottomLeftId().get());
        DataFieldsActivity_.intent(this).startForResult(REQUEST_BOTTOM_LEFT_DATA);
    }

    @LongClick
    void tvBottomRightValueLongClicked() {
        state.dashboardSelectedId().put(state.dashboardBottomRightId().get());
        DataFieldsActivity_.intent(this).startForResult(REQUEST_BOTTOM_RIGHT_DATA);
    }

    @LongClick
    void tvTopLeftValueLongClicked() {
        state.dashboardSelectedId().put(state.dashboardTopLeftId().get());
        DataFieldsActivity_.intent(this).startForResult(REQUEST_TOP_LEFT_DATA);
    }

    @LongClick
    void tvTopRightValueLongClicked() {
        state.dashboardSelectedId().put(state.dashboardTopRightId().get());
        DataFieldsActivity_.intent(this).startForResult(REQUEST_TOP_RIGHT_DATA);
    }

    @LongClick
    void tvBottomLeftValueLongClicked() {
        state.dashboardSelectedId().put(state.dashboardBottomLeftId().get());
        DataFieldsActivity_.intent(this).startForResult(REQUEST_BOTTOM_LEFT_DATA);
    }

    @LongClick
    void tvBottomRightTitleLongClicked() {
        state.dashboardSelectedId().put(state.dashboardBottomRightId().get());
        DataFieldsActivity_.intent(this).startForResult(REQUEST_BOTTOM_RIGHT_DATA);
    }

    /**
     * A tap on a title does the same as a long click on it. Value views answer long clicks only.
     */
    @Click
    void tvTopLeftTitleClicked() {
        state.dashboardSelectedId().put(state.dashboardTopLeftId().get());
        DataFieldsActivity_.intent(this).startForResult(REQUEST_TOP_LEFT_DATA);
    }

    @Click
    void tvTopRightTitleClicked() {
        state.dashboardSelectedId().put(state.dashboardTopRightId().get());
        DataFieldsActivity_.intent(this).startForResult(REQUEST_TOP_RIGHT_DATA);
    }

    @Click
    void tvBottomLeftTitleClicked() {
        state.dashboardSelectedId().put(state.dashboardBottomLeftId().get());
        DataFieldsActivity_.intent(this).startForResult(REQUEST_BOTTOM_LEFT_DATA);
    }

    @Click
    void tvBottomRightTitleClicked() {
        state.dashboardSelectedId().put(state.dashboardBottomRightId().get());
        DataFieldsActivity_.intent(this).startForResult(REQUEST_BOTTOM_RIGHT_DATA);
    }

    /**
     * Only RESULT_OK changes anything, so a cancelled picker leaves the quadrant's saved id,
     * Dashboard item and title as they were. The other three handlers follow the same steps for
     * their own quadrant.
     */
    @OnActivityResult(REQUEST_TOP_LEFT_DATA)
    void onTopLeftDataRequest(int resultCode, Intent data) {
        if(Activity.RESULT_OK == resultCode) {
            // Falls back to 0 when the extra is absent.
            final int id = data.getIntExtra(RESULT_SELECTED_ITEM_ID, 0);
            final String title = data.getStringExtra(RESULT_SELECTED_ITEM_TITLE);
            // apply writes the preference in the background, while the Dashboard and views are
            // updated at once in memory, so the screen does not wait for the write.
            state.edit().dashboardTopLeftId().put(id).apply();
            dashboard.setTopLeftDashboardItemId(id);
            tvTopLeftTitle.setText(title);
            // The old reading is cleared so it never shows under the new title.
            tvTopLeftValue.setText("");
        }
    }

    @OnActivityResult(REQUEST_TOP_RIGHT_DATA)
    void onTopRightDataRequest(int resultCode, Intent data) {
        if(Activity.RESULT_OK == resultCode) {
            final int id = data.getIntExtra(RESULT_SELECTED_ITEM_ID, 0);
            final String title = data.getStringExtra(RESULT_SELECTED_ITEM_TITLE);
            state.edit().dashboardTopRightId().put(id).apply();
            dashboard.setTopRightDashboardItemId(id);
            tvTopRightTitle.setText(title);
            tvTopRightValue.setText("");
        }
    }

    @OnActivityResult(REQUEST_BOTTOM_LEFT_DATA)
    void onBottomLeftDataRequest(int resultCode, Intent data) {
        if(Activity.RESULT_OK == resultCode) {
            final int id = data.getIntExtra(RESULT_SELECTED_ITEM_ID, 0);
            final String title = data.getStringExtra(RESULT_SELECTED_ITEM_TITLE);
            state.edit().dashboardBottomLeftId().put(id).apply();
            dashboard.setBottomLeftDashboardItemId(id);
            tvBottomLeftTitle.setText(title);
            tvBottomLeftValue.setText("");
        }
    }

    @OnActivityResult(REQUEST_BOTTOM_RIGHT_DATA)
    void onBottomRightDataRequest(int resultCode, Intent data) {
        if(Activity.RESULT_OK == resultCode) {
            final int id = data.getIntExtra(RESULT_SELECTED_ITEM_ID, 0);
            final String title = data.getStringExtra(RESULT_SELECTED_ITEM_TITLE);
            state.edit().dashboardBottomRightId().put(id).apply();
            dashboard.setBottomRightDashboardItemId(id);
            tvBottomRightTitle.setText(title);
            tvBottomRightValue.setText("");
        }
    }

    /**
     * AndroidAnnotations runs this on the UI thread about 1000 ms after each call, including the
     * first call from initializeUI.
     */
    @UiThread(delay = 1000)
    void refresh() {
        // The cycle ends with the view it was started for.
        if (getView() == null) return;
        // Hands the shared App.track to the Dashboard, which was built over the drawer that holds
        // the four value views.
        dashboard.update(App.track);
        // This call goes through the generated override, so it queues the next run about a second
        // later instead of recursing on the stack.
        refresh();
    }
}
