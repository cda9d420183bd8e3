/*
 * Runs the main screen of the app: a navigation drawer, a dashboard fragment in frameDashboard,
 * and a map fragment added without a container. A background bind subscribes to Bus events for
 * tracking start and stop, the info tap and file write errors, and registers a local broadcast
 * receiver for auto shutoff. onDestroy passes all of these to Bus.off. While resumed, refresh
 * rebuilds the action bar menu every second to show the track time or the countdown to a preset
 * start, plus a red or yellow button. drawerToggle is created in initializeUI, which must run
 * before onPostCreate and onConfigurationChanged use it.
 */
package com.selteria.raceqs.app.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.selteria.raceqs.R;
import com.selteria.raceqs.app.App;
import com.selteria.raceqs.app.State_;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.__.Ga;
import com.selteria.raceqs.app.__.Log;
import com.selteria.raceqs.app.fragments.DashboardFragment;
import com.selteria.raceqs.app.fragments.DashboardFragment_;
import com.selteria.raceqs.app.fragments.MapFragment;
import com.selteria.raceqs.app.fragments.MapFragment_;
import com.selteria.raceqs.app.fragments.NavDrawerFragment;
import com.selteria.raceqs.app.models.Boat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_main)
public class MainActivity extends SherlockFragmentActivity { // ActionBarSherlock

    static final String TAG = "MainActivity";
    /**
     * Set in onCreate only by an instance that is not finishing. onDestroy clears it only if it
     * still points to that same instance, so a later activity's reference survives an older one's
     * destruction.
     */
    private static MainActivity instance;

    /**
     * Static and shared by every instance. onCreate sets it to UTC so that a duration in
     * milliseconds formats as elapsed time. For example, 3725000 ms formats as "01:02:05" instead
     * of being shifted by the local offset.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat ( "HH:mm:ss" );
    private static final int REQUEST_CREATE_BOAT = 2000;

    private AnimationDrawable blinkingAnimationDrawable;

    @ViewById DrawerLayout drawerLayout;
    @FragmentById NavDrawerFragment drawerFragment;
    private ActionBarDrawerToggle drawerToggle;
    private MapFragment mapFragment;

    private AlertDialog messageDialog;
    private AlertDialog infoDialog;
    /**
     * Synchronized because bind adds to it on a background thread while onDestroy reads it on the
     * UI thread. It holds both Bus subscriptions and the auto-shutoff receiver.
     */
    private final List<BroadcastReceiver> receivers = Collections.synchronizedList ( new ArrayList<BroadcastReceiver> () );
    /**
     * True only between onResume and onPause. refresh checks it to stop its self-reposting loop.
     */
    private boolean resumed;

    @Pref State_ state;

    public static MainActivity instance () {
        return instance;
    }

    @Override
    protected void onCreate ( Bundle savedInstanceState ) { Log.d( TAG, String.format("onCreate: isTaskRoot=%s, isChild=%s", isTaskRoot(), isChild()) );
        super.onCreate ( savedInstanceState );

        // An instance that is not the task root is finished at once. The rest of onCreate still
        // runs, but it does not become instance, and bind returns early because isFinishing is
        // then true.
        if( !isTaskRoot() ) {
            finish ();
        }

        // Holds the most recently created activity that is not finishing because it is not task root.
        if ( !isFinishing () ) instance = this;
        getWindow ().addFlags ( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        timeFormat.setTimeZone ( TimeZone.getTimeZone("UTC") );

        // The map fragment is added by tag only, with no container view.
        mapFragment = new MapFragment_ ();

        initializeMapFragment ();
        bind();
        App.proposeToLogin ();
    }

    @Override
    protected void onPostCreate ( Bundle savedInstanceState ) {
        super.onPostCreate ( savedInstanceState );
        drawerToggle.syncState ();

        // Whole days since the last auto-time prompt, truncated. For example, 8.9 days gives 8,
        // which is over 7, so the prompt runs and the timestamp is renewed first. At 7.9 days it
        // gives 7, and nothing happens.
        final int daysSinceLastProposed = (int) ( ( System.currentTimeMillis () - state.autoTimeLastProposed ().get () ) / (1000 * 60 * 60 * 24) );
        if ( daysSinceLastProposed > 7 ) {
            state.autoTimeLastProposed ().put ( System.currentTimeMillis () );
            // Settings.Global, which checkAutoTime uses, only exists from API 17 (JELLY_BEAN_MR1).
            // Older devices read AUTO_TIME from Settings.System instead.
            if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN ) {
                checkAutoTimeOld ();
            } else {
                checkAutoTime ();
            }
        }
    }

