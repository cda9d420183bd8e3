/*
 * Shows the current position, the recorded track and the user's marks on a Google map, using a
 * SupportMapFragment with id map that it finds through the activity's fragment manager instead of
 * inflating a view of its own. Bus events drive it. A tracking start clears the map and redraws
 * the marks, each new track point draws the new segments in a serial background job, and a mark
 * request drops a mark at the current fix. GPS fixes and camera callbacks share the follow flag,
 * which decides whether the camera recenters on each fix. Tapping a marker opens the mark editor,
 * and its result updates or deletes the mark and saves the mark list.
 */
package com.selteria.raceqs.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.selteria.raceqs.R;
import com.selteria.raceqs.app.App;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.__.Log;
import com.selteria.raceqs.app.activities.MarkActivity_;
import com.selteria.raceqs.app.models.Mark;
import com.selteria.raceqs.app.models.Track;
import com.selteria.raceqs.app.utils.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;

@EFragment
public class MapFragment extends Fragment implements LocationListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMarkerClickListener {

    /**
     * Request code passed to startActivityForResult in onMarkerClick, and matched by
     * onEditMarkRequest when the editor returns.
     */
    public static final int REQUEST_EDIT_MARK = 4001;
    public static final String TAG = MapFragment.class.getSimpleName();

    /**
     * While true, each fix recenters the camera. Any camera change clears it, including
     * updateCamera's own animation, so updateCamera's finish callback sets it again through
     * doFollow.
     */
    boolean follow = true;

    /**
     * Stays null until initializeMap's retry loop gets it. Bus handlers and updateCamera check for
     * null, but drawMarks and drawLine assume it is set.
     */
    GoogleMap map;

    static final int TRACK_WIDTH = 5;
    /**
     * Only every third track point is drawn, and each segment joins point i to point i - 3.
     */
    static final int TRACK_STEP = 3;

    /**
     * Zoom level applied once, when the map first becomes available.
     */
    static final int DEFAULT_ZOOM = 17;

    @SystemService LocationManager locationManager;

    // track colors, from slowest to fastest
    static final int[] PALETTE = new int[]{
            Color.parseColor("#5302d1"),  // dark violet
            Color.parseColor("#0003fd"),  // blue
            Color.parseColor("#00b9fd"),  // light blue
            Color.parseColor("#00fe00"),  // green
            Color.parseColor("#fdfb06"),  // yellow
            Color.parseColor("#fc9a03"),  // orange
            Color.parseColor("#fb0104"),  // red
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // bind runs on a background thread 200 ms after this call, so its handlers are not
        // registered right away.
        bind();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No view of its own; initializeMap looks up the map fragment by R.id.map in the activity.
        return null;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because initializeMap needs getActivity() and the activity's fragment manager.
        initializeMap();
    }


    @Override
    public void onStart() {
        super.onStart();
        // GPS updates are requested whenever that provider exists, switched on or not yet, so the
        // camera follows once the user turns it on. Minimum distance is 3 m, and the interval
        // comes from App.state in the milliseconds requestLocationUpdates expects.
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            Log.d(TAG, "requestLocationUpdates");
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, App.state.GPS_LOG_INTERVAL().get(), 3 /*min_distance*/, this);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the GPS updates requested in onStart, so onLocationChanged is not called while the
        // fragment is stopped.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Ends the Bus handlers that onCreate's bind registered.
        Bus.off(receivers);
        super.onDestroy();
    }

