package com.selteria.raceqs.app.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selteria.raceqs.app.App;
import com.selteria.raceqs.app.__.Log;
import com.selteria.raceqs.app.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;

/**
 *  Just defines file name, time, and properties
 */
public class TrackInfo {
    public int id;
    public long start;
    public long stop;
    public double maxSpeed;
    public double distance;
    public int points;
    public int boatId;
    public boolean upload;
    public long uploaded;

    public String file;
    public String folder;
    public long uploadedTill;

    public static void loadAll () {
        String json = App.state.tracks().get();
        if(json!=null && json.length()>0) {
            Gson gson = new Gson();
            tracks = gson.fromJson(json, new TypeToken<ArrayList<TrackInfo>>() {}.getType());
        } else
            tracks = new ArrayList<>();
    }

    public static void saveAll () {
        Gson gson = new Gson();
        String json = gson.toJson(tracks);
        App.state.tracks().put(json);
    }

    public static void load() {
        String json = App.state.currentTrackInfo().get();
        if(json!=null && json.length()>0) {
            Gson gson = new Gson();
            App.trackInfo = gson.fromJson(json, TrackInfo.class);
        } else
            App.trackInfo = null;
    }

    /**
     * The current track may not be in tracks yet, so it is checked after the list.
     */
    public static TrackInfo getById(int id) {
        for(TrackInfo t: tracks) if(t.id==id) return t;
        if(App.trackInfo!=null && id==App.trackInfo.id) return App.trackInfo;
        return null;
    }

    /**
     * Ids are the highest id in tracks plus one, or 0 for an empty list. The current track is not
     * counted unless it is in the list, and tracks must be loaded first.
     */
    public TrackInfo(long start) {
        if(tracks.size()==0) {
            id = 0;
        } else {
            int id = Integer.MIN_VALUE;
            for(int i=0; i<tracks.size(); i++)
                if(tracks.get(i).id>id)
                    id = tracks.get(i).id;
            id++;
            this.id = id;
        }

        this.start = start;
    }

    /**
     * Writes only this object as the current track, separately from the saved list.
     */
    public void save() {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        App.state.currentTrackInfo().put(json);
    }

    public static String elapseDuration(long duration) {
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

    public static ArrayList<TrackInfo> tracks;

    public static int trackUploadPercent(int trackId) {
        try {
            TrackInfo ti = TrackInfo.getById(trackId);
            if (ti == null || ti.folder == null) return 0;
            File dir = new File(ti.folder);
            if (!dir.exists()) return 0;
            long total = 0;
            long uploaded = 0;
            File[] files = dir.listFiles();
            if (files == null || files.length <= 0) return 0;
            for (File file : files) {
                // Total counts the bytes of both .zip and .upl files, while uploaded counts files
                // whose names end in "upl". For a 300-byte zip and a 100-byte upl the result is
                // 100 × 100 / 400 = 25, with integer division rounding down.
                if(file.getName().endsWith(".zip") || file.getName().endsWith(".upl"))
                    total += file.length();
                if(file.getName().endsWith("upl"))
                    uploaded += file.length();
            }
            // Any missing folder, empty folder, zero total, zero uploaded or thrown exception
            // reports 0.
            if(uploaded==0 || total==0) return 0;
            return (int) (100 * uploaded / total);

        } catch (Exception e) {
            Log.e("Track", "failed get upload percent "+trackId, e);
        }
        return 0;
    }

    public static void deleteTrack(int trackId) {
        try {
            TrackInfo ti = TrackInfo.getById(trackId);
            if (ti == null)
                return;
            FileUtil.deleteDirectory(new File(ti.folder));
            if(ti.file!=null) new File(ti.file).delete();
            else Log.w("deleteTrackFiles", "track file not defined");

            // Removal happens only after the files are deleted.
            tracks.remove(ti);
            saveAll();
            // TrackInfo does not override equals, so this is an identity test against the current
            // track object. Only in that case is the stored current track cleared as well.
            if(App.trackInfo!=null && ti.equals(App.trackInfo)) {
                App.trackInfo=null;
                App.state.currentTrackInfo().put(null);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so a deletion failure stops the steps that follow
            // it without telling the caller.
            Log.e("Track", "failed to delete "+trackId, e);
        }
    }
}
