/*
 * Keeps an array of appliance events for one sensor, newest first. Each fetchMore call asks the
 * server for events since refreshStartDate and, unless told to skip, for one page of a one-day
 * backload window that ends at startDate; sortAndUpdate then merges both into the held array. When
 * a window comes back empty, the window steps one day earlier with its page reset, until
 * notDoneLazyLoading reports the seven-day limit, and shouldLazyLoadNext tells the caller whether
 * another call is wanted. page, startDate and refreshStartDate carry the position from one call to
 * the next.
 */
package com.jallerio.neuriohome.neuriowrapper.collection;

import android.util.Log;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.neuriowrapper.JallerioClient;
import com.jallerio.neuriohome.neuriowrapper.helper.TimedResource;
import com.jallerio.neuriohome.neuriowrapper.model.ApplianceEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Resource for appliance events, with background lazy loading.
 *
 * Refresh-able.
 *
 */
public class EventsResource extends TimedResource<ApplianceEvent[]> {
    public final static String TAG = EventsResource.class.getCanonicalName();

    /**
     * Seven days, counted by notDoneLazyLoading from the start of the current backload window.
     */
    public static final int DAYS_AGO_TO_LOAD = 7;

    /* For lazy loading */
    public static final int DAYS_AGO_TO_LOAD_LAZY = 1;

    /**
     * Page size sent with every backload request.
     */
    public static final int perPage = 30;

    /* Last fetched page */
    public int page = 1;

    /* Lazy loading condition */
    private boolean shouldLazyLoadNext = false;

    public EventsResource(long intervalMillis) {
        super(intervalMillis);
    }

    public void setShouldLazyLoadNext(boolean shouldLazyLoadNext) {
        this.shouldLazyLoadNext = shouldLazyLoadNext;
    }

    public boolean shouldLazyLoadNext() {
        return shouldLazyLoadNext;
    }

    /*
    Fetches the events since refreshStartDate and, unless skipBackload is set,
    the next page of events from the day before startDate.
     */
    public boolean fetchMore(boolean skipBackload) {
        Calendar cal = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getDefault());
        now.setTimeZone(TimeZone.getDefault());

        ApplianceEvent[] refreshEvents = null;
        /* List of appliance events */
        ApplianceEvent[] backloadEvents = null;

        // On the first call, refreshing starts from local midnight today.
        if (refreshStartDate == null) {
            Calendar today = Calendar.getInstance();
            today.setTime(new Date());
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            refreshStartDate = today.getTime();
        }

        // If either request reports not logged in, the method returns false before anything is
        // merged, with the lazy-load flag already cleared.
        try {
            /* Reset this flag */
            setShouldLazyLoadNext(false);

            /* Fetch latest */
            Log.i(TAG, "Fetching applianceEvents since " + refreshStartDate);
            // Fetched on every call, even when skipBackload is set.
            refreshEvents = JallerioClient.getApplianceEvents(Configs.sensorId, refreshStartDate);

            if (!skipBackload) {
                if (startDate == null) {
                    // With no backload position yet, backloading starts from local midnight today.
                    // The first window is then the whole of yesterday, from its first page (also
                    // after resetData).
                    startDate = new Date();
                    cal.setTime(startDate);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    startDate = cal.getTime();
                    page = 1;
                }

                // Locks the Date object that startDate holds on entry; startDate may be replaced
                // inside the block.
                synchronized (startDate) {
                    cal.setTime(startDate);
                    // cal now holds the window start, one day before startDate.
                    cal.add(Calendar.DAY_OF_MONTH, -1);

                    Log.i(TAG, "Fetching applianceEvents between " + cal.getTime() + " and " + startDate);
                    // Post-increment: the request uses the current page and the next call asks for
                    // the one after, e.g. page 1 is sent and page becomes 2.
                    backloadEvents = JallerioClient.getApplianceEvents(Configs.sensorId,
                            cal.getTime(),
                            startDate,
                            page++, perPage);

                    /* If finished backloading, but needs to continue lazy loading: push a day back and reset pages */
                    if ((backloadEvents == null|| backloadEvents.length == 0) && notDoneLazyLoading()) {
                        // The window moves a day back: if startDate was today 00:00 it becomes
                        // yesterday 00:00, and the next call reads the day before yesterday from
                        // page 1.
                        startDate = cal.getTime();
                        page = 1;
                        setShouldLazyLoadNext(true);
                    }
                    else {
                        /* Keep lazy loading while the loaded events are all auto-identified or unidentified */
                        if (shouldContinueLazyLoad(backloadEvents)) {
                            // Also reached when the window is empty but lazy loading is done;
                            // shouldContinueLazyLoad returns false for empty input, so the flag
                            // stays cleared.
                            setShouldLazyLoadNext(true);
                        }
                    }
                }
            }
        } catch (JallerioClient.JallerioNotLoggedInException e) {
            Log.e(TAG, "Failed to fetch applianceEvents", e);
            return false;
        }

        if (refreshEvents != null && refreshEvents.length > 0){
            // Moves only when the refresh returned events, so an empty answer keeps the same start
            // for the next call.
            refreshStartDate = new Date();
        }

        /* Update resource */
        sortAndUpdate(backloadEvents, refreshEvents);