//********** Map Routines



    private void initializeMap() {
        // make sure we have play services installed
        if (isGooglePlayServiceAvailable()) {
            // setup map, retrying a few times until it is ready
            final FragmentManager myFragmentManager = getActivity().getSupportFragmentManager();
            // The Handler is created on the thread running onActivityCreated, so every attempt,
            // and the map setup, runs on that thread.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                // Kept in the anonymous Runnable, so each repost of this same instance shares the
                // count.
                int retries = 0;  // how many times we've looped
                @Override
                public void run() {
                    SupportMapFragment supportMapFragment = (SupportMapFragment) myFragmentManager.findFragmentById(R.id.map);
                    if (supportMapFragment != null) {
                        map = supportMapFragment.getMap();
                        if (map != null) {
                            // Registers this fragment for camera, location-button and marker
                            // callbacks, which feed the follow flag and the mark editor.
                            map.setMyLocationEnabled(true);
                            map.setOnCameraChangeListener(MapFragment.this);
                            map.setOnMyLocationButtonClickListener(MapFragment.this);
                            map.getUiSettings().setMyLocationButtonEnabled(true);
                            map.moveCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM));
                            map.setOnMarkerClickListener(MapFragment.this);
                            map.getUiSettings().setZoomControlsEnabled(false);

                            // update, in case we got this event after a position update
                            updateCamera();

                            // draw marks that have been added previously
                            drawMarks();
                        } else {
                            // Trace: the first try comes at 500 ms, and three retries follow 500
                            // ms apart, so after the fourth null map, about 2 s in, the error
                            // dialog is shown. If the map fragment itself is not found, the loop
                            // ends with neither a retry nor a dialog.
                            if (retries < 3) {
                                retries++;
                                handler.postDelayed(this, 500);
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getResources().getString(R.string.error_getting_maps));
                                builder.setCancelable(true);
                                builder.setPositiveButton("OK", null);
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    }
                }
            }, 500);

        }
    }



    // Check if it is OK to start
    // We will be starting only if google play services available
    public boolean isGooglePlayServiceAvailable() {
        // Any status other than SUCCESS shows a dialog and returns false, and initializeMap then
        // skips the map setup.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (status != ConnectionResult.SUCCESS) {
            // A failure while showing the dialog is only logged. The method still returns false.
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.google_play_service_is_not_available));
                builder.setCancelable(true);
                builder.setPositiveButton("OK",null);
                AlertDialog alert = builder.create();
                alert.show();
            } catch (Exception e) {
                // don't worry about it
                Log.e(TAG, "isGooglePlayServiceAvailable", e);
            }
            return false;
        }
        return true;
    }