    @Override
    protected void onResume () {
        super.onResume ();
        Ga.screen ( "Main" );

        // While not tracking, the drawer is reopened on every resume. initializeUI does the same
        // on first layout.
        if ( !state.isTracking ().get () )
            openNavigationDrawer ();

        LocationManager locationManager = ( LocationManager ) getSystemService ( Context.LOCATION_SERVICE );
        // A device with no GPS provider gets a notice. A device whose GPS is present but switched
        // off gets a dialog that links to location settings.
        if ( locationManager.getAllProviders ().contains ( LocationManager.GPS_PROVIDER ) ) {
            if ( !locationManager.isProviderEnabled ( LocationManager.GPS_PROVIDER ) ) {
                Log.d ( TAG, "gps provider disabled" );
                showGPSEnablingDialog ();
            }
        } else {
            Log.d ( TAG, "no gps provider" );
            showGPSMissingDialog ();
        }

        // showDashboard adds the fragment only if none is found by its tag, so repeated resumes
        // don't stack copies.
        showDashboard ();
        // Must be set before refresh, which returns at once while this is false.
        resumed = true;
        refresh ();
    }

    @Override
    protected void onNewIntent ( Intent intent ) {
        Log.d ( TAG, "onNewIntent" );
        super.onNewIntent ( intent );
    }

    @Override
    public void onConfigurationChanged ( Configuration newConfig ) {
        super.onConfigurationChanged ( newConfig );
        drawerToggle.onConfigurationChanged ( newConfig );
    }

    @Override
    public void onLowMemory () {
        Log.d ( TAG, "onLowMemory" );
        super.onLowMemory ();
    }

    @Override
    public void onBackPressed () {
        Log.d ( TAG, "onBackPressed" );
        super.onBackPressed ();
    }

    @Override
    protected void onPause () {
        // The info dialog is dismissed on pause. Other dialogs are left as they are.
        if ( infoDialog != null && infoDialog.isShowing () ) {
            infoDialog.dismiss ();
        }
        resumed = false;
        super.onPause ();
    }

    @Override
    protected void onDestroy () {
        Log.d ( TAG, "onDestroy" );
        // Ends the Bus subscriptions and receivers collected by bind and
        // registerReceiverForAutoShutOff.
        Bus.off ( receivers );
        if ( instance == this ) instance = null;
        super.onDestroy ();
    }

    /**
     * Subscriptions and the receiver are registered on a background thread 200 ms after the call,
     * unless the activity is finishing by then; onDestroy ends them.
     */
    @Background(delay = 200)
    void bind () {
        if ( isFinishing () ) return;
        receivers.add ( Bus.on ( this, "Tracking", "Start", new Bus.On(){
            @Override
            public void run () {
                onStartTracking ();
            }
        } ) );
        receivers.add ( Bus.on ( this, "Tracking", "Stop", new Bus.On(){
            @Override
            public void run () {
                onStopTracking ();
            }
        } ) );
        receivers.add ( Bus.on ( this, "Menu", "Tap", "Info", new Bus.On(){
            @Override
            public void run () {
                onInfoClicked ();
            }
        } ) );
        receivers.add ( Bus.on ( this, "File", "WriteError", new Bus.On(){
            @Override
            public void run ( String category, String action, String label ) {
                // messageDialog is set by handleMessage and is never reset in this class. Once any
                // message dialog has been created, later write errors show nothing. label is
                // inserted into the formatted error text.
                if ( messageDialog == null ) {
                    handleMessage ( getString ( R.string.error_on_file_writing_title ), 
                                    String.format ( getString ( R.string.error_on_file_writing_message ), label ) );
                }
            }
        } ) );

        registerReceiverForAutoShutOff ();
    }

