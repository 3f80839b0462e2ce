package com.jallerio.neuriohome.utils;

import android.util.Log;

import com.jallerio.neuriohome.Configs;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.Location;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility class that converts between formats of time for sensor, UTC, and local
 */
public class JallerioTime {

    private static final String TAG = JallerioTime.class.getName();

    /**
     * Shared by every method here, and each one switches its time zone. A method must set the zone
     * it needs before each use; those methods are synchronized, as UI and background threads call them.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Converts a date from the sensor's timezone to UTC format
     *
     * @param sensorTime Date to be converted.
     * @return UTC-formated date string
     */
    public static synchronized String sensorToUtc(Date sensorTime) {
        // The quoted 'Z' is a plain character, not a zone. The wall-clock reading in the device
        // zone is read back as a sensor-zone reading and then written out in UTC. For example,
        // 10:00 with the sensor at -05:00 gives "...T15:00:00.000Z".
        String localTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(sensorTime);

        formatter.setTimeZone(getSensorTimezone());
        try {
            Date formattedTime = formatter.parse(localTime);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formatter.format(formattedTime);
        } catch (ParseException e) {
            Log.e(TAG, "Error serializing date from sensor to UTC time", e);
        }
        // Reached only when parsing fails.
        return null;
    }

    /** Converts a date from UTC format to the sensor's timezone
     *
     * @param utcTime UTC-formatted date string
     * @return A Date object with the sensor's timezone
     */
    public static synchronized Date utcToSensor(String utcTime) {
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date formattedTime = formatter.parse(utcTime);
            formatter.setTimeZone(getSensorTimezone());
            String localTime = formatter.format(formattedTime);
            // Reparsed in the device zone, so the returned Date shows the sensor's wall clock when
            // read locally.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(localTime);
        } catch (ParseException pe) {
            Log.e(TAG, "Error deserializing date from UTC to sensor time", pe);
        }
        return null;
    }

    /**
     * Converts a local timezone date object to the sensor's date object
     */
    public static synchronized Date localToSensor(Date localTime) {
        if (localTime == null) return null;
        formatter.setTimeZone(getSensorTimezone());
        // Same shift as above: the sensor-zone reading becomes a device-zone Date.
        String dateString = formatter.format(localTime);
        SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        try {
            return localFormat.parse(dateString);
        } catch (ParseException e) {
            Log.e(TAG, "Problem converting local time to sensor time");
        }
        return null;
    }

    /**
     * Converts a sensor timezone date object to the local date object
     */
    public static Date sensorToLocal(Date sensorTime) {
        String dateString = sensorToUtc(sensorTime);
        SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        localFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return localFormat.parse(dateString);
        } catch (ParseException e) {
            Log.e(TAG, "Problem converting local time to sensor time");
        }
        return null;
    }

    /**
     * Returns the last midnight in sensor's timezone
     */
    public static Date getLastSensorMidnight(Date currentTime) {
        if (currentTime == null) return null;
        Date sensorTime = localToSensor(currentTime);
        if (sensorTime == null) return null;
        // The calendar uses the device zone, which matches the shifted Date, so zeroing the fields
        // gives the sensor's midnight. That value is then shifted back.
        Calendar cal = Calendar.getInstance();
        cal.setTime(sensorTime);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return sensorToLocal(cal.getTime());
    }

    /**
     * Returns the current time in the sensor's timezone
     */
    public static Date getCurrentSensorTime() {
        return localToSensor(new Date());

    }

    /**
     * Returns a string of the given local time in the sensor's timezone.
     */
    public static String localToSensor(Date time, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(getSensorTimezone());
        return dateFormat.format(time);
    }


    /**
     * Returns the timezone of the sensor
     * @return TimeZone object that's associated with the sensor
     */
    public static TimeZone getSensorTimezone() {
        // fetch the timezone from the location of the sensor

        // get current location information
        final Location currentLocation = CurrentData.getLocation(Configs.sensorId);
        if(currentLocation != null) {
            // has valid location data
            if(currentLocation.timezone != null) {
                // set sensor timezone to the right location timezone
               if (!currentLocation.timezone.equals(Configs.timeZone)) {
                   // The stored location is updated only when its zone differs. An empty name is
                   // passed when the user info is not valid.
                   Configs.setLastLocation(currentLocation, CurrentData.userInfo.isDataValid()? CurrentData.userInfo.getResource().name : "");
               }
            }
        }
        // For an unknown ID, TimeZone.getTimeZone returns GMT.
        return TimeZone.getTimeZone(Configs.timeZone);
    }

    /**
     * Returns the pretty format of the full timezone name (ie. (GMT +05:00 DST) id)
     * @param tz TimeZone object
     */
    public static String getTimeZoneFullname(TimeZone tz) {
        // The offset is taken at the current instant, so it includes DST when that is in effect.
        int offsetSec = tz.getOffset(new Date().getTime()) / 1000;
        String timezoneStr;
        if (offsetSec < 0) {
            timezoneStr = "-";
            offsetSec = -offsetSec; // offsetSec is now absolute
        } else {
            timezoneStr = "+";
        }
        int offsetHour = offsetSec / 3600;
        int remainder = offsetSec % 3600;
        int offsetMin = remainder / 60;

        // The sign goes straight into the pattern. For example, 19800 s gives 5 h with 1800 s
        // left, so 30 min and "(GMT +05:30".
        String finalTimezoneStr = "(GMT "+timezoneStr+"%02d:%02d";
        if(tz.useDaylightTime()) {
            finalTimezoneStr+=" DST";
        }
        finalTimezoneStr+=") "+tz.getID();
        return String.format(finalTimezoneStr, offsetHour, offsetMin);

    }
}
