/*
 * Drawer menu that shows the start/stop tracking button, the live-streaming toggle, the current
 * boat and the upload progress of the current track. Menu taps become Bus "Menu"/"Tap" events. Bus
 * events about tracking and uploads update the button, the progress bar and the status text.
 * Progress is the share of the tracking time, from start to stop or to now, whose points have been
 * uploaded. A 10-second background loop recomputes it from onResume until onPause.
 */
package com.selteria.raceqs.app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selteria.raceqs.R;
import com.selteria.raceqs.app.App;
import com.selteria.raceqs.app.State_;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.activities.BoatsListActivity_;
import com.selteria.raceqs.app.models.Boat;
import com.selteria.raceqs.app.utils.DateUtil;
import com.selteria.raceqs.app.utils.MyFont;
import com.selteria.raceqs.app.utils.NetworkState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.androidannotations.api.BackgroundExecutor;

@EFragment
public class NavDrawerFragment extends Fragment {

    @ViewById ProgressBar progressBar;
    @ViewById ToggleButton toggleLiveStreaming;
    @ViewById TextView tvMessage, tvBoatName, tvRecord, tvLiveStreamingLabel, tvBoatLabel, tvPresetStart, tvTracks, tvSettings, tvInfo, tvPercent;
    @ViewById ImageView ivRecord;

    /**
     * Stored preferences holding the tracking state, preset start, streaming flag and current
     * boat.
     */
    @Pref State_ state;

    private static final int REQUEST_SELECTED_BOAT = 3000;
    public static final String RESULT_SELECTED_BOAT_ID = "selected_boat_id";
    public static final String RESULT_SELECTED_BOAT_NAME = "selected_boat_name";

    /**
     * Indexed by ProgressStatus.ordinal(), so the order must match the enum. Slot 0 is never read,
     * because EMPTY shows empty text.
     */
    final int[] PROGRESS_MESSAGES =
            new int[] {0,
                   R.string.progress_pending,
                   R.string.progress_uploading,
                   R.string.progress_uploaded
            };

    ProgressStatus progressStatus = ProgressStatus.EMPTY;

