/*
 * Models one detected appliance usage event and reconciles event lists: addAndUpdateArray folds a
 * batch into a mutable list, mergeArrays unions two arrays, and combine joins two consecutive
 * events of one appliance. All three match events by id through equals, so each event needs a
 * non-null id; the two list methods order by start, newest first, so each event there also needs a
 * non-null start.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

public class ApplianceEvent implements Serializable {

  public Appliance appliance;
  public HashMap<String, Float> guesses;
  public String id;
  public Date start;
  public Date end;
  public float energy;
  public float averagePower;
  public String[] groupIds = {new String()};
  public String status = null;
  private transient String TAG = this.getClass().getCanonicalName();
  public boolean isConfirmed = false;
  public int cycleCount;
  public String precedingEventId;
  public Cycle lastCycle;

  public ApplianceEvent() {
  }

  /**
   * Dates and groupIds are copied and the appliance goes through Appliance's copy constructor, but
   * guesses is shared with the source; status, confirmation and cycle fields keep their defaults.
   */
  public ApplianceEvent(ApplianceEvent e) {
    if(e == null) return;

    id = e.id;
    appliance = e.appliance != null ? new Appliance(e.appliance) : null;
    start = e.start != null ? new Date(e.start.getTime()) : null;
    end = e.end != null ? new Date(e.end.getTime()) : null;
    energy = e.energy;
    averagePower = e.averagePower;
    groupIds = e.groupIds != null ? e.groupIds.clone() : null;
    guesses = e.guesses;
  }

  /**
   * Joins the appliance name, a slash and start's Date.toString(); both appliance and start must
   * be non-null.
   */
  public String uniqueIdentifier() {
    return appliance.name + '/' + start.toString();
  }

  /**
   * Adds and updates new array into old array
   * @param oldArray
   * @param newArray
   * @return Array of new elements added
   */
  public static ArrayList<ApplianceEvent> addAndUpdateArray(
      ArrayList<ApplianceEvent> oldArray,
      ArrayList<ApplianceEvent> newArray) {

    // A null old list gives null, but a null or empty batch gives an empty list, so callers can
    // tell the two apart.
    if(oldArray == null) return null;

    // Keep track of new elements
    ArrayList<ApplianceEvent> out = new ArrayList<ApplianceEvent>();

    // Guard against null new array
    if(newArray == null || newArray.size() == 0) return out;

    // Retrieve end values of old elements based on ids
    for(ApplianceEvent old : oldArray) {
      for(ApplianceEvent neo : newArray) {
        // Only an open old event (end null) is overwritten in place by an ended same-id one and
        // reported; once closed it stops matching, so a repeated id in the batch is reported once.
        if(neo.equals(old) && old.end == null && neo.end != null) {
          old.set(neo);
          out.add(old);
        }
      }
    }

    // Update old array with new elements not available in old array
    for(ApplianceEvent neo : newArray) {
      boolean found = false;
      for(ApplianceEvent old : oldArray) {
        // Events closed by the loop above also match here, so they are not appended a second time.
        if(neo.equals(old)) found = true;
      }

      if(!found) {
        oldArray.add(neo);
        out.add(neo);
      }
    }

    // Sort old array
    Collections.sort(oldArray, new Comparator<ApplianceEvent>() {
      @Override
      public int compare(ApplianceEvent event1, ApplianceEvent event2) {
        return event2.start.compareTo(event1.start);
      }
    });

    // Return array of new elements
    return out;
  }

  public boolean isConfirmed() {
    return isConfirmed;
  }

  public void setConfirmed(boolean confirmed) {
    isConfirmed = confirmed;
  }

  /**
   * Returns one input unchanged when the other is null or empty; otherwise builds a new array,
   * newest first, in which existingEvents wins on a shared id.
   */
  public static ApplianceEvent[] mergeArrays(ApplianceEvent[] existingEvents, ApplianceEvent[] fallbackEvents) {
    if (existingEvents == null || existingEvents.length == 0) {
      return fallbackEvents;
    }
    if (fallbackEvents == null || fallbackEvents.length == 0) {
      return existingEvents;
    }
    TreeSet<ApplianceEvent> mergedEvents = new TreeSet<ApplianceEvent>(new Comparator<ApplianceEvent>() {
      @Override public int compare(ApplianceEvent lhs, ApplianceEvent rhs) {
        //newest events first
        if (lhs.id.equals(rhs.id)) {
          //same id is treated as a duplicate and kept only once
          return 0;
        }
        // Different ids never compare as 0, so two events with equal starts are both kept.
        return lhs.start.after(rhs.start) ? -1 : 1;
      }
    });
    // existingEvents go in first, so on an id clash the tree keeps their copy.
    mergedEvents.addAll(new ArrayList<ApplianceEvent>(Arrays.asList(existingEvents)));
    ArrayList<ApplianceEvent> newEvents = new ArrayList<ApplianceEvent>(Arrays.asList(fallbackEvents));
    // The tree search may not meet a same-id event with another start, so those are dropped here.
    newEvents.removeAll(Arrays.asList(existingEvents));
    mergedEvents.addAll(newEvents);

    ArrayList<ApplianceEvent> eventsAsList = new ArrayList<ApplianceEvent>();
    eventsAsList.addAll(mergedEvents);
    return eventsAsList.toArray(new ApplianceEvent[eventsAsList.size()]);
  }

  /**
   * Combines two consecutive ApplianceEvents of the same appliance.
   * @throws IllegalArgumentException if the appliances of the two events differ
   */
  public static ApplianceEvent combine(ApplianceEvent e1, ApplianceEvent e2) throws IllegalArgumentException {
    // Appliances match by id. Start and preceding id come from e1, while end, id, status and cycle
    // data come from e2, so e1 must be the earlier event.
    if(!e1.appliance.equals(e2.appliance)) {
      throw new IllegalArgumentException("The appliances of the two events must be the same");
    }
    ApplianceEvent combinedEvent = new ApplianceEvent();
    combinedEvent.id = e2.id;
    combinedEvent.energy = e1.energy + e2.energy;
    combinedEvent.start = e1.start;
    combinedEvent.end = e2.end;
    combinedEvent.status = e2.status;
    combinedEvent.guesses = e2.guesses;
    combinedEvent.appliance = e1.appliance;
    combinedEvent.lastCycle = e2.lastCycle;
    combinedEvent.groupIds = e2.groupIds;
    combinedEvent.isConfirmed = e1.isConfirmed || e2.isConfirmed;
    combinedEvent.precedingEventId = e1.precedingEventId;
    combinedEvent.cycleCount = e2.cycleCount;
    // Float division by zero yields Infinity or NaN without throwing; these values are read only
    // in the weighted branch, where both energy and power are non-zero.
    float originalDuration1 = e1.energy / e1.averagePower;
    float originalDuration2 = e2.energy / e2.averagePower;
    //average the weighted power
    if (e1.hasValidUsageValues() && e2.hasValidUsageValues()) {
      // Total energy over total duration: 100/10 and 300/30 give durations 10 and 10, so 400 / 20
      // = 20, rounded to a whole number.
      combinedEvent.averagePower = Math.round((e1.energy + e2.energy) / (originalDuration1 + originalDuration2));
    } else if (e1.averagePower != 0 && e2.averagePower != 0) {
      //plain average of the two powers
      combinedEvent.averagePower = Math.round((e1.averagePower + e2.averagePower) / 2f);
    } else {
      //at least one power is zero, so just add them
      combinedEvent.averagePower = e1.averagePower + e2.averagePower;
    }
    return combinedEvent;
  }

  /**
   * Unlike the copy constructor, this shares appliance, groupIds and guesses with the source;
   * status, confirmation and cycle fields are left as they were.
   */
  private void set(ApplianceEvent e) {
    if(e == null) return;

    id = e.id;
    appliance = e.appliance;
    start = e.start != null ? new Date(e.start.getTime()) : null;
    end = e.end != null ? new Date(e.end.getTime()) : null;
    energy = e.energy;
    averagePower = e.averagePower;
    groupIds = e.groupIds;
    guesses = e.guesses;
  }

  @Override
  public boolean equals(Object o) {
    // A non-ApplianceEvent falls to identity comparison, which is always false here.
    if (!(o instanceof ApplianceEvent))
      return super.equals(o);
    return ((ApplianceEvent)o).id.equals(this.id);
  }

  public boolean hasValidUsageValues() {
    return energy != 0.0f && averagePower != 0.0f;
  }

  public String summary(boolean... logOptions) {
    String guessSummary = "";
    // Flag one adds the guess names and needs non-null guesses; flag two adds energy; missing
    // flags count as off.
    boolean withGuess = logOptions.length > 0 ? logOptions[0] : false;
    if(withGuess) {
      Iterator<String> iter = guesses.keySet().iterator();
      String names =  "";
      while(iter.hasNext()) {
        names += (iter.next() + " ");
      }
      guessSummary = String.format("(guesses: %s)", names);
    }
    boolean withEnergy = false;
    if(logOptions.length > 1) {
      withEnergy = logOptions[1];
    }
    // An open event reports 0 ms; a negative value, meaning end before start, appends the warning
    // marker.
    long duration = end != null ? end.getTime() - start.getTime() : 0;

    // " ### " marks a named appliance and "??? " one named "unidentified"; "h:mm:ss" is a 12-hour
    // clock without AM/PM.
    return
        (!this.appliance.name.equals("unidentified") ? " ### " : "??? ") +
            this.id + " " +
            this.appliance.name + " " +
            "started at " + new SimpleDateFormat("h:mm:ss").format(this.start) +
            (end != null ? " ended at " + new SimpleDateFormat("h:mm:ss").format(this.end)
                + " duration=" + duration + " ms"
                : " hasn't ended") + ", " +
            this.averagePower + "w " + (withEnergy ? this.energy + "w.s " : "")
            + (!withGuess ? "" : guessSummary)
            + (this.precedingEventId != null ? "preceded by " + this.precedingEventId : "")
            + (duration < 0 ? " !!!! - dur !!!!" : "");
  }
}