    /**
     * Registers on LocalBroadcastManager with the application context. The receiver is added to
     * receivers so that onDestroy hands it to Bus.off with the Bus subscriptions.
     */
    public void registerReceiverForAutoShutOff () {
        IntentFilter filter = new IntentFilter ( "Auto Shutoff" );
        filter.addCategory ( "Tracking" );
        BroadcastReceiver receiver = new BroadcastReceiver () {
            @Override
            public void onReceive ( Context context, Intent intent ) {
                // Intent filter matching only requires the intent's own categories to be in the
                // filter. An intent with no category would also pass, so this check insists on
                // "Tracking".
                if ( intent.getCategories () != null && intent.getCategories ().contains ( "Tracking" ) ) {
                    if ( intent.getAction () != null && intent.getAction ().equals ( "Auto Shutoff" ) ) {
                        final String label = ( String ) intent.getExtras ().get ( "label" );
                        if ( label != null ) {
                            // Maps the label to its message: "Battery", "Time" and "Speed" each
                            // pick a string resource. Any other label leaves the value at 0.
                            int message = 0;
                            if ( label.equals ( "Battery" ) )
                                message = R.string.auto_shutoff_message_battery;
                            else if ( label.equals ( "Time" ) )
                                message = R.string.auto_shutoff_message_elapsed_time;
                            else if ( label.equals ( "Speed" ) )
                                message = R.string.auto_shutoff_message_speed;

                            // Brings the existing main activity to the front. NEW_TASK is added
                            // because the receiver's context need not be an activity. The dialog
                            // is then shown on this instance.
                            final Intent intentActMain = new Intent ( context, MainActivity_.class );
                            intentActMain.addFlags ( Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT );
                            intentActMain.addFlags ( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                            intentActMain.addFlags ( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                            intentActMain.addFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
                            context.startActivity ( intentActMain );
                            handleMessage ( getString ( R.string.auto_shutoff_message_title ), getString ( message ) );
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance ( App.context ).registerReceiver ( receiver, filter );
        receivers.add ( receiver );
    }

    /**
     * Starting a track closes the drawer. With no current boat, BoatActivity is opened with
     * editBoatId -1 for a result, and onCreateBoatRequest handles that result.
     */
    private void onStartTracking () {
        drawerLayout.closeDrawer ( Gravity.LEFT );

        final Boat currentBoat = Boat.current ();
        if ( currentBoat == null ) {
            Intent intent = new Intent ( getApplicationContext (), BoatActivity_.class );
            intent.putExtra ( "editBoatId", -1 );
            startActivity ( intent, REQUEST_CREATE_BOAT );
        }
    }

    private void showDashboard () {
        Fragment dashboardFragment = getSupportFragmentManager ().findFragmentByTag ( DashboardFragment.TAG );
        if ( dashboardFragment == null ) {
            // The dashboard slides up when added. Its reverse animations are the no-move and
            // move-down pair, used if the transaction is ever popped.
            getSupportFragmentManager ().beginTransaction ().setCustomAnimations ( R.anim.screen_move_up, R.anim.screen_not_move, R.anim.screen_not_move, R.anim.screen_move_down )
                    .add ( R.id.frameDashboard, new DashboardFragment_ (), DashboardFragment.TAG )
                    .commit ();
        }
    }

    /**
     * Overload that always starts for a result with the given request code.
     */
    public void startActivity ( Intent i, int request ) {
        startActivityForResult ( i, request );
    }

    private void onStopTracking () {
        openNavigationDrawer ();
        // Rebuilds the menu at once so that the timer and red button change without waiting for
        // the next refresh tick.
        invalidateOptionsMenu ();
    }

    @AfterViews
    void initializeUI () {
        getSupportActionBar ().setDisplayHomeAsUpEnabled ( true );
        getSupportActionBar ().setHomeButtonEnabled ( true );

        // Links the action bar home button to the drawer. The opened view is invalidated so it
        // redraws with current content.
        drawerToggle = new ActionBarDrawerToggle ( this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close ) {
            public void onDrawerOpened ( View drawerView ) {
                super.onDrawerOpened ( drawerView );
                drawerView.invalidate ();
            }

            public void onDrawerClosed ( View drawerView ) {
                super.onDrawerClosed ( drawerView );
            }
        };
        drawerLayout.setDrawerListener ( drawerToggle );

        if ( !state.isTracking ().get () )
            openNavigationDrawer ();
    }

    void initializeMapFragment () {
        // Guards against adding the same fragment instance twice.
        if ( mapFragment != null && !mapFragment.isAdded () ) {
            getSupportFragmentManager ().beginTransaction ().add ( mapFragment, MapFragment.TAG ).commit ();

        }
    }

    public void openNavigationDrawer () {
        // drawerLayout is injected after the layout is set, so callers may reach this before it
        // exists. An already-open drawer is left alone.
        if ( drawerLayout != null && !drawerLayout.isDrawerOpen ( Gravity.LEFT ) ) {
            drawerLayout.openDrawer ( Gravity.LEFT );
        }
    }

    /**
     * Any exception while building or showing the dialog is logged, not thrown. The created dialog
     * is kept in messageDialog, which the write-error subscription checks.
     */
    protected void handleMessage ( String title, String message ) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder ( this ).setTitle ( title ).setMessage ( message ).setPositiveButton ( "OK", new DialogInterface.OnClickListener () {
                public void onClick ( DialogInterface dialog, int whichButton ) {
                    dialog.dismiss ();
                }
            } );
            messageDialog = builder.create ();
            messageDialog.show ();
        } catch ( Exception e ) {
            Log.e ( TAG, "can't show auto-stop notification" );
        }
    }

    @Override
    public boolean onCreateOptionsMenu ( Menu menu ) {
        getSupportMenuInflater ().inflate ( R.menu.main_menu, menu );
        return super.onCreateOptionsMenu ( menu );
    }

    @Override
    public boolean onPrepareOptionsMenu ( Menu menu ) {

        // With tracking on, shows the track duration. Otherwise, if a preset start lies in the
        // future, shows the time left. For example, a start 90000 ms ahead shows "00:01:30". In
        // all other cases the item is hidden.
        final MenuItem timeMenuItem = menu.findItem ( R.id.recordingTime );
        if ( timeMenuItem != null ) {
            if ( state.isTracking ().get () ) {
                timeMenuItem.setTitle ( timeFormat.format ( App.track.getDuration () ) );
                timeMenuItem.setVisible ( true );
            } else {

                if ( state.presetStartTime ().get () > System.currentTimeMillis () ) {
                    timeMenuItem.setVisible ( true );
                    timeMenuItem.setTitle ( timeFormat.format ( state.presetStartTime ().get () - System.currentTimeMillis () ) );
                } else {
                    timeMenuItem.setVisible ( false );
                }
            }
        }

        // With tracking on, the button uses the blinking animation, started 500 ms later if not
        // already running. With a pending preset start it is yellow. Otherwise it is hidden, and
        // any saved animation is stopped.
        final MenuItem redMenuItem = menu.findItem ( R.id.redButton );
        if ( redMenuItem != null ) {
            if ( state.isTracking ().get () ) {
                redMenuItem.setIcon ( R.drawable.blinking_anim );
                // Kept in a field so that startAnimationWithDelay and later non-tracking passes
                // can start or stop it.
                blinkingAnimationDrawable = (AnimationDrawable) redMenuItem.getIcon ();
                redMenuItem.setVisible ( true );

                if ( !blinkingAnimationDrawable.isRunning () ) {
                    startAnimationWithDelay ();
                }
            } else {
                if ( state.presetStartTime ().get () > System.currentTimeMillis () ) {
                    redMenuItem.setIcon ( R.drawable.blinking_yellow );
                    redMenuItem.setVisible ( true );
                } else {
                    redMenuItem.setVisible ( false );
                }
                if ( blinkingAnimationDrawable != null ) {
                    blinkingAnimationDrawable.stop ();
                }
            }
        }

        return super.onPrepareOptionsMenu ( menu );
    }

    /**
     * Posted 500 ms later on the UI thread. It starts whatever drawable the field holds at that
     * moment.
     */
    @UiThread(delay = 500)
    void startAnimationWithDelay () {
        blinkingAnimationDrawable.start ();
    }

    @UiThread(delay = 1000)
    void refresh () {
        // The loop ends at onPause; onResume starts it again.
        if ( !resumed ) return;
        invalidateOptionsMenu ();
        // The AndroidAnnotations subclass reposts this call after 1000 ms on the UI thread, so the
        // menu is rebuilt every second. That keeps the clock and the blinking button current.
        refresh ();
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {
        switch ( item.getItemId () ) {

            case android.R.id.home:
                if ( drawerLayout.isDrawerOpen ( Gravity.LEFT ) )
                    drawerLayout.closeDrawer ( Gravity.LEFT );
                else
                    openNavigationDrawer ();
                break;

            case R.id.redButton:
                // Before tracking, while a preset start is still ahead, the red button sends the
                // preset-start tap. In every other case it sends the tracking tap.
                if ( !state.isTracking ().get () && state.presetStartTime ().get () > System.currentTimeMillis () ) {
                    Bus.fire ( "Menu", "Tap", "Preset Start" );
                } else {
                    Bus.fire ( "Tracking", "Tap" );
                }
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected ( item );
    }

    @OnActivityResult(REQUEST_CREATE_BOAT)
    void onCreateBoatRequest ( int resultCode, Intent data ) {
        // A cancelled result adds nothing. A missing length extra becomes 0. The new boat is
        // appended and the list saved.
        if ( resultCode == RESULT_OK ) {
            String boatName = data.getStringExtra ( "boatName" );
            String sailNumber = data.getStringExtra ( "sailNumber" );
            float boatLength = data.getFloatExtra ( "boatLength", 0 );
            String measurementUnits = data.getStringExtra ( "measurementUnits" );
            Boat.boats.add ( new Boat ( boatName, sailNumber, boatLength, measurementUnits ) );
            Boat.save ();

            // With no current boat, the first boat in the list becomes current, which is not
            // necessarily the one just added. Starting from an empty list, the new boat is at
            // index 0 and becomes current.
            if (Boat.current() == null)
                App.state.currentBoat().put(Boat.boats.get(0).getId());
        }
    }

    public void onInfoClicked () {
        final AlertDialog.Builder builder = new AlertDialog.Builder ( this );
        builder.setMessage ( R.string.drawer_info_message ).setPositiveButton ( R.string.drawer_info_close, new DialogInterface.OnClickListener () {
            public void onClick ( DialogInterface dialog, int id ) {
                dialog.dismiss ();
            }
        } );
        // Kept in a field so that onPause can dismiss it.
        infoDialog = builder.create ();
        infoDialog.show ();
    }

    private void showGPSEnablingDialog () {

        // Cannot be dismissed by back or an outside tap; only Enable or Cancel closes it. Enable
        // opens the system location settings as a new task.
        final AlertDialog.Builder builder = new AlertDialog.Builder ( this ).setTitle ( "GPS status" ).setMessage ( "GPS tracking on your device is disabled now. Please, enable it." ).setPositiveButton ( "Enable", new DialogInterface.OnClickListener () {
            public void onClick ( DialogInterface dialog, int which ) {
                dialog.dismiss ();
                Intent intent = new Intent ( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                intent.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
                startActivity ( intent );
            }
        } ).setNegativeButton ( "Cancel", new DialogInterface.OnClickListener() {
            public void onClick ( DialogInterface dialog, int whichButton ) {
                dialog.dismiss ();
            }
        } ).setCancelable ( false );
        builder.show ();
    }

    private void showGPSMissingDialog () {

        final AlertDialog.Builder builder = new AlertDialog.Builder ( this ).setMessage ( "GPS sensor not exists on your device." ).setPositiveButton ( "OK", new DialogInterface.OnClickListener() {
            public void onClick ( DialogInterface dialog, int which ) {
                dialog.dismiss ();
            }
        } );
        builder.show ();
    }

    /**
     * Bound by AndroidAnnotations to the view with id btnMark. It only fires the "Map"/"Mark"
     * event on the Bus.
     */
    @Click
    void btnMarkClicked () {
        Bus.fire ( "Map", "Mark" );
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void checkAutoTimeOld () {
        // A missing setting reads as 0 and counts as automatic time being off. If the test write
        // throws, the app cannot change it, and message_sync_time2 is shown instead of the Yes/No
        // question.
        final int autoTime = Settings.System.getInt ( getContentResolver (), Settings.System.AUTO_TIME, 0 );
        if ( autoTime == 0 ) {
            try {
                // writing the unchanged value fails when the app may not change system settings
                Settings.System.putInt ( getContentResolver (), Settings.System.AUTO_TIME, autoTime );
                final AlertDialog.Builder builder = new AlertDialog.Builder ( this );

                builder.setMessage( R.string.message_sync_time1 ).setPositiveButton( "Yes", new DialogInterface.OnClickListener() {
                    public void onClick ( DialogInterface dialog, int id ) {
                        Settings.System.putInt ( getContentResolver (), Settings.System.AUTO_TIME, 1 );
                        dialog.dismiss ();
                    }
                } );

                builder.setNegativeButton( "No", new DialogInterface.OnClickListener() {
                    public void onClick ( DialogInterface dialog, int id ) {
                        // Unlike checkAutoTime, answering No here also renews the prompt timestamp
                        // that onPostCreate already set.
                        state.autoTimeLastProposed ().put ( System.currentTimeMillis () );
                        dialog.dismiss ();
                    }
                } );

                builder.show ();

            } catch ( Exception e ) {
                final AlertDialog.Builder builder = new AlertDialog.Builder ( this );

                builder.setMessage( R.string.message_sync_time2 ).setPositiveButton( "Close", new DialogInterface.OnClickListener() {
                    public void onClick ( DialogInterface dialog, int id ) {
                        dialog.dismiss ();
                    }
                } );

                builder.show ();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void checkAutoTime () {
        // Same flow as checkAutoTimeOld, but using Settings.Global. Answering Yes turns AUTO_TIME
        // on, and No only closes the dialog.
        final int autoTime = Settings.Global.getInt ( getContentResolver (), Settings.Global.AUTO_TIME, 0 );
        if ( autoTime == 0 ) {
            try {
                // writing the unchanged value fails when the app may not change global settings
                Settings.Global.putInt ( getContentResolver (), Settings.Global.AUTO_TIME, autoTime );
                final AlertDialog.Builder builder = new AlertDialog.Builder ( this );

                builder.setMessage( R.string.message_sync_time1 ).setPositiveButton( "Yes", new DialogInterface.OnClickListener() {
                    public void onClick ( DialogInterface dialog, int id ) {
                        Settings.Global.putInt ( getContentResolver (), Settings.Global.AUTO_TIME, 1 );
                        dialog.dismiss ();
                    }
                } );

                builder.setNegativeButton( "No", new DialogInterface.OnClickListener() {
                    public void onClick ( DialogInterface dialog, int id ) {
                        dialog.dismiss ();
                    }
                } );

                builder.show ();

            } catch ( Exception e ) {
                final AlertDialog.Builder builder = new AlertDialog.Builder ( this );

                builder.setMessage( R.string.message_sync_time2 ).setPositiveButton( "Close", new DialogInterface.OnClickListener() {
                    public void onClick ( DialogInterface dialog, int id ) {
                        dialog.dismiss ();
                    }
                } );

                builder.show ();
            }
        }
    }
}
