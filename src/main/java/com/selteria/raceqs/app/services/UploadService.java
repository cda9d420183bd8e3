/*
 * Android service that pushes recorded data to the server on a serial background thread. Each
 * start runs work(), which uploads marks, then zips and posts track files from the outbox, from
 * each boat folder flagged for upload and from the live track, followed by the logs once any track
 * upload succeeds. The static pending flag, shared with ready() and start(), says zip files are
 * still waiting. While it is set, start() does nothing. If files remain after a pass, work()
 * reschedules itself five minutes later; otherwise it stops the service.
 */
package com.selteria.raceqs.app.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.selteria.raceqs.app.App;
import com.selteria.raceqs.app.__.Bus;
import com.selteria.raceqs.app.__.Log;
import com.selteria.raceqs.app.models.Boat;
import com.selteria.raceqs.app.models.TrackInfo;
import com.selteria.raceqs.app.server.Server;
import com.selteria.raceqs.app.utils.FileUtil;
import com.selteria.raceqs.app.utils.NetworkState;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EService;

/**
 * Upload tracks in outbox and marks.
 */
@EService
public class UploadService extends Service {

	public UploadService() {
	}

	/**
	 * Static, so it outlives service instances; true while zip files remain waiting to be sent.
	 */
	static boolean pending = false;

	public static boolean ready() {
		boolean connected = NetworkState.isConnected();

		// verbose logging
		String msg = connected ? (pending ? "Not ready: pending" : "Ready") :
				"Not ready: disconnected";
		if (msg != lastMessage) {
			Log.d("Upload", msg);
			lastMessage = msg;
		}

		return connected && !pending;
	}

	static String lastMessage = null;

	public static void start() {
		if (pending) Log.d("Upload","Not started: pending"); 
		else App.context.startService(UploadService_.intent(App.context).get());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		work();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs after a 1 s delay on the "Upload" serial executor, so overlapping calls queue instead
	 * of running together.
	 */
	@Background(delay = 1000, serial="Upload")
	protected void work() {
		try {

			boolean connected = NetworkState.isConnected();

			// Skipped only when files are pending and the device is offline; pending then stays
			// set and a retry is scheduled.
			if (!pending || connected) {

				// upload marks
				Server.uploadMarks();

				// setup folders
				String dir = App.getDir();
				String logs = dir + "logs/";
				String outbox = dir + "outbox/";

				// upload outbox: old tracks
				boolean uploaded =  false;
				FileUtil.zipFiles(FileUtil.listFiles(outbox, ".csv"));
				File[] files = FileUtil.listFiles(outbox, ".zip");
				// Each later group reassigns pending, so it ends up reflecting the last group
				// checked unless a successful upload clears it.
				pending = files != null && files.length > 0;
				// A missing user id (0) triggers creation of an anonymous user, tried only when
				// there is something to send and a connection.
				if (pending && connected && (App.state.userId().get()!=0 || Server.createAnonymousUser())) {
					Log.i("Upload", String.format("send outbox:%d", files.length));
					uploaded = uploadFiles(files, App.state.TRACK_POST_URL().get(), false, true, null);
					if (uploaded)
						pending = false;
				}

				// upload all boat folder tracks
				for (TrackInfo ti : TrackInfo.tracks) {
					if (ti.upload)
						if (ti.folder != null ) {
							// convert .tmp to .csv
							FileUtil.renameTmp(FileUtil.listFiles(ti.folder, ".tmp"));									  
							// zip files
							FileUtil.zipFiles(FileUtil.listFiles(ti.folder, ".csv"));
							// upload
							files = FileUtil.listFiles(ti.folder, ".zip");									
							pending = files != null && files.length > 0;
							if (pending && connected && (App.state.userId().get()!=0 || Server.createAnonymousUser())) {

								// Progress is reported only for the track currently open in the
								// app.
								boolean append = App.trackInfo != null && App.trackInfo.equals(ti);
								// Once any group has uploaded, remaining folders are still renamed
								// and zipped but wait for a later pass.
								if (!uploaded) uploaded = uploadFiles(files, App.state.TRACK_POST_URL().get(), append, false, ti);							
							}
						} else
							Log.w("Track", "missing folder for track:" + ti.file);
				}

				// check live track, if exists,: upload
				if (App.trackInfo != null && App.state.isStreamingLive().get() && App.state.isTracking().get()) {
					File[] liveFiles = FileUtil.listFiles(App.trackInfo.folder, ".csv");
					// zip live files
					FileUtil.zipFiles(liveFiles);
					// get them again after zipping
					liveFiles = FileUtil.listFiles(App.trackInfo.folder, ".zip");
					pending = liveFiles != null && liveFiles.length > 0;
					if (pending && connected && (App.state.userId().get()!=0 || Server.createAnonymousUser())) {
						if (!uploaded)
							uploaded = uploadFiles(liveFiles, App.state.TRACK_POST_URL().get(),
									true, false, App.trackInfo);
					}
				}

				// if tracks were uploaded: upload logs
				if (uploaded) {
					FileUtil.zipFiles(FileUtil.listFiles(logs, ".csv"));
					files = FileUtil.listFiles(logs, ".zip");
					// The log upload result is ignored; pending is cleared whether or not it
					// succeeds.
					uploadFiles(files, App.state.LOG_URL().get(), false, true, null);
					pending = false;
				}
			}

			if (pending) {
				Bus.fire("Upload", "Pending", "connected=" + connected);
				tryLater();
			} else {
				Bus.fire("Upload", "Stop");
				this.stopSelf();
			}

		} catch (Exception e) {
			// Clearing pending keeps start() usable after a failure, but no retry is scheduled
			// from here.
			Log.e("Upload", "failed", e);
			pending = false;
		}
	}

	/**
	 * Waits five minutes (300,000 ms) on a background thread, then calls work(), which queues on
	 * the serial executor with its own 1 s delay.
	 */
	@Background(delay = 5 * 60 * 1000)
	protected void tryLater() {
		work();
	}

	boolean uploadFiles(File[] files, String url, final boolean reportProgress, final boolean delete, final TrackInfo ti) {

		url = Server.addStandardParams(url);

		// upload all 
		if (files != null) {
			
			// sort
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File f1, File f2) {
					return f1.getName().compareTo(f2.getName());
				}
			});

