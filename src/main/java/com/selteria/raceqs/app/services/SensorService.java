/*
 * Android foreground service that feeds the shared App.track with GPS fixes and orientation while
 * tracking runs. Creation registers GPS updates (interval from state, minimum 3 m movement) and a
 * rotation vector listener, then shows the ongoing notification, and destruction unregisters both.
 * Each location fix adds a position plus the local magnetic declination, and each rotation vector
 * event is turned by SensorUtil into roll, pitch and azimuth appended to the track. Callers
 * control it through the static start() and stop() helpers, and binding is refused.
 */
package com.selteria.raceqs.app.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.selteria.raceqs.R;
import com.selteria.raceqs.app.App;
import com.selteria.raceqs.app.State_;
import com.selteria.raceqs.app.__.Log;
import com.selteria.raceqs.app.activities.MainActivity_;
import com.selteria.raceqs.app.models.Track;
import com.selteria.raceqs.app.utils.SensorUtil;

import java.util.List;

import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EService
public class SensorService extends Service implements LocationListener,
		SensorEventListener {

	static final String TAG = "Sensor";
	static final int NOTIFICATION_ID = 120;
	/**
	 * Passed to registerListener as the sampling period in microseconds: 200000 µs is 0.2 s, about
	 * five events per second.
	 */
	static final int SENSOR_RATE = 200000;

	@SystemService
	LocationManager locationManager;

	@SystemService
	SensorManager sensorManager;

	@Pref
	State_ state;

	int sensorEvents;
	SensorUtil sensorUtil;

	public static void start() {
		final Intent intent = SensorService_.intent(App.context).get();
		App.context.startService(intent);
	}

	public static void stop() {
		final Intent intent = SensorService_.intent(App.context).get();
		App.context.stopService(intent);
	}

	/**
	 * onCreate runs once per service instance, so repeated start() calls do not register the
	 * listeners twice.
	 */
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
		launchSensors();
		startForeground();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		// START_STICKY lets the system recreate the service after killing it, which runs onCreate
		// again and re-registers the sensors.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Both listeners must be removed here, or the managers would keep delivering callbacks to
		// the destroyed service.
		locationManager.removeUpdates(this);
		sensorManager.unregisterListener(this);
		super.onDestroy();
	}

	private void startForeground() {
		Intent notificationIntent = MainActivity_.intent(this).get();
		// Tapping the notification returns to the existing MainActivity instead of stacking a new
		// one.
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentText("Tracking...")
				.setContentTitle(getString(R.string.app_name))
				.setContentIntent(pIntent).build();

		startForeground(NOTIFICATION_ID, notification);
	}

	/**
	 * Use the phone's gps & rotation vector sensor to track location, roll,
	 * pitch & azimuth.
	 */
	void launchSensors() {

		// gps: also asked for while switched off, so fixes arrive once the user turns it on
		if (locationManager.getAllProviders().contains(
				LocationManager.GPS_PROVIDER))
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER,
					App.state.GPS_LOG_INTERVAL().get(), 3, this);

		// rotation vector
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		// The default sensor is kept unless the list holds a Google version 3 sensor; with several
		// such entries the last one wins.
		if (sensor != null) {

			// log found rotation sensors
			List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ROTATION_VECTOR);
			for (Sensor s : sensors) {
				Log.d(TAG, "Found Rotation Sensor: " + s.getVendor() + " / " + s.getVersion());
				// prefer the Google rotation sensor, version 3
				if (s.getVendor().contains("Google Inc.") && s.getVersion() == 3)
					sensor = s;
			}
		}
		
		// This is null only when the device lacks a rotation vector sensor, and the track then
		// receives GPS data alone.
		if (sensor!=null) 
		{
			Log.d(TAG, "Activated Rotation Sensor: " + sensor.getVendor() + " / " + sensor.getVersion());
		    sensorManager.registerListener(this, sensor, SENSOR_RATE);
		}
		else
			Log.d(TAG, "No Rotation Sensor");

		sensorUtil = new SensorUtil(); // sensor utility class
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Holds the last status line logged, so identical consecutive onStatusChanged callbacks
	 * produce a single log entry.
	 */
	String lastStatusMsg;

	@Override
	public void onLocationChanged(Location location) 
	{
		// One timestamp serves both the declination model and the stored fix, so they refer to the
		// same instant.
		long ms = System.currentTimeMillis();
		
		// calculate declination
		GeomagneticField gmf = new GeomagneticField(
				(float) location.getLatitude(), (float) location.getLongitude(),
				(float) location.getAltitude(), ms);
		App.track.setMagneticDeclination(gmf.getDeclination());

		// Accuracy in metres is truncated to an int, e.g. 4.8 becomes 4.
		App.track.addLocation(ms, location.getLatitude(),
				location.getLongitude(), (int)location.getAccuracy());
	}

	float[] rotationVectorValues;

	/**
	 * Called on every sensor change. For rotation vector events we compute
	 * azimuth, pitch and roll and add them to the track.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		try {
			Track track = App.track;
			sensorEvents++;
			
			// ROTATION VECTOR
			if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) 
			{
				rotationVectorValues = event.values;

				// Angles are added only when SensorUtil reports a successful calculation;
				// otherwise the event contributes nothing.
				if (sensorUtil.calculateValuesFromRotationVector(rotationVectorValues)) 
				{
					double roll = sensorUtil.getRoll();
					double pitch = sensorUtil.getPitch();
					double azimuth = sensorUtil.getAzimuth();
					track.addRoll(roll);
					track.addPitch(pitch);
					track.addAzimuth(azimuth);
				}
			}

			// DEBUG output every 1000 events  
			if (sensorEvents % 1000 == 0)
				Log.d(TAG, String.format("onSensorChanged: %d", sensorEvents));
		} 
		
		catch (Exception e) 
		{
			// Any failure is logged and swallowed so it does not propagate out of the sensor
			// callback.
			Log.e(TAG, "onSensorChanged", e);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.d(TAG, String.format("onAccuracyChanged: %s, %d", sensor.getName(),
				accuracy));
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d(TAG, String.format("onProviderDisabled: %s", provider));
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d(TAG, String.format("onProviderEnabled: %s", provider));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		String msg = String.format("onStatusChanged: %s, %d", provider, status);
		if (!msg.equals(lastStatusMsg)) {
			Log.d(TAG, msg);
			lastStatusMsg = msg;
		}
	}
}
