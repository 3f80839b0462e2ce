/*
 * Checks that GsonDateAdapterWithTimezone writes a Date as UTC ISO 8601 with milliseconds, and
 * reads it back with or without milliseconds, with "Z" or with a numeric offset. It also checks
 * that an empty string reads as null and that Location.clone keeps millisecond precision.
 */
package com.jallerio.neuriohome.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jallerio.neuriohome.neuriowrapper.model.Location;

import java.util.Date;

import org.junit.Test;

public class GsonDateAdapterWithTimezoneTest {

    @Test
    public void datesReadBackFromEveryFormTheApiAndTheAppWrite() {
        Date withMillis = new Date(1704218400123L); // 2024-01-02T18:00:00.123Z
        Location location = new Location();
        location.sensorSampleVisibility = withMillis;
        assertEquals(withMillis, location.clone().sensorSampleVisibility); // the app's JSON copy

        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonDateAdapterWithTimezone()).create();
        assertEquals("\"2024-01-02T18:00:00.123Z\"", gson.toJson(withMillis));
        for (String json : new String[] {"'2024-01-02T18:00:00.000Z'", "'2024-01-02T18:00:00Z'",
                "'2024-01-02T10:00:00-08:00'"}) {
            // All three strings name the same instant, 10:00 at -08:00 being 18:00 UTC; the
            // expected value is the one above minus its 123 ms.
            assertEquals(json, new Date(1704218400000L), gson.fromJson(json, Date.class));
        }
        assertNull(gson.fromJson("''", Date.class));
    }
}
