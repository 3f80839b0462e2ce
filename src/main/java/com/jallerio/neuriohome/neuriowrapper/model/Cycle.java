package com.jallerio.neuriohome.neuriowrapper.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class Cycle implements Serializable {

    public String groupId = "";
    public Date start = null;
    public Date end = null;
    public float energy;
    public float averagePower;
    public Edge upEdge = null;
    public Edge downEdge = null;
    /**
     * equals() dereferences id, so it must stay non-null.
     */
    public String id = "";
    public boolean isSignificant = false;
    private String TAG = this.getClass().getCanonicalName();

    public Cycle() {
    }

    public Cycle(Cycle cyc) {
        set(cyc);
    }

    /**
     * Equality depends only on id. addAndUpdateArray relies on this through contains().
     */
    public boolean equals(Object other) {
        Cycle cycle = (Cycle)other;
        return id.equals(cycle.id);
    }

    /**
     * Adds and updates new array into old array
     * @param oldArray
     * @param newArray
     * @return Array of new elements added
     */
    public static ArrayList<Cycle> addAndUpdateArray(
            ArrayList<Cycle> oldArray,
            ArrayList<Cycle> newArray) {

        if(oldArray == null) return null;

        // Keep track of new elements
        ArrayList<Cycle> out = new ArrayList<Cycle>();

        // Guard against null new array
        if(newArray == null || newArray.size() == 0) return out;

        // Retrieve end values of old elements based on ids
        for(Cycle old : oldArray) {
            for(Cycle neo : newArray) {
                // The first id match ends the inner search. Only an open old cycle is replaced,
                // and only by one that has ended.
                if(old.id.equals(neo.id)) {
                    if(old.end == null && neo.end != null) {
                        old.set(neo);
                        out.add(old);
                    }
                    break;
                }
            }
        }

        // Update old array with new elements not available in old array
        for(Cycle neo : newArray) {
            // contains() goes through equals, so this matches by id.
            if(!oldArray.contains(neo)) {
                oldArray.add(neo);
                out.add(neo);
            }
        }

        // Sort old array
        Collections.sort(oldArray, new Comparator<Cycle>() {
            @Override
            public int compare(Cycle cycle1, Cycle cycle2) {
                // Newest start first. Every cycle must have a non-null start.
                return cycle2.start.compareTo(cycle1.start);
            }
        });

        // Return array of new elements
        return out;
    }

    public void setSignificant(boolean significant) {
        isSignificant = significant;
        // Every change is logged, including a change to the same value.
        Log.i(TAG, "Significance for " + this.toString() + " changed to " + significant);
    }

    private void set(Cycle cyc) {
        if(cyc == null) return;

        groupId = cyc.groupId;
        start = cyc.start != null ? (new Date(cyc.start.getTime())) : null;
        end = cyc.end != null ? new Date(cyc.end.getTime()) : null;
        energy = cyc.energy;
        averagePower = cyc.averagePower;
        // Edges are copied, and a null edge in the source becomes an empty Edge rather than null.
        upEdge = new Edge(cyc.upEdge);
        downEdge = new Edge(cyc.downEdge);
        id = cyc.id;
        isSignificant = cyc.isSignificant;

    }
}
