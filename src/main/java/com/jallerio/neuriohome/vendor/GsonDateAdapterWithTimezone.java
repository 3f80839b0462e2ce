/*
 * Converts Date to and from JSON strings for Gson. serialize prints the date's epoch milliseconds
 * through a UTC formatter, and deserialize parses the text back to the instant it names.
 */
package com.jallerio.neuriohome.vendor;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Gson adapter for Date as ISO 8601 text with its time zone. Dates are written in UTC with
 * milliseconds, e.g. "2015-06-01T17:04:05.123Z". Any ISO 8601 date-time is read, with or without
 * milliseconds, with "Z" or an offset such as "-07:00" (no zone means the device's).
 */
public class GsonDateAdapterWithTimezone implements JsonSerializer<Date>, JsonDeserializer<Date> {
    private static final DateTimeFormatter WRITER = ISODateTimeFormat.dateTime().withZoneUTC();
    /**
     * withOffsetParsed keeps the text's own offset in the parsed DateTime; toDate then yields the
     * same instant whatever that offset is.
     */
    private static final DateTimeFormatter READER = ISODateTimeFormat.dateTimeParser().withOffsetParsed();

    @Override
    public JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(WRITER.print(date.getTime()));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        String text = primitive.getAsString().trim();
        // Blank or whitespace-only text gives a null Date instead of an error.
        if (text.isEmpty()) {
            return null;
        }
        try {
            return READER.parseDateTime(text).toDate();
        } catch (IllegalArgumentException e) {
            throw new JsonParseException("Not an ISO 8601 date: " + text, e);
        }
    }
}