//******************************************************************************************************




    private final List<BroadcastReceiver> receivers = Collections.synchronizedList(new ArrayList<BroadcastReceiver>());

    /**
     * Registers three Bus handlers and keeps their receivers, so onDestroy can pass them all to
     * Bus.off.
     */
    @Background(delay = 200)
    void bind() {
        receivers.add(Bus.on(getActivity(), "Tracking", "Start", new Bus.On() {
            @Override
            public void run() {
                // A new tracking session removes the mark markers, clears everything on the map
                // (including the old track's polylines), then redraws the marks.
                if (map != null) {
                    clearMarks();
                    map.clear();
                    drawMarks();
                }
                // Resetting to 0 makes updateTrack draw the new track from its start.
                lastDrawn = 0;
            }
        }));
        receivers.add(Bus.on(getActivity(), "Track", "Point", new Bus.On() {
            @Override
            public void run() {
                if (map != null) {
                    // Drawing happens in updateTrack's serial background queue, so rapid point
                    // events queue up instead of overlapping.
                    updateTrack();
                }
            }
        }));
        receivers.add(Bus.on(getActivity(), "Map", "Mark", new Bus.On() {
            @Override
            public void run() {
                addMark();
            }
        }));
    }


    // Location changed
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each GPS fix recenters the camera, but only while follow is true.
        updateCamera();
    }



    /**
     * Uses the last GPS fix, then the last network fix. With neither it returns (0,0), so the
     * camera and any new mark go to that point.
     */
    private LatLng getLL() {
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            // fallback to coarse
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                return new LatLng(0,0);
            }
        }
        return new LatLng(location.getLatitude(), location.getLongitude());
    }



    public void updateCamera() {
        if (follow && map != null) {
            // Animates to getLL's position over 200 ms.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(getLL());
            map.animateCamera(cameraUpdate, 200, new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onFinish() {
                    // Sets follow again after the animation, because the animation's own camera
                    // change turned it off.
                    doFollow();
                }
            });
        }
    }


    /**
     * Clears each mark's marker reference, then adds a marker for every permanent mark and for
     * non-permanent marks created today. Non-permanent marks are orange, and permanent marks use
     * the exact lowercase color red, green or yellow. A permanent mark with any other color gets
     * no marker.
     */
    public void drawMarks() {
        for (Mark m : Mark.marks) {
            m.marker = null;
            if (m.permanent || DateUtil.isSameDate(new Date(), new Date(m.created))) {
                if (!m.permanent) {
                    m.marker = map.addMarker(new MarkerOptions().position(new LatLng(m.lat, m.lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_orange)));
                } else {
                    if (m.color.equals("red")) {
                        m.marker = map.addMarker(new MarkerOptions().position(new LatLng(m.lat, m.lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_red)));
                    } else if (m.color.equals("green")) {
                        m.marker = map.addMarker(new MarkerOptions().position(new LatLng(m.lat, m.lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_green)));
                    } else if (m.color.equals("yellow")) {
                        m.marker = map.addMarker(new MarkerOptions().position(new LatLng(m.lat, m.lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_yellow)));
                    }
                }
            }
        }
    }


    /**
     * Removes the markers from the map but keeps the references on the marks; drawMarks sets them
     * to null next.
     */
    public void clearMarks() {
        for (Mark m : Mark.marks) {
            if (m.marker != null) {
                m.marker.remove();
            }
        }
    }


    /**
     * Runs on a background thread 50 ms after the camera animation finishes.
     */
    @Background(delay = 50)
    protected void doFollow() {
        follow = true;
    }

    // User has scrolled or zoomed the map
    // We stop the auto scroll and show the map as is
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Fires for every camera move, whether the user or updateCamera caused it.
        follow = false;
    }

    // User wants to re-center back on location
    @Override
    public boolean onMyLocationButtonClick() {
        // Returning true consumes the event, so the map's own centering does not run and
        // updateCamera recenters instead.
        follow = true;
        updateCamera();
        return true;
    }




    /**
     * Track index up to which segments are drawn. It is always a multiple of TRACK_STEP, and a
     * tracking start resets it to 0.
     */
    int lastDrawn;

    /**
     * serial makes later calls wait until this one finishes, so no segment is drawn twice at once.
     */
    @Background(serial = "updateTrack")
    protected void updateTrack() {
        Track track = App.track;
        int till = track.current();
        // Rounds down to a multiple of the step. For example, current 17 gives till 15.
        till = till - (till % TRACK_STEP);
        // Logs only when more than five segments are pending.
        if ((till - lastDrawn) / TRACK_STEP > 5) {
            Log.d(TAG, "updateTrack: " + (till - lastDrawn) / TRACK_STEP + " point(s) drawn");
        }
        // Walks backward from till. With lastDrawn 6 and till 15 it draws 15→12, 12→9 and 9→6. The
        // loop needs i > TRACK_STEP, so the lowest segment it can draw is 6→3.
        for (int i = till; i > TRACK_STEP && i > lastDrawn; i -= TRACK_STEP) {
            drawLine(new LatLng(track.getLat(i), track.getLon(i)), new LatLng(track.getLat(i - TRACK_STEP), track.getLon(i - TRACK_STEP)), getTrackColor(track.getSpeed2(i, i - TRACK_STEP)));
            try {
                // Posts drawLine calls 100 ms apart, so a backlog of n segments takes about n ×
                // 0.1 s.
                Thread.sleep(100);
            } catch (Exception ee) {
                Log.e(TAG, "Thread.sleep", ee);
            }

        }
        // A track started meanwhile has reset lastDrawn for itself; this old till must not stand.
        if (track == App.track) lastDrawn = till;
    }


    @UiThread
    protected void drawLine(LatLng ll1, LatLng ll2, int color) {
        // Runs on the UI thread through @UiThread and needs map to be non-null.
        map.addPolyline(new PolylineOptions().add(ll1, ll2).color(color).width(TRACK_WIDTH));
    }


    private int getTrackColor(double speed) {
        // Truncates the speed, subtracts 2 and clamps to 0..6. For example, 5.7 gives 3 (green),
        // 1.0 gives -1 and so index 0, and 9.0 gives 7 and so index 6 (red).
        int index = Math.max(0, Math.min((int)speed - 2, PALETTE.length - 1));
        return PALETTE[index];
    }



    @UiThread
    public void addMark() {
        Log.d(TAG, "addMark");
        LatLng ll = getLL();
        // A mark already at this position blocks a new one, unless it is flagged for deletion.
        Mark m = Mark.getByLatLng(ll);
        if (m == null || m.delete) {
            m = new Mark(ll);
            // Without a map the mark is still stored and saved, just with no marker.
            if (map != null) {
                try {
                    m.marker = map.addMarker(new MarkerOptions().position(new LatLng(m.lat, m.lon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_orange)));
                } catch (Exception e) {
                    Log.e(TAG, "addMark", e);
                }
            }
            Mark.marks.add(m);
            Mark.save();
            // Announces the new mark after it is saved.
            Bus.fire("Mark", "Upload");
        } else {
            // This runs later on the UI thread, so the fragment may already be detached.
            if (getActivity() != null) {
                Toast.makeText(getActivity().getApplicationContext(), "Mark already exists at this location", Toast.LENGTH_LONG).show();
            }
        }
    }








    // Marker on the map clicked?
    @Override
    public boolean onMarkerClick(Marker marker) {
        Log.d(TAG, "onMarkerClick");
        // Finds the mark by the clicked marker's position.
        Mark m = Mark.getByLatLng(marker.getPosition());
        if (m != null) {
            Intent intent = new Intent(getActivity().getApplicationContext(), MarkActivity_.class);
            intent.putExtra("editMarkId", m.id); // id we are editing
            startActivity(intent, REQUEST_EDIT_MARK);
        }
        // To prevent center on click, we return true
        return true;
    }


    @OnActivityResult(REQUEST_EDIT_MARK)
    void onEditMarkRequest(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // On RESULT_OK the result intent is expected to be non-null.
            int markId = data.getIntExtra("editMarkId", 0);
            Mark m = Mark.getById(markId);
            if (m != null) {
                String markName = data.getStringExtra("markName");
                String markColor = data.getStringExtra("markColor");
                boolean markPermanent = data.getBooleanExtra("markPermanent", false);
                // A change of permanence rewrites the icon, name and color together and saves
                // once.
                if (markPermanent != m.permanent) {
                    // permanent has been changed
                    m.update = true;
                    m.updated = System.currentTimeMillis();
                    if (markPermanent) {
                        // if it was turned ON, we need to set color and name
                        m.marker.setIcon(
                                BitmapDescriptorFactory.fromResource(
                                        markColor.equalsIgnoreCase("red") ? R.drawable.mark_red :
                                                markColor.equalsIgnoreCase("green") ? R.drawable.mark_green :
                                                        R.drawable.mark_yellow
                                )
                        );
                        m.name = markName;
                        m.color = markColor;
                        m.permanent = markPermanent;
                    } else {
                        // if it was turned OFF, we need to set color, name to null, and set the icon back to orange
                        m.marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.mark_orange));
                        m.name = null;
                        m.color = null;
                        m.permanent = markPermanent;
                    }
                    Mark.save();
                } else {
                    // permanent has not changed - have to pay attention to name and color
                    if (!TextUtils.equals(m.name, markName)) {
                        // Name and color changes are checked and saved separately, so changing
                        // both calls Mark.save twice.
                        m.update = true;
                        m.updated = System.currentTimeMillis();
                        m.name = markName;
                        Mark.save();
                    }
                    if (!TextUtils.equals(m.color, markColor)) {
                        m.update = true;
                        m.updated = System.currentTimeMillis();
                        m.color = markColor;
                        // Matches without regard to case, and any value other than red or green
                        // gets the yellow icon. drawMarks instead needs the exact lowercase names.
                        m.marker.setIcon(
                                BitmapDescriptorFactory.fromResource(
                                        markColor.equalsIgnoreCase("red") ? R.drawable.mark_red :
                                                markColor.equalsIgnoreCase("green") ? R.drawable.mark_green :
                                                        R.drawable.mark_yellow
                                )
                        );
                        Mark.save();
                    }
                }
            }
        } else if (resultCode == -2) {
            // Mark got deleted
            int markId = data.getIntExtra("editMarkId", 0); // id we are editing
            // The editor's result code -2 means delete.
            Mark m = Mark.getById(markId);
            if (m.marker != null) {
                m.marker.remove();
            }
            // A mark with a positive id stays in the list flagged delete, which addMark treats as
            // absent. A mark without one is removed outright.
            if (m.id > 0) {
                m.delete = true;
            } else {
                // mark has not been saved to the server - no id means never uploaded
                Mark.marks.remove(m);
            }
            Mark.save();
        }
    }


    /**
     * Uses the fragment's startActivityForResult, so the result comes back to this fragment, where
     * onEditMarkRequest handles it.
     */
    public void startActivity(Intent i, int request) {
        startActivityForResult(i, request);
    }

}