			// add boat name to url (if known)
			if (ti != null) {
				// get boat name
				Boat boat = Boat.getById(ti.boatId);
				if (boat != null)
					url = Server.addBoatToUrl(url, boat.getName());
			}

			// upload all files
			for (File file : files)
				if (!uploadFile(file, url, reportProgress, delete, ti))
					return false;
		}

		return true;
	}

	/**
	 * True only for a non-empty string of digit characters: "123" passes, "" and "-5" do not.
	 */
	public boolean isInteger(String input) {
		boolean result = false;
		int len = input.length();
		for (int i=0; i<len; i++)
			if (!Character.isDigit(input.charAt(i)))
				return result;
		if (len > 0)
			result = true;
		return result;
	}

	boolean uploadFile(final File file, String url, final boolean reportProgress, final boolean delete, final TrackInfo ti) {

		// file name contains the covered range, formatted "<begin>_<end>.<ext>"
		String fileInformation = file.getName().substring(0, file.getName().indexOf(".",0));
		String[] splittedInformation = fileInformation.split("_");
		// The range is parsed only for a track upload whose name has exactly two numeric parts,
		// else 0; e.g. "1000_5000.zip" gives base 1000, end 5000, delta 4000.
		final long base = (ti != null && splittedInformation.length == 2 && isInteger(splittedInformation[0])) ? Long.parseLong(splittedInformation[0]) : 0;
		long end = (ti != null && splittedInformation.length == 2 && isInteger(splittedInformation[1])) ? Long.parseLong(splittedInformation[1]) : 0;
		final long delta = end - base;

		// upload
		boolean done;
		long ts = System.currentTimeMillis();
		Log.i("Upload", String.format("%s => %s", file.getName(), url));
		
		done = Server.postFile(file.getPath(), url, new Server.ProgressListener() {
			public void onProgress(int progress) {
				if (!reportProgress || ti == null) return;
				// Progress is a percentage: at 50 with the example above, 1000 + 4000*50/100 =
				// 3000.
				ti.uploadedTill = base + (delta * progress / 100);
				if (App.trackInfo != null && ti.equals(App.trackInfo))
					Bus.fire("Upload", "Progress");
			}
		});

		// cleanup uploaded file
		if (done) {
			if (ti != null) {
				// Success marks the whole range as sent and records the upload time.
				ti.uploadedTill = end;
				ti.uploaded = System.currentTimeMillis();
			}
			if (reportProgress) Bus.fire("Upload", "Progress");
			Log.d("Upload", String.format("Done %s in %d", file.getName(), (System.currentTimeMillis() - ts)));
			// Renaming .zip to .upl keeps the file out of later .zip listings.
			if (delete)
				file.delete();
			else if (!file.renameTo(new File(file.getPath().replace(".zip", ".upl"))))
				Log.e("Rename", "failed");
		}

		return done;
	}
}
