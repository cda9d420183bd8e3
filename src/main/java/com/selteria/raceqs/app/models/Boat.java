/*
 * Holds the app-wide list of boats in the static field boats, with each boat's name, sail number,
 * length, units and deleted flag, and persists the list as Gson JSON in App.state. loadAll must
 * run before any constructor or lookup, because they all read boats without a null check. The
 * constructor gives each new boat an id one above the highest existing id. When the list is empty,
 * it also makes the new boat the current boat and, if needed, the current track's boat. Lookups
 * scan the list linearly and return null or an empty string when nothing matches.
 */
package com.selteria.raceqs.app.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selteria.raceqs.app.App;

import java.util.ArrayList;

public class Boat {

    String name;
    String sailNumber;
    int id;
    float boatLength;
    boolean deleted;

    String measurementUnits;

    public Boat(String name, String sailNumber, float boatLength, String measurementUnits) {
        this.name = name;
        this.sailNumber = sailNumber;
        this.boatLength = boatLength;
        this.deleted = false;
        this.measurementUnits = measurementUnits;
        // An empty list means this is the first boat, so it takes id 0 and becomes the current
        // boat. An open track with boatId -1, which has no boat yet, is pointed at it too.
        if(boats.size()==0) {
            id = 0;
            App.state.currentBoat().put(0);
            if(App.trackInfo!=null && App.trackInfo.boatId==-1)
                App.trackInfo.boatId = 0;
        }
        else {
            // The new id is the highest existing id plus one, so ids 0, 4 and 2 give 5. Ids of
            // deleted boats are still counted, because deleted boats stay in the list.
            int id = Integer.MIN_VALUE;
            for(int i=0; i<boats.size(); i++)
                if(boats.get(i).id>id)
                    id = boats.get(i).id;
            id++;
            this.id = id;
        }
    }

    public static void loadAll () {
        // Null or empty stored JSON yields an empty list, so boats is non-null after this call.
        String json = App.state.boats().get();
        if(json!=null && json.length()>0) {
            Gson gson = new Gson();
            boats = gson.fromJson(json, new TypeToken<ArrayList<Boat>>() {}.getType());
        } else
            boats = new ArrayList<>();
    }

    public static void save () {
        Gson gson = new Gson();
        String json = gson.toJson(boats);
        // The whole list is written again on each save, so changes made through the setters only
        // persist after this call.
        App.state.edit().boats().put(json).apply();
    }

    public static Boat getById(int id) {
        for (Boat boat: boats)
            if(boat.id==id)
                return boat;
        return null;
    }

    public static String getNameById(int id) {
        for (Boat boat: boats)
            if(boat.id==id)
                return boat.getName();
        return "";
    }

    public static Boat current() {
        int id = App.state.currentBoat().get();
        // A negative stored id means no boat is selected. A non-negative id whose boat is missing
        // also gives null, through getById.
        return id>=0? getById(id): null;
    }

    /**
     * The length arrives as a double but is cast to float before the exact equality test, so it
     * compares against the stored float value.
     */
    public static Boat getBoatByProperties(String name, String sailNumber,
                                           double boatLength, String measurementUnits) {
        for(Boat b : boats)
            if(b.name.equals(name) && b.sailNumber.equals(sailNumber) &&
                    b.boatLength == (float) boatLength && b.measurementUnits.equals(measurementUnits))
                return b;
        return null;
    }

    public static ArrayList<Boat> boats;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getSailNumber() {
        return sailNumber;
    }

    public void setSailNumber(String sailNumber) {
        this.sailNumber = sailNumber;
    }

    public String getMeasurementUnits() {
        return measurementUnits;
    }

    public void setMeasurementUnits(String measurementUnits) {
        this.measurementUnits = measurementUnits;
    }

    public float getBoatLength() {
        return boatLength;
    }

    public void setBoatLength(float boatLength) {
        this.boatLength = boatLength;
    }
}