    enum ProgressStatus {
        EMPTY, PENDING, UPLOADING, DONE
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_drawer, container, false);
        // Consumes every touch, so touches on the drawer do not reach views behind it.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // bind runs on a background thread 200 ms later, once getActivity() is available.
        bind();
        return v;
    }


    @AfterViews
    void initializeUI() {
        Typeface oswaldLight = MyFont.get(getActivity(), "fonts/oswald_light.otf");

        tvRecord.setTypeface(oswaldLight);
        tvBoatName.setTypeface(oswaldLight);
        updateRecordButton();

        tvLiveStreamingLabel.setTypeface(oswaldLight);

        tvBoatLabel.setTypeface(oswaldLight);

        toggleLiveStreaming.setTypeface(oswaldLight);
        tvPresetStart.setTypeface(oswaldLight);
        tvTracks.setTypeface(oswaldLight);

        updateLiveStreamingToggle(state.isStreamingLive().get());
        tvSettings.setTypeface(oswaldLight);
        tvInfo.setTypeface(oswaldLight);

        if (Boat.current() != null) {
            tvBoatName.setText(Boat.current().getName());
        }
        toggleLiveStreaming.setChecked(state.isStreamingLive().get());
    }



    private final List<BroadcastReceiver> receivers = Collections.synchronizedList(new ArrayList<BroadcastReceiver>());

    /**
     * Registers five Bus handlers and keeps their receivers, so onDestroyView can unregister them.
     */
    @Background(delay = 200)
    void bind() {
        receivers.add(Bus.on(getActivity(), "Tracking", "Start", new Bus.On() {
            @Override
            public void run() {
                updateRecordButton(R.string.drawer_stop_tracking, R.drawable.stop);
                // A new track starts at zero progress with no status text.
                setProgress(0);
                setProgressStatus(ProgressStatus.EMPTY);
            }
        }));
        receivers.add(Bus.on(getActivity(), "Tracking", "Stop", new Bus.On() {
            @Override
            public void run() {
                updateRecordButton(R.string.drawer_start_tracking, R.drawable.start);
            }
        }));
        receivers.add(Bus.on(getActivity(), "Upload", "Pending", new Bus.On() {
            @Override
            public void run() {
                setProgressStatus(ProgressStatus.PENDING);
            }
        }));
        receivers.add(Bus.on(getActivity(), "Upload", "Progress", new Bus.On() {
            @Override
            public void run(String category, String action, Long value) {
                // value is the timestamp of the last uploaded point, and calcProgress turns it
                // into a percentage.
                calcProgress(value);
            }
        }));
        receivers.add(Bus.on(getActivity(), "Track", "Discard", new Bus.On() {
            @Override
            public void run() {
                // empty progress bar
                setProgressStatus(ProgressStatus.EMPTY);
            }
        }));
    }



    @Override
    public void onResume() {
        super.onResume();
        // Shows progress from the stored trackInfo right away, then starts the 10-second refresh
        // loop.
        calcProgress(null);
        recalcProgress();
        updateRecordButton();
        if (Boat.current() != null) {
            tvBoatName.setText(Boat.current().getName());
        } else {
            tvBoatName.setText("");
        }
    }

    @Override
    public void onDestroyView() {
        // Ends the Bus handlers that onCreateView's bind registered.
        Bus.off(receivers);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Ends the refresh loop; onResume starts it again.
        BackgroundExecutor.cancelAll("Progress", false);
        super.onPause();
    }


    @Click
    void toggleLiveStreamingClicked() {
        boolean on = toggleLiveStreaming.isChecked();
        // Saves the new state before recoloring the toggle and firing the event.
        state.isStreamingLive().put(on);
        updateLiveStreamingToggle(on);
        Bus.fire("Menu", "Tap", "Live");
    }


    @Click
    void layoutSettingsClicked() {
        Bus.fire("Menu", "Tap", "Settings");
    }

    @Click
    void layoutBoatClicked() {
        // The chosen boat comes back through onBoatSelectionRequest.
        BoatsListActivity_.intent(this).startForResult(REQUEST_SELECTED_BOAT);
    }


    @Click
    void layoutPresetStartClicked() {
        Bus.fire("Menu", "Tap", "Preset Start");
    }


    @Click
    void layoutTracksClicked() {
        Bus.fire("Menu", "Tap", "Tracks");
    }


    @Click
    void layoutInfoClicked() {
        Bus.fire("Menu", "Tap", "Info");
    }


    private void updateRecordButton(int stringId, int imageId) {
        tvRecord.setText(stringId);
        ivRecord.setVisibility(View.VISIBLE);
        ivRecord.setImageResource(imageId);
    }


    @Click
    void layoutStartClicked() {
        // While not tracking, a preset start still in the future sends the tap to Preset Start
        // instead of toggling tracking.
        if (!state.isTracking().get() && state.presetStartTime().get() > System.currentTimeMillis()) {
            Bus.fire("Menu", "Tap", "Preset Start");
        } else {
            Bus.fire("Tracking", "Tap");
        }
    }


    private void updateLiveStreamingToggle(boolean on) {
        if (on) {
            toggleLiveStreaming.setTextColor(getResources().getColor(R.color.red));
        } else {
            toggleLiveStreaming.setTextColor(Color.WHITE);
        }
    }



    // Uploaded till - timestamp of the last point uploaded
    protected void calcProgress(Long uploadedTill) {
        // A stop time of 0 means tracking is still running, so the current time serves as the end.
        long start = state.trackingStartTime().get();
        long stop = state.trackingStopTime().get();
        if (stop == 0) {
            stop = System.currentTimeMillis();
        }
        long mark = 0;
        if (uploadedTill != null) {
            mark = uploadedTill.longValue();
        } else if (App.trackInfo != null) {
            mark = App.trackInfo.uploadedTill;
        }
        // Clamps the uploaded timestamp into [start, stop].
        if (mark < start) {
            mark = start;
        }
        if (mark > stop) {
            mark = stop;
        }
        // Trace: start 1000, stop 11000 and mark 6000 give 50. Mark 10950 gives 99, which the next
        // step rounds up to 100.
        int progressPercent = (int) (((mark - start) * 100) / (stop - start));
        // to avoid waiting for the final
        if (progressPercent >= 99) {
            progressPercent = 100;
        }
        setProgress(progressPercent);
        // 0 shows EMPTY and 100 shows DONE. In between, a pushed value means UPLOADING, a stored
        // value with no network means PENDING, and otherwise EMPTY.
        if (progressPercent == 0) {
            setProgressStatus(ProgressStatus.EMPTY);
        } else if (progressPercent == 100) {
            setProgressStatus(ProgressStatus.DONE);
        } else if (uploadedTill != null) {
            setProgressStatus(ProgressStatus.UPLOADING);
        } else if (!NetworkState.isConnected()) {
            setProgressStatus(ProgressStatus.PENDING);
        } else {
            setProgressStatus(ProgressStatus.EMPTY);
        }
    }



    /**
     * Queues itself again each time, and with the delay and serial key each call runs about 10 s
     * after the last, giving a loop that onPause ends through the "Progress" id. Progress is only
     * recalculated while visible, tracking and streaming live.
     */
    @Background(id = "Progress", delay = 10 * 1000, serial = "Progress")  // 10 seconds
    protected void recalcProgress() {
        if (isVisible() && state.isTracking().get() && state.isStreamingLive().get()) {
            calcProgress(null);
        }
        recalcProgress();
    }

    @UiThread
    public void setProgress(int progressPercent) {
        // As a @UiThread method it may run after detach, so the views are touched only while the
        // fragment is added.
        if (isAdded()) {
            progressBar.setProgress(progressPercent);
            tvPercent.setText(progressPercent == 0 ? "" : progressPercent + " %");
        }
    }


    @UiThread
    public void updateRecordButton() {
        if (state.isTracking().get()) {
            updateRecordButton(R.string.drawer_stop_tracking, R.drawable.stop);
        } else if (state.presetStartTime().get() > System.currentTimeMillis()) {
            // Shows only the time for a start later today, and the full date and time for a start
            // on another day.
            SimpleDateFormat format = new SimpleDateFormat(
                    DateUtil.isSameDate(state.presetStartTime().get(), System.currentTimeMillis()) ? "HH:mm" : "EEE, MMM dd, yyyy HH:mm"
            );
            tvRecord.setText(String.format("WILL START AT \n %s", format.format(state.presetStartTime().get())));
            ivRecord.setVisibility(View.GONE);
        } else {
            updateRecordButton(R.string.drawer_start_tracking, R.drawable.start);
        }
    }


    @UiThread
    void setProgressStatus(ProgressStatus progressStatus) {
        this.progressStatus = progressStatus;
        // The status is always stored, but the text is updated only while the fragment is visible.
        if (isVisible()) {
            String s =
                    progressStatus == ProgressStatus.EMPTY ? "" :
                            getString(PROGRESS_MESSAGES[progressStatus.ordinal()]);
            tvMessage.setText(s);
        }
    }


    @OnActivityResult(REQUEST_SELECTED_BOAT)
    void onBoatSelectionRequest(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Saves the chosen boat id in preferences; apply writes it without blocking the UI
            // thread.
            int id = data.getIntExtra(RESULT_SELECTED_BOAT_ID, 0);
            String name = data.getStringExtra(RESULT_SELECTED_BOAT_NAME);

            // Update UI
            state.edit().currentBoat().put(id).apply();
            tvBoatName.setText(name);
        }
    }


}
