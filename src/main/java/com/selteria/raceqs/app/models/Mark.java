package com.selteria.raceqs.app.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.selteria.raceqs.app.App;
import com.selteria.raceqs.app.__.Log;

import java.util.ArrayList;

public class Mark {
    @Expose
    public int     id;
    @Expose
    public String  name;
    @Expose
    public String  color;
    @Expose
    public double  lat;
    @Expose
    public double  lon;
    @Expose
    public long    created;
    @Expose
    public long    updated;
    @Expose
    public boolean permanent;
    @Expose
    public boolean delete;
    @Expose
    public boolean update;

    /**
     * Set at runtime when the mark is drawn. After loadAll it is null for every mark until
     * assigned, which matters for getByMarker.
     */
    public Marker marker; // not saved

    public Mark(LatLng latLng) {
        this.lat = latLng.latitude;
        this.lon = latLng.longitude;

        this.permanent = false;
        this.created = System.currentTimeMillis();

        // Locally created marks get negative ids, -1 when the list is empty, so they cannot
        // collide with non-negative ids.
        if(marks.size()==0)
            id = -1;
        else {
            int id = Integer.MAX_VALUE;
            for(int i=0; i<marks.size(); i++)
                if(marks.get(i).id<id)
                    id = marks.get(i).id;
            // For existing ids 5 and -2 the minimum is -2, giving -3. For ids 3 and 7, min(3, 0)
            // is 0, giving -1.
            id = Math.min(id, 0) - 1; // new ids are always negative and below all existing ones
            this.id = id;
        }
    }

    /** only saves to state */
    public static void save () {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String cache = gson.toJson(marks);  // json buffer
        App.state.edit().marks().put(cache).apply();
    }

    public static void loadAll() {
        try {
            String cache = App.state.marks().get();
            if(cache!=null && cache.length()>0) {
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                marks = gson.fromJson(cache, new TypeToken<ArrayList<Mark>>(){}.getType());
            } else
                marks = new ArrayList<>();
        } catch(Exception e) {
            // A parse or read failure is logged and replaced by an empty list, so callers never
            // see a null list.
            Log.e("Mark", "loadAll fail ", e);
            marks = new ArrayList<>();
        }
    }

    public static Mark getByLatLng(LatLng l) {
        // Exact double equality, so only the very LatLng a mark was made from, or one with
        // identical values, will match.
        for (Mark m: marks)
            if(m.lat==l.latitude && m.lon==l.longitude)
                return m;
        return null;
    }

    public static Mark getById(int id) {
        for (Mark m: marks)
            if(m.id==id)
                return m;
        return null;
    }

    public static Mark getByMarker(Marker marker) {
        for (Mark m: marks)
            if(m.marker.equals(marker))
                return m;
        return null;
    }

    public static ArrayList<Mark> marks;
}