        // Returns true whether or not any events arrived.
        return true;
    }

    /**
     * Days.daysBetween counts whole days from startDate to now; the count is negative only when
     * startDate lies at least a full day after now, so this is true only in that case.
     */
    public boolean notDoneBackloading() {
        Days days = Days.daysBetween(new DateTime(startDate), new DateTime());
        return days.getDays() < 0;
    }

    /**
     * Counts whole days from the window start (startDate minus one day) to now. At 10:00, with
     * startDate five days ago at 00:00, the window start is six days back and 6 < 7, so the window
     * may still step back; once startDate is six days ago the count is 7 and loading stops.
     */
    public boolean notDoneLazyLoading() {
        Days days = Days.daysBetween(new DateTime(startDate).minusDays(1), new DateTime());
        return days.getDays() < DAYS_AGO_TO_LOAD;
    }

    /**
     * True only for a non-empty array in which every event is either auto-disaggregated or named
     * "unidentified"; the first other event returns false.
     */
    public boolean shouldContinueLazyLoad(ApplianceEvent[] loaded) {
        if (loaded == null || loaded.length == 0) return false;

        for (ApplianceEvent event: loaded) {
             if ((event.appliance.attributes != null && event.appliance.attributes.autoDisagg)
                     || event.appliance.name.equals("unidentified")) {

             }
             else {
                 return false;
             }
        }
        return true;
    }


    /* Sort, then add to this resource */
    public void sortAndUpdate(ApplianceEvent[] backloadEvents, ApplianceEvent[] refreshEvents) {
        ApplianceEvent[] events = null;

        // First load: nothing is merged with held data and the result is not sorted, so refresh
        // events come first, then backload events.
        if (!isDataValid()) {
            /* Just set it */
            if (backloadEvents != null && refreshEvents != null) {
                // Remove duplicates from backloaded events
                ArrayList<ApplianceEvent> refreshEventsList = new ArrayList<>(Arrays.asList(refreshEvents));
                // ArrayUtils.remove returns a shorter copy, so i steps back to check the element
                // that moved into slot i. Matching uses ApplianceEvent.equals.
                for (int i=0; i<backloadEvents.length; i++) {
                    if (refreshEventsList.contains(backloadEvents[i])) {
                        backloadEvents = ArrayUtils.remove(backloadEvents, i);
                        i--;
                    }
                }
            }
            // ArrayUtils.addAll copies the non-null array when the other is null, and yields null
            // when both are.
            setResource(ArrayUtils.<ApplianceEvent>addAll(refreshEvents, backloadEvents));
            return;
        }

        /* Else, sort backloaded and refreshed. Then combine */
        ApplianceEvent[] existing = getResource();

        // Remove duplicates from backloaded events
        if (backloadEvents != null) {
            // Backload pages can overlap events already held; those copies are dropped so only new
            // ones are appended.
            ArrayList<ApplianceEvent> existingList = new ArrayList<>(Arrays.asList(existing));
            for (int i=0; i<backloadEvents.length; i++) {
                if (existingList.contains(backloadEvents[i])) {
                    backloadEvents = ArrayUtils.remove(backloadEvents, i);
                    i--;
                }
            }
        }
        /* Put into one big array */
        events = ArrayUtils.addAll(existing, backloadEvents);

        // Replace known events with their refreshed versions, or merge them into the events they continue
        if (refreshEvents != null) {
            ArrayList<ApplianceEvent> eventsList = new ArrayList<>(Arrays.asList(events));
            for (int i = 0; i < refreshEvents.length; i++) {
                ApplianceEvent candidateEvent = refreshEvents[i];

                // A refreshed event that is already held replaces the old one in place and is
                // removed from refreshEvents, which is why i steps back.
                if (eventsList.contains(candidateEvent)) {
                    eventsList.set(eventsList.indexOf(candidateEvent), candidateEvent);
                    refreshEvents = ArrayUtils.remove(refreshEvents, i);
                    i--;
                }
                else if (candidateEvent.precedingEventId != null) {
                    // Continuation of a known event
                    ApplianceEvent potential = new ApplianceEvent();
                    // A bare event carrying only the preceding id; it is found in the list only if
                    // ApplianceEvent.equals matches on id alone.
                    potential.id = candidateEvent.precedingEventId;

                    if (eventsList.contains(potential)) {
                        try {
                            // The held preceding event is replaced by its combination with the
                            // continuation; if combine rejects the pair, the held event stays
                            // unchanged but the continuation is still dropped below.
                            eventsList.set(eventsList.indexOf(potential),
                                    ApplianceEvent.combine(eventsList.get(eventsList.indexOf(potential)), candidateEvent));
                        }
                        catch (IllegalArgumentException e) {
                            Log.e(TAG, "Problem combining events", e);
                        }

                        // Remove
                        refreshEvents = ArrayUtils.remove(refreshEvents, i);
                        i--;
                    }
                }
            }

            // Refresh events that matched nothing are new and go in front of the merged list.
            events = ArrayUtils.addAll(refreshEvents, eventsList.toArray(new ApplianceEvent[eventsList.size()]));
        }

        ArrayList<ApplianceEvent> eventsList = new ArrayList<>(Arrays.asList(events));

        /* Sort descending based on end Time */
        Collections.sort(eventsList, new Comparator<ApplianceEvent>() {
            @Override
            public int compare(ApplianceEvent lhs, ApplianceEvent rhs) {
                // -1 - less than, 1 - greater than, 0 - equal, all inversed for descending
                Date r = rhs.end != null ? rhs.end : rhs.lastCycle.start;
                // Events without an end time are ordered by the start of their last cycle; e.g. if
                // A ended at 10:05 and B, still running, has a last cycle starting at 10:10, B
                // sorts first.
                Date l = lhs.end != null ? lhs.end : lhs.lastCycle.start;
                // Ties return 0, and Collections.sort is stable, so equal keys keep their merged
                // order.
                if (l.after(r)) return -1;
                else if (r.after(l)) return 1;
                else return 0;
            }
        });
        /* Set resource */
        setResource(eventsList.toArray(new ApplianceEvent[eventsList.size()]));
    }
}
